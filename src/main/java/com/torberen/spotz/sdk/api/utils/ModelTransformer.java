/*
 * Converts a T into a V, given an Android Context.
 */
package com.torberen.spotz.sdk.api.utils;

import android.content.Context;

public interface ModelTransformer<T, V> {

    V transform(Context context, T value);
}

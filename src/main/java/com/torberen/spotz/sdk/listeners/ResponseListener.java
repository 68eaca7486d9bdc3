/*
 * Receives a typed Response on success, or that response with its exception on error.
 */
package com.torberen.spotz.sdk.listeners;

import com.torberen.spotz.api.models.Response;

public interface ResponseListener<T> {

    void onSuccess(Response<T> response);

    void onError(Response<T> response, Exception ex);

}

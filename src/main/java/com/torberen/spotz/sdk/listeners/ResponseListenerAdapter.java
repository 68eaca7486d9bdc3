package com.torberen.spotz.sdk.listeners;

import android.util.Log;

import com.torberen.spotz.api.models.Response;

/**
 * Ignores a success and logs an error, so callers override only what they need.
 */
public class ResponseListenerAdapter<T> implements ResponseListener<T> {

    private static final String TAG = ResponseListenerAdapter.class.getSimpleName();

    @Override
    public void onSuccess(Response<T> response) {
        //Empty
    }

    @Override
    public void onError(Response<T> response, Exception ex) {
        Log.e(TAG, "API call failed: " + (response == null ? null : response.message), ex);
    }
}

package com.torberen.spotz.sdk.api.utils;

import com.torberen.spotz.api.ApiMethod;
import com.torberen.spotz.api.models.Response;
import com.torberen.spotz.sdk.listeners.ResponseListener;

/**
 * Runs the method (run, on the worker thread), then hands its result to the listener (deliver):
 * onSuccess with the response, or onError with the exception when the call failed.
 */
public class DefaultTaskRunner<Q, R> {

    private final ApiMethod<Q, R> apiMethod;
    private final ResponseListener<R> responseListener;
    private Response<R> response;
    private Exception exception;

    public DefaultTaskRunner(ApiMethod<Q, R> apiMethod, ResponseListener<R> responseListener) {
        this.apiMethod = apiMethod;
        this.responseListener = responseListener;
    }

    void run(Q request) {
        try {
            response = apiMethod.execute(request);
        } catch (Exception e) {
            exception = e;
        }
    }

    void deliver() {
        if (responseListener == null)
            return;
        if (exception == null)
            responseListener.onSuccess(response);
        else
            responseListener.onError(response, exception);
    }
}

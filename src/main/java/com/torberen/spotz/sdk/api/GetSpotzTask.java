/*
 * Fetches a single Spotz result by running SpotzGetApi inside a DefaultTaskRunner; the task is
 * typed with SpotzGetRequest, and the listener receives one SpotzGetResponse.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.request.v1.SpotzGetRequest;
import com.torberen.spotz.api.models.response.v1.SpotzGetResponse;
import com.torberen.spotz.api.v1.SpotzGetApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

public class GetSpotzTask extends ApiTask<SpotzGetRequest> {

    /**
     * Unlike GetAllSpotzTask, this listener takes a single response rather than an array.
     */
    public GetSpotzTask(ResponseListenerAdapter<SpotzGetResponse> responseListener) {
        super(new DefaultTaskRunner<>(new SpotzGetApi(), responseListener));
    }
}

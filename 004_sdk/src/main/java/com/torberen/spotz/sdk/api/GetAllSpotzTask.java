/*
 * Wraps a SpotzAllGetApi call in a DefaultTaskRunner, so the inherited ApiTask can run it and
 * report an array of SpotzGetResponse to the listener.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.response.v1.SpotzGetResponse;
import com.torberen.spotz.api.v1.SpotzAllGetApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

/**
 * Typed with Void, where the sibling tasks use a request model type such as SpotzGetRequest.
 */
public class GetAllSpotzTask extends ApiTask<Void> {

    public GetAllSpotzTask(ResponseListenerAdapter<SpotzGetResponse[]> responseListener) {
        super(new DefaultTaskRunner<>(new SpotzAllGetApi(), responseListener));
    }
}

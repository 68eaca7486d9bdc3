/*
 * Exposes the all-spots GET endpoint as an ApiTask: a DefaultTaskRunner pairs a new SpotzAllGetApi
 * with the listener, which gets a SpotzGetResponse.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.request.v2.SpotzGetRequest;
import com.torberen.spotz.api.models.response.v2.SpotzGetResponse;
import com.torberen.spotz.api.v2.SpotzAllGetApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

public class GetAllSpotzTask extends ApiTask<SpotzGetRequest> {
    /**
     * Uses the same request and response types as GetSpotzWithAttributesTask; only the API object
     * differs.
     */
    public GetAllSpotzTask(ResponseListenerAdapter<SpotzGetResponse> listener) {
        super(new DefaultTaskRunner<>(new SpotzAllGetApi(), listener));
    }
}

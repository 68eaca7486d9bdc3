/*
 * Built like GetAllSpotzTask, except that the runner drives a new SpotzByAttriburtesGetApi; the
 * caller's listener still receives a SpotzGetResponse.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.request.v2.SpotzGetRequest;
import com.torberen.spotz.api.models.response.v2.SpotzGetResponse;
import com.torberen.spotz.api.v2.SpotzByAttriburtesGetApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

public class GetSpotzWithAttributesTask extends ApiTask<SpotzGetRequest> {

    /**
     * The listener goes straight into the runner, and this constructor stores nothing of its own.
     */
    public GetSpotzWithAttributesTask(ResponseListenerAdapter<SpotzGetResponse> listener) {
        super(new DefaultTaskRunner<>(new SpotzByAttriburtesGetApi(), listener));
    }
}

/*
 * Binds the activity-report POST API to a DefaultTaskRunner, so ApiTask can send an
 * ActivityReportPostRequest and optionally report the response to a listener.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.request.v1.ActivityReportPostRequest;
import com.torberen.spotz.api.models.response.v1.ActivityReportPostResponse;
import com.torberen.spotz.api.v1.ActivityReportPostApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

public class ActivityReportTask extends ApiTask<ActivityReportPostRequest> {

    /**
     * Passes a null listener, for callers that send a report without handling its outcome.
     */
    public ActivityReportTask() {
        super(new DefaultTaskRunner<>(new ActivityReportPostApi(), null));
    }

    public ActivityReportTask(ResponseListenerAdapter<ActivityReportPostResponse> responseListenerAdapter) {
        super(new DefaultTaskRunner<>(new ActivityReportPostApi(), responseListenerAdapter));
    }

}

/*
 * Runs the beacons GET API through a DefaultTaskRunner with no request model (Void) and hands the
 * listener an array of BeaconsGetResponse.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.response.v1.BeaconsGetResponse;
import com.torberen.spotz.api.v1.BeaconsGetApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

public class ListBeaconsTask extends ApiTask<Void> {

    public ListBeaconsTask(ResponseListenerAdapter<BeaconsGetResponse[]> responseListener) {
        super(new DefaultTaskRunner<>(new BeaconsGetApi(), responseListener));
    }

}

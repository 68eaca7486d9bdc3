/*
 * Exposes the device-ids PUT endpoint as an ApiTask: a DefaultTaskRunner pairs a new
 * DeviceUpdateIdsPutApi with the caller's listener, which gets the DeviceUpdateIdsPutResponse.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.request.v1.DeviceUpdateIdsPutRequest;
import com.torberen.spotz.api.models.response.v1.DeviceUpdateIdsPutResponse;
import com.torberen.spotz.api.v1.DeviceUpdateIdsPutApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

public class DeviceUpdateIdsTask extends ApiTask<DeviceUpdateIdsPutRequest> {

    /**
     * Each task builds its own API object and runner; the caller supplies only the listener.
     */
    public DeviceUpdateIdsTask(ResponseListenerAdapter<DeviceUpdateIdsPutResponse> responseListener) {
        super(new DefaultTaskRunner<>(new DeviceUpdateIdsPutApi(), responseListener));
    }
}

/*
 * Pairs the device-update PUT API with a DefaultTaskRunner, so ApiTask can run it with a
 * DeviceUpdatePutRequest and pass the DeviceUpdatePutResponse to the listener.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.request.v1.DeviceUpdatePutRequest;
import com.torberen.spotz.api.models.response.v1.DeviceUpdatePutResponse;
import com.torberen.spotz.api.v1.DeviceUpdatePutApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

public class DeviceUpdateTask extends ApiTask<DeviceUpdatePutRequest> {

    /**
     * Each task builds its own API instance and runner.
     */
    public DeviceUpdateTask(ResponseListenerAdapter<DeviceUpdatePutResponse> responseListener) {
        super(new DefaultTaskRunner<>(new DeviceUpdatePutApi(), responseListener));
    }

}

/*
 * Pairs the device-registration POST API with a DefaultTaskRunner, so ApiTask can run it with a
 * DeviceRegisterPostRequest and deliver a DeviceRegisterPostResponse to the given listener.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.request.v1.DeviceRegisterPostRequest;
import com.torberen.spotz.api.models.response.v1.DeviceRegisterPostResponse;
import com.torberen.spotz.api.v1.DeviceRegisterPostApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

public class DeviceRegisterTask extends ApiTask<DeviceRegisterPostRequest> {

    /**
     * This is the only constructor, so every registration task takes a listener argument.
     */
    public DeviceRegisterTask(ResponseListenerAdapter<DeviceRegisterPostResponse> responseListener) {
        super(new DefaultTaskRunner<>(new DeviceRegisterPostApi(), responseListener));
    }

}

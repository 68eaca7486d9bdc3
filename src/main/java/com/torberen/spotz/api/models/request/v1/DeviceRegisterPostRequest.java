package com.torberen.spotz.api.models.request.v1;

import com.torberen.spotz.api.models.request.ParentRequest;

/**
 * A device that is not registered yet has no device id; the server gives it one.
 */
public class DeviceRegisterPostRequest extends ParentRequest {

	public DeviceRegisterPostRequest(String appId, String clientKey, String channelId) {
		super(appId, clientKey, null, channelId);
	}
}

/*
 * Request for a device identifier update: the inherited identifiers stay out of serialization,
 * while ids holds an identity string and a string-to-string payload map.
 */
package com.torberen.spotz.api.models.request.v1;

import com.torberen.spotz.api.models.request.ParentRequest;

import java.util.Map;

public class DeviceUpdateIdsPutRequest extends ParentRequest {
	public Ids ids;

	public DeviceUpdateIdsPutRequest(String appId, String clientKey, String deviceId, String channelId) {
		super(appId, clientKey, deviceId, channelId);
	}

	public static class Ids {
		public String identity;
		public Map<String, String> payload;
	}
}

/*
 * Names one spot for the v1 call. spotId is transient, so Gson leaves it out of any JSON, and
 * SpotzGetApi puts it in the URL path.
 */
package com.torberen.spotz.api.models.request.v1;

import com.torberen.spotz.api.models.request.ParentRequest;

public class SpotzGetRequest extends ParentRequest {
	public transient String spotId;

	public SpotzGetRequest(String spotId, String appId, String clientKey, String deviceId, String channelId) {
		super(appId, clientKey, deviceId, channelId);
		this.spotId = spotId;
	}
}

package com.torberen.spotz.api.models.request.v2;

import com.torberen.spotz.api.models.request.ParentRequest;

import java.util.Map;

/**
 * uuid, major and minor select spots by beacon; attributes select spots by metadata.
 */
public class SpotzGetRequest extends ParentRequest {
	public String uuid;
	public Integer major;
	public Integer minor;
	public Map<String, String> attributes;

	public SpotzGetRequest(String uuid, Integer major, Integer minor, String appId, String clientKey, String deviceId, String channelId) {
		super(appId, clientKey, deviceId, channelId);
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
	}
}

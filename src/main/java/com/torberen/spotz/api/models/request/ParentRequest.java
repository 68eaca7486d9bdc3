/*
 * Carries the app, client key, device and channel identifiers that the v2 get methods pass on
 * before signing a call.
 */
package com.torberen.spotz.api.models.request;

public class ParentRequest {
	/**
	 * These fields are transient, so Java serialization and Gson's default settings leave them out
	 * of any serialized body.
	 */
	public transient String appId;
	public transient String clientKey;
	public transient String deviceId;
	public transient String channelId;

	public ParentRequest(String appId, String clientKey, String deviceId, String channelId){
		this.appId = appId;
		this.clientKey = clientKey;
		this.deviceId = deviceId;
		this.channelId = channelId;
	}
}

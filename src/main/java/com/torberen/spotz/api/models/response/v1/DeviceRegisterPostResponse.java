/*
 * Registration reply payload carrying the server-issued device id. TYPE gives Gson the full
 * generic Response type.
 */
package com.torberen.spotz.api.models.response.v1;

import com.google.gson.reflect.TypeToken;
import com.torberen.spotz.api.models.Response;

import java.lang.reflect.Type;

public class DeviceRegisterPostResponse {
	public static final Type TYPE = new TypeToken<Response<DeviceRegisterPostResponse>>(){}.getType();

	public String deviceId;
}

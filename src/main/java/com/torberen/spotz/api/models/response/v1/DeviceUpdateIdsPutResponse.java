/*
 * Empty response model; TYPE gives Gson the full generic wrapper type, which erasure would
 * otherwise lose.
 */
package com.torberen.spotz.api.models.response.v1;

import com.google.gson.reflect.TypeToken;
import com.torberen.spotz.api.models.Response;

import java.lang.reflect.Type;

public class DeviceUpdateIdsPutResponse {
	public static final Type TYPE = new TypeToken<Response<DeviceUpdateIdsPutResponse>>(){}.getType();
}

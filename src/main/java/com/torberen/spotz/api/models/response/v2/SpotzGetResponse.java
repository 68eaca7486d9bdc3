/*
 * The v2 spot list payload, an array of v1 spot records. TYPE is the generic Response type for
 * Gson.
 */
package com.torberen.spotz.api.models.response.v2;

import com.google.gson.reflect.TypeToken;
import com.torberen.spotz.api.models.Response;

import java.lang.reflect.Type;

public class SpotzGetResponse {
	public static final Type TYPE = new TypeToken<Response<SpotzGetResponse>>(){}.getType();

	public com.torberen.spotz.api.models.response.v1.SpotzGetResponse[] spotz;
}

/*
 * Response model whose TYPE keeps the full generic Response<ActivityReportPostResponse> type, so
 * Gson can parse both the wrapper and extResp.
 */
package com.torberen.spotz.api.models.response.v1;

import com.google.gson.reflect.TypeToken;
import com.torberen.spotz.api.models.Response;

import java.lang.reflect.Type;

public class ActivityReportPostResponse {
	public static final Type TYPE = new TypeToken<Response<ActivityReportPostResponse>>(){}.getType();

	public String extResp;
}

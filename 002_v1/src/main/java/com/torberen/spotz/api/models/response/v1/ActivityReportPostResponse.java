/*
 * Holds no fields; its only member is a Gson type token for the generic Response wrapper.
 */
package com.torberen.spotz.api.models.response.v1;

import com.google.gson.reflect.TypeToken;
import com.torberen.spotz.api.models.Response;

import java.lang.reflect.Type;

public class ActivityReportPostResponse {
    /**
     * The anonymous TypeToken subclass keeps the generic argument, which type erasure would
     * otherwise drop.
     */
    public static final Type TYPE = new TypeToken<Response<ActivityReportPostResponse>>() {}.getType();
}

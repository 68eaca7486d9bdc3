/*
 * Fetches Spotz listings by handing a SpotzGetApi call to a DefaultTaskRunner, which reports the
 * resulting SpotzGetResponse array to the given listener.
 */
package com.torberen.spotz.sdk.api;

import com.torberen.spotz.api.models.response.v1.SpotzGetResponse;
import com.torberen.spotz.api.v1.SpotzGetApi;
import com.torberen.spotz.sdk.api.utils.ApiTask;
import com.torberen.spotz.sdk.api.utils.DefaultTaskRunner;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

public class SpotzListingsTask extends ApiTask<Void> {
	public SpotzListingsTask(ResponseListenerAdapter<SpotzGetResponse[]> listener) {
		// Each task builds its own SpotzGetApi, so no two tasks share an API object.
		super(new DefaultTaskRunner<>(new SpotzGetApi(), listener));
	}
}

package com.torberen.spotz.api.models.response.v1;

import com.google.gson.reflect.TypeToken;
import com.torberen.spotz.api.models.Response;

import java.lang.reflect.Type;

/**
 * One spot with its beacons and geofences; the v2 calls answer an array of these.
 */
public class SpotzGetResponse {
	public static final Type TYPE = new TypeToken<Response<SpotzGetResponse>>(){}.getType();

	public String id;
	public String name;
	public Beacon[] beacons;
	public Geofence[] geofences;

	public static class Beacon {
		public String beaconId;
		public String uuid;
		public Integer major;
		public Integer minor;
		public Integer ranging;
	}

	public static class Geofence {
		public String geofenceId;
		public String name;
		public int radius;
		public double latitude;
		public double longitude;
	}
}

/*
 * Kinds of activity record, each paired with the hyphenated text that getName returns, such as
 * "beacon-enter".
 */
package com.torberen.spotz.api.models;

public enum ActivityType {
	SPOTZ_ENTER("spotz-enter"),
	SPOTZ_EXIT("spotz-exit"),
	BEACON_ENTER("beacon-enter"),
	BEACON_EXIT("beacon-exit"),
	GEOFENCE_ENTER("geofence-enter"),
	GEOFENCE_EXIT("geofence-exit");

	private final String name;

	ActivityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

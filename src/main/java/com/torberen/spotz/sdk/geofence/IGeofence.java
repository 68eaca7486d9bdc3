package com.torberen.spotz.sdk.geofence;

public interface IGeofence {

    String getId();

    double getLatitude();

    double getLongitude();

    String getName();

    int getRadius();
}

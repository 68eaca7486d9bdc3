/*
 * Mutable holder for one geofence that serves IGeofence from fields filled through setters.
 * Nothing is validated, so unset numbers read as zero and unset strings read as null.
 */
package com.torberen.spotz.sdk.geofence;

public class GeofenceImpl implements IGeofence {

    private String id;
    private String name;
    private double latitude;
    private double longitude;
    /**
     * Unlike the coordinates the radius is an int, so a fractional radius must be rounded before
     * setRadius.
     */
    private int radius;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}

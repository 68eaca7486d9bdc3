/*
 * Models a spot as the SDK keeps it, with its beacons and geofences as nested lists. clone copies
 * a v1 SpotzGetResponse field by field into these types. serialise and deserialise round-trip a
 * spot through one shared Gson as JSON text. getBeaconByBeaconId searches the copied beacons.
 */
package com.torberen.spotz.sdk.models;

import com.google.gson.Gson;
import com.torberen.spotz.api.models.response.v1.SpotzGetResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A spot as the SDK keeps it, caches it (serialised as JSON) and broadcasts it. enteredBeacon or
 * enteredGeofence names what the spot was entered or exited by.
 */
public class Spot implements Serializable {

    /**
     * Gson instances are thread-safe, so one static instance serves every serialise and
     * deserialise call.
     */
    private static final Gson GSON = new Gson();

    public String id;
    public String name;
    /**
     * Starting empty lets clone add to these lists and lets getBeaconByBeaconId loop over a spot
     * that has no beacons.
     */
    public List<Beacon> beacons = new ArrayList<>();
    public List<Geofence> geofences = new ArrayList<>();
    public Beacon enteredBeacon;
    public Geofence enteredGeofence;

    public Beacon getBeaconByBeaconId(String beaconId) {
        for (Beacon beacon : beacons) {
            // Returns the first beacon whose id matches, or null when none does. A beacon with a
            // null beaconId in the list makes equals throw NullPointerException.
            if (beacon.beaconId.equals(beaconId))
                return beacon;
        }
        return null;
    }

    public static Spot clone(SpotzGetResponse response) {
        Spot spot = new Spot();
        spot.id = response.id;
        spot.name = response.name;
        // A response without beacons or geofences leaves the matching list empty instead of
        // failing.
        if (response.beacons != null) {
            for (SpotzGetResponse.Beacon b : response.beacons) {
                Beacon beacon = new Beacon();
                beacon.beaconId = b.beaconId;
                beacon.uuid = b.uuid;
                beacon.major = b.major;
                beacon.minor = b.minor;
                beacon.ranging = b.ranging;
                spot.beacons.add(beacon);
            }
        }
        if (response.geofences != null) {
            for (SpotzGetResponse.Geofence g : response.geofences) {
                Geofence geofence = new Geofence();
                geofence.geofenceId = g.geofenceId;
                geofence.name = g.name;
                // The response's radius and coordinates are copied as they are; distance and
                // spotId on Beacon are not set here.
                geofence.radius = g.radius;
                geofence.latitude = g.latitude;
                geofence.longitude = g.longitude;
                spot.geofences.add(geofence);
            }
        }
        return spot;
    }

    public static String serialise(Spot spot) {
        return GSON.toJson(spot);
    }

    public static Spot deserialise(String spot) {
        return GSON.fromJson(spot, Spot.class);
    }

    public static class Beacon implements Serializable {
        public String beaconId;
        public String uuid;
        public Integer major;
        public Integer minor;
        public Integer ranging;
        /**
         * clone never fills distance or spotId, so they stay null until set elsewhere.
         */
        public Double distance;
        public String spotId;
    }

    public static class Geofence implements Serializable {
        public String geofenceId;
        public String name;
        public int radius;
        public double latitude;
        public double longitude;
    }
}

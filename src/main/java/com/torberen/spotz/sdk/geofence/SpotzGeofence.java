/*
 * Picks one geofence tracker for the process and hands it spot geofences converted into IGeofence
 * objects. init checks Google Play services: on success it uses LocationServicesGeofence,
 * otherwise LocationManagerGeofence. startTracking and stopTracking both call init first if no
 * tracker exists yet. They then copy each Spot.Geofence's id, name, latitude, longitude and radius
 * into a GeofenceImpl and pass the list to the tracker. The only shared state is the tracker field
 * on the single instance returned by getInstance.
 */
package com.torberen.spotz.sdk.geofence;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.torberen.spotz.sdk.models.Spot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * SpotzGeofence decides which type of Geofencing technique to use.
 */
public class SpotzGeofence {

    public static final String TAG = SpotzGeofence.class.getSimpleName();

    /**
     * Built from the fully qualified name of LocationServicesGeofence followed by
     * ".EXTRA_GEOFENCE_DATA", so it changes if that class is renamed or moved.
     */
    public static final String EXTRA_GEOFENCE_DATA = LocationServicesGeofence.class.getName() + ".EXTRA_GEOFENCE_DATA";

    /**
     * Enter, exit and dwell each have their own action string; EXTRA_BROADCAST_TYPE is a separate
     * key name for a type value.
     */
    public static final String BROADCAST_ENTER = "com.torberen.spotz.sdk.LOCALZ_GEOFENCE_TRANSITION_ENTER";

    public static final String BROADCAST_EXIT = "com.torberen.spotz.sdk.LOCALZ_GEOFENCE_TRANSITION_EXIT";

    public static final String BROADCAST_DWELL = "com.torberen.spotz.sdk.LOCALZ_GEOFENCE_TRANSITION_DWELL";

    public static final String EXTRA_BROADCAST_TYPE = "com.torberen.spotz.sdk.BROADCAST_TYPE";

    /**
     * Null until init runs. Every later init call replaces it with a newly built tracker.
     */
    private GeofenceTracking geofenceTracking;

    public static SpotzGeofence getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The JVM initialises INSTANCE the first time getInstance touches this holder class, and class
     * initialisation runs once, so every caller gets the same object.
     */
    private static class SingletonHolder {
        private static final SpotzGeofence INSTANCE = new SpotzGeofence();
    }

    /**
     * The Play services check runs on every call, so calling init again after Play services
     * changes state can switch the tracker type.
     */
    public void init(Context context) {
        if (isGooglePlayServicesAvailable(context)) {
            geofenceTracking = new LocationServicesGeofence();
        } else {
            geofenceTracking = new LocationManagerGeofence();
        }
    }

    public void startTracking(Context context, Collection<Spot.Geofence> spotGeofences) {
        Log.d(TAG, "startTracking");
        if (geofenceTracking == null) {
            init(context);
        }
        // spotGeofences must not be null. An empty collection passes an empty list to the tracker.
        geofenceTracking.startTracking(context, getGeofences(spotGeofences));
    }

    private List<IGeofence> getGeofences(Collection<Spot.Geofence> spotGeofences) {
        // The list is pre-sized to the input count because exactly one GeofenceImpl is added per
        // input entry.
        List<IGeofence> geofences = new ArrayList<IGeofence>(spotGeofences.size());
        for (Spot.Geofence spotGeofence : spotGeofences) {
            GeofenceImpl geofence = new GeofenceImpl();
            geofence.setId(spotGeofence.geofenceId);
            geofence.setName(spotGeofence.name);
            geofence.setLatitude(spotGeofence.latitude);
            geofence.setLongitude(spotGeofence.longitude);
            geofence.setRadius(spotGeofence.radius);
            geofences.add(geofence);
        }
        return geofences;
    }

    /**
     * With no tracker yet (a new process) this creates one, which still removes the geofences an
     * earlier process added.
     */
    public void stopTracking(Context context, List<Spot.Geofence> geofences) {
        Log.d(TAG, "stopTracking");
        if (geofenceTracking == null) {
            init(context);
        }
        // Each entry gets the same five fields that getGeofences copies, only set in a different
        // order.
        List<IGeofence> trackedGeofences = new ArrayList<>();
        for (Spot.Geofence spotGeofence : geofences) {
            GeofenceImpl geofence = new GeofenceImpl();
            geofence.setId(spotGeofence.geofenceId);
            geofence.setName(spotGeofence.name);
            geofence.setRadius(spotGeofence.radius);
            geofence.setLatitude(spotGeofence.latitude);
            geofence.setLongitude(spotGeofence.longitude);
            trackedGeofences.add(geofence);
        }
        geofenceTracking.stopTracking(context, trackedGeofences);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code is logged with its error
     * string and returns false, which makes init choose LocationManagerGeofence.
     */
    private boolean isGooglePlayServicesAvailable(Context context) {
        /*
         * Check that Google Play services is available
         */
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // The success message is written only when DEBUG logging is enabled for TAG.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Google Play services is available.");
            }
            return true;
        } else {
            String errorString = GooglePlayServicesUtil.getErrorString(resultCode);
            /*
             * Google Play services was not available for some reason.
             * resultCode holds the error code.
             */
            Log.w(TAG, "Google Play services is unavailable: " + errorString);
        }
        // Recoverable errors are not handled here
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        }
        return false;
    }

}

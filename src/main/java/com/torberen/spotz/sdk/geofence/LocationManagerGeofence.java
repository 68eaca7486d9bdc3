/*
 * Tracks geofences with Android proximity alerts, creating one PendingIntent per geofence aimed at
 * GeofenceTransitionsIntentService. startTracking first removes the alerts it still holds, then
 * registers each geofence and remembers its PendingIntent in pendingIntents. stopTracking later
 * walks that list to remove the alerts. Because each PendingIntent is keyed by the geofence id,
 * stopTracking can also rebuild them from a geofence list when the remembered list is empty.
 */
package com.torberen.spotz.sdk.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerGeofence implements GeofenceTracking {
    public static final String TAG = LocationManagerGeofence.class.getSimpleName();
    public static final String EXTRA_GEOFENCE_ID = "EXTRA_GEOFENCE_ID";

    /**
     * Holds the intents registered by this instance, or those rebuilt by stopTracking; it is
     * cleared once they are removed.
     */
    private List<PendingIntent> pendingIntents = new ArrayList<>();

    @Override
    public void startTracking(Context context, List<IGeofence> geofences) {
        Log.d(TAG, "startTracking");

        // Alerts from an earlier start are removed first, so none stays registered unreferenced.
        stopTracking(context, null);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // geofences must not be null here.
            for (IGeofence geofence : geofences) {
                PendingIntent pendingIntent = getGeofenceTransitionPendingIntent(context, geofence.getId());

                Log.d(TAG, "Adding Proximity Alert name=" + geofence.getName() + ", latitude=" + geofence.getLatitude() + ", longitude=" + geofence.getLongitude() + ", radius=" + geofence.getRadius());
                // An expiration of -1 keeps the alert until it is removed.
                locationManager.addProximityAlert(
                        geofence.getLatitude(),
                        geofence.getLongitude(),
                        geofence.getRadius(),
                        -1L,
                        pendingIntent);

                pendingIntents.add(pendingIntent);
            }
        } else {
            Log.e(TAG, "LocationManager is NULL");
        }
    }

    /**
     * Replaces the remembered list instead of adding to it, so a stop with an explicit list
     * removes only those geofences' alerts.
     */
    private void initPendingIntents(Context context, List<IGeofence> geofences) {
        pendingIntents = new ArrayList<>();
        for (IGeofence geofence : geofences) {
            PendingIntent pendingIntent = getGeofenceTransitionPendingIntent(context, geofence.getId());
            pendingIntents.add(pendingIntent);
        }
    }

    @Override
    public void stopTracking(Context context, List<IGeofence> geofences) {
        Log.d(TAG, "stopTracking");

        if (geofences != null) {
            initPendingIntents(context, geofences);
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            for (PendingIntent pendingIntent : pendingIntents) {
                locationManager.removeProximityAlert(pendingIntent);
            }
            // The list is cleared only when removal ran; if LocationManager is unavailable, the
            // intents stay remembered for a later stop.
            pendingIntents.clear();
        } else {
            Log.e(TAG, "LocationManager is NULL");
        }
    }

    private PendingIntent getGeofenceTransitionPendingIntent(Context context, String geofenceId) {
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        intent.putExtra(SpotzGeofence.EXTRA_BROADCAST_TYPE, LocationManagerGeofence.class.getSimpleName());
        intent.putExtra(EXTRA_GEOFENCE_ID, geofenceId);
        // The id's hashCode is the request code, so the same id yields a PendingIntent equal to
        // the registered one, which removeProximityAlert needs to match it.
        return PendingIntent.getService(context, geofenceId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

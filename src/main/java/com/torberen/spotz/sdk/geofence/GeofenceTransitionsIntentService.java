/*
 * Runs on the IntentService worker thread for each geofence PendingIntent fired by either tracker,
 * and turns its platform-specific payload into one common broadcast. onHandleIntent reads
 * EXTRA_BROADCAST_TYPE, which each tracker sets to its own simple class name, and routes the
 * intent to the matching handler. Both handlers choose BROADCAST_ENTER or BROADCAST_EXIT, and only
 * the Location Services path can also choose BROADCAST_DWELL. They put the triggering geofence ids
 * in EXTRA_GEOFENCE_DATA as a String array. Events that cannot be mapped are only logged.
 */
package com.torberen.spotz.sdk.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services or the LocationManager in the form
 * of an Intent containing the transition type and geofence id(s) that triggered the transition.
 * Sends a broadcast with the triggered geofence id(s) as the output.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    public static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        // A null intent is ignored. A missing or unrecognised type is only logged, so intents from
        // other senders produce no broadcast.
        if (intent != null) {
            String broadcastType = intent.getStringExtra(SpotzGeofence.EXTRA_BROADCAST_TYPE);
            if (LocationServicesGeofence.class.getSimpleName().equals(broadcastType)) {
                onHandleGoogleServiceIntent(intent);
            } else if (LocationManagerGeofence.class.getSimpleName().equals(broadcastType)) {
                onHandleLocationManagerIntent(intent);
            } else {
                Log.d(TAG, "Unknown broadcast type " + broadcastType);
            }
        }
    }

    private void onHandleLocationManagerIntent(Intent intent) {
        Log.d(TAG, "onHandleLocationManagerIntent");

        // This id is the extra that LocationManagerGeofence puts on each alert's intent; if it is
        // absent, nothing is sent.
        String geofenceId = intent.getStringExtra(LocationManagerGeofence.EXTRA_GEOFENCE_ID);
        if (geofenceId != null) {
            Intent broadcastIntent;
            // LocationManager adds this boolean to proximity alert intents. A missing value
            // defaults to false and is therefore reported as an exit.
            boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            if (entering)
                broadcastIntent = new Intent(SpotzGeofence.BROADCAST_ENTER);
            else
                broadcastIntent = new Intent(SpotzGeofence.BROADCAST_EXIT);

            Log.d(TAG, "Sending broadcastIntent");
            // A one-element array gives receivers the same extra type as the Location Services
            // path. For example, an alert registered with id "home" yields {"home"}.
            broadcastIntent.putExtra(SpotzGeofence.EXTRA_GEOFENCE_DATA, new String[]{geofenceId});
            sendBroadcast(broadcastIntent);
        }
    }

    private void onHandleGoogleServiceIntent(Intent intent) {
        Log.d(TAG, "onHandleGoogleServiceIntent");

        // First check for errors
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // A null event or an event with an error code ends handling without a broadcast.
        if (geofencingEvent == null) {

            Log.e(TAG, "Location Services error: geoFenceEvent == null");
        } else if (geofencingEvent.hasError()) {

            Log.e(TAG, "Location Services error: " + geofencingEvent.getErrorCode());
        } else {
            // The triggering location is logged for diagnosis only and is not put on the
            // broadcast.
            if (geofencingEvent.getTriggeringLocation() != null) {
                Location triggeredLocation = geofencingEvent.getTriggeringLocation();
                Log.d(TAG, "Triggered latitude=" + triggeredLocation.getLatitude());
                Log.d(TAG, "Triggered longitude=" + triggeredLocation.getLongitude());
                Log.d(TAG, "Triggered accuracy=" + triggeredLocation.getAccuracy());
            }

            List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();
            // Without triggering geofences there are no ids to report, so no broadcast is sent.
            if (triggeredGeofences == null || triggeredGeofences.isEmpty()) {
                Log.w(TAG, "Received no triggered geofences");
            } else {
                // Get the transition type. "Enter", "Exit",
                // "Dwell"
                int transitionType = geofencingEvent.getGeofenceTransition();
                Intent broadcastIntent = null;
                // Each supported transition maps to one broadcast action; any other value leaves
                // broadcastIntent null, and nothing is sent.
                switch (transitionType) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        broadcastIntent = new Intent(SpotzGeofence.BROADCAST_ENTER);
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        broadcastIntent = new Intent(SpotzGeofence.BROADCAST_EXIT);
                        break;
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        broadcastIntent = new Intent(SpotzGeofence.BROADCAST_DWELL);
                        break;
                    default:
                        Log.d(TAG, "Unknown transitionType=" + transitionType);
                        break;
                }

                if (broadcastIntent != null) {
                    // Request ids are the IGeofence ids that LocationServicesGeofence set, kept in
                    // the event's order. Two geofences entered together yield one broadcast with a
                    // two-element array.
                    String[] geofenceIds = new String[triggeredGeofences.size()];
                    for (int i = 0; i < triggeredGeofences.size(); i++) {
                        Geofence geofence = triggeredGeofences.get(i);
                        geofenceIds[i] = geofence.getRequestId();
                    }

                    Log.d(TAG, "Sending broadcastIntent");
                    broadcastIntent.putExtra(SpotzGeofence.EXTRA_GEOFENCE_DATA, geofenceIds);
                    sendBroadcast(broadcastIntent);
                } else {
                    Log.d(TAG, "No Intent will be sent");
                }
            }
        }

    }
}

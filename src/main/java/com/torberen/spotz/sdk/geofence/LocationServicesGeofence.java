/*
 * Tracks geofences through Google Play services Location Services, registering all of them under
 * one shared PendingIntent that starts GeofenceTransitionsIntentService. Because the
 * GoogleApiClient connects asynchronously, startTracking and stopTracking record the wanted
 * operation in action. That operation then runs on an already connected client, or the client
 * connects and onConnected runs it. Submitting an add or remove clears action, so a later
 * onConnected does not resend it. A remove started by stopTracking disconnects and discards the
 * client when its result arrives, so the next start builds a fresh one.
 */
package com.torberen.spotz.sdk.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class LocationServicesGeofence implements GeofenceTracking, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = LocationServicesGeofence.class.getSimpleName();

    private final AddGeofencesResultCallback addGeofencesResultCallback = new AddGeofencesResultCallback();
    /**
     * The remove callback built with true disconnects the client after a stop; the one built with
     * false keeps it after a suspension.
     */
    private final RemoveGeofencesResultCallback removeGeofencesResultCallback = new RemoveGeofencesResultCallback(false);
    private final RemoveGeofencesResultCallback removeGeofencesAndKillApiClientResultCallback = new RemoveGeofencesResultCallback(true);
    /**
     * Geofences built by the latest startTracking, which addGeofences submits once the client is
     * connected.
     */
    private List<Geofence> geofences;
    private PendingIntent geofenceTransitionPendingIntent;
    private GoogleApiClient googleApiClient;
    /**
     * Operation waiting for a connected client; it is null once submitted, or when nothing is
     * pending.
     */
    private Action action;

    /**
     * 1000 * 60 * 5 = 300000 ms inside a geofence before a dwell transition; the next field gives
     * the service 15000 ms of allowed delivery latency.
     */
    private int loiteringDelay = 1000 * 60 * 5; // 5 mins
    private int notificationResponsiveness = 1000 * 15; // 15 seconds

    @Override
    public void startTracking(Context context, List<IGeofence> geofences) {
        // geofences must not be null, since its size is read first.
        Log.d(TAG, "startTracking geofences.size()=" + geofences.size());

        action = Action.ADD;
        // Replaces any earlier list. Each IGeofence becomes a never-expiring circle reporting
        // enter, exit and dwell, with its id as the request id, so broadcasts carry the same id.
        this.geofences = new ArrayList<>(geofences.size());
        for (IGeofence geofence : geofences) {
            Geofence builtGeofence = new Geofence.Builder()
                    .setRequestId(geofence.getId())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setLoiteringDelay(loiteringDelay)
                    .setNotificationResponsiveness(notificationResponsiveness)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                    .build();

            Log.d(TAG, "Adding Geofence name=" + geofence.getName() + ", latitude=" + geofence.getLatitude() + ", longitude=" + geofence.getLongitude() + ", radius=" + geofence.getRadius());
            this.geofences.add(builtGeofence);
        }

        // Built once and reused, so the add and remove requests use an equal PendingIntent.
        if (geofenceTransitionPendingIntent == null)
            geofenceTransitionPendingIntent = getGeofenceTransitionPendingIntent(context);
        initGoogleApiClient(context);
    }

    @Override
    public void stopTracking(Context context, List<IGeofence> geofences) {
        Log.d(TAG, "stopTracking");

        action = Action.REMOVE;
        // In a new process nothing was added through this instance, but an equal PendingIntent
        // still removes every geofence an earlier one added.
        if (geofenceTransitionPendingIntent == null)
            geofenceTransitionPendingIntent = getGeofenceTransitionPendingIntent(context);
        // Runs at once if the client is connected; otherwise it connects the client, and
        // onConnected performs the removal.
        removeGeofences(context, geofences);
    }

    private void initGoogleApiClient(Context context) {
        Log.d(TAG, "initGoogleApiClient");
        // A client that is still connecting is not asked to connect again. In that case
        // addGeofences only logs and leaves action set, and onConnected submits it later.
        if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            if (action == Action.ADD) {
                Log.d(TAG, "googleApiClient != NULL");
                addGeofences();
            } else if (action == Action.REMOVE || action == Action.SUSPEND) {
                removeGeofences(context, null);
            }
        } else {
            // A disconnected client is reused by calling connect again. A new client is built only
            // on first use, or after the remove callback has discarded the old one.
            if (googleApiClient == null) {
                Log.d(TAG, "creating a new googleApiClient");
                // Create an instance of GoogleAPIClient.
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        // Runs the operation recorded while the client was connecting; with action null,
        // connecting does nothing more.
        if (action == Action.ADD) {
            addGeofences();
        } else if (action == Action.REMOVE || action == Action.SUSPEND) {
            removeGeofences(null, null);
        }
    }

    private void addGeofences() {
        // Submits the whole list in one request. action is cleared only after submission, so an
        // attempt on an unconnected client stays pending.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Log.d(TAG, "addGeofences");
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

            builder.addGeofences(geofences);

            GeofencingRequest geofencingRequest = builder.build();
            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, geofenceTransitionPendingIntent);
            result.setResultCallback(addGeofencesResultCallback);
            action = null;
        } else {
            Log.d(TAG, "googleApiClient not ready to addGeofences");
        }
    }

    private void removeGeofences(Context context, List<IGeofence> geofences) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Log.d(TAG, "removeGeofences");

            PendingResult<Status> result = null;
            // Removing by PendingIntent drops every geofence registered with an equal intent,
            // including those added by an earlier instance. Removal by id runs only when no intent
            // is held and a non-empty list is given.
            if (geofenceTransitionPendingIntent != null) {
                result = LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceTransitionPendingIntent);
            } else if (geofences != null && !geofences.isEmpty()) {
                List<String> geofenceIds = new ArrayList<>(geofences.size());
                if (geofences != null) {
                    for (IGeofence geofence : geofences) {
                        geofenceIds.add(geofence.getId());
                    }
                } else if (this.geofences != null) {
                    for (Geofence geofence : this.geofences) {
                        geofenceIds.add(geofence.getRequestId());
                    }
                }
                result = LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceIds);
            }

            // Any action other than SUSPEND, such as REMOVE from stopTracking, gets the callback
            // that disconnects the client and sets it to null once the result arrives.
            if (result != null) {
                if (action == Action.SUSPEND)
                    result.setResultCallback(removeGeofencesResultCallback);
                else
                    result.setResultCallback(removeGeofencesAndKillApiClientResultCallback);
            }
            action = null;
        } else {
            Log.d(TAG, "googleApiClient not ready to removeGeofences");
            // Given a context, a connection is started and onConnected repeats the removal;
            // callers passing null rely on a later onConnected.
            if (context != null)
                initGoogleApiClient(context);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost; remove the registered geofences
        // without disconnecting the client.
        Log.d(TAG, "onConnectionSuspended");
        // If the client is not connected here, action stays SUSPEND, and the removal runs from
        // onConnected once the client reconnects.
        action = Action.SUSPEND;
        removeGeofences(null, null);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");

        // The failure is only logged, and action is left as it was, so it runs only if a later
        // start or stop connects the client.
        if (connectionResult.hasResolution()) {
            Log.d(TAG, "hasResolution");
        } else {
            int errorCode = connectionResult.getErrorCode();
            Log.e(TAG, "Connection to Google Play services failed with error code " + errorCode);
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add geofences. Location Services issues
     * the Intent inside this PendingIntent whenever a geofence transition occurs for the current
     * list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofenceTransitionPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        intent.putExtra(SpotzGeofence.EXTRA_BROADCAST_TYPE, LocationServicesGeofence.class.getSimpleName());
        // A fixed request code of 0 and no per-geofence extras mean one PendingIntent serves every
        // geofence; the triggering ids come from the GeofencingEvent instead.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * SUSPEND differs from REMOVE in keeping the client connected after the removal.
     */
    private enum Action {
        ADD, REMOVE, SUSPEND
    }

    private class AddGeofencesResultCallback implements ResultCallback<Status> {

        private final String TAG = AddGeofencesResultCallback.class.getSimpleName();

        @Override
        public void onResult(Status status) {
            Log.d(TAG, "onResult status=" + status + " " + status.getStatusMessage());
            if (status.isSuccess()) {
                Log.d(TAG, "Status SUCCESS");
            } else {
                Log.w(TAG, "Status NOT SUCCESS");
            }
        }
    }

    private class RemoveGeofencesResultCallback implements ResultCallback<Status> {
        private final String TAG = RemoveGeofencesResultCallback.class.getSimpleName();
        /**
         * True only for the callback used after a remove that is not a suspension.
         */
        private final boolean killApiClientOnComplete;

        private RemoveGeofencesResultCallback(boolean killApiClientOnComplete) {
            this.killApiClientOnComplete = killApiClientOnComplete;
        }

        @Override
        public void onResult(Status status) {
            Log.d(TAG, "onResult status=" + status + " " + status.getStatusMessage());
            if (status.isSuccess()) {
                Log.d(TAG, "Status SUCCESS");
            } else {
                Log.w(TAG, "Status NOT SUCCESS");
            }

            // Inner class, so this disconnects the tracker's current client; setting it to null
            // makes the next initGoogleApiClient build a new one.
            if (killApiClientOnComplete && googleApiClient != null) {
                googleApiClient.disconnect();
                googleApiClient = null;
            }
        }
    }
}

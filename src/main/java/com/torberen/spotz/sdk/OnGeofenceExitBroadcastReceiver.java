/*
 * Mirrors the entry receiver for geofence-exit broadcasts: the triggered ids from the intent go to
 * a SpotEventReceiver tagged EXIT.
 */
package com.torberen.spotz.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torberen.spotz.sdk.geofence.SpotzGeofence;

public class OnGeofenceExitBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = OnGeofenceExitBroadcastReceiver.class.getSimpleName();
    private final SpotEventReceiver spotEventReceiver;

    /**
     * The SpotEventReceiver is built once here from the registering context, so every broadcast
     * reuses the same instance.
     */
    public OnGeofenceExitBroadcastReceiver(Context ctx) {
        spotEventReceiver = new SpotEventReceiver(ctx);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // A missing extra gives null here, which reaches onGeofenceEvent as is.
        String[] triggeredGeofenceIds = intent.getStringArrayExtra(SpotzGeofence.EXTRA_GEOFENCE_DATA);
        spotEventReceiver.onGeofenceEvent(context, triggeredGeofenceIds, SpotEventReceiver.EventType.EXIT);
    }
}

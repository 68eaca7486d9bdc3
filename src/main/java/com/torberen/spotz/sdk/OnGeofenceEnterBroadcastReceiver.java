/*
 * Turns a geofence-entry broadcast into an ENTER event: it reads the triggered geofence ids from
 * the intent and passes them to its SpotEventReceiver.
 */
package com.torberen.spotz.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torberen.spotz.sdk.geofence.SpotzGeofence;

public class OnGeofenceEnterBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = OnGeofenceEnterBroadcastReceiver.class.getSimpleName();
    private final SpotEventReceiver spotEventReceiver;

    /**
     * With no no-argument constructor, the system cannot create this receiver from a manifest
     * entry, so it must be built and registered in code.
     */
    public OnGeofenceEnterBroadcastReceiver(Context ctx) {
        spotEventReceiver = new SpotEventReceiver(ctx);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // getStringArrayExtra returns null when the extra is absent, and that null is passed on
        // unchecked.
        String[] triggeredGeofenceIds = intent.getStringArrayExtra(SpotzGeofence.EXTRA_GEOFENCE_DATA);
        spotEventReceiver.onGeofenceEvent(context, triggeredGeofenceIds, SpotEventReceiver.EventType.ENTER);
    }
}

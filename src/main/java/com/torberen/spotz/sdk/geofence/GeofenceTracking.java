/*
 * Contract for starting and stopping tracking of a list of geofences using a Context.
 */
package com.torberen.spotz.sdk.geofence;

import android.content.Context;

import java.util.List;

public interface GeofenceTracking {

    void startTracking(Context context, List<IGeofence> geofences);

    void stopTracking(Context context, List<IGeofence> geofences);
}

/*
 * List of Spot.Geofence that starts with every geofence stored by DBManager. add writes each new
 * geofence through to the database, and deleteAll clears both the database and the list.
 */
package com.torberen.spotz.sdk.models;

import android.content.Context;

import com.torberen.spotz.sdk.db.DBManager;

import java.util.ArrayList;

/**
 * A wrapper class for adding a list of geofences to persistence
 */
public class GeofenceList extends ArrayList<Spot.Geofence> {

    private Context mContext;

    public GeofenceList(Context context) {
        // Uses the context parameter here because mContext is not assigned until the next line.
        super.addAll(DBManager.getInstance(context).getAllGeofences());
        this.mContext = context;
    }

    @Override
    public boolean add(Spot.Geofence geofence) {
        // Only this single-item add writes to the database. ArrayList's addAll, remove and other
        // mutators change only the in-memory list.
        DBManager.getInstance(mContext).insertOrUpdateGeofence(geofence);
        return super.add(geofence);
    }

    public void deleteAll() {
        DBManager.getInstance(mContext).deleteAllGeofence();
        super.clear();
    }
}

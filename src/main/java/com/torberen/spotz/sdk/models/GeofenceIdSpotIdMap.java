/*
 * Maps geofence ids to spot ids, both in memory and in the database. put persists through
 * DBManager before the in-memory put. get falls back to a database lookup when memory has no
 * entry, without caching the value it finds. deleteAll clears the stored rows and then memory.
 */
package com.torberen.spotz.sdk.models;

import android.content.Context;

import com.torberen.spotz.sdk.db.DBManager;

import java.util.HashMap;

/**
 * Maintain map of the sdk geofence id to the sdk spot id
 */
public class GeofenceIdSpotIdMap extends HashMap<String, String> {

    private Context mContext;

    public GeofenceIdSpotIdMap(Context context) {
        this.mContext = context;
    }

    @Override
    public String put(String key, String value) {
        DBManager.getInstance(mContext).insertOrUpdateGeofenceIdSpotId(key, value);
        return super.put(key, value);
    }

    @Override
    public String get(Object key) {
        String spotId = super.get(key);
        if (spotId == null) {
            // On a miss the key is cast to String, so a non-String key throws ClassCastException
            // here.
            spotId = DBManager.getInstance(mContext).getSpotIdByGeofenceId((String) key);
        }
        return spotId;
    }

    public void deleteAll() {
        DBManager.getInstance(mContext).deleteAllGeofenceIDSpotId();
        super.clear();
    }

}

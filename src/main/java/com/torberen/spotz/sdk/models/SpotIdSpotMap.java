/*
 * Maps spot ids to Spot objects, both in memory and in the database. put writes to DBManager
 * before storing in memory. get looks the spot up in the database only when memory has no entry
 * and does not cache it. deleteAll clears both stores.
 */
package com.torberen.spotz.sdk.models;

import android.content.Context;

import com.torberen.spotz.sdk.db.DBManager;

import java.util.HashMap;

/**
 * Maintain map of the spot id/uid to the spot itself
 */
public class SpotIdSpotMap extends HashMap<String, Spot> {

    private Context mContext;

    public SpotIdSpotMap(Context context) {
        this.mContext = context;
    }

    @Override
    public Spot put(String key, Spot value) {
        DBManager.getInstance(mContext).insertOrUpdateSpotIdSpot(key, value);
        return super.put(key, value);
    }

    @Override
    public Spot get(Object key) {
        Spot spot = super.get(key);
        if (spot == null) {
            // On a miss the key is cast to String, so any other key type throws
            // ClassCastException.
            spot = DBManager.getInstance(mContext).getSpotBySpotId((String) key);
        }
        return spot;
    }

    public void deleteAll() {
        DBManager.getInstance(mContext).deleteAllSpotIdSpot();
        super.clear();
    }
}

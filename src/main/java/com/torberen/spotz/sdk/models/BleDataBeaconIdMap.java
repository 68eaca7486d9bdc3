/*
 * Maps BleData to beacon ids, both in memory and in the database. put writes to DBManager first
 * and then to the in-memory map. get falls back to the database on a memory miss but does not
 * cache the value it finds. deleteAll clears the database and then memory.
 */
package com.torberen.spotz.sdk.models;

import android.content.Context;

import com.torberen.proximity.ble.BleData;
import com.torberen.spotz.sdk.db.DBManager;

/**
 * Maintain map of ble data to the sdk beacon id
 */
public class BleDataBeaconIdMap extends BleDataKeyMap {

    private Context mContext;

    public BleDataBeaconIdMap(Context context) {
        this.mContext = context;
    }

    @Override
    public String put(BleData key, String value) {
        DBManager.getInstance(mContext).insertOrUpdateBleDataBeaconId(key, value);
        return super.put(key, value);
    }

    @Override
    public String get(Object key) {
        String beaconId = super.get(key);
        if (beaconId == null) {
            // On a miss the key is cast to BleData, so any other key type throws
            // ClassCastException here.
            beaconId = DBManager.getInstance(mContext).getBeaconIdByBleData((BleData) key);
        }
        return beaconId;
    }

    public void deleteAll() {
        DBManager.getInstance(mContext).deleteAllBleBeaconId();
        super.clear();
    }
}

/*
 * Maps BleData to spot ids and keeps a database copy. put writes through to DBManager and then
 * stores the entry in memory. get reads the database only after a memory miss and does not put the
 * result into memory. deleteAll removes the database rows and then clears memory.
 */
package com.torberen.spotz.sdk.models;

import android.content.Context;

import com.torberen.proximity.ble.BleData;
import com.torberen.spotz.sdk.db.DBManager;

/**
 * Maintain map of ble data to the sdk spot id
 */
public class BleDataSpotzIdMap extends BleDataKeyMap {

    private Context mContext;

    public BleDataSpotzIdMap(Context context) {
        this.mContext = context;
    }


    @Override
    public String put(BleData key, String value) {
        DBManager.getInstance(mContext).insertOrUpdateBleDataSpotId(key, value);
        return super.put(key, value);
    }

    @Override
    public String get(Object key) {
        String spotId = super.get(key);
        if (spotId == null) {
            // On a miss the key is cast to BleData, so any other key type throws
            // ClassCastException.
            spotId = DBManager.getInstance(mContext).getSpotIdByBleData((BleData) key);
        }
        return spotId;
    }

    public void deleteAll() {
        DBManager.getInstance(mContext).deleteAllBleSpotId();
        super.clear();
    }

}

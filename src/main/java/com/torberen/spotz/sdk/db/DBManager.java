/*
 * Keeps one process-wide manager that forwards every read, write and bulk delete of cached lookup
 * data to a single CacheDbSQLiteOpenHelper. The lookups go from BLE scan data to spot, beacon and
 * group ids, from geofence ids to spot ids, and from spot ids to spots and geofences. Map-based
 * writers walk each entry and make one helper call per entry. Single-entry overloads, readers and
 * deletes pass straight through. Callers obtain the manager through getInstance before any other
 * call.
 */
package com.torberen.spotz.sdk.db;

import android.content.Context;

import com.torberen.proximity.ble.BleData;
import com.torberen.spotz.sdk.models.BleDataSpotzIdMap;
import com.torberen.spotz.sdk.models.GeofenceIdSpotIdMap;
import com.torberen.spotz.sdk.models.GeofenceList;
import com.torberen.spotz.sdk.models.Spot;
import com.torberen.spotz.sdk.models.SpotIdSpotMap;

import java.util.Iterator;
import java.util.List;

public class DBManager {
    private static final String TAG = DBManager.class.getSimpleName();
    private static DBManager instance = null;
    /**
     * Static helper used by every method; it is assigned in the constructor, which runs once
     * because getInstance caches the manager.
     */
    private static CacheDbSQLiteOpenHelper db;
    private Context context;

    private DBManager(Context context) {
        db = new CacheDbSQLiteOpenHelper(context);
        this.context = context;
    }

    /**
     * Creates the manager lazily on the first call, and the Context given to any later call is
     * ignored. For example, if a service calls first and an activity calls second, both get the
     * manager built with the service's context.
     */
    public static DBManager getInstance(Context context) {
        if (instance == null)
            instance = new DBManager(context);
        return instance;
    }

    /**
     * Stores each map entry as one BLE-to-spot-id row, with one helper call per key. A null map
     * returns at once, and an empty map makes no calls. A map with three BleData keys runs
     * insertBleSpotId three times, each with a key and its mapped id.
     */
    public void insertOrUpdateBleDataSpotId(BleDataSpotzIdMap bleDataSpotzIdMap) {

        if (bleDataSpotzIdMap == null)
            return;

        Iterator<BleData> iterator = bleDataSpotzIdMap.keySet().iterator();

        while (iterator.hasNext()) {
            BleData key = iterator.next();
            String value = bleDataSpotzIdMap.get(key);
            db.insertBleSpotId(key, value);
        }
    }

    /**
     * Single-entry form with no null check; both arguments go to the helper unchanged.
     */
    public void insertOrUpdateBleDataSpotId(BleData bleData, String spotzId) {

        db.insertBleSpotId(bleData, spotzId);
    }

    /**
     * Same per-entry walk as the spot-id writer, but each value is stored through
     * insertBleBeaconId.
     */
    public void insertOrUpdateBleDataBeaconId(BleDataSpotzIdMap bleDataSpotzIdMap) {

        if (bleDataSpotzIdMap == null)
            return;

        Iterator<BleData> iterator = bleDataSpotzIdMap.keySet().iterator();

        while (iterator.hasNext()) {
            BleData key = iterator.next();
            String value = bleDataSpotzIdMap.get(key);
            db.insertBleBeaconId(key, value);
        }
    }

    public void insertOrUpdateBleDataBeaconId(BleData bleData, String spotzId) {

        db.insertBleBeaconId(bleData, spotzId);
    }

    /**
     * Same per-entry walk, storing each value as the group id for its BleData key.
     */
    public void insertOrUpdateBleDataGroupId(BleDataSpotzIdMap bleDataSpotzIdMap) {

        if (bleDataSpotzIdMap == null)
            return;

        Iterator<BleData> iterator = bleDataSpotzIdMap.keySet().iterator();

        while (iterator.hasNext()) {
            BleData key = iterator.next();
            String value = bleDataSpotzIdMap.get(key);
            db.insertBleGroupId(key, value);
        }
    }

    public void insertOrUpdateBleDataGroupId(BleData bleData, String spotzId) {

        db.insertBleGroupId(bleData, spotzId);
    }

    /**
     * Stores each spot id with its Spot through insertSpotIdSpot; a null map returns early.
     */
    public void insertOrUpdateSpotIdSpot(SpotIdSpotMap spotIdSpotMap) {

        if (spotIdSpotMap == null)
            return;

        Iterator<String> iterator = spotIdSpotMap.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            Spot value = spotIdSpotMap.get(key);
            db.insertSpotIdSpot(key, value);
        }
    }

    public void insertOrUpdateSpotIdSpot(String spotzId, Spot spot) {

        db.insertSpotIdSpot(spotzId, spot);
    }

    /**
     * Stores each geofence id with its spot id; a null map returns early.
     */
    public void insertOrUpdateGeofenceIdSpotId(GeofenceIdSpotIdMap geofenceIdSpotIdMap) {

        if (geofenceIdSpotIdMap == null)
            return;

        Iterator<String> iterator = geofenceIdSpotIdMap.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = geofenceIdSpotIdMap.get(key);
            db.insertGeofenceIdSpotId(key, value);
        }
    }

    public void insertOrUpdateGeofenceIdSpotId(String geofenceId, String spotzId) {

        db.insertGeofenceIdSpotId(geofenceId, spotzId);
    }

    /**
     * Inserts every geofence listed on spot, one helper call each. Spot and its geofences list
     * must not be null, because the field is iterated directly.
     */
    public void insertOrUpdateGeofence(String spotzId, Spot spot) {

        for (Spot.Geofence geofence : spot.geofences)
            insertOrUpdateGeofence(geofence);
    }

    /**
     * Splits each geofence into id, name, radius, latitude and longitude for one helper insert; a
     * null list returns early.
     */
    public void insertOrUpdateGeofence(GeofenceList geofences) {

        if (geofences == null)
            return;

        Iterator<Spot.Geofence> iterator = geofences.iterator();

        while (iterator.hasNext()) {
            Spot.Geofence geofence = iterator.next();
            db.insertGeofence(geofence.geofenceId, geofence.name, geofence.radius, geofence.latitude, geofence.longitude);
        }
    }

    public void insertOrUpdateGeofence(Spot.Geofence geofence) {

        db.insertGeofence(geofence.geofenceId, geofence.name, geofence.radius, geofence.latitude, geofence.longitude);
    }

    /**
     * The readers delegate directly, so what they return for an unknown key is decided by the
     * helper.
     */
    public String getBeaconIdByBleData(BleData bleData) {

        return db.getBeaconIdByBleData(bleData);
    }

    public String getGroupIdByBleData(BleData bleData) {

        return db.getGroupIdByBleData(bleData);
    }

    public String getSpotIdByBleData(BleData bleData) {

        return db.getSpotIdByBleData(bleData);
    }

    public Spot getSpotBySpotId(String spotzId) {

        return db.getSpotBySpotId(spotzId);
    }

    public String getSpotIdByGeofenceId(String geofenceId) {

        return db.getSpotIdByGeofenceId(geofenceId);
    }

    public Spot.Geofence getGeofenceByGeofenceId(String geofenceId) {

        return db.getGeofenceByGeofenceId(geofenceId);
    }

    public List<Spot.Geofence> getAllGeofences() {

        return db.getAllGeofences();
    }

    public void deleteAllBleSpotId() {

        db.deleteAllBleSpotId();
    }

    public void deleteAllBleBeaconId() {

        db.deleteAllBleBeaconId();
    }

    public void deleteAllBleGroupId() {

        db.deleteAllBleGroupId();
    }

    public void deleteAllSpotIdSpot() {

        db.deleteAllSpotIdSpot();
    }

    public void deleteAllGeofenceIDSpotId() {

        db.deleteAllGeofenceIDSpotId();
    }

    public void deleteAllGeofence() {

        db.deleteAllGeofence();
    }

    /**
     * Closes the shared helper, but getInstance keeps returning this same manager, so later calls
     * go to the same helper object.
     */
    public void close() {

        db.close();
    }
}

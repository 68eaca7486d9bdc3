/*
 * Caches Spotz lookup data in a local SQLite database. It holds six tables. Three map serialised
 * BLE data to a spot, beacon or group id. The others map a spot id to a serialised spot, a
 * geofence id to a spot id, and a geofence id to its name, radius and position. Every table has
 * one UNIQUE text key, and every insert uses replace-on-conflict, so writing an existing key
 * overwrites its row instead of failing. Readers either load a whole table into a map or list, or
 * fetch the single row for one key. BLE keys are written and queried as the text from
 * BleDataKeyMap.serialiseBleData, so a lookup only matches when that method returns the same text
 * as it did at insert time.
 */
package com.torberen.spotz.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torberen.proximity.ble.BleData;
import com.torberen.spotz.sdk.models.BleDataKeyMap;
import com.torberen.spotz.sdk.models.BleDataSpotzIdMap;
import com.torberen.spotz.sdk.models.Spot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheDbSQLiteOpenHelper extends SQLiteOpenHelper {
    private final static String TAG = "CacheDbSQLiteOpenHelper";
    /**
     * File name of the cache database; its schema version is fixed at 1 in the constructor.
     */
    private final static String DB_NAME = "spotz_cache";

    private final static String TABLE_NAME_BLE_SPOTID = "ble_spotid";
    private final static String TABLE_NAME_BLE_BEACONID = "ble_beaconid";
    private final static String TABLE_NAME_BLE_GROUPID = "ble_groupid";
    private final static String TABLE_NAME_SPOTID_SPOT = "spotid_spot";

    private final static String TABLE_NAME_GEOFENCEID_SPOTID = "geofenceid_spotid";
    private final static String TABLE_NAME_GEOFENCE = "geofence";

    /**
     * Each BLE table keeps one id per serialised BLE key. The UNIQUE constraint on BLE is what
     * makes CONFLICT_REPLACE delete the old row and insert a new one, so an overwritten key also
     * gets a new _id.
     */
    private final static String CREATE_TABLE_BLE_SPOTID_SQL =
            "CREATE TABLE " + TABLE_NAME_BLE_SPOTID + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, BLE TEXT NOT NULL UNIQUE, SPOTID TEXT NOT NULL)";
    private final static String CREATE_TABLE_BLE_BEACONID_SQL =
            "CREATE TABLE " + TABLE_NAME_BLE_BEACONID + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, BLE TEXT NOT NULL UNIQUE, BEACONID TEXT NOT NULL)";
    private final static String CREATE_TABLE_BLE_GROUPID_SQL =
            "CREATE TABLE " + TABLE_NAME_BLE_GROUPID + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, BLE TEXT NOT NULL  UNIQUE, GROUPID TEXT NOT NULL)";
    private final static String CREATE_TABLE_SPOTID_SPOT_SQL =
            "CREATE TABLE " + TABLE_NAME_SPOTID_SPOT + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, SPOTID TEXT NOT NULL  UNIQUE, SPOT TEXT NOT NULL)";

    private final static String CREATE_TABLE_GEOFENCEID_SPOTID_SQL =
            "CREATE TABLE " + TABLE_NAME_GEOFENCEID_SPOTID + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, GEOFENCEID TEXT NOT NULL UNIQUE, SPOTID TEXT NOT NULL)";

    /**
     * NAME is the only nullable column here. The shown readers never select it, so geofences read
     * back from this table carry no name.
     */
    private final static String CREATE_TABLE_GEOFENCE_SQL =
            "CREATE TABLE " + TABLE_NAME_GEOFENCE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, GEOFENCEID TEXT NOT NULL UNIQUE, NAME TEXT, RADIUS INTEGER NOT NULL, LATITUDE REAL NOT NULL, LONGITUDE REAL NOT NULL)";


    /**
     * Each index name is its table name plus "_idx", for example "ble_spotid_idx" on
     * ble_spotid(BLE).
     */
    private final static String CREATE_INDEX_BLE_SPOTID_SQL =
            "CREATE INDEX " + TABLE_NAME_BLE_SPOTID + "_idx ON " + TABLE_NAME_BLE_SPOTID + "(BLE)";
    private final static String CREATE_INDEX_BLE_BEACONID_SQL =
            "CREATE INDEX " + TABLE_NAME_BLE_BEACONID + "_idx ON " + TABLE_NAME_BLE_BEACONID + "(BLE)";
    private final static String CREATE_INDEX_BLE_GROUPID_SQL =
            "CREATE INDEX " + TABLE_NAME_BLE_GROUPID + "_idx ON " + TABLE_NAME_BLE_GROUPID + "(BLE)";
    private final static String CREATE_INDEX_SPOTID_SPOT_SQL =
            "CREATE INDEX " + TABLE_NAME_SPOTID_SPOT + "_idx ON " + TABLE_NAME_SPOTID_SPOT + "(SPOTID)";

    private final static String CREATE_INDEX_GEOFENCEID_SPOTID_SQL =
            "CREATE INDEX " + TABLE_NAME_GEOFENCEID_SPOTID + "_idx ON " + TABLE_NAME_GEOFENCEID_SPOTID + "(GEOFENCEID)";
    private final static String CREATE_INDEX_GEOFENCE_SQL =
            "CREATE INDEX " + TABLE_NAME_GEOFENCE + "_idx ON " + TABLE_NAME_GEOFENCE + "(GEOFENCEID)";

    /**
     * SQLiteOpenHelper calls onCreate only when the database file has no schema yet, and onUpgrade
     * only when the stored version is below the 1 passed here.
     */
    public CacheDbSQLiteOpenHelper(final Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        System.out.println("onCreate() called");
        // All tables and indexes are created in one transaction, so they appear together or not at
        // all. Each index statement must run after the CREATE TABLE it refers to.
        db.beginTransaction();

        try {
            db.execSQL(CREATE_TABLE_BLE_SPOTID_SQL);
            db.execSQL(CREATE_TABLE_BLE_BEACONID_SQL);
            db.execSQL(CREATE_TABLE_BLE_GROUPID_SQL);
            db.execSQL(CREATE_TABLE_SPOTID_SPOT_SQL);

            db.execSQL(CREATE_TABLE_GEOFENCEID_SPOTID_SQL);
            db.execSQL(CREATE_TABLE_GEOFENCE_SQL);

            db.execSQL(CREATE_INDEX_BLE_SPOTID_SQL);
            db.execSQL(CREATE_INDEX_BLE_BEACONID_SQL);
            db.execSQL(CREATE_INDEX_BLE_GROUPID_SQL);
            db.execSQL(CREATE_INDEX_SPOTID_SPOT_SQL);

            db.execSQL(CREATE_INDEX_GEOFENCEID_SPOTID_SQL);
            db.execSQL(CREATE_INDEX_GEOFENCE_SQL);

            // Without this call, endTransaction would roll back every statement above.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // When a statement fails, the exception is printed and not rethrown. The transaction
            // was never marked successful, so endTransaction undoes all the DDL that had already
            // run, and onCreate still returns normally.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Empties the table but keeps its schema. The delete is committed because
     * setTransactionSuccessful runs before endTransaction. The other deleteAll methods follow the
     * same pattern, each on its own table.
     */
    public void deleteAllBleSpotId() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            db.execSQL("delete from " + TABLE_NAME_BLE_SPOTID);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAllBleBeaconId() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            db.execSQL("delete from " + TABLE_NAME_BLE_BEACONID);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAllBleGroupId() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            db.execSQL("delete from " + TABLE_NAME_BLE_GROUPID);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAllSpotIdSpot() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            db.execSQL("delete from " + TABLE_NAME_SPOTID_SPOT);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAllGeofenceIDSpotId() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            db.execSQL("delete from " + TABLE_NAME_GEOFENCEID_SPOTID);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAllGeofence() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            db.execSQL("delete from " + TABLE_NAME_GEOFENCE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads the whole BLE-to-spot-id table. The projection passes "BLE, SPOTID" as one string, and
     * SQLite still receives it as two columns, so index 0 is BLE and index 1 is SPOTID. An empty
     * table makes moveToFirst return false, and the result is an empty map.
     */
    public Map<BleData, String> findAllBleSpotId() {
        SQLiteDatabase db = this.getWritableDatabase();

        // The transaction is ended without being marked successful. Only a query runs inside it,
        // so the rollback discards no data.
        db.beginTransaction();
        try {
            Map<BleData, String> map = new HashMap<BleData, String>();
            Cursor cur = db.query(TABLE_NAME_BLE_SPOTID, new String[]{"BLE, SPOTID"}, null, null, null, null, null);
            if (cur.moveToFirst()) {
                do {
                    // Turns the stored key text back into a BleData object with the same
                    // BleDataKeyMap helper that the inserts use to serialise it.
                    BleData bleData = BleDataKeyMap.deserialiseBleData(cur.getString(0));
                    map.put(bleData, cur.getString(1));
                } while (cur.moveToNext());
            }
            cur.close();
            return map;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Works like findAllBleSpotId, but reads the beacon-id table; column 1 is BEACONID.
     */
    public Map<BleData, String> findAllBleBeaconId() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            Map<BleData, String> map = new HashMap<BleData, String>();
            Cursor cur = db.query(TABLE_NAME_BLE_BEACONID, new String[]{"BLE, BEACONID"}, null, null, null, null, null);
            if (cur.moveToFirst()) {
                do {
                    BleData bleData = BleDataKeyMap.deserialiseBleData(cur.getString(0));
                    map.put(bleData, cur.getString(1));
                } while (cur.moveToNext());
            }
            cur.close();
            return map;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Works like findAllBleSpotId, but reads the group-id table; column 1 is GROUPID.
     */
    public Map<BleData, String> findeAllBleGroupId() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            Map<BleData, String> map = new HashMap<BleData, String>();
            Cursor cur = db.query(TABLE_NAME_BLE_GROUPID, new String[]{"BLE, GROUPID"}, null, null, null, null, null);
            if (cur.moveToFirst()) {
                do {
                    BleData bleData = BleDataKeyMap.deserialiseBleData(cur.getString(0));
                    map.put(bleData, cur.getString(1));
                } while (cur.moveToNext());
            }
            cur.close();
            return map;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds a map from the SPOTID column (index 0) to a Spot rebuilt by Spot.deserialise from the
     * SPOT text (index 1).
     */
    public Map<String, Spot> findAllSpotIdSpot() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            Map<String, Spot> map = new HashMap<>();
            Cursor cur = db.query(TABLE_NAME_SPOTID_SPOT, new String[]{"SPOTID, SPOT"}, null, null, null, null, null);
            if (cur.moveToFirst()) {
                do {
                    Spot spot = Spot.deserialise(cur.getString(1));
                    map.put(cur.getString(0), spot);
                } while (cur.moveToNext());
            }
            cur.close();
            return map;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns one Geofence per row, in the order the cursor yields them. Only id, radius, latitude
     * and longitude are read; NAME is left out of the projection.
     */
    public List<Spot.Geofence> findAllGeofence() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            List<Spot.Geofence> geofences = new ArrayList<>();
            Cursor cur = db.query(TABLE_NAME_GEOFENCE, new String[]{"GEOFENCEID, RADIUS, LATITUDE, LONGITUDE"}, null, null, null, null, null);
            if (cur.moveToFirst()) {
                do {
                    Spot.Geofence geofence = new Spot.Geofence();
                    geofence.geofenceId = cur.getString(0);
                    // RADIUS is stored as INTEGER, so it is read with getInt and not getDouble.
                    geofence.radius = cur.getInt(1);
                    geofence.latitude = cur.getDouble(2);
                    geofence.longitude = cur.getDouble(3);
                    geofences.add(geofence);
                } while (cur.moveToNext());
            }
            cur.close();
            return geofences;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores or overwrites the spot id for one BLE key. If the key already exists with spot id
     * "A", inserting "B" for the same BleData leaves a single row holding "B" under a new _id.
     */
    public void insertBleSpotId(BleData bleData, String spotId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues(2);
        cv.put("BLE", BleDataKeyMap.serialiseBleData(bleData));
        cv.put("SPOTID", spotId);

        // Stays -1 if the insert throws before assignment; insertWithOnConflict itself also
        // returns -1 when the row could not be inserted. The value is only used in the log line.
        long id = -1;

        db.beginTransaction();
        try {
            id = db.insertWithOnConflict(TABLE_NAME_BLE_SPOTID, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // Commits the insert. The log below runs after endTransaction, so it reports the
            // committed row id.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "===insertBleSpotId() " + BleDataKeyMap.serialiseBleData(bleData) + " spotId " + spotId + " database id " + id);
    }

    /**
     * Same upsert as insertBleSpotId, but writes the beacon id into the BEACONID column of the
     * beacon table.
     */
    public void insertBleBeaconId(BleData bleData, String spotzBeaconId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues(2);
        cv.put("BLE", BleDataKeyMap.serialiseBleData(bleData));
        cv.put("BEACONID", spotzBeaconId);

        long id = -1;

        db.beginTransaction();
        try {
            id = db.insertWithOnConflict(TABLE_NAME_BLE_BEACONID, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "===insertBleBeaconId() " + BleDataKeyMap.serialiseBleData(bleData) + " beaconId " + spotzBeaconId + " database id " + id);
    }

    /**
     * Same upsert as insertBleSpotId, but writes the group id into the GROUPID column of the group
     * table.
     */
    public void insertBleGroupId(BleData bleData, String groupId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues(2);
        cv.put("BLE", BleDataKeyMap.serialiseBleData(bleData));
        cv.put("GROUPID", groupId);

        long id = -1;

        db.beginTransaction();
        try {
            id = db.insertWithOnConflict(TABLE_NAME_BLE_GROUPID, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "===insertBleGroupId() " + BleDataKeyMap.serialiseBleData(bleData) + " groupId " + groupId + " database id " + id);
    }

    /**
     * Stores the spot as the text from Spot.serialise, keyed on spotId. A later insert with the
     * same spotId replaces the stored text entirely.
     */
    public void insertSpotIdSpot(String spotId, Spot spot) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues(2);
        cv.put("SPOTID", spotId);
        cv.put("SPOT", Spot.serialise(spot));

        long id = -1;

        db.beginTransaction();
        try {
            id = db.insertWithOnConflict(TABLE_NAME_SPOTID_SPOT, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reads spot.name for the log, so spot must be non-null here, as it already had to be for
        // serialisation.
        Log.d(TAG, "===insertSpotIdSpot() " + spotId + " spot " + spot.name + " database id " + id);
    }

    /**
     * Upserts the spot id for a geofence id; the UNIQUE GEOFENCEID means each geofence points to
     * at most one spot.
     */
    public void insertGeofenceIdSpotId(String geofenceId, String spotId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues(2);
        cv.put("GEOFENCEID", geofenceId);
        cv.put("SPOTID", spotId);

        long id = -1;

        db.beginTransaction();
        try {
            id = db.insertWithOnConflict(TABLE_NAME_GEOFENCEID_SPOTID, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "===insertGeofenceIdSpotId() " + geofenceId + " spotId " + spotId + " database id " + id);
    }

    /**
     * Writes all five geofence columns in one row. Replacing on GEOFENCEID overwrites name, radius
     * and position together, never one field alone.
     */
    public void insertGeofence(String geofenceId, String name, int radius, double latitude, double longitude) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues(5);
        cv.put("GEOFENCEID", geofenceId);
        cv.put("NAME", name);
        cv.put("RADIUS", radius);
        cv.put("LATITUDE", latitude);
        cv.put("LONGITUDE", longitude);

        long id = -1;

        db.beginTransaction();
        try {
            id = db.insertWithOnConflict(TABLE_NAME_GEOFENCE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "===insertGeofence() " + geofenceId + " database id " + id);
    }

    /**
     * Looks up one row without a transaction. The key is bound as a selection argument, so it must
     * equal, character for character, the text stored by insertBleSpotId. If no row matches,
     * spotId stays null and null is returned.
     */
    public String getSpotIdByBleData(BleData bleData) {
        SQLiteDatabase db = this.getWritableDatabase();

        String spotId = null;
        // The trailing space in "SPOTID " is ignored by SQLite, so the projection still names the
        // SPOTID column.
        Cursor cur = db.query(TABLE_NAME_BLE_SPOTID, new String[]{"SPOTID "}, "BLE = ?",
                new String[]{String.valueOf(BleDataKeyMap.serialiseBleData(bleData))}, null, null, null);
        if (cur.moveToFirst()) {
            spotId = cur.getString(0);
        }
        cur.close();
        Log.d(TAG, "===getSpotIdByBleData() " + BleDataSpotzIdMap.serialiseBleData(bleData) + " found spotId " + spotId);
        return spotId;
    }

    /**
     * Same single-key lookup as getSpotIdByBleData, but against the beacon table; it returns null
     * when the key is absent.
     */
    public String getBeaconIdByBleData(BleData bleData) {
        SQLiteDatabase db = this.getWritableDatabase();

        String beaconId = null;
        Cursor cur = db.query(TABLE_NAME_BLE_BEACONID, new String[]{"BEACONID "}, "BLE = ?",
                new String[]{String.valueOf(BleDataKeyMap.serialiseBleData(bleData))}, null, null, null);
        if (cur.moveToFirst()) {
            beaconId = cur.getString(0);
        }
        cur.close();
        Log.d(TAG, "===getBeaconIdByBleData() " + BleDataSpotzIdMap.serialiseBleData(bleData) + " found beaconId " + beaconId);
        return beaconId;
    }

    /**
     * Same single-key lookup as getSpotIdByBleData, but against the group table; it returns null
     * when the key is absent.
     */
    public String getGroupIdByBleData(BleData bleData) {
        SQLiteDatabase db = this.getWritableDatabase();

        String groupId = null;
        Cursor cur = db.query(TABLE_NAME_BLE_GROUPID, new String[]{"GROUPID "}, "BLE = ?",
                new String[]{String.valueOf(BleDataKeyMap.serialiseBleData(bleData))}, null, null, null);
        if (cur.moveToFirst()) {
            groupId = cur.getString(0);
        }
        cur.close();
        Log.d(TAG, "===getGroupIdByBleData() " + BleDataSpotzIdMap.serialiseBleData(bleData) + " found groupId " + groupId);
        return groupId;
    }

    /**
     * BLE keys first resolve to a spot id through getSpotIdByBleData, and that id is what this
     * method looks up. It returns null when no row exists, or when the stored text is null.
     */
    public Spot getSpotBySpotId(String spotId) {
        SQLiteDatabase db = this.getWritableDatabase();

        Spot spot = null;
        Cursor cur = db.query(TABLE_NAME_SPOTID_SPOT, new String[]{"SPOT "}, "SPOTID = ?",
                new String[]{String.valueOf(spotId)}, null, null, null);
        if (cur.moveToFirst()) {
            String spotStr = cur.getString(0);
            if (spotStr != null) {
                spot = Spot.deserialise(spotStr);
            }
        }
        // Logs the id of the deserialised spot, not the key that was queried.
        Log.d(TAG, "===getSpotBySpotId() " + spotId + " found spot " + (spot == null ? null : spot.id));
        cur.close();
        return spot;
    }

    /**
     * Returns the spot id stored for the geofence, or null. UNIQUE on GEOFENCEID means the cursor
     * holds at most one row.
     */
    public String getSpotIdByGeofenceId(String geofenceId) {
        SQLiteDatabase db = this.getWritableDatabase();

        String spotId = null;
        Cursor cur = db.query(TABLE_NAME_GEOFENCEID_SPOTID, new String[]{"SPOTID "}, "GEOFENCEID = ?",
                new String[]{String.valueOf(geofenceId)}, null, null, null);
        if (cur.moveToFirst()) {
            spotId = cur.getString(0);
        }
        cur.close();
        Log.d(TAG, "===getSpotIdByGeofenceId() " + geofenceId + " found spotId " + spotId);
        return spotId;
    }

    /**
     * Builds a Geofence from the single matching row, reading the same four columns in the same
     * order as findAllGeofence. It returns null when the id is absent, and NAME is not read.
     */
    public Spot.Geofence getGeofenceByGeofenceId(String geofenceId) {
        SQLiteDatabase db = this.getWritableDatabase();

        Spot.Geofence geofence = null;
        Cursor cur = db.query(TABLE_NAME_GEOFENCE, new String[]{"GEOFENCEID, RADIUS, LATITUDE, LONGITUDE "}, "GEOFENCEID = ?",
                new String[]{String.valueOf(geofenceId)}, null, null, null);
        if (cur.moveToFirst()) {
            geofence = new Spot.Geofence();
            geofence.geofenceId = cur.getString(0);
            geofence.radius = cur.getInt(1);
            geofence.latitude = cur.getDouble(2);
            geofence.longitude = cur.getDouble(3);
        }
        cur.close();
        Log.d(TAG, "===getGeofenceByGeofenceId() " + geofenceId + " found geofence " + (geofence == null ? null : geofence.geofenceId));
        return geofence;
    }

    /**
     * Produces the same list as findAllGeofence, but runs without a transaction and logs how many
     * geofences it found.
     */
    public List<Spot.Geofence> getAllGeofences() {
        SQLiteDatabase db = this.getWritableDatabase();

        List<Spot.Geofence> geofences = new ArrayList<>();
        Cursor cur = db.query(TABLE_NAME_GEOFENCE, new String[]{"GEOFENCEID, RADIUS, LATITUDE, LONGITUDE "}, null, null, null, null, null);
        if (cur.moveToFirst()) {
            do {
                Spot.Geofence geofence = new Spot.Geofence();
                geofence.geofenceId = cur.getString(0);
                geofence.radius = cur.getInt(1);
                geofence.latitude = cur.getDouble(2);
                geofence.longitude = cur.getDouble(3);
                geofences.add(geofence);
            } while (cur.moveToNext());
        }
        cur.close();
        Log.d(TAG, "===getAllGeofences()  found geofences " + geofences.size());
        return geofences;
    }
}

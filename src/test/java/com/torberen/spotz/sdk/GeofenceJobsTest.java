/*
 * Tests geofence handling. Proximity alerts and hand-built Play services events go through the
 * geofence service, the spot cache and the database. serviceBroadcasts reads back the geofence
 * broadcasts the service sent, while reports() and broadcasts show their effect on spots. One test
 * stops the server to show that cached spots alone still drive entries after a restart. The last
 * test checks that the database replaces rows on a duplicate key and that BLE keys ignore rssi.
 */
package com.torberen.spotz.sdk;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.location.Geofence;
import com.torberen.proximity.ble.BleData;
import com.torberen.spotz.sdk.db.DBManager;
import com.torberen.spotz.sdk.geofence.LocationManagerGeofence;
import com.torberen.spotz.sdk.geofence.LocationServicesGeofence;
import com.torberen.spotz.sdk.geofence.SpotzGeofence;
import com.torberen.spotz.sdk.models.BleDataKeyMap;
import com.torberen.spotz.sdk.models.Spot;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GeofenceJobsTest extends SpotzTestBase {

    /** The intent Play services sends to the PendingIntent of LocationServicesGeofence. */
    private Intent playServicesEvent(int errorCode, int transition, String... geofenceIds) {
        // Each Geofence is parcelled into a byte array, and the list goes under the extra the Play
        // services geofencing event is read from.
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String geofenceId : geofenceIds) {
            // Coordinates, radius and loitering delay are fixed; only the request id reaches the
            // broadcasts.
            Geofence geofence = new Geofence.Builder().setRequestId(geofenceId).setCircularRegion(-37.81, 144.96, 50)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(1000)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL).build();
            Parcel parcel = Parcel.obtain();
            ((android.os.Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        // The broadcast type selects the service's LocationServicesGeofence branch. An error code
        // of -1 lets the event through; the test shows a code of 1000 being dropped.
        return new Intent().putExtra(SpotzGeofence.EXTRA_BROADCAST_TYPE, LocationServicesGeofence.class.getSimpleName())
                .putExtra("gms_error_code", errorCode)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("fused"));
    }

    private List<String> serviceBroadcasts() {
        // Keeps only broadcasts that carry geofence ids, each as the action's text after its last
        // underscore, then the ids joined by commas, such as "DWELL g-lobby,g-garage".
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String[] ids = intent.getStringArrayExtra(SpotzGeofence.EXTRA_GEOFENCE_DATA);
            if (ids != null)
                sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('_') + 1) + " " + String.join(",", ids));
        }
        return sent;
    }

    @Test
    public void proximityAlertsEnterAndExitTheSpot() throws Exception {
        initializeAndStartScanning();
        // North enters the cafe. South adds only a geofence-enter. North's exit keeps the spot
        // because south is still active, and south's exit leaves the spot.
        fireProximityAlert("g-cafe-north", true);
        fireProximityAlert("g-cafe-south", true);
        fireProximityAlert("g-cafe-north", false);
        fireProximityAlert("g-cafe-south", false);

        assertEquals(asList("geofence-enter g-cafe-north spot-cafe, spotz-enter g-cafe-north spot-cafe",
                "geofence-enter g-cafe-south spot-cafe",
                "geofence-exit g-cafe-north spot-cafe",
                "geofence-exit g-cafe-south spot-cafe, spotz-exit g-cafe-south spot-cafe"), reports());
        assertEquals(asList("SPOTZ_ON_SPOT_ENTER Cafe g-cafe-north", "SPOTZ_ON_SPOT_EXIT Cafe g-cafe-south"), broadcasts);

        // An id that belongs to no spot changes neither the report count nor the broadcasts.
        app.sendBroadcast(new Intent(SpotzGeofence.BROADCAST_ENTER).putExtra(SpotzGeofence.EXTRA_GEOFENCE_DATA, new String[]{"g-nowhere"}));
        settle();
        assertEquals(4, reports().size());
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void playServicesEventsBecomeTheSameBroadcasts() throws Exception {
        initializeAndStartScanning();
        runGeofenceService(playServicesEvent(-1, Geofence.GEOFENCE_TRANSITION_ENTER, "g-lobby"));
        // The dwell event is broadcast by the service, but no spot broadcast appears between the
        // lobby's enter, its reply and its exit.
        runGeofenceService(playServicesEvent(-1, Geofence.GEOFENCE_TRANSITION_DWELL, "g-lobby", "g-garage"));
        // A non-negative error code drops the event, so g-garage is neither broadcast nor entered.
        runGeofenceService(playServicesEvent(1000, Geofence.GEOFENCE_TRANSITION_ENTER, "g-garage"));
        runGeofenceService(playServicesEvent(-1, Geofence.GEOFENCE_TRANSITION_EXIT, "g-lobby"));

        assertEquals(asList("ENTER g-lobby", "DWELL g-lobby,g-garage", "EXIT g-lobby"), serviceBroadcasts());
        assertEquals(asList("SPOTZ_ON_SPOT_ENTER Lobby g-lobby", "SPOTZ_ON_INTEGRATION_RESPONDED Welcome to the lobby: voucher LOBBY10",
                "SPOTZ_ON_SPOT_EXIT Lobby g-lobby"), broadcasts.subList(0, 3));
    }

    @Test
    public void serviceIgnoresAnUnknownTypeOrAMissingGeofenceId() throws Exception {
        runGeofenceService(new Intent().putExtra(SpotzGeofence.EXTRA_BROADCAST_TYPE, "Other").putExtra(LocationManagerGeofence.EXTRA_GEOFENCE_ID, "g-lobby"));
        runGeofenceService(new Intent().putExtra(SpotzGeofence.EXTRA_BROADCAST_TYPE, LocationManagerGeofence.class.getSimpleName()));

        assertEquals(emptyList(), serviceBroadcasts());
    }

    @Test
    public void cachedSpotzAreHandledAfterARestartWithoutTheServer() throws Exception {
        initializeAndStartScanning();
        see(sighting("b-lobby-door", -70));
        // Two finished scans without the door make the lobby exit, so after the restart the door
        // can enter it again.
        finishScan();
        finishScan();
        broadcasts.clear();

        // With the server stopped, both entries after the restart must come from the cached spots.
        server.stop();
        restartAndStartScanning();

        fireProximityAlert("g-garage", true);
        see(sighting("b-lobby-door", -70));

        assertEquals(asList("SPOTZ_ON_SPOT_ENTER Car park g-garage", "SPOTZ_ON_SPOT_ENTER Lobby b-lobby-door"), broadcasts);
        // The cached lobby keeps its beacons in server order and its geofence.
        Spot lobby = Spotz.getInstance().getCachedSpotzIdToSpotzMap(app).get("spot-lobby");
        assertEquals(asList("b-lobby-door", "b-lobby-desk", "g-lobby"),
                asList(lobby.beacons.get(0).beaconId, lobby.beacons.get(1).beaconId, lobby.geofences.get(0).geofenceId));
    }

    @Test
    public void cacheReplacesOnDuplicateKeyAndKeepsBleKeys() {
        DBManager db = DBManager.getInstance(app);
        // A second write with the same geofence id replaces the spot id; it does not add a row.
        db.insertOrUpdateGeofenceIdSpotId("g-1", "spot-a");
        db.insertOrUpdateGeofenceIdSpotId("g-1", "spot-b");
        Spot.Geofence geofence = new Spot.Geofence();
        geofence.geofenceId = "g-1";
        geofence.radius = 10;
        db.insertOrUpdateGeofence(geofence);
        geofence.radius = 20;
        // The second write replaces the first, leaving one geofence with radius 20.
        db.insertOrUpdateGeofence(geofence);

        assertEquals("spot-b", db.getSpotIdByGeofenceId("g-1"));
        assertEquals(1, db.getAllGeofences().size());
        assertEquals(20, db.getAllGeofences().get(0).radius);

        BleData bleData = new BleData("uuid-1", "AA:BB", 7, 8, -59, -70);
        // Serialising drops rssi, so it returns as 0 while uuid, address, major, minor and txPower
        // come back intact.
        BleData back = BleDataKeyMap.deserialiseBleData(BleDataKeyMap.serialiseBleData(bleData));
        assertEquals("uuid-1 AA:BB 7 8 -59 0", back.uuid + " " + back.bluetoothAddress + " " + back.major + " " + back.minor + " " + back.txPower + " " + back.rssi);
        // A malformed string gives null instead of throwing.
        assertNull(BleDataKeyMap.deserialiseBleData("uuid_1_AA:BB_7_8_-59"));
        db.insertOrUpdateBleDataSpotId(bleData, "spot-a");
        // A lookup with a different rssi finds the same spot, because the stored key has no rssi.
        assertEquals("spot-a", db.getSpotIdByBleData(new BleData("uuid-1", "AA:BB", 7, 8, -59, -90)));
    }
}

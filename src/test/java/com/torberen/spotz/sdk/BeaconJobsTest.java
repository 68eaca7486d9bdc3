/*
 * Tests beacon handling end to end through the SpotzTestBase helpers: start scanning, feed BLE
 * sightings with see, and close a scan cycle with finishScan. reports() gives one string per
 * activity report request, with its records joined by commas. broadcasts lists each spot broadcast
 * as its action, the spot name and the beacon or geofence that triggered it. The tests cover a
 * single entry, exit after scans that miss the beacons, ranging thresholds, integration replies, a
 * geofence that keeps a spot, and an SDK that was never initialized.
 */
package com.torberen.spotz.sdk;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberen.proximity.ble.BleData;
import com.torberen.proximity.ble.BleScanner;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BeaconJobsTest extends SpotzTestBase {

    /**
     * The broadcast expected when a report's reply carries the lobby spot's integration text.
     */
    private static final String LOBBY_REPLY = "SPOTZ_ON_INTEGRATION_RESPONDED Welcome to the lobby: voucher LOBBY10";

    @Test
    public void sightingOfAServerBeaconEntersItsSpotOnce() throws Exception {
        initializeAndStartScanning();
        // The server does not know this beacon, so it adds no report and no broadcast.
        BleData unknown = new BleData("00000000-0000-0000-0000-000000000000", "00:00:00:00:00:01", 1, 1, -59, -50);
        // The door seen twice enters once. The desk then gives only beacon-enter, because the spot
        // is already entered.
        see(sighting("b-lobby-door", -70), sighting("b-lobby-door", -65), sighting("b-lobby-desk", -70), unknown);

        assertEquals(asList("beacon-enter b-lobby-door spot-lobby, spotz-enter b-lobby-door spot-lobby",
                "beacon-enter b-lobby-desk spot-lobby"), reports());
        assertEquals(asList("SPOTZ_ON_SPOT_ENTER Lobby b-lobby-door", LOBBY_REPLY), broadcasts);
        // The cache lookups use a sighting with a different rssi, which shows rssi is not part of
        // the cache key.
        assertEquals("spot-lobby", Spotz.getInstance().getCachedSpotzIdMap(app).get(sighting("b-lobby-desk", -90)));
        assertEquals("b-lobby-desk", Spotz.getInstance().getCachedBeaconIdMap(app).get(sighting("b-lobby-desk", -90)));
    }

    @Test
    public void finishedScanWithoutTheBeaconsExitsTheSpot() throws Exception {
        initializeAndStartScanning();
        see(sighting("b-lobby-door", -70), sighting("b-lobby-desk", -70));
        finishScan();
        // Cycle one sees door and desk, cycle two only the desk, so the door exits. Cycle three
        // sees nothing, so the desk exits and takes the spot with it. Reports 0 and 1 are the
        // entries.
        restartAndStartScanning();
        see(sighting("b-lobby-desk", -70));
        finishScan();
        restartAndStartScanning();
        finishScan();

        assertEquals(asList("beacon-exit b-lobby-door spot-lobby", "beacon-exit b-lobby-desk spot-lobby, spotz-exit b-lobby-desk spot-lobby"),
                reports().subList(2, 4));
        assertEquals("SPOTZ_ON_SPOT_EXIT Lobby b-lobby-desk", broadcasts.get(2));
        // Exactly four reports: two entries and two exits, with nothing sent after the spot has
        // exited.
        assertEquals(4, reports().size());
    }

    @Test
    public void rangingBeaconEntersOnlyInRangeAndReportsItsDistance() throws Exception {
        final List<HashMap<String, Double>> iterations = new ArrayList<>();
        // Each ranging iteration adds one map from beacon id to distance.
        Spotz.getInstance().setRangingListener(iterations::add);
        initializeAndStartScanning();

        // With txPower -59, an rssi of -80 puts the counter beacon out of range for its ranging
        // level, so nothing is entered.
        see(sighting("b-cafe-counter", -80));
        // Its spot id is cached but neither the spot nor its beacon id: the beacon is found after the fetch
        Spotz.getInstance().getCachedSpotzIdToSpotzMap(app).deleteAll();
        Spotz.getInstance().getCachedBeaconIdMap(app).deleteAll();
        see(sighting("b-cafe-counter", -80));
        finishScan();
        // The ranging beacon is tracked while out of range, but no broadcast has been sent.
        assertNotNull(Spotz.getInstance().getRangingBeaconByBeaconId(app, "b-cafe-counter"));
        assertEquals(emptyList(), broadcasts);

        // An rssi of -50 gives about 0.19 m, which is within range, so the cafe is entered.
        see(sighting("b-cafe-counter", -50));
        finishScan();
        assertEquals(singletonList("SPOTZ_ON_SPOT_ENTER Cafe b-cafe-counter"), broadcasts);
        // The first iteration has no entries and the second holds only the counter beacon, at the
        // distance calculateDistance gives for -59 and -50.
        assertEquals(asList(0, 1), asList(iterations.get(0).size(), iterations.get(1).size()));
        assertEquals(SpotEventReceiver.calculateDistance(-59, -50), iterations.get(1).get("b-cafe-counter"), 1e-9);

        // A scan that finishes without the beacon drops it from ranging and exits the cafe.
        finishScan();
        assertNull(Spotz.getInstance().getRangingBeaconByBeaconId(app, "b-cafe-counter"));
        assertEquals("SPOTZ_ON_SPOT_EXIT Cafe b-cafe-counter", broadcasts.get(1));

        // After the beacon exit, a geofence of the same spot enters it again with the geofence id
        // as the trigger.
        fireProximityAlert("g-cafe-north", true);
        assertEquals("SPOTZ_ON_SPOT_ENTER Cafe g-cafe-north", broadcasts.get(2));
    }

    @Test
    public void integrationReplyOfTheReportIsBroadcast() throws Exception {
        initializeAndStartScanning();
        see(sighting("b-cafe-counter", -50));
        assertEquals(singletonList("SPOTZ_ON_SPOT_ENTER Cafe b-cafe-counter"), broadcasts);

        // The cafe entry's report brings no reply. After the lobby entry broadcast (index 1) comes
        // its integration reply (index 2).
        see(sighting("b-lobby-door", -70));
        assertEquals(LOBBY_REPLY, broadcasts.get(2));
    }

    @Test
    public void rangingThresholdsAndDistance() {
        SpotEventReceiver receiver = new SpotEventReceiver(app);
        // Each case is distance in metres, ranging level and expected in-range flag. Level 1 is in
        // range below 1 m, level 2 below 5 m and level 3 below 50 m, each bound exclusive. Levels
        // 0 and 4 are never in range.
        double[][] cases = {{0.99, 1, 1}, {1.0, 1, 0}, {4.99, 2, 1}, {5.0, 2, 0}, {49.9, 3, 1}, {50.0, 3, 0}, {0.1, 0, 0}, {0.1, 4, 0}};
        for (double[] c : cases) {
            // isRangingBeaconInRange is private, so it is called by reflection with exact
            // parameter types.
            boolean inRange = ReflectionHelpers.callInstanceMethod(receiver, "isRangingBeaconInRange",
                    ClassParameter.from(double.class, c[0]), ClassParameter.from(int.class, (int) c[1]));
            assertEquals(c[0] + " m, ranging " + c[1], c[2] == 1, inRange);
        }
        // An rssi of 0 gives Double.MAX_VALUE.
        assertEquals(Double.MAX_VALUE, SpotEventReceiver.calculateDistance(0, -50), 0);
        // An rssi 9 dB stronger than txPower gives about 0.19 m, and 1 dB weaker gives about 1.02
        // m.
        assertEquals(0.19, SpotEventReceiver.calculateDistance(-59, -50), 0.01);
        assertEquals(1.02, SpotEventReceiver.calculateDistance(-59, -60), 0.01);
    }

    @Test
    public void beaconExitKeepsTheSpotWhileItsGeofenceIsActive() throws Exception {
        initializeAndStartScanning();
        see(sighting("b-lobby-door", -70));
        finishScan();
        // The lobby geofence enters while the door beacon is in: only geofence-enter is reported,
        // with no new spot broadcast. The later beacon exit reports beacon-exit only, with no spot
        // exit.
        fireProximityAlert("g-lobby", true);
        finishScan();

        assertEquals(asList("geofence-enter g-lobby spot-lobby", "beacon-exit b-lobby-door spot-lobby"), reports().subList(1, 3));
        assertEquals(asList("SPOTZ_ON_SPOT_ENTER Lobby b-lobby-door", LOBBY_REPLY), broadcasts);
    }

    @Test
    public void uninitializedSdkDoesNothing() throws Exception {
        // Scanning starts without initialization: the scanner runs, but sightings, scan ends and
        // geofence broadcasts produce no reports or broadcasts.
        Spotz.getInstance().startScanningForSpotz(app);
        settle();
        assertTrue(BleScanner.getInstance().isScanning());
        see(sighting("b-lobby-door", -70));
        finishScan();
        app.sendBroadcast(new android.content.Intent(com.torberen.spotz.sdk.geofence.SpotzGeofence.BROADCAST_ENTER)
                .putExtra(com.torberen.spotz.sdk.geofence.SpotzGeofence.EXTRA_GEOFENCE_DATA, new String[]{"g-lobby"}));
        settle();

        assertEquals(emptyList(), reports());
        assertEquals(emptyList(), broadcasts);
        assertFalse(Spotz.getInstance().isInitialized(app));
    }
}

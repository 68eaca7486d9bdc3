/*
 * Runs the SDK end to end in a Robolectric test. It starts the server replacement and points the
 * API at it through the host-url property. It registers the host app's receiver for the three SDK
 * broadcasts, initializes and starts scanning. It then feeds one beacon sighting, two scan ends
 * and a geofence enter and exit, and prints each broadcast and finally the activity reports the
 * server received. waitForTasks follows each SDK step, because the SDK's API calls finish on the
 * AsyncTask worker and deliver their results on the main looper, which Robolectric runs only when
 * it is idled.
 */
package com.torberen.spotz.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.torberen.proximity.ble.BleData;
import com.torberen.proximity.ble.BleScanner;
import com.torberen.spotz.api.ApiMethod;
import com.torberen.spotz.sdk.Spotz;
import com.torberen.spotz.sdk.geofence.GeofenceTransitionsIntentService;
import com.torberen.spotz.sdk.listeners.InitializationListenerAdapter;
import com.torberen.spotz.sdk.models.Spot;
import com.torberen.spotz.server.SpotzServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The README example, run by `mvn -q -Pexample test`: a host app's part, under Robolectric (the
 * Android host here), against the server replacement started from its data file. The BLE sightings
 * and the proximity alert stand for the device's radio and location platform.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotzExample {

    @Test
    public void run() throws Exception {
        SpotzServer server = SpotzServer.start();
        // This must be set before any SDK call, because each API call reads this property when it
        // runs; that is how every request reaches this server.
        System.setProperty(ApiMethod.HOST_URL_PROPERTY, server.url());
        // The first app in the server's data supplies the app id, client key, spots, beacons and
        // geofences used below.
        SpotzServer.App demo = server.data.apps.get(0);
        Application app = RuntimeEnvironment.getApplication();

        IntentFilter filter = new IntentFilter();
        filter.addAction(app.getPackageName() + ".SPOTZ_ON_SPOT_ENTER");
        filter.addAction(app.getPackageName() + ".SPOTZ_ON_SPOT_EXIT");
        filter.addAction(app.getPackageName() + ".SPOTZ_ON_INTEGRATION_RESPONDED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Spot spot = (Spot) intent.getSerializableExtra(Spotz.EXTRA_SPOTZ);
                // Only the integration broadcast carries no spot extra, so a null spot marks an
                // integration reply.
                if (spot == null) {
                    System.out.println("broadcast " + intent.getAction() + ": integration reply \"" + intent.getStringExtra(Spotz.EXTRA_INTEGRATION) + "\"");
                } else {
                    // Describes how the spot was entered: by its single beacon if one is set,
                    // otherwise by its geofence, otherwise by several beacons.
                    String entered = spot.enteredBeacon != null ? "beacon " + spot.enteredBeacon.beaconId : spot.enteredGeofence != null ? "geofence " + spot.enteredGeofence.geofenceId : "several beacons";
                    System.out.println("broadcast " + intent.getAction() + ": spot \"" + spot.name + "\", " + entered);
                }
            }
        }, filter);

        Spotz.getInstance().initialize(app, demo.appId, demo.clientKey, new InitializationListenerAdapter() {
            @Override
            public void onInitialized() {
                System.out.println("initialized, device id " + Spotz.getInstance().retrieveDeviceId(app));
            }
        });
        // Registration must finish and store the device id before scanning starts, because the
        // spot request sends that id.
        waitForTasks();
        Spotz.getInstance().startScanningForSpotz(app);
        waitForTasks();

        // The radio: one scan sees the lobby's door beacon, the next scan no longer sees it.
        SpotzServer.Beacon door = demo.spots.get(0).beacons.get(0);
        BleScanner.getInstance().sighting(new BleData(door.uuid, "00:11:22:33:44:55", door.major, door.minor, -59, -65));
        waitForTasks();
        BleScanner.getInstance().finishScan();
        BleScanner.getInstance().finishScan();
        waitForTasks();

        // The location platform: the car park geofence's proximity alert fires, entering then leaving.
        String geofenceId = demo.spots.get(2).geofences.get(0).geofenceId;
        fireProximityAlert(app, geofenceId, true);
        fireProximityAlert(app, geofenceId, false);

        Spotz.getInstance().stopScanningForSpotz(app);
        System.out.println("activity reports on the server:");
        // Each element is one report the server received, and each report is a list of record
        // maps, printed one per line.
        for (Iterable<Map<String, Object>> report : server.activityReports) {
            for (Map<String, Object> record : report)
                System.out.println("  " + record);
        }
        server.stop();
    }

    /**
     * FLAG_NO_CREATE returns only a PendingIntent that already exists, matched by the request code
     * geofenceId.hashCode() and an intent for GeofenceTransitionsIntentService; getService returns
     * null when the SDK holds none for that geofence.
     */
    private static void fireProximityAlert(Application app, String geofenceId, boolean entering) throws Exception {
        PendingIntent alert = PendingIntent.getService(app, geofenceId.hashCode(), new Intent(app, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent adds KEY_PROXIMITY_ENTERING, true for entering and false for leaving,
        // the extra a proximity alert carries.
        alert.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
        // Robolectric records a started service instead of running it, so the recorded intent is
        // taken and the service is built and handles that intent directly.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        waitForTasks();
    }

    /** The SDK's API calls run on AsyncTask's worker; their callbacks need the main looper. */
    private static void waitForTasks() throws Exception {
        // An empty task on AsyncTask's default serial executor completes only after the tasks
        // queued before it, and idling the main looper then runs their callbacks. Four rounds also
        // drain tasks that those callbacks queue. get throws TimeoutException after ten seconds.
        for (int round = 0; round < 4; round++) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    return null;
                }
            }.execute().get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

package com.torberen.spotz.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.QueuedWork;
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
import com.torberen.spotz.sdk.db.DBManager;
import com.torberen.spotz.sdk.geofence.GeofenceTransitionsIntentService;
import com.torberen.spotz.sdk.geofence.LocationManagerGeofence;
import com.torberen.spotz.sdk.geofence.SpotzGeofence;
import com.torberen.spotz.sdk.listeners.InitializationListenerAdapter;
import com.torberen.spotz.sdk.models.Spot;
import com.torberen.spotz.server.SpotzServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server replacement from its data file, points the SDK at it, and gives a fresh SDK
 * (its singletons reset) in a fresh Robolectric application. Broadcasts to the app are kept as
 * "ACTION spot-name entered-id" (or "ACTION reply"); server reports as their records' "type id spot".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpotzTestBase {

    protected SpotzServer server;
    protected SpotzServer.App demo;
    protected Application app;
    protected RecordingLocationManager locationManager;
    protected final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restartProcess();
        server = SpotzServer.start();
        demo = server.data.apps.get(0);
        System.setProperty(ApiMethod.HOST_URL_PROPERTY, server.url());

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{SpotEventReceiver.BROADCAST_ENTER, SpotEventReceiver.BROADCAST_EXIT, SpotEventReceiver.BROADCAST_INTEGRATION_RESPONDED})
            filter.addAction(app.getPackageName() + action);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(describe(intent));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A new process: the SDK's singletons, receivers and loaded preferences and the platform's
     * alerts are gone, its files stay.
     */
    protected void restartProcess() throws Exception {
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.getBroadcastReceiver() instanceof OnGeofenceEnterBroadcastReceiver || wrapper.getBroadcastReceiver() instanceof OnGeofenceExitBroadcastReceiver)
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
        }
        QueuedWork.waitToFinish();
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        ReflectionHelpers.setStaticField(Spotz.class, "instance", null);
        ReflectionHelpers.setStaticField(DBManager.class, "instance", null);
        ReflectionHelpers.setField(SpotzGeofence.getInstance(), "geofenceTracking", null);
        BleScanner.getInstance().stop();
        locationManager = new RecordingLocationManager(app);
        shadowOf(app).setSystemService(Context.LOCATION_SERVICE, locationManager);
    }

    /** A new process in which the host app starts scanning again. */
    protected void restartAndStartScanning() throws Exception {
        restartProcess();
        Spotz.getInstance().startScanningForSpotz(app);
        settle();
    }

    static String describe(Intent intent) {
        String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        Spot spot = (Spot) intent.getSerializableExtra(Spotz.EXTRA_SPOTZ);
        if (spot == null)
            return action + " " + intent.getStringExtra(Spotz.EXTRA_INTEGRATION);
        String entered = (spot.enteredBeacon != null ? " " + spot.enteredBeacon.beaconId : "") + (spot.enteredGeofence != null ? " " + spot.enteredGeofence.geofenceId : "");
        return action + " " + spot.name + entered;
    }

    protected List<String> reports() {
        List<String> reports = new ArrayList<>();
        for (List<Map<String, Object>> report : server.activityReports) {
            List<String> records = new ArrayList<>();
            for (Map<String, Object> record : report) {
                Object id = record.get("beaconId") != null ? record.get("beaconId") : record.get("geofenceId");
                records.add(record.get("activityType") + " " + id + " " + record.get("spotId"));
            }
            reports.add(String.join(", ", records));
        }
        return reports;
    }

    /** Lets every queued API task finish and its callbacks (and the tasks they start) run. */
    protected static void settle() throws Exception {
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

    protected InitializationCapture initialize(String clientKey) throws Exception {
        InitializationCapture capture = new InitializationCapture();
        Spotz.getInstance().initialize(app, demo.appId, clientKey, capture);
        settle();
        return capture;
    }

    protected void initializeAndStartScanning() throws Exception {
        initialize(demo.clientKey);
        Spotz.getInstance().startScanningForSpotz(app);
        settle();
    }

    /** A sighting of the data file's beacon, txPower -59: rssi -50 is about 0.2 m, -80 about 4 m. */
    protected BleData sighting(String beaconId, int rssi) {
        for (SpotzServer.Spot spot : demo.spots) {
            for (SpotzServer.Beacon beacon : spot.beacons) {
                if (beacon.beaconId.equals(beaconId))
                    return new BleData(beacon.uuid, "00:00:00:00:" + beacon.major + ":" + beacon.minor, beacon.major, beacon.minor, -59, rssi);
            }
        }
        throw new IllegalArgumentException(beaconId);
    }

    protected void see(BleData... sightings) throws Exception {
        for (BleData bleData : sightings) {
            BleScanner.getInstance().sighting(bleData);
            settle();
        }
    }

    protected void finishScan() throws Exception {
        BleScanner.getInstance().finishScan();
        settle();
    }

    /** The platform fires the proximity alert that the SDK added for the geofence. */
    protected void fireProximityAlert(String geofenceId, boolean entering) throws Exception {
        for (PendingIntent alert : locationManager.alerts) {
            if (geofenceId.equals(shadowOf(alert).getSavedIntent().getStringExtra(LocationManagerGeofence.EXTRA_GEOFENCE_ID))) {
                alert.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
                runGeofenceService(shadowOf(app).getNextStartedService());
                return;
            }
        }
        throw new IllegalArgumentException("No alert for " + geofenceId);
    }

    protected void runGeofenceService(Intent intent) throws Exception {
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
        settle();
    }

    protected static class InitializationCapture extends InitializationListenerAdapter {
        boolean initialized;
        Exception error;

        @Override
        public void onInitialized() {
            initialized = true;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }
    }

    /** The platform's LocationManager, as far as proximity alerts go: keeps the ones added. */
    protected static class RecordingLocationManager extends LocationManager {
        final List<PendingIntent> alerts = new ArrayList<>();

        RecordingLocationManager(Context context) {
            super(context, ReflectionHelpers.getField(context.getSystemService(Context.LOCATION_SERVICE), "mService"));
        }

        @Override
        public void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
            alerts.add(intent);
        }

        @Override
        public void removeProximityAlert(PendingIntent intent) {
            alerts.remove(intent);
        }
    }
}

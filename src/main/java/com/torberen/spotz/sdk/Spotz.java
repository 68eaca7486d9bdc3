/*
 * Holds the SDK state in one lazily created instance. initialize stores the credentials in
 * preferences and registers the device for an id. startScanningForSpotz then uses that id: it
 * registers the geofence receivers and passes BLE sightings to a SpotEventReceiver. It also
 * collects ranging distances per scan and fetches the spots, caches them and starts geofence
 * tracking on the cached geofences. stopScanningForSpotz undoes each part. The cache maps and the
 * preferences are built on first use from the application context and shared by every later
 * caller.
 */
package com.torberen.spotz.sdk;

import android.content.Context;
import android.content.IntentFilter;

import com.torberen.proximity.ble.BleData;
import com.torberen.proximity.ble.BleScanner;
import com.torberen.spotz.api.models.Response;
import com.torberen.spotz.api.models.request.v1.DeviceRegisterPostRequest;
import com.torberen.spotz.api.models.request.v2.SpotzGetRequest;
import com.torberen.spotz.api.models.response.v1.DeviceRegisterPostResponse;
import com.torberen.spotz.api.models.response.v2.SpotzGetResponse;
import com.torberen.spotz.sdk.api.DeviceRegisterTask;
import com.torberen.spotz.sdk.api.GetAllSpotzTask;
import com.torberen.spotz.sdk.api.utils.ObscuredSharedPreferences;
import com.torberen.spotz.sdk.geofence.SpotzGeofence;
import com.torberen.spotz.sdk.listeners.InitializationListener;
import com.torberen.spotz.sdk.listeners.RangingListener;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;
import com.torberen.spotz.sdk.models.BleDataBeaconIdMap;
import com.torberen.spotz.sdk.models.BleDataSpotzIdMap;
import com.torberen.spotz.sdk.models.GeofenceIdSpotIdMap;
import com.torberen.spotz.sdk.models.GeofenceList;
import com.torberen.spotz.sdk.models.Spot;
import com.torberen.spotz.sdk.models.SpotIdSpotMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's entry point for the host app: initialize once, then start and stop scanning. Spot
 * enter and exit reach the app as the broadcasts <package>.SPOTZ_ON_SPOT_ENTER and
 * <package>.SPOTZ_ON_SPOT_EXIT with EXTRA_SPOTZ, an integration reply as
 * <package>.SPOTZ_ON_INTEGRATION_RESPONDED with EXTRA_INTEGRATION.
 */
public class Spotz {

    public static final String EXTRA_SPOTZ = "com.torberen.spotz.sdk.EXTRA_SPOTZ";
    public static final String EXTRA_INTEGRATION = "com.torberen.spotz.sdk.EXTRA_INTEGRATION";

    private static final String APP_ID = "APP_ID";
    private static final String CLIENT_KEY = "CLIENT_KEY";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String CHANNEL_ID = "CHANNEL_ID";
    /**
     * Set to true by startScanningForSpotz and to false by stopScanningForSpotz.
     */
    static final String IS_SCANNING = "IS_SCANNING";

    private static Spotz instance;

    private ObscuredSharedPreferences preferences;

    private SpotIdSpotMap spotIdSpotMap;
    private BleDataSpotzIdMap bleDataSpotzIdMap;
    private BleDataBeaconIdMap bleDataBeaconIdMap;
    private GeofenceIdSpotIdMap geofenceIdSpotIdMap;
    private GeofenceList geofenceList;

    /**
     * Ranging beacons keyed by beacon id. They are kept only in memory and are not written to
     * preferences.
     */
    private final Map<String, Spot.Beacon> rangingBeacons = new HashMap<>();
    /**
     * Distances of ranging beacons seen during the current scan, keyed by beacon id; they are
     * cleared at each scan end.
     */
    private final HashMap<String, Double> rangeResults = new HashMap<>();
    private RangingListener rangingListener;

    /**
     * Replaced on each start; the scanner listener reads this field at callback time, so it always
     * uses the newest receiver.
     */
    private SpotEventReceiver spotEventReceiver;
    private OnGeofenceEnterBroadcastReceiver onGeofenceEnterBroadcastReceiver;
    private OnGeofenceExitBroadcastReceiver onGeofenceExitBroadcastReceiver;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized Spotz getInstance() {
        if (instance == null)
            instance = new Spotz();
        return instance;
    }

    /**
     * Keeps the app id and client key, registers this device with the server and keeps the device
     * id it gets. The listener hears onInitialized, or onError when the registration fails.
     */
    public void initialize(Context context, String appId, String clientKey, final InitializationListener initializationListener) {
        final ObscuredSharedPreferences preferences = getPreferences(context);
        preferences.putString(APP_ID, appId);
        preferences.putString(CLIENT_KEY, clientKey);
        // Clears any old id first, so isInitialized stays false until registration succeeds and
        // stays false if it fails.
        preferences.putString(DEVICE_ID, null);

        new DeviceRegisterTask(new ResponseListenerAdapter<DeviceRegisterPostResponse>() {
            @Override
            public void onSuccess(Response<DeviceRegisterPostResponse> response) {
                // The stored id is what the later requests send and what isInitialized checks.
                preferences.putString(DEVICE_ID, response.data.deviceId);
                initializationListener.onInitialized();
            }

            @Override
            public void onError(Response<DeviceRegisterPostResponse> response, Exception ex) {
                super.onError(response, ex);
                initializationListener.onError(ex);
            }
        }).execute(new DeviceRegisterPostRequest(appId, clientKey, retrieveChannelId(context)));
    }

    public boolean isInitialized(Context context) {
        // True once a registration has stored a device id; false before initialize and after a
        // failed registration.
        return retrieveDeviceId(context) != null;
    }

    /**
     * Fetches the app's spots and caches them, tracks their geofences (the cached ones when the
     * server cannot be reached), and hands the BLE scanner's sightings to the spot rules.
     */
    public void startScanningForSpotz(Context context) {
        // The application context is used so that the receivers and caches are not tied to an
        // activity's context.
        final Context appContext = context.getApplicationContext();
        getPreferences(appContext).putBoolean(IS_SCANNING, true);

        // The receivers are registered only while the fields are null. A repeated start does not
        // register them twice, and stop clears the fields so the next start registers again.
        if (onGeofenceEnterBroadcastReceiver == null) {
            onGeofenceEnterBroadcastReceiver = new OnGeofenceEnterBroadcastReceiver(appContext);
            onGeofenceExitBroadcastReceiver = new OnGeofenceExitBroadcastReceiver(appContext);
            appContext.registerReceiver(onGeofenceEnterBroadcastReceiver, new IntentFilter(SpotzGeofence.BROADCAST_ENTER));
            appContext.registerReceiver(onGeofenceExitBroadcastReceiver, new IntentFilter(SpotzGeofence.BROADCAST_EXIT));
        }

        spotEventReceiver = new SpotEventReceiver(appContext);
        BleScanner.getInstance().start(new BleScanner.Listener() {
            @Override
            public void onBeaconFound(BleData bleData) {
                spotEventReceiver.onBeaconFound(appContext, bleData);
                // This returns a beacon only for a ranging beacon. A later sighting of the same
                // beacon id in the same scan replaces the earlier distance.
                Spot.Beacon beacon = spotEventReceiver.onRangingBeaconFound(appContext, bleData);
                if (beacon != null)
                    rangeResults.put(beacon.beaconId, beacon.distance);
            }

            @Override
            public void onScanFinished(List<BleData> visibleBeacons) {
                spotEventReceiver.onBeaconScanFinished(appContext, visibleBeacons);
                // A copy is taken before clearing, so the listener gets this scan's distances, an
                // empty map when no ranging beacon was seen, and the next scan starts empty.
                HashMap<String, Double> results = new HashMap<>(rangeResults);
                rangeResults.clear();
                if (rangingListener != null)
                    rangingListener.onRangeIterationCompleted(results);
            }
        });

        // No uuid, major or minor is set, so the request is not narrowed by beacon; the device id
        // must already be stored from initialize.
        SpotzGetRequest request = new SpotzGetRequest(null, null, null, retrieveAppId(appContext), retrieveClientKey(appContext), retrieveDeviceId(appContext), retrieveChannelId(appContext));
        new GetAllSpotzTask(new ResponseListenerAdapter<SpotzGetResponse>() {
            @Override
            public void onSuccess(Response<SpotzGetResponse> response) {
                // The cache is rebuilt before tracking starts, so tracking uses the newly fetched
                // geofences.
                cacheSpotz(appContext, response.data.spotz);
                SpotzGeofence.getInstance().startTracking(appContext, getCachedGeofenceList(appContext));
            }

            @Override
            public void onError(Response<SpotzGetResponse> response, Exception ex) {
                super.onError(response, ex);
                // If the fetch fails, tracking runs on whatever the earlier cache holds, which may
                // be empty.
                SpotzGeofence.getInstance().startTracking(appContext, getCachedGeofenceList(appContext));
            }
        }).execute(request);
    }

    public void stopScanningForSpotz(Context context) {
        Context appContext = context.getApplicationContext();
        // Clears the scanning flag, stops the BLE scanner and stops tracking the cached geofences,
        // which are the same list that start tracked unless it has been rebuilt since.
        getPreferences(appContext).putBoolean(IS_SCANNING, false);
        BleScanner.getInstance().stop();
        SpotzGeofence.getInstance().stopTracking(appContext, getCachedGeofenceList(appContext));

        if (onGeofenceEnterBroadcastReceiver != null) {
            appContext.unregisterReceiver(onGeofenceEnterBroadcastReceiver);
            appContext.unregisterReceiver(onGeofenceExitBroadcastReceiver);
            onGeofenceEnterBroadcastReceiver = null;
            onGeofenceExitBroadcastReceiver = null;
        }
    }

    /**
     * The host's listener hears, after each finished BLE scan, the in-range distances of the
     * ranging beacons seen in it, keyed by beacon id.
     */
    public void setRangingListener(RangingListener rangingListener) {
        this.rangingListener = rangingListener;
    }

    /**
     * Empties the geofence list first, so it holds only the geofences of the spots returned now; a
     * null array leaves it empty. The spot map and the geofence-to-spot map are only added to or
     * overwritten by id. For example, two spots with two geofences and none give two spot entries,
     * two geofence-map entries and a list of two.
     */
    private void cacheSpotz(Context context, com.torberen.spotz.api.models.response.v1.SpotzGetResponse[] spotz) {
        GeofenceList geofences = getCachedGeofenceList(context);
        geofences.deleteAll();
        if (spotz == null)
            return;
        for (com.torberen.spotz.api.models.response.v1.SpotzGetResponse spotzGetResponse : spotz) {
            Spot spot = Spot.clone(spotzGetResponse);
            getCachedSpotzIdToSpotzMap(context).put(spot.id, spot);
            for (Spot.Geofence geofence : spot.geofences) {
                geofences.add(geofence);
                getCachedGeofenceIdToSpotzIdMap(context).put(geofence.geofenceId, spot.id);
            }
        }
    }

    /**
     * Each retrieve method returns null when nothing has been stored under its key.
     */
    public String retrieveAppId(Context context) {
        return getPreferences(context).getString(APP_ID, null);
    }

    public String retrieveClientKey(Context context) {
        return getPreferences(context).getString(CLIENT_KEY, null);
    }

    public String retrieveDeviceId(Context context) {
        return getPreferences(context).getString(DEVICE_ID, null);
    }

    public String retrieveChannelId(Context context) {
        return getPreferences(context).getString(CHANNEL_ID, null);
    }

    /**
     * The cache getters build their object once from the application context. Synchronization
     * keeps concurrent first calls from creating two objects.
     */
    public synchronized SpotIdSpotMap getCachedSpotzIdToSpotzMap(Context context) {
        if (spotIdSpotMap == null)
            spotIdSpotMap = new SpotIdSpotMap(context.getApplicationContext());
        return spotIdSpotMap;
    }

    public synchronized BleDataSpotzIdMap getCachedSpotzIdMap(Context context) {
        if (bleDataSpotzIdMap == null)
            bleDataSpotzIdMap = new BleDataSpotzIdMap(context.getApplicationContext());
        return bleDataSpotzIdMap;
    }

    public synchronized BleDataBeaconIdMap getCachedBeaconIdMap(Context context) {
        if (bleDataBeaconIdMap == null)
            bleDataBeaconIdMap = new BleDataBeaconIdMap(context.getApplicationContext());
        return bleDataBeaconIdMap;
    }

    public synchronized GeofenceIdSpotIdMap getCachedGeofenceIdToSpotzIdMap(Context context) {
        if (geofenceIdSpotIdMap == null)
            geofenceIdSpotIdMap = new GeofenceIdSpotIdMap(context.getApplicationContext());
        return geofenceIdSpotIdMap;
    }

    /**
     * Package-private; start and stop use this list, so tracking and untracking act on the same
     * cached geofences.
     */
    synchronized GeofenceList getCachedGeofenceList(Context context) {
        if (geofenceList == null)
            geofenceList = new GeofenceList(context.getApplicationContext());
        return geofenceList;
    }

    /**
     * A beacon whose id is already present replaces the earlier entry.
     */
    public void addToRanginList(Context context, Spot.Beacon beacon) {
        rangingBeacons.put(beacon.beaconId, beacon);
    }

    public void removeBeaconSetFromRanging(Context context, Set<String> beaconIds) {
        // Removing keys through the keySet view removes those entries from the map; ids not
        // present are ignored.
        rangingBeacons.keySet().removeAll(beaconIds);
    }

    public Spot.Beacon getRangingBeaconByBeaconId(Context context, String beaconId) {
        return rangingBeacons.get(beaconId);
    }

    /**
     * Built once, from the first caller's application context, over the private preferences file
     * named after this class; every stored value goes through this wrapper.
     */
    private synchronized ObscuredSharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            Context appContext = context.getApplicationContext();
            preferences = new ObscuredSharedPreferences(appContext, appContext.getSharedPreferences(Spotz.class.getName(), Context.MODE_PRIVATE));
        }
        return preferences;
    }
}

/*
 * Tracks which proximity spots the device is inside by combining BLE beacon sightings with
 * geofence transitions, keeping the active state in a private SharedPreferences file, reporting
 * each change to the server and broadcasting spot enter and exit to the host app. Beacon and
 * geofence events resolve their spot through the SDK caches held by Spotz.getInstance(), fetching
 * it from the server when it is missing, then mark the beacon or geofence as active. The first
 * active member of a spot produces a spot enter, and a spot exit follows once its last beacon and
 * geofence are gone. The end of each scan compares active beacons with those just seen and exits
 * the missing ones. Beacons with a ranging size count only when the distance estimated from RSSI
 * lies within that size's threshold.
 */
package com.torberen.spotz.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.torberen.proximity.ble.BleData;
import com.torberen.spotz.api.models.ActivityType;
import com.torberen.spotz.api.models.Response;
import com.torberen.spotz.api.models.request.v1.ActivityReportPostRequest;
import com.torberen.spotz.api.models.request.v1.SpotzGetRequest;
import com.torberen.spotz.api.models.response.v1.ActivityReportPostResponse;
import com.torberen.spotz.api.models.response.v1.SpotzGetResponse;
import com.torberen.spotz.sdk.api.ActivityReportTask;
import com.torberen.spotz.sdk.api.GetAllSpotzTask;
import com.torberen.spotz.sdk.api.GetSpotzTask;
import com.torberen.spotz.sdk.exceptions.SpotzException;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;
import com.torberen.spotz.sdk.models.BleDataSpotzIdMap;
import com.torberen.spotz.sdk.models.GeofenceIdSpotIdMap;
import com.torberen.spotz.sdk.models.Spot;
import com.torberen.spotz.sdk.models.SpotIdSpotMap;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance owns a single SharedPreferences handle, and every active-state read and write goes
 * through it, so instances built from the same app context work on the same preferences file.
 */
public class SpotEventReceiver {
    private static final String TAG = SpotEventReceiver.class.getSimpleName();
    /**
     * Preferences key for the set of spot ids currently entered; each spot's active beacon and
     * geofence ids live under separate keys built by getSpotBeaconsKey and getSpotGeofencesKey.
     */
    private static final String ACTIVE_SPOTZ_KEY = "activeSpotz";


    /**
     * Suffixes, not full actions: sendBroadcast prefixes them with packageName, so each host app
     * gets its own action strings.
     */
    static final String BROADCAST_ENTER = ".SPOTZ_ON_SPOT_ENTER";
    static final String BROADCAST_EXIT = ".SPOTZ_ON_SPOT_EXIT";

    /**
     * Sent only after the activity report for a spot enter or exit succeeds and its extResp is
     * non-empty.
     */
    static final String BROADCAST_INTEGRATION_RESPONDED = ".SPOTZ_ON_INTEGRATION_RESPONDED";

    /**
     * Passed to onGeofenceEvent and enterExitSpot; any other value, including null, ends in a
     * SpotzException there.
     */
    public enum EventType {
        ENTER,
        EXIT;
    }

    /**
     * Captured once in the constructor and used as the action prefix of every broadcast.
     */
    String packageName;
    /**
     * Set in the constructor and never cleared, so the state helpers below dereference it without
     * a null check.
     */
    SharedPreferences sharedPreferences;

    /**
     * Preferences are loaded first because every event method reads or writes them through the
     * field.
     */
    public SpotEventReceiver(Context context) {
        // Set up shared preferences
        getSharedPreferences(context);
        // Init with the context just once
        setPackageName(context);
    }

    /**
     * This method formulates a list of beacons that are scanned when the BLE beacon scan is
     * finished. Based on that it compares with a list of beacons that are known to be "being entered".
     * Any beacons in the latter that are NOT found to be in the former (result of the recent scan) will
     * be exited and removed from ranging.
     *
     * @param visibleBeacons
     */
    void onBeaconScanFinished(final Context context, List<BleData> visibleBeacons) {
        // Nothing is compared or exited before the SDK is initialised, and the caches below are
        // never touched.
        if (!isInitialised(context))
            return;

        logDebug("onBeaconScanFinished");

        validateContextNotNull(context);

        // When visibleBeacons is null this set stays empty, so every active beacon of every active
        // spot is treated as gone.
        final Set<String> currentScanVisibleBeaconIds = new HashSet<String>();
        final SpotIdSpotMap cachedSpotzMap = Spotz.getInstance().getCachedSpotzIdToSpotzMap(context);

        if (visibleBeacons != null) {
            for (BleData visibleBeacon : visibleBeacons) {
                String beaconId = getBeaconId(context, visibleBeacon);
                if (!isEmpty(beaconId))
                    currentScanVisibleBeaconIds.add(beaconId);
                else
                    logDebug("No beaconId found for bleData " + visibleBeacon);
            }
        }

        // getActiveSpotz returns a copy, so exits that rewrite the stored set during this loop do
        // not disturb the iteration.
        Set<String> activeSpotz = getActiveSpotz();
        if (activeSpotz != null) {
            for (final String activeSpotId : activeSpotz) {

                // Spots entered only through geofences have no stored beacon set and are skipped,
                // since scans say nothing about geofences.
                Set<String> activeSpotBeacons = getActiveBeaconsForSpot(activeSpotId);
                final Set<String> noLongerVisibleSpotBeacons = new HashSet<String>();

                // Example: active beacons {b1, b2} and a scan that saw {b2, b3} leave {b1} to
                // exit.
                if (activeSpotBeacons != null && !activeSpotBeacons.isEmpty()) {
                    for (String activeBeaconId : activeSpotBeacons) {
                        if (!currentScanVisibleBeaconIds.contains(activeBeaconId))
                            noLongerVisibleSpotBeacons.add(activeBeaconId);
                    }
                }

                if (!noLongerVisibleSpotBeacons.isEmpty()) {
                    // A cached spot is exited straight away; otherwise the exit waits for the
                    // server fetch and is skipped when that fetch fails.
                    Spot spot = cachedSpotzMap.get(activeSpotId);
                    if (spot != null) {
                        exitBeacons(context, spot, noLongerVisibleSpotBeacons);
                    } else {
                        callGetSpotzTask(context, activeSpotId, new ResponseListenerAdapter<SpotzGetResponse>() {
                            @Override
                            public void onSuccess(Response<SpotzGetResponse> response) {
                                Spot theSpot = Spot.clone(response.data);
                                // Stored in the same map instance read before the loop, so later
                                // lookups in this scan and in later events find it.
                                cachedSpotzMap.put(activeSpotId, theSpot);
                                exitBeacons(context, theSpot, noLongerVisibleSpotBeacons);
                            }

                            @Override
                            public void onError(Response<SpotzGetResponse> response, Exception error) {
                                super.onError(response, error);
                                logError("Error retrieving a Spot: " + (response == null ? null : response.message));
                            }
                        });
                    }

                    // Runs at once on both paths, without waiting for any fetch, so the beacons
                    // stop being ranged even when the exit report is delayed or lost.
                    Spotz.getInstance().removeBeaconSetFromRanging(context, noLongerVisibleSpotBeacons);
                }
            }
        }
    }

    /**
     * The beacon scanning lib calls this method to signify that a ble beacon has just been found.
     *
     * @param context
     * @param bleData
     */
    void onBeaconFound(final Context context, final BleData bleData) {
        if (!isInitialised(context))
            return;

        logDebug("onBeaconFound");

        validateContextNotNull(context);

        if (bleData == null) {
            logDebug("bleData is null");
            return;
        }

        // Maps a sighted beacon to the id of its spot; a miss means this beacon has not yet been
        // matched to a spot.
        final BleDataSpotzIdMap cachedSpotzIdMap = Spotz.getInstance().getCachedSpotzIdMap(context);
        final String beaconId = getBeaconId(context, bleData);

        logDebug("BleData found: uuid - " + bleData.uuid + " major: " + bleData.major + " minor: " + bleData.minor);

        // A null id sends the code to the server lookup by uuid, major and minor below.
        final String spotzId = cachedSpotzIdMap.get(bleData);

        logDebug("SpotzId: " + spotzId);
        logDebug("BeaconId: " + beaconId);

        if (spotzId != null) {

            final SpotIdSpotMap cachedSpotzMap = Spotz.getInstance().getCachedSpotzIdToSpotzMap(context);
            final Spot spot = cachedSpotzMap.get(spotzId);

            // Spot id is known but the spot object is not cached, so it is fetched by id before
            // any enter.
            if (spot == null) {
                callGetSpotzTask(context, spotzId, new ResponseListenerAdapter<SpotzGetResponse>() {
                    @Override
                    public void onSuccess(Response<SpotzGetResponse> response) {
                        Spot spot = Spot.clone(response.data);
                        Spotz.getInstance().getCachedSpotzIdToSpotzMap(context).put(spotzId, spot);
                        // Also caching BleData to spot id lets the next sighting take the cached
                        // path without a server call.
                        Spotz.getInstance().getCachedSpotzIdMap(context).put(bleData, spot.id);

                        // Looked up again: the id resolved before the fetch is null while the spot
                        // was not cached.
                        String foundBeaconId = getBeaconId(context, bleData);
                        // The range check also registers ranging beacons for ranging, even when
                        // they are too far to enter.
                        if (isNotRangingOrRangingInRange(context, bleData, foundBeaconId, spot)) {
                            enterBeacon(context, spot, foundBeaconId);
                        }
                    }

                    @Override
                    public void onError(Response<SpotzGetResponse> response, Exception error) {
                        super.onError(response, error);
                        logError("Error retrieving a Spot: " + (response == null ? null : response.message));
                    }
                });
            } else {
                // Fully cached path: no network call, so the enter happens synchronously here.
                if (isNotRangingOrRangingInRange(context, bleData, beaconId, spot)) {
                    enterBeacon(context, spot, beaconId);
                }
            }
        } else {
            callGetAllSpotzTask(context, bleData, new ResponseListenerAdapter<com.torberen.spotz.api.models.response.v2.SpotzGetResponse>() {
                @Override
                public void onSuccess(Response<com.torberen.spotz.api.models.response.v2.SpotzGetResponse> response) {
                    // A failed or empty lookup caches nothing and enters nothing, so the next
                    // sighting of this beacon queries the server again.
                    if (response.data != null && response.data.spotz != null && response.data.spotz.length > 0) {

                        // Only the first spot returned is used; any further spots in the response
                        // are ignored.
                        Spot spot = Spot.clone(response.data.spotz[0]);

                        Spotz.getInstance().getCachedSpotzIdToSpotzMap(context).put(spot.id, spot);
                        Spotz.getInstance().getCachedSpotzIdMap(context).put(bleData, spot.id);

                        String foundBeaconId = getBeaconId(context, bleData);
                        if (isNotRangingOrRangingInRange(context, bleData, foundBeaconId, spot)) {
                            enterBeacon(context, spot, foundBeaconId);
                        }
                    }
                }

                @Override
                public void onError(Response<com.torberen.spotz.api.models.response.v2.SpotzGetResponse> response, Exception error) {
                    super.onError(response, error);
                    logError("Error retrieving a Spotz: " + (response == null ? null : response.message));
                }
            });
        }
    }

    /**
     * Called while ranging when a ble beacon has been found; returns the ranging beacon if it is in range.
     *
     * @param context
     * @param bleData
     */
    Spot.Beacon onRangingBeaconFound(final Context context, final BleData bleData) {
        // Only reports whether a ranged beacon is in range; it never records an enter or sends a
        // report, and every failed check returns null.
        if (!isInitialised(context))
            return null;

        logDebug("onBeaconFound");

        validateContextNotNull(context);

        if (bleData == null) {
            logDebug("bleData is null");
            return null;
        }

        final BleDataSpotzIdMap cachedSpotzIdMap = Spotz.getInstance().getCachedSpotzIdMap(context);
        final String beaconId = getBeaconId(context, bleData);

        logDebug("BleData found: uuid - " + bleData.uuid + " major: " + bleData.major + " minor: " + bleData.minor);

        final String spotzId = cachedSpotzIdMap.get(bleData);

        logDebug("SpotzId: " + spotzId);
        logDebug("BeaconId: " + beaconId);

        if (spotzId != null) {

            final SpotIdSpotMap cachedSpotzMap = Spotz.getInstance().getCachedSpotzIdToSpotzMap(context);
            final Spot spot = cachedSpotzMap.get(spotzId);

            if (spot != null) {

                // A beacon added through isNotRangingOrRangingInRange has its distance set before
                // it is added, so a null distance means the beacon was not registered that way.
                Spot.Beacon beacon = Spotz.getInstance().getRangingBeaconByBeaconId(context, beaconId);
                // Example: txPower -59 and rssi -70 give about 1.93 m, which passes ranging 2 or 3
                // but not 1.
                double rangingDistance = calculateDistance(bleData.txPower, bleData.rssi);
                Log.d(TAG, "=== rangingDistance " + rangingDistance + " beacon " + beacon + " beacon.distance " + (beacon != null ? beacon.distance : null));
                if (beacon != null && beacon.distance != null && isRangingBeaconInRange(rangingDistance, beacon.ranging)) {
                    // The returned beacon carries the latest distance and its spot id so the
                    // caller can act on it without another lookup.
                    beacon.distance = rangingDistance;
                    beacon.spotId = spot.id;
                    return beacon;
                }
            }
        }
        return null;
    }

    /**
     * Returns true for beacons without a positive ranging value, whatever their distance; a
     * ranging beacon is given its distance and added to the ranging list on both outcomes, and
     * counts only when in range.
     */
    private boolean isNotRangingOrRangingInRange(Context context, BleData bleData, String beaconId, Spot spot) {

        // Find the spot's beacon with this beaconId
        Spot.Beacon beacon = spot.getBeaconByBeaconId(beaconId);
        double distance = calculateDistance(bleData.txPower, bleData.rssi);
        // Example: ranging 1 at 1.93 m updates and registers the beacon but returns false, so no
        // enter happens yet.
        if (beacon != null && beacon.ranging != null && beacon.ranging > 0) {
            beacon.distance = distance;
            Spotz.getInstance().addToRanginList(context, beacon);
            if (isRangingBeaconInRange(distance, beacon.ranging)) {
                Log.d(TAG, "Beacon " + beaconId + " is ranging and in range, distance " + distance);
                return true;
            } else {
                Log.d(TAG, "Beacon " + beaconId + " is ranging and NOT range, distance " + distance);
                return false;
            }
        } else {
            Log.d(TAG, "Beacon " + beaconId + " is NOT ranging, distance " + distance);
            return true;
        }


    }

    /**
     * Resolves the beacon id from the BleData cache first, then by matching uuid, major and minor
     * against the cached spot's beacons, caching any match; it returns null while the spot or a
     * matching beacon is not cached.
     */
    private String getBeaconId(final Context context, final BleData bleData) {
        String beaconId = Spotz.getInstance().getCachedBeaconIdMap(context).get(bleData);
        if (beaconId == null) {
            String spotId = Spotz.getInstance().getCachedSpotzIdMap(context).get(bleData);
            if (spotId != null) {
                Spot spot = Spotz.getInstance().getCachedSpotzIdToSpotzMap(context).get(spotId);
                if (spot != null && spot.beacons != null) {
                    for (Spot.Beacon b : spot.beacons) {
                        // The first beacon whose three identifiers all match wins; later beacons
                        // with the same triple are never considered.
                        if (b.uuid.equals(bleData.uuid) && b.major.equals(bleData.major) && b.minor.equals(bleData.minor)) {
                            beaconId = b.beaconId;
                            Spotz.getInstance().getCachedBeaconIdMap(context).put(bleData, beaconId);
                            break;
                        }
                    }
                }
            }
        }
        return beaconId;
    }

    /**
     * Unlike the beacon callbacks, this validates its arguments before the initialisation check,
     * so a null context or event type throws even when the SDK is not initialised.
     */
    public void onGeofenceEvent(final Context context, final String[] triggeredGeofenceIds, final EventType eventType) {

        logDebug("onGeofenceEvent Geofence");

        validateContextNotNull(context);

        if (eventType == null)
            throw new SpotzException("EventType must not be null");

        // An empty or null id array returns quietly before initialisation is checked.
        if (triggeredGeofenceIds == null || triggeredGeofenceIds.length == 0) {
            logDebug("triggeredGeofenceIds is empty");
            return;
        }

        if (!isInitialised(context))
            return;

        final GeofenceIdSpotIdMap cachedGeofenceIdToSpotzIdMap = Spotz.getInstance().getCachedGeofenceIdToSpotzIdMap(context);

        // Each triggered geofence is handled on its own, so one event can enter or exit several
        // spots.
        for (final String triggeredGeofenceId : triggeredGeofenceIds) {

            // Geofences not found in the cached mapping cannot be resolved; they fall through to
            // the warning below and are dropped.
            final String spotId = cachedGeofenceIdToSpotzIdMap.get(triggeredGeofenceId);

            if (spotId != null) {
                // Use the cached Spot if we have seen it before,
                // otherwise get it from the server,
                // then enter or exit the geofence for the Spot

                final Spot spot = Spotz.getInstance().getCachedSpotzIdToSpotzMap(context).get(spotId);

                if (spot == null) {
                    // Go to the server and get the spot
                    logDebug("No Spot (" + spotId + ") in cache, running SpotzGetRequest");
                    callGetSpotzTask(context, spotId, new ResponseListenerAdapter<SpotzGetResponse>() {
                        @Override
                        public void onSuccess(Response<SpotzGetResponse> response) {
                            // The fetched spot is cached under the id taken from the geofence map,
                            // then the pending enter or exit is applied.
                            Spot spot = Spot.clone(response.data);

                            // Add to cache
                            Spotz.getInstance().getCachedSpotzIdToSpotzMap(context).put(spotId, spot);
                            Spotz.getInstance().getCachedGeofenceIdToSpotzIdMap(context).put(triggeredGeofenceId, spotId);

                            enterExitGeofence(context, spot, triggeredGeofenceId, eventType);
                        }

                        @Override
                        public void onError(final Response<SpotzGetResponse> response, Exception error) {
                            super.onError(response, error);
                            logError("Error retrieving a Spot: " + (response == null ? null : response.message));
                        }
                    });
                } else {
                    // Spot is already in the cache so no need to get it from the server
                    enterExitGeofence(context, spot, triggeredGeofenceId, eventType);
                }
            } else {
                logWarn("No Spot found for geofence " + triggeredGeofenceId);
            }
        }
    }

    boolean isInitialised(Context context) {
        boolean result = false;

        if (Spotz.getInstance().isInitialized(context)) {
            result = true;
        } else {
            logWarn("SDK not initialized");
        }

        return result;
    }

    /**
     * Dispatches a resolved geofence event to enterGeofence or exitGeofence by event type.
     */
    private void enterExitGeofence(Context context, Spot spot, String geofenceId, EventType eventType) {
        if (eventType == EventType.ENTER) {
            enterGeofence(context, spot, geofenceId);
        } else if (eventType == EventType.EXIT) {
            exitGeofence(context, spot, geofenceId);
        } else
            throw new SpotzException("Unexpected EventType " + eventType);
    }

    /**
     * A repeated enter of the same geofence leaves the stored set unchanged, so nothing is
     * reported and no broadcast is sent.
     */
    private void enterGeofence(Context context, Spot spot, String geofenceId) {
        final boolean modified = rememberActiveGeofenceForSpot(spot.id, geofenceId);
        if (modified) {
            final ActivityReportPostRequest records = new ActivityReportPostRequest(Spotz.getInstance().retrieveAppId(context), Spotz.getInstance().retrieveClientKey(context), Spotz.getInstance().retrieveDeviceId(context), Spotz.getInstance().retrieveChannelId(context));
            records.addRecord(new Date(), ActivityType.GEOFENCE_ENTER.getName(), null, geofenceId, spot.id);
            // Example: spot s1 entered by geofence g1, then beacon b1 entering sends only a
            // BEACON_ENTER record, because s1 is already active.
            if (isAlreadyInSpot(spot.id)) {
                callActivityReportTask(records, new ResponseListenerAdapter<ActivityReportPostResponse>());
            } else {
                enterExitSpot(context, spot, geofenceId, null, records, EventType.ENTER);
            }
        }
    }

    /**
     * Only a geofence that was stored as active produces records; an exit for an unknown geofence
     * does nothing.
     */
    private void exitGeofence(Context context, Spot spot, String geofenceId) {
        final boolean modified = forgetActiveGeofenceForSpot(spot.id, geofenceId);
        if (modified) {
            final ActivityReportPostRequest records = new ActivityReportPostRequest(Spotz.getInstance().retrieveAppId(context), Spotz.getInstance().retrieveClientKey(context), Spotz.getInstance().retrieveDeviceId(context), Spotz.getInstance().retrieveChannelId(context));
            records.addRecord(new Date(), ActivityType.GEOFENCE_EXIT.getName(), null, geofenceId, spot.id);
            // The spot is exited only when no active geofence and no active beacon remain, so
            // leaving one of two geofences just reports GEOFENCE_EXIT.
            if (!hasActiveGeofencesOrBeaconsForSpot(spot.id)) {
                enterExitSpot(context, spot, geofenceId, null, records, EventType.EXIT);
            } else {
                callActivityReportTask(records, new ResponseListenerAdapter<ActivityReportPostResponse>());
            }
        }
    }

    /**
     * Same pattern as enterGeofence but keyed by beacon id; a beacon already active is ignored.
     */
    private void enterBeacon(Context context, Spot spot, String beaconId) {
        final boolean modified = rememberActiveBeaconForSpot(spot.id, beaconId);
        if (modified) {
            final ActivityReportPostRequest records = new ActivityReportPostRequest(Spotz.getInstance().retrieveAppId(context), Spotz.getInstance().retrieveClientKey(context), Spotz.getInstance().retrieveDeviceId(context), Spotz.getInstance().retrieveChannelId(context));
            records.addRecord(new Date(), ActivityType.BEACON_ENTER.getName(), beaconId, null, spot.id);
            if (isAlreadyInSpot(spot.id)) {
                callActivityReportTask(records, new ResponseListenerAdapter<ActivityReportPostResponse>());
            } else {
                enterExitSpot(context, spot, null, beaconId, records, EventType.ENTER);
            }
        }
    }

    /**
     * Collects one BEACON_EXIT record per beacon that was actually active, then either exits the
     * spot or reports the records alone.
     */
    private void exitBeacons(Context context, Spot spot, Set<String> beaconIds) {

        final ActivityReportPostRequest records = new ActivityReportPostRequest(Spotz.getInstance().retrieveAppId(context), Spotz.getInstance().retrieveClientKey(context), Spotz.getInstance().retrieveDeviceId(context), Spotz.getInstance().retrieveChannelId(context));
        String broadcastBeaconId = null;
        for (String beaconId : beaconIds) {
            // Beacons not stored as active add no record, so records can stay empty.
            boolean modified = forgetActiveBeaconForSpot(spot.id, beaconId);
            if (modified) {
                records.addRecord(new Date(), ActivityType.BEACON_EXIT.getName(), beaconId, null, spot.id);
                broadcastBeaconId = beaconId;
            }
        }

        // The broadcast names a beacon only when exactly one id was passed; with several,
        // spot.enteredBeacon ends up null.
        if (beaconIds.size() > 1)
            broadcastBeaconId = null;

        // This branch runs whenever nothing remains active, even if no record was added above;
        // enterExitSpot then adds the SPOTZ_EXIT record.
        if (!hasActiveGeofencesOrBeaconsForSpot(spot.id)) {
            enterExitSpot(context, spot, null, broadcastBeaconId, records, EventType.EXIT);
        } else {
            // An empty request is not sent.
            if (records.getLength() > 0)
                callActivityReportTask(records, new ResponseListenerAdapter<ActivityReportPostResponse>());
        }
    }

    /**
     * Adds the spot-level record to the member records, updates the stored active spots, sends the
     * whole request as one report and broadcasts the spot to the app.
     */
    private void enterExitSpot(final Context context, final Spot spot, String geofenceId, String beaconId, ActivityReportPostRequest records, EventType eventType) {
        logDebug("Sending broadcast for a triggered Spot " + spot.id);

        String broadcastAction = null;
        switch (eventType) {
            case ENTER:
                // Example: a geofence enter sends GEOFENCE_ENTER followed by SPOTZ_ENTER in the
                // same request.
                records.addRecord(new Date(), ActivityType.SPOTZ_ENTER.getName(), beaconId, geofenceId, spot.id);
                broadcastAction = BROADCAST_ENTER;
                rememberActiveSpot(spot.id);
                break;
            case EXIT:
                records.addRecord(new Date(), ActivityType.SPOTZ_EXIT.getName(), beaconId, geofenceId, spot.id);
                broadcastAction = BROADCAST_EXIT;
                forgetActiveSpot(spot.id);
                // Clearing both member sets on exit means the next enter of this spot starts with
                // no leftover beacons or geofences.
                forgetActiveBeaconsAndGeofencesForSpot(spot.id);
                break;
            default:
                throw new SpotzException("Unexpected EventType " + eventType);
        }

        logDebug("inSpot()");

        // The report runs through ActivityReportTask, and the spot broadcast below is sent without
        // waiting for its result.
        callActivityReportTask(records, new ResponseListenerAdapter<ActivityReportPostResponse>() {
            @Override
            public void onSuccess(Response<ActivityReportPostResponse> response) {
                logDebug("response.data.extResp: " + response.data.extResp);
                // A separate integration broadcast follows only when the server returned a
                // non-empty extResp.
                if (!isEmpty(response.data.extResp)) {
                    sendBroadcast(context,
                            BROADCAST_INTEGRATION_RESPONDED,
                            Spotz.EXTRA_INTEGRATION,
                            response.data.extResp);
                }
            }

            @Override
            public void onError(Response<ActivityReportPostResponse> response, Exception error) {
                logDebug("onError() " + response);

                if (error != null)
                    error.printStackTrace();
                super.onError(response, error);
            }
        });

        // The cached spot is shared between events, so only this event's geofence or beacon is named
        spot.enteredGeofence = null;
        spot.enteredBeacon = null;
        if (geofenceId != null)
            for (Spot.Geofence geofence : spot.geofences) {
                if (geofence.geofenceId.equals(geofenceId)) {
                    spot.enteredGeofence = geofence;
                    break;
                }
            }

        if (beaconId != null)
            for (Spot.Beacon beacon : spot.beacons) {
                if (beacon.beaconId.equals(beaconId)) {
                    spot.enteredBeacon = beacon;
                    break;
                }
            }

        // The spot goes to the app as the EXTRA_SPOTZ extra, with enteredGeofence or enteredBeacon
        // naming what triggered this event, or neither.
        sendBroadcast(context, broadcastAction, Spotz.EXTRA_SPOTZ, spot);
    }

    /**
     * The request already carries app, client key, device and channel identifiers; this only runs
     * it with the given listener.
     */
    void callActivityReportTask(final ActivityReportPostRequest records, ResponseListenerAdapter<ActivityReportPostResponse> responseListenerAdapter) {
        new ActivityReportTask(responseListenerAdapter).execute(records);
    }

    /**
     * Fetches a single spot by its id through the v1 request.
     */
    void callGetSpotzTask(final Context context, String spotId, ResponseListenerAdapter<SpotzGetResponse> responseListenerAdapter) {
        SpotzGetRequest requestObject = new SpotzGetRequest(spotId, Spotz.getInstance().retrieveAppId(context), Spotz.getInstance().retrieveClientKey(context), Spotz.getInstance().retrieveDeviceId(context), Spotz.getInstance().retrieveChannelId(context));
        new GetSpotzTask(responseListenerAdapter).execute(requestObject);
    }

    /**
     * Looks spots up by the beacon's uuid, major and minor through the v2 request, for beacons not
     * yet mapped to a spot id.
     */
    void callGetAllSpotzTask(final Context context, BleData bleData, ResponseListenerAdapter<com.torberen.spotz.api.models.response.v2.SpotzGetResponse> responseListenerAdapter) {
        com.torberen.spotz.api.models.request.v2.SpotzGetRequest requestObject = new com.torberen.spotz.api.models.request.v2.SpotzGetRequest(bleData.uuid, bleData.major, bleData.minor, Spotz.getInstance().retrieveAppId(context), Spotz.getInstance().retrieveClientKey(context), Spotz.getInstance().retrieveDeviceId(context), Spotz.getInstance().retrieveChannelId(context));
        new GetAllSpotzTask(responseListenerAdapter).execute(requestObject);
    }

    /**
     * Example: for package a.b and BROADCAST_ENTER the action is a.b.SPOTZ_ON_SPOT_ENTER.
     */
    void sendBroadcast(Context context, String broadcastAction, String extraName, Serializable extraValue) {
        final Intent broadcastIntent = new Intent(packageName + broadcastAction);
        Log.d(TAG, "=== Package Name: " + context.getPackageName());

        // Restricting the intent to the current app's package keeps other apps from receiving spot
        // data.
        broadcastIntent.setPackage(context.getPackageName());

        // The extra is attached only when both name and value are present, so the action alone is
        // sent otherwise.
        if (extraName != null && extraValue != null) {
            broadcastIntent.putExtra(extraName, extraValue);
        }

        context.sendBroadcast(broadcastIntent);
    }

    void setPackageName(Context context) {
        packageName = context.getPackageName();
    }

    /**
     * Wipes every stored active spot, beacon and geofence set, so the next sightings start from no
     * active spots.
     */
    void initSharedPreferences(Context context) {
        getSharedPreferences(context);
        sharedPreferences.edit().clear().apply();
    }

    // LAZY loading
    private void getSharedPreferences(Context context) {
        // The MODE_PRIVATE file is named after this class, so the state survives restarts and is
        // kept apart from the app's own preferences.
        if (sharedPreferences == null)
            sharedPreferences = context.getSharedPreferences(SpotEventReceiver.class.getName(), Context.MODE_PRIVATE);
    }

    void validateContextNotNull(Context context) {
        // Throws a SpotzException rather than letting a null context fail later inside a cache or
        // preferences call.
        if (context == null)
            throw new SpotzException("Context must not be null");
    }

    void logDebug(String debugText) {
        Log.d(TAG, debugText);
    }

    void logWarn(String debugText) {
        Log.w(TAG, debugText);
    }

    void logError(String debugText) {
        Log.e(TAG, debugText);
    }

    /**
     * Treats null and "" alike, for beacon ids and for the server's extResp.
     */
    boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * False when nothing has ever been stored as well as when the id is absent.
     */
    private boolean isAlreadyInSpot(String spotId) {
        Set<String> activeSpotz = getActiveSpotz();
        return activeSpotz != null && activeSpotz.contains(spotId);
    }

    /**
     * Writes only when the id was new; the copy from getActiveSpotz is changed and then stored
     * back.
     */
    private boolean rememberActiveSpot(String spotId) {
        Set<String> activeSpotz = getActiveSpotz();
        if (activeSpotz == null)
            activeSpotz = new HashSet<String>();
        boolean modified = activeSpotz.add(spotId);
        if (modified) {
            sharedPreferences.edit().putStringSet(ACTIVE_SPOTZ_KEY, activeSpotz).apply();
        }
        Log.d(TAG, "===rememberActiveSpot() " + spotId + " modified " + modified);
        return modified;
    }

    /**
     * Returns false and writes nothing when no set is stored or the id is not in it.
     */
    private boolean forgetActiveSpot(String spotId) {
        boolean modified = false;
        Set<String> activeSpotz = getActiveSpotz();
        if (activeSpotz != null) {
            modified = activeSpotz.remove(spotId);
            if (modified) {
                sharedPreferences.edit().putStringSet(ACTIVE_SPOTZ_KEY, activeSpotz).apply();
            }
        }
        Log.d(TAG, "===forgetActiveSpot() " + spotId + " modified " + modified);
        return modified;
    }

    /**
     * Returns a modifiable copy, or null when the key was never written, which callers treat as no
     * active spots.
     */
    private Set<String> getActiveSpotz() {
        Set<String> activeSpotz = sharedPreferences.getStringSet(ACTIVE_SPOTZ_KEY, null);
        return activeSpotz == null ? null : new HashSet<String>(activeSpotz);
    }

    /**
     * Example: spot s1 stores its active geofence ids under s1_geofences.
     */
    String getSpotGeofencesKey(String spotId) {
        return spotId + "_geofences";
    }

    /**
     * Example: spot s1 stores its active beacon ids under s1_beacons.
     */
    String getSpotBeaconsKey(String spotId) {
        return spotId + "_beacons";
    }

    private boolean hasActiveBeaconForSpot(String spotId, String beaconId) {
        Set<String> activeSet = sharedPreferences.getStringSet(getSpotBeaconsKey(spotId), null);
        return activeSet != null && activeSet.contains(beaconId);
    }

    /**
     * A spot stays entered while at least one geofence or beacon id is stored for it.
     */
    private boolean hasActiveGeofencesOrBeaconsForSpot(String spotId) {
        return hasActiveGeofencesForSpot(spotId) || hasActiveBeaconsForSpot(spotId);
    }

    private boolean hasActiveGeofencesForSpot(String spotId) {
        String key = getSpotGeofencesKey(spotId);
        return hasActiveForSpot(key);
    }

    private boolean hasActiveBeaconsForSpot(String spotId) {
        String key = getSpotBeaconsKey(spotId);
        return hasActiveForSpot(key);
    }

    /**
     * An absent key and an empty set both count as nothing active.
     */
    private boolean hasActiveForSpot(String activeKey) {
        Set<String> activeSet = sharedPreferences.getStringSet(activeKey, null);
        return activeSet != null && !activeSet.isEmpty();
    }

    /**
     * Returns a copy so callers may iterate it while the stored set is rewritten.
     */
    private Set<String> getActiveBeaconsForSpot(String spotId) {
        String key = getSpotBeaconsKey(spotId);
        final Set<String> activeSpotBeacons = sharedPreferences.getStringSet(key, null);
        return activeSpotBeacons == null ? null : new HashSet<String>(activeSpotBeacons);
    }

    private boolean rememberActiveGeofenceForSpot(String spotId, String geofenceId) {
        String key = getSpotGeofencesKey(spotId);
        return rememberActiveForSpot(key, geofenceId);
    }

    private boolean rememberActiveBeaconForSpot(String spotId, String beaconId) {
        String key = getSpotBeaconsKey(spotId);
        return rememberActiveForSpot(key, beaconId);
    }

    /**
     * Returns true only when the id was new, which is what makes repeated enters no-ops for
     * callers.
     */
    private boolean rememberActiveForSpot(String enteredKey, String enteredId) {
        Set<String> enteredSet = sharedPreferences.getStringSet(enteredKey, null);
        // Changed as a copy here and below: a change to the set SharedPreferences hands out is
        // never written.
        if (enteredSet == null)
            enteredSet = new HashSet<String>();
        else
            enteredSet = new HashSet<String>(enteredSet);
        boolean modified = enteredSet.add(enteredId);
        if (modified) {
            sharedPreferences.edit().putStringSet(enteredKey, enteredSet).apply();
        }
        return modified;
    }

    /**
     * Removes both keys, so hasActiveGeofencesOrBeaconsForSpot reports false for this spot
     * afterwards.
     */
    private void forgetActiveBeaconsAndGeofencesForSpot(String spotId) {
        sharedPreferences.edit().remove(getSpotBeaconsKey(spotId)).apply();
        sharedPreferences.edit().remove(getSpotGeofencesKey(spotId)).apply();
    }

    private boolean forgetActiveGeofenceForSpot(String spotId, String geofenceId) {
        String key = getSpotGeofencesKey(spotId);
        return forgetActiveForSpot(key, geofenceId);
    }

    private boolean forgetActiveBeaconForSpot(String spotId, String beaconId) {
        String key = getSpotBeaconsKey(spotId);
        return forgetActiveForSpot(key, beaconId);
    }

    /**
     * Returns true only when the id was present and the shrunken set was written back; an absent
     * or empty set returns false without a write.
     */
    private boolean forgetActiveForSpot(String enteredKey, String enteredId) {
        boolean modified = false;
        Set<String> enteredSet = sharedPreferences.getStringSet(enteredKey, null);
        if (enteredSet != null && !enteredSet.isEmpty()) {
            enteredSet = new HashSet<String>(enteredSet);
            modified = enteredSet.remove(enteredId);
            if (modified) {
                sharedPreferences.edit().putStringSet(enteredKey, enteredSet).apply();
            }
        }
        return modified;
    }

    /**
     * Same wipe as initSharedPreferences, relying on the handle the constructor already loaded.
     */
    void forgetAll() {
        sharedPreferences.edit().clear().apply();
    }


    /**
     * Any ranging value other than 1, 2 or 3 is never in range, so such a beacon is registered but
     * never entered.
     */
    private boolean isRangingBeaconInRange(double rangingDistance, int ranging) {
        // Range 1 = small (under 1 metre), 2 = medium (under 5 metres), 3 = large (under 50 metres)
        boolean result = false;

        if (ranging > 0) {
            switch (ranging) {
                case 1:
                    result = rangingDistance < 1.0;
                    break;
                case 2:
                    result = rangingDistance < 5.0;
                    break;
                case 3:
                    result = rangingDistance < 50.0;
                    break;
            }
        }

        return result;
    }

    /**
     * Estimates distance in metres from the ratio rssi/txPower; a txPower of 0 gives
     * Double.MAX_VALUE, which no range accepts.
     */
    static double calculateDistance(int txPower, int rssi) {
        if (txPower == 0) {
            return Double.MAX_VALUE;
        }

        double ratio = rssi * 1.0 / txPower;
        // Example: txPower -59 and rssi -30 give ratio 0.508, and 0.508^10 is about 0.0011 m.
        if (ratio < 1.0) {
            return (float) Math.pow(ratio, 10);
        } else {
            // Example: ratio 1.0 gives 0.42093 + 0.54992 = 0.97085; ratio 1.186 gives about 1.93.
            // The float cast drops precision before the value is widened back to double.
            double accuracy = (0.42093) * Math.pow(ratio, 6.9476) + 0.54992;
            return (float) accuracy;
        }
    }


}

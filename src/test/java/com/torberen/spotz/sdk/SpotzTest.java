package com.torberen.spotz.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torberen.proximity.ble.BleScanner;
import com.torberen.spotz.api.exceptions.LocalzApiException;
import com.torberen.spotz.sdk.api.utils.ObscuredSharedPreferences;
import com.torberen.spotz.sdk.geofence.SpotzGeofence;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

public class SpotzTest extends SpotzTestBase {

    private boolean isScanningFlag() {
        return new ObscuredSharedPreferences(app, app.getSharedPreferences(Spotz.class.getName(), Context.MODE_PRIVATE)).getBoolean("IS_SCANNING", false);
    }

    private boolean geofenceReceiversRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof OnGeofenceEnterBroadcastReceiver && wrapper.getIntentFilter().hasAction(SpotzGeofence.BROADCAST_ENTER))
                return true;
        }
        return false;
    }

    @Test
    public void initializeRegistersTheDeviceAndKeepsItsIdsObscured() throws Exception {
        InitializationCapture capture = initialize(demo.clientKey);

        Spotz spotz = Spotz.getInstance();
        assertTrue(capture.initialized);
        assertTrue(spotz.isInitialized(app));
        assertEquals(demo.appId, spotz.retrieveAppId(app));
        assertEquals(demo.clientKey, spotz.retrieveClientKey(app));
        assertEquals(demo.appId, server.devices.get(spotz.retrieveDeviceId(app)));
        assertNull(spotz.retrieveChannelId(app));
        SharedPreferences raw = app.getSharedPreferences(Spotz.class.getName(), Context.MODE_PRIVATE);
        String atRest = raw.getAll().toString();
        assertFalse(atRest, atRest.contains(demo.appId) || atRest.contains(demo.clientKey) || atRest.contains(spotz.retrieveDeviceId(app)));
    }

    @Test
    public void failedRegistrationCallsOnErrorAndLeavesTheSdkUninitialized() throws Exception {
        initialize(demo.clientKey);
        InitializationCapture capture = initialize("wrong-key");

        assertFalse(capture.initialized);
        assertTrue(capture.error instanceof LocalzApiException);
        assertFalse(Spotz.getInstance().isInitialized(app));
    }

    @Test
    public void startScanningCachesSpotzTracksGeofencesAndStartsTheScanner() throws Exception {
        initializeAndStartScanning();

        Spotz spotz = Spotz.getInstance();
        assertTrue(isScanningFlag());
        assertEquals("Car park", spotz.getCachedSpotzIdToSpotzMap(app).get("spot-garage").name);
        assertEquals("spot-cafe", spotz.getCachedGeofenceIdToSpotzIdMap(app).get("g-cafe-south"));
        assertEquals(4, spotz.getCachedGeofenceList(app).size());
        assertEquals(4, locationManager.alerts.size());
        assertTrue(geofenceReceiversRegistered());
        assertTrue(BleScanner.getInstance().isScanning());
    }

    @Test
    public void stopScanningStopsTheScannerRemovesAlertsAndUnregisters() throws Exception {
        initializeAndStartScanning();
        Spotz.getInstance().stopScanningForSpotz(app);

        assertFalse(isScanningFlag());
        assertFalse(BleScanner.getInstance().isScanning());
        assertTrue(locationManager.alerts.isEmpty());
        assertFalse(geofenceReceiversRegistered());

        // A new process stops what an earlier one started: the platform kept its alerts
        Spotz.getInstance().startScanningForSpotz(app);
        settle();
        List<PendingIntent> alerts = locationManager.alerts;
        restartProcess();
        locationManager.alerts.addAll(alerts);
        Spotz.getInstance().stopScanningForSpotz(app);
        assertTrue(locationManager.alerts.isEmpty());
    }

    @Test
    public void rebootResumesScanningOnlyWhenInitializedAndScanning() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(boot, 0).size());

        new OnRebootReceiver().onReceive(app, boot);
        settle();
        assertFalse(BleScanner.getInstance().isScanning());

        initializeAndStartScanning();
        Spotz.getInstance().stopScanningForSpotz(app);
        new OnRebootReceiver().onReceive(app, boot);
        settle();
        assertFalse(BleScanner.getInstance().isScanning());

        Spotz.getInstance().startScanningForSpotz(app);
        settle();
        restartProcess();

        new OnRebootReceiver().onReceive(app, boot);
        settle();
        assertTrue(BleScanner.getInstance().isScanning());
        assertEquals(4, locationManager.alerts.size());
        assertNotNull(Spotz.getInstance().getCachedSpotzIdToSpotzMap(app).get("spot-lobby"));
    }
}

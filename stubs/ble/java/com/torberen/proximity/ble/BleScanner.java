/*
 * STAND-IN for the maker's BLE proximity library's scanner (the radio is a device, not rebuilt
 * here). While started, it hands each sighting it is fed to its listener, and on finishScan the
 * sightings of that scan. The example and the tests feed it; a device's radio would.
 */
package com.torberen.proximity.ble;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {

    public interface Listener {
        void onBeaconFound(BleData bleData);

        void onScanFinished(List<BleData> visibleBeacons);
    }

    private static final BleScanner INSTANCE = new BleScanner();

    private Listener listener;
    private List<BleData> currentScan = new ArrayList<>();

    public static BleScanner getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Listener listener) {
        this.listener = listener;
        currentScan = new ArrayList<>();
    }

    public synchronized void stop() {
        listener = null;
    }

    public synchronized boolean isScanning() {
        return listener != null;
    }

    /** The radio saw a beacon; ignored while the scanner is stopped. */
    public synchronized void sighting(BleData bleData) {
        if (listener != null) {
            currentScan.add(bleData);
            listener.onBeaconFound(bleData);
        }
    }

    /** One scan period ended: the listener gets what it saw, and a new scan begins. */
    public synchronized void finishScan() {
        if (listener != null) {
            List<BleData> seen = currentScan;
            currentScan = new ArrayList<>();
            listener.onScanFinished(seen);
        }
    }
}

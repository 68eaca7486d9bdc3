/*
 * STAND-IN for the maker's BLE proximity library, which is not served: one beacon sighting as the
 * radio reports it. Only the members the SDK uses.
 */
package com.torberen.proximity.ble;

public class BleData {
    public String uuid;
    public String bluetoothAddress;
    public int major;
    public int minor;
    public int txPower;
    public int rssi;

    public BleData(String uuid, String bluetoothAddress, int major, int minor, int txPower, int rssi) {
        this.uuid = uuid;
        this.bluetoothAddress = bluetoothAddress;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return uuid + "/" + major + "/" + minor + " rssi " + rssi;
    }
}

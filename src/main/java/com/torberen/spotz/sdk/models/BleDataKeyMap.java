/*
 * Base HashMap keyed by BleData, with static helpers that join uuid, address, major, minor and
 * txPower with underscores and split such a string back into a BleData.
 */
package com.torberen.spotz.sdk.models;

import com.torberen.proximity.ble.BleData;

import java.util.HashMap;

/**
 * Base class helps serialise ble datakey
 */
public abstract class BleDataKeyMap extends HashMap<BleData, String> {

    public static String serialiseBleData(BleData data) {
        if (data == null)
            return null;

        return data.uuid + "_" + data.bluetoothAddress + "_" + data.major +
                "_" + data.minor + "_" + data.txPower;
    }

    public static BleData deserialiseBleData(String bleDataString) {
        if (bleDataString == null)
            return null;

        // An underscore inside uuid or address changes the token count from five, so the method
        // returns null.
        String[] tokens = bleDataString.split("_");
        if (tokens.length != 5) {
            return null;
        }

        // Non-numeric tokens throw NumberFormatException. The sixth argument is always 0 because
        // it is not part of the string.
        return new BleData(tokens[0], tokens[1], Integer.parseInt(tokens[2]),
                Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4]), 0);
    }
}

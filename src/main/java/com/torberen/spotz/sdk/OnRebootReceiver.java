/*
 * Restarts spot scanning when a broadcast arrives, but only if Spotz reports it is initialized and
 * the stored scanning flag is true.
 */
package com.torberen.spotz.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torberen.spotz.sdk.api.utils.ObscuredSharedPreferences;

public class OnRebootReceiver extends BroadcastReceiver {

    private static final String TAG = OnRebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if (Spotz.getInstance().isInitialized(context)) {
            // Opens the private preferences file named after the Spotz class through the
            // ObscuredSharedPreferences wrapper, to read the scanning flag.
            ObscuredSharedPreferences obscuredSharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(Spotz.class.getName(), Context.MODE_PRIVATE));
            // An absent flag reads as false, so scanning restarts only when a true value was
            // saved.
            if (obscuredSharedPreferences.getBoolean(Spotz.IS_SCANNING, false)) {
                Spotz.getInstance().startScanningForSpotz(context);
            }
        }
    }
}

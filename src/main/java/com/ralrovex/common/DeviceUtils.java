/*
 * Reads the system's active network through ConnectivityManager to decide whether a Wi-Fi lock is
 * worth holding; the single static method keeps no state.
 */
package com.ralrovex.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Questions about the device's current state.
 */
public class DeviceUtils {

    /**
     * True while the active network is a connected Wi-Fi, so the group connection keeps Wi-Fi
     * awake; on a mobile network or with no network the lock is not needed.
     */
    public static boolean shouldHoldWifiLock(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no active network, so the method answers false
        // instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

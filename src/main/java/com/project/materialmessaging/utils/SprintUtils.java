/*
 * Decides MMS routing from a user preference and the Wi-Fi state. sprintMmsOverWifi is the same
 * test MmsChannelHelper uses to skip its cellular network request, and useNewMms returns false
 * when that test holds.
 */
package com.project.materialmessaging.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.managers.ConfigValuesManager;

public class SprintUtils {
    public final static boolean FORCE_OLDSCHOOL_MMS = false;

    private static boolean isWifiConnected() {
        NetworkInfo wifiInfo = MaterialMessagingApp.getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isConnected();
    }

    public static boolean sprintMmsOverWifi() {
        // True only when the preference is on and Wi-Fi is currently connected.
        return Preferences.sInstance.sprintMmsOverWifi() && isWifiConnected();
    }

    /**
     * Starts true and becomes false if any check matches, in order: forced-legacy preference, the
     * constant, system values not available, then sprintMmsOverWifi.
     */
    public static boolean useNewMms() {
        boolean ret = true;
        if (Preferences.sInstance.forceLegacyMms()) {
            ret = false;
        } else if (FORCE_OLDSCHOOL_MMS) {
            ret = false;
        } else if (!ConfigValuesManager.sInstance.systemValuesAvailable) {
            ret = false;
        } else if (sprintMmsOverWifi()) {
            ret = false;
        }
        return ret;
    }
}

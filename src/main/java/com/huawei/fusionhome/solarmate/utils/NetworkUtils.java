package com.huawei.fusionhome.solarmate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Network helpers.
 */
public class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when the phone has a connected network that is not an inverter's own Wi-Fi (an SSID
     * starting with "sun2000"), so outside servers can be reached.
     */
    public static boolean isExternalNetwork(Context context) {
        if (!HttpsUtils.isNetworkAvailable(context)) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info.getType() != ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo == null || wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "");
        return !ssid.toLowerCase(Locale.ENGLISH).startsWith("sun2000");
    }
}

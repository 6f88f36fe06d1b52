/*
 * Turns Wi-Fi system broadcasts into calls on a NetWorkChangeListener. A settled enable or
 * disable, or any network state other than CONNECTED, calls wifiStatusChange; a CONNECTED network
 * state calls wifiConnected.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.huawei.fusionhome.solarmate.logging.Logger2;

public class WifiapBroadcast extends BroadcastReceiver {

    private NetWorkChangeListener mListener;

    public WifiapBroadcast(NetWorkChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra defaults to DISABLING, which matches neither settled state, so the
            // broadcast is ignored.
            int wifiState =
                    intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_ENABLED) {
                mListener.wifiStatusChange();
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info == null) {
                return;
            }
            // Any state other than CONNECTED, including CONNECTING, is reported as a plain status
            // change.
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                mListener.wifiConnected();
            } else {
                mListener.wifiStatusChange();
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            Logger2.info("WifiapBroadcast", "Wifi connection process status change");
        }
    }

    /**
     * wifi 连接监听
     *
     */
    public interface NetWorkChangeListener {
        public void wifiConnected();
        public void wifiDisconnect();
        public void wifiStatusChange();// wifi状态改变
        public void wifiPswError();
    }
}

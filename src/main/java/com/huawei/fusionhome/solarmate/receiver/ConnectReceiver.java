/*
 * Logs broadcasts whose action is exactly "CONNECTED" or "DISCONNECTED" and ignores any other
 * action; the action must be non-null, because switching on a null String throws
 * NullPointerException.
 */
package com.huawei.fusionhome.solarmate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.fusionhome.solarmate.logging.Logger2;

/**
 * Description: 接收器<br>
 */
public class ConnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "CONNECTED":
                Logger2.info("ConnectReceiver", "CONNECTED");
                break;
            case "DISCONNECTED":
                Logger2.info("ConnectReceiver", "DISCONNECTED");
                break;
            default:
                break;
        }
    }
}

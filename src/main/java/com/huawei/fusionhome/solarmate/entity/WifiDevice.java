/*
 * Describes a Wi-Fi network entry by name, status text, signal strength and connection flag, which
 * are read through getters only. The sample-list method is the one place that writes these fields.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class WifiDevice {

    /**
     * 设备名称
     */
    private String  name;

    /**
     * 连接状态
     */
    private String status;

    /**
     * 信号强度
     */
    private int  signal;

    public String getName()
    {
        return name;
    }

    public String getStatus()
    {
        return status;
    }

    public int getSignal()
    {
        return signal;
    }

    private boolean connected;

    public  boolean isConnected()
    {
        return connected;
    }

    /*仿真数据*/
    public List<WifiDevice> createSampleList() {
        List<WifiDevice> list = new ArrayList<WifiDevice>();
        WifiDevice wifiDevice = null;
        for(int i = 0 ; i < 3 ; i++) {
            wifiDevice = new WifiDevice();
            if(i == 0) {
                wifiDevice.connected = true;
            }
            else {
                wifiDevice.connected = false;
            }
            wifiDevice.name = "SUN2000L_HW" + i;
            wifiDevice.status = "受到密码保护";
            // nextFloat gives a value in [0, 1), so the product truncates to 0–99 and adding 1
            // yields 1–100. For example, 0.995 gives 99.5, which casts to 99, for a result of 100.
            wifiDevice.signal = (int)(new SecureRandom().nextFloat() * 100) + 1;
            list.add(wifiDevice);
        }
        WifiDevice defaultDevice = new WifiDevice();
        defaultDevice.connected = false;
        defaultDevice.name = "TP-LINK";
        defaultDevice.status = "受到密码保护";
        defaultDevice.signal = (int)(new SecureRandom().nextFloat() * 100) + 1;
        list.add(defaultDevice);

        WifiDevice defaultDevice1 = new WifiDevice();
        defaultDevice1.connected = false;
        defaultDevice1.name = "360WIFI";
        defaultDevice1.status = "受到密码保护";
        defaultDevice1.signal = (int)(new SecureRandom().nextFloat() * 100) + 1;
        list.add(defaultDevice1);

        // Renames the first entry, the only one marked connected, after the loop. The list ends
        // with five entries: three from the loop and two fixed ones.
        list.get(0).name = "TGJW_5600";

        return list;
    }
}

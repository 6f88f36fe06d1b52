package com.huawei.fusionhome.solarmate.utils;

import java.io.Serializable;

/**
 * Holds the router Wi-Fi settings last sent to the inverter, and the flag that a router switch-off
 * was confirmed, for the screens of the router connect step.
 */
public class WifiConfigCache {
    private static Values values;

    private static boolean routerClosing;

    private WifiConfigCache() {
    }

    public static void save(Values newValues) {
        values = newValues;
    }

    public static Values get() {
        return values;
    }

    public static void clear() {
        values = null;
    }

    public static boolean isRouterClosing() {
        return routerClosing;
    }

    public static void setRouterClosing(boolean closing) {
        routerClosing = closing;
    }

    /**
     * Register values of one router Wi-Fi write; a null field is not written.
     */
    public static class Values implements Serializable {
        public byte[] wifiEnable;
        public String ssid;
        public byte[] encryption;
        public String password;
        public byte[] dhcp;
        public byte[] ip;
        public byte[] mask;
        public byte[] gateway;
        public byte[] dns1;
        public byte[] dns2;
    }
}

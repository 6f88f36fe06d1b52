/*
 * Describes one Wi-Fi network by name, MAC, EncryptionType, signal strength and channel, all fixed
 * in the constructor since no setters exist. The MAC and channel have no getters and appear only
 * in toString.
 */
package com.huawei.fusionhome.solarmate.entity;

public class RouterWifi {
    /**
     * wifi的名字
     */
    private String wifiName;
    /**
     * mac地址
     */
    private String wifiMac;
    /**
     * 加密类型
     */
    private EncryptionType wifiEncryption;
    /**
     * 信号强度
     */
    private int signalIntensity;
    /**
     * 通道
     */
    private int channel;

    public RouterWifi(String wifiName, String wifiMac, EncryptionType wifiEncryption, int signalIntensity, int channel) {
        this.wifiName = wifiName;
        this.wifiMac = wifiMac;
        this.wifiEncryption = wifiEncryption;
        this.signalIntensity = signalIntensity;
        this.channel = channel;
    }

    public String getWifiName() {
        return wifiName;
    }

    public EncryptionType getWifiEncryption() {
        return wifiEncryption;
    }

    public int getSignalIntensity() {
        return signalIntensity;
    }

    /**
     * The only place where wifiMac and channel can be read from outside.
     */
    @Override
    public String toString() {
        return "RouterWifiEntity{" +
                "wifiName='" + wifiName + '\'' +
                ", wifiMac='" + wifiMac + '\'' +
                ", wifiEncryption=" + wifiEncryption +
                ", signalIntensity=" + signalIntensity +
                ", channel=" + channel +
                '}';
    }
}

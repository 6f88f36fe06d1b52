/*
 * Stores an SSID together with gateway, subnet mask, txchoose and txmode values, each behind a
 * plain getter and setter.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model;

public class SelfWifiEntity {

    private String ssid;
    /**
     * The four int fields default to -1, so a never-set value stays distinct from 0; ssid starts
     * as null.
     */
    private int gateWay = -1;
    private int subnetMask = -1;
    private int txchoose = -1;
    private int txmode = -1;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getGateWay() {
        return gateWay;
    }

    public void setGateWay(int gateWay) {
        this.gateWay = gateWay;
    }

    public int getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(int subnetMask) {
        this.subnetMask = subnetMask;
    }

    public int getTxchoose() {
        return txchoose;
    }

    public void setTxchoose(int txchoose) {
        this.txchoose = txchoose;
    }

    public int getTxmode() {
        return txmode;
    }

    public void setTxmode(int txmode) {
        this.txmode = txmode;
    }
}

/*
 * Groups router and Wi-Fi settings into one mutable object with no logic beyond getters and
 * setters. Each network address is kept as one int rather than text, so any conversion to or from
 * a readable form happens outside this class. The text fields hold the router SSID, the Wi-Fi
 * password and the inverter SSID. The feDongle flag sits alongside them.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model;

public class RouterConfigEntity {
    /**
     * wifiEnable, entryptMode and dhcpStatus are plain ints that default to 0, and the class gives
     * no meaning to particular values.
     */
    private int wifiEnable;
    private int entryptMode;
    private int dhcpStatus;
    /**
     * Each address field packs a whole address into one int. With no initializer, every one starts
     * at 0, so 0 stands for both unset and a stored zero.
     */
    private int ipAddress;
    private int subnetMask;
    private int gate;
    private int dns;
    private int secondaryDns;
    /**
     * These strings start as null, unlike the empty-string defaults in ConfigSimCardNewEntity, so
     * callers reading them before a setter runs get null.
     */
    private String routerSSID;
    private String wifiPassword;
    private String inverterSSID;
    /**
     * Defaults to false until setFeDongle is called.
     */
    private boolean feDongle;

    public boolean isFeDongle() {
        return feDongle;
    }

    public void setFeDongle(boolean feDongle) {
        this.feDongle = feDongle;
    }

    public String getRouterSSID() {
        return routerSSID;
    }

    public void setRouterSSID(String routerSSID) {
        this.routerSSID = routerSSID;
    }

    public int getEntryptMode() {
        return entryptMode;
    }

    public void setEntryptMode(int entryptMode) {
        this.entryptMode = entryptMode;
    }

    public int getWifiEnable() {
        return wifiEnable;
    }

    public void setWifiEnable(int wifiEnable) {
        this.wifiEnable = wifiEnable;
    }

    public int getDhcpStatus() {
        return dhcpStatus;
    }

    public void setDhcpStatus(int dhcpStatus) {
        this.dhcpStatus = dhcpStatus;
    }

    public int getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(int ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(int subnetMask) {
        this.subnetMask = subnetMask;
    }

    public int getGate() {
        return gate;
    }

    public void setGate(int gate) {
        this.gate = gate;
    }

    public int getDns() {
        return dns;
    }

    public void setDns(int dns) {
        this.dns = dns;
    }

    public int getSecondaryDns() {
        return secondaryDns;
    }

    public void setSecondaryDns(int secondaryDns) {
        this.secondaryDns = secondaryDns;
    }

    public String getInverterSSID() {
        return inverterSSID;
    }

    public void setInverterSSID(String inverterSSID) {
        this.inverterSSID = inverterSSID;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }
}

/*
 * Carries the settings for a connection to a management system: a registration code, a serial
 * number, a status string, a country code, a protocol type, a domain name, a port and sslEntrypt.
 * Each value has a plain getter and setter with no checks.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model;

public class ConnectManagementSystemEntity {
    private String registCode;
    /**
     * The value is stored as sn but is exposed only through getSerialNo and setSerialNo.
     */
    private String sn;
    private String connectStatus;
    private int countryEleCode;
    /**
     * protocolType, port and sslEntrypt default to -1, which no TCP or UDP port can take, so -1
     * shows a value was never set. countryEleCode defaults to 0 and the strings default to null.
     */
    private int protocolType = -1;
    private String domainName;
    private int port = -1;
    private int sslEntrypt = -1;

    public String getRegistCode() {
        return registCode;
    }

    public void setRegistCode(String registCode) {
        this.registCode = registCode;
    }

    public String getSerialNo() {
        return sn;
    }

    public void setSerialNo(String sn) {
        this.sn = sn;
    }

    public String getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(String connectStatus) {
        this.connectStatus = connectStatus;
    }

    public int getCountryEleCode() {
        return countryEleCode;
    }

    public void setCountryEleCode(int countryEleCode) {
        this.countryEleCode = countryEleCode;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSslEntrypt() {
        return sslEntrypt;
    }

    public void setSslEntrypt(int sslEntrypt) {
        this.sslEntrypt = sslEntrypt;
    }
}

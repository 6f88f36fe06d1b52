/*
 * Holds four int positions for an RS485 configuration (protocol, rate, check and address) behind
 * plain getters and setters, with no range checks.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model;

public class RS485ConfigNewEntity {
    /**
     * All four fields default to 0, so an unset entity reads as position 0 in every field rather
     * than as a marked absent value.
     */
    private int protocolPosition;
    private int ratePosition;
    private int checkPosition;
    private int addressPosition;

    public int getProtocolPosition() {
        return protocolPosition;
    }

    public void setProtocolPosition(int protocolPosition) {
        this.protocolPosition = protocolPosition;
    }

    public int getRatePosition() {
        return ratePosition;
    }

    public void setRatePosition(int ratePosition) {
        this.ratePosition = ratePosition;
    }

    public int getCheckPosition() {
        return checkPosition;
    }

    public void setCheckPosition(int checkPosition) {
        this.checkPosition = checkPosition;
    }

    public int getAddressPosition() {
        return addressPosition;
    }

    public void setAddressPosition(int addressPosition) {
        this.addressPosition = addressPosition;
    }
}

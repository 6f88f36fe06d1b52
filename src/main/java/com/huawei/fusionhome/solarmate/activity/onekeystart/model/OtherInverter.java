/*
 * Describes one more inverter by serial number, address and protocol, plus two flags marking
 * whether parameters are being sent or were already sent to it. equals and hashCode rest on sn
 * alone, so two objects with the same sn but different address, flags or protocol compare equal,
 * and a hash set keeps one entry per sn.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.model;

import com.huawei.fusionhome.solarmate.config.ProtocolType;

import java.util.Objects;

public class OtherInverter {

    private String sn;

    private int address;

    private boolean sendParameterAlready;

    /**
     * sending is left out of toString, unlike sendParameterAlready.
     */
    private boolean sending;

    /**
     * Starts as ProtocolType.V3 until setProtocolType stores another value.
     */
    private ProtocolType protocolType=ProtocolType.V3;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public boolean isSendParameterAlready() {
        return sendParameterAlready;
    }

    public void setSendParameterAlready(boolean sendParameterAlready) {
        this.sendParameterAlready = sendParameterAlready;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    @Override
    public String toString() {
        return "OtherInverter{" +
                "sn='" + sn + '\'' +
                ", address=" + address +
                ", sendParameterAlready=" + sendParameterAlready +
                ", protocolType=" + protocolType +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OtherInverter that = (OtherInverter) o;
        // sn must be non-null on this instance, since sn.equals is called directly. A null sn on
        // the other object just yields false.
        return sn.equals(that.sn);
    }

    @Override
    public int hashCode() {

        // Objects.hash wraps sn in a one-element array, giving 31 + sn.hashCode(), or 31 when sn
        // is null.
        return Objects.hash(sn);
    }

    public void setSending(boolean sending) {
        this.sending=sending;
    }

    public boolean isSending() {
        return sending;
    }
}

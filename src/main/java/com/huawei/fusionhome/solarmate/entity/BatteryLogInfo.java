/*
 * Carries one battery fault log record as text: order, fault id and count, status, three rate
 * readings, power, SOC, SOH, three charging values, three temperatures and the highest and lowest
 * cell voltages, plus a numeric timestamp. Every reading field is public and also has a getter and
 * setter over the same storage, so callers may use either path and see the same value. Nothing is
 * parsed or checked: each String keeps whatever text it was given, and fields never set stay null.
 * toString lists the text fields for logging and leaves out timestamp.
 */
package com.huawei.fusionhome.solarmate.entity;

/**
 * Battery fault log information bean
 */
public class BatteryLogInfo {
    /**
     * data order
     */
    public String times;
    /**
     * Fault ID
     */
    public String guzhangId;
    /**
     * Number of fault
     */
    public String guzhangNum;
    /**
     * Battery status
     */
    public String batteryStatus;
    /**
     * Battery rate 1
     */
    public String batteryRate;
    /**
     * Battery rate 2
     */
    public String batteryRate2;
    /**
     * Battery rate 3
     */
    public String batteryRate3;
    /**
     * Battery power
     */
    public String batteryElec;
    /**
     * SOC
     */
    public String soc;
    /**
     *  SOH
     */
    public String soh;
    /**
     * Charging data 1
     */
    public String chongdian1;
    /**
     * Charging data 2
     */
    public String chongdian2;
    /**
     * Charging data 3
     */
    public String chongdian3;
    /**
     * Battery temperature 1
     */
    public String wendu1;
    /**
     * Battery temperature 2
     */
    public String wendu2;
    /**
     * Battery temperature 3
     */
    public String wendu3;

    /**
     * The highest cell voltage
     */
    public String deadUp;

    /**
     * Lowest cell voltage
     */
    public String deadDown;

    /**
     * Unlike the other fields this is a long, so records can be compared numerically. It is 0
     * until setTimestamp runs and is not derived from the times text.
     */
    public long timestamp;

    /**
     * Returns the long timestamp field.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the string times field.
     */
    public String getTimes() {
        return times;
    }

    /**
     * Takes the order text as given; nothing checks that it is numeric or unique.
     */
    public void setTimes(String times) {
        this.times = times;
    }


    public String getGuzhangId() {
        return guzhangId;
    }

    public void setGuzhangId(String guzhangId) {
        this.guzhangId = guzhangId;
    }

    public String getGuzhangNum() {
        return guzhangNum;
    }

    public void setGuzhangNum(String guzhangNum) {
        this.guzhangNum = guzhangNum;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public String getBatteryRate() {
        return batteryRate;
    }

    public void setBatteryRate(String batteryRate) {
        this.batteryRate = batteryRate;
    }

    public String getBatteryRate2() {
        return batteryRate2;
    }

    public void setBatteryRate2(String batteryRate2) {
        this.batteryRate2 = batteryRate2;
    }

    public String getBatteryRate3() {
        return batteryRate3;
    }

    public void setBatteryRate3(String batteryRate3) {
        this.batteryRate3 = batteryRate3;
    }

    public String getBatteryElec() {
        return batteryElec;
    }

    public void setBatteryElec(String batteryElec) {
        this.batteryElec = batteryElec;
    }

    /**
     * SOC is held as text with no range check, so a non-number or a value outside 0–100 is stored
     * unchanged.
     */
    public String getSoc() {
        return soc;
    }

    public void setSoc(String soc) {
        this.soc = soc;
    }

    public String getSoh() {
        return soh;
    }

    public void setSoh(String soh) {
        this.soh = soh;
    }

    public String getChongdian1() {
        return chongdian1;
    }

    public void setChongdian1(String chongdian1) {
        this.chongdian1 = chongdian1;
    }

    public String getChongdian2() {
        return chongdian2;
    }

    public void setChongdian2(String chongdian2) {
        this.chongdian2 = chongdian2;
    }

    public String getChongdian3() {
        return chongdian3;
    }

    public void setChongdian3(String chongdian3) {
        this.chongdian3 = chongdian3;
    }

    public String getWendu1() {
        return wendu1;
    }

    public void setWendu1(String wendu1) {
        this.wendu1 = wendu1;
    }

    public String getWendu2() {
        return wendu2;
    }

    public void setWendu2(String wendu2) {
        this.wendu2 = wendu2;
    }

    public String getWendu3() {
        return wendu3;
    }

    public void setWendu3(String wendu3) {
        this.wendu3 = wendu3;
    }

    public String getDeadUp() {
        return deadUp;
    }

    /**
     * deadUp and deadDown are set independently; nothing enforces that the highest cell voltage is
     * not below the lowest.
     */
    public void setDeadUp(String deadUp) {
        this.deadUp = deadUp;
    }

    public String getDeadDown() {
        return deadDown;
    }

    public void setDeadDown(String deadDown) {
        this.deadDown = deadDown;
    }

    @Override
    public String toString() {
        // Each text field is wrapped in single quotes, and a null field prints as 'null'. For
        // example, soc null and soh "98" give soc='null', soh='98'. timestamp does not appear, so
        // two records that differ only in it print the same.
        return "BatteryLogInfo{" +
                "times='" + times + '\'' +
                ", guzhangId='" + guzhangId + '\'' +
                ", guzhangNum='" + guzhangNum + '\'' +
                ", batteryStatus='" + batteryStatus + '\'' +
                ", batteryRate='" + batteryRate + '\'' +
                ", batteryRate2='" + batteryRate2 + '\'' +
                ", batteryRate3='" + batteryRate3 + '\'' +
                ", batteryElec='" + batteryElec + '\'' +
                ", soc='" + soc + '\'' +
                ", soh='" + soh + '\'' +
                ", chongdian1='" + chongdian1 + '\'' +
                ", chongdian2='" + chongdian2 + '\'' +
                ", chongdian3='" + chongdian3 + '\'' +
                ", wendu1='" + wendu1 + '\'' +
                ", wendu2='" + wendu2 + '\'' +
                ", wendu3='" + wendu3 + '\'' +
                ", deadUp='" + deadUp + '\'' +
                ", deadDown='" + deadDown + '\'' +
                '}';
    }
}

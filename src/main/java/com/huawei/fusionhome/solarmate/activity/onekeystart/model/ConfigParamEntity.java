/*
 * Collects the parameters chosen during configuration, such as country code, output type, voltage
 * level, grid frequency, GPS coordinates, several flags, grid voltage, a time with its timezone
 * and a list of integer PV entries, and hands them back unchanged through getters. Grouped setters
 * such as setElecData, setGPSdata and setTime fill related fields in one call, and toString prints
 * every field.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigParamEntity {
    /**
     * Integer.MIN_VALUE marks a code not yet set; outputType uses the same marker, while the
     * string fields start empty rather than null.
     */
    private int countryCode = Integer.MIN_VALUE;
    private String voltageLevel = "";
    private String gridFrequency = "";
    private int outputType = Integer.MIN_VALUE;

    private String longitude = "";
    private String latitude = "";
    private boolean dumpAlarm = false;
    private boolean gpsVisible = false;
    private boolean pvLower = false;

    private String gridVoltage = "";

    /**
     * time and timezone have no marker and start at 0, and setTime writes both together so they
     * change as a pair.
     */
    private int time;
    private int timezone;

    private boolean supportOtherInverter;

    private List<Integer> pvList = new ArrayList<>();

    public void setTime(int time, int timezone) {
        this.time = time;
        this.timezone = timezone;
    }

    public int getTime() {
        return time;
    }

    public int getTimezone() {
        return timezone;
    }

    /**
     * Copies the elements into the owned list instead of keeping the argument; passing null throws
     * NullPointerException from addAll after the list is already cleared, leaving it empty.
     */
    public void setPvList(List<Integer> list) {
        pvList.clear();
        pvList.addAll(list);
    }

    /**
     * Hands out the owned list itself, so caller edits change this object.
     */
    public List<Integer> getPvList() {
        return pvList;
    }

    /**
     * Takes longitude first, then latitude; swapping the arguments silently stores each coordinate
     * in the other field.
     */
    public void setGPSdata(String longitude, String laitude) {
        this.longitude = longitude;
        this.latitude = laitude;
    }

    /**
     * The argument order is country code, output type, voltage level, then grid frequency, which
     * differs from the field declaration order; for example setElecData(1, 2, "A", "B") sets
     * outputType to 2 and voltageLevel to "A".
     */
    public void setElecData(int countryCode, int outputType, String vLevel, String gridFrequency) {
        this.countryCode = countryCode;
        this.outputType = outputType;
        this.voltageLevel = vLevel;
        this.gridFrequency = gridFrequency;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setVoltageLevel(String voltageLevel) {
        this.voltageLevel = voltageLevel;
    }

    public String getVoltageLevel() {
        return voltageLevel;
    }

    public void setGridFrequency(String gridFrequency) {
        this.gridFrequency = gridFrequency;
    }

    public String getGridFrequency() {
        return gridFrequency;
    }

    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    public int getOutputType() {
        return outputType;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setDumpAlarm(boolean dumpAlarm) {
        this.dumpAlarm = dumpAlarm;
    }

    public boolean isDumpAlarm() {
        return dumpAlarm;
    }

    public void setGpsVisible(boolean visible) {
        this.gpsVisible = visible;
    }

    public boolean isGpsVisible() {
        return gpsVisible;
    }

    public void setPvLower(boolean lower) {
        this.pvLower = lower;
    }

    public boolean isPvLower() {
        return pvLower;
    }

    public void setGridVoltage(String gridVoltage) {
        this.gridVoltage = gridVoltage;
    }

    public String getGridVoltage() {
        return gridVoltage;
    }

    public void setSupportOtherInverter(boolean supportOtherInverter){
        this.supportOtherInverter = supportOtherInverter;
    }

    public boolean isSupportOtherInverter(){
        return supportOtherInverter;
    }

    @Override
    public String toString() {
        // Quotes the string fields and prints pvList through the list's own toString, so a list
        // holding 1 and 2 appears as pvList=[1, 2].
        return "ConfigParamEntity{" +
                "countryCode=" + countryCode +
                ", voltageLevel='" + voltageLevel + '\'' +
                ", gridFrequency='" + gridFrequency + '\'' +
                ", outputType=" + outputType +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", dumpAlarm=" + dumpAlarm +
                ", gpsVisible=" + gpsVisible +
                ", pvLower=" + pvLower +
                ", gridVoltage='" + gridVoltage + '\'' +
                ", time=" + time +
                ", timezone=" + timezone +
                ", supportOtherInverter=" + supportOtherInverter +
                ", pvList=" + pvList +
                '}';
    }
}

/*
 * Holds the values gathered for a finished configuration: a config type, device readings such as
 * power, voltage and current, per-string and three-phase lists, identifiers and a list of device
 * rows. Numeric fields start at MIN_VALUE markers, lists at null and the type at UNKNOWN, which a
 * reader can compare against to tell an unset field from one that was set. The object only stores
 * what its setters receive and does no checking or conversion.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigCompleteEntity {
    public enum CONFIG {
        FUSION_HOME,
        FUSION_HOME_NETECO,
        FUSION_SOLAR,
        FUSION_SOLAR_INCLUDE,
        UNKNOWN
    }

    private CONFIG type = CONFIG.UNKNOWN;
    private int outputMode = Integer.MIN_VALUE;
    private int deviceStatus = Integer.MIN_VALUE;
    /**
     * Unlike the other numeric fields, alarmNum has no marker and starts at 0, so an unset count
     * reads the same as zero alarms.
     */
    private int alarmNum;
    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not a negative number, so
     * this marker sits just above zero rather than below it.
     */
    private float inputPower = Float.MIN_VALUE;
    private float outputPower = Float.MIN_VALUE;
    private int pvCount = Integer.MIN_VALUE;
    /**
     * The PV and three-phase list setters store the caller's list reference itself, so later
     * changes by the caller show through these getters.
     */
    private List<Float> pvVoltage = null;
    private List<Float> pvCurrent = null;
    private float voltage = Float.MIN_VALUE;
    private float current = Float.MIN_VALUE;
    private List<Float> threePhaseVoltage = null;
    private List<Float> threePhaseCurrent = null;
    private String sn = null;
    /**
     * Boxed Boolean, but it starts at false and setIsConnected takes a primitive, so isConnected
     * never unboxes null.
     */
    private Boolean connected = false;
    private String netIp = null;
    private String registrationCode = null;
    private List<DeviceInfoEntity> mDeviceInfoList = new ArrayList<>();

    public ConfigCompleteEntity() {
    }

    public int getOutputMode() {
        return outputMode;
    }

    public int getAlarmNum() {
        return alarmNum;
    }

    public void setAlarmNum(int alarmNum) {
        this.alarmNum = alarmNum;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public float getInputPower() {
        return inputPower;
    }

    public float getOutputPower() {
        return outputPower;
    }

    public List<Float> getPvVoltage() {
        return pvVoltage;
    }

    public List<Float> getPvCurrent() {
        return pvCurrent;
    }

    public List<Float> getThreePhaseVoltage() {
        return threePhaseVoltage;
    }

    public List<Float> getThreePhaseCurrent() {
        return threePhaseCurrent;
    }

    public float getVoltage() {
        return voltage;
    }

    public float getCurrent() {
        return current;
    }

    public CONFIG getConfigType() {
        return type;
    }

    public int getPvCount() {
        return pvCount;
    }

    public String getSN() {
        return sn;
    }

    public String getNetIP() {
        return netIp;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }


    public void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setInputPower(float inputPower) {
        this.inputPower = inputPower;
    }

    public void setOutputPower(float outputPower) {
        this.outputPower = outputPower;
    }

    public void setConfigType(CONFIG type) {
        this.type = type;
    }

    public void setPvCount(int pvCount) {
        this.pvCount = pvCount;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public void setCurrent(float current) {
        this.current = current;
    }

    public void setPvVoltage(List<Float> pvVoltage) {
        this.pvVoltage = pvVoltage;
    }

    public void setPvCurrent(List<Float> pvCurrent) {
        this.pvCurrent = pvCurrent;
    }

    public void setThreePhaseVoltage(List<Float> threePhaseVoltage) {
        this.threePhaseVoltage = threePhaseVoltage;
    }

    public void setThreePhaseCurrent(List<Float> threePhaseCurrent) {
        this.threePhaseCurrent = threePhaseCurrent;
    }

    public void setSN(String sn) {
        this.sn = sn;
    }

    public void setNetIP(String netIp) {
        this.netIp = netIp;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    /**
     * Clears and refills the owned list rather than keeping the argument, so later edits to the
     * argument do not reach this object; a null argument throws NullPointerException from addAll
     * after the list has already been cleared.
     */
    public void setmDeviceInfoList(List<DeviceInfoEntity> list ) {
        mDeviceInfoList.clear();
        mDeviceInfoList.addAll(list);
    }

    /**
     * Returns the owned list itself, so a caller adding or removing rows changes this object's
     * contents.
     */
    public List<DeviceInfoEntity> getmDeviceInfoList() {
        return mDeviceInfoList;
    }

    public boolean isConnected() {
        return connected;
    }
    public void setIsConnected(boolean isConnected){
        this.connected = isConnected;
    }
}

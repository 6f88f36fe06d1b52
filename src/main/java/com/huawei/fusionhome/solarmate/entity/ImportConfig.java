/*
 * Holds one imported configuration entry for a device. It covers grid standard with reference
 * voltage and frequency; time, daylight saving and zone; protection, location and address; and the
 * device's own Wi-Fi and the router Wi-Fi with their encryption modes and passwords. It also holds
 * IP and port, a result code, a file path, an input type, and the device serial, password and
 * model. Most fields are written only through setters, a few have getters, and each value is
 * stored as given with no checks. toString prints most fields under short labels for logging.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.io.Serializable;

/**
 * @description: 导入配置项实体
 */
public class ImportConfig implements Serializable{
    /**
     * MID
     */
    private int mid = 0;
    /**
     * 名称
     */
    private String name;
    /**
     * 电网标准
     */
    private String gridName;
    /**
     * 基准电压
     */
    private int voltage;
    /**
     * 基准Hz
     */
    private int frequency;
    /**
     * 时间
     */
    private long time;
    /**
     * 是否是夏令时
     */
    private int summerTime;
    /**
     * 时区
     */
    private int zone;
    /**
     * 防护
     */
    private int protect;
    /**
     * 经度
     */
    private int longitude;
    /**
     * 纬度
     */
    private int latitude;
    /**
     * 地址
     */
    private String address;
    /**
     * 自身wifi名称
     */
    private String selfWifiSsid;
    /**
     * 自身wifi加密方式
     */
    private int selfWifiSsl;
    /**
     * 自身wifi密码
     */
    private String selfWifiPsw;
    /**
     * 路由器wifi名称
     */
    private String routerWifiSsid;
    /**
     * 路由器wifi加密方式
     */
    private int routerWifiSsl;
    /**
     * 路由器wifi密码
     */
    private String routerWifiPsw;
    /**
     * IP
     */
    private String ip;
    /**
     * 端口
     */
    private int port;
    /**
     * 返回码
     */
    private int code;
    /**
     * 文件路径
     */
    private String file;
    /**
     * 输入类型
     */
    private String inputType;

    /**
     * sn, password and model have setters only and are not part of toString.
     */
    private String sn;

    private String password;

    private String model;

    /**
     * Starts at -1 rather than 0, so an entry whose index was never set differs from the first
     * position.
     */
    private int index=-1;

    /**
     * 序号
     */
    private int no = 0;


    /**
     * Number of the grid code named by gridName; looked up when the config is checked, not stored.
     */
    private int gridCode;

    /**
     * Every field is a primitive or a String, so the whole object serializes.
     */
    public String getName() {
        return name;
    }
    public String getGridName() {
        return gridName;
    }

    public int getVoltage() {
        return voltage;
    }

    public int getFrequency() {
        return frequency;
    }

    public long getTime() {
        return time;
    }

    public String getSelfWifiSsid() {
        return selfWifiSsid;
    }

    public int getSelfWifiSsl() {
        return selfWifiSsl;
    }

    public String getSelfWifiPsw() {
        return selfWifiPsw;
    }

    public String getRouterWifiSsid() {
        return routerWifiSsid;
    }

    public int getRouterWifiSsl() {
        return routerWifiSsl;
    }

    public String getRouterWifiPsw() {
        return routerWifiPsw;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getInputType() {
        return inputType;
    }

    /**
     * gridCode and gridName are separate fields; setting one never updates the other, so callers
     * must keep them consistent.
     */
    public int getGridCode() {
        return gridCode;
    }

    public void setGridCode(int gridCode) {
        this.gridCode = gridCode;
    }

    /**
     * mid starts at 0 until this is called.
     */
    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGridName(String gridName) {
        this.gridName = gridName;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setSummerTime(int summerTime) {
        this.summerTime = summerTime;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public void setProtect(int protect) {
        this.protect = protect;
    }

    /**
     * Longitude and latitude are ints, so a fractional value cannot be stored directly; whatever
     * scaling the source uses is kept as is.
     */
    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSelfWifiSsid(String selfWifiSsid) {
        this.selfWifiSsid = selfWifiSsid;
    }

    /**
     * The encryption modes of both Wi-Fi setups are raw ints; nothing here maps them to a named
     * type.
     */
    public void setSelfWifiSsl(int selfWifiSsl) {
        this.selfWifiSsl = selfWifiSsl;
    }

    public void setSelfWifiPsw(String selfWifiPsw) {
        this.selfWifiPsw = selfWifiPsw;
    }

    public void setRouterWifiSsid(String routerWifiSsid) {
        this.routerWifiSsid = routerWifiSsid;
    }

    public void setRouterWifiSsl(int routerWifiSsl) {
        this.routerWifiSsl = routerWifiSsl;
    }

    public void setRouterWifiPsw(String routerWifiPsw) {
        this.routerWifiPsw = routerWifiPsw;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    @Override
    public String toString()
    {
        // Some labels differ from the field names. voltage prints as v, frequency as hz, the Wi-Fi
        // fields use upper-case SSID/SSL/PSW, and the prefix is ImportConfigDatabaseEntity, so log
        // searches must use these labels. sn, password, model, index, enabled, mode, auto and
        // gridCode are left out.
        return "ImportConfigDatabaseEntity{" +
                "mid=" + mid +
                ", name='" + name + '\'' +
                ", gridName='" + gridName + '\'' +
                ", v=" + voltage +
                ", hz=" + frequency +
                ", time=" + time +
                ", summerTime=" + summerTime +
                ", zone=" + zone +
                ", protect=" + protect +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", address='" + address + '\'' +
                ", selfWifiSSID='" + selfWifiSsid + '\'' +
                ", selfWifiSSL=" + selfWifiSsl +
                ", selfWifiPSW='" + selfWifiPsw + '\'' +
                ", routerWifiSSID='" + routerWifiSsid + '\'' +
                ", routerWifiSSL=" + routerWifiSsl +
                ", routerWifiPSW='" + routerWifiPsw + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", code=" + code +
                ", file='" + file + '\'' +
                ", inputType='" + inputType + '\'' +
                ", no=" + no +
                '}';
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * enabled, mode and auto are declared late in the class and have setters only; none of them
     * appears in toString.
     */
    private boolean enabled;//是否选中

    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Assigns the auto field declared just below; Java allows a field to be used before its
     * declaration inside a class body.
     */
    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    private boolean auto;
}

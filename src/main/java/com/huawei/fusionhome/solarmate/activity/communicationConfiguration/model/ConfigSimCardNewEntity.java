/*
 * Holds SIM card and mobile network settings as plain mutable fields, each with a getter and
 * setter and no logic between them. The mode, mask and signal fields start at Integer.MIN_VALUE
 * and the text fields start as empty strings. An instance that was never filled therefore returns
 * those defaults rather than 0 or null. The PIN status and remaining-attempt fields are the
 * exception: they start at 0, so a real 0 from the device cannot be told apart from an unset
 * value.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model;

public class ConfigSimCardNewEntity {
    // 读取pin码状态
    private int readSimCardStatus;
    // 是否显示pin码状态
    private boolean isShowPinNum = false;
    /**
     * Both flags start false and change only through setShowNetworkMode and setShowApnworkMode.
     */
    private boolean isShowNetworkMode = false;
    private boolean isShowApnworkMode = false;
    // 剩余pin码输入次数
    private int readPINInputTimes;
    /**
     * Integer.MIN_VALUE here and on the other mode and mask fields marks a value not yet set, so a
     * stored value of 0 stays distinct from the default; compare against Integer.MIN_VALUE rather
     * than 0 to test whether a setter has run.
     */
    private int net_Mode = Integer.MIN_VALUE;
    private int apnModeMask = Integer.MIN_VALUE;
    private int apn_Mode = Integer.MIN_VALUE;

    /**
     * The empty-string defaults mean these getters return "" rather than null until a setter
     * stores something else, and the setters accept null without a check.
     */
    private String simPoint = "";
    private String simNum = "";
    private String simAccount = "";
    private String simPwd = "";

    private int netModeMask = Integer.MIN_VALUE;

    /**
     * Uses the same Integer.MIN_VALUE sentinel that CommunicationConfigPresenterImpl hands to its
     * view when its signal-strength read fails.
     */
    private int strength4G = Integer.MIN_VALUE;

    /**
     * Like the other strings, serverIP starts as "" rather than null.
     */
    private String serverIP = "";

    public int getStrength4G() {
        return strength4G;
    }

    public void setStrength4G(int strength4G) {
        this.strength4G = strength4G;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public int getNet_Mode() {
        return net_Mode;
    }

    public void setNet_Mode(int net_Mode) {
        this.net_Mode = net_Mode;
    }

    public int getApnModeMask() {
        return apnModeMask;
    }

    public void setApnModeMask(int apnModeMask) {
        this.apnModeMask = apnModeMask;
    }

    public int getApn_Mode() {
        return apn_Mode;
    }

    public void setApn_Mode(int apn_Mode) {
        this.apn_Mode = apn_Mode;
    }

    public String getSimPoint() {
        return simPoint;
    }

    public void setSimPoint(String simPoint) {
        this.simPoint = simPoint;
    }

    public String getSimNum() {
        return simNum;
    }

    public void setSimNum(String simNum) {
        this.simNum = simNum;
    }

    public String getSimAccount() {
        return simAccount;
    }

    public void setSimAccount(String simAccount) {
        this.simAccount = simAccount;
    }

    public String getSimPwd() {
        return simPwd;
    }

    public void setSimPwd(String simPwd) {
        this.simPwd = simPwd;
    }

    public int getNetModeMask() {
        return netModeMask;
    }

    public void setNetModeMask(int netModeMask) {
        this.netModeMask = netModeMask;
    }

    public int getReadPINInputTimes() {
        return readPINInputTimes;
    }

    public void setReadPINInputTimes(int readPINInputTimes) {
        this.readPINInputTimes = readPINInputTimes;
    }

    public boolean isShowPinNum() {
        return isShowPinNum;
    }

    /**
     * The parameter name differs from the field, so the plain assignment writes the field without
     * a this qualifier; the other two flag setters follow the same pattern.
     */
    public void setShowPinNum(boolean showPinNum) {
        isShowPinNum = showPinNum;
    }

    public int getReadSimCardStatus() {
        return readSimCardStatus;
    }

    public void setReadSimCardStatus(int readSimCardStatus) {
        this.readSimCardStatus = readSimCardStatus;
    }

    public boolean isShowNetworkMode() {
        return isShowNetworkMode;
    }

    public void setShowNetworkMode(boolean showNetworkMode) {
        isShowNetworkMode = showNetworkMode;
    }

    public boolean isShowApnworkMode() {
        return isShowApnworkMode;
    }

    public void setShowApnworkMode(boolean showApnworkMode) {
        isShowApnworkMode = showApnworkMode;
    }


}

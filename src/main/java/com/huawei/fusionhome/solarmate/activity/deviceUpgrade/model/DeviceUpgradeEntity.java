/*
 * Carries the version strings and visibility flags that DeviceUpgradePresenterImpl fills in and
 * passes to the view through setBasicVersion. Each presenter creates one instance and updates it
 * in place, so the view receives the same object on every query.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade.model;

/**
 * <pre>
 *  @desc          : 版本升级实体模型
 * </pre>
 */

public class DeviceUpgradeEntity {
    /**
     * True when RegisterReader.isSearchable reported true; the presenter then puts a tip text in
     * optVersion instead of a version code.
     */
    private boolean isSearch;
    /**
     * Visibility flags default to false and are only ever set true by the presenter, so a section
     * once shown stays shown for that entity.
     */
    private boolean isShowBattery;
    private boolean isShowBackup;
    private boolean isShowPLC;
    private boolean isShowOPT;
    /**
     * Version fields start as empty strings, so a component whose registers were not read shows
     * blank text rather than null.
     */
    private String dcdcVersion = "";
    private String bmsVersion = "";
    private String plcVersion = "";
    /**
     * Holds one common optimizer version, the marker VersionCodeUnLike when the optimizers differ,
     * or the search tip text.
     */
    private String optVersion = "";
    private String inverterVersion = "";
    private String backupVersion = "";

    public DeviceUpgradeEntity() {
    }

    public String getInverterVersion() {
        return inverterVersion;
    }

    public void setInverterVersion(String inverterVersion) {
        this.inverterVersion = inverterVersion;
    }

    public boolean isShowBattery() {
        return isShowBattery;
    }

    public void setShowBattery(boolean showBattery) {
        isShowBattery = showBattery;
    }

    public boolean isShowBackup() {
        return isShowBackup;
    }

    public void setShowBackup(boolean showBackup) {
        isShowBackup = showBackup;
    }

    public boolean isShowPLC() {
        return isShowPLC;
    }

    public void setShowPLC(boolean showPLC) {
        isShowPLC = showPLC;
    }

    public boolean isShowOPT() {
        return isShowOPT;
    }

    public void setShowOPT(boolean showOPT) {
        isShowOPT = showOPT;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public void setSearch(boolean search) {
        isSearch = search;
    }

    public String getOptVersion() {
        return optVersion;
    }

    public void setOptVersion(String optVersion) {
        this.optVersion = optVersion;
    }

    public String getDcdcVersion() {
        return dcdcVersion;
    }

    public void setDcdcVersion(String dcdcVersion) {
        this.dcdcVersion = dcdcVersion;
    }

    public String getBmsVersion() {
        return bmsVersion;
    }

    public void setBmsVersion(String bmsVersion) {
        this.bmsVersion = bmsVersion;
    }

    public String getPlcVersion() {
        return plcVersion;
    }

    public void setPlcVersion(String plcVersion) {
        this.plcVersion = plcVersion;
    }

    public void setBackupVersion(String backupVersion) {
        this.backupVersion = backupVersion;
    }

    public String getBackupVersion() {
        return backupVersion;
    }
}

/*
 * Callbacks through which the dashboard presenter hands each read or write result to the screen.
 * Most reads deliver an OperatingTableEntity, while the three writes deliver only a success flag.
 * One method goes the other way: it takes a version string and returns a boolean to its caller.
 */
package com.huawei.fusionhome.solarmate.activity;

/**
 * View side of the installer dashboard: OperatingTanlePresenterImp reports each read or write here.
 */
public interface OperatingTableInterface {
    void readInverterVersionAndDcdcVersionNumResult(OperatingTableEntity operatingTableEntity);

    void readTimeAndTimeZoneResult(OperatingTableEntity operatingTableEntity);

    void display4GIcon(OperatingTableEntity operatingTableEntity);

    void displayWifiIcon(OperatingTableEntity operatingTableEntity);

    void displayFEDongleIcon(OperatingTableEntity operatingTableEntity);

    void displayNetWorkManagementStatusIcon(OperatingTableEntity operatingTableEntity);

    void readIsDeviceExistInfoResult(OperatingTableEntity operatingTableEntity);

    /**
     * The count comes as a plain int rather than inside an entity.
     */
    void readNeighborNetworkNumResult(int neighborNetworkNum);

    void readRemoteAlarmResult(OperatingTableEntity operatingTableEntity);

    void readInverterVersionResult(OperatingTableEntity operatingTableEntity);

    void readDcdcVersionResult(OperatingTableEntity operatingTableEntity);

    void readFirstPowerIdengtifyResult(OperatingTableEntity operatingTableEntity);

    /**
     * The flag reports whether the time-zone write succeeded; writes pass back no entity.
     */
    void sendTimeZoneResult(boolean success);

    void sendTimeResult(boolean success);

    void readPLCFrequencyChannelResult(OperatingTableEntity operatingTableEntity);

    void sendPlcFrequencyChannelResult(boolean success);

    void readPLCAndOptInfoResult(OperatingTableEntity operatingTableEntity);

    void onReadChangeFlow(OperatingTableEntity operatingTableEntity);

    /**
     * This is the only member that returns a value: the implementing screen answers with a boolean
     * for the given version string.
     */
    boolean getOptVersionAndJudgeupgrade(String curOptVersionNum);

    void needOptUpgrade(String optVersionStr);

    /**
     * This callback takes no argument, so the call itself is the whole message.
     */
    void readFeatureFileDataBack();
}

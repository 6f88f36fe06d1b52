/*
 * Commands of the installer dashboard: one setter for an OperatingTableEntity, reads that take no
 * argument, and writes that take the values to send. Each result is reported through
 * OperatingTableInterface.
 */
package com.huawei.fusionhome.solarmate.activity;

/**
 * Reads and writes of the installer dashboard; results go back to OperatingTableInterface.
 */
public interface OperatingTablePresenter {
    void setOperatingTableEntity(OperatingTableEntity operatingTableEntity);

    void read4GInitInfo();

    void readWifiInitInfo();

    void readFEDongleInitInfo();

    void readNetWorkManagementStatus();

    void readIsDeviceExistInfo();

    void readSystemTimeAndTimeZone();

    void readNeighborNetworkNum();

    void readInverterVersion();

    void readDcdcVersion();

    void readFirstPowerIdengtify();

    void readChangeFlow();

    void readFeatureFile();

    void readPLCAndOptInfo();

    /**
     * Both values are ints, and the time-zone write sends the system time along with the zone.
     */
    void sendPhoneTimeZone(int systemTimeZone, int systemTime);

    void sendPhoneTime(int systemTime);

    void readPLCFrequencyChannel();

    void sendPlcFrequencyChannel(int channel);

    void sendDelayedUpgradeValue();
}

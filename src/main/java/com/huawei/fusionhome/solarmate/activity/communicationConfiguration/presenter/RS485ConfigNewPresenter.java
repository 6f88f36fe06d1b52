/*
 * Declares the RS485 port operations: reading and writing its settings as a baud rate, stop-bit
 * and parity indexes, plus a mode or interface format.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

/**
 * Configuration RS485
 *
 */
public interface RS485ConfigNewPresenter {
    void readRS485Info();

    void writeRS485Info(int baudRate, int stopBitIndex, int parityIndex, int mode);

    void writeRS485GeneralInfo(int baudRate, int stopBitIndex, int parityIndex, int interfaceFormat);

    void readRS485GeneralInfo();
}

/*
 * Declares the SIM card calls: PIN check status, remaining PIN attempts, dongle info, sendData and
 * writeModel.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

public interface ConfigSimCardNewPresenter {

    void readPINCheckStatus();

    void readPINInputTimes();

    void readDongleInfo();

    void sendData(int testCode, String dataValue, int simplexContent);

    void writeModel(int testCode, int simplexContent);

}

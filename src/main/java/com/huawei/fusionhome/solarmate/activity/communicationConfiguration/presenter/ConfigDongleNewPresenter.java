/*
 * Declares reads of a status register and of a caller-chosen address register, plus two
 * single-register writes.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

public interface ConfigDongleNewPresenter {

    void readDongleIsAuto();

    void readAddress(int address, int unsignedShort);

    void writeValues(int testCode, int dataValue, int simplexContent);

    void writeAddressValues(int testCode, int dataValue, int simplexContent);
}

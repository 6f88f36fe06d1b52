/*
 * Declares nine void operations that take only primitive arguments or none, so none returns a
 * result directly.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.presenter;

public interface DeviceListPresenter {
    void readOptData();

    void readInOrOut();

    void getData();

    void writeOpt();

    void writeAmmeterFail();

    void writeOffGridModo(int mode);

    void addBackup();

    void writeDbInfo(int model, boolean highPowerUserMeter, int impact, int range, boolean isSupportDb);

    void writeCnInfo(int model);
}

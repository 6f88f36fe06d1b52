/*
 * Declares fifteen void operations: only readData receives a ConfigParamView, and four take a List
 * of OtherInverter, so results reach callers through that view or other channels.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.presenter;

import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ConfigParamEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.OtherInverter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ConfigParamView;

import java.util.List;

public interface ConfigParamPresenter {
    void readData(ConfigParamView configParamView);

    /**
     * The two writeConfigParamData overloads differ only in the extra list of other inverters.
     */
    void writeConfigParamData(ConfigParamEntity configParamEntity, List<OtherInverter> otherInverters);

    void writeConfigParamData(ConfigParamEntity configParamEntity);

    void enableParallelMaintenance(int setPower);

    void disableParallelMaintenance(boolean needSetParallel);

    void checkInverterList(List<OtherInverter> otherInverters);

    void sendInverterListDevice(List<OtherInverter> otherInverters);

    void stopSearch();

    void checkDongelSilence(boolean needSetSilence);

    void readAbnormalData();

    void writeTimeZone(int timeZone);

    void readGPSlonlat();

    void writeLandingUnable();

    void send2B(List<OtherInverter> mOtherInverters);

    void stopResponseInverterList();
}

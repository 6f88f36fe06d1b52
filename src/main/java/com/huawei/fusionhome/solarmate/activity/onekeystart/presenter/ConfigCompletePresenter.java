/*
 * Contract implemented by ConfigCompletePresentImpl: two reads that report to a
 * ConfigCompleteView, plus one argument-free write.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.presenter;

import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ConfigCompleteView;

public interface ConfigCompletePresenter {
    void readAdministratorAddress(ConfigCompleteView configCompleteView);

    void readConfigData(ConfigCompleteView configCompleteView);

    void writeFirstPowerOn();
}

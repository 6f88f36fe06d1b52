/*
 * Callback contract with two methods, each handing a ConfigCompleteEntity to the screen that
 * implements it.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view;

import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ConfigCompleteEntity;

public interface ConfigCompleteView {
    void onReadConfigResult(ConfigCompleteEntity configCompleteEntity);
    void onReadAdministratorAddress(ConfigCompleteEntity configCompleteEntity);
}

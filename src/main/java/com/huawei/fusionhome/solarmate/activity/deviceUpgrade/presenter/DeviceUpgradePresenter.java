/*
 * Declares the single entry point a view uses to request device versions through its listener.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade.presenter;

import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.view.IDeviceViewListener;

/**
 * <pre>
 *  @desc          : 版本升级接口
 * </pre>
 */

public interface DeviceUpgradePresenter {
    void getVersion(IDeviceViewListener iDeviceViewListener);
}

/*
 * Presenter contract whose single method starts the initial device status read.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.presenter;

/**
 * 设备状态Presenter
 */
public interface DeviceStatusPresenter
{
    void readDataInit();
}

/*
 * Declares what a device-info fragment must provide: reload its data, and start or stop its
 * refresh timer.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.view;

import android.support.v4.app.Fragment;

public abstract class DeviceInfoBaseFragment extends Fragment {
    /**
     * 刷新数据
     */
    public abstract void readDataInit();

    /**
     * 启动计时器
     */
    public abstract void startTimer();

    /**
     * 停止计数器
     */
    public abstract void stopTimer();
}

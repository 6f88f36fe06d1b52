/*
 * Abstract callback, tied to an Android Handler through its base class, that reports a status code
 * and a list of DeviceInfo entries.
 */
package com.huawei.device.info;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

import java.util.List;

public abstract class DeviceCallback extends HandlerWrapper {

    public DeviceCallback(Handler handler) {
        super(handler);
    }

    public abstract void onStatus(int status);

    public abstract void onLoaded(List<DeviceInfo> list);
}

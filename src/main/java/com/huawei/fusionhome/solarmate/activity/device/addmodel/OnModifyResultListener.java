/*
 * Callback that reports whether a modify step succeeded, plus a message.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

/**
 * 功能：定义一个结果返回接口
 */
public interface OnModifyResultListener {
    void onModifyResult(boolean success, String msg);
}

/*
 * Receives request events: before sending, on success, or on error.
 */
package com.huawei.fusionhome.solarmate.activity.start;

public interface RequestCallBack {
    void requestSuc(String sucStr);
    void requestError(String errorStr);
    void requestBefore();

}

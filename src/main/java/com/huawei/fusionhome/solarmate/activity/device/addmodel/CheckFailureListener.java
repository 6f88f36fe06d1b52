/*
 * Called when the user quits the fast-shutdown self-test or its timeout dialog.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

/**
 * @description:快关自检失败回调
 */
interface CheckFailureListener {
    void onFailure();


}

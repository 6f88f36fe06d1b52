/*
 * Keeps three views for a switch's on, off and waiting looks, so that the setters show exactly one
 * of them at a time. The constructor rejects a null view. Each setter makes one view VISIBLE and
 * the other two GONE. onClick reads the switch state back from visibility alone.
 */
package com.huawei.fusionhome.solarmate.activity.wifi.quickshutdown;

import android.view.View;

public class SwitchUtils {

    public static final int TAG_CLICK_WHEN_ENABLE = 0;
    public static final int TAG_CLICK_WHEN_DISENABLE = 1;
    public static final int TAG_CLICK_WHEN_WAITENABLE = 2;
    public static final int TAG_CLICK_ERR = 3;
    private View mEnable;
    private View mDisable;
    private View mWaiting;

    SwitchUtils(View enable, View disable, View waiting) {
        if (enable == null || disable == null || waiting == null) {
            throw new IllegalArgumentException("Switch utils has error status!");
        }
        this.mEnable = enable;
        this.mDisable = disable;
        this.mWaiting = waiting;
    }

    /**
     * 设置为等待状态
     */

    public void waiting() {
        mWaiting.setVisibility(View.VISIBLE);
        mDisable.setVisibility(View.GONE);
        mEnable.setVisibility(View.GONE);
    }

    /**
     * 设置为关闭状态
     */
    public void disEnable() {
        mDisable.setVisibility(View.VISIBLE);
        mEnable.setVisibility(View.GONE);
        mWaiting.setVisibility((View.GONE));
    }

    /**
     * 设置为开启状态
     */
    public void enable() {
        mEnable.setVisibility(View.VISIBLE);
        mDisable.setVisibility(View.GONE);
        mWaiting.setVisibility((View.GONE));
    }

    /**
     * Checks visibility in the order enable, disable, waiting, so if several views were made
     * visible from outside, the first in that order wins. If none is VISIBLE, it returns
     * TAG_CLICK_ERR.
     */
    public int onClick() {
        if (mEnable.getVisibility() == View.VISIBLE) {

            return TAG_CLICK_WHEN_ENABLE;
        } else if (mDisable.getVisibility() == View.VISIBLE) {

            return TAG_CLICK_WHEN_DISENABLE;
        } else if (mWaiting.getVisibility() == View.VISIBLE) {

            return TAG_CLICK_WHEN_WAITENABLE;
        }
        return TAG_CLICK_ERR;

    }
}

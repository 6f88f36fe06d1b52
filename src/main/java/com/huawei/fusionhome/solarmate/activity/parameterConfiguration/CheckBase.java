/*
 * Abstract base for asynchronous checks: a subclass gets the activity, inspects a signal id and
 * reports through Result whether to proceed.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.app.Activity;

public abstract class CheckBase {
    public Activity mContext;

    public CheckBase(Activity context) {
        this.mContext = context;
    }

    public abstract void doCheck(int sigId, Result result);

    public interface Result {
        void onCheckResult(boolean allowed);
    }

}

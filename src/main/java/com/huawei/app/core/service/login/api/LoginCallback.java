/*
 * Declares how a login-service call reports back: success with a status value, or failure with an
 * error code and password status.
 */
package com.huawei.app.core.service.login.api;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

/**
 * login callback items.
 */
public abstract class LoginCallback extends HandlerWrapper {
    public abstract void onSuccess(int result);

    public abstract void onFailureDetail(int result, int passwordStatus);

    protected LoginCallback(Handler handler)
    {
        super(handler);
    }
}

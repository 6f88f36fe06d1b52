/*
 * Base login client that holds the handler for reply callbacks and an error code; its login and
 * changePassword return 0 without sending anything.
 */
package com.huawei.app.core.service.login.api;

import android.os.Handler;

/**
 * Login verification
 */
public class LoginClient {
    private Handler handler;
    private int errorCode;

    public LoginClient(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int login(String username, String password, LoginCallback callback) {
        return 0;
    }

    public int changePassword(String username, String oldPassword, String newPassword, LoginCallback callback) {
        return 0;
    }
}

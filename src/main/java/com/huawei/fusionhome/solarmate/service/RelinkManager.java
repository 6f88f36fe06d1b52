/*
 * Re-authenticates with the device from stored credentials and reports the outcome to a progress
 * listener. startRelink records the relink flag and posts startLogin to the info request handler.
 * startLogin picks a password by account role and calls LoginManager, whose callback is built on
 * that same handler. Success and failure both reach the listener through tasks posted to
 * scheduler.
 */
package com.huawei.fusionhome.solarmate.service;

import android.content.Context;

import com.huawei.app.core.service.login.api.LoginCallback;
import com.huawei.app.core.service.login.api.LoginManager;
import com.huawei.app.config.AppConfig;
import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.link.socket.SocketHolder;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

public class RelinkManager {
    private final CallbackDispatcher.ProgressListener callback;

    public CallbackDispatcher scheduler = new CallbackDispatcher();

    // 本次登陆是否是断链请求
    private boolean relinking = false;

    public RelinkManager(Context c,
                         SocketHolder holder,
                         CallbackDispatcher.ProgressListener callback) {
        this.callback = callback;
    }

    public void startRelink(boolean isReLink) {
        relinking = isReLink;
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                RelinkManager.this.startLogin();
            }
        });
    }

    /**
     * 鉴权请求信息。
     */
    private void startLogin() {
        Logger2.debug("AuthChallengeLogin", "Relink startLogin");
        String userName = PreferencesUtils.getInstance().getString("USER_NAME");
        // The device name is the default password, and "installer" in any case also gets it;
        // "user" gets the device version instead, so "USER" logs in with getDeviceVersion().
        String password = DeviceConfig.getDeviceName();

        AppConfig.setUserName(userName);

        if ("installer".equalsIgnoreCase(userName)) {
            password = DeviceConfig.getDeviceName();
        } else if ("user".equalsIgnoreCase(userName)) {
            password = DeviceConfig.getDeviceVersion();
        }

        LoginManager.getInstance().login(userName, password, new LoginCallback(InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler()) {
            @Override
            public void onSuccess(int result) {
                // Stores the login result code, sets the secure flag and notifies the listener;
                // allow_reconnect is written only after notifySuccess has posted its task.
                PreferencesUtils.getInstance().putInt2("IS_DEFAULT_PSW", result);
                // 改变鉴权状态
                DeviceConfig.setSecureFlag(true);
                Logger2.debug("AuthChallengeLogin", "The Two Challenges is all Completed Successfully!");

                notifySuccess();

                PreferencesUtils.getInstance().putBoolean2("allow_reconnect", Boolean.TRUE);
            }

            @Override
            public void onFailureDetail(int responseCode, int resultCode) {
                // Failures reach the listener through onProgress with the response and result
                // codes, never through onFinish.
                notifyFailure(responseCode, resultCode);

                Logger2.error("AuthChallengeLogin", "The Two Challenges is fail, " + responseCode + resultCode);
            }
        });
    }

    private void notifySuccess() {
        // Wraps onFinish in a task on scheduler, so the listener is invoked through the dispatcher
        // rather than directly from the login callback.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callback.onFinish();
            }
        };

        this.scheduler.post(task);
    }

    private void notifyFailure(final int responseCode, final int resultCode) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callback.onProgress(responseCode, resultCode);
            }
        };

        this.scheduler.post(task);
    }
}

package com.huawei.app.core.service.alarm.provider;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Owns the one background thread on which alarm and login replies are handled. The thread is
 * started together with the singleton, so getHandler never returns null.
 */
public class AlarmHandlerProvider {
    private static AlarmHandlerProvider instance = null;

    private HandlerThread thread;
    private Handler handler;

    private AlarmHandlerProvider() {
        thread = new HandlerThread("alarm");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized AlarmHandlerProvider getInstance() {
        if (instance == null) {
            instance = new AlarmHandlerProvider();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}

/*
 * Wraps an Android Handler so callers can post runnables without checking it; with a null handler,
 * post does nothing.
 */
package com.huawei.base;

import android.os.Handler;

public class HandlerWrapper {
    private Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    public Handler getWrappedHandler() {
        return handler;
    }

    public void post(Runnable runnable) {
        if (getWrappedHandler() == null) {
            return;
        }
        handler.post(runnable);
    }
}

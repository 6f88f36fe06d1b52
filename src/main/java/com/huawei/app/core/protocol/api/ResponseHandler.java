/*
 * Callback for protocol replies, built on an Android Handler through HandlerWrapper; onResponse
 * gets a result code and the reply bytes.
 */
package com.huawei.app.core.protocol.api;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

/**
 * handle response item.
 */
public abstract class ResponseHandler extends HandlerWrapper {
    public ResponseHandler(Handler handler) {
        super(handler);
    }
    public abstract void onResponse(int code, byte[] data);
}

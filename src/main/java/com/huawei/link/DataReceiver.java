/*
 * Receives byte chunks that StreamIo posts through it from its read thread.
 */
package com.huawei.link;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

public abstract class DataReceiver extends HandlerWrapper {

    public DataReceiver(Handler anotherHandler) {
        super(anotherHandler);
    }

    public abstract void onReceive(byte[] data);
}

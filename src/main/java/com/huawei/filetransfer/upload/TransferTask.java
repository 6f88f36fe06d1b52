/*
 * Base for a single-file transfer: deliver supplies the transport, start runs it with a callback,
 * and cancel stops it.
 */
package com.huawei.filetransfer.upload;

import android.os.Handler;

public abstract class TransferTask {

    protected Handler handler;

    public TransferTask(Handler handler) {
        this.handler = handler;
    }

    public abstract int start(FileInfo fileInfo, FileCallback listener);

    public abstract int cancel();

    public abstract void deliver(Object transport);
}

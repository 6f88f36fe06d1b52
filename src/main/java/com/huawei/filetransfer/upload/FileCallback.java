package com.huawei.filetransfer.upload;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

/**
 * Per-file outcome. FileListUploader stores most failure codes as the item's error code.
 */
public abstract class FileCallback extends HandlerWrapper {

    public FileCallback(Handler handler) {
        super(handler);
    }

    public abstract void onSuccess(byte[] data);

    public abstract void onFailure(int errCode);

    public abstract void onProgress(int progress, int completed, int total);
}

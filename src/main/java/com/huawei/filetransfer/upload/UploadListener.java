/*
 * Receives overall list progress, the final per-file items, or a stopping error code, each posted
 * through the listener's own post.
 */
package com.huawei.filetransfer.upload;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

import java.util.List;

public abstract class UploadListener extends HandlerWrapper {

    public UploadListener(Handler handler) {
        super(handler);
    }

    public abstract int onProgress(int progress);

    public abstract int onComplete(List<FileItem> items);

    public abstract int onError(int errCode);
}

/*
 * Base class for download listeners. DownloadTask calls postSuccess, postError and postProgress,
 * and each wraps the matching abstract onSuccess, onError or onProgress in a Runnable. That
 * Runnable is handed to post of HandlerWrapper, which is built over the Handler given to the
 * constructor.
 */
package com.huawei.app.download.base;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;
import com.huawei.util.log.Logger2;

public abstract class DownloadCallback extends HandlerWrapper {

    public DownloadCallback(Handler handler) {
        super(handler);
    }


    /**
     * 文件下载成功
     */
    public void postSuccess() {
        Logger2.info("", "FileDownload procOnSuccess");
        post(new Runnable() {
            @Override
            public void run() {
                onSuccess();
            }
        });
    }

    public abstract void onSuccess();

    /**
     * 投递下载失败回调
     *
     * @param errCode 错误码
     * @param userData 附加错误码
     */
    public void postError(final int errCode, final int userData) {
        // Both codes are logged in hexadecimal, e.g. errCode 255 and userData 0 show as 0xff-0x0.
        Logger2.debug("", String.format("FileDownload procOnError:0x%x-0x%x", errCode, userData));
        // The parameters are final so the anonymous Runnable can capture them.
        post(new Runnable() {
            @Override
            public void run() {
                onError(errCode, userData);
            }
        });
    }

    public abstract void onError(int errCode, int userData);

    /**
     * 投递下载进度回调
     *
     * @param progress 进度
     * @param currentSize 当前进度大小
     * @param totalSize 总大小
     */
    public void postProgress(final int progress, final int currentSize, final int totalSize) {
        // Progress is not logged here; DownloadTask.reportProgress logs it before choosing this
        // path or a direct onProgress call.
        post(new Runnable() {
            @Override
            public void run() {
                onProgress(progress, currentSize, totalSize);
            }
        });
    }

    public abstract void onProgress(int progress, int currentSize, int totalSize);
}

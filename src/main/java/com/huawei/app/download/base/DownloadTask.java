/*
 * Holds the status, file and listener that a download shares, and routes its outcome to a
 * DownloadCallback. Subclasses set fileInfo, ownerHandler and the listener, and move through
 * DownloadStatus values with setStatus. They guard entry with checkStatus and end with
 * finishSuccess or finishWithError, each of which puts the status back to IDLE before notifying
 * the listener.
 */
package com.huawei.app.download.base;

import android.os.Handler;

import com.huawei.util.log.Logger2;

public abstract class DownloadTask {

    /**
     * 下载状态
     */
    public enum DownloadStatus {
        /**
         * Idle status of downloads.
         */
        IDLE,
        /**
         * 开始下载状态
         */

        START,
        /**
         * 发送数据状态
         */

        SEND_DATA,
        /**
         * 检查帧状态
         */

        CHECK_FRAME,
        /**
         * 重新发送数据
         */

        RESEND_DATA,
        /**
         * 结束状态
         */

        FINISH,
        /**
         * 当前活动状态
         */

        ACTIVE
    }

    // 发送这些包的handler
    protected Handler ownerHandler = null;
    // 当前下载的文件信息
    protected FileInfo fileInfo = null;
    // 下载结果回调监听器
    private DownloadCallback listener = null;
    // 下载状态
    private DownloadStatus status = DownloadStatus.IDLE;

    /**
     * Clears the file and the listener, so a listener must be set again before any finish or
     * progress call, since those call methods on it.
     */
    protected void reset() {
        fileInfo = null;
        listener = null;
        setStatus(DownloadStatus.IDLE);
    }

    protected void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    protected void setStatus(DownloadStatus status) {
        // Logs only real transitions; setting the same status again is silent.
        if (status != this.status) {
            Logger2.debug("", "download status change: " + this.status + " to " + status);
            this.status = status;
        }
    }

    protected boolean checkStatus(DownloadStatus expected) {

        // Logs each mismatch, so a refused start shows up in the debug log.
        if (expected != status) {
            Logger2.debug("", "check download status: " + status + " != " + expected);
            return false;
        }
        return true;
    }

    protected void finishSuccess() {
        // Status returns to IDLE before the listener is notified, so a new download can pass an
        // IDLE check at once.
        setStatus(DownloadStatus.IDLE);
        this.listener.postSuccess();
    }

    /**
     * This single-argument form reports 0 as the secondary code.
     */
    protected void finishWithError(int error) {
        setStatus(DownloadStatus.IDLE);
        this.listener.postError(error, 0);
    }

    protected void finishWithError(int error, int sub) {
        setStatus(DownloadStatus.IDLE);
        this.listener.postError(error, sub);
    }

    protected void reportProgress(int progress, int currentSize, int totalSize) {

        Logger2.info("", "FileDownload procProgress:" + progress);

        // When ownerHandler is the same object as the callback's handler, progress is
        // delivered directly; otherwise it is queued through postProgress.
        if (this.ownerHandler != listener.getWrappedHandler()) {
            this.listener.postProgress(progress, currentSize, totalSize);
        } else {
            this.listener.onProgress(progress, currentSize, totalSize);
        }
    }
}

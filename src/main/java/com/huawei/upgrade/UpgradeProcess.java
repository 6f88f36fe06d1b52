/*
 * Base for an upgrade procedure tracked as a single status value that starts at IDLE. Subclasses
 * move through the Status steps with setStatus and guard each step with checkStatus. Every outcome
 * reported through succeed, fail or failTo returns the status to IDLE before the callback is
 * notified.
 */
package com.huawei.upgrade;

import android.os.Handler;

import com.huawei.util.log.Logger2;

public abstract class UpgradeProcess {
    public enum Status {
        IDLE,
        CONSULT,
        LOAD_FILE,
        ACTIVE,
        GET_ACTIVE_PROGRESS
    }
    private Status status = Status.IDLE;
    protected  UpgradeCallback callback;
    protected Handler handler;

    /**
     * Logs only actual transitions; setting the current status again does nothing.
     */
    protected void setStatus(Status s) {
        if (s != status) {
            Logger2.debug("","Upgrade status change: " + status + " to " + s);
            status = s;
        }
    }

    protected boolean checkStatus(Status current) {
        if (current != status) {
            Logger2.debug("","check Upgrade status: " + status + " != " + current);
            return false;
        }
        return true;
    }

    protected void succeed(int type) {
        setStatus(Status.IDLE);
        if(callback!=null){
            callback.dispatchSuccess(type);
        }
    }

    protected void fail(int errorCode) {
        setStatus(Status.IDLE);
        if(callback!=null){
            callback.dispatchError(errorCode);
        }
    }

    /**
     * Reports to the given callback instead of the field, with no null check, so cb must be
     * non-null.
     */
    protected void failTo(int errorCode, UpgradeCallback cb) {
        setStatus(Status.IDLE);
        cb.dispatchError(errorCode);
    }

    /**
     * Leaves the status unchanged, unlike succeed and fail.
     */
    protected void reportProgress(UpgradeCallback.Progress progress){
        if(callback!=null){
            callback.dispatchProgress(progress);
        }
    }
}

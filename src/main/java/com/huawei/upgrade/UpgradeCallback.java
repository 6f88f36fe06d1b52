/*
 * Turns upgrade outcomes into calls on the abstract onSuccess, onProgress and onError methods.
 * Each call is wrapped in a Runnable and handed to the inherited post, so it runs through the
 * Handler supplied at construction rather than directly in the caller. Subclasses implement the
 * three methods, and upgrade code calls the dispatch methods.
 */
package com.huawei.upgrade;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;
import com.huawei.util.log.Logger2;

/**
 * Upgrade interface callback methods
 */
public  abstract class UpgradeCallback extends HandlerWrapper{
    public UpgradeCallback(Handler handler) {
        super(handler);
    }

    /**
     * Called when upgrade succeed
     */
    public abstract void onSuccess(int code);

    /**
     * Progress report
     */
    public abstract void onProgress(Progress progress);

    /**
     * Operations on a failure or error
     */
    public abstract void onError(int errorCode);


    public void dispatchSuccess(final int code){
        Logger2.info("","Upgrade procOnSuccess");
        post(new Runnable() {
            @Override
            public void run() {
                onSuccess(code);
            }
        });
    }

    public void dispatchError(final int code){
        // The code is logged in hex, e.g. 255 logs as 0xff.
        Logger2.debug("",String.format("Upgrade procOnError:0x%x",code));
        post(new Runnable() {
            @Override
            public void run() {
                onError(code);
            }
        });
    }

    public void dispatchProgress(final Progress progress){
        // Reads percent before posting, so progress must not be null.
        Logger2.info("","Upgrade procProgress:"+progress.percent);
        post(new Runnable() {
            @Override
            public void run() {
                onProgress(progress);
            }
        });
    }


    //The upgrade process progress structure
    public static class Progress {
        public int max;
        public int percent;
        public int current = 0;
        public int elapsed;//耗时
        public int total;

        /**
         * Argument order differs from field order: max, percent, current, total, elapsed.
         */
        public Progress(int max, int percent,int current,int total,int elapsed) {
            this.current = current;
            this.total = total;
            this.elapsed = elapsed;
            this.max = max;
            this.percent = percent;
        }
    }

}

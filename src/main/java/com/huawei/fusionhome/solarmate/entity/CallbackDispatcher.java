/*
 * Hands results to listeners by posting them to the application's shared Handler, so callbacks run
 * on that handler's looper thread rather than on the caller's. The value and map listeners are set
 * separately, and each one is only read when its posted task runs.
 */
package com.huawei.fusionhome.solarmate.entity;

import android.os.Handler;

import com.huawei.fusionhome.solarmate.common.SolarApplication;

import java.util.AbstractMap;

public class CallbackDispatcher {
    private Handler handler;
    private ValueListener valueListener;
    private MapListener mapListener;

    /**
     * The handler is fetched once, so SolarApplication.getInstance() must already return a live
     * instance when a dispatcher is built.
     */
    public CallbackDispatcher() {
        handler = SolarApplication.getInstance().getHandler();
    }

    public void setValueListener(ValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setMapListener(MapListener valueListener) {
        this.mapListener = valueListener;
    }

    /**
     * mapListener is read when the task runs, not when it is posted, so a listener swapped in
     * between is the one called; if it is null at that moment, the NullPointerException is thrown
     * on the handler thread.
     */
    public void dispatchMap(final AbstractMap<Integer, RegisterResult> map) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mapListener.onMap(map);
            }
        });
    }

    /**
     * Same deferred read as dispatchMap, applied to valueListener.
     */
    public void dispatchValue(final RegisterResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                valueListener.onValue(result);
            }
        });
    }

    /**
     * Runs an arbitrary task on the same handler, so it is ordered with the dispatched callbacks.
     */
    public void post(Runnable task) {
        handler.post(task);
    }

    public interface ValueListener {
        void onValue(RegisterResult values);
    }

    public interface MapListener {
        void onMap(AbstractMap<Integer, RegisterResult> values);
    }

    public interface ProgressListener {
        void onProgress(int current, int total);

        void onFinish();
    }

    public interface ErrorListener {
        void onError(int errorCode);

        void onCancel();
    }
}

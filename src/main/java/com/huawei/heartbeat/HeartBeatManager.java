/*
 * Runs a periodic heartbeat on its own HandlerThread. The single lazily created instance owns that
 * thread. start() installs a HeartBeatTask, and startHeartBeat() begins a loop that sends once
 * every interval ms. Task, interval and the timeout counter are changed only by runnables posted
 * to that handler, so they take effect in the order the calls were made. Each send reports back
 * through handleResult, which counts consecutive non-zero results and, on the third, reports a
 * heartbeat timeout to LinkMonitor and stops the loop. start() alone sends nothing until
 * startHeartBeat() is called.
 */
package com.huawei.heartbeat;

import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.util.log.Logger2;

/**
 * 心跳task
 */
public class HeartBeatManager {

    private static final String TAG = "HeartBeatManager";

    /**
     * 实例
     */
    static volatile HeartBeatManager instance;

    /**
     * 线程
     */
    private HandlerThread thread;

    /**
     * 线程
     */
    private Handler handler;

    /**
     * 超时次数
     */
    private int timeoutCount;

    /**
     * 定时器任务的间隔
     */
    int interval;

    /**
     * 定时器
     */
    HeartBeatTask task;

    /**
     * 定时器附属
     */
    private HeartBeatTask pendingTask;

    /**
     * 等待间隔
     */
    private int pendingInterval;

    /**
     * 定时runnable
     */
    Runnable heartBeatRunnable = new Runnable() {
        // Sends once and queues itself again after interval ms. The loop ends only when this
        // runnable is removed from the handler or when task is null. Because interval is read on
        // every run, a new value applies from the next cycle.
        public void run() {
            if (task != null) {
                task.send();
                handler.postDelayed(heartBeatRunnable, interval);
            }
        }
    };

    /**
     * apply runnable
     */
    Runnable applyRunnable = new Runnable() {
        // Queued after the stop posted by start(), so the old loop is already cancelled when the
        // new task and interval replace the old ones.
        public void run() {
            timeoutCount = 0;
            task = pendingTask;
            interval = pendingInterval;
        }
    };

    /**
     * getInstance
     *
     * @return instance
     */
    public static HeartBeatManager getInstance() {
        // The thread is started before the instance is published, so any caller that sees a
        // non-null instance can post to its handler.
        if (instance == null) {
            synchronized (HeartBeatManager.class) {
                if (instance == null) {
                    HeartBeatManager manager = new HeartBeatManager();
                    manager.startThread();
                    instance = manager;
                }
            }
        }
        return instance;
    }

    /**
     * 设置心跳任务
     *
     * @param task           心跳任务
     * @param interval       心跳间隔
     * @param unitIdProvider 设备地址提供者
     */
    public void start(HeartBeatTask task, int interval, HeartBeatCodeProvider unitIdProvider) {
        // The stop runnable is queued ahead of applyRunnable, which makes the cancel happen before
        // the swap.
        stop();

        //缺少重要参数
        if (task == null) {
            // The old loop is still stopped, but the task field keeps its previous value.
            Logger2.debug(TAG, "init err");
            return;
        }

        task.attach(handler, unitIdProvider);
        this.pendingTask = task;
        this.pendingInterval = interval;
        handler.post(applyRunnable);
    }

    private void startThread() {
        thread = new HandlerThread("heartBeat");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * startHeartBeat
     */
    public void startHeartBeat() {
        Logger2.info(TAG, "start send heartbeat");
        handler.post(new Runnable() {
            public void run() {
                timeoutCount = 0;
                // Removing first keeps at most one copy of the loop queued, so repeated calls do
                // not multiply the send rate.
                handler.removeCallbacks(heartBeatRunnable);
                handler.post(heartBeatRunnable);
            }
        });
    }

    /**
     * stop
     */
    public void stop() {
        Logger2.info(TAG, "stop send heartbeat");
        handler.post(new Runnable() {
            public void run() {
                timeoutCount = 0;
                handler.removeCallbacks(heartBeatRunnable);
            }
        });
    }

    /**
     * A result of 0 clears the count, and any other value counts one failure. For example, results
     * 5, 5, 0, 5 leave the count at 1, while 5, 5, 5 reach 3 and trigger the report and the stop.
     */
    void handleResult(int result) {
        if (result == 0) {
            timeoutCount = 0;
            return;
        }

        Logger2.info("HeartBeatModbus", String.format("recv heart beat err:0x%02X", result));

        timeoutCount++;
        if (timeoutCount >= 3) {
            LinkMonitor.getInstance().reportAbnormal(LinkMonitor.LinkErrorType.HEART_BEAT_TIME_OUT, "err times:" + timeoutCount);
            HeartBeatManager.getInstance().stop();
            // Cleared so that a later startHeartBeat counts from zero.
            timeoutCount = 0;
        }
    }
}

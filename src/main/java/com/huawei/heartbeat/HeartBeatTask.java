/*
 * Base for a heartbeat sender. attach hands over the manager's handler and the code provider,
 * which subclasses use inside send(). The manager calls send() on every cycle.
 */
package com.huawei.heartbeat;

import android.os.Handler;

/**
 * 心跳任务
 */
public abstract class HeartBeatTask {
    /**
     * 线程
     */
    protected Handler handler;

    /**
     * code
     */
    protected HeartBeatCodeProvider codeProvider;

    void attach(Handler handler, HeartBeatCodeProvider codeProvider) {
        this.handler = handler;
        this.codeProvider = codeProvider;
    }

    /**
     * 发数据
     */
    public abstract void send();
}

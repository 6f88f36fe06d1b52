package com.huawei.linkmonitor;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

/**
 * 链路状态监听
 */
public abstract class LinkListener extends HandlerWrapper {
    /**
     * LinkListener
     *
     * @param handler 线程
     */
    public LinkListener(Handler handler) {
        // LinkMonitorBase never calls these callbacks directly; it always delivers them through
        // post().
        super(handler);
    }

    /**
     * 连接成功回调
     */
    public abstract void onConnected();

    /**
     * 错误回调
     *
     * @param errorCode 错误码
     */
    public abstract void onError(int errorCode);

    /**
     * 断开连接回调
     */
    public abstract void onDisconnected();
}

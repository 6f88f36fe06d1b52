/*
 * Drives one Link through connecting, retrying and break handling on its own HandlerThread. A
 * LinkStatus value moves from DISCONNECT through PREPARE_TO_CONNECT and READY_TO_CONNECT to
 * CONNECT. prepareConnect calls the subclass's connect(), and requestConnect posts message 0,
 * which MessageCallback turns into a disconnect followed by a connect on the Link. Link events
 * arrive through a ConnectionHandler: success moves to CONNECT, failure schedules retries up to
 * maxRetries, and a break or a reported error restarts the prepare cycle unless reconnect is
 * disabled. Listener callbacks are posted to the listener's own handler, and errors and
 * disconnects also stop the heartbeat.
 */
package com.huawei.linkmonitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.huawei.link.ConnectionHandler;
import com.huawei.link.Link;
import com.huawei.heartbeat.HeartBeatManager;
import com.huawei.util.log.Logger2;

/**
 * 基类 父类:抽象方法，不能实例化对象 父类：子类共同的属性和行为抽取--做为公共的基类
 */
public abstract class LinkMonitorBase {
    private static final String TAG = "b";

    /**
     * 链路状态
     */
    protected enum LinkStatus {
        LINK_DISCONNECT,
        LINK_PREPARE_TO_CONNECT,
        LINK_READY_TO_CONNECT,
        LINK_CONNECT
    }

    /**
     * 链路状态
     */
    private LinkStatus status = LinkStatus.LINK_DISCONNECT;

    /**
     * 监听
     */
    private LinkListener listener;

    /**
     * 线程
     */
    protected Handler handler = null;
    /**
     * 线程
     */
    private HandlerThread thread = null;

    /**
     * 链路接口类型
     */
    protected Link link;

    /**
     * 重试次数
     */
    private int retryCount = 0;

    /**
     * 最大重试次数
     */
    private int maxRetries = 0;

    /**
     * 重试间隔
     */
    private int retryIntervalMs = 0;

    /**
     * 重连是否被禁止
     */
    private boolean reconnectDisabled;

    /**
     * 重连是否被停止
     */
    private boolean reconnectShutdown;

    /**
     * 异常类型
     */
    private LinkMonitor.LinkErrorType pendingError;

    /**
     * Handles only message 0, and only while the status is READY_TO_CONNECT, so a message left
     * over after stop or a status change is ignored. Each handled message counts one attempt in
     * retryCount.
     */
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                synchronized (LinkMonitorBase.this) {
                    //获得链路状态
                    if (getStatus() != LinkStatus.LINK_READY_TO_CONNECT) {
                        return false;
                    }

                    //重试次数
                    retryCount++;
                    // tryConnect disconnects before connecting, so every attempt starts from a
                    // closed link.
                    tryConnect();
                }
            }
            return false;
        }
    }

    /**
     * LinkMonitorBase构造
     *
     * @param link link 接口类型
     */
    LinkMonitorBase(Link link) {
        // With a null link no thread is created, handler stays null and startConnecting, restart
        // and stop return 196617.
        if (null != link) {
            this.link = link;
            initLink();
        }
    }

    /**
     * 设置监听
     *
     * @param listener 监听器
     */
    void setListener(LinkListener listener) {
        this.listener = listener;
    }

    /**
     * 参数set方法
     */
    void setRetryParams(int retries, int intervalMs) {
        // These values are read at the next scheduleRetry. Example with maxRetries 3: the first
        // failure has retryCount 1 and retries, the second retries, and the third (3 < 3 is false)
        // reports 196612. With the default 0, the first failure reports at once.
        maxRetries = retries;
        retryIntervalMs = intervalMs;
    }

    /**
     * setReconnectDisabled
     *
     * @param disable true false
     */
    void setReconnectDisabled(boolean disable) {
        this.reconnectDisabled = disable;
    }

    /**
     * startConnecting
     *
     * @return 错误码
     */
    synchronized int startConnecting() {
        // retryCount is cleared even when the call then fails. Unlike restart, this skips
        // prepareConnect and the subclass's connect(), going straight to READY_TO_CONNECT and a
        // connect attempt.
        this.retryCount = 0;

        if (handler == null) {
            return 196617;
        }

        handler.removeCallbacksAndMessages(null);

        //准备连接
        requestConnect();
        return 0;
    }

    /**
     * 重新连接
     */
    synchronized int restart() {
        // A connected link is dropped first. In PREPARE_TO_CONNECT or READY_TO_CONNECT the call
        // returns -1 and leaves the status as it is. Otherwise reset() and prepareConnect run the
        // subclass's full connect path.
        this.retryCount = 0;

        if (handler == null) {
            return 196617;
        }

        handler.removeCallbacksAndMessages(null);

        if (getStatus() == LinkStatus.LINK_CONNECT) {
            link.disconnect();
            setStatus(LinkStatus.LINK_DISCONNECT);
        } else if (getStatus() != LinkStatus.LINK_DISCONNECT) {
            return -1;
        }

        reset();
        prepareConnect();
        return 0;
    }

    /**
     * 停止
     */
    synchronized int stop() {
        /* Disable the heart beat thread */
        HeartBeatManager.getInstance().stop();
        // Queued retries and subclass runnables are removed even without a link. A null link then
        // returns 196617 without changing the status.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (link == null) {
            return 196617;
        }
        link.disconnect();
        setStatus(LinkStatus.LINK_DISCONNECT);
        return 0;
    }

    /**
     * postLinkError
     *
     * @param type 类型
     */
    void postLinkError(final LinkMonitor.LinkErrorType type) {
        // On the monitor thread, the reported type is recorded and the same break path runs as for
        // a CONNECT_BREAK event from the Link. Without a handler the report is dropped.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pendingError = type;
                    handleConnectBreak();
                }
            });
        }
    }

    /**
     * Does nothing unless the status is CONNECT, so a break while connecting or after stop is
     * ignored. With reconnect disabled it returns before any change, so the status stays CONNECT
     * and the link is not disconnected here. Otherwise the steps below go in order: status,
     * listener, clear queued work, disconnect, reset subclass counters, and then start a new
     * cycle.
     */
    private synchronized void handleConnectBreak() {
        Logger2.info(TAG, "LinkStatus.CONNECT_BREAK");
        if (getStatus() != LinkStatus.LINK_CONNECT) {
            return;
        }

        if (reconnectShutdown) {
            Logger2.info(TAG, "Reconnect is shutdown");
            notifyError(196612);
        }

        if (reconnectDisabled) {
            Logger2.info(TAG, "Reconnect is disable");
            return;
        }

        setStatus(LinkStatus.LINK_DISCONNECT);

        onDisconnected();

        handler.removeCallbacksAndMessages(null);

        link.disconnect();

        reset();

        prepareConnect();
    }

    /**
     * initLink
     */
    void initLink() {
        // The thread is created first because the ConnectionHandler needs the handler that thread
        // provides.
        if (null == link) {
            Logger2.info(TAG, "LinkInstance null error");
            return;
        }

        initThread();

        link.setConnectionHandler(new ConnectionHandler(handler) {
            @Override
            public void onConnectState(ConnectState state) {
                synchronized (LinkMonitorBase.this) {
                    // Events are handled under the same monitor lock as startConnecting, restart
                    // and stop, so they do not interleave with those calls.
                    if (state == ConnectState.CONNECT_BREAK) {
                        handleConnectBreak();
                    } else if (state == ConnectState.CONNECT_SUCCESS) {
                        Logger2.info(TAG, "LinkStatus.CONNECT_SUCCESS");
                        onConnected();
                        // Cleared after a success so that a later failure gets the full retry
                        // budget again.
                        retryCount = 0;
                    } else if (state == ConnectState.CONNECT_FAIL) {
                        Logger2.info(TAG, "LinkStatus.CONNECT_FAIL");
                        // Queued work is cleared and the link dropped before scheduleRetry chooses
                        // between another attempt and reporting 196612.
                        handler.removeCallbacksAndMessages(null);
                        link.disconnect();
                        scheduleRetry();
                    }
                }
            }
        });
    }

    /**
     * connect
     */
    protected abstract void connect();

    /**
     * 准备连接
     */
    private void prepareConnect() {
        // Shared by restart, break handling and retries. It marks PREPARE_TO_CONNECT and leaves
        // the remaining setup to the subclass.
        setStatus(LinkStatus.LINK_PREPARE_TO_CONNECT);
        connect();
    }

    private void initThread() {
        thread = new HandlerThread("LinkMonitorMainThread");
        thread.start();
        // MessageCallback is what turns message 0 from requestConnect into a connect attempt.
        handler = new Handler(thread.getLooper(), new MessageCallback());
    }

    /**
     * 子类WifiLinkMonitor重写reset()方法
     */
    protected abstract void reset();

    /**
     * 状态set
     *
     * @param status 状态
     */
    protected void setStatus(LinkStatus status) {
        Logger2.info(TAG, "LinkMonitor status:" + this.status + "->" + status + " line:"
                + Thread.currentThread().getStackTrace()[3].getLineNumber());

        this.status = status;
    }

    /**
     * 状态get
     *
     * @return 状态
     */
    protected LinkStatus getStatus() {
        return status;
    }

    private int tryConnect() {
        if (this.link != null) {
            this.link.disconnect();
            link.connect();
            return 0;
        }
        return -1;
    }

    /**
     * retryIntervalMs delays each retry, and every retry goes back through prepareConnect and the
     * subclass's connect(). The value 65535 marks that the limit was already reported, so further
     * failures stay silent until startConnecting, restart or a success resets retryCount.
     */
    private void scheduleRetry() {
        if (retryCount < maxRetries) {
            Logger2.info(TAG, "reconnect count：" + retryCount);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareConnect();
                }
            }, retryIntervalMs);
        } else if (retryCount == 65535) {
            //已通知过重连上限，不再重复通知
        } else {
            Logger2.info(TAG, "reconnect max times!");
            retryCount = 65535;
            notifyError(196612);
        }
    }

    /**
     * requestConnect
     */
    protected void requestConnect() {
        // Removing a pending message 0 first keeps at most one connect attempt queued.
        setStatus(LinkStatus.LINK_READY_TO_CONNECT);
        //清除待处理的连接消息
        handler.removeMessages(0);
        //发送连接消息
        handler.sendEmptyMessage(0);
    }

    /**
     * 建立连接错误回调
     *
     * @param error 错误码
     */
    protected void notifyError(final int error) {
        // Every error moves the status to DISCONNECT and stops the heartbeat, even when there is
        // no listener. listener is read again inside the posted runnable, so if release() clears
        // it first, no callback is made.
        Logger2.info(TAG, "Link err:" + error);
        setStatus(LinkStatus.LINK_DISCONNECT);
        HeartBeatManager.getInstance().stop();

        if (listener == null) {
            return;
        }

        listener.post(new Runnable() {
            @Override
            public void run() {
                LinkListener current = listener;
                if (current != null) current.onError(error);
            }
        });
    }

    /**
     * 建立连接成功回调
     */
    protected void onConnected() {
        // The status is set before the callback is posted, so the listener sees CONNECT already in
        // place.
        setStatus(LinkStatus.LINK_CONNECT);

        if (listener == null) {
            return;
        }

        listener.post(new Runnable() {
            @Override
            public void run() {
                LinkListener current = listener;
                if (current != null) current.onConnected();
            }
        });
    }

    /**
     * 断开连接成功回调
     */
    protected void onDisconnected() {
        // The status is not changed here; handleConnectBreak sets DISCONNECT before calling this.
        HeartBeatManager.getInstance().stop();
        if (listener == null) {
            return;
        }

        listener.post(new Runnable() {
            @Override
            public void run() {
                LinkListener current = listener;
                if (current != null) current.onDisconnected();
            }
        });
    }

    /**
     * 链路状态get
     *
     * @return 链路类型，无链路时为null
     */
    Link.LinkType getLinkType() {
        // Returns null when there is no link, so in switchLink two monitors without links count as
        // the same type.
        if (null != link) {
            return link.getLinkType();
        }
        return null;
    }

    /**
     * 释放
     */
    void release() {
        // Pending work is removed at once. The disconnect and the clearing of the listener run on
        // the monitor thread, after whatever it is handling. With a null handler nothing happens.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (link != null) link.disconnect();
                    listener = null;
                }
            });
        }
    }
}

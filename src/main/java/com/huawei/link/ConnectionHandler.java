/*
 * Receives link state changes as one of three ConnectState values; TcpClient delivers each through
 * this object's post method, not directly.
 */
package com.huawei.link;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

public abstract class ConnectionHandler extends HandlerWrapper {

    protected ConnectionHandler(Handler anotherHandler) {
        super(anotherHandler);
    }

    public enum ConnectState {
        CONNECT_SUCCESS, CONNECT_FAIL, CONNECT_BREAK;
    }

    /**
     * 链路状态回调
     *
     * @param state 链路状态
     */
    public abstract void onConnectState(ConnectState state);
}

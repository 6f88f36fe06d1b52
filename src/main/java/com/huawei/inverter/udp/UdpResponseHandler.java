/*
 * Callback base for UdpManager: onReceive gets each reply with its sender, onTimeout marks a
 * window's end; UdpManager invokes both through Runnables passed to post.
 */
package com.huawei.inverter.udp;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

import java.net.InetSocketAddress;

abstract class UdpResponseHandler extends HandlerWrapper {
    public abstract void onReceive(byte[] data, InetSocketAddress address);

    public abstract void onTimeout();

    public UdpResponseHandler(Handler handler) {
        super(handler);
    }
}

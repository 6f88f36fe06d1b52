/*
 * Holds the context, socket, register requests and an integer-keyed results map that a socket task
 * works with, plus a dispatcher carrying the caller's map listener. Subclasses supply execute, and
 * callers run it through postToHandler, which queues it on the shared info-request handler instead
 * of running it inline.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AsyncSocketTask {
    public Context context;
    public Socket socket;
    public TcpHeadCommand connection = new TcpHeadCommand(7, 0);
    public CallbackDispatcher settings = new CallbackDispatcher();
    /**
     * The constructor replaces this empty list with its argument, so a null argument leaves it
     * null.
     */
    List<RegisterRequest> items = new ArrayList<RegisterRequest>();
    public HashMap<Integer, RegisterResult> resultMap = new HashMap<Integer, RegisterResult>();

    public AsyncSocketTask(Context context, Socket socket, List<RegisterRequest> items, CallbackDispatcher.MapListener listener) {
        this.context = context;
        this.socket = socket;
        this.items = items;
        settings.setMapListener(listener);
    }

    public void postToHandler() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    public abstract void execute();
}

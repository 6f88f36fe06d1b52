/*
 * Runs a device request off the UI thread and reports the result to the screen. startCommand posts
 * a task to the shared info-request handler, which calls createCmd, which in turn calls
 * postResult. Subclasses override postResult to do the socket work and broadcast their values, and
 * override postResultErr to report failure. Any exception that escapes createCmd is logged and
 * then routed to postResultErr.
 */
package com.huawei.fusionhome.solarmate.activity.wifi.quickshutdown;

import android.content.Context;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.net.Socket;

public class BaseConfig {

    public static final String TAG = "BaseConfig";

    protected RegisterAddress registerAddress = RegisterAddress.getInstance();

    protected Context context;

    protected Socket socket;

    protected TcpHeadCommand headCommand;

    public BaseConfig(ConnectService context, Socket socket, TcpHeadCommand headCommand) {
        this.context = context;
        this.socket = socket;
        this.headCommand = headCommand;
    }

    /**
     * Only forwards to postResult, so an exception thrown by a subclass's postResult reaches the
     * catch in startCommand.
     */
    void createCmd() {
        postResult();
    }
    /*将读取出来的结果 发送到UI线程中进行显示*/

    protected void postResult() {
        /*可以被子类继承*/
    }

    protected void postResultErr() {
        /*可以被子类继承*/
    }

    public void startCommand() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    createCmd();
                } catch (Exception e) {
                    Logger2.warn(TAG, " msg = " + e.getMessage(), e);
                    postResultErr();
                }
            }
        });
    }
}

/*
 * Writes one value to one device register over a socket handed in by the caller, then reports the
 * outcome. startCommand posts the work to the InfoRequestManager handler, and createCmd sends a
 * WriteCommand through RegisterRequest. postResult then saves the value in preferences for two
 * known actions on success, and broadcasts the result locally under the action string the caller
 * gave. Any exception during the write is reported as failure.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.net.Socket;

public class IPSSwitchConfig {

    public static final String TAG = "IPSDataConfig";
    private static final String IPS_LOCAL = "ipsLocal";
    private static final String IPS_EXTRA = "ipsExtra";
    /**
     * Result codes sent as the RESPONSE extra.
     */
    private static final int ERR = 0;
    private static final int SUC = 1;

    private Context context;
    private Socket socket;
    private TcpHeadCommand headCommand;
    private int mAddress;
    private int mTargetValue;
    private String mAction;


    /**
     * Holds one write: the register address, the value to write, and the broadcast action. The
     * action both names the result intent and selects where a successful value is saved.
     */
    public IPSSwitchConfig(Context context, Socket socket,TcpHeadCommand headCommand ,int address, int value, String action) {
        this.context = context;
        this.socket = socket;
        this.mAction = action;
        this.headCommand = headCommand;
        mAddress = address;
        mTargetValue = value;
    }


    public void startCommand() {
        // Runs on the request manager's handler, not the caller's thread. An exception there
        // becomes an ERR result, so listeners still get a broadcast.
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    createCmd();
                } catch (Exception e) {
                    Logger2.warn("IPSDataConfig", " msg = " + e.getMessage(), e);
                    postResult(ERR);
                }
            }
        });

    }

    private void createCmd() {
        WriteCommand rcmd = new WriteCommand(mAddress, mTargetValue, "writeCommand");
        RegisterRequest request = new RegisterRequest(context, socket, rcmd,headCommand,3);
        request.execute();

        // Success needs both a response and isResolveOk; a missing response counts as failure.
        if (request.getResponse() != null && request.getResponse().isResolveOk()) {
            postResult(SUC);
        } else {
            postResult(ERR);
        }
    }

    private void postResult(int result) {
        Logger2.info(TAG, "postResult in ips switch config :" + result + ":" + mAction + "   value = " + mTargetValue);
        // Only a successful write is saved, and only for these two actions; any other action is
        // just broadcast.
        if (result == SUC) {
            if ("ips_external_singal_write".equals(mAction)) {
                PreferencesUtils.getInstance().putInt2(IPS_EXTRA, mTargetValue);
            } else if ("ips_local_command_write".equals(mAction)) {
                PreferencesUtils.getInstance().putInt2(IPS_LOCAL, mTargetValue);
            }
        }

        // The intent action is the caller's action, so the screen that started the write can
        // listen for it. The value extra echoes the target whether or not the write succeeded.
        Intent intent = new Intent(mAction);
        intent.putExtra("RESPONSE", result);
        intent.putExtra("value", mTargetValue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

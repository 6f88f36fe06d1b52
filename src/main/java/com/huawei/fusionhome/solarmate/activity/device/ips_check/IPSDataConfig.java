/*
 * Performs the first IPS read over an already open socket and broadcasts the result locally for
 * IPSCommandDriverImpl. startCommand posts the work to the shared info-request handler. There,
 * createCmd reads three registers one after another through RegisterRequest, and postResult packs
 * the results into one ACTION_IPS_DATA broadcast. If any step throws, a broadcast with all extras
 * null is still sent.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.net.Socket;
import java.util.Arrays;

/**
 * 防孤岛初始化配置类
 */
public class IPSDataConfig {

    public static final String TAG = "IPSDataConfig";
    private static final int SUC = 1;
    private static final int ERR = 0;
    private Socket socket;
    private TcpHeadCommand headCommand;
    private Context context;

    public IPSDataConfig(Context context, Socket socket, TcpHeadCommand headCommand) {
        this.context = context;
        this.socket = socket;
        this.headCommand = headCommand;
    }

    /**
     * The three results go out as the state, external and local extras, without protected data.
     */
    private void createCmd() {
        Logger2.info(TAG, "createCmd in ipsdata config!");
        //获取防孤岛检测状态及消息
        int[] stats = startRegisterCommand(this.headCommand, 0xC83B, 1);

        int[] received = startRegisterCommand(this.headCommand, 0xD729, 1);

        int[] checker = startRegisterCommand(this.headCommand, 0xD72A, 1);

        postResult(stats, received, checker, null);
    }

    /**
     * Sends a read of len registers at address and returns {1, n}, where n is the reply bytes from
     * offset 9 onward read as an int. A missing or unresolved response returns {0}, a one-element
     * array that the driver's length check skips.
     */
    private int[] startRegisterCommand(TcpHeadCommand headCommand, int address, int len) {
        ReadCommand readCommand = new ReadCommand(address, len, "readCommand");
        RegisterRequest request =
                new RegisterRequest(context, socket, readCommand, headCommand, -1);
        request.execute();
        Response response = request.getResponse();
        if (response != null && response.isResolveOk()) {
            return new int[]{1, ByteUtils.bytesToInt(
                    Arrays.copyOfRange(response.getReceiveMsg(), 9, response.getReceiveMsg().length))};
        }
        return new int[]{0};
    }

    /**
     * The extra keys match those read in handleIpsData. Row i of protectedData is stored as
     * "ips_protected_data" + i inside a Bundle.
     */
    private void postResult(int[] stats, int[] external, int[] local, long[][] protectedData) {
        Intent responseIntent = new Intent(IPSCommandDriver.ACTION_IPS_DATA);
        responseIntent.putExtra(IPSCommandDriver.ACTION_IPS_STATE_GET, stats);
        responseIntent.putExtra(IPSCommandDriver.ACTION_IPS_EXTERNAL_SINGAL, external);
        responseIntent.putExtra(IPSCommandDriver.ACTION_IPS_LOCAL_COMMAND, local);
        if (protectedData != null) {
            Bundle b = new Bundle();
            for (int i = 0, length = protectedData.length; i < length; i++) {
                b.putLongArray("ips_protected_data" + i, protectedData[i]);
            }
            responseIntent.putExtra(IPSCommandDriver.ACTION_IPS_PROTECTED_DATA, b);
        }
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(responseIntent);
    }

    /**
     * Runs on the InfoRequestManager handler's thread rather than the caller's. On any exception
     * it still posts an all-null result, so the listener always gets a reply.
     */
    public void startCommand() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            createCmd();
                        } catch (Exception e) {
                            Logger2.error(TAG, " msg = " + e.getMessage(), e);
                            postResult(null, null, null, null);
                        }
                    }
                });
    }

}

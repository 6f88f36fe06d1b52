/*
 * Reads two device registers, 0x90EC and 0x9112, and broadcasts both values in one "1144" intent.
 * postResult runs each read in its own try block, so a failure in the first read does not stop the
 * second. A value stays -1 when its response is missing, does not resolve, or throws.
 * postResultErr sends the same action with no extras, so receivers must handle values that are
 * absent.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.activity.wifi.quickshutdown.BaseConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.net.Socket;
import java.util.Arrays;

public class DbStatusConfig extends BaseConfig {

    public DbStatusConfig(ConnectService context, Socket socket, TcpHeadCommand headCommand) {
        super(context, socket, headCommand);
    }

    @Override
    protected void postResult() {
        RegisterRequest request;
        // Both values start at -1 so that a failed read is still broadcast with a recognizable
        // value.
        int dbStatus = -1;
        int dbTypeCheckResult = -1;
        try {
            // 读取DB状态
            ReadCommand readCommandDb = new ReadCommand(0x90EC, 1, "readCommand");
            request = new RegisterRequest(context, socket, readCommandDb, headCommand, -1);
            request.execute();

            if (request.getResponse() != null && request.getResponse().isResolveOk()) {
                // Unlike QuickShutdownConfig, the value starts at index 9 of the received message,
                // so the bytes passed to bytesToInt begin one position earlier.
                dbStatus = ByteUtils.bytesToInt(Arrays.copyOfRange(request.getResponse().getReceiveMsg(), 9, request.getResponse().getReceiveMsg().length));
            }
        } catch (Exception e) {
            Logger2.warn(TAG, " msg = " + e.getMessage(), e);
        }
        try {
            // 读取DB类型校验结果
            ReadCommand readCommandDbCheck = new ReadCommand(0x9112, 1, "readCommand");
            request = new RegisterRequest(context, socket, readCommandDbCheck, headCommand, -1);
            request.execute();

            if (request.getResponse() != null && request.getResponse().isResolveOk()) {
                // Same slicing from index 9 as the status read above.
                dbTypeCheckResult = ByteUtils.bytesToInt(Arrays.copyOfRange(request.getResponse().getReceiveMsg(), 9, request.getResponse().getReceiveMsg().length));
            }
        } catch (Exception e) {
            Logger2.warn(TAG, " msg = " + e.getMessage(), e);
        }
        Logger2.debug(TAG, "dbStatue :" + dbStatus + "dbtypecheckresult:" + dbTypeCheckResult);
        Intent intent = new Intent("1144");
        // Key "11440" carries the 0x90EC value and "11441" the 0x9112 value, with -1 marking a
        // read that did not succeed.
        intent.putExtra("11440", dbStatus);
        intent.putExtra("11441", dbTypeCheckResult);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void postResultErr() {
        /*发消息通知UI线程*/
        Intent intent = new Intent("1144");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

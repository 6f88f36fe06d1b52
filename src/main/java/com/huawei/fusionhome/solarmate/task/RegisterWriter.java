/*
 * Writes a list of register requests to a device over an existing socket, one request per item,
 * and reports the outcome through a local broadcast. start posts the work to the shared
 * info-request handler, where writeItems sends each item in order. writeItems records in resultMap
 * the address and value of every write whose response resolves. The map is broadcast only if it
 * holds one entry per item; otherwise null is sent.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteMultipleCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public class RegisterWriter {

    private Context context;
    private TcpHeadCommand headCommand;
    private Socket socket;
    private ArrayList<com.huawei.fusionhome.solarmate.entity.RegisterRequest> items;
    /**
     * Used both as the broadcast action string and as the REQ_TYPE extra, so receivers filter on
     * it.
     */
    private int mode;
    //可以写的成功个数保存在此
    private HashMap<Integer, byte[]> resultMap = new HashMap<>();

    public RegisterWriter(Context context, TcpHeadCommand headCommand, Socket socket, ArrayList<com.huawei.fusionhome.solarmate.entity.RegisterRequest> items, int mode) {
        this.context = context;
        this.headCommand = headCommand;
        this.socket = socket;
        this.items = items;
        this.mode = mode;
    }

    /**
     * Items of register length 1 go out as a single-register write with function code 0x02, with
     * the value bytes turned into an int. Longer items go out as a multi-register write with code
     * 0x03 that carries the raw bytes. Each request runs to completion before the next item
     * starts.
     */
    private void writeItems() {
        if (items != null && items.size() > 0) {
            for (com.huawei.fusionhome.solarmate.entity.RegisterRequest item : items) {
                BaseCommand command;
                int funCode;
                if (item.getRegisterLength() == 1) {
                    funCode = 0x02;
                    command = new WriteCommand(item.getRegisterAddress(), ByteUtils.bytesToInt(item.getValueBytes()), "writeCommand");
                } else {
                    funCode = 0x03;
                    command = new WriteMultipleCommand(item.getRegisterAddress(), item.getRegisterLength(), item.getValueBytes(), "WriteMutilCommand");
                }
                RegisterRequest request = new RegisterRequest(context, socket, command, headCommand, funCode);
                request.execute();
                WriteSingleRegisterResponse tmp = (WriteSingleRegisterResponse) request.getResponse();
                if (tmp != null && tmp.resolve(tmp.getSendMsg(), tmp.getReceiveMsg()).isResolveOk()) {
                    try {
                        // The response address is a hex string, so "9C40" is stored under key
                        // 40000. A parse failure is logged and that item is left out of the map.
                        resultMap.put(Integer.parseInt(tmp.getRegisterAddr(), 16), tmp.getValue());
                    } catch (Exception ex) {
                        Logger2.error("SerialWriteRegister", "createCmd", ex);
                    }
                } else if (tmp != null) {
                    byte[] value = tmp.getValue();
                    Logger2.info("SerialWriteRegister", "Return exception:" + ByteUtils.toHexString(value));
                }
            }
        }
    }


    public void start() {
        Handler mHandler = InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                writeItems();
                // With three items of which two succeed, the map has two entries and null is
                // broadcast. An empty or null item list leaves the map empty and also gives null.
                // Two items with the same address share one key, so they also yield null.
                if (resultMap == null || resultMap.size() == 0 || resultMap.size() != items.size()) {
                    broadcastResults(null);
                } else {
                    broadcastResults(resultMap);
                }
            }
        });
    }

    /**
     * Public, so a caller can send a result directly. A null map still produces a broadcast, with
     * the mapValues extra set to null.
     */
    public void broadcastResults(HashMap<Integer, byte[]> resultMap) {
        Intent intent = new Intent(String.valueOf(mode));
        intent.putExtra("mapValues", resultMap);
        intent.putExtra("REQ_TYPE", mode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

/*
 * Writes one expert setting to the device and broadcasts the outcome. Callers set the name,
 * address, mode and either a value or data through the setters, then call start, which posts
 * writeAndNotify to the shared request handler. Mode 1 sends a single-register write of value, and
 * any other mode sends a multi-register write with mode as the register count and data as the
 * payload. The broadcast carries the response, address, value and a success flag, and the write is
 * logged either way.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteMultipleCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;

public class ExpertConfigWriter {
    private String expertName;

    private Context context;

    private Socket socket;

    private TcpHeadCommand headCommand;

    /**
     * 1 selects writeSingle, and any other number is passed to writeMulti as the register count.
     */
    private int mode;

    private int address;

    /**
     * Payload for multi-register writes. When it is non-null it also supplies the number shown in
     * the log, even in mode 1.
     */
    private byte[] data;

    private int value;

    public ExpertConfigWriter(Context context, Socket socket, TcpHeadCommand headCommand) {
        this.context = context;
        this.socket = socket;
        this.headCommand = headCommand;
    }

    public void setExpertName(String expertName) {
        this.expertName = expertName;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Fields are read when this runs on the handler, not when start is called, so a setter called
     * in between still affects the write.
     */
    private void writeAndNotify() {
        Response response;

        if (mode == 1) {
            response = writeSingle(address, this.value);
        } else {
            response = writeMulti(address, mode, data);
        }

        Intent intent = new Intent("write_expert_result");
        intent.putExtra("expert_name", expertName);
        // Putting Response in the intent compiles only because Response is Parcelable or
        // Serializable. Null is stored when no response came back.
        intent.putExtra("RESPONSE", response);
        intent.putExtra("SEND_ADDRESS", address);
        intent.putExtra("SEND_VALUE", this.value);

        // For example, with value 5 and non-null data, the log records bytesToInt(data) rather
        // than 5, while SEND_VALUE still carries 5.
        int sendValueInt = this.value;
        if(data != null) {
            sendValueInt = ByteUtils.bytesToInt(data);
        }

        // A missing response and one that did not resolve both give false under the result key.
        if (response == null || !response.isResolveOk()) {
            intent.putExtra("write_expert_result_key", false);
            SolarUtils.logReadWrite("ExpertConfigB", false, expertName, sendValueInt + "", false);
        } else {
            intent.putExtra("write_expert_result_key", true);
            SolarUtils.logReadWrite("ExpertConfigB", false, expertName, sendValueInt + "", true);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void start() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                writeAndNotify();
            }
        });
    }

    private Response writeSingle(int address, int value) {
        WriteCommand writeSingleCommand = new WriteCommand(address, value, "writeCommand");
        RegisterRequest rq = new RegisterRequest(context, socket, writeSingleCommand, headCommand, -20);
        rq.execute();
        return rq.getResponse();
    }

    private Response writeMulti(int address, int size, byte[] data) {
        WriteMultipleCommand writeCommand = new WriteMultipleCommand(address, size, data, "WriteMutilCommand");
        RegisterRequest rq = new RegisterRequest(context, socket, writeCommand, headCommand, -20);
        rq.execute();
        return rq.getResponse();
    }



}

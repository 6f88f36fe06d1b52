/*
 * Reads one block of registers and broadcasts the raw bytes under an action chosen by the caller.
 * The address, length and action are fixed at construction. submit posts readSerialNumber to the
 * InfoRequestManager handler, which does the read on the shared socket and channel, broadcasts the
 * outcome and logs it.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;

public class SerialNumberReader {
    private int address;
    private int length;
    private String action;
    private Context context;
    private TcpHeadCommand channel;
    private Socket socket;

    public SerialNumberReader(Context context,
                              TcpHeadCommand channel,
                              Socket socket,
                              int address, int length, String action) {
        this.context = context;
        this.channel = channel;
        this.socket = socket;
        this.address = address;
        this.length = length;
        this.action = action;
    }

    private void readSerialNumber() {
        ReadCommand passwordCommand = new ReadCommand(address, length, "readCommand");
        RegisterRequest passwordRequest = new RegisterRequest(context, socket,passwordCommand,
                channel, (byte) 0xCB);

        passwordRequest.execute();

        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) passwordRequest.getResponse();

        // The label is used only in the log. Addresses 30300 and 30219 get their own labels, and
        // any other address logs as "NA".
        String name = "NA";
        if(address == 30300){
            name = "电网标准码掩码";
        } else if(address == 30219){
        	name = "参数掩码";
        }

        boolean result = false;
        // With no response at all, nothing is broadcast and only a debug line is written, so a
        // receiver waiting on either action hears nothing.
        if (response == null) {
            Logger2.debug("ReadSerialReg", " response = null ");
        } else if (!response.isResolveOk()) {
            // A reply that did not resolve sends "readSeriaErr" instead of the configured action.
            Intent intent = new Intent("readSeriaErr");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            byte[] password = response.getValue();
            Intent intent = new Intent(action);
            // The bytes are sent as they arrived, not decoded, so the receiver must parse them.
            intent.putExtra("keyResults", password);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            result = true;
        }
        // The value is always logged as empty; only the success flag differs between outcomes.
        SolarUtils.logReadWrite("ReadSerialReg", true, name, "", result);
    }

    public void submit(){
        InfoRequestManager.getInfoRequestManagerInstance()
                .getInfoRequestHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        readSerialNumber();
                    }
                });
    }
}

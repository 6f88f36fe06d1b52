/*
 * Reads signals 92 to 95, as numbered by RegisterAddress, and broadcasts their values as strings
 * in one local intent with action "126". startAsync queues the reads on the shared info-request
 * handler. Each signal's minimum value is its register address and its maximum value is the number
 * of registers read. A failed read is logged and stored as an empty string, so the list keeps one
 * entry per signal, in the order getSignalArray returns them.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;
import java.util.ArrayList;

public class Read4GInfoTask {
    private Context context;
    private TcpHeadCommand connection;
    private Socket socket;
    private RegisterAddress registerAddress = RegisterAddress.getInstance();
    int[] signalAddresses = {92, 93, 94, 95};

    public Read4GInfoTask(Context ctx, TcpHeadCommand conn, Socket sock) {
        context = ctx;
        connection = conn;
        socket = sock;
    }

    private void readSignals() {
        ArrayList<String> result = new ArrayList(signalAddresses.length);
        int index = 0;
        for (SignalPoint point : registerAddress.getSignalArray(signalAddresses)) {
            ReadCommand command = new ReadCommand(point.getMinValue(), point.getMaxValue(),
                    "readCommand");
            RegisterRequest request = new RegisterRequest(this.context, this.socket, command,
                    this.connection, -54);
            request.execute();
            ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();
            if (response != null && response.isResolveOk()) {
                byte[] values =  response.getValue();
                // One register is decoded as a signed short and two registers as an int. Each
                // signal read here must use one of those counts, because result.get(index) expects
                // an entry for every signal handled so far.
                if (point.getMaxValue() == 1) {
                    result.add("" + (int)ByteUtils.bytesToShort(values));
                } else if (point.getMaxValue() == 2){
                    result.add("" + ByteUtils.bytesToInt(values));
                }
                SolarUtils.logReadWrite("Read4GInfo", true, point.getName(), result.get(index), true);
            } else {
                SolarUtils.logReadWrite("Read4GInfo", true, point.getName(), "", false);
                result.add("");
            }
            index++;
        }

        Intent intent = new Intent("126");
        // The list travels as a Serializable extra under the key result, and the broadcast is sent
        // even when every read failed.
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    public void startAsync() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                readSignals();
            }
        });
    }

}

/*
 * Reads one signal point and broadcasts the result on an action chosen by the caller. setSignal
 * and setAction must both be called before submit, which otherwise returns without doing anything.
 * submit posts readSingleCommand to the InfoRequestManager handler, which reads the point, decodes
 * it by register count and always sends exactly one broadcast.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;
import java.nio.charset.Charset;

public class SingleCommandReader {
    private Context context;
    private TcpHeadCommand channel;
    private Socket socket;
    private SignalPoint signal;
    private String action;

    public SingleCommandReader(Context context,
                               TcpHeadCommand channel,
                               Socket socket) {
        this.context = context;
        this.channel = channel;
        this.socket = socket;
    }

    public void setSignal(SignalPoint signal) {
        this.signal = signal;
    }

    public void setAction(String action) {
        this.action = action;
    }

    private void readSingleCommand() {
        // The register count (the signal's max value) decides how the reply is decoded.
        int type =signal.getMaxValue();
        ReadCommand command = new ReadCommand(signal.getMinValue(),
                signal.getMaxValue(), "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, command, channel, -1111);
        request.execute();
        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();
        // Every run broadcasts once, and "read_ok" tells receivers whether "read_data" is present.
        Intent intent = new Intent(action);
        if (response != null && response.isResolveOk()) {
            intent.putExtra("read_ok", true);
            // One register is decoded as a signed short, so bytes FF FF yield -1. Two registers
            // are decoded as an int, and any other count is treated as text. "read_data" is
            // therefore an int for counts 1 and 2 and a String otherwise, so receivers must read
            // it with the matching type.
            switch (type){
                case 1:
                    short value = ByteUtils.toShort(response.getValue());
                    intent.putExtra("read_data", (int)value);
                    SolarUtils.logReadWrite("ReadSingleCommon", true, signal.getName(), value+"", true);
                    break;
                case 2:
                    int result = ByteUtils.toInt(response.getValue());
                    intent.putExtra("read_data", result);
                    SolarUtils.logReadWrite("ReadSingleCommon", true, signal.getName(), result+"", true);
                    break;
                default:
                    // Decoded with the platform default charset and trimmed of surrounding
                    // whitespace.
                    String str = new String(response.getValue(), Charset.defaultCharset()).trim();
                    intent.putExtra("read_data", str);
                    SolarUtils.logReadWrite("ReadSingleCommon", true, signal.getName(), str, true);
                    break;

            }

        } else {
            intent.putExtra("read_ok", false);
            SolarUtils.logReadWrite("ReadSingleCommon", true, signal.getName(), "", false);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void submit() {
        // The return is silent and no broadcast is sent, so a missing setter call leaves receivers
        // without any reply.
        if (signal == null || action == null) {
            return;
        }
        InfoRequestManager.getInfoRequestManagerInstance()
                .getInfoRequestHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // The fields are read only when the task runs. Changing the signal or
                        // action between submit and that moment changes what is read or where the
                        // result is sent.
                        readSingleCommand();
                    }
                });
    }
}

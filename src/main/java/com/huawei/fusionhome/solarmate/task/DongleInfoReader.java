/*
 * Reads five fixed register blocks over the given socket, turns each block into a string, and
 * sends the whole list as one local broadcast. requestDongleInfo posts the work to the
 * InfoRequestManager handler. broadcastDongleInfo then runs the reads one after another on the
 * shared socket and channel, and broadcasts once all five have finished.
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
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class DongleInfoReader {
    private Context context;
    private TcpHeadCommand channel;
    private Socket socket;

    public DongleInfoReader(Context context, TcpHeadCommand channel, Socket socket) {
        this.context = context;
        this.channel = channel;
        this.socket = socket;
    }

    /**
     * 读取dongle信息
     */
    private void broadcastDongleInfo() {
        ArrayList<String> results = new ArrayList<>();
        // The two arrays are parallel: registers[i] is the start address and registerLengths[i] is
        // the register count, so both must keep the same length and order.
        int[] registers = new int[]{37400, 37410, 37429, 37430, 37440};
        int[] registerLengths = new int[]{10, 1, 1, 10, 15};
        for (int index = 0; index < registers.length; index++) {
            ReadCommand command = new ReadCommand(registers[index],
                    registerLengths[index], "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, command, channel, (byte) 0xCB);
            request.execute();
            ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();
            // Each index adds exactly one entry, and a failed read adds "". The broadcast list
            // therefore always has five positions that match the arrays, so receivers can read it
            // by position.
            if (response != null && response.isResolveOk() && response.getValue() != null) {
                String value = "";
                int bytes = registerLengths[index];
                // The length picks the decoding. A one-register read becomes an unsigned 16-bit
                // number written in decimal, so bytes FF FF give "65535". The 10- and 15-register
                // blocks are read as text.
                if (bytes == 1) {
                    int intValue = ByteUtils.toUnsignedShort(response.getValue());
                    value = value + intValue;
                    results.add(value);
                } else if (bytes == 10 || bytes == 15) {
                    byte[] responseVal = response.getValue();
                    if (responseVal != null) {
                        // Decoded with the platform default charset and trimmed, so padding
                        // whitespace around the text is dropped.
                        value = new String(responseVal, Charset.defaultCharset()).trim();
                    }
                    results.add(value);
                }
            } else {
                results.add("");
            }
        }
        Logger2.info("ReadDongleDeviceInfo", "Dongle device information" + results);
        // Receivers listen for action "226" and get the ArrayList<String> under the extra
        // "result".
        Intent intent = new Intent("226");
        intent.putExtra("result", results);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 请求dongle信息
     */
    public void requestDongleInfo() {
        // The call returns before any data is read; the socket work happens when the handler runs
        // the posted task.
        InfoRequestManager.getInfoRequestManagerInstance()
                .getInfoRequestHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        broadcastDongleInfo();
                    }
                });
    }
}

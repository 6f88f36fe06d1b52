/*
 * Reads three storage configuration registers in a chain and, only if all three succeed, reads ten
 * more signal points and sends each value as its own local broadcast. start queues readCnInfo on
 * the info-request handler. readCnInfo stops at the first failed read and logs it. broadcastSignal
 * does the per-point read, decoding and logging, and hands the text to sendValue. The three chain
 * values are only logged, never stored or broadcast.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;
import java.nio.charset.Charset;

public class CnInfoReader {

    private Context context;

    private TcpHeadCommand transport;
    private Socket socket;

    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    public CnInfoReader(Context context, TcpHeadCommand transport, Socket socket) {
        this.context = context;
        this.transport = transport;
        this.socket = socket;
    }

    /**
     * Each step reads one register at the start address of its point. Each next step runs only
     * inside the success branch of the one before, so a failed type read skips the address and
     * work-mode reads and all the broadcasts.
     */
    private void readCnInfo() {
        ReadCommand command = new ReadCommand(
                registerAddress.getBatType().getMinValue(),
                1,
                "readCommand");

        RegisterRequest request = new RegisterRequest(context, socket, command, transport, 88);
        request.execute();

        Response result = request.getResponse();
        if (result != null && result.isResolveOk()) {
            ReadSingleRegisterResponse singleRegisterResponse = (ReadSingleRegisterResponse) result;
            SolarUtils.logReadWrite("ReadCNInfo", true,
                    "储能类型", String.valueOf(ByteUtils.bytesToShort(singleRegisterResponse.getValue())), true);

            command = new ReadCommand(
                    registerAddress.getBatAddr().getMinValue(),
                    1,
                    "readCommand");

            request = new RegisterRequest(context, socket, command, transport, 90);
            request.execute();

            result = request.getResponse();

            if (result != null && result.isResolveOk()) {
                singleRegisterResponse = (ReadSingleRegisterResponse) result;
                SolarUtils.logReadWrite("ReadCNInfo", true,
                        "储能地址", String.valueOf(ByteUtils.bytesToShort(singleRegisterResponse.getValue())), true);

                command = new ReadCommand(
                        registerAddress.getBatWorkType().getMinValue(),
                        1,
                        "readCommand");

                request = new RegisterRequest(context, socket, command, transport, 91);
                request.execute();

                result = request.getResponse();
                if (result != null && result.isResolveOk()) {
                    singleRegisterResponse = (ReadSingleRegisterResponse) result;
                    SolarUtils.logReadWrite("ReadCNInfo", true,
                            "储能工作模式", String.valueOf(ByteUtils.bytesToShort(singleRegisterResponse.getValue())), true);

                    // Each call below makes its own request and broadcast, in this order.
                    // Receivers of these actions get one intent each, even for points whose read
                    // fails.
                    broadcastSignal(registerAddress.getSignal(100), "bat_ele_out_power");
                    broadcastSignal(registerAddress.getSignal(101), "bat_ele_in_power");
                    broadcastSignal(registerAddress.getSignal(117), "charge_stop_power");
                    broadcastSignal(registerAddress.getSignal(118), "discharge_stop_power");
                    broadcastSignal(registerAddress.getSignal(97), "bat_sb");
                    broadcastSignal(registerAddress.getSignal(99), "bat_power");
                    broadcastSignal(registerAddress.getSignal(98), "bat_ele_time");
                    broadcastSignal(registerAddress.getSignal(52), "pmax_pmax");
                    broadcastSignal(registerAddress.getSignal(113), "chuneng_chongdiangonglv");
                    broadcastSignal(registerAddress.getSignal(114), "chuneng_fangdiangonglv");
                    return;
                } else {
                    // Failure logs on this chain carry the label of the step that failed and an
                    // empty value.
                    SolarUtils.logReadWrite("ReadCNInfo", true, "储能工作模式", "", false);
                }
            } else {
                SolarUtils.logReadWrite("ReadCNInfo", true, "储能地址", "", false);
            }
        } else {
            SolarUtils.logReadWrite("ReadCNInfo", true, "储能类型", "", false);
        }
    }

    @SuppressWarnings("rawtypes")
    private void broadcastSignal(SignalPoint point, String action) {
        int count = point.getMaxValue();

        ReadCommand command = new ReadCommand(point.getMinValue(), count, "readCommand");


        RegisterRequest request = new RegisterRequest(context, socket, command, transport, -1111);
        request.execute();

        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();
        String msg;
        if (response != null && response.isResolveOk()) {
            ReadSingleRegisterResponse readSingleRegisterResponse = response;
            if (count == 1) {
                msg = String.valueOf(ByteUtils.bytesToUnsignedShort(readSingleRegisterResponse.getValue()));
            } else if (count == 2) {
                msg = String.valueOf(ByteUtils.bytesToInt(readSingleRegisterResponse.getValue()));
            } else {
                msg = new String(readSingleRegisterResponse.getValue(), Charset.defaultCharset());
            }
            SolarUtils.logReadWrite("ReadCNInfo", true, point.getName(), msg, true);
        } else {
            msg = "-1";
            SolarUtils.logReadWrite("ReadCNInfo", true, point.getName(), "", false);
        }

        sendValue(action, msg);
    }

    /**
     * Sends an intent whose action is the given string, with the text under the extra key
     * "data_value". The local broadcast manager delivers it only within this app's process.
     */
    private void sendValue(final String action, final String msg) {
        Intent intent = new Intent(action);
        intent.putExtra("data_value", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Posting to the handler makes readCnInfo and all its broadcasts run on that handler's thread,
     * in order with other work queued there.
     */
    public void start() {
        InfoRequestManager infoRequestManager = InfoRequestManager.getInfoRequestManagerInstance();
        Handler infoRequestHandler = infoRequestManager.getInfoRequestHandler();

        infoRequestHandler.post(new Runnable() {

            @Override
            public void run() {
                readCnInfo();
            }
        });
    }
}

/*
 * Reads a device value and then one power generation counter chosen by mode, over a shared socket.
 * start queues readPowerGen on the info-request handler. readPowerGen first calls readDeviceInfo,
 * which broadcasts its result to "DeviceInfoActivity" listeners. It then picks a signal point and
 * request code from mode, reads that point and only logs the scaled value.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;
import java.util.Arrays;

public class PowerGenReader {

    private Context context;

    private TcpHeadCommand transport;
    private Socket socket;

    /**
     * Selects the counter: 0, 1, 2 and 3 pick the cases in readPowerGen. Any other value falls to
     * the default, which passes 0 and 0 to ReadCommand with request code -99.
     */
    private int mode;

    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    public PowerGenReader(Context context, TcpHeadCommand transport, Socket socket, int mode) {
        this.context = context;
        this.transport = transport;
        this.socket = socket;
        this.mode = mode;
    }

    /**
     * Reads 2 registers at 40000 and converts the received message from byte offset 9 onward to a
     * long, sent under the extra "RESPONSE". When the request gets no resolved response nothing is
     * broadcast, so listeners get no intent at all rather than a marker value.
     */
    private void readDeviceInfo() {
        ReadCommand command = new ReadCommand(40000, 2, "readCommand");
        RegisterRequest registerRequest = new RegisterRequest(context, socket, command, transport, -1);
        registerRequest.execute();

        Response response;
        if (registerRequest != null && registerRequest.getResponse() != null
                && registerRequest.getResponse().isResolveOk()) {
            response = registerRequest.getResponse();
            byte[] res = response.getReceiveMsg();
            long plantAddr = ByteUtils.bytesToLong(Arrays.copyOfRange(res, 9,
                    res.length));
            Intent intent = new Intent("DeviceInfoActivity");
            intent.putExtra("RESPONSE", plantAddr);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @SuppressWarnings("rawtypes")
    public void readPowerGen() {
        readDeviceInfo();
        // Set before the switch so the default case still has a point whose name goes into the
        // logs below.
        SignalPoint point = registerAddress.getSignal(90);
        int minCode;
        int maxCode;
        // Modes 2 and 3 keep request code 133. Modes 0 and 1 replace it with 131 and 132, and the
        // default case with -99.
        int funcCode = 133;
        switch (mode) {
            case 0:
                Logger2.info("ReadCurrentPowerGen", "Get current daily power generation statistics");
                point = registerAddress.getSignal(90);
                minCode = point.getMinValue();
                maxCode = point.getMaxValue();
                funcCode = 131;
                break;
            case 1:
                Logger2.info("ReadCurrentPowerGen", "Get current monthly power generation statistics");
                point = registerAddress.getDayPower();
                minCode = point.getMinValue();
                maxCode = point.getMaxValue();
                funcCode = 132;
                break;
            case 2:
                Logger2.info("ReadCurrentPowerGen", "Get current annual power generation statistics");
                point = registerAddress.getSignal(91);
                minCode = point.getMinValue();
                maxCode = point.getMaxValue();
                break;
            case 3:
                Logger2.info("ReadCurrentPowerGen", "Get historical year power generation statistics");
                point = registerAddress.getSignal(91);
                // Mode 3 starts two registers past the point's start but keeps the same count.
                minCode = point.getMinValue() + 2;
                maxCode = point.getMaxValue();
                break;
            default:
                funcCode = -99;
                minCode = 0;
                maxCode = 0;
                break;
        }
        // The label logs mode 0 as day and mode 1 as month; every other mode, including unknown
        // ones, is logged as year.
        Logger2.info("ReadCurrentPowerGen", "read" +
                (mode == 0 ? "day" : mode == 1 ? "month" : "year")
                + "Power generation ---" + mode + ":" + minCode + ":" + maxCode);

        ReadCommand command = new ReadCommand(minCode, maxCode, "readCommand");

        RegisterRequest request = new RegisterRequest(context, socket, command, transport, funcCode);
        request.execute();

        ReadSingleRegisterResponse result = (ReadSingleRegisterResponse) request.getResponse();
        if (result != null && result.isResolveOk()) {
            ReadSingleRegisterResponse singleRegisterResponse = result;
            // The 32-bit value is divided by 100, so a raw 12345 is logged as 123.45. The result
            // is only logged, not stored or broadcast.
            float value = ByteUtils.bytesToInt(singleRegisterResponse.getValue()) / 100f * 1F;
            SolarUtils.logReadWrite("ReadCurrentPowerGen", true, point.getName(), value + "", true);
        } else {
            SolarUtils.logReadWrite("ReadCurrentPowerGen", true, point.getName(), "", false);
        }

    }

    /**
     * readPowerGen is public and can also be called directly on the caller's thread; start instead
     * runs it on the info-request handler.
     */
    public void start() {
        InfoRequestManager infoRequestManager = InfoRequestManager.getInfoRequestManagerInstance();
        Handler infoRequestHandler = infoRequestManager.getInfoRequestHandler();

        infoRequestHandler.post(new Runnable() {

            @Override
            public void run() {
                readPowerGen();
            }
        });
    }
}

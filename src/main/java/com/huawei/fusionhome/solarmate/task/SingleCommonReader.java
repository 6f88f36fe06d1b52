/*
 * Reads a caller-supplied list of signal points and broadcasts all their values in one intent. The
 * caller sets the points with setSignals and the intent action with setAction before calling
 * start. start queues readAndBroadcast on the info-request handler and does nothing if either is
 * missing. readAndBroadcast first reads one register at 35115 as delayValue, then reads each point
 * in list order and adds both the raw responses and their decoded text to the intent.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SingleCommonReader {

    private Context context;
    private String action;

    private TcpHeadCommand transport;
    private Socket socket;

    private List<SignalPoint> signals;
    /**
     * Created only in setSignals, with room for one entry per point, and never cleared between
     * runs. A second start without a new setSignals call appends after the earlier results.
     */
    private ArrayList<String> results;

    public SingleCommonReader(Context context, TcpHeadCommand transport, Socket socket) {
        this.context = context;
        this.transport = transport;
        this.socket = socket;
    }

    public void setSignals(List<SignalPoint> signals) {
        // A null list is ignored and the previous list, if any, stays in place.
        if (signals != null) {
            this.signals = signals;
            results = new ArrayList<String>(signals.size());
        }
    }

    public void setAction(String action) {
        this.action = action;
    }

    @SuppressWarnings("rawtypes")
    private void readAndBroadcast() {
        ReadCommand command = new ReadCommand(35115, 1, "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, command, transport, -1111);
        request.execute();

        // delayValue stays -1 only when there is no response at all; a response that did not
        // resolve is still decoded.
        short delayValue = (short) -1;
        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();
        if (response != null) {
            ReadSingleRegisterResponse answer = response;
            delayValue = ByteUtils.bytesToShort(answer.getValue());
        }

        // start already refuses a null list. If it is null here, the delay read has still been
        // made but nothing is broadcast.
        if (signals == null) {
            return;
        }

        Intent intent = new Intent(action);
        intent.putExtra("delayValue", (int) delayValue);
        int index = 0;
        for (SignalPoint point : signals) {
            int count = point.getMaxValue();
            command = new ReadCommand(point.getMinValue(),
                    point.getMaxValue(), "readCommand");

            request = new RegisterRequest(context, socket, command, transport, -1111);
            request.execute();

            response = (ReadSingleRegisterResponse) request.getResponse();
            // The raw response, possibly null, goes under an indexed key before decoding. Two
            // points give "common_read_res0" and "common_read_res1", alongside the decoded list
            // under "common_read_res".
            intent.putExtra("common_read_res" + index++, response);

            if (response != null && response.isResolveOk()) {
                String msg = "";
                ReadSingleRegisterResponse readSingleRegisterResponse = response;
                switch (count) {
                    case 1:
                        // One register is decoded as signed, unlike in CnInfoReader, so 0xFFFF
                        // becomes "-1", the same text used for a failed read.
                        msg = String.valueOf(ByteUtils.bytesToShort(readSingleRegisterResponse.getValue()));
                        break;
                    case 2:
                        msg = String.valueOf(ByteUtils.bytesToInt(readSingleRegisterResponse.getValue()));
                        break;
                    default:
                        byte[] value = readSingleRegisterResponse.getValue();
                        if (value != null) {
                            msg = new String(value, Charset.defaultCharset()).trim();
                        }
                        break;
                }

                results.add(msg);
                SolarUtils.logReadWrite("ReadSingleCommon", true, point.getName(), msg, true);
            } else {
                // Failed reads add "-1" so list positions still match the order of signals.
                results.add("-1");
                SolarUtils.logReadWrite("ReadSingleCommon", true, point.getName(), "", false);
            }
        }
        intent.putStringArrayListExtra("common_read_res", results);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void start() {
        if (signals == null || action == null) {
            return;
        }
        InfoRequestManager infoRequestManager = InfoRequestManager.getInfoRequestManagerInstance();
        Handler infoRequestHandler = infoRequestManager.getInfoRequestHandler();

        infoRequestHandler.post(new Runnable() {

            @Override
            public void run() {
                readAndBroadcast();
            }
        });
    }
}

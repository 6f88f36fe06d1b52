/*
 * Reads each queued register request over the socket in turn and hands all outcomes to the
 * listener as one map. For each item, execute builds a ReadCommand, runs the request, and wraps
 * the response in a RegisterResult keyed by register address. It calls dispatchMap once after the
 * loop. The items, connection, resultMap and settings fields are inherited from AsyncSocketTask,
 * and the whole loop runs on the thread that calls execute.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;

import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher.MapListener;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

/**
 * 批量同时读取的类
 */
public class MultiRegisterReader extends AsyncSocketTask {
    public MultiRegisterReader(Context context, Socket socket,
                               List<com.huawei.fusionhome.solarmate.entity.RegisterRequest> requests,
                               MapListener settings) {
        super(context, socket, requests, settings);
    }

    @Override
    public void execute() {
        ArrayList<Object> results = new ArrayList<>();
        for (com.huawei.fusionhome.solarmate.entity.RegisterRequest rr : items) {
            ReadCommand command = new ReadCommand(rr.getRegisterAddress(),
                    rr.getRegisterLength(), "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, command, connection, (byte) 0xCB);
            request.execute();

            Response response = request.getResponse();
            RegisterResult result = new RegisterResult(rr);
            // Status 0 marks failure and status 1 marks success; when there is no response at all,
            // the result keeps null response bytes.
            if (response == null) {
                result.setStatus(0);
                result.setResponseBytes(null);
            } else if (!response.isResolveOk()) {
                byte[] responseMsg = response.getReceiveMsg();
                if (responseMsg == null) {
                    result.setStatus(0);
                    result.setResponseBytes(null);
                } else {
                    result.setRequestBytes(responseMsg);
                    // If byte 7 of the raw message is 0x83, the result records response code 0x83
                    // and keeps byte 8 as the response length. Other unresolved messages keep only
                    // the raw bytes, plus whatever status RegisterResult starts with.
                    if (responseMsg[7] == (byte) 0x83) {
                        byte code = responseMsg[8];
                        result.setResponseCode(0x83);
                        result.setResponseLength(code);
                        result.setStatus(0);
                        result.setResponseBytes(null);
                    }
                }
            } else {
                byte[] responseMsg = response.getReceiveMsg();
                result.setStatus(1);
                // The first nine bytes are dropped, so a 13-byte reply yields a 4-byte payload.
                result.setResponseBytes(Arrays.copyOfRange(responseMsg, 9, responseMsg.length));
            }
            // A later request for the same address overwrites the earlier entry in the map.
            resultMap.put(rr.getRegisterAddress(), result);
        }
        Logger2.debug("ReadMultiReg", "postMsgToUI result," + results.size());
        settings.dispatchMap(resultMap);
    }
}

/*
 * Turns each entity RegisterRequest into a device write command and records its outcome in a
 * RegisterResult. A register length of 1 builds a WriteSingleCommand and any other length builds a
 * WriteMultipleCommand. Each command is sent through a filetransfer RegisterRequest on the socket
 * using the inherited connection header. Successful replies give status 1 with the reply bytes
 * from index 10 onward. Missing replies, and error replies marked 0x86 or 0x90, give status 0 with
 * null bytes. The items, resultMap, settings and connection fields come from AsyncSocketTask.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;

import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteMultipleCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteSingleCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;

import java.net.Socket;
import java.util.List;
import java.util.Arrays;

/**
 * Writes each item in list order and hands the results, keyed by register address, to
 * settings.dispatchMap once all writes are done.
 */
public class WriteMultiRegisterTask extends AsyncSocketTask {

    public WriteMultiRegisterTask(Context context, Socket socket,
                                  List<com.huawei.fusionhome.solarmate.entity.RegisterRequest> items,
                                  CallbackDispatcher.MapListener settings) {
        super(context, socket, items, settings);
    }

    @Override
    public void execute() {
        // 逐个发送写寄存器命令
        for (com.huawei.fusionhome.solarmate.entity.RegisterRequest registerItem : items) {
            BaseCommand writeMultipleCommand;
            // For example, an item of length 1 becomes a single-register write of its value bytes,
            // while an item of length 4 becomes a multi-register write covering 4 registers.
            if (registerItem.getRegisterLength() == 1) {
                writeMultipleCommand = new WriteSingleCommand(
                        registerItem.getRegisterAddress(),
                        registerItem.getValueBytes(), "writeCommand");
            } else {
                writeMultipleCommand = new WriteMultipleCommand(
                        registerItem.getRegisterAddress(),
                        registerItem.getRegisterLength(),
                        registerItem.getValueBytes(), "WriteMutilCommand");
            }

            RegisterRequest rq =
                    new RegisterRequest(
                            context, socket, writeMultipleCommand,
                            connection, -0x35);
            rq.execute();
            Response response = rq.getResponse();
            RegisterResult result = new RegisterResult(registerItem);
            // No response at all gives status 0 with no bytes.
            if(response == null) {
                result.setStatus(0);
                result.setResponseBytes(null);
            } else if(!response.isResolveOk()) {
                byte[] bytes = response.getReceiveMsg();
                if(bytes == null) {
                    result.setStatus(0);
                    result.setResponseBytes(null);
                } else {
                    // Byte 7 of the reply is compared with 0x86 and 0x90. Only on a match are byte
                    // 7 and byte 8 stored, as the response code and the response length, with
                    // status 0. Any other byte 7 leaves status and bytes as RegisterResult's
                    // defaults.
                    byte byteL = bytes[7];
                    if((byteL == (byte) 0x86) || (byteL == (byte) 0x90)) // 如果数据包解析不成功
                    {
                        byte errorCode = bytes[8];
                        result.setResponseCode(byteL);
                        result.setResponseLength(errorCode);
                        result.setStatus(0);
                        result.setResponseBytes(null);
                    }
                }
            } else {
                byte[] bytes = response.getReceiveMsg();
                if(bytes == null) {
                    result.setStatus(0);
                    result.setResponseBytes(null);
                } else {
                    result.setStatus(1);
                    // The first 10 bytes are dropped, so a 12-byte reply yields a 2-byte array.
                    result.setResponseBytes(Arrays.copyOfRange(bytes, 10, bytes.length));
                }
            }
            // Results are keyed by address, so if the same address appears twice in items, only
            // the later result is kept.
            resultMap.put(registerItem.getRegisterAddress(), result);
        }
        Logger2.debug("WriteMultiRegister", "postMsgToUI result," + resultMap.size());
        settings.dispatchMap(resultMap);
    }
}

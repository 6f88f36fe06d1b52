/*
 * Sends a fixed heartbeat frame over a ModbusProtocol link, writing the current code into the
 * first byte before each send, and passes each response code to HeartBeatManager.handleResult.
 */
package com.huawei.heartbeat;

import android.os.Handler;

import com.huawei.app.core.protocol.api.ResponseHandler;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.register.client.RegisterClient;

/**
 * modbus 心跳task
 */
public class ModbusHeartBeatTask extends HeartBeatTask {
    private RegisterClient modbusTask;

    private ModbusProtocol link;

    //心跳帧：首字节为设备地址，功能码0x06写单个寄存器，地址0xC34F，值0x0001
    static byte[] frame = {0x00, 0x06, (byte) 0xC3, 0x4F, 0x00, 0x01};

    /**
     * 构造
     *
     * @param link 链路
     */
    public ModbusHeartBeatTask(ModbusProtocol link) {
        this.link = link;
    }

    @Override
    void attach(Handler handler, HeartBeatCodeProvider mapperCodeProvider) {
        super.attach(handler, mapperCodeProvider);
        modbusTask = new RegisterClient(handler);
        modbusTask.setTransport(link);
    }

    @Override
    public void send() {
        if (link != null) {
            if (codeProvider != null) {
                // Only the low 8 bits of the code are kept. Without a provider the byte keeps
                // whatever value it last held.
                frame[0] = (byte) codeProvider.getCode();
            }
            link.send(frame, 3000, new ResponseHandler(handler) {
                public void onResponse(int ret, byte[] data) {
                    HeartBeatManager.getInstance().handleResult(ret);
                }
            });
        }
    }
}

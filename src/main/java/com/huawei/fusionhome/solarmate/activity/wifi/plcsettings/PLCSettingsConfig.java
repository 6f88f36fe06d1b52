/*
 * Reads four single registers from the device over the socket and broadcasts what it got as local
 * broadcast action "1102". The four reads are 47150, 47120, 37254 and 47152, each in its own try
 * block. If one read throws or its response does not resolve, only that value keeps its -1 default
 * and the others still go out. Each value is the short parsed from the received message after its
 * first 9 bytes. postResultErr instead sends action "1103" with no extras.
 */
package com.huawei.fusionhome.solarmate.activity.wifi.plcsettings;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.activity.wifi.quickshutdown.BaseConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.net.Socket;
import java.util.Arrays;

public class PLCSettingsConfig extends BaseConfig {

    public PLCSettingsConfig(ConnectService connectService, Socket socket, TcpHeadCommand headCommand) {
        super(connectService, socket, headCommand);
    }

    @Override
    protected void postResult() {
        // Register 47152's value ends up here, though it is read last. Every value starts at -1 so
        // that a failed read is still broadcast rather than dropped.
        int driver = -1;
        //读取波特率
        int readBote = -1;
        try {
            ReadCommand command = new ReadCommand(47150, 1, "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, command, headCommand, -1);
            request.execute();
            if (request.getResponse() != null && request.getResponse().isResolveOk()) {
                // The first 9 bytes of the received message are skipped and the rest is parsed as
                // a short, so 0x00 0x02 after the header gives 2.
                byte[] value = Arrays.copyOfRange(request.getResponse().getReceiveMsg(), 9, request.getResponse().getReceiveMsg().length);
                readBote = ByteUtils.getShortValue(value);
            }
        } catch (Exception e) {
            Logger2.warn("BaseConfig", " msg = " + e.getMessage(), e);
        }

        //读取开关状态
        int plcBand = -1;
        try {
            // Register 47120 is 0xB810, the same register the settings screen's switch writes 0 or
            // 1 to.
            ReadCommand command = new ReadCommand(47120, 1, "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, command, headCommand, -1);
            request.execute();
            if (request.getResponse() != null && request.getResponse().isResolveOk()) {
                byte[] value = Arrays.copyOfRange(request.getResponse().getReceiveMsg(), 9, request.getResponse().getReceiveMsg().length);
                plcBand = ByteUtils.getShortValue(value);
            }
        } catch (Exception e) {
            Logger2.warn("BaseConfig", " msg = " + e.getMessage(), e);
        }

        int switchingTime = -1;
        try {
            ReadCommand command = new ReadCommand(37254, 1, "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, command, headCommand, -1);
            request.execute();
            if (request.getResponse() != null && request.getResponse().isResolveOk()) {
                byte[] value = Arrays.copyOfRange(request.getResponse().getReceiveMsg(), 9, request.getResponse().getReceiveMsg().length);
                switchingTime = ByteUtils.getShortValue(value);
            }
        } catch (Exception e) {
            Logger2.warn("BaseConfig", " msg = " + e.getMessage(), e);
        }

        //读取PLC频段
        try {
            ReadCommand command = new ReadCommand(47152, 1, "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, command, headCommand, -1);
            request.execute();
            if (request.getResponse() != null && request.getResponse().isResolveOk()) {
                byte[] value = Arrays.copyOfRange(request.getResponse().getReceiveMsg(), 9, request.getResponse().getReceiveMsg().length);
                driver = ByteUtils.getShortValue(value);
            }
        } catch (Exception e) {
            Logger2.warn("BaseConfig", " msg = " + e.getMessage(), e);
        }

        Logger2.debug("BaseConfig", "boterate :" + readBote + ":" + plcBand);
        // Extra 11020 carries register 47120, 11021 carries 47150, 11022 carries 47152 and 11023
        // carries 37254. PlcSettingsActivity reads 11020 to 11022 by these exact keys, so the keys
        // and the values they carry must change together.
        Intent intent = new Intent("1102");
        intent.putExtra("11020", plcBand);
        intent.putExtra("11021", readBote);
        intent.putExtra("11022", driver);
        intent.putExtra("11023", switchingTime);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void postResultErr() {
        //异常处理
        Intent intent = new Intent("1103");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

/*
 * Requests a single log file from the device with start command 67 and turns the uploader's
 * callbacks into broadcasts. A pro of -1 marks the end of the upload; otherwise a successful
 * callback relays the progress under "1100". Both callback variants broadcast "1096" on failure,
 * one attaching the Response and the other the error text.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import android.content.Intent;

import com.huawei.fusionhome.solarmate.activity.wifi.quickshutdown.BaseConfig;
import com.huawei.fusionhome.solarmate.protocol.command.FileUploadStartCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.communication.task.FileUploader;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.net.Socket;

/**
 * PLC日志上传
 */
public class PLCUploadConfig extends BaseConfig implements FileUploader.UploadListener {

    public PLCUploadConfig(ConnectService context, Socket socket, TcpHeadCommand headCommand) {
        super(context, socket, headCommand);
    }

    @Override
    protected void postResult() {
        // Same uploader setup as the multi-file upload, with one command code and one file name.
        FileUploadStartCommand quickCommand = new FileUploadStartCommand("FileUploadStartCommand", 67, null);
        FileUploader fileUploader = new FileUploader(context, socket, quickCommand, headCommand, -1024);
        fileUploader.setFileName("OptimizerLog.txt");
        fileUploader.setListener(this);
        fileUploader.start();
    }

    @Override
    protected void postResultErr() {
        // Failure notice under action "1095", separate from the "1096" result sent by the
        // callbacks.
        Intent loadintent = new Intent("1095");
        loadintent.putExtra("log_content_key", false);
        context.sendBroadcast(loadintent, AppConfig.BROADCAST_PERMISSION);
    }

    public void resultCome(float pro, boolean isSuccess, Response response) {
        // Only the failed end of the upload is reported here; progress and success come through
        // the String variant.
        if (pro == -1 && !isSuccess) {
            Intent loadintent = new Intent("1096");
            loadintent.putExtra("log_content_key", false);
            loadintent.putExtra("RESPONSE", response);
            context.sendBroadcast(loadintent, AppConfig.BROADCAST_PERMISSION);
        }
    }

    @Override
    public void resultCome(float pro, boolean result, String extras) {
        if (pro == -1 && result) {
            Intent loadintent = new Intent("1096");
            loadintent.putExtra("log_content_key", true);
            context.sendBroadcast(loadintent, AppConfig.BROADCAST_PERMISSION);
        } else if (pro == -1 && !result) {
            Intent loadintent = new Intent("1096");
            loadintent.putExtra("log_content_key", false);
            loadintent.putExtra("log_error_msg", extras);
            context.sendBroadcast(loadintent, AppConfig.BROADCAST_PERMISSION);
        } else {
            if (result) {
                Intent i = new Intent("1100");
                // Unlike the multi-file upload, pro is forwarded unscaled because this single file
                // is the whole job.
                i.putExtra("1100", pro);
                context.sendBroadcast(i, AppConfig.BROADCAST_PERMISSION);
            }
        }
    }
}

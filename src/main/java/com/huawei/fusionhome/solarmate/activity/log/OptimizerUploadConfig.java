/*
 * Requests three files from the device through separate FileUploader instances that share this
 * object's socket and head command and report to this one listener. In resultCome, a pro of -1
 * means one file has ended; other calls carry that file's progress. The counters are reset before
 * the uploads start, so one instance tracks one batch at a time. Progress is merged into one
 * rising value broadcast as "1100", and a single "1096" result is broadcast when the third file
 * ends.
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
 * 给optimizer上传配置文件
 */
public class OptimizerUploadConfig extends BaseConfig implements FileUploader.UploadListener{

    /**
     * Number of files that have ended, whether they succeeded or failed; the result broadcast
     * fires when it reaches 3.
     */
    private int mIndex = 0;

    /**
     * Highest merged progress sent so far, kept so the bar never moves backwards.
     */
    private float mPro;

    /**
     * Set once any file ends successfully; it becomes the batch result if the last file to end
     * fails.
     */
    private boolean mFlag = false;

    public OptimizerUploadConfig(ConnectService context, Socket socket, TcpHeadCommand headCommand) {
        super(context, socket, headCommand);
    }

    @Override
    protected void postResult() {
        //第一个文件上传
        FileUploadStartCommand quickCommand = new FileUploadStartCommand("FileUploadStartCommand", 57, null);
        mIndex = 0;
        mFlag = false;
        mPro = 0;
        FileUploader fileUploader = new FileUploader(context, socket, quickCommand, headCommand, -1024);
        fileUploader.setFileName("DC_PLC_RunLog.txt");
        fileUploader.setListener(this);
        fileUploader.start();
        //第二个文件上传
        quickCommand = new FileUploadStartCommand("FileUploadStartCommand", 58, null);
        fileUploader = new FileUploader(context, socket, quickCommand, headCommand, -1024);
        fileUploader.setFileName("DC_PLC_Characteristic_Data.emap");
        fileUploader.setListener(this);
        fileUploader.start();
        //第三个文件上传
        quickCommand = new FileUploadStartCommand("FileUploadStartCommand", 64, null);
        fileUploader = new FileUploader(context, socket, quickCommand, headCommand, -1024);
        fileUploader.setFileName("DC_PLC_White_List.emap");
        fileUploader.setListener(this);
        fileUploader.start();
    }

    @Override
    protected void postResultErr() {
        Intent loadintent = new Intent("1095");
        loadintent.putExtra("log_content_key", false);
        context.sendBroadcast(loadintent, AppConfig.BROADCAST_PERMISSION);
    }

    public void resultCome(float pro, boolean result, Response response) {
    }

    @Override
    public void resultCome(float pro, boolean result, String extras) {
        // In this branch the last file succeeded, so the batch result is true even if an earlier
        // file failed.
        if (pro == -1 && result) {
            mFlag = true;
            mIndex++;
            Intent loadintent = new Intent("1096");
            loadintent.putExtra("log_content_key", true);
            if (mIndex == 3) {
                //所有调试日志上传完成
                context.sendBroadcast(loadintent, AppConfig.BROADCAST_PERMISSION);
            }
        } else if (pro == -1 && !result) {
            // A failed file still counts toward the three, so the batch always ends.
            mIndex++;
            Intent loadintent = new Intent("1096");
            loadintent.putExtra("log_error_msg", extras);
            if (mIndex == 3) {
                //所有调试日志上传完成
                loadintent.putExtra("log_content_key", mFlag);
                context.sendBroadcast(loadintent, AppConfig.BROADCAST_PERMISSION);
            }
        } else {
            if (result) {
                // Each file owns 0.3 of the bar, offset by how many files have already ended; e.g.
                // mIndex 1 and pro 0.5 give 0.3 + 0.15 = 0.45.
                float totalPro = mIndex * 0.3f;
                float curPro = totalPro + pro * 0.3f;
                // A lower report than one already sent is dropped and the old value is broadcast
                // again.
                if (mPro <= curPro) {
                    mPro = curPro;
                }
                Intent i = new Intent("1100");
                i.putExtra("1100", mPro);
                context.sendBroadcast(i, AppConfig.BROADCAST_PERMISSION);
            }
        }
    }
}

package com.huawei.fusionhome.solarmate.communication.task;

import android.content.Context;

import com.huawei.diagnose.log.LogFileWriter;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.filetransfer.FileUploadRequest2;
import com.huawei.fusionhome.solarmate.protocol.command.FileUploadStartCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;

import java.io.File;
import java.net.Socket;

/**
 * Takes one file from the device with FileUploadRequest2's start, data and complete frames on the
 * caller's thread, saves it as fileName in AppConfig.tempLogPath and tells the listener the end
 * (pro -1) and whether the file was taken and saved.
 */
public class FileUploader extends FileUploadRequest2 {
    private String fileName;
    private UploadListener listener;

    public FileUploader(Context context, Socket socket, FileUploadStartCommand command,
                        TcpHeadCommand headCommand, int requestType) {
        super(context, socket, command, headCommand, requestType);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void start() {
        execute();
        boolean ok = response != null && response.isResolveOk();
        if (ok) {
            new File(AppConfig.tempLogPath).mkdirs();
            ok = LogFileWriter.writeFile(response.getData(), AppConfig.tempLogPath, fileName) == 0;
        }
        listener.resultCome(-1, ok, null);
    }

    public interface UploadListener {
        /** pro is the share done (0 to 1), or -1 at the end with result telling success; extras is an error text. */
        void resultCome(float pro, boolean result, String extras);
    }
}

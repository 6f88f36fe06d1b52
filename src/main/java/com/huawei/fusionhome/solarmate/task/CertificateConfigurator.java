/*
 * Uploads a list of certificate files to the device over one socket, then writes a key password
 * and reports the outcome through local broadcasts. startConfiguration queues
 * configureCertificates on the shared info-request handler, and that method sends each file with a
 * FileLoadRequest that reports back to onProgress. A failure reported there clears keepRunning,
 * which stops the remaining uploads and skips the password write. setKeyPassword must be called
 * before the queued run reaches the password write, since a null password throws at getBytes.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.FileEntry;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteMultipleCommand;
import com.huawei.fusionhome.solarmate.filetransfer.FileLoadRequest;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;

public class CertificateConfigurator implements FileLoadRequest.ProgressListener {

    private Context context;
    private Socket socket;
    private TcpHeadCommand connection;
    private List<FileEntry> certFiles;
    /**
     * Only ever cleared and never reset, so one instance stays stopped after the first reported
     * failure.
     */
    private boolean keepRunning = true;
    private String keyPassword;


    public CertificateConfigurator(Context ctx, Socket s, TcpHeadCommand conn, List<FileEntry> entries) {
        this.context = ctx;
        this.socket = s;
        this.connection = conn;
        this.certFiles = entries;
    }

    public void setKeyPassword(String pwd) {
        this.keyPassword = pwd;
    }

    private void configureCertificates() {
        for (FileEntry entry : certFiles) {
            // The application-wide stop flag also ends the loop, and that exit sends no result
            // broadcast.
            if (keepRunning && !SolarApplication.getInstance().isStop()) {
                File file = new File(entry.getFilePath());
                FileLoadRequest loadRequest = new FileLoadRequest(this.context, this.socket,
                        this.connection, -1, entry.getFileType());
                loadRequest.setFile(file);
                loadRequest.setListener(this);
                Logger2.info("ManagerFileConfig", "Start certificate configuration");
                loadRequest.execute();
            } else {
                Logger2.info("ManagerFileConfig", "Exit the certificate configuration page");
                return;
            }

        }
        // Catches a failure reported while uploading the last file, which the loop check never
        // sees.
        if (!keepRunning) {
            Logger2.info("ManagerFileConfig", "Exit the certificate configuration page");
            return;
        }
        // Signal 109's minimum value is used as the register address and its maximum value as the
        // register count.
        SignalPoint point = RegisterAddress.getInstance().getSignal(109);
        Response response = writeMultiCommand(point.getMinValue(), point.getMaxValue(), this.keyPassword.
                getBytes(Charset.forName("UTF-8")));
        // A failed upload has already broadcast failure through onProgress; this broadcast reports
        // the password write.
        if (response != null && response.isResolveOk()) {
            sendResultBroadcast("file_loader_result", true);
            // The log records the password only as a mask.
            SolarUtils.logReadWrite("ManagerFileConfig", false, "密钥密码", "***", Boolean.TRUE);
        } else {
            SolarUtils.logReadWrite("ManagerFileConfig", false, "密钥密码", "***", Boolean.FALSE);
            sendResultBroadcast("file_loader_result", false);
        }
    }

    /**
     * Executes one write-multiple request, then returns the response it recorded; the caller
     * treats null or an unresolved response as failure.
     */
    private Response writeMultiCommand(int address, int length, byte[] data) {
        WriteMultipleCommand command1 = new WriteMultipleCommand(address, length, data,
                "WriteMutilCommand");
        RegisterRequest request1 = new RegisterRequest(this.context, this.socket, command1,
                this.connection, -1);
        request1.execute();
        return request1.getResponse();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get the result,
     * under the import_command_success extra.
     */
    private void sendResultBroadcast(String uri, boolean result) {
        Intent intent = new Intent(uri);
        intent.putExtra("import_command_success", result);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Returns at once; the uploads and the password write happen later on the handler.
     */
    public void startConfiguration() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                configureCertificates();
            }
        });
    }

    @Override
    public void onProgress(int result, String message) {
        // Result 1 or 4 (finish failed) stops the loop before the next file and broadcasts
        // failure; other values are ignored.
        if (result == 1 || result == 4) {
            keepRunning = false;
            sendResultBroadcast("file_loader_result", false);
        }
    }
}

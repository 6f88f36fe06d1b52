/*
 * Runs a two-command exchange with the device. It sends the given start command and broadcasts its
 * reply locally under ACTION_file_start_action. It then sends a complete command for the same file
 * type and only logs whether that succeeded. Before each send, a fresh sequence number is written
 * into the shared requestContext. Both commands go through sendCommand, which resends until a
 * reply resolves or eight attempts have been made. No data frames are requested, and nothing is
 * returned to the caller.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileUpLoadCompleteCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileUploadStartCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.factory.ResponseFactory;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadFinishResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadStartResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SequenceGenerator;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class FileUploadStartRequest extends Request {
    /**
     * Supplies the start frame and the file type reused by the complete command.
     */
    private FileUploadStartCommand startCommand;

    public FileUploadStartRequest(Context context, Socket socket,
                                  FileUploadStartCommand requestCommand,
                                  TcpHeadCommand requestContext, int requestType) {
        super(context, socket, requestContext, requestType);
        this.startCommand = requestCommand;
    }

    @Override
    public void execute() {
        try {
            startConnectService();
            OutputStream dos = socket.getOutputStream();
            InputStream dis = socket.getInputStream();
            int seqNumber = SequenceGenerator.getInstance().nextSequence();
            requestContext.setFlag(seqNumber);
            // The reply is broadcast in any state, including null when every attempt failed, so
            // receivers of ACTION_file_start_action must check it.
            FileUpLoadStartResponse response = (FileUpLoadStartResponse)sendCommand(dos, dis,
                    startCommand);

            Intent intent = new Intent("ACTION_file_start_action");
            intent.putExtra("ACTION_file_start_key", response);
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.sendBroadcast(intent);

            int cmpSeqNumber = SequenceGenerator.getInstance().nextSequence();
            requestContext.setFlag(cmpSeqNumber);
            // The complete command is sent even when the start reply failed.
            FileUpLoadFinishResponse finishResponse = (FileUpLoadFinishResponse)sendCommand(dos, dis,
                    new FileUpLoadCompleteCommand("FileUpLoadCompleteCommand",
                            startCommand.getFileType()));
            if (finishResponse != null && finishResponse.isResolveOk()) {
                // Success is logged only with complete logging on, while failure is always logged.
                if (SolarUtils.isLogComplete()) {
                    Logger2.info("FileUpLoadStartResponse", "File upload start command succeeded");
                }
            } else {
                Logger2.info("FileUpLoadStartResponse", "File upload start command failed");
            }
        } catch (Exception e) {
            Logger2.error("FileUploadRequest", "run", e);
            SolarUtils.sendConnectFailBroadcast(context);
        }
    }

    private void startConnectService() {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1064);
        context.startService(intent);
    }

    private Response sendCommand(OutputStream dos, InputStream dis,
                                 BaseCommand command) throws IOException {
        return sendCommand(dos, dis, command, 0);
    }

    /**
     * Each attempt rebuilds the frame, writes it, reads one reply and resolves both through the
     * factory, with no wait between attempts. A failed attempt recurses with count + 1 until count
     * exceeds 6. Attempts therefore run at counts 0 to 7, eight sends in total, and the last
     * failure returns null.
     */
    private Response sendCommand(OutputStream dos, InputStream dis,
                                 BaseCommand command, int count) throws IOException {
        byte[] data = buildRequest(command);

        if (SolarUtils.isLogComplete()) {
            Logger2.info("FileUploadRequest", "send data == " + ByteUtils.formatBytes(data));
        }
        dos.write(data);
        dos.flush();

        byte[] buffer = readFrame(dis);

        if (SolarUtils.isLogComplete()) {
            Logger2.info("FileUploadRequest", "receive data == " + ByteUtils.formatBytes(buffer));
        }

        Response response =
                ResponseFactory.getInstance().createResponse(command.getName()).resolve(data, buffer);

        if (response.isResolveOk()) {
            return response;
        }

        if (count > 6) {
            return null;
        }

        return sendCommand(dos, dis, command, (count + 1));
    }
}

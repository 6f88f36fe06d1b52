/*
 * Pulls a file from the device frame by frame. A start command returns the frame count, a data
 * command is sent for each frame index and its frame data is appended in order, and a complete
 * command closes the exchange. Before each command is sent, a fresh sequence number is written
 * into the shared requestContext. Each command goes through sendCommand, which resends failed
 * exchanges up to maxRetry times and records resultCode. The outcome goes to the UploadListener
 * when one is set; otherwise it is broadcast locally and kept in response. A start failure ends
 * the run at once, while data or completion failures only mark the overall result as failed.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileUpLoadCompleteCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileUploadDataCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileUploadStartCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.factory.ResponseFactory;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadDataResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadFinishResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadStartResponse;
import com.huawei.fusionhome.solarmate.protocol.response.RawPayload;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SequenceGenerator;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 大文件分帧批量上传
 */
public class FileUploadRequest2 extends Request {
    /**
     * Holds the combined result only after a run without a listener. It stays null after a start
     * failure, a stop, an exception, or any run with a listener.
     */
    public RawPayload response;

    private FileUploadStartCommand requestCommand;

    /**
     * Number of resends after the first attempt in sendCommand. The default of 5 allows up to six
     * sends per command.
     */
    private int maxRetry;
    private UploadListener listener;
    /**
     * Overwritten on every exchange in sendCommand: 0 on success, 1 on failure, and 2 when the
     * reply matches the busy pattern. Error broadcasts carry the value left by the last attempt.
     */
    private int resultCode = 0;

    public FileUploadRequest2(Context context, Socket socket,
                              FileUploadStartCommand requestCommand,
                              TcpHeadCommand requestContext, int requestType) {
        super(context, socket, requestContext, requestType);
        this.requestCommand = requestCommand;
        maxRetry = 5;
    }

    public FileUploadRequest2(Context context, Socket socket,
                              FileUploadStartCommand requestCommand,
                              TcpHeadCommand requestContext, int requestType, int maxRetry) {
        super(context, socket, requestContext, requestType);
        this.requestCommand = requestCommand;
        this.maxRetry = maxRetry;
    }

    /**
     * Checked before each data frame. A stopped application abandons the transfer without sending
     * the complete command.
     */
    private boolean isAppStopped() {
        return SolarApplication.getInstance().isStop();
    }

    @Override
    public void execute() {
        try {
            startConnectService();
            boolean resultOK = true;
            OutputStream dos = socket.getOutputStream();
            InputStream dis = socket.getInputStream();
            // Each command takes a new sequence number into requestContext just before it is sent.
            // Resends inside sendCommand do not take a new one.
            int seqNumber = SequenceGenerator.getInstance().nextSequence();
            requestContext.setFlag(seqNumber);
            FileUpLoadStartResponse startResponse = (FileUpLoadStartResponse)
                    sendCommand(dos, dis, requestCommand);
            // On start failure, two broadcasts go out: the generic fileStartCommandFail, and the
            // request-type intent with an empty RawPayload and RET_CODE. The listener gets the raw
            // reply, or an empty array when there was none. No data or complete commands are sent.
            if (startResponse == null || !startResponse.isResolveOk()) {
                // Local broadcast
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "fileStartCommandFail"));

                Logger2.info("FileUpLoadStartResponse", "File upload start command failed");
                Intent intent = new Intent(String.valueOf(requestType));
                RawPayload errorResponse = new RawPayload();
                intent.putExtra("RESPONSE", errorResponse);
                intent.putExtra("REQ_TYPE", requestType);
                intent.putExtra("RET_CODE", resultCode);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                manager.sendBroadcast(intent);

                if (listener != null) {
                    if (startResponse == null) {
                        listener.onUploadResult(new byte[0], false);
                    } else {
                        listener.onUploadResult(startResponse.getReceiveMsg(), false);
                    }
                }
                return;
            }
            Logger2.info("FileUpLoadStartResponse", "File upload start command succeeded");

            ByteBuilder fileContent = new ByteBuilder(0);
            // A count of zero or less skips the loop, so the complete command follows the start
            // directly and the content is empty.
            int count = startResponse.getFrameCount();
            Log.i("FileUploadRequest", "count : " + count);
            for (int i = 0; i < count; i++) {
                // The stop check applies only when the start command carries the name
                // "FileUploadStartCommand". On stop, the listener gets an empty array and false.
                if ("FileUploadStartCommand".equals(requestCommand.getName())
                        && isAppStopped()) {
                    // Local broadcast
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                            "fileStartCommandFail"));

                    if (listener != null) {
                        listener.onUploadResult(new byte[0], false);
                    }
                    return;
                }

                int dataSeqNo = SequenceGenerator.getInstance().nextSequence();
                requestContext.setFlag(dataSeqNo);
                FileUpLoadDataResponse dataResponse = (FileUpLoadDataResponse)sendCommand(dos, dis,
                        new FileUploadDataCommand("FileUploadDataCommand", requestCommand.getFileType(),
                                i));
                // A frame that still fails after the resends contributes no bytes, so the
                // assembled content lacks that frame's data. resultOK becomes false, but the loop
                // continues with the next index.
                if (dataResponse == null || !dataResponse.isResolveOk()) {

                    resultOK = false;
                    Logger2.info("FileUploadRequest", "File upload data command failed");
                    Intent intent = new Intent(String.valueOf(requestType));
                    RawPayload errorResponse = new RawPayload();
                    intent.putExtra("RESPONSE", errorResponse);
                    intent.putExtra("REQ_TYPE", requestType);
                    intent.putExtra("RET_CODE", resultCode);
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                    manager.sendBroadcast(intent);
                } else {
                    Logger2.info("FileUploadRequest", "File upload data command succeeded");
                    fileContent.append(dataResponse.getFrameData());
                }
            }
            // The complete command is sent even when some frames failed.
            int cmpSeqNumber = SequenceGenerator.getInstance().nextSequence();
            requestContext.setFlag(cmpSeqNumber);
            FileUpLoadFinishResponse finishResponse = (FileUpLoadFinishResponse)sendCommand(dos, dis,
                    new FileUpLoadCompleteCommand("FileUpLoadCompleteCommand",
                            requestCommand.getFileType()));
            if (finishResponse == null || !finishResponse.isResolveOk()) {
                resultOK = false;
                Logger2.info("FileUploadRequest", "File upload completion command failed");
                Intent intent = new Intent(String.valueOf(requestType));
                RawPayload errorResponse = new RawPayload();
                intent.putExtra("RESPONSE", errorResponse);
                intent.putExtra("REQ_TYPE", requestType);
                intent.putExtra("RET_CODE", resultCode);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                manager.sendBroadcast(intent);
            } else {
                Logger2.info("FileUploadRequest", "File upload completion command succeeded");
            }

            // With a listener, the raw bytes go to it and response stays null. Without one, the
            // bytes are wrapped in a RawPayload whose resolve flag mirrors resultOK, then
            // broadcast and stored.
            if (listener != null) {
                byte[] content = fileContent.toByteArray();
                listener.onUploadResult(content, resultOK);
            } else {
                byte[] content = fileContent.toByteArray();
                RawPayload allR = new RawPayload(content);
                if (resultOK) {
                    allR.setResolveOk(true);
                } else {
                    allR.setResolveOk(false);
                }
                broadcastResult(allR);
                response = allR;
            }
        } catch (Exception e) {
            Logger2.error("FileUploadRequest", "run", e);
            SolarUtils.sendConnectFailBroadcast(context);
        }
    }

    private Response sendCommand(OutputStream dos, InputStream dis,
                                 BaseCommand command) throws IOException, InterruptedException {
        return sendCommand(dos, dis, command, 0);
    }

    private void startConnectService() {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1064);
        context.startService(intent);
    }

    /**
     * Builds the frame, writes it, reads one reply frame, and resolves both with the factory
     * response matching the command name. On failure, the call recurses with count + 1 until count
     * reaches maxRetry, then returns null. A busy reply (at least 9 bytes, with the pair at
     * indexes 7 and 8 matching) waits 10 s before the resend. With maxRetry 5 and a device that
     * stays busy, six sends and five waits follow, about 50 s before null is returned.
     */
    private Response sendCommand(OutputStream dos, InputStream dis,
                                 BaseCommand command, int count) throws IOException, InterruptedException {
        byte[] data = buildRequest(command);

        Logger2.error("FileUploadRequest", "send data == " + ByteUtils.toHexString(data));
        dos.write(data);
        dos.flush();

        byte[] buffer = readFrame(dis);

        Logger2.error("FileUploadRequest", "receive data == " + ByteUtils.toHexString(buffer));

        Response response =
                ResponseFactory.getInstance().createResponse(command.getName()).resolve(data, buffer);
        if (response == null || !response.isResolveOk()) {
            resultCode = 1;
            if (buffer != null && buffer.length >= 9) {
                byte type = buffer[7];
                byte sub = buffer[8];
                // 设备忙，稍后重试
                if (-63 == type && 6 == sub) {
                    resultCode = 2;
                }
            }
        } else {
            resultCode = 0;
            return response;
        }

        if (count >= maxRetry) {
            return null;
        }

        if (2 == resultCode) {
            Thread.currentThread().sleep(10 * 1000);
        }
        return sendCommand(dos, dis, command, (count + 1));
    }

    /**
     * Called at most once per run, on the thread running execute, with the assembled bytes and the
     * overall result.
     */
    public interface UploadListener {
        void onUploadResult(byte[] fdata, boolean success);
    }
}

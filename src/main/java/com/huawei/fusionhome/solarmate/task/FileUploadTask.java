/*
 * Pulls a file off the device in three phases over one socket. A start command yields the frame
 * count, one data command per frame index returns payloads that are appended in order, and a
 * complete command closes the transfer. Each command goes through sendCommandWithRetry, which
 * writes the built frame, reads a reply and resolves it by command name, retrying up to maxRetries
 * times. The outcome reaches the listener through uploadInfo: the joined bytes on success, or an
 * empty byte array with errorState as the response code on failure. start clears the global stop
 * flag and runs execute on the info request handler thread.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.util.Log;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.filetransfer.Request;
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
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SequenceGenerator;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Fetches a file from the device with the upload start, data and complete commands.
 */

public class FileUploadTask extends Request {

    /**
     * The start command; its file type is also put into every data and complete command.
     */
    private FileUploadStartCommand request;

    public Socket clientSocket;

    /**
     * Set to 0 after a resolved reply and 1 after a failed one. It becomes 2 when the failed reply
     * has -63 at byte 7 and 6 at byte 8. reportFailure sends the last value as the response code.
     */
    private int errorState = 0;

    /**
     * Extra attempts after the first: 2 allows up to three sends of one command, while 0 or less
     * allows one.
     */
    private int maxRetries;

    public Context context2;

    public CallbackDispatcher uploadInfo = new CallbackDispatcher();

    public FileUploadTask(Context ctx, Socket clientSocket, TcpHeadCommand session, FileUploadStartCommand request, CallbackDispatcher.ValueListener listener, int retries) {
        super(ctx, clientSocket, session, -1);
        this.context2 = ctx;
        this.clientSocket = clientSocket;
        this.request = request;
        this.maxRetries = retries;
        uploadInfo.setValueListener(listener);
    }

    /**
     * Clears the stop flag first so a stop set earlier does not end this transfer at its first
     * frame.
     */
    public void start() {
        SolarApplication.getInstance().setStop(false);
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private Response sendCommand(OutputStream output, InputStream input, BaseCommand command) throws IOException, InterruptedException {
        return sendCommandWithRetry(output, input, command, 0);
    }

    /**
     * A resolved reply returns at once and resets errorState. Otherwise the command is rebuilt and
     * resent until attempt reaches maxRetries, and then null is returned. With maxRetries 2 the
     * attempts are 0, 1 and 2. Each retry is a recursive call.
     */
    private Response sendCommandWithRetry(OutputStream output, InputStream input, BaseCommand command, int attempt) throws IOException, InterruptedException {
        byte[] request = buildRequest(command);
        Logger2.debug("FileUpload", "send data == " + ByteUtils.toHexString(request));
        output.write(request);
        output.flush();

        byte[] response = readFrame(input);
        Logger2.debug("FileUpload", "receive data == " + ByteUtils.toHexString(response));

        Response finish = ResponseFactory.getInstance()
                .createResponse(command.getName())
                .resolve(request, response);

        if (finish != null && finish.isResolveOk()) {
            errorState = 0;
            return finish;
        } else {
            errorState = 1;
            // Only a reply of at least nine bytes is checked, so a short or null reply stays at 1.
            if (response != null && response.length >= 9 && -63 == response[7] && 6 == response[8]) {
                errorState = 2;
            }
        }

        if (attempt >= maxRetries) {
            return null;
        }

        if (2 == errorState) {
            // Waits ten seconds, blocking the handler thread, only after a reply that set
            // errorState to 2; other failures are resent at once.
            Thread.sleep(10 * 1000L);
        }

        return sendCommandWithRetry(output, input, command, attempt + 1);
    }

    private boolean isStopped() {
        return SolarApplication.getInstance().isStop();
    }


    @Override
    public void execute() {
        try {
            OutputStream output = socket.getOutputStream();
            InputStream input = socket.getInputStream();

            // File upload initiation
            int seqStart = SequenceGenerator.getInstance().nextSequence();
            // Each command gets a fresh sequence number set on requestContext just before it is
            // sent.
            requestContext.setFlag(seqStart);
            FileUpLoadStartResponse fileUpLoadStartResponse = (FileUpLoadStartResponse) sendCommand(output, input, request);
            if (fileUpLoadStartResponse == null || !fileUpLoadStartResponse.isResolveOk()) {
                Logger2.info("FileUpLoadStartResponse", "File upload start command failed");
                reportFailure();
                return;
            }

            Logger2.info("FileUpLoadStartResponse", "File upload start command succeeded");

            ByteBuilder byteBuilder = new ByteBuilder(0);
            // A count of 0 skips the data loop and goes straight to the complete command, which
            // then reports an empty byte array as the file.
            int count = fileUpLoadStartResponse.getFrameCount();
            Log.i("FileUpload", "count : " + count);

            for (int i = 0; i < count; i++) {
                // The stop flag is checked only when the start command is named
                // FileUploadStartCommand, and only before each frame.
                if ("FileUploadStartCommand".equals(request.getName())) {
                    if (isStopped()) {
                        reportFailure();
                        return;
                    }
                }

                int seqData = SequenceGenerator.getInstance().nextSequence();
                requestContext.setFlag(seqData);
                FileUpLoadDataResponse dataResponse = (FileUpLoadDataResponse) sendCommand(output, input, new FileUploadDataCommand("FileUploadDataCommand", request.getFileType(), i));

                if (dataResponse == null || !dataResponse.isResolveOk()) {
                    Logger2.info("FileUpload", "File upload data command failed");
                    reportFailure();
                } else {
                    Logger2.info("FileUpload", "File upload data command succeeded");
                    // Payloads are appended in frame index order, so the result holds the frames
                    // in the order they were requested.
                    byteBuilder.append(dataResponse.getFrameData());
                }
            }

            // Upload completed
            int seqFinish = SequenceGenerator.getInstance().nextSequence();
            requestContext.setFlag(seqFinish);
            FileUpLoadFinishResponse finishResponse = (FileUpLoadFinishResponse) sendCommand(output, input, new FileUpLoadCompleteCommand("FileUpLoadCompleteCommand", request.getFileType()));
            if (finishResponse == null || !finishResponse.isResolveOk()) {
                Logger2.info("FileUpload", "File upload completion command failed");
                reportFailure();
                return;
            }
            Logger2.info("FileUpload", "File upload completion command succeeded");
            // The file is reported only after the complete command resolves.
            reportFileData(byteBuilder);


        } catch (Exception e) {
            // Any exception, including an I/O error or a cast of an unexpected response type,
            // reports failure with the errorState left by the last reply and then broadcasts a
            // connection failure.
            Logger2.error("FileUpload", "run", e);
            reportFailure();
            SolarUtils.sendConnectFailBroadcast(this.context);
        }
    }

    private void reportFileData(ByteBuilder builder) {
        // The file bytes travel in the requestBytes field of a RegisterResult built with a null
        // argument; no response code is set here.
        RegisterResult result = new RegisterResult(null);
        result.setRequestBytes(builder.toByteArray());
        uploadInfo.dispatchValue(result);
    }

    private void reportFailure() {

        // An empty byte array marks failure; the response code carries errorState, so the 1 and 2
        // cases can be told apart.
        RegisterResult result = new RegisterResult(null);
        result.setRequestBytes(new byte[0]);
        result.setResponseCode(errorState);

        uploadInfo.dispatchValue(result);
    }
}

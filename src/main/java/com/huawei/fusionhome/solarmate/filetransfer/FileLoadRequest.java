/*
 * Pushes a byte image to a device over an already open socket in up to four protocol steps. A
 * start command announces the total length, data commands carry fixed-size frames, a finish
 * command carries a CRC of the whole image, and an activation command follows when activate is
 * set. The bytes come from file when one is set, otherwise from data. Each command goes through
 * sendCommandWithRetry, which builds, writes and resolves it and resends on failure. A failed step
 * reports a numeric code to the ProgressListener, calls broadcastResult(null) and stops. frameSize
 * and frameIndex are fields because getFrame reads them while execute loops.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import android.content.Context;
import android.content.Intent;

import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ActiveProgressCommand;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileDownLoadDataCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileDownLoadFinishCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileDownLoadStartCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.factory.ResponseFactory;
import com.huawei.fusionhome.solarmate.protocol.response.ActiveProgressResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileDownLoadDataResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileDownLoadFinishResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileDownLoadStartResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SequenceGenerator;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class FileLoadRequest extends Request
{
    /**
     * Optional; when null no progress is reported, and the failure log lines inside the same null
     * checks are skipped too.
     */
    private ProgressListener listener;
    /**
     * file takes precedence over data; execute needs at least one of them set, since the
     * else-branch reads data.length.
     */
    private File file;
    private byte[] data;
    private int deviceId;
    /**
     * Frame length granted by the start response, capped at 224 before use.
     */
    private int frameSize;

    /**
     * Number of full frames, fileLength / frameSize, with any remainder sent as one extra shorter
     * frame.
     */
    private int frameCount;

    /**
     * Loop counter kept as a field so getFrame can compute offsets; after the loop it equals
     * frameCount and serves as the index of the trailing partial frame.
     */
    private int frameIndex;
	/**
	 * Defaults to true; when false the run ends after the finish command with progress code 2 and
	 * no activation command is sent.
	 */
	private boolean activate = true;

	public FileLoadRequest(Context context, Socket socket, TcpHeadCommand tcpHead, int timeout, int deviceId)
    {
        super(context, socket, tcpHead, timeout);
        this.deviceId = deviceId;
		this.activate = true;

    }
    public void setListener(ProgressListener listener)
    {
        this.listener = listener;
    }

	public void setActivate(boolean ac){
		this.activate = ac;
	}
    /**
     * @param file the file to set
     */
    public void setFile(File file)
    {
        this.file = file;
    }

    /**
     * @param data the data to set
     */
    public void setData(byte[] data)
    {
        this.data = data;
    }

    /**
     * Progress codes: 0 activation succeeded, 1 read, start, frame or activation failure, 2
     * finished without activation, 3 single-frame failure, 4 finish failure, 5 unexpected
     * exception, 6 all data sent, 7 per-frame progress, 8 stop requested.
     */
    @Override
    public void execute()
    {
        byte[] fileLoadData = null;
        int fileLength = 0;

        if (file != null)
        {
            fileLoadData = readFileBytes(file);
            // readFileBytes returns null when the file cannot be opened or read.
            if (fileLoadData == null)
            {
                if (listener != null)
                {
                    listener.onProgress(1, "\u6587\u4ef6\u52a0\u8f7d\u542f\u52a8\u547d\u4ee4\u5931\u8d25");
                    Logger2.info("fileLoaderRequest", "File read failed");
                }
                this.broadcastResult(null);
                return;
            }
            // The length comes from file.length(), not from the array just read.
            fileLength = (int) file.length();
        }
        else
        {
            fileLoadData = data;
            fileLength = data.length;
        }

        try
        {
            startConnectService();
            OutputStream os = this.socket.getOutputStream();

            InputStream is = this.socket.getInputStream();
            int sequence = SequenceGenerator.getInstance().nextSequence();
            // Every command takes a fresh number from the shared SequenceGenerator and stores it
            // in requestContext before sending; retries rebuild the frame with the same flag
            // because sendCommandWithRetry never changes it.
            requestContext.setFlag(sequence);
            // The start command carries the device id, the total length and the same 224 used as
            // the frame cap below.
            FileDownLoadStartResponse fileDownLoadStartResponse =
                    (FileDownLoadStartResponse) this.sendCommand(os, is, new FileDownLoadStartCommand(deviceId, fileLength, 224));
            if (fileDownLoadStartResponse == null || !fileDownLoadStartResponse.isResolveOk())
            {
                if (listener != null)
                {
                    listener.onProgress(1, "\u6587\u4ef6\u52a0\u8f7d\u542f\u52a8\u547d\u4ee4\u5931\u8d25");
                    Logger2.info("fileLoaderRequest", "File load start command failed");
                }
                this.broadcastResult(null);
                return;
            }
            // 每次写入数据的大小
            frameSize = fileDownLoadStartResponse.getRecord().getFrameLength();
            // A larger grant such as 512 is cut to 224; a grant of 0 makes the division below
            // throw ArithmeticException, which ends in the generic catch with code 5.
            if (frameSize > 224)
            {
                frameSize = 224;
            }
            // 帧数
            frameCount = fileLength / frameSize;

            Logger2.info("fileLoaderRequest", "fileLength=" + fileLength + " realFrameLen="
                    + frameSize);
            // frameCount is 0 when the image is shorter than one frame, e.g. 100 bytes with
            // frameSize 224, so the whole array goes out as frame 0 and code 6 follows on success.
            if (frameCount == 0)
            {
                int sequence1 = SequenceGenerator.getInstance().nextSequence();
                requestContext.setFlag(sequence1);
                FileDownLoadDataResponse fileDownLoadDateResponse =
                        (FileDownLoadDataResponse) this.sendCommand(os, is, new FileDownLoadDataCommand(deviceId, 0,
                                fileLoadData.length, fileLoadData));

                if (fileDownLoadDateResponse == null || !fileDownLoadDateResponse.isResolveOk())
                {
                    if (listener != null)
                    {
                        listener.onProgress(3, "\u6587\u4ef6\u52a0\u8f7d\u6570\u636e\u547d\u4ee4\u5931\u8d25");
                        Logger2.info("fileLoaderRequest", "File load data command failed 1");
                    }
                    this.broadcastResult(null);
                    return;
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onProgress(6, "");
                    }
                }
            }
            else
            {
                // Example: 1000 bytes with frameSize 224 gives frameCount 4, so frames 0 to 3
                // start at offsets 0, 224, 448 and 672, and progress is reported as "0:4" through
                // "3:4".
                for (frameIndex = 0; frameIndex < frameCount; frameIndex++)
                {
                    // The stop flag is checked only before each full frame, not before the
                    // trailing frame or the finish command.
                    if (SolarApplication.getInstance().isStop())
                    {// 强制停止
                        Logger2.info("fileLoaderRequest", "quit");
                        if (listener != null)
                        {
                            listener.onProgress(8, "");
                            Logger2.info("fileLoaderRequest", "File load data command failed 2");
                        }

                        this.broadcastResult(null);
                        return;
                    }
                    int sequence2 = SequenceGenerator.getInstance().nextSequence();
                    requestContext.setFlag(sequence2);
                    FileDownLoadDataResponse fileDownLoadDateResponse =
                            (FileDownLoadDataResponse) this.sendCommand(os, is, new FileDownLoadDataCommand(deviceId, frameIndex,
                                    frameSize, getFrame(fileLoadData)));
                    if (fileDownLoadDateResponse == null || !fileDownLoadDateResponse.isResolveOk())
                    {
                        if (listener != null)
                        {
                            listener.onProgress(1, "\u6587\u4ef6\u52a0\u8f7d\u6570\u636e\u547d\u4ee4\u5931\u8d25");
                            Logger2.info("fileLoaderRequest", "File load data command failed 4");
                        }
                        this.broadcastResult(null);
                        return;
                    }
                    else
                    {
                        if (listener != null)
                        {
                            listener.onProgress(7, frameIndex + ":" +
                                    frameCount);
                        }
                    }
                }
                // Continuing the example, 1000 - 4 * 224 = 104 bytes are sent from offset 896 as
                // frame 4; an exact multiple such as 896 bytes leaves 0 and no extra frame.
                int lastFrameLen = fileLength - frameCount * frameSize;
                // 如果有剩余的字节
                if (lastFrameLen != 0)
                {
                    int sequence3 = SequenceGenerator.getInstance().nextSequence();
                    requestContext.setFlag(sequence3);
                    FileDownLoadDataResponse fileDownLoadDateResponse =
                            (FileDownLoadDataResponse) this
                                    .sendCommand(os, is, new FileDownLoadDataCommand(deviceId,
                                            frameIndex, lastFrameLen, copyRange(
                                            fileLoadData, fileLength - lastFrameLen, lastFrameLen)));
                    if (fileDownLoadDateResponse == null || !fileDownLoadDateResponse.isResolveOk())
                    {
                        if (listener != null)
                        {
                            listener.onProgress(1, "\u6587\u4ef6\u52a0\u8f7d\u6570\u636e\u547d\u4ee4\u5931\u8d25");
                            Logger2.info("fileLoaderRequest", "File load data command failed 22");
                        }
                        this.broadcastResult(null);
                        return;
                    }
                }
                // Code 6 is reported only after every frame, including the trailing one, has
                // resolved.
                if (listener != null)
                {
                    listener.onProgress(6, "");
                }
            }

            // The finish command carries ByteUtils.computeCrc over the entire byte array that was
            // sent.
            int sequence3 = SequenceGenerator.getInstance().nextSequence();
            requestContext.setFlag(sequence3);
            FileDownLoadFinishResponse fileDownLoadFinishResponse =
                    (FileDownLoadFinishResponse) this
                            .sendCommand(os, is, new FileDownLoadFinishCommand(deviceId,
                                    ByteUtils.computeCrc(fileLoadData)));
            if (fileDownLoadFinishResponse == null || !fileDownLoadFinishResponse.isResolveOk())
            {
                if (listener != null)
                {
                    listener.onProgress(4, "\u6587\u4ef6\u6570\u636e\u52a0\u8f7d\u5b8c\u6210\u547d\u4ee4\u5931\u8d25");
                    Logger2.info("fileLoaderRequest", "File data loading completion command failed 1");
                }
                this.broadcastResult(null);
                return;
            }else {
				// With activate false the run ends here: the listener gets code 2 and
				// broadcastResult receives null.
				if(!activate){
					if (listener!=null){
						listener.onProgress(2, "File data loading completion command succeeded");
					}
					this.broadcastResult(null);
					return ;
				}
			}

            // 升级前激活
            int sequence4 = SequenceGenerator.getInstance().nextSequence();
            requestContext.setFlag(sequence4);
            ActiveProgressResponse activeProgressResponse =
                    (ActiveProgressResponse) this.sendCommand(os, is, new ActiveProgressCommand(deviceId));
            // broadcastResult gets the activation response before it is checked, so receivers see
            // a null or unresolved response too; the local ACTIVEFAILED or ACTIVESUCCESS broadcast
            // then tells the outcome apart.
            this.broadcastResult(activeProgressResponse);
            if (activeProgressResponse == null || !activeProgressResponse.isResolveOk()) {
				if (listener != null) {
					listener.onProgress(1, "\u6587\u4ef6\u6570\u636e\u52a0\u8f7d\u6fc0\u6d3b\u547d\u4ee4\u5931\u8d25");
					Logger2.info("fileLoaderRequest", "File data load activation command failed");
				}
				SolarUtils.sendLocalBroadcast(context, new Intent("ACTION_OPTFILE_ACTIVEFAILED"));
				return;
			}else {
				SolarUtils.sendLocalBroadcast(context, new Intent("ACTION_OPTFILE_ACTIVESUCCESS"));
			}

            Logger2.info("fileLoaderRequest", "File data command succeeded");
            if (listener != null)
            {
                listener.onProgress(0, "\u6587\u4ef6\u6570\u636e\u547d\u4ee4\u6210\u529f");
            }

        }
        catch (IOException e)
        {
            // 如果流有异常，那么重现初始化连接
            Logger2.error("fileLoaderRequest", "IO exception, try to reconnect", e);
            // An IOException from the streams or from readFrame only triggers the
            // COMMON_DISCONNECTED broadcast; neither the listener nor broadcastResult is called on
            // this path.
            Intent intent = new Intent("COMMON_DISCONNECTED");
            SolarUtils.sendLocalBroadcast(context, intent);

        }
        catch (Exception e)
        {
            // Any other exception, such as a failed response cast or a zero frame size, reports
            // code 5 without calling broadcastResult.
            Logger2.error("fileLoaderRequest", "stream error", e);
            if (listener != null)
            {
                listener.onProgress(5, "\u5176\u4ed6\u5f02\u5e38");
            }
        }

    }

    /**
     * 启动连接服务
     */
    private void startConnectService()
    {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1064);
        context.startService(intent);
    }

    /**
     * Starts the retry counter at zero.
     */
    private Response sendCommand(OutputStream os, InputStream is, BaseCommand command)throws IOException
    {
        int count = 0;
        return sendCommandWithRetry(os, is, command, count);
    }

    /**
     * Rebuilds the frame on every attempt. A failed write is retried until retry reaches 3 and
     * then yields null; an unresolved reply is resent until retry reaches 3 and then the failed
     * result itself is returned, so callers check both null and isResolveOk. That allows at most
     * four attempts, while an IOException from readFrame is not caught here and goes up to
     * execute.
     */
    private Response sendCommandWithRetry(OutputStream os, InputStream is, BaseCommand command,
                                          int retry) throws IOException
    {

        byte[] sendMesage = this.buildRequest(command);
        if (SolarUtils.isLogComplete())
        {
            Logger2.info("fileLoaderRequest", "send data = " + ByteUtils.toHexString(sendMesage));
        }
        try
        {
            os.write(sendMesage);
            os.flush();

        }
        catch (IOException e)
        {

            Logger2.error("fileLoaderRequest", "commWithEachOther error", e);
            if (retry >= 3)
            {
                return null;
            }
            else
            {
                return sendCommandWithRetry(os, is, command, retry + 1);
            }

        }
        byte[] receiveMessage = this.readFrame(is);

        if (SolarUtils.isLogComplete())
        {
            Logger2.info("fileLoaderRequest", "receiver data = " + ByteUtils.toHexString(receiveMessage));
        }

        Response result = ResponseFactory.getInstance().createResponse(command.getName()).resolve(sendMesage, receiveMessage);
        if (result.isResolveOk())
        {
            return result;
        }
        else
        {
            if (retry >= 3)
            {
                return result;
            }
            else
            {
                return sendCommandWithRetry(os, is, command, retry + 1);
            }
        }

    }

    /**
     * 从file中读取二进制数据
     */
    private byte[] readFileBytes(File file)
    {
        // A null file yields an empty array, which is distinct from the null returned when reading
        // fails.
        if (file == null)
        {
            return new byte[0];
        }
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try
        {
            // 字节数组流存储数据最后转换成数组返回
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream(1024);
            byte[] b = new byte[1024];
            int n;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((n = fis.read(b)) != -1)
            {
                bos.write(b, 0, n);
            }
            return bos.toByteArray();

        }
        catch (FileNotFoundException e)
        {
            Logger2.error("fileLoaderRequest", "getBytes error", e);
            return null;

        }
        catch (IOException e)
        {
            Logger2.error("fileLoaderRequest", "getBytes error", e);
            return null;
        }
        finally
        {
            // Both streams are closed here on success and on failure; a failed close is only
            // logged.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    Logger2.warn("fileLoaderRequest", "fis error");
                }
            }
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                    Logger2.warn("fileLoaderRequest", "bos error");
                }
            }
        }

    }

    /**
     * 从字节数组中读取当前帧的数据块
     */
    private byte[] getFrame(byte[] data)
    {

        // Offset is frameIndex * frameSize, e.g. frame 2 of size 224 covers bytes 448 to 671.
        return copyRange(data, frameIndex * frameSize, frameSize);
    }

    /**
     * Copies lengthOfCopy bytes starting at indexOfCopyBegin into a new array; a range that runs
     * past the end of the source throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] copyRange(byte[] bytesOfOriginal, int indexOfCopyBegin, int lengthOfCopy)
    {
        byte[] target = new byte[lengthOfCopy];
        for (int i = indexOfCopyBegin; i < indexOfCopyBegin + lengthOfCopy; i++)
        {
            target[i - indexOfCopyBegin] = bytesOfOriginal[i];
        }
        return target;
    }

    /**
     * result is one of the codes listed on execute; msg is empty, a frame counter "index:count",
     * or a text message.
     */
    public interface ProgressListener
    {
        public void onProgress(int result, String msg);
    }

}

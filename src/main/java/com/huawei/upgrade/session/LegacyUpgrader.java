/*
 * Upgrades a device with the files of a release described by vercfg.xml, as one reused session,
 * through the file sender. start sets the handler and channel. loadAndUpgrade parses the release
 * and sends a consult request with the release code, version strings and file count. A reply code
 * of 1 starts the file transfer, one file at a time, and then activation. If activation does not
 * finish at once, its progress is polled every second. Each step is started from the previous
 * reply's callback, and the shared status makes replies from an abandoned step fail.
 */
package com.huawei.upgrade.session;

import android.os.Handler;

import com.huawei.app.download.base.DownloadCallback;
import com.huawei.app.download.base.FileInfo;
import com.huawei.app.download.broadcast.FileSender;
import com.huawei.app.core.protocol.modbus.ModbusBuffers;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.upgrade.ReleaseInfo;
import com.huawei.upgrade.ReleaseParser;
import com.huawei.upgrade.UpgradeCallback;
import com.huawei.util.log.Logger2;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Upgrade session that negotiates with the device, sends every file of the release
 * through {@link FileSender} and then activates the new version.
 */
public class LegacyUpgrader extends BaseUpgrader {

    private static LegacyUpgrader instance;

    /**
     * Returns the same object on every call, so reset must clear the per-upgrade fields before
     * each session.
     */
    public static LegacyUpgrader getInstance() {
        if (null == instance) {
            instance = new LegacyUpgrader();
        }
        return instance;
    }

    private LegacyUpgrader() {
    }

    @Override
    public void start(Handler handler, ModbusProtocol channel) {
        reset();

        this.handler = handler;
        this.channel = channel;
        FileSender.getInstance().init(this.handler, this.channel);
    }

    private FileInfo currentFile;

    /**
     * Counts files skipped after error 197381; reaching the file count fails the upgrade with
     * 198149.
     */
    private int failCount = 0;

    private ReleaseInfo config = null;
    /**
     * totalSize is the byte total of the release and doneSize the bytes of finished or skipped
     * files; they give the overall progress percentage.
     */
    private int totalSize = 0;
    private int doneSize = 0;
    private int fileIndex = 0;

    /**
     * Leaves config and callback in place; startUpgrade overwrites them right after calling this.
     */
    protected void reset() {
        this.totalSize = 0;
        this.doneSize = 0;
        this.currentFile = null;
        this.fileIndex = 0;
        this.failCount = 0;

        setStopRequested(false);
    }

    @Override
    public int loadAndUpgrade(String filePath, UpgradeCallback callback) {
        // A missing or empty release reports 198150 to the given callback and returns -1 before
        // any state changes.
        ReleaseInfo config = ReleaseParser.parse(filePath, "vercfg.xml");
        if (config == null || config.getFiles().isEmpty()) {
            failTo(198150, callback);
            return -1;
        }
        return startUpgrade(config, callback);
    }

    /**
     * Cancelling the sender stops a running transfer. The flag and IDLE status then stop the step
     * chain, and a reply still pending fails the status check in sendRequest.
     */
    public void cancel() {
        FileSender.getInstance().cancel();

        setStopRequested(true);
        setStatus(Status.IDLE);
    }

    /**
     * Refuses to start unless the session is IDLE, reporting 198144 to the new callback only.
     */
    private int startUpgrade(ReleaseInfo config, UpgradeCallback callback) {
        if (!checkStatus(Status.IDLE)) {
            failTo(198144, callback);
            return -1;
        }
        reset();

        this.config = config;
        this.callback = callback;

        for (FileInfo file : this.config.getFiles()) {
            this.totalSize += file.getFileLength();
        }

        Logger2.info("", "start upgrade, " + this.config.toString());
        return sendRequest(new ConsultStep(), Status.CONSULT);
    }

    private class ConsultStep implements UpgradeStep {
        @Override
        public byte[] buildRequest() {
            // Consult request body: bytes 0x2F, 0x40 and 0x2A, the release code as one byte,
            // version and patch version as 20-byte fields, the file count, and then the bytes
            // 0x42, 1 and 1.
            ByteBuffer packet = ModbusBuffers.allocateFrame(100, (byte) 0, (byte) 0x7);
            packet.put((byte) 0x2F);
            packet.put((byte) 0x40);
            packet.put((byte) 0x2A);
            packet.put((byte) config.getReleaseCode());
            packet.put(toPaddedBytes(config.getVersion()));
            packet.put(toPaddedBytes(config.getPatchVersion()));
            packet.put((byte) config.getFiles().size());
            packet.put((byte) 0x42);
            packet.put((byte) 0x1);
            packet.put((byte) 0x1);

            byte[] data = packet.array();
            return Arrays.copyOf(data, packet.position());
        }

        @Override
        public int parseResponse(byte[] data) {

            // A byte count below 1 gives 198160. Only response code 1 proceeds to the file
            // transfer; code 0 gives 198149 and any other code 198152.
            ByteBuffer packet = ModbusBuffers.wrapResponse(data);
            int byteCount = (int) packet.get() & 0xFF;
            if (1 > byteCount) {
                return 198160;
            }
            int respCode = (int) packet.get() & 0xFF;
            Logger2.info("", "Consult: respCode=" + respCode);
            switch (respCode) {
                case 0:
                    return 198149;
                case 1:
                    break;
                default:
                    return 198152;
            }
            sendNextFile();
            return 0;
        }
    }

    // Encodes the string into a zero-padded 20-byte field.
    private byte[] toPaddedBytes(String string) {
        byte[] data = new byte[20];
        byte[] strBytes = string.getBytes(Charset.defaultCharset());
        System.arraycopy(strBytes, 0, data, 0, strBytes.length);
        return data;
    }

    /**
     * The stop check lets a cancel take effect between files; after the last file the chain moves
     * to activation.
     */
    private void sendNextFile() {
        if (isStopped()) {
            return;
        }
        if (fileIndex == config.getFiles().size()) {
            // all files are sent, activate them
            sendRequest(new ActivateStep(), Status.ACTIVE);
            return;
        }
        // Files go out with whatever sizes they already carry, since this session negotiates none.
        currentFile = config.getFiles().get(fileIndex);
        setStatus(Status.LOAD_FILE);

        FileSender.getInstance().startSend(currentFile, false, new DownloadCallback(handler) {
            @Override
            public void onProgress(int percent, int totalSize, int doneSize) {
                reportProgress(percent, totalSize, doneSize);
            }

            public void onError(int errCode, int sessionId) {
                handleLoadError(errCode);
            }

            @Override
            public void onSuccess() {
                onFileLoaded();
            }
        });
    }

    /**
     * Example: with files of 400 and 600 bytes, the first at 25 percent gives (25*400 + 0)/1000 =
     * 10. The second at 0 percent, after the first completes, gives 40000/1000 = 40.
     */
    private void reportProgress(int percent, int totalSize, int doneSize) {
        // overall percentage weighted by the file lengths
        int progress = (int) (((long) percent * currentFile.getFileLength() + (this.doneSize * 100L)) / this.totalSize);
        reportProgress(new UpgradeCallback.Progress(0, progress, fileIndex, totalSize, doneSize));
    }

    /**
     * Starting the next file from the sender's success callback keeps the transfers sequential.
     */
    private void onFileLoaded() {
        this.doneSize += currentFile.getFileLength();
        this.fileIndex++;
        sendNextFile();
    }

    /**
     * A 197381 error skips the file and counts its length as done; other errors end the upgrade
     * with that code.
     */
    private void handleLoadError(int error) {
        if (error == 197381) {
            failCount++;
            if (failCount == config.getFiles().size()) {
                fail(198149);
            } else {
                onFileLoaded();
            }
        } else {
            fail(error);
        }
    }

    private class ActivateStep implements UpgradeStep {
        @Override
        public byte[] buildRequest() {
            ByteBuffer packet = ModbusBuffers.allocateFrame(100, (byte) 0, (byte) 0x4);
            packet.put((byte) 1);
            packet.put((byte) 0xFF);

            byte[] data = packet.array();
            return Arrays.copyOf(data, packet.position());
        }

        /**
         * The reply must be exactly two bytes, file type then activation code. Code 0 succeeds at
         * once, and any other code starts polling instead of failing.
         */
        @Override
        public int parseResponse(byte[] data) {
            ByteBuffer packet = ModbusBuffers.wrapResponse(data);
            int byteCount = (int) packet.get() & 0xFF;
            if (2 != byteCount) {
                return 198160;
            }
            // skip the file type byte
            packet.get();
            int activeCode = (int) packet.get() & 0xFF;
            Logger2.info("", " Active: respCode=" + activeCode);
            if (activeCode == 0) {
                succeed(activeCode);
            } else {
                sendRequest(new QueryProgressStep(), Status.GET_ACTIVE_PROGRESS);
            }
            return 0;
        }
    }

    private class QueryProgressStep implements UpgradeStep {
        @Override
        public byte[] buildRequest() {

            ByteBuffer packet = ModbusBuffers.allocateFrame(100, (byte) 0, (byte) 0xD);
            packet.put((byte) 1);
            packet.put((byte) 0xFF);

            byte[] data = packet.array();
            return Arrays.copyOf(data, packet.position());
        }

        /**
         * Requires exactly three bytes. Codes 0 and 3 both succeed, passing the code to succeed,
         * and code 1 reports progress and polls again. Any other code fails with 198148.
         */
        @Override
        public int parseResponse(byte[] data) {

            ByteBuffer packet = ModbusBuffers.wrapResponse(data);
            int byteCount = (int) packet.get() & 0xFF;
            if (3 != byteCount) {
                return 198160;
            }
            int fileType = (int) packet.get() & 0xFF;
            int activeCode = (int) packet.get() & 0xFF;
            int progress = (int) packet.get() & 0xFF;
            Logger2.info("", " QueryActiveProgress: fileType=" + fileType + " activeCode=" + activeCode + " progress="
                    + progress);
            switch (activeCode) {
                case 0:
                    succeed(activeCode);
                    break;
                case 1:
                    // still activating: report and poll again after a second
                    reportProgress(new UpgradeCallback.Progress(1, progress, 0, 0, 0));

                    // Polling restarts through sendRequest after the one-second wait, so a cancel
                    // in between stops it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendRequest(new QueryProgressStep(), Status.GET_ACTIVE_PROGRESS);
                        }
                    }, 1000);
                    break;
                case 3:
                    succeed(activeCode);
                    break;
                default:
                    return 198148;
            }
            return 0;
        }
    }
}

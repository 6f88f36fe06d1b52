/*
 * Upgrades a device with the files of a release described by vercfg.xml, as one reused session.
 * start must run first to set the handler and channel; loadAndUpgrade then parses the release and
 * sends a consult request. Its reply may change the window size, and the files are then broadcast
 * one at a time, each successful or skipped file advancing fileIndex. After the last file the
 * session sends an activate request and then polls activation progress every second until the
 * device reports a final code. Each step runs from the previous reply's callback, and the shared
 * status gates every reply.
 */
package com.huawei.upgrade.session;

import android.os.Handler;

import com.huawei.app.download.base.DownloadCallback;
import com.huawei.app.download.base.FileInfo;
import com.huawei.app.download.broadcast.BroadcastDownloader;
import com.huawei.app.core.protocol.modbus.ModbusBuffers;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.upgrade.ReleaseInfo;
import com.huawei.upgrade.ReleaseParser;
import com.huawei.upgrade.UpgradeCallback;
import com.huawei.util.log.Logger2;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Upgrade session that negotiates the transfer parameters, sends every file of the release
 * through {@link BroadcastDownloader} and then activates the new version.
 */
public class CoreUpgrader extends BaseUpgrader {

    private static CoreUpgrader instance;

    /**
     * Returns the same object on every call, so all per-upgrade counters live in fields that reset
     * clears.
     */
    public static CoreUpgrader getInstance() {
        if (null == instance) {
            instance = new CoreUpgrader();
        }
        return instance;
    }

    private CoreUpgrader() {
    }

    @Override
    public void start(Handler handler, ModbusProtocol channel) {
        reset();
        this.handler = handler;
        this.channel = channel;
        BroadcastDownloader.getInstance().init(this.handler, this.channel);
    }

    /**
     * Passed to each file as its frame timeout; it is never changed by negotiation.
     */
    private int blockSize = 20;
    /**
     * Defaults to 512 and is replaced only by a consult reply that carries train format 1 and unit
     * 2; the value persists into later sessions because reset does not restore it.
     */
    private int windowSize = 512;

    private FileInfo currentFile;

    /**
     * Counts files skipped after error 197381; when it reaches the file count the whole upgrade
     * fails.
     */
    private int failCount = 0;

    private ReleaseInfo config = null;

    /**
     * Sum of all file lengths, the denominator of overall progress; doneSize holds the lengths of
     * files already finished or skipped.
     */
    private int totalSize = 0;
    private int doneSize = 0;
    private int fileIndex = 0;

    /**
     * Sent in the consult request, and the device must echo the same value or the consult fails.
     */
    private int packetSize = 32;

    /**
     * Clears only the counters and the stop flag; config and callback are replaced by
     * startUpgrade.
     */
    private void reset() {
        this.totalSize = 0;
        this.doneSize = 0;
        this.currentFile = null;
        this.fileIndex = 0;
        this.failCount = 0;

        setStopRequested(false);
    }

    /**
     * On a missing or empty release, the callback gets 198150 and the method returns -1 without
     * touching the session state.
     */
    public int loadAndUpgrade(String filePath, UpgradeCallback callback) {
        ReleaseInfo config = ReleaseParser.parse(filePath, "vercfg.xml");
        if (config == null || config.getFiles().isEmpty()) {
            failTo(198150, callback);
            return -1;
        }
        return startUpgrade(config, callback);
    }

    /**
     * Cancelling the downloader first stops any file transfer. The stop flag then ends the session
     * at its next step boundary, and a reply still pending finds the status no longer matching.
     */
    public void cancel() {
        BroadcastDownloader.getInstance().cancel();
        setStopRequested(true);
        setStatus(Status.IDLE);
    }

    /**
     * An upgrade starts only from IDLE; otherwise the new callback gets 198144 and the running
     * session is left alone.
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
            // Consult request body: a byte 13, the file count as one byte, packetSize as a short,
            // the equipment code as an int, the shorts 1 and 2, and windowSize as a short. copyOf
            // trims the buffer to the bytes written.
            ByteBuffer packet = ModbusBuffers.allocateFrame(100, (byte) 1, (byte) 0x10);
            packet.put((byte) 13);
            packet.put((byte) config.getFiles().size());

            packet.putShort((short) packetSize);
            packet.putInt(config.getEquipChrtCode());
            packet.putShort((short) 1);
            packet.putShort((short) 2);
            packet.putShort((short) windowSize);
            byte[] data = packet.array();
            return Arrays.copyOf(data, packet.position());
        }

        @Override
        public int parseResponse(byte[] data) {
            // Checks run in order: a byte count below 12 gives 198160, response code 3 gives
            // 198151, and then any other nonzero code, an echoed size other than packetSize or a
            // flag other than the equipment code gives 198146.
            ByteBuffer packet = ModbusBuffers.wrapResponse(data);
            int byteCount = (int) packet.get() & 0xFF;
            if (12 > byteCount) {
                return 198160;
            }
            int respCode = (int) packet.getShort() & 0xFFFF;
            int packetSize = (int) packet.getShort() & 0xFFFF;
            int salveFlag = packet.getInt();
            if (3 == respCode) {
                return 198151;
            }
            Logger2.info("", "Consult: respCode=" + respCode + ", windowSize=" + packetSize + ", salveFlag=" + salveFlag);
            if (respCode != 0 || CoreUpgrader.this.packetSize != packetSize || config.getEquipChrtCode() != salveFlag) {
                return 198146;
            }
            // skip an int field that is not used
            packet.getInt();
            // Example: byte count 18 with format 1, unit 2 and size 1024 sets windowSize to 1024,
            // the frame size of every file that follows; other format or unit values keep the old
            // size.
            if (byteCount > 12) {
                int trainFormat = (int) packet.getShort() & 0xFFFF;
                int socketWindowUnit = (int) packet.getShort() & 0xFFFF;
                int socketWindowSize = (int) packet.getShort() & 0xFFFF;
                if (1 == trainFormat && 2 == socketWindowUnit) {
                    windowSize = socketWindowSize;
                }
            }
            sendNextFile();
            return 0;
        }
    }

    /**
     * Checking the stop flag here is what lets cancel halt the session between files.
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
        currentFile = config.getFiles().get(fileIndex);
        // The negotiated sizes are stored on the file before its transfer starts: the socket
        // window (bytes) is the broadcast frame size, the packet size the frames per window and
        // the block size the wait after each frame.
        currentFile.setFrameSize(windowSize);
        currentFile.setWindowSize(packetSize);
        currentFile.setFrameTimeout(blockSize);
        setStatus(Status.LOAD_FILE);

        BroadcastDownloader.getInstance().startDownload(currentFile, false, new DownloadCallback(handler) {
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
     * Example: files of 300 and 700 bytes give totalSize 1000; the second file at 50 percent, with
     * doneSize 300, yields (50*700 + 300*100)/1000 = 65. The long arithmetic keeps percent times
     * length from overflowing int.
     */
    private void reportProgress(int percent, int totalSize, int doneSize) {
        // overall percentage weighted by the file lengths
        int progress = (int) (((long) percent * currentFile.getFileLength() + (this.doneSize * 100L)) / this.totalSize);
        reportProgress(new UpgradeCallback.Progress(0, progress, fileIndex, totalSize, doneSize));
    }

    /**
     * The next file starts from inside the downloader's success callback, so the files are sent
     * strictly one after another.
     */
    private void onFileLoaded() {
        this.doneSize += currentFile.getFileLength();
        this.fileIndex++;
        sendNextFile();
    }

    /**
     * Error 197381 skips the current file but still adds its length to doneSize; any other error
     * ends the upgrade.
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

    /**
     * The reply must have a byte count of exactly 6, and only its leading short is read; zero
     * starts progress polling and anything else fails with 198147.
     */
    private class ActivateStep implements UpgradeStep {
        @Override
        public byte[] buildRequest() {
            ByteBuffer packet = ModbusBuffers.allocateFrame(100, (byte) 1, (byte) 0x14);
            packet.put((byte) 1);
            packet.put((byte) 0xFF);

            byte[] data = packet.array();
            return Arrays.copyOf(data, packet.position());
        }

        @Override
        public int parseResponse(byte[] data) {
            ByteBuffer packet = ModbusBuffers.wrapResponse(data);
            int byteCount = (int) packet.get() & 0xFF;
            if (6 != byteCount) {
                return 198160;
            }
            int respCode = (int) packet.getShort() & 0xFFFF;
            Logger2.info("", " Active: respCode=" + respCode);
            if (respCode != 0) {
                return 198147;
            }
            sendRequest(new QueryProgressStep(), Status.GET_ACTIVE_PROGRESS);
            return 0;
        }
    }

    /**
     * The reply must carry exactly three bytes: file type, activation code and progress. Codes 0
     * and 5 succeed, code 1 polls again, codes 4 and 3 fail with their own errors, and any other
     * code fails with 198148.
     */
    private class QueryProgressStep implements UpgradeStep {
        @Override
        public byte[] buildRequest() {

            ByteBuffer packet = ModbusBuffers.allocateFrame(100, (byte) 1, (byte) 0x15);
            packet.put((byte) 1);
            packet.put((byte) 0xFF);

            byte[] data = packet.array();
            return Arrays.copyOf(data, packet.position());
        }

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
                case 5:
                    succeed(activeCode);
                    break;
                case 1:
                    // still activating: report and poll again after a second
                    reportProgress(new UpgradeCallback.Progress(1, progress, 0, 0, 0));
                    // The delayed poll goes through sendRequest, so a cancel during the one-second
                    // wait ends polling there.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendRequest(new QueryProgressStep(), Status.GET_ACTIVE_PROGRESS);
                        }
                    }, 1000);

                    break;
                case 4:
                    return 198152;
                case 3:
                    return 198149;
                default:
                    return 198148;
            }
            return 0;
        }
    }
}

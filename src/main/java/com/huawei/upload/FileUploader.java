/*
 * Pulls a file from a remote device in three request/response phases over a ModbusProtocol
 * transport. A start request gets a reply giving the file length and frame length; one data
 * request per frame index follows, with each reply's payload appended in order to a buffer; a
 * finish request then gets a reply carrying a CRC that is checked against the received bytes. The
 * state field records the current phase, and each response handler ignores replies that arrive in
 * another phase. start and cancel post their work onto the handler, and deliver must supply the
 * transport before start runs. Busy replies (result 6) are retried after a delay up to the file's
 * attempt limit, and outcomes reach FileCallback as progress, success with the bytes, or failure
 * codes.
 */
package com.huawei.upload;

import android.os.Handler;

import com.huawei.app.core.protocol.api.ResponseHandler;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.filetransfer.upload.FileCallback;
import com.huawei.filetransfer.upload.FileInfo;
import com.huawei.filetransfer.upload.TransferTask;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.util.log.Logger2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class FileUploader extends TransferTask {
    private static final int TIMEOUT_START = 3000;
    private static final int TIMEOUT_DATA = 20000;
    private static final int TIMEOUT_FINISH = 3000;
    private FileInfo file;
    private FileCallback callback;
    private ModbusProtocol transport; 
    // 0 idle, 1 start sent, 2 data requested, 3 finish sent, 4 cancel sent
    private int state;
    /**
     * Index of the next frame to request; each data reply must echo this same index.
     */
    private int frameIndex;
    /**
     * Derived from fileLength and frameLength in handleStartResponse and used as the progress
     * denominator.
     */
    private int frameCount;
    private int frameLength;
    private int fileLength;
    /**
     * Allocated at exactly fileLength bytes, so its backing array is the finished file and the CRC
     * input.
     */
    private ByteBuffer fileBuffer;
    private int bytesReceived;
    /**
     * Counts consecutive busy replies in the current phase; any other reply clears it, but reset
     * does not.
     */
    private int retryCount;

    public FileUploader(Handler handler) {
        super(handler);
        reset();
    }

    @Override
    public void deliver( Object transport) {
        this.transport = (ModbusProtocol) transport;
    }

    /**
     * Clears the per-transfer counters and buffer and returns to idle; retryCount, frameCount and
     * frameLength keep their values.
     */
    private void reset() {
        frameIndex = 0;
        fileLength = 0;
        bytesReceived = 0;
        state = 0;
        fileBuffer = null;
    }

    /**
     * Returns 0 at once; the start request is sent later on the handler, and its outcome arrives
     * only through the callback.
     */
    @Override
    public int start( final FileInfo file, final FileCallback callback) {
        handler.post( new Runnable() {
            @Override
            public void run() {
                startUpload(file, callback);
            }
        });
        return 0;
    }

    /**
     * Sets state 1 before sending so the reply handler accepts only a reply to this start; a busy
     * reply resends the whole start request, which resets the transfer again.
     */
    private int startUpload( FileInfo file, FileCallback callback) {
        reset();
        this.file = file;
        this.callback = callback;
        state = 1;

        byte[] data = buildStartPacket();
        transport.logSend(data, false);

        return transport.send(data, TIMEOUT_START, new ResponseHandler(handler) {
            @Override
            public void onResponse(int result,  byte[] data) {
                if(state != 1) {
                    Logger2.info("UploadStart", "Status error " + state);
                    return;
                }

                if(null != data) {
                    transport.logRecv(data, false);
                }

                if(result == 6) {
                    retryAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            startUpload(file, callback);
                        }
                    }, state);
                } else {
                    // Any reply other than busy ends the retry streak; result 0 parses the start
                    // reply and any other result fails with 131333.
                    retryCount = 0;
                    if (result == 0) {
                        int ret = handleStartResponse(data);
                        if (ret != 0) {
                            notifyError(ret);
                        }
                    } else {
                        Logger2.info("UploadStart", "Response error " + result);
                        notifyError(131333);
                    }
                }
            }
        });
    }

    /**
     * Layout: size byte, fixed bytes 0x41 and 0x05, a length byte counting the type byte plus any
     * content, the type byte, then the content; with 3 content bytes the length byte is 4 and the
     * packet is 8 bytes. The 200-byte buffer leaves room for at most 195 content bytes.
     */
    private byte[] buildStartPacket() {
        ByteBuffer buffer = ByteBuffer.allocate(200);
        buffer.order(ByteOrder.BIG_ENDIAN);

         byte[] param = file.getContent();
        int length = (param == null ? 1 : param.length + 1);

        buffer.put((byte)file.getSize() );
        buffer.put((byte)0x41);
        buffer.put((byte)0x05);
        buffer.put((byte)length );
        buffer.put((byte)file.getType() );
        if(param != null) {
            buffer.put(param);
        }

        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Expects the type at offset 4, a big-endian int length at offsets 5 to 8 and the frame length
     * at offset 9, hence the 10-byte minimum. With length 1000 and frame length 240 there are 4
     * full frames plus a 40-byte remainder, so frameCount is 5. Lengths below 0 or above
     * 10,000,000 are refused before allocation, and an empty file goes straight to the finish
     * phase.
     */
    private int handleStartResponse( byte[] data) {
        if (data == null || data.length < 10) {
            return 131329;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.position(4);

        int diiType = buffer.get() & 0xFF;
        if( diiType != file.getType() ) {
            return 131330;
        }

        fileLength = buffer.getInt(); //file length

        if( fileLength < 0 || fileLength > 10_000_000 ) {
            return 131328;
        }
        fileBuffer = ByteBuffer.allocate(fileLength);
        frameLength = buffer.get() & 0xFF;
        if( fileLength == 0) {
            frameCount = 0;
        } else if( frameLength == 0 ) {
            return 131337;
        } else {
            frameCount = fileLength / frameLength;
            if( fileLength % frameLength != 0) {
                ++frameCount;
            }
        }

        Logger2.info("", String.format("file len %d, frame len %d, frame count %d", fileLength,
                frameLength, frameCount));

        if( frameCount == 0) {
            sendFinish(false);
        } else {
            sendDataChunk();
        }
        return 0;
    }

    /**
     * Runs task after the file's retry delay only if the phase still equals expectedState both now
     * and when the delay ends, so a cancel or a finished transfer drops pending retries.
     */
    private void retryAfterDelay( final Runnable task,  final int expectedState) {
        // The task gives up with error 6 once retryCount + 1 reaches getMaxAttempts(). For example,
        // a value of 3 allows 2 retries.
        if( retryCount + 1 >= file.getMaxAttempts() ) {
            notifyError(6);
        } else if ( expectedState == state ) {
            ++retryCount;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if( expectedState == state) {
                        task.run();
                    }
                }
            }, file.getRetryDelay() );
        } else {
            Logger2.info("", "status changed");
        }
    }

    /**
     * Requests frame frameIndex in state 2; a busy reply resends the same index, and a successful
     * reply lets handleDataResponse either request the next frame or move on to finish.
     */
    private int sendDataChunk() {
        state = 2;
        byte[] data = buildDataPacket();

        return transport.send(data, TIMEOUT_DATA, new ResponseHandler(handler) {
            @Override
            public void onResponse(int result,  byte[] data) {
                if(state != 2) {
                    Logger2.info("UploadData" , "Status error " + state);
                    return;
                }

                if(result == 6) {
                    retryAfterDelay( new Runnable() {
                        @Override
                        public void run() {
                            sendDataChunk();
                        }
                    }, state);
                } else {
                    retryCount = 0;
                }

                // A busy reply has already scheduled its retry above and matches neither branch
                // here.
                if(result == 0) {
                    int ret = handleDataResponse(data);
                    if( ret != 0) {
                        notifyError( ret );
                    }
                } else if (result != 6) {
                    Logger2.info("UploadData" , " Response error " + result);
                    notifyError(131334);
                }
            }
        });
    }

    /**
     * Layout: size byte, 0x41, 0x06, length 3 for the type byte and two-byte index, the type byte,
     * then frameIndex as big-endian 16 bits; frame 258 is sent as 01 02.
     */
    private byte[] buildDataPacket() {
        ByteBuffer buffer = ByteBuffer.allocate(2000);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.put((byte)file.getSize() );
        buffer.put((byte)0x41);
        buffer.put((byte)0x06 );
        buffer.put((byte)0x03);
        buffer.put((byte)file.getType() );
        buffer.putShort((short)frameIndex);

        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * The byte at offset 3 counts the type, the two-byte index and the payload, so the payload is
     * size - 3 bytes: size 243 carries 240 bytes. A reply is rejected if its type or echoed index
     * differs, or if its payload would exceed the bytes left in the reply or in fileBuffer, so
     * nothing beyond fileLength is stored.
     */
    private int handleDataResponse(byte[] data) {
        if (data == null || data.length < 7) {
            return 131329;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.position(3);
        int size = buffer.get() & 0xFF;
        if( size < 3 ) {
            return 131329;
        }

        int diiType = buffer.get() & 0xFF;
        if( diiType != file.getType() ) {
            return 131330;
        }

        int nFrameIndex = buffer.getShort() & 0xFFFF;
        if( nFrameIndex != frameIndex ) {
            return 131331;
        }

        int frameSize = size - 1 - 2;
        if (frameSize > buffer.remaining() || fileBuffer == null || frameSize > fileBuffer.remaining()) {
            return 131329;
        }
        byte[] frameData = new byte[frameSize];
        buffer.get( frameData, 0, frameData.length );
        ++frameIndex;
        bytesReceived += frameData.length;
        appendFrame( frameData );

        // Frame-based progress: after frame 2 of 5 this reports 40 percent.
        notifyProgress(frameIndex * 100 / frameCount, frameIndex, frameCount);

        // Completion is judged by the bytes received rather than by the frame count.
        if( bytesReceived >= fileLength ) {
            sendFinish(false);
        } else {
            // A second, byte-based progress report: with 480 of 1000 bytes received it reports 48.
            notifyProgress(bytesReceived * 100 / fileLength, frameIndex, frameCount);
            sendDataChunk();
        }

        return 0;
    }

    /**
     * One request format serves both normal completion and cancellation; state 3 or 4 tells
     * handleFinishResponse which one it is.
     */
    private int sendFinish(final boolean cancel) {
        byte[] data = buildFinishPacket();
        transport.logSend(data, false);

        if(!cancel) {
            state = 3;
        } else {
            state = 4;
        }
        return transport.send(data, TIMEOUT_FINISH, new ResponseHandler(handler) {
            @Override
            public void onResponse(int result,  byte[] data) {
                if( 3 != state && 4 != state) {
                    Logger2.info("UploadFinish", "Status error " + state);
                    return;
                }
                if(null != data) {
                    transport.logRecv(data, false);
                }
                if(result == 6) {
                    retryAfterDelay( new Runnable() {
                        @Override
                        public void run() {
                            sendFinish(cancel);
                        }
                    }, state);
                } else {
                    retryCount = 0;
                }
                if(result == 0) {
                    int ret = handleFinishResponse(data);
                    if( ret != 0 ) {
                        notifyError( ret );
                    }
                } else if (result != 6) {
                    Logger2.info("UploadFinish", " Response error " + result);
                    notifyError(131335);
                }
                // Any finish response other than busy (6) returns the task to idle, so later
                // responses fail their state checks.
                if (result != 6) {
                    state = 0;
                }
            }
        });
    }

    /**
     * Layout: size byte, 0x41, 0x0C, length 1 for the type byte alone, then the type byte.
     */
    private byte[] buildFinishPacket() {
        ByteBuffer buffer = ByteBuffer.allocate(2000);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.put((byte)file.getSize() );
        buffer.put((byte)0x41);
        buffer.put((byte)0x0C);
        buffer.put((byte)0x01);
        buffer.put((byte)file.getType());

        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Reads the length at offset 3 and the type at offset 4. A cancel reply reports failure 131336
     * and returns 0 so the caller does not report a second error. Otherwise the big-endian CRC at
     * offsets 5 and 6 is compared with computeCrc over the whole buffer; an empty file skips the
     * comparison and completes with a zero-length array.
     */
    private int handleFinishResponse( byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.position(3);
        int frameLen = buffer.get() & 0xFF;
        if( frameLen < 3 ) {
            return 131329;
        }
        int diiType = buffer.get() & 0xFF;
        if( diiType != file.getType() ) {
            return 131330;
        }

        if (4 == state) {
            notifyError(131336);
            return 0;
        }

        int remoteCrc = buffer.getShort() & 0xffff;
        int localCrc = ByteUtils.computeCrc(fileBuffer.array());
        if (fileLength != 0 && remoteCrc != localCrc) {
            Logger2.info("", String.format("crc err %d vs %d", remoteCrc, localCrc));
            return 131332;
        } else {
            notifyProgress(100, frameCount, frameCount);
            notifyComplete(fileBuffer.array());
        }
        return 0;
    }

    private void notifyComplete( final byte[] data) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(data);
            }
        });
    }

     /**
      * Logs the code before calling onFailure; codes include 6 for exhausted retries and the
      * values returned by the response parsers.
      */
     private void notifyError( final int errorCode) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info("", "err notify: " + errorCode);
                callback.onFailure(errorCode);
            }
        });
    }

    private void notifyProgress( final int percent,  final int cur,  final int total) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(percent, cur, total);
            }
        });
    }

    /**
     * fileBuffer's position advances with each frame, so frames must be appended in index order,
     * which handleDataResponse enforces.
     */
    private void appendFrame( byte[] frame) {
        fileBuffer.put(frame);
    }

    /**
     * Returns 0 at once and performs the cancel later on the handler.
     */
    @Override
    public int cancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                doCancel();
            }
        });
        return 0;
    }

    /**
     * Does nothing while idle; otherwise sends the finish request in cancel mode, which makes the
     * next finish reply report 131336. Without a callback, nothing is sent.
     */
    private int doCancel() {
        if (state == 0) {
            Logger2.info("", "");
            return 0;
        }

        if (callback != null) {
            Logger2.info("", "stop file upload");
            sendFinish(true);
        } else {
            Logger2.info("", "");
        }
        return 0;
    }
}

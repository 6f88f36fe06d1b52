/*
 * Base for download tasks that send request packets over a Modbus transport one at a time and
 * react to each reply. sendPacket encodes a Packet, records the status it expects, and hands the
 * bytes to the transport with a handler that checks the reply. A busy reply schedules the same
 * packet again after the timeout, up to the retry limit, and a good reply is decoded by the packet
 * itself, which may chain the next send. The stopped flag, retry counter and pending retry are
 * shared across those callbacks, and transport must be set before the first send.
 */
package com.huawei.app.download.broadcast;

import com.huawei.app.core.protocol.api.ResponseHandler;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.app.download.base.DownloadTask;
import com.huawei.util.log.Logger2;

public abstract class CommandSender extends DownloadTask {

    protected ModbusProtocol transport;

    private boolean stopped = false;

    /**
     * Pending busy-retry runnable, kept so setStopped can remove it from ownerHandler.
     */
    private RetryTask retryTask;

    /**
     * Counts consecutive busy replies; cleared by reset and by any reply whose code is not the
     * busy code.
     */
    private int retryCount;

    /**
     * Reply timeout passed to the transport, and also the delay before resending after a busy
     * reply.
     */
    private int timeout = 20000; //ms

    /**
     * With 3, the fourth consecutive busy reply ends the transfer, because ++retryCount gives 4,
     * which is greater than 3.
     */
    private int maxRetries = 3;

    public int getTimeout() {
        return timeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Each transfer starts with a fresh busy counter.
     */
    @Override
    protected void reset() {
        retryCount = 0;
        super.reset();
    }

    /**
     * Only a change from running to stopped logs and removes a pending retry; setting the same
     * value again just stores it.
     */
    protected void setStopped(boolean stopped) {
        if (this.stopped != stopped) {
            if (stopped) {
                Logger2.info("", "set need stop");
                if (ownerHandler != null && retryTask != null) {
                    ownerHandler.removeCallbacks(retryTask);
                }
            }
        }

        this.stopped = stopped;
    }

    /**
     * When stopped, this also moves the status to IDLE, so every stop check after a cancel leaves
     * the task idle.
     */
    protected boolean isStopped() {
        if (stopped) {
            setStatus(DownloadStatus.IDLE);
            return true;
        }
        return false;
    }

    /**
     * One request/reply step: encode builds the request bytes, and decode parses the reply and
     * returns 0 when handled or a code that ends the transfer.
     */
    protected interface Packet {
        byte[] encode();
        int decode(byte[] data);
    }

    /**
     * Returns -1 without sending when stopped, otherwise the transport's result; the status is set
     * before sending so the reply handler can confirm the task is still in that step.
     */
    protected int sendPacket(final Packet packet, final DownloadStatus status) {
        if (isStopped()) {
            return -1;
        }

        byte[] data = packet.encode();
        setStatus(status);

        return transport.send(data, timeout, new ResponseHandler(ownerHandler) {
            @Override
            public void onResponse(int errCode, byte[] data) {
                if (!checkStatus(status)) {
                    finishWithError(197377);
                    return;
                }

                if (errCode == 131073) {
                    finishWithError(197394);
                    return;
                }

                // device busy: resend the same packet after a delay
                if (errCode == 6) {
                    if (++retryCount > getMaxRetries()) {
                        finishWithError(197395, errCode);
                        return;
                    } else {
                        // The retry reuses the same Packet, so encode runs again and the same
                        // bytes are resent, while retryCount keeps counting.
                        retryTask = new RetryTask(packet, status);
                        ownerHandler.postDelayed(retryTask, getTimeout());
                        return;
                    }
                } else {
                    // Any non-busy reply clears the counter, so the limit applies only to busy
                    // replies in a row.
                    retryCount = 0;
                }

                if (errCode != 0) {
                    finishWithError(197393, errCode);
                    return;
                }

                // Checked again after the reply arrives so a cancel made while waiting stops
                // before decode chains another packet.
                if (isStopped()) {
                    return;
                }

                // decode may itself call sendPacket for the next step, and its nonzero result is
                // passed on to finishWithError.
                int errMsgType = packet.decode(data);
                if (errMsgType != 0) {
                    finishWithError(errMsgType);
                    return;
                }
            }
        });
    }


    /**
     * Runs on ownerHandler after the delay and calls sendPacket again, which first checks the
     * stopped flag.
     */
    private class RetryTask implements Runnable {
        final Packet packet;
        final DownloadStatus status;

        RetryTask(Packet packet, DownloadStatus status) {
            this.packet = packet;
            this.status = status;
        }

        @Override
        public void run() {
            Logger2.info("", "equip busy retry: " + retryCount + " status: " + status);
            sendPacket(packet, status);
        }
    }

}

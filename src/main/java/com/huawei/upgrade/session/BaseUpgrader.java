/*
 * Runs an upgrade session as a chain of request and response steps over a Modbus channel. Each
 * step implements UpgradeStep to build its request and parse its reply, and sendRequest moves the
 * session status to that step before sending. The reply arrives through the handler, and
 * sendRequest hands it to the step only if the status is unchanged and the transport reported no
 * error. A stop flag set by setStopRequested is polled through isStopped, so a stop takes effect
 * only when the next step begins.
 */
package com.huawei.upgrade.session;

import android.os.Handler;

import com.huawei.app.core.protocol.api.ResponseHandler;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.upgrade.UpgradeCallback;
import com.huawei.upgrade.UpgradeProcess;
import com.huawei.util.log.Logger2;

public abstract class BaseUpgrader extends UpgradeProcess {

    protected ModbusProtocol channel;

    private boolean stopRequested = false;

    /**
     * Logs only when the flag turns from false to true; setting the same value again is silent.
     */
    protected void setStopRequested(boolean stop) {
        if (this.stopRequested != stop) {
            if (stop) {
                Logger2.info("", "set need stop");
            }
        }
        this.stopRequested = stop;
    }

    /**
     * Polling has a side effect: a pending stop also returns the session status to IDLE, so
     * callers can simply return.
     */
    protected boolean isStopped() {
        if (this.stopRequested) {
            setStatus(Status.IDLE);
            return true;
        }
        return false;
    }

    /**
     * Sets the handler and channel that every later upgrade uses.
     */
    public abstract void start(Handler handler, ModbusProtocol channel);

    /**
     * Reads vercfg.xml in filePath and sends its files; 0 when the session started.
     */
    public abstract int loadAndUpgrade(String filePath, UpgradeCallback callback);

    /**
     * parseResponse returns 0 to continue, and the step itself starts the next request; any other
     * value is passed to fail as the error code.
     */
    protected interface UpgradeStep {
        byte[] buildRequest();

        int parseResponse(byte[] data);
    }

    /**
     * Returns -1 without sending when a stop is pending, otherwise whatever channel.send returns;
     * the reply is handled later through the response handler.
     */
    protected int sendRequest(final UpgradeStep step, final Status status) {
        if (isStopped()) {
            return -1;
        }

        final byte[] request = step.buildRequest();
        setStatus(status);

        return channel.send(request, 20000, new ResponseHandler(handler) {
            @Override
            public void onResponse(final int error, final byte[] data) {

                // A status that changed while waiting, for example through cancel, means this
                // reply belongs to a step that is no longer current.
                if (!checkStatus(status)) {
                    fail(198145);
                    return;
                }
                if (error == 0x20001) {
                    fail(198162);
                    return;
                }
                if (error != 0) {
                    Logger2.debug("", "Upgrade Response error:" + error);
                    fail(198161);
                    return;
                }
                // stop requested while waiting for the response
                if (isStopped()) {
                    return;
                }

                int result = step.parseResponse(data);
                if (result != 0) {
                    fail(result);
                }
            }
        });
    }
}

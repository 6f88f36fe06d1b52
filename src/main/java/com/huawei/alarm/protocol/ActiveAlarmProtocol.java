package com.huawei.alarm.protocol;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

import java.util.List;

/**
 * Result sink for active alarm queries; the Modbus layer delivers every callback through post().
 */
public abstract class ActiveAlarmProtocol extends HandlerWrapper {
    public ActiveAlarmProtocol(Handler handler) {
        super(handler);
    }
    /**
     * this is deliver active alarm data to under layer
     */
    public abstract int queryActiveAlarms(List<ActiveAlarm> activeAlarms);

    /**
     * this is note under layer alarm query operation status
     */
    public abstract int getActiveStatus(int errcode);

    /**
     * this is get active number from under layer
     */
    public int getActiveCount() {
        // Returning 0 makes ModbusAlarmProtocol.clearAlarm reject the request with 199169.
        return 0;
    }

    /**
     * this is note under layer operation progress
     */
    public abstract int onActiveProgress(int progress);

    /**
     * Sent as the file size of each active query.
     */
    public int getPendingCount() {
        return 0;
    }

}

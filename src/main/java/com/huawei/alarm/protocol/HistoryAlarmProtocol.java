package com.huawei.alarm.protocol;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

import java.util.List;

/**
 * Result sink for history queries; the Modbus layer delivers every callback through post().
 */
public abstract class HistoryAlarmProtocol extends HandlerWrapper {
    public HistoryAlarmProtocol(Handler handler) {
        super(handler);
    }
    /**
     * this is deliver history alarm data to under layer
     */
    public abstract int queryHistoryAlarms(List<HistoryAlarm> activeAlarms);

    /**
     * this is note under layer alarm query operation status
     */
    public abstract int getHistoryStatus(int errcode);

    /**
     * this is get history number from under layer
     */
    public int getHistoryCount() {
        // Returning 0 is sent as the file size of every history query.
        return 0;
    }

    /**
     * this is note under layer operation progress
     */
    public abstract int onHistoryProgress(int progress);

}

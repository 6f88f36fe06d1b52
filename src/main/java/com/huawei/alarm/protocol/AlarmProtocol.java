package com.huawei.alarm.protocol;

import android.os.Handler;

/**
 * This class is guideline for interaction with under layer.
 * This class is used for retrieve async active alarm, active clear, history alarm query.
 */
public abstract class AlarmProtocol {

    private Handler handler;

    /**
     * Subclasses reuse this handler through getHandler for their transport, file callbacks and
     * register client.
     */
    public AlarmProtocol(Handler handler) {
        this.handler = handler;
    }

    /**
     * get delivered handler.
     * @return handler
     */
    protected Handler getHandler(){
        return handler;
    }


    /**
     * configure protocol's under layer data transport
     */
    public abstract void setDataSource(Object dataSource);
    /**
     * Given by under layer to do async get active alarm records.
     */
    public abstract int getActiveAlarms(ActiveAlarmProtocol activeAlarms);

    /**
     * this is delivered to under layer for async get history alarm records.
     */
    public abstract int getHistoryAlarms(HistoryAlarmProtocol historyAlarms,
                      HistoryWarningType historyWanType, int startIndex, int count);

    /**
     * this is delivered to under layer for async clear an active alarm.
     */
    public abstract int clearAlarm(ActiveAlarm alarm, ActiveAlarmProtocol activeAlarms);

    /**
     * Selects the history query form; HISTORY_WRANING_NUM makes the Modbus layer send an empty
     * request.
     */
    public enum HistoryWarningType{
        HISTORY_WRANING_GENERATOR_TIME,
        HISTORY_WRANING_RECOVER_TIME,
        HISTORY_WRANING_GENANDRECOVER_TIME,
        HISTORY_WRANING_NUM
    }
}

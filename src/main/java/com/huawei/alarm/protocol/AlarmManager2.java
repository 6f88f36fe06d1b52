package com.huawei.alarm.protocol;

import android.os.Handler;

import com.huawei.util.log.Logger2;
import com.huawei.alarm.modbus.ModbusAlarmProtocol;
import com.huawei.app.core.service.alarm.provider.AlarmHandlerProvider;
import com.huawei.app.core.protocol.api.Protocol;

/**
 * This is the top level to manage active alarm and history alarm.
 * AlarmProtocol is contained in it for operate active/history alarms.
 */
public final class AlarmManager2 {

    private Handler handler;
    private static AlarmManager2 instance = null;
    private AlarmProtocol protocol;

    private AlarmManager2() {
    }

    /**
     * AlarmManager instance.
     *
     * @return an Alarm Manager
     */
    public static synchronized AlarmManager2 getInstance() {
        if (instance == null) {
            instance = new AlarmManager2();
            instance.bindHandler(AlarmHandlerProvider.getInstance().getHandler());
        }
        return instance;
    }

    /**
     * HandlerThread initialization.
     *
     * @param handler handler call when async retriever operation done.
     */
    private void bindHandler(Handler handler) {
        this.handler = handler;
        // Starts unconfigured; the get and clear calls return -1 until configure installs a
        // protocol.
        protocol = null;
    }

    /**
     * Configure a protocol for communication with under layer.
     *
     * @param link a protocol object
     */
    public void configure(Protocol link) {
        // Only type 1 builds a new ModbusAlarmProtocol, replacing any earlier one; other types
        // keep whatever was configured before.
        if (1 == link.getType()) {
            // create protocol handle here.
            protocol = new ModbusAlarmProtocol(handler);
        }
        // The Modbus protocol casts this link, so it must be a ModbusProtocol there.
        protocol.setDataSource(link);
    }

    /**
     * Get active alarm record from under layer.
     *
     * @return error code about this operation.
     */
    public int getActiveAlarms(ActiveAlarmProtocol activeAlarms) {
        if (protocol != null) {
            return protocol.getActiveAlarms(activeAlarms);
        }
        Logger2.info("AlarmManager",  "Get active alarm failed.protocol object is null");
        // -1 means not configured, distinct from the protocol's own codes such as 199169.
        return -1;
    }

    /**
     * Get history alarms from under layer.
     * @param historyWanType query alarm about occur | recover | both time
     * @param startIndex query range
     * @param count query count
     * @return error code
     */
    public int getHistoryAlarms(HistoryAlarmProtocol historyAlarms,
                                AlarmProtocol.HistoryWarningType historyWanType, int startIndex, int count) {
        if (protocol != null) {
            return protocol.getHistoryAlarms(historyAlarms, historyWanType, startIndex, count);
        }
        Logger2.info("AlarmManager",  "Get history alarm failed.protocol object is null");
        return -1;
    }

    /**
     * Clear/ignore an active alarm.
     *
     * @param alarm a alarm entity
     * @return error code about this operation.
     */
    public int clearAlarm(ActiveAlarm alarm, ActiveAlarmProtocol activeAlarms) {
        if (protocol != null) {
            return protocol.clearAlarm(alarm, activeAlarms);
        }
        Logger2.info("AlarmManager",  "Clear alarm failed.protocol object is null");
        return -1;
    }
}

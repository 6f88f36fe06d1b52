/*
 * Implements the alarm protocol over a Modbus link. Active and history alarm queries are sent as
 * typed file uploads through a FileUploader, and clearing an alarm is a register write through a
 * RegisterClient. Each query stores its caller's handle in a field, builds a small big-endian
 * request payload and starts the transfer with a callback. That callback later parses fixed-size
 * little-endian records from the returned bytes and posts results, status codes or progress back
 * through the caller's handle. setDataSource must run before clearAlarm, which fails without it,
 * and it also hands the link to the uploader.
 */
package com.huawei.alarm.modbus;

import android.os.Handler;

import com.huawei.util.log.Logger2;
import com.huawei.alarm.protocol.ActiveAlarm;
import com.huawei.alarm.protocol.ActiveAlarmProtocol;
import com.huawei.alarm.protocol.AlarmProtocol;
import com.huawei.alarm.protocol.HistoryAlarm;
import com.huawei.alarm.protocol.HistoryAlarmProtocol;
import com.huawei.filetransfer.upload.FileCallback;
import com.huawei.filetransfer.upload.FileInfo;
import com.huawei.upload.FileUploader;
import com.huawei.register.client.RegisterClient;
import com.huawei.property.ParameterItem;
import com.huawei.property.ParameterListener;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is a way for interaction with under layer.
 * This class is used for retrieve async active alarm, active clear, history alarm query.
 */
public class ModbusAlarmProtocol extends AlarmProtocol {

    /**
     * Handle of the most recent active query. ActiveQueryCallback reads this field when the
     * transfer finishes, so a newer getActiveAlarms call redirects where an earlier transfer's
     * results go.
     */
    private ActiveAlarmProtocol activeQuery;
    /**
     * Handle of the most recent history query, read by HistoryQueryCallback and the history
     * dispatchers when they run, so a newer getHistoryAlarms call replaces it for any transfer
     * still in progress.
     */
    private HistoryAlarmProtocol historyQuery;
    /**
     * Created in the constructor, so it already exists when setDataSource passes it the link.
     */
    private FileUploader transport;
    /**
     * Stays null until setDataSource runs; clearAlarm checks for it.
     */
    private ModbusProtocol dataSource;

    /**
     * configure modbus an about under layer data transport
     */
    @Override
    public void setDataSource(Object dataSource) {
        // The cast throws ClassCastException for any link that is not a ModbusProtocol, and that
        // happens before the uploader is given the link.
        this.dataSource = (ModbusProtocol) dataSource;
        this.transport.deliver(dataSource);
    }

    public ModbusAlarmProtocol(Handler handler) {
        super(handler);
        transport = new FileUploader(handler);
    }

    /**
     * Given by under layer to do async get active alarm records.
     * @param activeAlarms active alarm protocol handle
     * @return error code
     */
    @Override
    public int getActiveAlarms(ActiveAlarmProtocol activeAlarms) {
        // A null handle returns 199169 without storing anything or starting a transfer.
        if (activeAlarms == null) {
            return 199169;
        }
        Logger2.info("AlarmManagerModbus", "AlarmManager Modbus enter get Active alarm");
        FileInfo fileInfo = new FileInfo();
        // Type 0xA1 marks the active-alarm upload; history queries use 0xA2.
        fileInfo.setType(0xA1);
        fileInfo.setSize(activeAlarms.getPendingCount());
        fileInfo.setContent(buildActiveQuery());
        // Stored just before the transfer starts; the callback reads this field rather than the
        // argument.
        activeQuery = activeAlarms;
        FileCallback callback = new ActiveQueryCallback(getHandler());
        // Returns the uploader's start code at once; the records arrive later through
        // ActiveQueryCallback.
        return transport.start(fileInfo, callback);
    }

    /**
     * build modbus file upload request parameter
     */
    private static byte[] buildActiveQuery() {
        // Six bytes: two one-byte codes and then a zero 4-byte int, giving 11 04 00 00 00 00. The
        // position ends at 6, so the copy is the whole array.
        ByteBuffer buffer = ByteBuffer.allocate(6);

        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte)0x11);
        buffer.put((byte)0x04);
        buffer.putInt(0);

        return Arrays.copyOfRange(buffer.array(), 0, buffer.position());
    }

    /**
     * build modbus file upload request parameter
     */
    private static byte[] buildHistoryQuery(
            HistoryWarningType historyWanType, int startIndex, int count) {
        byte[] result = new byte[0];
        ByteBuffer buffer;

        // HISTORY_WRANING_NUM yields an empty payload. The other three values all produce the same
        // bytes, because the last byte is always 0xFF and is not taken from the type.
        if (historyWanType != HistoryWarningType.HISTORY_WRANING_NUM) {
            // 11 = (1 type + 1 subtype + 4 startIndex + 4 count + 1 historyType)
            buffer = ByteBuffer.allocate(11);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte)0x21);
            buffer.put((byte)0x09);
            // Example: startIndex 10 and count 5 give 21 09 00 00 00 0A 00 00 00 05 FF.
            buffer.putInt(startIndex);
            buffer.putInt(count);
            buffer.put((byte)0xFF);

            result = Arrays.copyOfRange(buffer.array(), 0, buffer.position());
        }
        return result;
    }

    /**
     * Get history alarms from under layer.
     * @param historyWanType query alarm about occur | recover | both time
     * @param startIndex query range
     * @param count query count
     * @return error code
     */
    @Override
    public int getHistoryAlarms(HistoryAlarmProtocol historyAlarms,
                                HistoryWarningType historyWanType, int startIndex, int count) {

        Logger2.info("AlarmManagerModbus", "AlarmManager Modbus enter get history alarm");
        if (historyAlarms == null) {
            // A null handle returns 199169 and leaves historyQuery unchanged.
            return 199169;
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.setType(0xA2);
        fileInfo.setSize(historyAlarms.getHistoryCount());
        fileInfo.setContent(buildHistoryQuery(historyWanType, startIndex, count));
        historyQuery = historyAlarms;
        FileCallback callback = new HistoryQueryCallback(getHandler());
        return transport.start(fileInfo, callback);
    }

    /**
     * Clear/ignore an active alarm.
     * @param alarm an alarm entity
     * @return error code about this operation.
     */
    @Override
    public int clearAlarm(ActiveAlarm alarm, ActiveAlarmProtocol activeAlarms) {
        // A failed precondition is reported twice: as a posted getActiveStatus(199169) when the
        // handle is not null, and as the return value.
        if (dataSource == null
                || (activeAlarms == null)
                || (activeAlarms.getActiveCount() == 0)){
            dispatchActiveStatus(activeAlarms, 199169);
            return 199169;
        }
        // Only the first four bytes are used; copyOf trims the array to the buffer position.
        ByteBuffer buffer = ByteBuffer.allocate(100);
        buffer.order(ByteOrder.BIG_ENDIAN);

        final List<ParameterItem> params = new ArrayList<ParameterItem>();
        // A new client is made for each call and bound to the stored link.
        RegisterClient client = new RegisterClient(getHandler());
        client.setTransport(dataSource);

        ParameterItem param = new ParameterItem(activeAlarms.getActiveCount(), 4, 1);
        param.setDataType(5);

        final short type = (short)alarm.getType();
        final short channel = (short)alarm.getChannel();
        // Type and channel are narrowed to 16 bits and written big-endian, so type 3 and channel 2
        // give 00 03 00 02.
        buffer.putShort(type);
        buffer.putShort(channel);
        byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
        param.setData(data);

        params.add(param);

        // The method returns 0 right after queuing the write; the real outcome comes only through
        // this callback.
        client.writeRegisters(activeAlarms.getPendingCount(), params, new ParameterListener.ListCallback(getHandler()) {
            @Override
            public void onResult(List<ParameterItem> parameters) {
                if (parameters != null) {
                    ParameterItem param = parameters.get(0);
                    // Result code 0 on the first returned item counts as success and posts a null
                    // list to queryActiveAlarms.
                    if (param != null && param.getResultCode() == 0) {
                        dispatchActiveAlarms(activeAlarms, null);
                        return;
                    }
                }
                // A null list, a null first item or a nonzero result code all end here with status
                // 199170.
                dispatchActiveStatus(activeAlarms, 199170);
                Logger2.debug("", "alarm del err id:"+type + " reason:" + channel);
            }
        });
        return 0;
    }

    /**
     * Posts queryActiveAlarms through the handle's own post method; a null handle drops the
     * result.
     */
    private void dispatchActiveAlarms(
            final ActiveAlarmProtocol protocol, final List<ActiveAlarm> alarms) {
        if (protocol != null) {
            protocol.post(new Runnable() {
                @Override
                public void run() {
                    protocol.queryActiveAlarms(alarms);
                }
            });
        }
    }

    private void dispatchActiveStatus(final ActiveAlarmProtocol protocol, final int status) {
        if (protocol != null) {
            protocol.post(new Runnable() {
                @Override
                public void run() {
                    protocol.getActiveStatus(status);
                }
            });
        }
    }

    private void dispatchActiveProgress(final ActiveAlarmProtocol protocol, final int progress) {
        if (protocol != null) {
            protocol.post(new Runnable() {
                @Override
                public void run() {
                    protocol.onActiveProgress(progress);
                }
            });
        }
    }

    /**
     * Unlike the active dispatchers, the history ones use the historyQuery field, so they follow
     * the latest getHistoryAlarms call.
     */
    private void dispatchHistoryAlarms(final List<HistoryAlarm> alarms) {
        if (historyQuery != null) {
            historyQuery.post(new Runnable() {
                @Override
                public void run() {
                    historyQuery.queryHistoryAlarms(alarms);
                }
            });
        }
    }

    private void dispatchHistoryStatus(final int status) {
        if (historyQuery != null) {
            historyQuery.post(new Runnable() {
                @Override
                public void run() {
                    historyQuery.getHistoryStatus(status);
                }
            });
        }
    }

    private void dispatchHistoryProgress(final int progress) {
        if (historyQuery != null) {
            historyQuery.post(new Runnable() {
                @Override
                public void run() {
                    historyQuery.onHistoryProgress(progress);
                }
            });
        }
    }

    /**
     * building active alarm callback
     */
    private class ActiveQueryCallback extends FileCallback {

        public ActiveQueryCallback(Handler handler) {
            super(handler);
        }

        @Override
        public void onSuccess(byte[] content) {
            final List<ActiveAlarm> alarms = new ArrayList<ActiveAlarm>();
            // Each active record is 20 bytes and a trailing partial record is ignored, so 45 bytes
            // give 2 records and 5 bytes are dropped.
            int recordNum = content.length / 20;
            ByteBuffer buffer = ByteBuffer.wrap(content);

            Logger2.info("", " recordNum=" + recordNum);
            while(recordNum-- > 0) {
                ActiveAlarm alarm = new ActiveAlarm();
                // Reset to little-endian on each pass because the channel read below switches the
                // buffer to big-endian.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Masking with a long keeps the id unsigned, so 0xFFFFFFFF becomes 4294967295
                // rather than -1.
                alarm.setAlarmId(buffer.getInt() & 0xFFFFFFFFL);
                // Index, type and level are widened without sign extension, giving values from 0
                // to 65535.
                alarm.setIndex(buffer.getShort() & 0x0FFFF);
                alarm.setType(buffer.getShort() & 0x0FFFF);
                alarm.setTimestamp(buffer.getInt() & 0x0FFFFFFFF);
                alarm.setCount(buffer.getInt() & 0x0FFFFFFFF);
                alarm.setLevel(buffer.getShort() & 0x0FFFF);
                // The last two bytes are read big-endian and only the low 8 bits are kept, so
                // bytes 01 05 give channel 5.
                alarm.setChannel(buffer.order(ByteOrder.BIG_ENDIAN).getShort() & 0x0FF);

                alarms.add(alarm);
            }
            dispatchActiveAlarms(activeQuery, alarms);
        }

        @Override
            public void onFailure(int code) {
            // The transfer's failure code is passed through unchanged as the status.
            dispatchActiveStatus(activeQuery, code);
        }

        @Override
        public void onProgress(int transferred, int pending, int scale) {
            // Progress is reported through onActiveProgress with the transferred amount.
            dispatchActiveProgress(activeQuery, transferred);
        }
    }

    /**
     * building history alarm callback
     */
    private class HistoryQueryCallback extends FileCallback {

        public HistoryQueryCallback(Handler handler) {
            super(handler);
        }

        @Override
        public void onSuccess(byte[] content) {
            final List<HistoryAlarm> alarms = new ArrayList<HistoryAlarm>();
            // 24-byte records: the active layout plus a 4-byte clear time after the timestamp; e.g.
            // 50 bytes gives 2 records.
            int recordNum = content.length / 24;
            ByteBuffer buffer = ByteBuffer.wrap(content);

            Logger2.info("", " recordNum=" + recordNum);
            while(recordNum-- > 0) {
                HistoryAlarm alarm = new HistoryAlarm();
                // Reset on each pass for the same reason as in the active parser, because the
                // channel read switches the order.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // The id is kept unsigned by the long mask, as in the active layout.
                alarm.setAlarmId(buffer.getInt() & 0xFFFFFFFFL);
                alarm.setIndex(buffer.getShort() & 0x0FFFF);
                alarm.setType(buffer.getShort() & 0x0FFFF);
                alarm.setTimestamp(buffer.getInt() & 0x0FFFFFFFF);
                alarm.setClearTime(buffer.getInt() & 0x0FFFFFFFF);
                alarm.setCount(buffer.getInt() & 0x0FFFFFFFF);
                alarm.setLevel(buffer.getShort() & 0x0FFFF);
                alarm.setChannel(buffer.order(ByteOrder.BIG_ENDIAN).getShort() & 0x0FF);
                alarms.add(alarm);
            }
            if (alarms != null) {
                dispatchHistoryAlarms(alarms);
            }
        }

        @Override
        public void onFailure(int code) {
            dispatchHistoryStatus(code);
        }

        @Override
        public void onProgress(int transferred, int pending, int scale) {
            // Only the transferred amount is forwarded; pending and scale are dropped.
            dispatchHistoryProgress(transferred);
        }
    }

}

/*
 * Turns one battery log response into battery.csv in DeviceConfig.tempLogDir. parseResponse reads
 * two identifiers from the 40-byte header, cuts the rest into 56-byte records and turns each into
 * a BatteryLogInfo of ready-to-print strings. It reports progress to the listener and then hands
 * the list to writeCsv. writeCsv sorts the list, writes two identifier rows, the header row and
 * one row per record, then tells the listener the export ended. The listener must be set before
 * parseResponse runs.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.content.Context;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.BatteryLogInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * <储能日志导出类>
 *
 */
public class BatteryLogExporter {
    public static final String TAG = "g";

    private Context context;
    private ExportListener listener;
    /**
     * Column titles, 19 in all, resolved from string resources once in the constructor; their
     * order must match the field order writeCsv writes per row, or values land under the wrong
     * titles.
     */
    private String[] headers;

    public BatteryLogExporter(Context context) {
        this.context = context;
        headers = new String[]{"No.", context.getString(R.string.time_text), context.getString(R.string.gzid), context.getString(R.string.gzjs),
            context.getString(R.string.dczt), context.getString(R.string.dcdy), context.getString(R.string.dcmxdy), context.getString(R.string.nbmxdy), context.getString(R.string.dcdl), "SOC", "SOH",
            context.getString(R.string.cdglxz), context.getString(R.string.dev_io_power), context.getString(R.string.fdglxz), context.getString(R.string.nbjnwd), context.getString(R.string.dczdwd), context.getString(R.string.dczgwd),
            context.getString(R.string.sqsx), context.getString(R.string.sqxx)};
    }

    /**
     * Must be called before parseResponse, because both progress and the finish callback use the
     * listener with no null check.
     */
    public void setListener(ExportListener listener) {
        this.listener = listener;

    }

    /**
     * Runs entirely on the caller's thread, including listener callbacks and the file write;
     * header bytes 6 to 7 and 8 to 11 give the two numbers printed above the table.
     */
    public void parseResponse(byte[] bytes) {
        short DCDCNumber = ByteUtils.readShort(Arrays.copyOfRange(bytes, 6, 8));
        int serialNumber = ByteUtils.readInt(Arrays.copyOfRange(bytes, 8, 12));

        Logger2.info(TAG, "serialNumber" + serialNumber + "; DCDCNumber:" + DCDCNumber);
        byte[] body = Arrays.copyOfRange(bytes, 40, bytes.length);
        Logger2.info(TAG, "Arrays.copyOfRange  body" + body.length + ":" + Arrays.toString(body));
        // Integer division drops a trailing partial record: a 120-byte body gives 2 records and
        // its last 8 bytes are ignored.
        int num = body.length / 56;
        List<BatteryLogInfo> list = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            // Hundredths of a percent cut to whole percent, all in integer division: with 3
            // records 10000 / 3 = 3333, so 0, 33 and 66 are sent. 100 is never sent;
            // batteryLogFinished marks the end.
            int progress = 10000 / num * i;
            listener.sendBatteryProgress(progress / 100);

            BatteryLogInfo mBatteryLogInfo = new BatteryLogInfo();
            // Record i spans body bytes i*56 up to (i+1)*56; the offsets below are relative to
            // that slice.
            byte[] bs2 = Arrays.copyOfRange(body, i * 56, 56 + i * 56);

            long time = ByteUtils.readInt(Arrays.copyOfRange(bs2, 0, 4));
            mBatteryLogInfo.setTimestamp(time);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Seconds become milliseconds minus the default zone's raw offset, then are formatted
            // in that same zone: with a raw offset of +1 hour, 3600 gives epoch millis 0 and
            // prints 1970-01-01 01:00:00.
            Date date = new Date(time * 1000L - TimeZone.getDefault().getRawOffset());
            Logger2.info(TAG, "time" + (time * 1000L - TimeZone.getDefault().getRawOffset()));
            mBatteryLogInfo.setTimes(sdf.format(date) + "");

            short guzhangId = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 4, 6), 0);
            mBatteryLogInfo.setGuzhangId(guzhangId + "");

            short guzhangNum = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 6, 8), 0);
            mBatteryLogInfo.setGuzhangNum(guzhangNum + "");

            short batteryStatus = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 8, 10), 0);
            String BatteryStatusStr = "";
            // Codes 0 to 4 pick a status string; any other value falls back to the same offline
            // text as 0, so the CSV cannot tell them apart.
            switch (batteryStatus) {
                case 0:
                    BatteryStatusStr = context.getString(R.string.offline);
                    break;
                case 1:
                    BatteryStatusStr = context.getString(R.string.daiji);
                    break;
                case 2:
                    BatteryStatusStr = context.getString(R.string.yunxing);
                    break;
                case 3:
                    BatteryStatusStr = context.getString(R.string.guzhang);
                    break;
                case 4:
                    BatteryStatusStr = context.getString(R.string.xiumian);
                    break;
                default:
                    BatteryStatusStr = context.getString(R.string.offline);
                    break;
            }
            mBatteryLogInfo.setBatteryStatus(BatteryStatusStr);

            // The 16-bit fields stored as floats are tenths of a unit: a raw 2305 becomes 230.5f
            // and is stored as "230.5V". The other float fields below follow the same
            // divide-by-ten rule with their own suffix.
            float batteryRate = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 10, 12), 0) / 10.0f;
            mBatteryLogInfo.setBatteryRate(batteryRate + "V");

            float batteryRate2 = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 12, 14), 0) / 10.0f;
            mBatteryLogInfo.setBatteryRate2(batteryRate2 + "V");

            float batteryRate3 = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 14, 16), 0) / 10.0f;
            mBatteryLogInfo.setBatteryRate3(batteryRate3 + "V");

            float batteryElec = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 16, 18), 0) / 10.0f;
            mBatteryLogInfo.setBatteryElec(batteryElec + "A");

            float soc = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 18, 20), 0) / 10.0f;
            mBatteryLogInfo.setSoc(soc + "%");

            float soh = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 20, 22), 0) / 10.0f;
            mBatteryLogInfo.setSoh(soh + "%");

            // Not scaled, unlike its neighbours: a raw 1500 is stored as "1500W".
            int chongdian1 = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 22, 24), 0);
            mBatteryLogInfo.setChongdian1(chongdian1 + "W");

            int chongdian3 = ByteUtils.readInt(Arrays.copyOfRange(bs2, 24, 28));
            mBatteryLogInfo.setChongdian3(chongdian3 + "W");

            int chongdian2 = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 28, 30), 0);
            mBatteryLogInfo.setChongdian2(chongdian2 + "W");

            float wendu1 = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 30, 32), 0) / 10.0f;
            mBatteryLogInfo.setWendu1(wendu1 + "°C");

            float wendu2 = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 32, 34), 0) / 10.0f;
            mBatteryLogInfo.setWendu2(wendu2 + "℃");

            float wendu3 = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 34, 36), 0) / 10.0f;
            mBatteryLogInfo.setWendu3(wendu3 + "℃");

            float dead_up = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 36, 38), 0) / 10.0f;
            mBatteryLogInfo.setDeadUp(dead_up + "V");

            float dead_down = ByteUtils.readShortAt(Arrays.copyOfRange(bs2, 38, 40), 0) / 10.0f;
            mBatteryLogInfo.setDeadDown(dead_down + "V");
            list.add(mBatteryLogInfo);

        }
        // With no complete record the loop never runs, so the CSV gets only the identifier and
        // header rows.
        writeCsv(list, serialNumber, DCDCNumber);
    }

    /**
     * Sorts the caller's list in place by timestamp, earliest first; Collections.sort is stable,
     * so equal timestamps keep response order. A new FileOutputStream truncates any earlier
     * export, and errors are logged, not thrown.
     */
    public void writeCsv(List<BatteryLogInfo> list, int serialNumber, int DCDCNumber) {
        OutputStreamWriter osw = null;
        Collections.sort(list, new TimeComparator());
        try {
            File file = new File(DeviceConfig.tempLogDir + "/battery.csv");
            osw = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
            osw.write(0xFEFF);//写入 BOM，防止打开乱码
            // Two preamble rows precede the table, each a localized label with a colon, a comma
            // and a number: serialNumber first, then DCDCNumber.
            osw.write(context.getString(R.string.battery) + ":");
            osw.write(",");
            osw.write(Integer.toString(serialNumber));
            osw.write("\r\n");
            osw.write(context.getString(R.string.fh_dc_version) + ":");
            osw.write(",");
            osw.write(Integer.toString(DCDCNumber));
            osw.write("\r\n");

            //首先写入标题
            for (String s : headers) {
                // Every title, the last included, is followed by a comma, so the header row has
                // one more separator than the data rows.
                osw.write(s);
                osw.write(",");
            }
            osw.write("\r\n");
            //写表格内容
            for (int i = 0; i < list.size(); i++) {
                osw.write(Integer.toString(i + 1));
                osw.write(",");
                osw.write(list.get(i).getTimes());
                osw.write(",");
                osw.write(list.get(i).getGuzhangId());
                osw.write(",");
                osw.write(list.get(i).getGuzhangNum());
                osw.write(",");
                osw.write(list.get(i).getBatteryStatus());
                osw.write(",");
                osw.write(list.get(i).getBatteryRate());
                osw.write(",");
                osw.write(list.get(i).getBatteryRate2());
                osw.write(",");
                osw.write(list.get(i).getBatteryRate3());
                osw.write(",");
                osw.write(list.get(i).getBatteryElec());
                osw.write(",");
                osw.write(list.get(i).getSoc());
                osw.write(",");
                osw.write(list.get(i).getSoh());
                osw.write(",");
                osw.write(list.get(i).getChongdian1());
                osw.write(",");
                // Field 3 is written before field 2, so the CSV order is offsets 22, 24, 28, the
                // byte order that the headers follow.
                osw.write(list.get(i).getChongdian3());
                osw.write(",");
                osw.write(list.get(i).getChongdian2());
                osw.write(",");
                osw.write(list.get(i).getWendu1());
                osw.write(",");
                osw.write(list.get(i).getWendu2());
                osw.write(",");
                osw.write(list.get(i).getWendu3());
                osw.write(",");
                osw.write(list.get(i).getDeadUp());
                osw.write(",");
                osw.write(list.get(i).getDeadDown());
                osw.write("\r\n");
            }
            osw.flush();
        } catch (UnsupportedEncodingException e) {
            Logger2.error(TAG, "UnsupportedEncodingException msg = " + e.getMessage(), e);
        } catch (FileNotFoundException e) {
            Logger2.error(TAG, "FileNotFoundException msg = " + e.getMessage(), e);
        } catch (IOException e) {
            Logger2.error(TAG, "IOException msg = " + e.getMessage(), e);
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                // Reached whether or not writing succeeded, so failure looks like a normal finish
                // to the listener; close shares this try, so an exception from close is logged and
                // skips this call.
                listener.batteryLogFinished();

            } catch (Exception e) {
                Logger2.error(TAG, " msg = " + e.getMessage(), e);
            }
        }
    }

    /**
     * <比较的类>
     */
    @SuppressWarnings("serial")
    private static class TimeComparator implements Serializable, Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // The raw Comparator casts both arguments, so the list may hold only BatteryLogInfo
            // objects or sorting throws ClassCastException.
            return compareEntries((BatteryLogInfo) o1, (BatteryLogInfo) o2);
        }

        public int compareEntries(BatteryLogInfo a, BatteryLogInfo b) {
            return a.getTimestamp() > b.getTimestamp() ? 1 : (a.getTimestamp() < b.getTimestamp() ? -1 : 0);
        }
    }

    public interface ExportListener {
        void batteryLogFinished();

        /**
         * Receives whole percentages from 0 up to, but not including, 100, one call per record.
         */
        void sendBatteryProgress(int progress);
    }
}

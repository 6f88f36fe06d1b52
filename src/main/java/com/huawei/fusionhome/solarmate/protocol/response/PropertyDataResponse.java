/*
 * Decodes one page of a historical data reply into a list of timestamped integer samples.
 * parseData first lets the base Response check the frame, then treats 0xC1 at byte 7 as an error
 * reply. Otherwise it reads the data type and a page byte holding the record count and a
 * more-pages flag, then walks variable-length records. Each record gives a start time, shifted by
 * a stored time-zone offset, followed by 4-byte values spaced by an interval chosen from the query
 * item. Callers read samples via getDataUnits and check isHasMore to decide whether another page
 * follows.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import android.util.Log;

import com.huawei.fusionhome.solarmate.protocol.command.PropertyQueryCommand.QueryItem;
import com.huawei.fusionhome.solarmate.utils.AbnormalTable;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PropertyDataResponse extends Response {

    /**
     * Stays null when the base check fails or an error reply arrives; it becomes a new list only
     * on a successful parse.
     */
    private List<UnitData> dataUnits;

    private boolean hasMore = false;

    private int dataType;

    public long baseTime;
    public long timestamp;
    public long endTime;
    public boolean complete;

    /**
     * @param sendMsg  发送参数
     * @param cmdType  查询项目
     * @param recivice 回复数据
     * @return 返回应答解析
     */
    public Response parseData(byte[] sendMsg, byte[] recivice, QueryItem cmdType) {
        // Only a frame the base Response accepts is decoded; otherwise this object is returned
        // unchanged.
        if (super.resolve(sendMsg, recivice).isResolveOk()) {
            // A 0xC1 here marks an error reply: the description comes from byte 8 and no samples
            // are parsed.
            if (ByteUtils.byteToInt(recivice[7]) == 0xC1) {
                setResolveOk(false);
                setDesp(AbnormalTable.describeError(recivice[8]));
                return this;
            }

            dataType = ByteUtils.byteToInt(recivice[10]);

            // The low six bits of byte 12 give the record count, 0 to 63, and bit 7 is the
            // more-pages flag. For example, 0x82 means two records and another page to fetch.
            int dataLen = (recivice[12] & 0x3F);

            byte currentPage = recivice[12];

            if ((currentPage & 0x80) == 0x80) {
                setHasMore(true);
            } else {
                setHasMore(false);
            }

            dataUnits = new ArrayList<>();

            if (dataLen != 0) {
                int tLen = 0;
                for (int i = 0; i < dataLen; i++) {
                    // Each record is a 4-byte time, a 1-byte length L, then L value bytes, so a
                    // record's offset adds five header bytes per earlier record plus their value
                    // lengths. With L=8 in the first record, it starts at 13 and the second starts
                    // at 13+5+8=26.
                    int offset = 13 + tLen + i * 5;
                    Log.i("PropertyDataResponse", "获取数据:time " + cmdType + " : " + ByteUtils.bytesToHexString(Arrays.copyOfRange(recivice, offset, offset + 4)));
                    com.huawei.fusionhome.solarmate.common.CrashHandler.writeData("获取数据:time " + cmdType + " : " + ByteUtils.bytesToHexString(Arrays.copyOfRange(recivice, offset, offset + 4)));
                    // The stored "timeZone_right" preference is added to every record time before
                    // the sample times are derived.
                    int time = ByteUtils.bytesToInt(Arrays.copyOfRange(recivice, offset, offset + 4)) + PreferencesUtils.getInstance().getInt("timeZone_right");
                    int l = ByteUtils.byteToInt(recivice[offset + 4]);
                    // tLen counts all L bytes, but the loop below reads only L/4 whole values, so
                    // any remainder bytes are skipped.
                    tLen += l;
                    for (int j = 0; j < l / 4; j++) {

                        UnitData d = new UnitData();
                        // Sample j is spaced from the record time by 300 s for five-minute items,
                        // 3600 s for HOUR_POWER, 86400 s for DAY_POWER, 2678400 s (31 days) for
                        // MONTH_POWER and 32140800 s (12 such months) for YEAR_POWER. With no
                        // default branch, any other item leaves startTime at 0.
                        switch (cmdType) {
                            case INVERTER_POWER:
                                d.startTime = time + j * 5 * 60;
                                break;
                            case HOUR_POWER:
                                d.startTime = time + j * 60 * 60;
                                break;
                            case DAY_POWER:
                                d.startTime = time + j * 24 * 60 * 60;
                                break;
                            case MONTH_POWER:
                                d.startTime = time + j * 31 * 24 * 60 * 60;
                                break;
                            case YEAR_POWER:
                                d.startTime = time + j * 31 * 24 * 60 * 60 * 12;
                                break;
                            case CHARGE_DISCHARGE_POWER:
                                d.startTime = time + j * 5 * 60;
                                break;
                            case POWER_METER_RATE:
                                d.startTime = time + j * 5 * 60;
                                break;
                        }

                        // Value j sits in bytes offset+5+4j to offset+8+4j. In the first record
                        // these are bytes 18-21, then 22-25.
                        byte[] b1 = Arrays.copyOfRange(recivice, offset + 5 + j * 4, offset + 5 + j * 4 + 4);
                        d.value = ByteUtils.bytesToInt(b1);

                        Log.i("PropertyDataResponse", "获取数据:" + cmdType + " : " + ByteUtils.bytesToHexString(b1));
                        Log.i("PropertyDataResponse", "获取数据:" + cmdType + " : " + d.value);
                        com.huawei.fusionhome.solarmate.common.CrashHandler.writeData("获取数据:" + cmdType + " : " + ByteUtils.bytesToHexString(b1));
                        com.huawei.fusionhome.solarmate.common.CrashHandler.writeData("获取数据:" + cmdType + " : " + d.value);
                        dataUnits.add(d);
                    }
                }
            }
        }
        return this;
    }

    /**
     * One sample: a start time in the same units as the adjusted record time, plus its value.
     * parseData never sets dataLength, so samples built there keep it at 0.
     */
    public static class UnitData implements Serializable {

        int startTime;
        int dataLength;
        int value;

        public int getStartTime() {
            return startTime;
        }

        public void setStartTime(int startTime) {
            this.startTime = startTime;
        }

        public int getDataLength() {
            return dataLength;
        }

        public void setDataLength(int dataLength) {
            this.dataLength = dataLength;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "UnitData{" +
                    "startTime=" + startTime +
                    ", dataLength=" + dataLength +
                    ", values=" + value +
                    '}';
        }
    }

    /**
     * Returns null unless parseData succeeded on a non-error reply; that holds even for a page
     * with zero records.
     */
    public List<UnitData> getDataUnits() {
        return dataUnits;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }


}

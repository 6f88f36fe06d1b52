/*
 * Holds one alarm record and decodes it from the raw byte array given to the constructor. Nothing
 * is decoded until parseData runs, so the getters return defaults before that. Each multi-byte
 * field is copied out, byte-reversed, then converted through ByteUtils, and both times get a
 * stored offset added. The version argument decides whether the four bytes after the start time
 * are read as an end time or left to the later fields.
 */
package com.huawei.fusionhome.solarmate.entity;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.util.Arrays;

public class AlarmWarning {
    private int warningNum; // 报警编码
    private int deviceId; // 产生报警的设备的层级ID
    private int warningId; // 告警ID号
    private long startTime; // 告警开始时间
    private long endTime; // 告警结束时间
    private int expandArgs;
    private int controlMsg;
    private byte[] customData;
    /**
     * Stays -1 unless parseData finds exactly two bytes of custom data.
     */
    private int dataSourceType = -1;
    private byte[] dataSource;// 二进制数据源

    public int getWarningId() {
        return warningId;
    }

    public AlarmWarning() {

    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The caller's array is kept by reference, not copied, and is only read when parseData runs.
     */
    public AlarmWarning(byte[] data) {
        this.dataSource = data;
    }

    @Override
    public String toString() {
        return "Warning{" +
                "wraningNum=" + warningNum +
                ", deviceId=" + deviceId +
                ", wraningId=" + warningId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", expandArgs=" + expandArgs +
                ", controlMsg=" + controlMsg +
                ", coustomData=" + Arrays.toString(customData) +
                ", dataSource=" + Arrays.toString(dataSource) +
                '}';
    }

    public int getDataSourceType(){
        return dataSourceType;
    }

    /**
     * 解析告警数据
     */
    public void parseData(int version) {

        // Fixed layout: bytes 0-3 warning number, 4-5 device id, 6-7 warning id, 8-11 start time;
        // each slice is reversed before conversion, so the lowest-addressed byte ends up least
        // significant.
        warningNum = ByteUtils.bytesToInt(CommonUtils.reverseBytes(Arrays.copyOfRange(dataSource, 0, 4)));
        deviceId = ByteUtils.bytesToShort(CommonUtils.reverseBytes(Arrays.copyOfRange(dataSource, 4, 6)));
        warningId = ByteUtils.bytesToShort(CommonUtils.reverseBytes(Arrays.copyOfRange(dataSource, 6, 8)));

        // The int stored under "timeZone_right" is added to the raw offset, e.g. a raw 1000 with a
        // stored 3600 gives 4600; the end time below reads the same key again.
        int alarmSTimeZone = PreferencesUtils.getInstance().getInt("timeZone_right");
        int startTimeOffset = ByteUtils.bytesToInt(CommonUtils.reverseBytes(Arrays.copyOfRange(dataSource, 8, 12)));
        startTime = startTimeOffset + alarmSTimeZone;

        int startIndex = 12;
        // version 7 records carry no end time
        if (7 == version) {
            endTime = 0;
        } else {
            int alarmETimeZone = PreferencesUtils.getInstance().getInt("timeZone_right");
            int endTimeOffset = ByteUtils.bytesToInt(CommonUtils.reverseBytes(Arrays.copyOfRange(dataSource, 12, 16)));
            endTime = endTimeOffset + alarmETimeZone;
            startIndex = 16;
        }

        // The += inside the call moves startIndex as a side effect: for version 7 this reads bytes
        // 12-15, controlMsg 16-17 and custom data from 18; otherwise 16-19, 20-21 and from 22.
        expandArgs = ByteUtils.bytesToInt(CommonUtils.reverseBytes(Arrays.copyOfRange(dataSource, startIndex, startIndex += 4)));
        controlMsg = ByteUtils.bytesToShort(CommonUtils.reverseBytes(Arrays.copyOfRange(dataSource, startIndex, startIndex += 2)));
        customData = CommonUtils.reverseBytes(Arrays.copyOfRange(dataSource, startIndex, dataSource.length));

        // customData was reversed as a whole, so index 0 here is the last byte of the raw tail.
        if(customData.length == 2){
            dataSourceType = ByteUtils.byteToInt(customData[0]);
        }
    }

}

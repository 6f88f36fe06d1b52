/*
 * Decodes an optimizer real-time reply into PvRealTimeData objects and keeps only the group with
 * the latest timestamp. wrapData drops a 12-byte prefix. parseData then walks the rest as
 * back-to-back groups: each has a 12-byte header with a 4-byte time at bytes 0 to 3 and a 2-byte
 * record count at bytes 10 to 11, followed by that many 26-byte records. Each group goes into a
 * TreeMap keyed by time. wrapData takes the greatest time and builds one PvRealTimeData per
 * record; byte order is whatever ByteUtils uses.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.content.Context;

import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OptimizerRealTimeDataParser {
    private static final String TAG = "OptimizerRealTimeDataParser";

    public static ArrayList<PvRealTimeData> wrapData(Context context, byte[] bytes) {
        // 存最新时间的一组数据
        ArrayList<PvRealTimeData> listData = new ArrayList<>();
        TreeMap<Integer, List<byte[]>> treeMap = new TreeMap<>();
        // Null input or input shorter than the 12-byte prefix yields an empty list, never null;
        // exactly 12 bytes passes and leaves an empty body that parseData ignores.
        if (bytes == null || bytes.length < 12) {
            return listData;
        }
        parseData(Arrays.copyOfRange(bytes, 12, bytes.length), treeMap);
        // 按组送上去的数据没有，说明此次回复数据异常
        if (treeMap.size() < 1) {
            return listData;
        }

        // lastEntry is the greatest time in signed int order; if two groups share a time, the
        // later group in the reply has already replaced the earlier one in the map.
        Map.Entry<Integer, List<byte[]>> listEntry = treeMap.lastEntry();
        // 最新的一组数据
        List<byte[]> firstListData = listEntry.getValue();
        Logger2.debug(TAG, "listEntry time:" + listEntry.getKey());
        // 最新的一组数据
        for (byte[] item : firstListData) {
            // parseData cuts every record to exactly 26 bytes; a shorter item would end the loop
            // and return only the records built so far.
            if (item.length < 26) {
                return listData;
            }
            PvRealTimeData realTimeEnergyInfo = new PvRealTimeData();
            // Record layout: 2-byte shorts throughout, except alarm at bytes 6 to 9 and total
            // energy at bytes 22 to 25, which are 4-byte ints.
            realTimeEnergyInfo.setRs485(ByteUtils.getShort(Arrays.copyOfRange(item, 0, 2), 0));
            realTimeEnergyInfo.setOutputLevel(ByteUtils.getShort(Arrays.copyOfRange(item, 2, 4), 0));
            realTimeEnergyInfo.setPvPower(ByteUtils.getShort(Arrays.copyOfRange(item, 4, 6), 0));
            realTimeEnergyInfo.setAlarm(ByteUtils.getInt(Arrays.copyOfRange(item, 6, 10)));
            realTimeEnergyInfo.setOutputVoltage(ByteUtils.getShort(Arrays.copyOfRange(item, 10, 12), 0));
            realTimeEnergyInfo.setOutputCurrent(ByteUtils.getShort(Arrays.copyOfRange(item, 12, 14), 0));
            realTimeEnergyInfo.setInputVoltage(ByteUtils.getShort(Arrays.copyOfRange(item, 14, 16), 0));
            realTimeEnergyInfo.setInputCurrent(ByteUtils.getShort(Arrays.copyOfRange(item, 16, 18), 0));
            //单位摄氏度
            realTimeEnergyInfo.setTemperature(ByteUtils.getShort(Arrays.copyOfRange(item, 18, 20), 0));
            //运行状态
            realTimeEnergyInfo.setStatus(ByteUtils.getShort(Arrays.copyOfRange(item, 20, 22), 0));
            //累计发电量
            realTimeEnergyInfo.setTotalEnergy(ByteUtils.getInt(Arrays.copyOfRange(item, 22, 26)));
            listData.add(realTimeEnergyInfo);
        }
        return listData;
    }

    public static void parseData(byte[] datas, TreeMap<Integer, List<byte[]>> treeMap) {
        // 最小长度为12字节的头
        if (datas.length < 12) {
            return;
        }
        //返回数据总数
        short allNum = 0;
        try {
            int time = ByteUtils.getInt(Arrays.copyOfRange(datas, 0, 4));
            int index = 10;
            allNum = ByteUtils.getShort(Arrays.copyOfRange(datas, index, index + 2), 0);
            Logger2.info(TAG, "parseData.num+all.length:" + allNum + "+" + datas.length);
            Logger2.info(TAG, "parseData.time:" + time);
            // 本次数据长度， 12是头 每条数据为26字节
            int lengthTemp = 12 + allNum * 26;
            if (allNum < 0 || datas.length < lengthTemp) {
                return;
            }

            int offset = 12;
            List<byte[]> list = new ArrayList<>();
            for (int m = 0; m < allNum; m++) {
                list.add(Arrays.copyOfRange(datas, offset + m * 26, offset + 26 * (m + 1)));
            }

            Logger2.info(TAG, "treeMap.put(time:" + time);
            treeMap.put(time, list);
        } catch (Exception e) {
            Logger2.info(TAG, "PvRealTimeDataInfo.eeeee:" + e);
        }
        // 下一个长度
        int offset = 12 + allNum * 26;
        byte[] bytays = Arrays.copyOfRange(datas, offset, datas.length);
        parseData(bytays, treeMap);
    }
}

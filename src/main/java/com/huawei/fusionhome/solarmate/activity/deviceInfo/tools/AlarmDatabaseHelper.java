/*
 * Fills each AlarmData in place with the name, level, cause and repair suggestion found in the app
 * database for its type and channel. getInfoFromDatabase does the lookup, getAlarmPriority turns
 * the level text into a number, and getUniteRepairSuggestion chooses one of two
 * combined-suggestion formats built from the device's MPPT and string counts in DeviceConfig. The
 * list passed in is the one returned.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.tools;

import android.text.TextUtils;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.alarm.protocol.AlarmData;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.AlarmInfo;

import java.util.List;

/**
 * 通过数据库获取的数据更新屏幕的信息
 */
public class AlarmDatabaseHelper {
    private final String TAG = "AlarmDatabaseHelper";

    public List<AlarmData> getInfoFromDatabase(List<AlarmData> data) {
        for (AlarmData activeAlarm : data) {
            // The returned AlarmInfo is used without a null check, so every alarm type and channel
            // must have a database entry.
            AlarmInfo alarmTips = AppDatabaseImpl.getInstance().queryDeviceInfo(activeAlarm.getType(), activeAlarm.getChannel());
            // Name and level are joined with "&"; AlarmListViewAdapter.setView splits on that "&"
            // to show them separately.
            activeAlarm.setAlarmName(alarmTips.getAlarmName() + "&" + alarmTips.getAlarmLevel());
            activeAlarm.setDescription(alarmTips.getReason());// 发生原因desc
            activeAlarm.setLevel(getAlarmPriority(alarmTips.getAlarmLevel()));// 告警级别

            // Repair flag 0 selects the standalone suggestion; any other value builds a combined
            // suggestion from the MPPT count (getMaxCode) and the string count (getMinCode).
            if (alarmTips.getRepairFlag() == 0) {
                // 独立修复建议
                activeAlarm.setLocation(alarmTips.getSuggestion());
            } else {
                Logger2.info(TAG, "mppt的个数为：" + DeviceConfig.getMaxCode() +
                        " 组串的个数为：" + DeviceConfig.getMinCode());
                // 联合修复建议
                activeAlarm.setLocation(getUniteRepairSuggestion(alarmTips, DeviceConfig.getMaxCode(), DeviceConfig.getMinCode()));
            }
        }
        return data;
    }

    /**
     * 获得联合修复建议， flag=1时以表格形式输出，flag=2时将括号的内容设置为 对应的N路PV
     * 
     * @param alarmTips
     * @param mppt
     * @param string
     * @return
     */
    private String getUniteRepairSuggestion(AlarmInfo alarmTips, int mppt, int string) {
        String result;
        int collaborative_ways = alarmTips.getRepairFlag();
        String plain_suggest = alarmTips.getSuggestion();
        // Flag 1 lists every MPPT and flag 2 appends the string count; unknown flags fall back to
        // the plain suggestion.
        if (collaborative_ways == 1) {
            result = getMethodOneString(plain_suggest, mppt, string);
        } else if (collaborative_ways == 2) {
            result = getMethodTwoString(plain_suggest, string);
        } else {
            Logger2.info(TAG, "Fatal Error: unknown flag " + collaborative_ways + " in getUniteRepairSuggestion()");
            result = plain_suggest;
        }
        return result;
    }

    /**
     * 获取指定的字符串，mppt与输入相同， 组串数为mppt的2倍时，按照一路mppt有两路pv的格式输出。
     * 
     * @param plain_suggest
     * @param mppt
     * @param string
     * @return
     */
    private String getMethodOneString(String plain_suggest, int mppt, int string) {
        StringBuilder result = new StringBuilder();
        result.append(plain_suggest).append('\n');
        // 是否为两路Pv一路mppt
        boolean isTwoPv = mppt != 0 && string / mppt == 2 && string % mppt == 0;
        for (int i = 1; i <= mppt; i++) {
            if (isTwoPv) {
                String pvString2 = SolarApplication.getContext().getString(R.string.fh_pv_string_2);
                result.append(String.format(pvString2, String.valueOf(i), String.valueOf(2 * i - 1), String.valueOf(2 * i)));
            } else {
                String pvString = SolarApplication.getContext().getString(R.string.fh_pv_string_1);
                result.append(String.format(pvString, String.valueOf(i)));
            }
            // Lines are separated by newlines, with none after the last.
            if (i != mppt) {
                result.append('\n');
            }
        }
        return result.toString();
    }

    /**
     * 获取对应N路PV 的字符串
     * 
     * @param plain_suggest
     * @param string
     * @return
     */
    private String getMethodTwoString(String plain_suggest, int string) {
        String append = String.format(SolarApplication.getContext().getString(R.string.fh_correspond_to_pv_string), String.valueOf(string));
        return plain_suggest + '\n' + append;
    }

    /**
     * Maps the localized level text, compared ignoring case, to 3 for major, 2 for minor, 1 for
     * normal, and 0 for empty or unmatched text; AlarmWindowHelper sorts higher values first.
     */
    private int getAlarmPriority(String alarmLevel) {
        int result = 0;
        if (TextUtils.isEmpty(alarmLevel)) {
            return result;
        }
        if (alarmLevel.equalsIgnoreCase(SolarApplication.getContext().getString(R.string.major))) {
            result = 3;
        } else if (alarmLevel.equalsIgnoreCase(SolarApplication.getContext().getString(R.string.minor))) {
            result = 2;
        } else if (alarmLevel.equalsIgnoreCase(SolarApplication.getContext().getString(R.string.normal))) {
            result = 1;
        }
        return result;
    }
}

/*
 * Date and time helpers for device values. parseTimestamp reads six 2-byte fields (year, month,
 * day, hour, minute, second) from the start of a byte array, pads them into a yyyy/MM/dd HH:mm:ss
 * string and parses it in UTC or in the device zone; bytesToTimeString formats the result.
 * getUtcLabel maps a 2-byte zone code to a label through two paired resource arrays.
 * getCurrentUtcOffset renders the device's current offset as UTC±HH:MM, and formatDateTime builds
 * the padded text from fields that are already split.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.content.Context;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * 时间戳转为时间字符串
     */
    public static String bytesToTimeString(byte[] timeBytes){
        // Reads the bytes in the device zone; input that cannot be parsed gives 0, which is passed
        // to the formatter unchanged.
        long time = parseTimestamp(timeBytes, false);
        return SolarUtils.formatDateTimeWithSeconds(time);
    }

    /**
     * 把时间戳转化为时间形式的数字
     */
    private static List<String> parseDateFields(byte[] bytes) {
        // Fewer than 12 bytes gives null; bytes after the twelfth are ignored.
        if (bytes.length < 12) {
            return null;
        }
        byte[] tempBytes = new byte[2];
        List<String> dateList = new ArrayList<String>();
        for (int i = 0; i < 12; i += 2) {
            System.arraycopy(bytes, i, tempBytes, 0, 2);
            // ByteUtils.bytesToInt decides how each pair of bytes combines; the fields come from
            // offsets 0, 2, 4, 6, 8 and 10, in that order.
            int n = ByteUtils.bytesToInt(tempBytes);
            dateList.add(String.valueOf(n));
        }
        return dateList;
    }

    /**
     * 时间戳转为时间， 保留选项
     *
     * @param isGMT 是否UTC时区 ，false=本地时区
     */
    public static long parseTimestamp(byte[] bytes, boolean isGMT) {
        String year = "", month = "", day = "";
        String hour = "", minute = "", second = "";
        List<String> strList = parseDateFields(bytes);
        if (strList != null && strList.size() == 6) {
            year = strList.get(0);
            month = strList.get(1);
            // Single digits get a leading zero, so month 3 becomes "03"; the year is not padded.
            month = month.length() == 1 ? "0" + month : month;
            day = strList.get(2);
            day = day.length() == 1 ? "0" + day : day;
            hour = strList.get(3);
            hour = hour.length() == 1 ? "0" + hour : hour;
            minute = strList.get(4);
            minute = minute.length() == 1 ? "0" + minute : minute;
            second = strList.get(5);
            second = second.length() == 1 ? "0" + second : second;
            String timeStr = year + "/" + month + "/" + day + " " + hour + ":"
                    + minute + ":" + second;

            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls into the next year instead of failing.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss");
            // 时区转换
            if (isGMT) {
                // Without this the formatter uses the device's default zone.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            }
            try {
                return simpleDateFormat.parse(timeStr).getTime();
            } catch (ParseException e) {
                Logger2.warn("TimesUtil", " msg = " + e.getMessage(), e);
            }
        }
        // Short input and parse failures both return 0, which cannot be told apart from the epoch.
        return 0l;
    }

    /**
     * The code becomes decimal text through bytesToShort and is looked up in utc_value, and the
     * label at the same index in utc_detail is returned. When an array is empty or the lengths
     * differ, the code text itself is returned; a code with no match gives an empty string.
     */
    public static String getUtcLabel(Context context, byte[] bytes) {
        String codeS = String.valueOf(ByteUtils.bytesToShort(bytes));
        String detail = "";
        String[] utcValue = context.getResources().getStringArray(
                R.array.utc_value);
        String[] utcDetail = context.getResources().getStringArray(
                R.array.utc_detail);
        if (utcValue == null || utcDetail == null || utcValue.length == 0
                || utcDetail.length == 0
                || utcValue.length != utcDetail.length) {
            return codeS;
        }
        int index = -1;
        for (int i = 0, len = utcValue.length; i < len; i++) {
            if (codeS.equals(utcValue[i])) {
                index = i;
                break;
            }
        }
        if (index != -1)
            detail = utcDetail[index];
        return detail;
    }

    public static String getCurrentUtcOffset() {
        final TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        // Adds the daylight saving amount only while it is in effect now, so the result is the
        // current offset rather than the standard one.
        if (tz.inDaylightTime(new Date(System.currentTimeMillis()))) {
            offset += tz.getDSTSavings();
        }
        // 330 minutes gives UTC+05:30, and -210 is made positive first so that / and % yield
        // UTC-03:30.
        int minutes = offset / 60000;
        char sign;
        if (minutes >= 0) {
            sign = '+';
        } else {
            sign = '-';
            minutes = -minutes;
        }

        final StringBuilder builder = new StringBuilder(9);
        builder.append("UTC");
        builder.append(sign);
        appendNumber(builder, 2, minutes / 60);
        builder.append(':');
        appendNumber(builder, 2, minutes % 60);
        return builder.toString();
    }

    /**
     * Left-pads with zeros up to count digits; longer values are written unpadded.
     */
    private static void appendNumber(final StringBuilder builder,
                                     final int count, final int value) {
        int index;
        final String string = Integer.toString(value);
        for (index = 0; index < count - string.length(); index++) {
            builder.append('0');
        }
        builder.append(string);
    }

    /**
     * Expects at least six entries in year, month, day, hour, minute, second order; fewer throw
     * IndexOutOfBoundsException. Fields after the year get a leading zero when they have one
     * digit, so "7" becomes "07".
     */
    public static String formatDateTime(ArrayList<String> dataList) {

        String month = dataList.get(1);
        month = month.length() == 1 ? "0" + month : month;
        String day = dataList.get(2);
        day = day.length() == 1 ? "0" + day : day;
        String hour = dataList.get(3);
        hour = hour.length() == 1 ? "0" + hour : hour;
        String minute = dataList.get(4);
        minute = minute.length() == 1 ? "0" + minute : minute;
        String second = dataList.get(5);
        second = second.length() == 1 ? "0" + second : second;
        String resultStr = dataList.get(0) + "/" + month + "/" + day + " "
                + hour + ":" + minute + ":" + second;

        return resultStr;
    }
}

/*
 * Turns bytes and numbers into display text; formatTime chains getDatePattern and toLocalMillis to
 * show a timestamp's UTC clock time in a pattern chosen by the locale's language.
 */
package com.huawei.util.common;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatUtils {

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Each byte gives two uppercase hex digits and a space, so {0x0A, (byte) 0xFF} gives
            // "0A FF " with a trailing space.
            sb.append(String.format("%02X ", bytes[i]));
        }

        return sb.toString();
    }

    public static String toHexRange(byte[] bytes, int start, int length) {
        StringBuilder sb = new StringBuilder();
        int end = start + length;
        // The end is clamped to the array, so start 2 and length 10 on five bytes prints indexes 2
        // to 4; a negative start throws ArrayIndexOutOfBoundsException.
        end = bytes.length < end ? bytes.length : end;
        for (int i = start; i < end; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }

        return sb.toString();
    }

    public static String ipToString(int ip) {
        StringBuilder sb = new StringBuilder();
        sb.append(ip & 0xFF).append(".");
        sb.append((ip >> 8) & 0xFF).append(".");
        sb.append((ip >> 16) & 0xFF).append(".");
        sb.append((ip >> 24) & 0xFF);
        return sb.toString();
    }

    public static String toHexLiteral(int number) {
        return String.format("0x%X", number);
    }

    public static int parseIntOrHex(String literal) {
        // Only a lowercase 0x prefix is read as hex; "0X1F" goes to parseInt and throws
        // NumberFormatException, as does "0xFFFFFFFF", which toHexLiteral(-1) produces, since it
        // exceeds the int range.
        if (literal.startsWith("0x")) {
            return Integer.parseInt(literal.substring(2), 16);
        }
        return Integer.parseInt(literal);
    }

    private static String getDatePattern() {
        String pattern;
        String lang = Locale.getDefault().getLanguage();

        switch (lang) {
            case "zh":
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
            case "ja":
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
            case "en":
                pattern = "dd-MMM-yyyy HH:mm:ss";
                break;
            default:
                pattern = "dd-MMM-yyyy HH:mm:ss";
        }

        return pattern;
    }

    public static long toLocalMillis(long millis) {
        Date date = new Date(millis);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);

        // The UTC fields are set in a calendar of the default zone, so the instant moves by the
        // local offset: in UTC+8, 10:00 UTC comes back as 10:00 local, which is 02:00 UTC.
        Calendar dest = Calendar.getInstance();
        dest.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        return dest
.getTime().getTime();
    }

    public static String formatTime(long timeInMills) {
        if (timeInMills <= 0) {
            return "";
        }

        String pattern = getDatePattern();
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(new Date(toLocalMillis(timeInMills)));
    }

    public static String bytesToString(byte[] sourceBytes) throws UnsupportedEncodingException {
        int len = sourceBytes.length + 1;
        // destBytes starts zero-filled and is one byte longer than the source; copying stops at
        // the first 0 or 0xFF byte and every later byte stays zero.
        byte[] destBytes = new byte[len];
        for (int i = 0; i < sourceBytes.length; i++) {
            // 遇到结束符或者0XFF跳出
            if (sourceBytes[i] == (byte) 0xFF || sourceBytes[i] == 0) {
                break;
            }
            destBytes[i] = sourceBytes[i];
        }

        return new String(destBytes, "UTF-8");
    }

}

/*
 * Turns raw device byte arrays into numbers and display strings. The decode methods convert bytes
 * through ByteUtils. Most format methods choose a width by array length, divide by a scale in
 * scaleValue and pass the result to formatWithUnit, which appends a unit and returns "NA" for
 * values below -10000. Null input usually yields "NA", so a missing reading shows as text rather
 * than failing.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.text.TextUtils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

import java.math.BigDecimal;
import java.nio.charset.Charset;

/**
 * 字符串格式化工具
 */
public class ValueFormatter {

    /**
     * Type 2 uses bytesToInt; type 1 uses bytesToUnsignedShort for dataType 0 or bytesToShort for
     * dataType 1. Any other type or dataType, and empty input, return Integer.MIN_VALUE as a
     * no-value marker.
     */
    public static int decodeInt(int type, int dataType, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return Integer.MIN_VALUE;
        }
        int value = Integer.MIN_VALUE;
        if (type == 2) {
            value = ByteUtils.bytesToInt(bytes);
        } else if (type == 1) {
            if (dataType == 0) {
                value = ByteUtils.bytesToUnsignedShort(bytes);
            } else if (dataType == 1) {
                value = ByteUtils.bytesToShort(bytes);
            }
        }
        return value;
    }

    public static long decodeLong(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        }
        return ByteUtils.bytesToLong(bytes);
    }

    public static String decodeText(byte[] bytes) {
        if (bytes == null) {
            return "NA";
        }
        String value = new String(bytes, Charset.defaultCharset());
        value = value.trim();
        if (TextUtils.isEmpty(value)) {
            value = "NA";
        }
        return value;
    }

    public static String toIntText(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else if (bytes.length == 2) {
            return Integer.toString(ByteUtils.bytesToShort(bytes));
        }
        return Integer.toString(ByteUtils.bytesToInt(bytes));
    }

    public static String formatValue(byte[] bytes, int scale) {
        if (bytes == null) {
            return "NA";
        } else {
            // Two-byte arrays are read as a signed short and any other length as an int.
            int dataInt = bytes.length == 2 ? (int) ByteUtils.bytesToShort(bytes) : ByteUtils.bytesToInt(bytes);
            return formatWithUnit(scaleValue((float) dataInt, scale), scale, "");
        }
    }

    /**
     * 格式化时间
     */
    public static String formatDuration(byte[] bytes, int scale) {
        if (bytes == null) {
            return "NA";
        }
        long duration = bytes.length == 2 ? (int) ByteUtils.bytesToShort(bytes) : ByteUtils.bytesToInt(bytes);
        // Multiplied by 1000 before formatting, so a raw 60 is passed as 60000; zero or negative
        // gives "NA".
        return duration > 0 ? SolarUtils.formatDateTimeGmt(duration * 1000) : "NA";
    }

    public static String formatPower(byte[] bytes, int scale) {
        if (bytes == null) {
            return "NA";
        }
        int dataInt = ByteUtils.bytesToInt(bytes);
        // A scale of 1 is promoted to 1000, so a raw 5000 becomes 5.0 before the kW unit is added;
        // other scales are kept.
        scale = scale == 1 ? 1000 : scale;
        return formatWithUnit(scaleValue((float) dataInt, scale), scale, "kW");
    }

    public static String formatReactivePower(byte[] bytes, int scale) {
        if (bytes == null) {
            return "NA";
        }
        int dataInt = ByteUtils.bytesToInt(bytes);
        scale = scale == 1 ? 1000 : scale;
        return formatWithUnit(scaleValue((float) dataInt, scale), scale, "kVar");
    }


    public static String formatVoltage(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "NA";
        } else {
            // Four bytes are read as an int and any other length as a signed short; the value is
            // in tenths, so 2305 scales to 230.5.
            int dataInt = bytes.length == 4 ? ByteUtils.bytesToInt(bytes) :(int) ByteUtils.bytesToShort(bytes);
            return formatVolts(dataInt);
        }
    }

    public static String formatVolts(int dataInt) {
        return formatWithUnit(scaleValue((float) dataInt, 10), 10, "V");
    }

    public static String formatCurrent(byte[] bytes, int scale) {
        if (bytes == null) {
            return "NA";
        } else {
            int dataInt = bytes.length == 2 ? (int) ByteUtils.bytesToShort(bytes) : ByteUtils.bytesToInt(bytes);
            return formatCurrentValue(dataInt, scale);
        }
    }

    public static String formatCurrentValue(int dataInt, int scale) {
        // The value is divided by the given scale, but formatWithUnit always receives 100 here,
        // whatever scale was used.
        return formatWithUnit(scaleValue((float) dataInt, scale), 100, "A");
    }

    public static String formatAbsCurrent(byte[] bytes, int scale) {
        if (bytes == null) {
            return "NA";
        }
        int dataInt = bytes.length == 2 ? (int) ByteUtils.bytesToShort(bytes) : ByteUtils.bytesToInt(bytes);
        if (dataInt < 0) {
            // Negative readings are negated, so -150 and 150 format the same.
            dataInt = 0 - dataInt;
        }
        return formatCurrentValue(dataInt, scale);
    }


    public static String formatEnergy(byte[] bytes) {
        if (bytes == null) {
            return "NA";
        }
        long energy = decodeLong(bytes);
        // 12345 becomes 123.45 before the kWh unit is added.
        float f = new BigDecimal(energy).divide(new BigDecimal(100), 2, BigDecimal.ROUND_DOWN).floatValue();
        return formatWithUnit(f, 100, "kWh");
    }

    public static float decodeScaledFloat(byte[] bytes) {
        if (bytes == null) return 0;
        // Empty input makes decodeInt return Integer.MIN_VALUE, which scales to a large negative
        // number rather than 0; only null gives 0.
        return scaleValue((float) decodeInt(1, 0, bytes), 10);
    }

    public static String formatPercentTenth(byte[] bytes) {
        if (bytes == null) return "NA";
        // For an empty array the MIN_VALUE marker scales far below -10000, so formatWithUnit
        // returns "NA".
        return formatWithUnit(scaleValue((float) decodeInt(1, 0, bytes), 10), 10, "%");
    }

    public static String formatFrequency(byte[] bytes) {
        if (bytes == null) return "NA";
        return formatWithUnit(scaleValue((float) decodeInt(1, 0, bytes), 100), 100, "Hz");
    }

    public static String formatPercent(byte[] bytes) {
        if (bytes == null) return "NA";
        return formatWithUnit(scaleValue((float) decodeInt(1, 0, bytes), 100), 100, "%");
    }

    public static String formatTemperature(byte[] bytes) {
        if (bytes == null) return "NA";
        // dataType 1 reads the value as signed, so readings below zero are kept: -52 becomes -5.2.
        int temp = decodeInt(1, 1, bytes);
        return formatCelsius(temp);
    }

    public static String formatCelsius(int temp) {
        return formatWithUnit(scaleValue((float) temp, 10), 10, "℃");
    }

    public static byte[] copyBytes(byte[] bytes, int offset, int len) {
        if (bytes == null) {
            return new byte[0];
        }
        int sourceLen = bytes.length;
        byte[] targetBytes = new byte[len];
        // Positions past the end of the source are zero-filled: copying 3 bytes from offset 2 of a
        // 3-byte array gives {bytes[2], 0, 0}.
        for (int i = offset; i < offset + len; i++) {
            if (i < sourceLen) {
                targetBytes[i - offset] = bytes[i];
            } else {
                targetBytes[i - offset] = 0;
            }
        }
        return targetBytes;
    }

    public static String formatWithUnit(float f, int scale, String unit) {
        // Any value below -10000 is treated as invalid and shown as "NA"; the units "N/A" and "NA"
        // are dropped so no marker text is appended.
        if (f < -10000) {
            return "NA";
        } else {
            if (TextUtils.isEmpty(unit) || "N/A".equals(unit) || "NA".equals(unit)) {
                unit = "";
            }
            return DeviceConfig.formatDouble(f, scale) + unit;
        }
    }


    public static String decodeUtf8(byte[] bytes) {
        String str = "";
        if (bytes != null)
            str = new String(bytes, Charset.forName("UTF-8")).trim();
        // Null input, and text that is empty or all whitespace after trimming, fall back to the
        // model name from DeviceConfig.
        if (str.equals(""))
            str = DeviceConfig.getModelNameByCode();
        return str;
    }


    public static String statusText(int status) {
        // Only 0 means offline; any other status shows the normal text.
        if (status == 0) {
            return SolarApplication.getContext().getString(R.string.offline);
        } else {
            return SolarApplication.getContext().getString(R.string.normal);
        }
    }

    public static boolean isOfflineStatus(String text) {
        if (text == null) return false;
        // Compares against the localized strings, so it matches only text produced in the current
        // app language.
        return text.equals(SolarApplication.getContext().getString(R.string.offline)) ||
                text.equals(SolarApplication.getContext().getString(R.string.fh_failed)) ||
                text.equals(SolarApplication.getContext().getString(R.string.inverter_status_8));
    }

    /**
     * 数值缩放
     */
    public static float scaleValue(float data, int scale) {
        // Only 1, 10, 100 and 1000 are handled: 10, 100 and 1000 divide by themselves, while 1 and
        // any other scale return the value unchanged.
        if (scale == 1) return data;
        if (scale == 10) {
            data = data * 1.0F / 10;
        } else if (scale == 100) {
            data = data * 1.0F / 100;
        } else if (scale == 1000) {
            data = data * 1.0F / 1000;
        }
        return data;
    }
}

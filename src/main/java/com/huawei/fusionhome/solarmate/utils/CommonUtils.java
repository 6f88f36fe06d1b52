/*
 * Static helpers for hex parsing and formatting, in-place byte reversal, fixed-width string
 * encoding, joining two command encodings, locating external storage, and throttling repeated
 * clicks; only the last keeps state, a shared timestamp.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public class CommonUtils {

    /**
     * Shared by every caller of isDoubleClick; it starts at zero, so the first call reports not
     * quick.
     */
    private static long lastCallTime = 0L;//上次点击的时间

    /**
     * 十六进制的字符串转换为int类型数值
     *
     * @param hexStr 要转换的字符串
     * @return 数字
     */
    public static int hexStringToInt(String hexStr) {
        if (TextUtils.isEmpty(hexStr)) return 0;
        int resultValue;
        // Every "x0" is removed before the prefix check. For example, "0x0A" becomes "0A" and
        // parses to 10, while "0x1F" keeps its prefix, which is then stripped, giving 31.
        hexStr = hexStr.replaceAll("x0", "");
        if (hexStr.startsWith("0x") || hexStr.startsWith("0X")) hexStr = hexStr.substring(2);
        try {
            // Text that is not hex, or a value above 0x7FFFFFFF such as FFFFFFFF, fails parsing
            // and yields 0.
            resultValue = Integer.parseInt(hexStr, 16);
        } catch (NumberFormatException e) {
            resultValue = 0;
            Logger2.error("hexStrToInt", "formatErr", e);
        }
        return resultValue;
    }

    /**
     * 字节转16进制(0x格式)
     * 再取字节最后两个十六进制位
     */
    public static String byteToHex(byte b) {
        // Masking makes the byte unsigned: (byte) -1 gives "ff", so "0xff", and 5 gives "5",
        // padded to "0x05".
        String result = Integer.toHexString(b & 0xFF);
        if (result.length() == 1) result = '0' + result;
        return "0x" + result;
    }

    /**
     * 反转字节顺序
     *
     * @param data 待反转的数据
     * @return 反转后的结果
     */
    public static byte[] reverseBytes(byte[] data) {
        if (data == null) return new byte[0];
        int size = data.length - 1;
        // Swaps in place and returns the same array. For length 4, size is 3 and i runs 3 then 2,
        // swapping with 0 and 1; for length 5, indexes 4 and 3 swap with 0 and 1 and the middle
        // stays.
        for (int i = size; i > size / 2; --i) {
            byte temp = data[i];
            data[i] = data[size - i];
            data[size - i] = temp;
        }

        return data;
    }

    /**
     * 将两个命令对象的字节数组首尾相接
     *
     * @param bc        第一个命令
     * @param matchCode 第二个命令
     * @return 组合后的字节数组
     */
    public static byte[] combineEncoded(BaseCommand bc, BaseCommand matchCode) {
        if (bc == null || matchCode == null) {
            return new byte[0];
        }

        ByteBuilder bb = new ByteBuilder();
        // bc is changed by advanceFunCode with matchCode's function code before it is encoded, so
        // its bytes reflect that call.
        bc.advanceFunCode(matchCode.getFunCode());
        bb.append(bc.toBytes());
        bb.append(matchCode.toBytes());
        return bb.toByteArray();
    }

    /**
     * 将字符串转换为固定长度为20的字节数组
     */
    public static byte[] stringToBytes20(String logicAddress) {
        if (TextUtils.isEmpty(logicAddress)) return new byte[20];
        byte[] code = logicAddress.getBytes(Charset.defaultCharset());
        byte[] codeSpecLength = new byte[20];
        // Encodes with the platform default charset, then truncates to 20 bytes or pads with zero
        // bytes up to 20.
        System.arraycopy(code, 0, codeSpecLength, 0, Math.min(code.length, 20));
        return codeSpecLength;
    }

    /**
     * 获取外部存储路径
     *
     * @return 返回获取的存储路径
     */
    public static String getExternalStoragePath() {
        File sdcardDir = null;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            sdcardDir = Environment.getExternalStorageDirectory();
        }

        try {
            // Returns "" when storage is not mounted or the canonical path cannot be resolved.
            return sdcardDir == null ? "" : sdcardDir.getCanonicalPath();
        } catch (IOException e) {
            Logger2.error("CommonUtils", "getExternalStorageDirectory IOException");
        }
        return "";
    }

    /**
     * 判断是否快速点击
     *
     * @return true  快速, false 不是快速
     */
    public static boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastCallTime;
        boolean isQuick = timeD < 1000;//1秒
        // The timestamp is updated even on a quick call, so steady clicks 800 ms apart all report
        // quick.
        lastCallTime = time;
        return isQuick;
    }

}

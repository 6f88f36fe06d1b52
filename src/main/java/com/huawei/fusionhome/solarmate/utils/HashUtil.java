/*
 * Converts between byte arrays and lowercase hex text, and hashes strings to hex. hashString
 * encodes text with the platform default charset, digests it and formats the result through
 * bytesToHex.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hash算法实现类
 */
public class HashUtil {

    public static String bytesToHex(byte[] bytes) {
        //利用string builder拼接字符串，提高效率
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0–255: byte -1 becomes "ff", while byte
            // 10 becomes "a" and gets the leading '0' below to form "0a".
            String hex = Integer.toHexString(0xff & bytes[i]);
            if (hex.length() == 1) {
                hexString.append('0');
                hexString.append(hex);
            } else {
                hexString.append(hex);
            }
        }
        return hexString.toString();
    }

    /**
     * @param content 字符串值
     * @param hash    算法名称
     * @return hash运算结果，16进制形式
     */
    public static String hashString(String content, String hash) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        byte[] bytes = content.getBytes(Charset.defaultCharset());
        MessageDigest digest = null;
        try {
            // A null or empty algorithm name falls back to SHA-256. An unknown name ends in the
            // catch and the method returns null, whereas empty content returns "".
            digest = MessageDigest.getInstance(TextUtils.isEmpty(hash) ? "SHA-256" : hash);
            digest.update(bytes);
            return bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    //十六进制字符串转为byte数组
    public static byte[] hexToBytes(String hexStr) {
        hexStr = hexStr.toLowerCase();
        // Each pair of characters forms one byte, so "a1ff" gives {0xA1, 0xFF}; with an odd length
        // the final character is ignored.
        byte[] result = new byte[hexStr.length() / 2];
        int j = 0;
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((byte) (Character.digit(hexStr.charAt(j++), 16) & 0xff) << 4 |
                    (byte) (Character.digit(hexStr.charAt(j++), 16) & 0xff));
        }
        return result;
    }
}

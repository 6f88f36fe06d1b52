/*
 * Wraps JDK primitives for SHA-256 digests, HMAC-SHA256 and AES in CBC mode with PKCS5 padding;
 * each failure it catches is logged through Logger2 and returned as an empty array, so callers
 * check for length zero instead of handling exceptions.
 */
package com.huawei.util.common;

import android.text.TextUtils;

import com.huawei.util.log.Logger2;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static byte[] sha256(String plainText) {
        // Null or empty text returns an empty array, which callers cannot tell apart from a failed
        // digest.
        if (TextUtils.isEmpty(plainText)) {
            return new byte[0];
        }
        // Encoding uses the platform default charset, so non-ASCII text can hash differently on
        // devices with different defaults.
        byte[] plainTextBytes = plainText.getBytes(Charset.defaultCharset());

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(plainTextBytes);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            Logger2.logException("", "sha256 error", e);
            return new byte[0];
        }
    }

    public static byte[] hmacSha256(byte[] message, byte[] key) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            return mac.doFinal(message);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Logger2.logException("", "hmacSha256 error", e);
        } catch (Exception e) {
            Logger2.logException("", "hmacSha256 error", e);
        }
        return new byte[0];
    }

    /**
     * The encrypt flag picks the cipher mode; decrypting needs the same key and iv used to
     * encrypt, and a 16-byte key gives AES-128, not AES-256.
     */
    public static byte[] aes256Cbc(byte[] value, byte[] key, byte[] iv, boolean encrypt) {
        //获得AES密钥, key的长度必须为16 24 或32个字节
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The iv must be 16 bytes, one AES block, or init throws
            // InvalidAlgorithmParameterException and the result is empty.
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            return cipher.doFinal(value);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            Logger2.logException("", "aes256Cbc error", e);
            return new byte[0];
        }
    }


}

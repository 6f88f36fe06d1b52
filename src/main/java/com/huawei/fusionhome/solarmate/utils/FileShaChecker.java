/*
 * Checks a file against an expected SHA-256 hex checksum. verifyFileSha rejects an empty checksum
 * or an empty path and has computeFileSha256 stream the file through the digest. It then compares
 * the two hex strings ignoring case, and it returns false if any step fails.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileShaChecker {
    private static final String TAG = "FileSHACheckUtil";
    private static final String type = "SHA-256";

    /**
     * update bin file sha
     *
     * @param specialChecksum specialChecksum
     * @param updateFile the file need be verify
     * @return boolean this file verify result
     */
    public static boolean verifyFileSha(String specialChecksum, String updateFile) {
        if (TextUtils.isEmpty(specialChecksum) || updateFile.equals("")) {
            Log.e(TAG, "updateFile is null or FileSHACheck string empty");
            return false;
        }
        String calculatedDigest = computeFileSha256(new File(updateFile));
        if (TextUtils.isEmpty(calculatedDigest)) {
            Log.d(TAG, "calculatedDigest null");
            return false;
        }
        // Case-insensitive, so an uppercase expected checksum matches the lowercase digest text.
        return calculatedDigest.equalsIgnoreCase(specialChecksum);
    }

    private static String computeFileSha256(File file) {
        MessageDigest digest;
        if (TextUtils.isEmpty(type)) {
            Log.e(TAG, "type undefined");
            return null;
        }
        try {
            digest = MessageDigest.getInstance(type);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "NoSuchAlgorithmException happened to getFileSignature");
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e1) {
            Log.e(TAG, "Exception while getting FileInputStream");
            return null;
        }
        // Reads 8 KB at a time so the file is never loaded whole into memory; the loop stops when
        // read returns -1 at end of file.
        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the digest a positive number. toString(16) then drops leading zero
            // digits, and the padding restores the full 64 hex digits: for a digest starting 0x00
            // 0x1f the string begins "1f" and is left-padded back to "001f...".
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            return String.format("%64s", output).replace(' ', '0');
        } catch (IOException e) {
            Log.e(TAG, "Unable to process file for ");
            return null;
        } finally {
            try {
                // is is non-null here, since a failed open already returned before this try.
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing inputstream:");
            }
        }
    }
}

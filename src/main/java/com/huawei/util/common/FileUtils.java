/*
 * Reads a whole file into memory and decodes it as UTF-8 text, returning an empty string for a
 * null path, a missing file or any error while reading; errors are logged through Logger2 and the
 * stream is closed on every path.
 */
package com.huawei.util.common;

import com.huawei.util.log.Logger2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class FileUtils {
    private static final String TAG = "d";

    public static String readFileContent(String path) {
        if (path == null) {
            return "";
        }
        File file = new File(path);
        // A directory also exists, but FileInputStream then throws FileNotFoundException, so the
        // caller gets an empty string.
        if (file == null || !file.exists()) {
            return "";
        }

        BufferedInputStream inputStream = null;
        StringBuilder builder = new StringBuilder();
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // Chunks of up to 4096 bytes are collected before decoding, so the whole file is held
            // in memory at once.
            byte[] bytes = new byte[4096];
            int count;
            while ((count = inputStream.read(bytes)) != -1) {
                content.write(bytes, 0, count);
            }
            // decode once so multi-byte characters split across reads stay intact
            try {
                builder.append(new String(content.toByteArray(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger2.info("", "[" + TAG + "] getFileContent() e: " + e.getMessage());
            }
            return builder.toString();
        } catch (FileNotFoundException e) {
            Logger2.info("", "[" + TAG + "] getFileContent() e: " + e.getMessage());
        } catch (IOException e) {
            Logger2.info("", "[" + TAG + "] getFileContent() e: " + e.getMessage());
        } catch (Exception e) {
            Logger2.info("", "[" + TAG + "] getFileContent() e: " + e.getMessage());
        } finally {
            // Runs after both the normal return and every caught exception; a failure to close is
            // only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger2.info("", e.getMessage());
                }
            }
        }
        // Reached only when reading threw one of the caught exceptions.
        return "";
    }
}

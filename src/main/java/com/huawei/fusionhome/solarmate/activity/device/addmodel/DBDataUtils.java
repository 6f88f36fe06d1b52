/*
 * Reads a string-array record in which slot 0 marks whether the record exists, slot 1 holds an
 * address and slot 2 a status. removeDB nulls slot 0, so a later isDBExists on the same array
 * returns false. The two number getters fall back to -9999 when a slot will not parse.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.text.TextUtils;

import com.huawei.fusionhome.solarmate.logging.Logger2;

public class DBDataUtils {
    public static final String TAG = "DBDataUtils";

    public static void removeDB(String[] data) {
        if (data != null && data.length > 0) {
            data[0] = null;
        }
    }

    public static boolean isDBExists(String[] data) {
        if (data == null || data.length <= 0 || TextUtils.isEmpty(data[0])) {
            return false;
        }

        Logger2.debug(TAG, "data[0] :" + data[0]);
        return true;
    }

    /**
     * Any exception, including a null or too-short array, gives -9999.
     */
    public static int getAddr(String[] data) {
        int addr;
        try {
            addr = Integer.parseInt(data[1]);
        } catch (Exception e) {
            addr = -9999;
        }
        return addr;
    }

    /**
     * Only NumberFormatException is caught: a null slot 2 gives -9999, but an array shorter than
     * three throws.
     */
    public static int getStatus(String[] data) {
        int status;
        try {
            status = Integer.parseInt(data[2]);
        } catch (NumberFormatException e) {
            status = -9999;
        }
        return status;
    }
}

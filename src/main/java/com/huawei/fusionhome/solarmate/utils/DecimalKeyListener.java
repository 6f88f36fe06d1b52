/*
 * Restricts an input field to digits, '.' and '-' through NumberKeyListener, and reports one of
 * two fixed input-type values chosen from the device manufacturer string.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.os.Build;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;

import java.util.Locale;

/**
 * 自定义输入框的  KeyListener
 *
 */
public class DecimalKeyListener extends NumberKeyListener {

    @Override
    public int getInputType() {
        // The name is lowercased with a fixed locale so that the substring match does not depend
        // on the user's language settings.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(manufacturer) && manufacturer.indexOf("samsung") != -1) {
            return 8208;
        } else {
            return 12290;
        }
    }

    @Override
    protected char[] getAcceptedChars() {
        return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '-'};
    }
}

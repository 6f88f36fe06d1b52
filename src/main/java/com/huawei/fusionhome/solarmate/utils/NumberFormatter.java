/*
 * Formats a double with a fixed number of fraction digits, rounding half up, with English
 * separators.
 */
package com.huawei.fusionhome.solarmate.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 提供统一数字格式化功能的类
 */

public class NumberFormatter {

    /**
     * 按固定的小数位数格式化数字
     */
    public static String formatFixed(double value, int maxminFractionDigits) {
        // The English locale fixes '.' as the decimal point and ',' for grouping, so 1234.5 with 2
        // digits gives 1,234.50 and 2.5 with 0 digits gives 3.
        NumberFormat numberFormat = java.text.NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(maxminFractionDigits);
        numberFormat.setMinimumFractionDigits(maxminFractionDigits);
        //四舍五入
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        return numberFormat.format(value);
    }
}

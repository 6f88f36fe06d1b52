/*
 * Restricts a value to the inclusive range from left to right, e.g. clamp(10, 100000, 5) gives 10.
 */
package com.huawei.fusionhome.solarmate.logging;

public class MathUtils {
    public static int clamp(int left, int right, int value) {
        return value > right ? right : (value < left ? left : value);
    }
}

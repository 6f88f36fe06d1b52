package com.huawei.app.config;

/**
 * Both values live in static fields, so they are shared by the whole process and stay null until
 * set.
 */
public class AppConfig {

    private static String firstValue;
    private static String secondValue;


    public static String getFirstValue() {
        return AppConfig.firstValue;
    }

    public static void setFirstValue(String firstValue) {
        AppConfig.firstValue = firstValue;
    }


    public static String getSecondValue() {
        return AppConfig.secondValue;
    }

    public static void setSecondValue(String secondValue) {
        AppConfig.secondValue = secondValue;
    }
}

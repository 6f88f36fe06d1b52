/*
 * Holds two process-wide strings in static fields with plain getters and setters; each is null
 * until its setter runs, and the last write wins.
 */
package com.huawei.app.config;

public class AppConfig {

    private static String firstValue;
    private static String userName;


    public static String getFirstValue() {
        return AppConfig.firstValue;
    }

    public static void setFirstValue(String firstValue) {
        AppConfig.firstValue = firstValue;
    }


    public static String getUserName() {
        return AppConfig.userName;
    }

    public static void setUserName(String userName) {
        AppConfig.userName = userName;
    }
}

/*
 * Wraps the private SharedPreferences file "PreferencesUtils" in a lazily created singleton.
 * Getters return a fixed default for a missing key: "", 0, 0L, 0f or false, and -1 from
 * getIntOrNegOne. Each put method writes one value synchronously with commit.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.fusionhome.solarmate.common.SolarApplication;

public class PreferencesUtils {
    private SharedPreferences preferences = null;

    private PreferencesUtils() {
        // SolarApplication.getContext() must already be available when getInstance is first
        // called, because the instance is built here.
        this.preferences = SolarApplication.getContext().getSharedPreferences("PreferencesUtils",
                Context.MODE_PRIVATE);
    }

    public static PreferencesUtils getInstance() {
        // Holder is initialized by the JVM on first access, so the instance is created once and
        // lazily without explicit locking.
        return PreferencesUtils.Holder.INSTANCE;
    }

    /**
     * Missing keys return "", 0, 0L, 0f and false.
     */
    public String getString(String key) {
        return this.preferences.getString(key, "");
    }

    public int getInt(String key) {
        return this.preferences.getInt(key, 0);
    }

    public int getIntOrNegOne(String key) {
        // The -1 default lets callers tell a missing key from a stored 0.
        return this.preferences.getInt(key, -1);
    }

    public long getLong(String key) {
        return this.preferences.getLong(key, 0L);
    }

    public float getFloat(String key) {
        return this.preferences.getFloat(key, (float) 0);
    }

    public boolean getBoolean(String key) {
        return this.preferences.getBoolean(key, false);
    }

    public void putString2(String key, String value) {
        // commit writes to disk before it returns. Its boolean result is ignored, here and in the
        // other put methods.
        this.preferences.edit().putString(key, value).commit();
    }

    public void putInt2(String key, int value) {
        this.preferences.edit().putInt(key, value).commit();
    }

    public void putFloat2(String key, float value) {
        this.preferences.edit().putFloat(key, value).commit();
    }

    public void putLong2(String key, long value) {
        this.preferences.edit().putLong(key, value).commit();
    }

    public void putBoolean2(String key, Boolean value) {
        // The Boolean is unboxed, so a null value throws NullPointerException.
        this.preferences.edit().putBoolean(key, value).commit();
    }

    public static class Holder {

        public static final PreferencesUtils INSTANCE = new PreferencesUtils();
    }
}

package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.entity.ImportConfig;

/**
 * The settings that the older one-key start screens collect step by step (router Wi-Fi, grid
 * parameters, management system) until the last screen saves them as an import configuration.
 */
public final class OneKeySettings {
    private static ImportConfig config;

    private OneKeySettings() {
    }

    /**
     * Starts a new set of settings; the values of an earlier run are dropped.
     */
    public static synchronized ImportConfig start() {
        config = new ImportConfig();
        return config;
    }

    /**
     * The settings being collected. A screen reached without {@link #start()} begins them.
     */
    public static synchronized ImportConfig edit() {
        if (config == null) {
            config = new ImportConfig();
        }
        return config;
    }

    /**
     * The settings collected so far, or null when no run was started.
     */
    public static synchronized ImportConfig current() {
        return config;
    }

    public static synchronized void clear() {
        config = null;
    }
}

/*
 * Keeps one process-wide ImportConfig in a lazily created singleton. Callers read and replace it
 * through getEntity and setEntity, and getEntityKey derives its grid name.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.entity.ImportConfig;

/**
 * 记录导入电网缓存的类
 *
 */
public class ImportCache {
    /**
     * 缓存的实体
     */
    private ImportConfig entity = new ImportConfig();

    private ImportCache() {
    }

    /**
     * The JVM initializes InstanceHolder once, on the first call here, which creates the single
     * instance.
     */
    public static ImportCache getInstance() {
        return ImportCache.InstanceHolder.INSTANCE;
    }

    /**
     * 私有单例类
     */
    private static class InstanceHolder {
        private static final ImportCache INSTANCE = new ImportCache();
    }

    public ImportConfig getEntity() {
        return entity;
    }

    /**
     * A new entity starts a one-key setup; null clears the cache after it.
     */
    public void setEntity(ImportConfig entity) {
        this.entity = entity;
    }

    public String getEntityKey() {
        // Returns null after setEntity(null); otherwise returns the stored entity's grid name.
        return entity == null ? null : entity.getGridName();
    }

    @Override
    public String toString() {
        return "ImportCache{"
               +"entity="+entity
               +"}";

    }
}

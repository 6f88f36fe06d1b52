package com.huawei.fusionhome.solarmate.entity;

/**
 * A configuration file offered for import, known by its name.
 */
public class ConfigFile {
    private final String name;

    public ConfigFile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

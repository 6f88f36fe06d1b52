/*
 * Pairs a name with a list of strings, keeping the caller's list itself rather than a copy.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.util.List;

public class NamedStringList {
    public String name;
    public List<String> items;

    public NamedStringList(String name, List<String> items) {
        this.items = items;
        this.name = name;
    }
}

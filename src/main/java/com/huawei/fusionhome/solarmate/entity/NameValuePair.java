/*
 * Simple pair of strings with a public remark and a priority that defaults to 0; every field is
 * public and written directly.
 */
package com.huawei.fusionhome.solarmate.entity;

/**
 * 键值对简单实体类
 */

public class NameValuePair {

    public String name;
    public String value;
    public String remark;
    public int priority = 0;

    public NameValuePair(String name, String value) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
    @Override
    public String toString() {
        return "name :" + name + ",value :" + value;
    }
}

/*
 * Describes one signal point, filled field by field through setters: an index, name, code, unit,
 * label, type, group and an int min/max range. pointIndex and unit have setters but no getters,
 * and the range is not checked, so min may exceed max.
 */
package com.huawei.fusionhome.solarmate.entity;

public class SignalPoint {

    private int pointIndex;
    private String name;
    private String code;
    private String unit;
    private String label;
    private int type;
    private String group;
    /**
     * Both bounds default to 0 until set.
     */
    private int minValue;
    private int maxValue;

    @Override
    public String toString() {
        // Leaves out pointIndex, unit and label.
        return "SignalPointSys :"+name+":" +code
                +":"+minValue+":"+ maxValue +":"+ type+":"+ group;
    }

    public void setPointIndex(int pointIndex) {
        this.pointIndex = pointIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }
}

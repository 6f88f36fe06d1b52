package com.huawei.fusionhome.solarmate.entity;

/**
 * One tile of a menu grid: its icon, its label and the screen it opens.
 */
public class GridMenuItem {
    private final int icon;
    private final String text;
    private final Class<?> target;

    public GridMenuItem(int icon, String text, Class<?> target) {
        this.icon = icon;
        this.text = text;
        this.target = target;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public Class<?> getTarget() {
        return target;
    }
}

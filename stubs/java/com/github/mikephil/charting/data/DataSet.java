/* Stand-in for MPAndroidChart's DataSet (the library is not served). */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled series of entries with a colour.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    private List<T> entries;
    private String label;
    private int color = Color.rgb(140, 234, 255);
    private boolean drawValues = true;

    protected DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<T>() : entries;
        this.label = label;
    }

    /** Replaces the entries. */
    public void setValues(List<T> entries) {
        this.entries = entries == null ? new ArrayList<T>() : entries;
    }

    /** Sets the label. */
    public void setLabel(String label) {
        this.label = label;
    }

    /** Sets the colour of the line or bars. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Sets whether the values are written next to the points. */
    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    @Override
    public List<T> getEntries() {
        return entries;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}

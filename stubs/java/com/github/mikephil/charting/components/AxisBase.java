/* Stand-in for MPAndroidChart's AxisBase (the library is not served). */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Settings shared by the x and y axes.
 */
public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected float granularity = 1f;
    protected boolean minimumSet;
    protected float minimum;
    protected boolean maximumSet;
    protected float maximum;
    protected int labelCount = 6;
    protected boolean forceLabels;
    protected int textColor = Color.BLACK;
    protected DashPathEffect gridDashEffect;
    protected IAxisValueFormatter valueFormatter;

    /** Sets whether grid lines are drawn for this axis. */
    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    /** Sets whether the axis line itself is drawn. */
    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    /** Sets the smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /** Fixes the axis minimum. */
    public void setAxisMinimum(float minimum) {
        this.minimum = minimum;
        this.minimumSet = true;
    }

    /** Fixes the axis maximum. */
    public void setAxisMaximum(float maximum) {
        this.maximum = maximum;
        this.maximumSet = true;
    }

    /** Sets the number of labels. */
    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** Sets the number of labels; with force the labels are spread evenly over the whole range. */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = Math.max(2, Math.min(25, count));
        this.forceLabels = force;
    }

    /** Sets the label colour. */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** Sets the formatter that makes the labels. */
    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** Draws the grid lines dashed with the given effect. */
    public void setGridDashedLine(DashPathEffect effect) {
        this.gridDashEffect = effect;
    }

    /** Draws the grid lines dashed: line length, gap length and phase in pixels. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        this.gridDashEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    public boolean isDrawAxisLine() {
        return drawAxisLine;
    }

    public float getGranularity() {
        return granularity;
    }

    public boolean isMinimumSet() {
        return minimumSet;
    }

    public float getMinimum() {
        return minimum;
    }

    public boolean isMaximumSet() {
        return maximumSet;
    }

    public float getMaximum() {
        return maximum;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabels() {
        return forceLabels;
    }

    public int getTextColor() {
        return textColor;
    }

    public DashPathEffect getGridDashEffect() {
        return gridDashEffect;
    }

    /** Label text for an axis position: the formatter's, or the number itself. */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }
}

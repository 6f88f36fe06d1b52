/* Stand-in for MPAndroidChart's YAxis (the library is not served). */
package com.github.mikephil.charting.components;

/**
 * A vertical axis (left or right).
 */
public class YAxis extends AxisBase {
    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float spaceTop = 10f;

    /** Sets whether the labels are drawn outside or inside the chart area. */
    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    /** Sets the space above the largest value, in percent of the value range. */
    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }

    public YAxisLabelPosition getPosition() {
        return position;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}

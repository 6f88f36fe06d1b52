/* Stand-in for MPAndroidChart's LineDataSet (the library is not served). */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A series drawn as a line, with optional circles on the points and a filled area below.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private boolean drawCircles = true;
    private int circleColor = Color.rgb(140, 234, 255);
    private int circleHoleColor = Color.WHITE;
    private List<Integer> circleColors;
    private boolean drawFilled;
    private int fillColor;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** Sets whether circles are drawn on the points. */
    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    /** Sets one circle colour for all points. */
    public void setCircleColor(int color) {
        this.circleColor = color;
        this.circleColors = null;
    }

    /** Sets the colour of the hole in the circles. */
    public void setCircleColorHole(int color) {
        this.circleHoleColor = color;
    }

    /** Sets a circle colour per point; colour 0 leaves the point's circle out. */
    public void setCircleColors(List<Integer> colors) {
        this.circleColors = colors;
    }

    /** Fills the area below the line with the colour. */
    public void setFillColor(int color) {
        this.fillColor = color;
        this.drawFilled = true;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /** Circle colour of the point at index. */
    public int getCircleColor(int index) {
        if (circleColors != null && !circleColors.isEmpty()) {
            return circleColors.get(index % circleColors.size());
        }
        return circleColor;
    }

    public int getCircleHoleColor() {
        return circleHoleColor;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public int getFillColor() {
        return fillColor;
    }
}

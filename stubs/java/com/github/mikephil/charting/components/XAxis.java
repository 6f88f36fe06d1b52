/* Stand-in for MPAndroidChart's XAxis (the library is not served). */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis.
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private float labelRotationAngle;

    /** Sets on which side of the chart the labels are drawn. */
    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** Sets the angle in degrees the labels are rotated by. */
    public void setLabelRotationAngle(float angle) {
        this.labelRotationAngle = angle;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}

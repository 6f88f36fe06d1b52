/* Stand-in for MPAndroidChart's BarLineChartBase (the library is not served). */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

/**
 * A plain View that draws its data on an x/y grid: the left axis with its labels, the x labels
 * and, through the subclass, the series. It does not zoom, drag or take touches, so those
 * settings are accepted and have no effect.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    protected T data;
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis();
    protected final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private float extraLeft;
    private float extraTop;
    private float extraRight;
    private float extraBottom;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;
    /** Plot area of the last draw: left, top, right, bottom. */
    protected float left;
    protected float top;
    protected float right;
    protected float bottom;
    /** Value ranges of the last draw. */
    protected float xMin;
    protected float xMax;
    protected float yMin;
    protected float yMax;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        // the stand-in does not zoom, drag or take touches
    }

    public void setScaleXEnabled(boolean enabled) {
        // the stand-in does not zoom, drag or take touches
    }

    public void setScaleYEnabled(boolean enabled) {
        // the stand-in does not zoom, drag or take touches
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        // the stand-in always fits its ranges to all of the data
    }

    public void setDragEnabled(boolean enabled) {
        // the stand-in does not zoom, drag or take touches
    }

    public void setPinchZoom(boolean enabled) {
        // the stand-in does not zoom, drag or take touches
    }

    public void setExtraTopOffset(float offset) {
        this.extraTop = offset;
    }

    public void setExtraBottomOffset(float offset) {
        this.extraBottom = offset;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        this.extraLeft = left;
        this.extraTop = top;
        this.extraRight = right;
        this.extraBottom = bottom;
    }

    /** Clears the data; the chart draws empty until data is set again. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** Takes up changed data: recomputes the ranges and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    /** Shows the data; durations in ms. This stand-in does not animate and redraws at once. */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        float textSize = 10f * density;
        paint.setTextSize(textSize);
        computeRanges();
        left = getPaddingLeft() + extraLeft * density
                + (axisLeft.isEnabled() ? paint.measureText(axisLeft.getFormattedLabel(yMax)) + 4 * density : 0);
        top = getPaddingTop() + extraTop * density + textSize;
        right = getWidth() - getPaddingRight() - extraRight * density;
        bottom = getHeight() - getPaddingBottom() - extraBottom * density - (xAxis.isEnabled() ? 2 * textSize : 0);
        if (right <= left || bottom <= top) {
            return;
        }
        drawYAxis(canvas);
        drawXAxis(canvas);
        drawSeries(canvas);
    }

    /** Draws the series in the plot area. */
    protected abstract void drawSeries(Canvas canvas);

    /** Half a step of room on both x ends; bar charts use it so the outer bars fit. */
    protected float xPadding() {
        return 0f;
    }

    private void computeRanges() {
        xMin = xAxis.isMinimumSet() ? xAxis.getMinimum() : data.getXMin() - xPadding();
        xMax = xAxis.isMaximumSet() ? xAxis.getMaximum() : data.getXMax() + xPadding();
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        float dataMin = Math.min(0f, data.getYMin());
        float dataMax = data.getYMax();
        yMin = axisLeft.isMinimumSet() ? axisLeft.getMinimum() : dataMin;
        yMax = axisLeft.isMaximumSet() ? axisLeft.getMaximum()
                : dataMax + Math.abs(dataMax - yMin) * axisLeft.getSpaceTop() / 100f;
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
    }

    protected float toX(float x) {
        return left + (x - xMin) / (xMax - xMin) * (right - left);
    }

    protected float toY(float y) {
        return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
    }

    private void drawYAxis(Canvas canvas) {
        if (!axisLeft.isEnabled()) {
            return;
        }
        int count = axisLeft.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = yMin + (yMax - yMin) * i / (count - 1);
            float y = toY(value);
            if (axisLeft.isDrawGridLines()) {
                paint.setColor(0xFFDDDDDD);
                paint.setPathEffect(axisLeft.getGridDashEffect());
                canvas.drawLine(left, y, right, y, paint);
                paint.setPathEffect(null);
            }
            paint.setColor(axisLeft.getTextColor());
            String label = axisLeft.getFormattedLabel(value);
            canvas.drawText(label, left - paint.measureText(label) - 2 * density, y + paint.getTextSize() / 3, paint);
        }
        if (axisLeft.isDrawAxisLine()) {
            paint.setColor(axisLeft.getTextColor());
            canvas.drawLine(left, top, left, bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        if (xAxis.isDrawAxisLine()) {
            paint.setColor(xAxis.getTextColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        float step = Math.max(xAxis.getGranularity(), (xMax - xMin) / xAxis.getLabelCount());
        if (step <= 0f) {
            return;
        }
        float first = (float) Math.ceil(xMin / step) * step;
        for (float value = first; value <= xMax; value += step) {
            float x = toX(value);
            if (xAxis.isDrawGridLines()) {
                paint.setColor(0xFFDDDDDD);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            String label = xAxis.getFormattedLabel(value);
            float textY = bottom + paint.getTextSize() * 1.5f;
            canvas.save();
            canvas.rotate(-xAxis.getLabelRotationAngle(), x, textY);
            canvas.drawText(label, x - paint.measureText(label) / 2, textY, paint);
            canvas.restore();
        }
    }
}

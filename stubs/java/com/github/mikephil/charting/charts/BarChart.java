/* Stand-in for MPAndroidChart's BarChart (the library is not served). */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws each entry as a bar from the zero line, centred on its x position, with the value above
 * it when values are on.
 */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return data;
    }

    /** Sets whether half a bar of room is kept at both ends so the outer bars are drawn whole. */
    public void setFitBars(boolean fitBars) {
        this.fitBars = fitBars;
        invalidate();
    }

    @Override
    protected float xPadding() {
        return fitBars && data != null ? data.getBarWidth() / 2f : 0f;
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        float halfWidth = data.getBarWidth() / 2f;
        IValueFormatter formatter = data.getValueFormatter();
        float zero = toY(Math.max(yMin, 0f));
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry e = set.getEntries().get(i);
                float y = toY(e.getY());
                paint.setColor(set.getColor());
                canvas.drawRect(toX(e.getX() - halfWidth), Math.min(y, zero), toX(e.getX() + halfWidth),
                        Math.max(y, zero), paint);
                if (data.isDrawValuesEnabled() && set.isDrawValuesEnabled()) {
                    String text = formatter != null ? formatter.getFormattedValue(e.getY(), e, s, null)
                            : String.valueOf(e.getY());
                    paint.setTextSize(data.getValueTextSize() * density);
                    canvas.drawText(text, toX(e.getX()) - paint.measureText(text) / 2, y - 2 * density, paint);
                }
            }
        }
    }
}

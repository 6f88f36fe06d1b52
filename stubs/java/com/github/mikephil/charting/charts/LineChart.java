/* Stand-in for MPAndroidChart's LineChart (the library is not served). */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Draws each series as a polyline through its points, with the area below filled and circles on
 * the points when the series asks for them.
 */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) {
                continue;
            }
            LineDataSet lineSet = set instanceof LineDataSet ? (LineDataSet) set : null;
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = toX(entries.get(i).getX());
                float y = toY(entries.get(i).getY());
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            if (lineSet != null && lineSet.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(toX(entries.get(entries.size() - 1).getX()), bottom);
                fill.lineTo(toX(entries.get(0).getX()), bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(lineSet.getFillColor());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is fixed at one density unit whatever line width the set holds, whereas
            // MPAndroidChart draws with the set's line width.
            paint.setStrokeWidth(density);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            if (lineSet != null && lineSet.isDrawCirclesEnabled()) {
                for (int i = 0; i < entries.size(); i++) {
                    int color = lineSet.getCircleColor(i);
                    if (color == 0) {
                        continue;
                    }
                    float x = toX(entries.get(i).getX());
                    float y = toY(entries.get(i).getY());
                    paint.setColor(color);
                    canvas.drawCircle(x, y, 3 * density, paint);
                    paint.setColor(lineSet.getCircleHoleColor());
                    canvas.drawCircle(x, y, 1.5f * density, paint);
                }
            }
            // Values are printed with String.valueOf, ignoring any value formatter, unlike
            // MPAndroidChart, which formats them through it.
            if (data.isDrawValuesEnabled() && set.isDrawValuesEnabled()) {
                paint.setColor(set.getColor());
                for (Entry e : entries) {
                    canvas.drawText(String.valueOf(e.getY()), toX(e.getX()), toY(e.getY()) - 4 * density, paint);
                }
            }
        }
    }
}

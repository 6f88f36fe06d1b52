/* Stand-in for MPAndroidChart's BarData (the library is not served). */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * The bar series of a bar chart, with the bar width and how values are written.
 */
public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;
    private float valueTextSize = 9f;
    private IValueFormatter valueFormatter;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    /** Sets the bar width as a share of one x step (1 = bars touch). */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /** Sets the text size of the written values, in sp. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    /** Sets the formatter of the written values. */
    public void setValueFormatter(IValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}

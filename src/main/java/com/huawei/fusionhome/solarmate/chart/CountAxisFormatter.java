/*
 * Labels the axis with the integer index itself and uses the labels only for their count. Index 0,
 * and any index at or past the count, gives an empty label, so with 5 labels an x of 3.7 shows
 * "3".
 */
package com.huawei.fusionhome.solarmate.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

public class CountAxisFormatter implements IAxisValueFormatter {

    private List<String> labels;

    public CountAxisFormatter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int v = (int) value;
        if (v >= labels.size()) {
            return "";
        }

        if (v == 0) {
            return "";
        }

        return "" + v;

    }
}

/*
 * Labels each x index with its label parsed as an integer, so "07" shows as "7". Adding and then
 * subtracting one leaves the value unchanged, and an index past the end gives an empty label.
 */
package com.huawei.fusionhome.solarmate.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

public class PlainAxisFormatter implements IAxisValueFormatter {

    private List<String> labels;

    public PlainAxisFormatter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int v = (int) value;
        if (v >= labels.size()) {
            return "";
        }
        v = Integer.parseInt(labels.get(v)) + 1;
        v-=1;
        return ""+v;
    }
}

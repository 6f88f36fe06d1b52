/*
 * Shows the label at every third index (0, 3, 6 and so on), parsed as an integer, and blanks the
 * rest. Labels 8 to 11 read 8, blank, blank and 11, and an index past the end gives an empty
 * label.
 */
package com.huawei.fusionhome.solarmate.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

public class StepAxisFormatter implements IAxisValueFormatter {

    private List<String> labels;

    public StepAxisFormatter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int v = (int) value;
        if (v >= labels.size()) {
            return "";
        }
        int i = Integer.parseInt(labels.get(v));
        if (v % 3 == 0) {
            return "" + i;
        } else {
            return "";
        }
    }
}

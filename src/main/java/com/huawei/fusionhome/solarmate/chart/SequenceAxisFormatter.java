/*
 * Labels the x axis from integer labels. The first label's value is always shown, the second
 * label's value is hidden, and other values are shown only when divisible by 3. For labels 5 to
 * 10, x 0 to 5 read 5, blank, blank, blank, 9 and blank.
 */
package com.huawei.fusionhome.solarmate.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

public class SequenceAxisFormatter implements IAxisValueFormatter {

    private List<String> labels;

    public SequenceAxisFormatter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int v = (int) value;
        if (v >= labels.size()) {
            return "";
        }

        int i = Integer.parseInt(labels.get(v));
        // Only the first and second labels are parsed inside the try, so if one of them is not an
        // integer when parsed, the result is an empty label.
        try {
            if (labels.size() > 1) {
                if (i == Integer.parseInt(labels.get(0))) {
                    return "" + i;
                }else if(i==Integer.parseInt(labels.get(1)))
                    return "";
            }
            i = Integer.parseInt(labels.get(v)) + 1;
            if(i==1){
                return "" + (i - 1);
            }
            if (i % 3 == 1) {
                return "" + (i - 1);
            } else {
                return "";
            }
        } catch (NumberFormatException e) {
            return "";
        }


    }
}

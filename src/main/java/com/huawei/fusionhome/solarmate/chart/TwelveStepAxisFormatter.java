/*
 * Divides x by 12 and shows the quotient only when it is a multiple of 3. An x of 36 reads "3", an
 * x of 24 is blank, and x 0 to 11 read "0".
 */
package com.huawei.fusionhome.solarmate.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class TwelveStepAxisFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int chartValue = ((int) value) / 12;
        if (chartValue % 3 == 0) {
            return "" + chartValue;
        } else {
            return "";
        }
    }
}

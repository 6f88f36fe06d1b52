/*
 * Formats axis values with a pattern chosen by the fraction-digit count given at construction. A
 * count of 1 to 3 gives that many fixed digits after grouped thousands, while 0 and any other
 * count give a grouped whole-number pattern. The float is widened to a BigDecimal and passed with
 * the pattern to SolarUtils.formatDecimal.
 */
package com.huawei.fusionhome.solarmate.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.math.BigDecimal;

public class DecimalAxisFormatter implements IAxisValueFormatter {

    private int decimal;

    public DecimalAxisFormatter(int decimal) {
        this.decimal = decimal;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        String pattern;
        switch (decimal) {
            case 0:
                pattern = "###,###";
                break;
            case 1:
                pattern = "###,##0.0";
                break;
            case 2:
                pattern = "###,##0.00";
                break;
            case 3:
                pattern = "###,##0.000";
                break;
            default:
                pattern = "###,###";
                break;
        }
        return SolarUtils.formatDecimal(new BigDecimal(value), pattern);
    }
}

/*
 * Writes an entry value as its float remainder modulo 24, so 25 gives "1.0" and 23.5 stays "23.5".
 */
package com.huawei.fusionhome.solarmate.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class HourValueFormatter implements IValueFormatter {
    @Override
    public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
        return String.valueOf(v % 24);
    }
}

/*
 * Labels the x axis from integer labels and shows only value 1 plus every third label value, with
 * the pattern chosen by the label count. x is cast to an int index, and an index past the end
 * gives an empty label. A label that is not an integer makes Integer.parseInt throw
 * NumberFormatException.
 */
package com.huawei.fusionhome.solarmate.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

public class DayAxisFormatter implements IAxisValueFormatter {

    private List<String> labels;

    public DayAxisFormatter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int v = (int) value;
        if (v >= labels.size()) {
            return "";
        }

        // With 32 labels, values 1, 4, 7 and so on up to 31 are shown, that is, those with
        // remainder 1 modulo 3.
        if (labels.size() == 32) {
            v = Integer.parseInt(labels.get(v)) + 1;
            v -= 1;
            if ((v + 2) % 3 == 0) {
                if (v == 0) {
                    return "";
                } else {
                    return "" + v;
                }
            } else {
                if (v == 1) {
                    return "1";
                }

                return "";
            }
        } else if (labels.size() == 31) {
            v = Integer.parseInt(labels.get(v)) + 1;

            if ((v + 2) % 3 == 0) {
                v -= 1;
                if (v == 0) {
                    return "";
                } else {
                    return "" + v;
                }
            } else {
                v -= 1;
                if (v == 1) {
                    return "1";
                }
                return "";
            }
        } else if (labels.size() == 30) {
            v = Integer.parseInt(labels.get(v)) + 1;
            if (v % 3 == 0 && v > 2) {
                return "" + (v - 1);
            } else {
                v -= 1;
                if (v == 1) {
                    return "1";
                }
                return "";
            }
        } else {
            v = Integer.parseInt(labels.get(v)) + 1;
            if ((v + 4) % 3 == 0) {
                v -= 1;
                if (v == 0) {
                    return "";
                } else {
                    return "" + v;
                }
            } else {
                v -= 1;
                if (v == 1) {
                    return "1";
                }

                return "";
            }
        }
    }
}

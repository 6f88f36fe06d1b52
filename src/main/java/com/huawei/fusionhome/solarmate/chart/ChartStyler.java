/*
 * Configures MPAndroidChart bar and line charts from lists of floats, giving each entry its list
 * index as x so the axis formatters can map x back into the label list. setupBarChart picks a
 * label formatter, scales the left axis and hands the values to setBarData. setupLineChart picks a
 * line color and goes through setupLineChartStyle to setLineData. Both data helpers build datasets
 * only on a chart that has no data, and otherwise just swap the values in, so colors from the
 * first call stay.
 */
package com.huawei.fusionhome.solarmate.chart;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.huawei.fusionhome.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChartStyler {

    private static final int[] barPalette = {
            Color.rgb(181, 194, 202), Color.rgb(129, 216, 200), Color.rgb(241, 214, 145),
            Color.rgb(108, 176, 223), Color.rgb(195, 221, 155), Color.rgb(251, 215, 191),
            Color.rgb(237, 189, 189), Color.rgb(172, 217, 243)
    };


    /**
     * Colors for setLineData when colorPalette is null, cycled by dataset index modulo 3.
     */
    private static final int[] linePalette = {
            Color.rgb(140, 210, 118), Color.rgb(159, 143, 186), Color.rgb(233, 197, 23)
    };

    /**
     * Used as a fill only when a line chart has exactly one dataset, so only its first color is
     * ever used.
     */
    private static final int[] fillPalette = {
            Color.rgb(222, 239, 228), Color.rgb(246, 234, 208), Color.rgb(235, 228, 248)
    };

    public static void setupBarChart(BarChart barChart, List<String> listXValue, List<Float> listYValue, String unit, Integer color, int xAxisType, int yDecimal){
        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(true);
        IAxisValueFormatter formatter;
        if (xAxisType == 0) {
            formatter = new PlainAxisFormatter(listXValue);
        } else if (xAxisType == 1) {
            formatter = new DayAxisFormatter(listXValue);
        } else if (xAxisType == 2) {
            formatter = new SequenceAxisFormatter(listXValue);
        } else if (xAxisType == 4) {
            formatter = new StepAxisFormatter(listXValue);
        } else {
            formatter = new CountAxisFormatter(listXValue);
        }
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setAxisMinimum(0f);
        if (xAxisType == 0) {
            xAxis.setLabelRotationAngle(70);
        }
        // A step of 1 keeps labels on whole x values, which the formatters cast to int and use as
        // list indexes.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(formatter);
        xAxis.setLabelCount(listXValue.size(), false);
        xAxis.setDrawAxisLine(true);
        xAxis.setTextColor(Color.BLACK);

        YAxis yAxis = barChart.getAxisLeft();
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setAxisMinimum(0f);

        // Counts the values below 1, negatives included.
        int ZeroCount=0;
        for(Float tempFloat:listYValue){
            if(tempFloat.floatValue()<1){
                ZeroCount++;
            }
        }

        /**当数据都小于1的时候，设置最大数值为1.01f*/
        if(ZeroCount==listYValue.size()){
            // An empty list also lands here, since a count of 0 equals its size, so
            // Collections.max never sees an empty list.
            yAxis.setAxisMaximum(1.01f);
        }else{
            // Leaves 20 percent headroom above the tallest bar: a maximum of 50 gives an axis top
            // of 60.
            yAxis.setAxisMaximum(Collections.max(listYValue) * 1.2f);
        }
        yAxis.setDrawGridLines(true);
        yAxis.enableGridDashedLine(5f, 5f, 0f);
        yAxis.setDrawAxisLine(true);
        yAxis.setTextColor(Color.BLACK);
        yAxis.setValueFormatter(new DecimalAxisFormatter(yDecimal));

        barChart.getAxisRight().setEnabled(false);
        barChart.getLegend().setEnabled(false);

        // Must run before the width step below, since getBarData reads the data that this call
        // installs.
        setBarData(barChart, listYValue, unit, color);
        barChart.setExtraBottomOffset(10);
        barChart.setExtraTopOffset(30);
        barChart.setFitBars(true);
        barChart.animateXY(0, 0);
        // Overrides the 0.9 width that setBarData sets on new data, and also applies after an
        // update.
        barChart.getBarData().setBarWidth(0.5f);
    }


    /**
     * Each value becomes a BarEntry at its index, so [3, 7] gives (0, 3) and (1, 7). On a chart
     * that already has data, only the first dataset gets the new entries, and unit and color are
     * ignored. Otherwise one dataset labeled with unit is built.
     */
    private static void setBarData(BarChart chart, List<Float> listData, String unit, Integer color) {
        ArrayList<BarEntry> barEntries =  new ArrayList<>();
        for (int i = 0, size = listData.size(); i < size; i++) {
            float value = listData.get(i);
            barEntries.add(new BarEntry(i, value));
        }

        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            ((BarDataSet) chart.getData().getDataSetByIndex(0)).setValues(barEntries);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            BarDataSet data = new BarDataSet(barEntries, unit);
            if (color == null) {
                data.setColor(ContextCompat.getColor(chart.getContext(), R.color.fh_bar));
            } else {
                data.setColor(color);
            }
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(data);

            BarData d = new BarData(dataSets);
            d.setValueTextSize(10f);
            d.setBarWidth(0.9f);
            // Has an effect only if value text is turned back on, because the next step turns it
            // off.
            d.setValueFormatter(new HourValueFormatter());
            d.setDrawValues(false);
            chart.setData(d);
        }
    }

    /**
     * Wraps one series and its unit into one-element lists. An empty or all-zero series gets a
     * white line. Otherwise some value is non-zero, so the loop ends on red. otherPoint is the
     * index from which circles turn transparent, or -1 for none.
     */
    public static void setupLineChart(LineChart lineChart, List<String> listXValue, List<Float> listYValue, String unit, int otherPoint){
        List<List<Float>> listMultipleYValue = new ArrayList<>();
        listMultipleYValue.add(listYValue);
        List<String> listMultipleUnit = new ArrayList<>();
        listMultipleUnit.add(unit);
        int[] colorPalette = {Color.parseColor("#000000")};
        if (isAllZero(listYValue)) {
            colorPalette = new int[]{Color.parseColor("#ffffff")};
        }else {
            for(Float flag:listYValue){
                int isZeroValue = Float.compare(flag,0.0f);
                if(isZeroValue != 0){
                    colorPalette = new int[]{Color.parseColor("#df6667")};
                }
            }
        }
        setupLineChartStyle(lineChart, listXValue, listMultipleYValue, listMultipleUnit, colorPalette,otherPoint);
    }


    /**
     * Returns true for an empty list. The != test treats -0.0f as zero and NaN as non-zero.
     */
    public static boolean  isAllZero(List<Float> listYValue){
        for(int i=0;i<listYValue.size();i++){
            if(listYValue.get(i).floatValue()!=0){
                return false;
            }
        }

        return true;
    }

    /**
     * TwelveStepAxisFormatter ignores the text of listXValue and uses only its size for the label
     * count. With a step of 12, labels at x 0, 12, 24 and 36 read 0, blank, blank and 3.
     */
    public static void setupLineChartStyle(LineChart lineChart, List<String> listXValue, List<List<Float>> listMultipleYValue, List<String> listMultipleUnit, int[] colorPalette,int otherPoint){
        TwelveStepAxisFormatter formatter = new TwelveStepAxisFormatter();

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularity(12f);
        xAxis.setLabelCount(listXValue.size());
        xAxis.setValueFormatter(formatter);
        // This unforced call replaces the label count set just above.
        xAxis.setLabelCount(listXValue.size(), false);

        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setDrawGridLines(true);
        yAxis.setGridDashedLine(new DashPathEffect(new float[]{4.5f, 4.5f}, 2.0f));
        yAxis.setSpaceTop(4f);
        yAxis.setValueFormatter(new DecimalAxisFormatter(3));

        lineChart.getAxisRight().setEnabled(false);
        lineChart.getLegend().setEnabled(false);

        // drawCircles is passed as false, so circles stay hidden even though setLineData still
        // assigns their colors.
        setLineData(lineChart, listMultipleYValue, listMultipleUnit, colorPalette, false, otherPoint);
        lineChart.setExtraOffsets(5, 10, 10, 5);

        lineChart.animateXY(0, 0);
    }

    /**
     * Turns each series into entries at their indexes. If the chart already has datasets, each one
     * takes the series and unit at its own index, which needs at least that many of both, and
     * keeps its colors. Otherwise one LineDataSet is built per series, colored from colorPalette
     * or, if that is null, from linePalette.
     */
    private static void setLineData(LineChart chart, List<List<Float>> valuesList, List<String> units, int[] colorPalette, boolean drawCircles, int otherPoint) {
        List<List<Entry>> allYValues = new ArrayList<>();

        List<Entry> values;
        for (List<Float> floats : valuesList) {
            values = new ArrayList<>();
            for (int i = 0, size = floats.size(); i < size; i++) {
                values.add(new Entry(i, floats.get(i)));
            }
            allYValues.add(values);
        }

        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            for (int i = 0; i < chart.getData().getDataSetCount(); i++) {
                LineDataSet set = (LineDataSet) chart.getData().getDataSetByIndex(i);
                if (!drawCircles) {
                    set.setDrawCircles(false);
                }
                set.setDrawValues(false);
                set.setValues(allYValues.get(i));
                set.setLabel(units.get(i));
            }
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            for (int i = 0; i < allYValues.size(); i++) {
                LineDataSet d = new LineDataSet(allYValues.get(i), units.get(i));
                if (!drawCircles) {
                    d.setDrawCircles(false);
                }
                d.setDrawValues(false);
                if (colorPalette != null) {
                    // Indexing by i modulo the series count needs at least one palette color per
                    // series; setupLineChart passes one color for one series.
                    d.setColor(colorPalette[i % allYValues.size()]);
                    d.setCircleColor(colorPalette[i % allYValues.size()]);
                    d.setCircleColorHole(Color.WHITE);
                } else {
                    d.setColor(linePalette[i % 3]);
                    d.setCircleColor(linePalette[i % 3]);
                    d.setCircleColorHole(Color.WHITE);
                }

                List<Entry> entries=allYValues.get(i);
                List<Integer> listColor=new ArrayList<>();
                /**otherPoint之后的点颜色为0（透明），otherPoint为-1时全部着色*/
                for(int j = 0;j<entries.size();j++){
                    // With otherPoint 5 and 8 entries, circles 0 to 4 get the series color and
                    // circles 5 to 7 get 0. An otherPoint of 0 makes every circle transparent.
                    if (j >= otherPoint && otherPoint != -1) {
                        listColor.add(0);
                            continue;
                    }
                    if(colorPalette != null){
                        listColor.add(colorPalette[i % allYValues.size()]);
                    }else{
                        listColor.add(linePalette[i % 3]);
                    }
                }
                d.setCircleColors(listColor);

                if (allYValues.size() == 1) {
                    d.setFillColor(fillPalette[i % 3]);
                }
                dataSets.add(d);
            }
            LineData data = new LineData(dataSets);
            data.setDrawValues(false);
            chart.setData(data);
        }
    }

}

/* Stand-in for MPAndroidChart's IDataSet (the library is not served). */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * What a chart needs to draw one series.
 */
public interface IDataSet<T extends Entry> {
    List<T> getEntries();

    int getColor();

    String getLabel();

    boolean isDrawValuesEnabled();
}

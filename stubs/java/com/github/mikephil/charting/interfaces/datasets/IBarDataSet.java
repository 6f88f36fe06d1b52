/* Stand-in for MPAndroidChart's IBarDataSet (the library is not served). */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * A series drawn as bars.
 */
public interface IBarDataSet extends IDataSet<BarEntry> {
}

/* Stand-in for MPAndroidChart's ILineDataSet (the library is not served). */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * A series drawn as a line.
 */
public interface ILineDataSet extends IDataSet<Entry> {
}

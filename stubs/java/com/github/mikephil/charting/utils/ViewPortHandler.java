/* Stand-in for MPAndroidChart's ViewPortHandler (the library is not served). */
package com.github.mikephil.charting.utils;

/**
 * The drawing area of a chart, handed to value formatters.
 */
public class ViewPortHandler {
}

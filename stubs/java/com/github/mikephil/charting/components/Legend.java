/* Stand-in for MPAndroidChart's Legend (the library is not served). */
package com.github.mikephil.charting.components;

/**
 * The chart legend; this stand-in draws no legend.
 */
public class Legend extends ComponentBase {
}

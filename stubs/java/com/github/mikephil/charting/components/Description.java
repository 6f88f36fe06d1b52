/* Stand-in for MPAndroidChart's Description (the library is not served). */
package com.github.mikephil.charting.components;

/**
 * The chart description; this stand-in draws no description text.
 */
public class Description extends ComponentBase {
}

/* Stand-in for MPAndroidChart's ComponentBase (the library is not served). */
package com.github.mikephil.charting.components;

/**
 * A part of a chart (axis, description, legend) that can be switched off.
 */
public abstract class ComponentBase {
    protected boolean enabled = true;

    /** Sets whether the component is drawn. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

/*
 * Frame layout that makes its height equal to its measured width, so its children are laid out
 * inside a square whose side follows the width constraint.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a minimum of 0, getDefaultSize takes the spec size for AT_MOST and EXACTLY and 0
        // for UNSPECIFIED; for example, an EXACTLY 300 width spec yields a 300×300 square.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // Get the width of this view
        int vw = getMeasuredWidth();
        // Set the height equal to the width
        int vh = vw;
        // Both specs are EXACTLY, so the superclass measures the children against the fixed square
        // rather than against the incoming height.
        int widthMeasure = MeasureSpec.makeMeasureSpec(vw, MeasureSpec.EXACTLY);
        int heightMeasure = MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasure, heightMeasure);
    }
}

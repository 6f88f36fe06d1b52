/*
 * FrameLayout that can be forced to a fixed measured size: onMeasure measures as usual and then
 * replaces the result when both stored dimensions are non-zero.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Size-variable framelayout
 *
 */
public class SizeChangeAbleFrameLayout extends FrameLayout
{
    private int width;
    private int height;

    public SizeChangeAbleFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both must be set: after setwidth(300) alone the normal measurement stands, and a later
        // setHeight(200) makes it 300 by 200; setting either one back to 0 restores normal sizing.
        if (0 != width && 0 != height)
        {
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Set the fixed measured width
     *
     * @param width
     *            width
     */
    public void setwidth(int width)
    {
        this.width = width;
        // requestLayout makes the new value reach onMeasure.
        requestLayout();
    }

    /**
     * Set the fixed measured height
     *
     * @param height
     *            height
     */
    public void setHeight(int height)
    {
        this.height = height;
        requestLayout();
    }
}

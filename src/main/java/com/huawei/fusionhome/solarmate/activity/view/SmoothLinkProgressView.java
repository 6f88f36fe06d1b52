/*
 * Progress view that eases progress toward targetProgress in fixed steps of 1000/15 ms, which is
 * 66 ms after integer division.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.util.AttributeSet;

public class SmoothLinkProgressView extends LinkProgressView
{

    private static final long ONE_STEP_TIME = 1000l / 15l;

    private static final double FRAM_NUM = 15d;

    public SmoothLinkProgressView(Context context)
    {
        super(context);
    }

    public SmoothLinkProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFrameChange()
    {
        if (deadly >= 1d)
        {
            // The gap is split over the steps that fit in deadly: progress 20, target 80 and
            // deadly 660 give 10 steps, so progress moves by 6 to 26.
            double d = (targetProgress - progress) / (deadly / (double)ONE_STEP_TIME);
            progress = progress + d;
            nextFramedDeadly(ONE_STEP_TIME);
        }
    }

}

/*
 * A ViewPager whose finger swiping can be switched off with setSlide(false) while code can still
 * change pages; its one-argument setCurrentItem jumps straight to the page without animating.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义方法，需要禁止ViewPager滑动的情况就用
 * setSlide(false);
 */
public class LocalViewPager extends ViewPager {

    // 需要滑动就将isSlide设为true，否则设置为false
    private boolean isSlide = true;

    public LocalViewPager(Context context) {
        super(context);
    }

    public LocalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlide(boolean slide) {
        isSlide = slide;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isSlide) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false when sliding is off also stops the pager from taking drag gestures away
        // from its child views.
        if (isSlide) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        // Forces an instant jump, so setCurrentItem(2) shows page 2 with no scroll animation.
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

}

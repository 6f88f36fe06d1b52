/*
 * Builds an unstarted ValueAnimator that drives a view's layout height between two pixel values;
 * the caller sets its duration and starts it.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class ViewHeightAnimator {
    public static ValueAnimator animateHeight(final View view, int fromHeight, int toHeight) {
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (Integer) animation.getAnimatedValue();
                // The view must already have LayoutParams; setting them again on each frame
                // requests a new layout.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = height;
                view.setLayoutParams(params);
            }
        });
        return animator;
    }
}

/*
 * A ScrollView that intercepts touches from its children only when the gesture is mostly vertical,
 * which lets horizontal swipes reach the child views.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    private GestureDetector mGestureDetector;
    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(new VerticalScrollListener());
        // Turns off the fading edge at the top and bottom.
        setFadingEdgeLength(0);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Both conditions must hold, so the ScrollView takes over only when it would normally
        // intercept and the move is more vertical than horizontal.
        return super.onInterceptTouchEvent(event) &&// 当在水平方向滑动时该ScrollView不拦截事件
                mGestureDetector.onTouchEvent(event);
    }
    class VerticalScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // 如果在竖直方向的滚动距离大于水平方向的滚动距离，我们就认为在进行垂直滚动
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}

/*
 * ScrollView that reports the vertical distance of each drag to an OnScrollListener. The y
 * position is stored at ACTION_DOWN. At ACTION_UP, the down value minus the up value is sent as
 * the what of a Handler message delayed 5 ms, and the handler passes it to the listener if one is
 * set. A positive value means the finger moved up. Every touch event is still passed on to
 * ScrollView.
 */
package com.huawei.fusionhome.solarmate.activity.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 首页ScrollView
 *
 */
public class HomePageScrollView extends ScrollView
{
    private float firstY = 0;
    private float lastY = 0;
    private OnScrollListener scrollViewListener;

    public HomePageScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public HomePageScrollView(Context context)
    {
        this(context, null);
    }

    public HomePageScrollView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public void setOnScrollListener(OnScrollListener scrollViewListener)
    {
        this.scrollViewListener = scrollViewListener;
    }

    public interface OnScrollListener
    {
        /**
         * 滑动回调
         *
         * @param scrollY scrollY
         */
        void onScroll(int scrollY);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                firstY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                lastY = ev.getY();
                // For example, down at 500 and up at 300 sends 200; the cast drops any fraction of
                // a pixel.
                mHandler.sendEmptyMessageDelayed((int)(firstY - lastY), 5);
                break;
            default:
                break;
        }

        return super.onTouchEvent(ev);
    }

    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (scrollViewListener != null)
            {
                // The value is the drag distance from the last gesture, not the view's scroll
                // offset.
                int scrollY = msg.what;
                scrollViewListener.onScroll(scrollY);
            }
        }
    };
}

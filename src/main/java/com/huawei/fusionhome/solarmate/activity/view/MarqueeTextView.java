/*
 * A text view that always reports itself as focused.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MarqueeTextView extends AppCompatTextView {
    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * TextView runs marquee scrolling only while focused, so returning true keeps the marquee
     * moving even when another view holds focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}

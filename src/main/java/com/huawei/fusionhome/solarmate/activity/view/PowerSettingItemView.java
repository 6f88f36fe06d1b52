/*
 * A frame layout that fills itself from power_setting_item_view whichever of its three
 * constructors is used; it adds no behaviour beyond that.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.huawei.fusionhome.R;

@SuppressWarnings({"PMD.EmptyMethodInAbstractClassShouldBeAbstract", "PMD.UselessParentheses", "PMD.ClassNamingConventions", "PMD.ConstructorCallsOverridableMethod"})
public class PowerSettingItemView extends FrameLayout {
    public PowerSettingItemView(Context context) {
        super(context);
        initView(context);
    }

    public PowerSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PowerSettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    // Inflating with this as the root adds the layout's views as children of this frame, so no
    // further addView call is needed.
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.power_setting_item_view, this);
    }
}

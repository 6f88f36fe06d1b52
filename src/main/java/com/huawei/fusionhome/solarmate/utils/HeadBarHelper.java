/*
 * Fills the three-part title bar of an activity whose layout contains the tv_head_left,
 * tv_head_mid and tv_head_right views. The middle title is always shown. Each side's text and
 * click listener are applied only when its flag is true.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class HeadBarHelper {
    public static void setHeadBar(Activity activity, String leftString, boolean leftAble, String midString, String rightString, boolean rightAble, View.OnClickListener onLeftClickListener, View.OnClickListener onRightClickListener) {
        TextView tv_left = (TextView) activity.findViewById(R.id.tv_head_left);
        if (leftAble) {
            tv_left.setVisibility(View.VISIBLE);
            tv_left.setText(leftString);
            tv_left.setOnClickListener(onLeftClickListener);
        } else {
            // INVISIBLE rather than GONE, so the hidden side still takes up its space in the bar.
            tv_left.setVisibility(View.INVISIBLE);
        }

        TextView tv_mid = (TextView) activity.findViewById(R.id.tv_head_mid);
        tv_mid.setVisibility(View.VISIBLE);
        tv_mid.setText(midString);

        TextView tv_right = (TextView) activity.findViewById(R.id.tv_head_right);
        if (rightAble) {
            tv_right.setVisibility(View.VISIBLE);
            tv_right.setText(rightString);
            tv_right.setOnClickListener(onRightClickListener);
        } else {
            tv_right.setVisibility(View.INVISIBLE);
        }
    }
}

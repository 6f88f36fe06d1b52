/*
 * Shows a popup menu below its anchor, or above it when the space below is less than two items
 * high. When it opens upward, its height is capped at the space above the anchor and the shared
 * static pullButtom flag is set to true. Nothing in this class sets the flag back to false.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.huawei.fusionhome.solarmate.utils.SolarUtils;

public class CustomPopupWindow extends PopupWindow {

    private final int POP_UP_ITEM = 40; //每个菜单项的高度(dp)
    private Activity context;
    /**
     *  判断当前spinner菜单的弹出方向，true＝屏幕上方，false＝屏幕下方
     */
    public static boolean pullButtom = false;

    public CustomPopupWindow(Activity context, View contentView, int width, int height) {
        super(contentView, width, height);
        this.context = context;
    }

    // 按菜单项数量决定向上或向下弹出
    public void showAsDropDown(View anchor, int listSize) {
        //  获取控件在屏幕上的位置
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        //获取屏幕高度
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        //从anchor（控件）位置算起的剩余屏幕高度
        int display_height = size.y - location[1] - anchor.getMeasuredHeight();

        //自动控制弹窗口方向
        if(display_height < SolarUtils.dpToPixels(context,POP_UP_ITEM) * 2) {
            //控件上方的可用高度
            display_height = location[1];
            //可用高度小于菜单高度时，限制弹窗高度
            if(display_height < SolarUtils.dpToPixels(context,POP_UP_ITEM) * listSize) {
                // Above the anchor, the window is at most the space between the screen top and
                // the anchor's top.
                this.setHeight(display_height);
            }
            //否则按菜单实际高度向上弹出
            else {
                display_height = SolarUtils.dpToPixels(context, POP_UP_ITEM) * listSize;
            }

            // The window's top is the anchor's top minus the popup height. With 120 px items, 5
            // items (600 px) and the anchor top at 400, the height is capped to 400 and the popup
            // sits at y 0.
            this.showAtLocation(anchor, Gravity.NO_GRAVITY,
                    location[0], location[1] - display_height);
            setPullButtom(true);
        }
        else {
            // Enough space below, so PopupWindow's normal drop-down under the anchor is used.
            this.showAsDropDown(anchor);
        }
    }

    public static void setPullButtom(boolean pullButtom) {
        CustomPopupWindow.pullButtom = pullButtom;
    }
}

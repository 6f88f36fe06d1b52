/*
 * Builds a focusable popup menu with a change-password entry and an about entry, once, in the
 * constructor; show places it under the top bar at the right edge of the activity's window.
 * Tapping an entry starts ChangePwdActivity or AboutActivity and then dismisses the popup. The
 * context must be an Activity that contains an id_top view, since show casts it and measures that
 * view.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.ChangePwdActivity;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

/**
 * 菜单弹框
 */
public class MainMenuPopupWindow implements View.OnClickListener {
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * 弹框
     */
    private PopupWindow mPopupWindow;


    /**
     * 构造方法
     *
     * @param context 上下文环境
     */
    public MainMenuPopupWindow(Context context) {
        this.mContext = context;
        initPopupWindw();
    }

    /**
     * 初始化界面
     */
    private void initPopupWindw() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.common_menu, null);
        TextView changePswTxt = (TextView) view.findViewById(R.id.tv_text_change_psw);
        LinearLayout llAbout = (LinearLayout) view.findViewById(R.id.ll_about);
        llAbout.setOnClickListener(this);
        changePswTxt.setOnClickListener(this);
        // WRAP_CONTENT in both directions sizes the popup to the menu layout, and the true flag
        // makes it focusable.
        mPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(true);
        // The empty ColorDrawable background lets touches outside the popup dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.setFocusable(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_text_change_psw) {
            Intent intent = new Intent(mContext, ChangePwdActivity.class);
            mContext.startActivity(intent);
            mPopupWindow.dismiss();
        } else if (id == R.id.ll_about) {
            Intent intent = new Intent(mContext, AboutActivity.class);
            mContext.startActivity(intent);
            mPopupWindow.dismiss();
        }
    }

    /***
     * 显示菜单
     *
     * @param view
     *          显示的控件
     */
    public void show(View view) {
        Rect rect = new Rect();
        ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        View topView =  ((Activity) mContext).findViewById(R.id.id_top);
        // y is the top of the visible frame plus the top bar height; e.g. a frame top of 72 px and
        // a 144 px bar place the popup at 216 px. With RIGHT gravity, the 8 dp x offset is
        // measured from the right edge.
        int y = rect.top + topView.getHeight();
        int xpx = SolarUtils.dpToPx(mContext, 8.0F);
        int x = xpx;
        mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, x, y);
    }
}

/*
 * Shows a loading dialog in the Dialog_bocop style, built from an inflated layout that holds a
 * text view; titles are written into that text view instead of the window title.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;

/**
 * 自定义加载dialog.
 *
 */
@SuppressWarnings("PMD")
public class LoadingDialog extends Dialog {
    /**
     * init reads this flag, so the two-argument constructor sets it before calling init; the
     * one-argument constructor leaves it false.
     */
    private boolean fullscreen = false;
    private TextView tv;
    public LoadingDialog(Context context) {
        super(context, R.style.Dialog_bocop);
        init();
    }

    public LoadingDialog(Context context, boolean fullscreen) {
        super(context, R.style.Dialog_bocop);
        this.fullscreen = fullscreen;
        init();
    }

    private void init() {


        View rootView = View.inflate(getContext(),R.layout.activity_custom_loding_dialog_layout, null);
        // In fullscreen mode the root view's background is replaced by a ColorDrawable.
        if (fullscreen) {
            rootView.setBackground(new ColorDrawable(android.R.color.transparent));
        }
        setContentView(rootView);
        // tv is looked up after setContentView, so setTitle works once construction has finished.
        tv = (TextView) (findViewById(R.id.tv));
    }

    @Override
    public void show() {
        super.show();
    }

    @SuppressLint("NewApi")
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    @Override
    public void setTitle(CharSequence title) {
        tv.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the string resource and then uses the text-view path above.
        setTitle(getContext().getString(titleId));
    }

}

/*
 * Builds and shows a title-less dialog whose layout depends on a type code, with an OK button that
 * dismisses it.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class RouterDialog {

    private static final int VALUE_FE = 4;
    private static final int VALUE_FE_WIFI = 5;

    public static Dialog create(Context context, int type) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView;
        // Types 4 and 5 get dialog_fe_router; every other value falls back to dialog_router.
        if (type == VALUE_FE || type == VALUE_FE_WIFI) {
            contentView = LayoutInflater.from(context).inflate(R.layout.dialog_fe_router, null, false);
        } else {
            contentView = LayoutInflater.from(context).inflate(R.layout.dialog_router, null, false);
        }
        TextView ok = (TextView) contentView.findViewById(R.id.tv_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(contentView);
        // Taps outside the dialog do not close it, which leaves the OK button to close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The dialog is returned already showing.
        return dialog;
    }
}

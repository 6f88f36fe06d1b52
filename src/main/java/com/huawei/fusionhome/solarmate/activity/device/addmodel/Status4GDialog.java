/*
 * Builds, shows and returns a dialog without a title for the 4G status layout; its OK text
 * dismisses it. A touch outside the dialog doesn't close it, but the dialog stays cancelable, so
 * back can still close it.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class Status4GDialog {
    public static Dialog create(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_4g_status, null, false);
        TextView ok = (TextView) view.findViewById(R.id.name_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Returned already showing, so the caller can keep it to dismiss later.
        return dialog;
    }
}

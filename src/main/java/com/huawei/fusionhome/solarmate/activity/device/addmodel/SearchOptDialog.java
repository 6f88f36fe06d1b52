package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.huawei.fusionhome.R;

/**
 * The optimizer search dialog: search progress (iv_route_value), optimizers found so far (tv_num)
 * and an exit button (tv_exit). Callers fill the texts and set the listeners after show().
 */
public class SearchOptDialog {

    public static AlertDialog create(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog2);
        View searchLayout = LayoutInflater.from(context).inflate(R.layout.dialog_search_opt, null);
        builder.setView(searchLayout).setCancelable(false);
        return builder.create();
    }
}

/*
 * Static factories that each inflate one layout into a non-cancelable AlertDialog and return it
 * unshown. The caller then shows the dialog, looks up the inflated layout's views to wire buttons,
 * and dismisses it explicitly. One factory uses the default dialog theme with a transparent window
 * background. The others use the MyDialog2 style and differ only in the layout they inflate.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.huawei.fusionhome.R;

public class OptFileDialog {

    /**
     * Uses the context's default dialog theme, unlike the other factories.
     */
    public static AlertDialog createTwoButtonDia(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View searchLayout = inflater.inflate(R.layout.dialog_optfile_search, null);
        // With setCancelable(false), neither the back key nor an outside touch dismisses the
        // dialog, so the layout's own controls must close it.
        builder.setView(searchLayout).setCancelable(false);


        AlertDialog mDia = builder.create();
        // getWindow is only available after create, and the transparent background lets the
        // layout's own shape show without the default dialog frame.
        mDia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return mDia;
    }

    public static AlertDialog createOneButtonDia(Context context) {

        // The MyDialog2 style supplies the appearance here, so no window background is set
        // afterwards.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog2);
        LayoutInflater inflater = LayoutInflater.from(context);
        View searchLayout = inflater.inflate(R.layout.dialog_optfile_searchone, null);
        builder.setView(searchLayout).setCancelable(false);
        return builder.create();
    }

    /**
     * Same pattern with the auto-number search layout.
     */
    public static AlertDialog createMyAutoSearcheropmizizerDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog2);
        LayoutInflater inflater = LayoutInflater.from(context);
        View searchLayout = inflater.inflate(R.layout.dialog_search_opt_auto_number, null);
        builder.setView(searchLayout).setCancelable(false);
        return builder.create();
    }

    /**
     * Same pattern with the inverter search layout.
     */
    public static AlertDialog seachermyInverter(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog2);
        LayoutInflater inflater = LayoutInflater.from(context);
        View searchLayout = inflater.inflate(R.layout.search_inverter, null);
        builder.setView(searchLayout).setCancelable(false);
        return builder.create();
    }

    /**
     * Same pattern with the newer optimizer search layout.
     */
    public static AlertDialog createSearcheropmizizerDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog2);
        LayoutInflater inflater = LayoutInflater.from(context);
        View searchLayout = inflater.inflate(R.layout.dialog_search_opt_new, null);
        builder.setView(searchLayout).setCancelable(false);
        return builder.create();
    }
}

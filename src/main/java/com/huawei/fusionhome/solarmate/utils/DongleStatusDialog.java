/*
 * Shows whether a dongle device is online, built from the DeviceListEntity given to the
 * constructor. When the dialog is first created, it switches between an online and an offline
 * panel based on the device status. For an online device it also picks a description text by
 * model. The confirm button only calls the listener set through setSureListener; that listener is
 * read at click time, so it may be set before or after showing.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.DeviceListEntity;

public class DongleStatusDialog extends Dialog {

    private Context context;
    private DeviceListEntity device;
    private LinearLayout onlineLayout;
    private LinearLayout offlineLayout;
    private TextView statusDesc;
    private TextView sureButton;
    private OnSureListener sureListener;

    public DongleStatusDialog(Context context, DeviceListEntity device) {
        super(context);
        this.context = context;
        this.device = device;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.view_dongle_status_dialog);
        this.setCanceledOnTouchOutside(false);
        // Runs after setContentView, because findViewById finds nothing before the layout is set.
        bindViews();
    }

    private void bindViews() {
        onlineLayout = (LinearLayout) findViewById(R.id.ll_dongle_online);
        offlineLayout = (LinearLayout) findViewById(R.id.ll_dongle_offline);
        statusDesc = (TextView) findViewById(R.id.tv_status_desc);
        sureButton = (TextView) findViewById(R.id.tv_sure);

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != sureListener) {
                    // The dialog does not dismiss itself here; the listener has to.
                    sureListener.onSure();
                }
            }
        });

        // Status 1 counts as online and every other value shows the offline panel; when online,
        // model 1 shows the fh_dongle_rpse text and any other model the fh_dongle_sim_error text.
        if (device.getStatus() == 1) {
            onlineLayout.setVisibility(View.VISIBLE);
            offlineLayout.setVisibility(View.GONE);
            if (device.getModel() == 1) {
                statusDesc.setText(context.getResources().getString(R.string.fh_dongle_rpse));
            } else {
                statusDesc.setText(context.getResources().getString(R.string.fh_dongle_sim_error));
            }
        } else {
            onlineLayout.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setSureListener(OnSureListener sureListener) {
        this.sureListener = sureListener;
    }

    public interface OnSureListener {
        void onSure();
    }

}

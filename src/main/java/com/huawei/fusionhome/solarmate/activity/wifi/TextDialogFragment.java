/*
 * Shows a small confirmation dialog whose text and buttons depend on the tag it was shown with.
 * With "WIFI_AP" it asks the user to turn on WLAN, hides Cancel, and Confirm only closes it. With
 * "COMMON_STATION" it asks the user to change network, and Confirm disconnects the current Wi-Fi
 * network through the shared WifiLinkManager before closing. With any other tag, the layout's own
 * text stays and Confirm leaves the dialog open.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.huawei.tcp.WifiLinkManager;
import com.huawei.fusionhome.R;

public class TextDialogFragment extends DialogFragment implements View.OnClickListener {

    private String tag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the content view exists, so it is done here
        // before the layout is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_pnt_text, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvText = (TextView) view.findViewById(R.id.tv_text);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        // The tag is kept in a field so onClick picks the same branch the text was chosen by.
        tag = getTag();
        if ("WIFI_AP".equals(tag)) {
            //需要打开wifi
            tvText.setText(getString(R.string.pleaseopenwlan));
            tvCancel.setVisibility(View.GONE);
        } else if ("COMMON_STATION".equals(tag)) {
            tvCancel.setVisibility(View.VISIBLE);
            tvText.setText(getString(R.string.pleasechanggenetwork));
        }


        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_confirm:
                if ("WIFI_AP".equals(tag)) {
                    dismiss();
                } else if ("COMMON_STATION".equals(tag)) {
                    // 断开当前wifi连接
                    int networkId = WifiLinkManager.getInstance().getNetworkId();
                    WifiLinkManager.getInstance().disconnectWifi(networkId);
                    dismiss();
                }
                break;
        }
    }
}

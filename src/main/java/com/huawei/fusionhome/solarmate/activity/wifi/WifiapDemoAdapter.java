/*
 * Lists WifiDevice entries with the name, status text, a signal or connected icon and a flag for
 * names with a fixed prefix. Rows are recycled through the view passed to getView, with a
 * ViewHolder stored as its tag.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.entity.WifiDevice;

import java.util.List;

/**
 * WIFI设备列表Adapter
 */
public class WifiapDemoAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<WifiDevice> mDatas;

    public WifiapDemoAdapter(Context context, List<WifiDevice> list) {
        mDatas = list;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the list reference without redrawing; the caller must call notifyDataSetChanged for
     * the change to show.
     */
    public void setData(List<WifiDevice> data) {
        mDatas = data;
    }

    public static class ViewHolder {
        public ImageView rssi;

        public TextView ssid;

        public TextView desc;

        public ImageView wifiFlag;
    }

    @Override
    public int getCount() {
        if (mDatas == null) {
            return 0;
        }
        return mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View convertView = view;
        ViewHolder viewHolder = null;

        WifiDevice device = mDatas.get(i);

        // Only a null view is inflated; a recycled one is rebound below, and the flag visibility
        // is set in both branches so no stale value remains.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_wifiap, null);
            viewHolder.rssi = (ImageView) convertView.findViewById(R.id.wifiap_item_iv_rssi);
            viewHolder.ssid = (TextView) convertView.findViewById(R.id.wifiap_item_tv_ssid);
            viewHolder.desc = (TextView) convertView.findViewById(R.id.wifiap_item_tv_desc);
            viewHolder.wifiFlag = (ImageView) convertView.findViewById(R.id.iv_wifi_flag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.ssid.setText(device.getName());
        viewHolder.desc.setText(device.getStatus());
        viewHolder.rssi.setImageResource(getRssiImgId(device));

        // Unlike the scan-result adapter, this prefix test is case-sensitive and uses a longer
        // prefix.
        if (device.getName().startsWith("SUN2000L")) {
            viewHolder.wifiFlag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.wifiFlag.setVisibility(View.GONE);
        }

        return convertView;
    }

    private int getRssiImgId(WifiDevice device) {
        int ret;
        // A connected device always shows the connected icon, whatever its signal.
        if (device.isConnected()) {
            ret = R.drawable.ic_connected;
        } else {
            // Taking the absolute value makes -65 and 65 both give 65, which falls in the over-60
            // band and picks icon 3; 60 or less picks icon 4.
            int rssi = Math.abs(device.getSignal());
            ret =
                    rssi > 100 ? R.drawable.ic_small_wifi_rssi_0 : rssi > 80 ? R.drawable.ic_small_wifi_rssi_1
                            : rssi > 70 ? R.drawable.ic_small_wifi_rssi_2 : rssi > 60
                                    ? R.drawable.ic_small_wifi_rssi_3 : R.drawable.ic_small_wifi_rssi_4;
        }
        return ret;
    }

}

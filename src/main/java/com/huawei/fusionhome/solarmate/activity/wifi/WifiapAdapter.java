/*
 * Shows Wi-Fi scan results as rows with the SSID, an open, encrypted or connected label, a signal
 * icon picked from level and encryption, and a flag for SSIDs with a fixed prefix. setData
 * replaces the whole list and redraws. getView keeps one inflated row per position in lmap instead
 * of using the recycled view the list passes in. The current connection is read from
 * WifiLinkManager on each bind to mark the connected network.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.tcp.WifiLinkManager;
import com.huawei.fusionhome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * WIFI列表Adapter
 */
public class WifiapAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Maps a list position to the row built for it; rows are looked up by position only, and
     * setData does not clear this map.
     */
    HashMap<Integer, View> lmap = new HashMap();

    /**
     * A private list: the constructor and setData copy the caller's elements into it, so later
     * changes to the caller's list are not seen.
     */
    private List<ScanResult> mDatas = new ArrayList<ScanResult>();

    public WifiapAdapter(Context context, List<ScanResult> list) {
        if (list != null) {
            mDatas.addAll(list);
        }
        this.mContext = context;
    }

    /**
     * 更新Wifi列表
     * @param list
     */
    public void setData(List<ScanResult> list) {
        if (mDatas == null) {
            mDatas = new ArrayList<ScanResult>();
        }
        // 每次都把原有的数据清空，否则，每次搜索的列表会不断的累加
        mDatas.clear();
        if (list != null) {
            mDatas.addAll(list);
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public ImageView rssi;      // 信号强度
        public TextView ssid;       // wifi名称
        public TextView desc;       // wifi描述：connect/encrypted/open
        public ImageView wifiFlag;  //Wifi标识
        public ColorStateList ssidColors;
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

        final ScanResult result = mDatas.get(i);
        // Builds and caches a row the first time a position is shown; later binds of that position
        // reuse the cached row.
        if (lmap.get(i) == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_wifiap, null, false);
            viewHolder.rssi = (ImageView)convertView.findViewById(R.id.wifiap_item_iv_rssi);
            viewHolder.ssid = (TextView)convertView.findViewById(R.id.wifiap_item_tv_ssid);
            viewHolder.desc = (TextView)convertView.findViewById(R.id.wifiap_item_tv_desc);
            viewHolder.wifiFlag = (ImageView)convertView.findViewById(R.id.iv_wifi_flag);
            // Keeps the layout's original SSID colours so a row highlighted earlier can be reset
            // on the next bind.
            viewHolder.ssidColors = viewHolder.ssid.getTextColors();
            convertView.setTag(viewHolder);
            lmap.put(i, convertView);
        } else {
            convertView = lmap.get(i);
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.ssid.setTextColor(viewHolder.ssidColors);
        if (WifiLinkManager.getInstance().isNetworkAvailable()) {
            // Highlights only row 0, and only when its SSID equals the connected one, compared in
            // double-quoted form, e.g. scan SSID abc matches a stored "abc".
            if (("\"" + result.SSID + "\"").equals(WifiLinkManager.getInstance().getSsid()) && i == 0) {
                viewHolder.ssid.setTextColor(Color.parseColor("#1c70d3"));
            }
        }

        viewHolder.ssid.setText(result.SSID);
        viewHolder.desc.setText(getDesc(result));
        viewHolder.rssi.setImageResource(getRssiImgId(result));

        // Locale.ENGLISH keeps the lower-casing the same whatever the device language.
        if (result.SSID.toLowerCase(Locale.ENGLISH).startsWith("sun2000")) {
            viewHolder.wifiFlag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.wifiFlag.setVisibility(View.GONE);
        }
        return convertView;
    }

    private String getDesc(ScanResult result) {

        if (result == null) {
            return "";
        }
        String ssid = result.SSID;
        String cap = result.capabilities;

        // Capabilities naming WPA-PSK, WPA2-PSK, WEP, EAP or SAE count as encrypted.
        String desc =
                (!isEncrypted(cap)
                        ? mContext.getString(R.string.fh_wifi_desc_open) : mContext.getString(R.string.fh_wifi_desc_encrypted));

        // The connected label wins over open or encrypted when the network is up and the quoted
        // SSID matches the current one.
        return (WifiLinkManager.getInstance().isNetworkAvailable()
                && ("\"" + ssid + "\"").equals(WifiLinkManager.getInstance().getSsid()) ? mContext
                .getString(R.string.already_connect) : desc);
    }

    private int getRssiImgId(ScanResult result) {
        int resId;
        if (result == null) {
            resId = R.drawable.ic_small_wifi_rssi_0;
            return resId;
        }
        String cap = result.capabilities;
        // Scan levels are negative dBm, so the absolute value grows as the signal weakens; e.g.
        // -75 gives 75, which falls in the over-70 band and picks icon 2, while 60 or less picks
        // icon 4.
        int rssi = Math.abs(result.level);

        if (isEncrypted(cap)) {
            resId =
                    rssi > 100 ? R.drawable.encrypt_yes_0 : rssi > 80 ? R.drawable.encrypt_yes_1 : rssi > 70
                            ? R.drawable.encrypt_yes_2 : rssi > 60 ? R.drawable.encrypt_yes_3 : R.drawable.encrypt_yes_4;
        } else {
            resId =
                    rssi > 100 ? R.drawable.encrypt_no_0 : rssi > 80 ? R.drawable.encrypt_no_1 : rssi > 70
                            ? R.drawable.encrypt_no_2 : rssi > 60 ? R.drawable.encrypt_no_3 : R.drawable.encrypt_no_4;
        }
        return resId;
    }

    /**
     * Expects a non-null capabilities string; upper-casing makes the match case-insensitive.
     */
    private static boolean isEncrypted(String cap) {
        String upper = cap.toUpperCase(Locale.ENGLISH);
        return upper.contains("WPA-PSK") || upper.contains("WPA2-PSK") || upper.contains("WEP")
                || upper.contains("EAP") || upper.contains("SAE");
    }
}

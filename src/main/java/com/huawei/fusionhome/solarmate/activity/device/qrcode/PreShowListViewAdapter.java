/*
 * Renders each PhotoVoltaicInfo as a single TextView row, filled from a formatted string resource.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.PhotoVoltaicInfo;

import java.util.List;

/**
 * Preview of a QR-sheet import: one row a photo with its counts of modules to bind, black points,
 * repeated SNs and SNs not in the optimizer list.
 */
public class PreShowListViewAdapter extends BaseAdapter {
    private final Context context;
    private final List<PhotoVoltaicInfo> infos;

    public PreShowListViewAdapter(Context context, List<PhotoVoltaicInfo> infos) {
        this.context = context;
        this.infos = infos;
    }

    @Override
    public int getCount() {
        // There is no null check here, so the list given at construction must not be null.
        return infos.size();
    }

    @Override
    public Object getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are plain TextViews, so a recycled view of any other type is replaced rather than
        // reused.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        PhotoVoltaicInfo info = infos.get(position);
        // The stored position is zero-based and is shifted by one for display, so position 0 shows
        // as photo 1. The four counts then fill the string in order: modules to bind, black
        // points, repeated SNs and SNs not in the list.
        textView.setText(context.getString(R.string.fh_photo_preview, info.getPosition() + 1, info.getBindcount(),
                info.getBp(), info.getRepeatCount(), info.getNonListCount()));
        return textView;
    }
}

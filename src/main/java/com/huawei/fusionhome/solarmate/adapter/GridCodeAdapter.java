/*
 * Lists station entries as one text row each. The label joins a region name from SolarUtils and
 * the station name with a hyphen, and a one-field view holder lets inflated rows be reused.
 */
package com.huawei.fusionhome.solarmate.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.List;

/**
 * 电网代码适配器
 */
public class GridCodeAdapter extends BaseAdapter {
    private Context context;
    /**
     * May be null, which shows an empty list; setItems replaces it by reference and redraws.
     */
    private List<StationInfo> items;

    public GridCodeAdapter(Context context, List<StationInfo> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<StationInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null instead of throwing when no list is set, but an index past the end still
        // throws.
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // getView only runs for positions below getCount, so items is non-null here.
        GridCodeViewHolder viewHolder;
        if (view == null) {
            viewHolder = new GridCodeViewHolder();
            view = View.inflate(context, R.layout.adapter_grid_code_item, null);
            viewHolder.codeText = (TextView) view.findViewById(R.id.tv_grid_code);
            view.setTag(viewHolder);
        } else {
            viewHolder = (GridCodeViewHolder) view.getTag();
        }
        // The label is the region name from SolarUtils, a hyphen, then the station name.
        viewHolder.codeText.setText(SolarUtils.getStationLabel(items.get(i)) + "-" + items.get(i).getName());
        return view;
    }

    static class GridCodeViewHolder {
        TextView codeText;
    }
}

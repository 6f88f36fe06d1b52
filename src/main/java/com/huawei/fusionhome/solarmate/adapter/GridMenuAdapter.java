/*
 * Turns a list of GridMenuItem tiles into GridView cells: each cell comes from the tools_grid_item
 * layout and gets the tile's icon and label. The constructor keeps the given list itself, so
 * count, items and cells follow whatever that list holds.
 */
package com.huawei.fusionhome.solarmate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.entity.GridMenuItem;

import java.util.List;

/**
 * Shows menu tiles (icon above label) in a GridView; getItem returns the tile.
 */
public class GridMenuAdapter extends BaseAdapter {
    private final Context context;
    private final List<GridMenuItem> items;

    public GridMenuAdapter(Context context, List<GridMenuItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a tile only while the list order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated only when the GridView has none to recycle; attachToRoot is false
        // because the GridView adds the cell itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.tools_grid_item, parent, false);
        }
        // Icon and label are set on every call, so a recycled cell never keeps the tile it showed
        // before.
        GridMenuItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.tools_grid_img)).setImageResource(item.getIcon());
        ((TextView) convertView.findViewById(R.id.tools_grid_txt)).setText(item.getText());
        return convertView;
    }
}

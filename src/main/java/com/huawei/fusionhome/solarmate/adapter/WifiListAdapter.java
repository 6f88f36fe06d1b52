/*
 * List adapter that shows a list of strings, one label per row, in a popup item layout, with the
 * signal-strength icon always hidden. setItems copies the given strings into the adapter's own
 * list and refreshes the view.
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

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends BaseAdapter
{

    private Context context;

    private List<String> items;

    public WifiListAdapter(Context context)
    {
        this.context = context;
    }

    public void setItems(List<String> data)
    {
        // The backing list is created on first use; until then getCount returns 0.
        if (items == null)
        {
            items = new ArrayList<String>();
        }
        items.clear();
        // data must be non-null; its strings are copied, so the caller's list can change
        // afterwards without affecting the rows.
        items.addAll(data);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        View itemView = convertView;
        if (itemView == null)
        {
            itemView = LayoutInflater.from(context).inflate(
                    R.layout.pop_win_wifi_item, null, false);
            holder = new ViewHolder();
            holder.labelView = (TextView) itemView.findViewById(R.id.tv_label);
            holder.strengthView = (ImageView) itemView
                    .findViewById(R.id.iv_strength);
            itemView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) itemView.getTag();
        }
        String name = items.get(position);
        // Hidden on every bind, including recycled rows.
        holder.strengthView.setVisibility(View.GONE);
        holder.labelView.setText(name);
        return itemView;
    }

    class ViewHolder
    {

        public TextView labelView;

        public ImageView strengthView;
    }
}

/*
 * Binds a list of LogActionItem objects to rows of a list widget, one row per item. The list is
 * held by reference and can be swapped through setData. Nothing here calls notifyDataSetChanged,
 * so a caller that replaces or edits the list needs to do so for the widget to redraw. getView
 * reuses recycled rows through a ViewHolder stored as the view tag. It then copies each item's
 * name, check state, progress visibility, tip and progress values into the row.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.fusionhome.R;

import java.util.List;

public class LogActionAdapter extends BaseAdapter {

    private List<LogActionItem> mDatas;
    private LayoutInflater mInflater;

    public LogActionAdapter(Context context, List<LogActionItem> data) {
        mDatas = data;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<LogActionItem> data) {
        mDatas = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget shows no rows instead of failing.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        // Expects a non-null list that contains index i.
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the slot rather than the item when the
        // list changes.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        final LogActionItem item = mDatas.get(position);
        // A null view means no recycled row is available, so one is inflated and its child views
        // are looked up once and cached in the holder tag.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.activity_log_list_item, null);

            holder.itemCheckbox = (ImageView) view.findViewById(R.id.item_checkbox);
            holder.itemName = (TextView) view.findViewById(R.id.item_name);
            holder.itemTextProgress = (TextView) view.findViewById(R.id.item_txt_progress);
            holder.itemExportTip = (TextView) view.findViewById(R.id.item_export_tip);
            holder.itemProgress = (ProgressBar) view.findViewById(R.id.item_progress);
            holder.itemContainer = (LinearLayout) view.findViewById(R.id.item_container);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Every field is rewritten on each bind because a recycled row still shows the values of
        // the item it last displayed.
        holder.itemName.setText(item.getName());
        if (item.isCheck()) {
            holder.itemCheckbox.setImageResource(R.drawable.check_box_select);
        } else {
            holder.itemCheckbox.setImageResource(R.drawable.check_box_normal);
        }
        if (item.isProgressShow()) {
            holder.itemContainer.setVisibility(View.VISIBLE);
        } else {
            holder.itemContainer.setVisibility(View.GONE);
        }
        if (item.isShowTip()) {
            holder.itemExportTip.setVisibility(View.VISIBLE);
        } else {
            holder.itemExportTip.setVisibility(View.GONE);
        }
        holder.itemExportTip.setText(item.getTip());
        holder.itemProgress.setProgress(item.getProgress());
        holder.itemTextProgress.setText(item.getTextProgress());
        return view;
    }

    /**
     * Caches a row's child views so findViewById runs only when that row is first inflated.
     */
    public class ViewHolder {
        ImageView itemCheckbox;
        LinearLayout itemContainer;
        TextView itemName;
        TextView itemTextProgress;
        ProgressBar itemProgress;
        TextView itemExportTip;
    }
}

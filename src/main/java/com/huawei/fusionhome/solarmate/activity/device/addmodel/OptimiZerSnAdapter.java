/*
 * ListView adapter that shows one row per OptimizerFileData.PLCItem, with "SN:" plus the serial
 * and a selection icon. The adapter owns its list: setDatas copies the caller's items into it.
 * Taps on the icon are passed to the SelectButtonListener with the row position stored in the
 * icon's tag, and the listener decides what selection changes. The icon drawable reflects each
 * item's isSelect() at bind time, so the list must be redrawn after a selection change.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

public class OptimiZerSnAdapter extends BaseAdapter implements View.OnClickListener {
    public static final String TAG = "OptimiZerSnAdapter";
    private List<OptimizerFileData.PLCItem> list;
    private Context context;
    private SelectButtonListener listeners;

    /**
     * set list data
     *
     * @param data list
     */
    public void setDatas(List<OptimizerFileData.PLCItem> data) {
        // The constructor already creates the list; this guard still keeps setDatas from failing
        // if the field is ever null.
        if (list == null) {
            list = new ArrayList<>();
        }

        // Clears the adapter's list and refills it from data, so later changes to the caller's
        // list are not seen until setDatas is called again. Passing null makes addAll throw.
        list.clear();
        list.addAll(data);
        notifyDataSetChanged();
    }


    public interface SelectButtonListener {
        void buttonListener(View v);
    }

    /**
     * The listener is called directly on every icon tap, so it must be non-null.
     */
    public OptimiZerSnAdapter(Context context, SelectButtonListener listeners) {
        this.context = context;
        this.listeners = listeners;
        list = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class SnViewHolder {
        public TextView snText;
        public ImageView selectIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SnViewHolder viewHolder;
        // Reuses the recycled row and its cached holder, inflating and looking up views only for
        // new rows.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_plc_sn, null, false);
            viewHolder = new SnViewHolder();
            viewHolder.snText = (TextView) view.findViewById(R.id.tv_sn);
            viewHolder.selectIcon = (ImageView) view.findViewById(R.id.iv_select);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (SnViewHolder) view.getTag();
        }

        final OptimizerFileData.PLCItem info = list.get(position);
        Logger2.debug(TAG, "info.mSN：" + info.mSN);
        viewHolder.snText.setText("SN:" + info.mSN);
        // The position is re-tagged on every bind because a recycled icon still carries the tag of
        // the row it showed before. The listener reads this Integer to know which item was tapped.
        viewHolder.selectIcon.setOnClickListener(this);
        viewHolder.selectIcon.setTag(position);
        // iconselect marks a selected item; all_select is the unselected look.
        if (info.isSelect()) {
            viewHolder.selectIcon.setBackgroundResource(R.drawable.iconselect);
        } else {
            viewHolder.selectIcon.setBackgroundResource(R.drawable.all_select);
        }

        return view;
    }

    /**
     * One click handler serves every row; the row is identified only through the tag set in
     * getView.
     */
    @Override
    public void onClick(View v) {
        listeners.buttonListener(v);
    }
}

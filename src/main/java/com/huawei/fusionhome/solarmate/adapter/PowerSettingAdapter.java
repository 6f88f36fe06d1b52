/*
 * List adapter for editable time-slot rows: each TimeSlot shows a 1-based number, two time fields,
 * a price value, an optional sign and a delete icon. updateItems replaces the rows and sets the
 * mode string, which getView reads to show, hide and fill the sign. The adapter is the click
 * listener of every tappable view in a row, each tagged with the row position. It forwards each
 * click to the OnButtonListener given at construction, which reads the tag to find the row.
 */
package com.huawei.fusionhome.solarmate.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.entity.TimeSlot;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.ArrayList;
import java.util.List;

public class PowerSettingAdapter extends BaseAdapter implements
        View.OnClickListener
{

    private Context context;

    private OnButtonListener listener;

    private List<TimeSlot> items;
    /**
     * Mode string compared against "fenshi" and "guding"; only updateItems sets it, and it must be
     * non-null whenever getView runs.
     */
    private String mode;

    /**
     * Copies data's elements into the adapter's own list, so later changes to the caller's list
     * don't reach the rows until the next call.
     */
    public void updateItems(List<TimeSlot> data, String mode)
    {
        this.mode = mode;
        if (items == null)
        {
            items = new ArrayList<TimeSlot>();
        }
        items.clear();
        items.addAll(data);
        this.notifyDataSetChanged();
    }

    public PowerSettingAdapter(Context context,
                               PowerSettingAdapter.OnButtonListener listener)
    {
        super();
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        // Zero rows until updateItems has run, which keeps getView from reading a null mode.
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
        ViewHolder viewHolder = null;
        View itemView = convertView;
        if (itemView == null)
        {
            itemView = LayoutInflater.from(context).inflate(
                    R.layout.power_setting_item_view, null, false);
            viewHolder = new ViewHolder();

            viewHolder.numberView = (TextView) itemView
                    .findViewById(R.id.number);// 序号
            viewHolder.startTimeView = (TextView) itemView
                    .findViewById(R.id.starttime);// 开始时间
            viewHolder.endTimeView = (TextView) itemView
                    .findViewById(R.id.endtime);// 结束时间
            viewHolder.otherView = (TextView) itemView.findViewById(R.id.other);// 功率
            viewHolder.signView = (TextView) itemView.findViewById(R.id.fuhao);// 符号

            viewHolder.deleteView = (ImageView) itemView
                    .findViewById(R.id.delete);// 删除
            itemView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) itemView.getTag();
        }
        // Sign visibility is applied on every call, so recycled rows follow the current mode.
        if (mode.equals("fenshi"))
        {
            viewHolder.signView.setVisibility(View.INVISIBLE);
        }
        else if (mode.equals("guding"))
        {
            viewHolder.signView.setVisibility(View.VISIBLE);

        }
        TimeSlot item = items.get(position);// 获取当前item bean 对象

        // In "guding" mode the sign depends on the slot's name: + at text size 20 for the
        // R.string.chongdian text, - at size 32 for R.string.fangdian, and any other name leaves
        // the sign unchanged. Modes other than fenshi and guding leave the sign's visibility as it
        // was.
        if (mode.equals("guding"))
        {
            if (item.getName().equals(context.getString(R.string.chongdian)))
            {
                viewHolder.signView.setText("+");
                viewHolder.signView.setTextSize(20);

            }
            else if (item.getName().equals(context.getString(R.string.fangdian)))
            {
                viewHolder.signView.setTextSize(32);
                viewHolder.signView.setText("-");
            }
        }

        Log.i("Adapter", " modeAdapter :" + mode);

        // Row numbers are 1-based: position 0 shows 1.
        viewHolder.numberView.setText(Integer.toString(position + 1));
        viewHolder.startTimeView.setOnClickListener(this);
        viewHolder.endTimeView.setOnClickListener(this);
        viewHolder.otherView.setOnClickListener(this);
        viewHolder.deleteView.setOnClickListener(this);

        // Tags are reset on each bind so a recycled row reports its current position to the
        // listener.
        viewHolder.startTimeView.setTag(position);
        viewHolder.endTimeView.setTag(position);
        viewHolder.otherView.setTag(position);
        viewHolder.deleteView.setTag(position);

        viewHolder.startTimeView.setText(item.getEndTime());
        viewHolder.endTimeView.setText(item.getStartTime());
        // Prices that contain a comma are passed through SolarUtils.replaceCommaWithDot before
        // display; others are shown as stored.
        if (item.getPrice().contains(","))
        {
            String other = SolarUtils.replaceCommaWithDot(item.getPrice());
            viewHolder.otherView.setText(other);
        }
        else
        {
            viewHolder.otherView.setText(item.getPrice());
        }

        return itemView;
    }

    /**
     * Receives the clicked view; its tag holds the row position and its id tells which field was
     * tapped.
     */
    public interface OnButtonListener
    {
        void buttonListener(View view);
    }

    class ViewHolder
    {

        public TextView numberView;

        public TextView startTimeView;

        public TextView endTimeView;

        public TextView otherView;

        public TextView signView;

        public ImageView deleteView;
    }

    @Override
    public void onClick(View view)
    {
        // Every row click lands here, so listener must be non-null.
        listener.buttonListener(view);
    }
}

/*
 * List adapter for optimizer rows built from OptimizerFileData.PLCItem: each row shows an ID
 * label, total energy in kWh, a name and a coloured status dot. The list passed to the constructor
 * or to setItems is shallow-copied with clone, so later changes to the caller's list appear only
 * after setItems. The status colour follows one of two rule sets, chosen by the item's isPlcData
 * flag.
 */
package com.huawei.fusionhome.solarmate.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PvInfoAdapter extends BaseAdapter
{

    private Context context;

    private LayoutInflater inflater;

    private ArrayList<OptimizerFileData.PLCItem> items;

    public PvInfoAdapter(Context context,
                         ArrayList<OptimizerFileData.PLCItem> items)
    {
        this.context = context;
        // The constructor needs a non-null list; the cloned copy keeps items non-null, so getCount
        // needs no null check.
        this.items = (ArrayList<OptimizerFileData.PLCItem>) items.clone();
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<OptimizerFileData.PLCItem> itemsData)
    {
        // A null list is ignored and the current rows stay.
        if (itemsData != null)
        {
            this.items = (ArrayList<OptimizerFileData.PLCItem>) itemsData.clone();
            notifyDataSetChanged();
        }
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        View view = convertView;
        if (view == null)
        {
            view = inflater.inflate(R.layout.pv_info_view, null);
            holder = new ViewHolder();
            holder.idView = (TextView) view.findViewById(R.id.tv_id);
            holder.voltageView = (TextView) view.findViewById(R.id.tv_dianya);
            holder.nameView = (TextView) view.findViewById(R.id.tv_othername);
            holder.statusView = view.findViewById(R.id.view_tag);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        OptimizerFileData.PLCItem item = items.get(position);
        // The ID label is shown only when mIndex differs from 0xffff and DeviceConfig.isInUsSeries
        // returns false; its text is set either way, e.g. mID 2 and mIndex 5 give 2-5.
        if (item.mIndex != 0xffff
                && !DeviceConfig.isInUsSeries(""))
        {
            holder.idView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.idView.setVisibility(View.GONE);
        }
        holder.idView.setText(item.mID + "-" + item.mIndex);
        int optimizerStauts = item.getStatu();
        if (optimizerStauts == 0)
        { // 状态为0时不显示发电量
            holder.voltageView.setText("");
        }
        else
        {
            float allfadianliang = item.getAllfadianliang();
            // Divides by 1000 for display, so 12345 becomes 12.345 before it is formatted with
            // ###.00 and shown with kWh on a second line.
            allfadianliang = allfadianliang * 1f / 1000;
            BigDecimal fullDeviceElcBD = new BigDecimal(allfadianliang);
            String totalGenEne = SolarUtils.formatDecimal(fullDeviceElcBD,
                    "###.00");
            holder.voltageView.setText(totalGenEne + "\nkWh");
        }

        // The name is set when non-empty and cleared otherwise, so a recycled row never keeps the
        // previous row's name.
        if (!TextUtils.isEmpty(item.mOptName))
        {
            holder.nameView.setText(item.mOptName);
        }
        else
        {
            holder.nameView.setText("");
        }
        // The background is set in every branch, so recycled rows always get the current item's
        // colour; for PLC rows, status 1 is green and anything else gray.
        if (item.isPlcData)
        {
            if (optimizerStauts == 1)
            {
                holder.statusView.setBackground(context.getResources()
                        .getDrawable(R.drawable.shape_circle_green));
            }
            else
            {
                holder.statusView.setBackground(context.getResources()
                        .getDrawable(R.drawable.shape_circle_gray));
            }
        }
        else
        {
            // For other rows, statuses 1, 4 and 12 are green, 3 is red and anything else is gray.
            if (optimizerStauts == 1
                    || optimizerStauts == 4
                    || optimizerStauts == 12)
            {
                holder.statusView.setBackground(context.getResources()
                        .getDrawable(R.drawable.shape_circle_green));
            }
            else if (optimizerStauts == 3)
            {
                holder.statusView.setBackground(context.getResources()
                        .getDrawable(R.drawable.shape_circle_red));
            }
            else
            {
                holder.statusView.setBackground(context.getResources()
                        .getDrawable(R.drawable.shape_circle_gray));
            }
        }
        return view;
    }

    private static class ViewHolder
    {

        TextView idView;

        TextView voltageView;

        TextView nameView;

        View statusView;
    }
}

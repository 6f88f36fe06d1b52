/*
 * Fills a list with one row per device entity. Each row shows the entity's icon, names and title,
 * either an existing-device block or an add block, and then a status image, an optimizer count or
 * a progress percentage. Rows are recycled through a view holder, so each branch of getView sets
 * every visibility it depends on instead of relying on the inflated defaults.
 */
package com.huawei.fusionhome.solarmate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.DeviceListEntity;

import java.util.List;

/**
 * 设备列表适配器
 */
public class DeviceListAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; setDevices swaps it and redraws.
     */
    private List<DeviceListEntity> devices;
    private LayoutInflater inflater;
    private Context context;

    public DeviceListAdapter(Context context, List<DeviceListEntity> devices) {
        this.devices = devices;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (devices == null) {
            return 0;
        }
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the entity.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_list_item, null);
            viewHolder = new DeviceViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.device_name_item);
            viewHolder.nameText2 = (TextView) convertView.findViewById(R.id.device_name_item2);
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.countText = (TextView) convertView.findViewById(R.id.tv_count);
            viewHolder.existLayout = (LinearLayout) convertView.findViewById(R.id.ll_exist);
            viewHolder.addLayout = (LinearLayout) convertView.findViewById(R.id.ll_add);
            viewHolder.progressLayout = (RelativeLayout) convertView.findViewById(R.id.rl_progress);
            viewHolder.progressText = (TextView) convertView.findViewById(R.id.tv_progress);
            viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.device_status_iv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DeviceViewHolder) convertView.getTag();
        }
        DeviceListEntity entity = devices.get(position);
        viewHolder.iconImage.setImageResource(entity.getIcon());
        // isShow chooses between the title plus the existing-device layout and the add layout
        // alone. The title becomes INVISIBLE rather than GONE, so it still takes up its space.
        if (entity.isShow()) {
            viewHolder.titleText.setVisibility(View.VISIBLE);
            viewHolder.existLayout.setVisibility(View.VISIBLE);
            viewHolder.addLayout.setVisibility(View.GONE);
        } else {
            viewHolder.titleText.setVisibility(View.INVISIBLE);
            viewHolder.existLayout.setVisibility(View.GONE);
            viewHolder.addLayout.setVisibility(View.VISIBLE);
        }
        viewHolder.nameText.setText(entity.getDeviceName());
        viewHolder.nameText2.setText(entity.getDeviceName());
        viewHolder.titleText.setText(entity.getName());
        // Optimizer rows are driven by getOptStatus and getOptimizerCount, and other devices only
        // by getStatus, where 1 selects the online icon.
        if (entity.isOPT()) {
            // Status 1 shows the count followed by its unit string, with the online icon when the
            // count is above zero and the offline icon at 0.
            if (entity.getOptStatus() == 1) {
                viewHolder.countText.setVisibility(View.VISIBLE);
                viewHolder.countText.setText(entity.getOptimizerCount() + context.getString(R.string.fh_opt_count_unit));
                viewHolder.progressLayout.setVisibility(View.GONE);
                viewHolder.iconImage.setVisibility(View.VISIBLE);
                viewHolder.statusImage.setVisibility(View.VISIBLE);
                if (entity.getOptimizerCount() > 0){
                    viewHolder.statusImage.setImageResource(R.drawable.device_online_big);
                }else {
                    viewHolder.statusImage.setImageResource(R.drawable.device_offline_big);
                }
            } else if (entity.getOptStatus() == 3){
                viewHolder.progressLayout.setVisibility(View.VISIBLE);
                viewHolder.iconImage.setVisibility(View.GONE);
                viewHolder.countText.setVisibility(View.GONE);
                viewHolder.progressText.setText(entity.getOptimizerCount() + "%" );
                viewHolder.statusImage.setVisibility(View.GONE);
            }else {
                viewHolder.countText.setVisibility(View.GONE);
                viewHolder.progressLayout.setVisibility(View.GONE);
                viewHolder.iconImage.setVisibility(View.VISIBLE);
                viewHolder.statusImage.setVisibility(View.VISIBLE);
                viewHolder.statusImage.setImageResource(R.drawable.device_offline_big);
            }
        } else {
            // These resets are needed because a recycled row may come from an optimizer row with
            // its count or progress block still visible.
            viewHolder.countText.setVisibility(View.GONE);
            viewHolder.progressLayout.setVisibility(View.GONE);
            viewHolder.iconImage.setVisibility(View.VISIBLE);
            viewHolder.statusImage.setVisibility(View.VISIBLE);
            if (entity.getStatus() == 1) {
                viewHolder.statusImage.setImageResource(R.drawable.device_online_big);
            } else {
                viewHolder.statusImage.setImageResource(R.drawable.device_offline_big);
            }
        }
        return convertView;
    }

    /**
     * A null list shows no rows.
     */
    public void setDevices(List<DeviceListEntity> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    class DeviceViewHolder {
        ImageView statusImage;
        ImageView iconImage;
        TextView nameText2;
        TextView nameText;
        TextView titleText;
        TextView countText;
        LinearLayout existLayout;
        LinearLayout addLayout;
        RelativeLayout progressLayout;
        TextView progressText;
    }
}

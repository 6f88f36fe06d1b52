/*
 * Shows a vertical RecyclerView list of device rows, one for each DeviceInfoEntity. setData swaps
 * in the list and redraws everything. Each bind fills a DeviceViewHolder, then sets that row's
 * click listener. Rows are matched by their localized display text, not by an id. The row whose
 * name equals the parameter-synchronize string opens a progress dialog listing the other
 * inverters. Optimizer rows pick their color, icon and spinner from several localized status
 * strings.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.DeviceInfoEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.OtherInverter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ContentProgressDialog;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ConfigParamFragment;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ValueFormatter;

import java.util.List;

public class DeviceListVerAdapter extends RecyclerView.Adapter<DeviceListVerAdapter.DeviceViewHolder> {
    private static final String TAG = "DeviceListVerAdapter";

    private LayoutInflater mInflater;
    private List<DeviceInfoEntity> mDataList;
    private Context mContext;

    public DeviceListVerAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * The list is kept by reference, not copied, so later changes to it show only after another
     * notify call. data must be non-null, because its size is logged before the refresh.
     */
    public void setData(List<DeviceInfoEntity> data) {
        mDataList = data;
        Logger2.log(TAG, "setData:"+mDataList.size());
        notifyDataSetChanged();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = mInflater.inflate(R.layout.listitem_device, parent, false);
        return new DeviceViewHolder(root);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Before setData runs, getItemCount returns 0, so this guard only protects an unexpected
        // bind.
        if(mDataList == null){
            return;
        }
        final DeviceInfoEntity entity = mDataList.get(position);
        holder.bind(entity);
        // The listener is replaced on every bind, so a recycled row view always captures the
        // entity now at its position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.log(TAG, "itemView onClick: ");
                String deciveName = entity.getDeciveName();
                String name = mContext.getString(R.string.fh_parameter_synchronize);
                Logger2.log(TAG, "itemView deciveName: " + deciveName+" name:"+name);
                // This compares against a localized resource string, so it matches only entities
                // whose names were built from the same string. deciveName must be non-null here.
                if (deciveName.equals(name)) {
                    Logger2.log(TAG, "itemView deciveName equals name");
                    showParameterSendDialog();
                }
            }
        });
    }

    /**
     * The dialog is shown first and then made non-cancelable, so only the confirm button dismisses
     * it. The list returned by ConfigParamFragment.getOtherInverters must be non-null. Its size is
     * set as the maximum before the items are passed in.
     */
    private void showParameterSendDialog() {
        List<OtherInverter> otherInverters = ConfigParamFragment.getOtherInverters();

        final ContentProgressDialog dialog = new ContentProgressDialog(mContext);
        dialog.show();
        dialog.setCancelable(false);
        dialog.setMaxListSize(otherInverters.size());
        dialog.setData(otherInverters);
        dialog.showConfrimButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * Caches the row's child views once per inflated layout, so binding avoids repeated
     * findViewById lookups.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ImageView statusImage;
        public TextView nameText;
        public TextView countText;
        public TextView statusText;
        public ProgressBar searchingImage;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            statusImage = (ImageView) itemView.findViewById(R.id.status_img);
            nameText = (TextView) itemView.findViewById(R.id.device_name);
            countText = (TextView) itemView.findViewById(R.id.device_count);
            statusText = (TextView) itemView.findViewById(R.id.device_status);
            searchingImage = (ProgressBar) itemView.findViewById(R.id.status_searching_img);
        }

        public void bind(DeviceInfoEntity data) {
            if (data == null) {
                return;
            }
            statusImage.setImageResource(data.getStatusImg());

            String deciveName = data.getDeciveName();
            nameText.setText(deciveName);
            countText.setText(data.getDeviceCount());
            String deviceStatus = data.getDeviceStatus();

            // The parameter synchronization entry shows its status underlined, as a clickable hint
            if (SolarApplication.getContext().getString(R.string.fh_parameter_synchronize).equals(deciveName)) {
                // The underline covers the whole status text, from 0 to its length. With
                // SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge would not be underlined.
                SpannableString content = new SpannableString(deviceStatus);
                content.setSpan(new UnderlineSpan(), 0, deviceStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                statusText.setText(content);
            } else {
                statusText.setText(deviceStatus);
            }
            // Optimizer rows have three cases. If the status is the physical-location or
            // search-complete text, the row shows the tint color, the icon and the count. If it is
            // the not-searched or searching text, the row shows gray text with the spinner in
            // place of the icon. Any other status gets the fh_bar color and hides the count.
            if(deciveName.contains(mContext.getString(R.string.optimizer))){
                if ((deviceStatus.equals(mContext.getResources().getString(R.string.physical_location_layout)))
                        || (deviceStatus.equals(mContext.getResources().getString(R.string.fh_search_complete)))) {
                    statusText.setTextColor(mContext.getResources().getColor(R.color.ksw_tint_color));
                    statusImage.setVisibility(View.VISIBLE);
                    searchingImage.setVisibility(View.GONE);
                    countText.setVisibility(View.VISIBLE);
                } else if ((deviceStatus.equals(mContext.getString(R.string.fh_does_not_search))) ||
                        (deviceStatus.equals(mContext.getString(R.string.fh_opt_serarch_ing_status)))) {
                    statusText.setTextColor(mContext.getResources().getColor(R.color.text_gray));
                    statusImage.setVisibility(View.GONE);
                    searchingImage.setVisibility(View.VISIBLE);
                    countText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setTextColor(mContext.getResources().getColor(R.color.fh_bar));
                    statusImage.setVisibility(View.VISIBLE);
                    searchingImage.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the count's space in the layout, so the
                    // other views do not shift.
                    countText.setVisibility(View.INVISIBLE);
                }
            }else {
                // Non-optimizer rows always show the icon and count and never the spinner. Only
                // the text color changes: fh_bar when ValueFormatter reports an offline status,
                // the tint color otherwise.
                countText.setVisibility(View.VISIBLE);
                searchingImage.setVisibility(View.GONE);
                statusImage.setVisibility(View.VISIBLE);
                if (ValueFormatter.isOfflineStatus(deviceStatus))
                    statusText.setTextColor(mContext.getResources().getColor(R.color.fh_bar));
                else
                    statusText.setTextColor(mContext.getResources().getColor(R.color.ksw_tint_color));
            }
        }
    }
}

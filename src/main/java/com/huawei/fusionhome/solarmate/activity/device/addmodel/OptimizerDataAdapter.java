/*
 * RecyclerView adapter that shows optimizer PLC items as rows with position, SN, string ID, device
 * name and a status dot. setData replaces the list by reference and redraws everything. An
 * optional item-click listener is attached to each row when it is bound. When DeviceConfig reports
 * the US series, each row hides the ID and position fields and the anchor view. The dot's colour
 * follows different status codes depending on whether the item comes from PLC data.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

import java.util.ArrayList;

public class OptimizerDataAdapter extends RecyclerView.Adapter<OptimizerDataAdapter.OptimizerViewHolder> {

    private ArrayList<OptimizerFileData.PLCItem> mDatas;
    private LayoutInflater mInflater;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int posision);
    }

    /**
     * Rows are inflated with the caller's inflater, so the theme of its context applies.
     */
    public OptimizerDataAdapter(LayoutInflater inflater, Context context) {
        mInflater = inflater;
        mContext = context;
    }

    public void setData(ArrayList<OptimizerFileData.PLCItem> datas) {
        mDatas = datas;
        notifyDataSetChanged();
    }

    @Override
    public OptimizerViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Passing the parent with attach=false lets the row's XML layout parameters take effect
        // while RecyclerView adds the view itself.
        View view = mInflater.inflate(R.layout.item_plc_data, parent, false);
        return new OptimizerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OptimizerViewHolder holder, final int position) {
        // The listener is read at bind time, so rows bound before setOnItemClickListener get no
        // click handler until they are rebound. The position captured here is the one from this
        // bind.
        if (mOnItemClickListener != null) {
            // 为ViewHolder中的View设置点击事件监听器，点击事件处理在方法onItemClick中实现
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }

        // Without data, only the click handler is set and the row keeps its previous content.
        if(mDatas == null) {
            return;
        }

        holder.bind(mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    class OptimizerViewHolder extends RecyclerView.ViewHolder {
        TextView idText;
        View iconTag;
        TextView snText;
        TextView indexText;
        TextView devNameText;

        public OptimizerViewHolder( View itemView) {
            super(itemView);

            idText = (TextView) itemView.findViewById(R.id.id);
            iconTag = itemView.findViewById(R.id.icon_tag);
            snText  = (TextView) itemView.findViewById(R.id.sn);
            indexText = (TextView) itemView.findViewById(R.id.index);
            devNameText = (TextView) itemView.findViewById(R.id.dev_name);

            // Checked once when each holder is created, not on every bind, so the hidden fields
            // stay hidden for the holder's lifetime.
            if (DeviceConfig.isInUsSeries("")) {
                idText.setVisibility(View.GONE);
                indexText.setVisibility(View.GONE);
                itemView.findViewById(R.id.anchor).setVisibility(View.GONE);
            }
        }

        public void bind(OptimizerFileData.PLCItem item)  {
            // A null item shows the labels without values and a green dot.
            if (item == null) {
                indexText.setText(mContext.getString(R.string.position_at));
                snText.setText("SN:");
                idText.setText(mContext.getString(R.string.zuchuanid_at));
                devNameText.setText(mContext.getString(R.string.devicename));
                iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_green));
            } else {
                indexText.setText(mContext.getString(R.string.position_at) + item.mIndex);
                snText.setText("SN:" + item.mSN);
                idText.setText(mContext.getString(R.string.zuchuanid_at) + item.mID);
                // An empty or null optimizer name leaves only the "device name" label.
                if (!TextUtils.isEmpty(item.mOptName)) {
                    devNameText.setText(mContext.getString(R.string.devicename) + item.mOptName);
                } else {
                    devNameText.setText(mContext.getString(R.string.devicename));
                }
                // For PLC data, only status 1 is green and everything else is gray. Otherwise 1, 4
                // and 12 are green, 3 is red, and the rest are gray. For example, status 12 shows
                // green for a non-PLC item but gray for a PLC item.
                int status = item.getStatu();
                if (item.isPlcData) {
                    if (status == 1) {
                        iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_green));
                    } else {
                        iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_gray));
                    }
                } else {
                    if (status == 4 || status == 12 || status == 1) {
                        iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_green));
                    } else if (status == 3) {
                        iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_red));
                    } else {
                        iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_gray));
                    }
                }
            }
        }
    }
}

/*
 * Binds a list of InverterEnitem to rows inflated from inverter_searcher_item, showing each item's
 * name and a status dot. The adapter keeps the caller's list by reference. setData swaps in a new
 * list and triggers a full refresh.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;

import java.util.ArrayList;
import java.util.List;

public class MyInverterAdapter extends RecyclerView.Adapter<MyInverterAdapter.InverterViewHolder> {
    private List<InverterEnitem> mList;
    private Context context;

    public MyInverterAdapter(List<InverterEnitem> mList, Context context) {
        this.context = context;
        this.mList = mList;
    }

    @Override
    public InverterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root means the row's XML root layout parameters are not applied
        // against the RecyclerView.
        View view = View.inflate(parent.getContext(), R.layout.inverter_searcher_item, null);
        return new InverterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InverterViewHolder holder, int position) {
        InverterEnitem inverterEnitem = mList.get(position);
        holder.snNameText.setText(inverterEnitem.getName());
        // Status 0 shows gray and any positive status shows green. A negative status sets no
        // image, so a recycled holder keeps whatever dot it showed before.
        if(inverterEnitem.getStatus() == 0) {
            holder.statusImage.setImageResource(R.drawable.shape_circle_gray);
        }
        if(inverterEnitem.getStatus() > 0) {
            holder.statusImage.setImageResource(R.drawable.shape_circle_green);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than throwing.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Stores the given list itself, not a copy, then redraws every row.
     */
    public void setData(ArrayList<InverterEnitem> datas) {
        mList = datas;
        notifyDataSetChanged();
    }

    class InverterViewHolder extends RecyclerView.ViewHolder {

        ImageView inverterImage;
        TextView snNameText;
        ImageView statusImage;

        public InverterViewHolder(View itemView) {
            super(itemView);
            inverterImage = (ImageView) itemView.findViewById(R.id.inverview);
            snNameText = (TextView) itemView.findViewById(R.id.snname);
            statusImage = (ImageView) itemView.findViewById(R.id.status_label);
        }
    }
}

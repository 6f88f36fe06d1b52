/*
 * Shows PLC optimizer items in a RecyclerView and pairs each row's current item with an optional
 * replacement kept at the same index in a parallel list. A row with a replacement shows the
 * replacement's serial, ID, index and status, along with a delete icon that clears it. A row
 * without one shows a text that reports its position to an OnDeleteListener. setItems must run
 * before replaceItem, because only setItems creates the replacement list, sized to match the
 * items.
 */
package com.huawei.fusionhome.solarmate.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;

import java.util.ArrayList;

public class PlcItemAdapter extends RecyclerView.Adapter {
    Context context;
    private ArrayList<Boolean> selectionFlags = new ArrayList<>();
    ArrayList<OptimizerFileData.PLCItem> items;
    /**
     * Parallel to items: entry n is the replacement shown in row n, or null once cleared.
     */
    ArrayList<OptimizerFileData.PLCItem> replacementItems;
    private OnDeleteListener deleteListener;

    public PlcItemAdapter(ArrayList<OptimizerFileData.PLCItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * The caller's list is copied, so changing it later does not affect the rows. replacementItems
     * is only created here, with one blank PLCItem per row; rows bound before a call show no replacement.
     */
    public void setItems(ArrayList<OptimizerFileData.PLCItem> items) {
        this.items = new ArrayList<>();
        this.items.addAll(items);
        replacementItems = new ArrayList<>();
        for (OptimizerFileData.PLCItem mItem : this.items) {
            replacementItems.add(new OptimizerFileData.PLCItem());
        }
        this.notifyDataSetChanged();
    }

    /**
     * Writes both lists at the same index; passing null as newItem clears the replacement, which
     * is how the delete icon works. The whole list is redrawn, not just one row.
     */
    public void replaceItem(OptimizerFileData.PLCItem oldItem, OptimizerFileData.PLCItem newItem, int index) {
        items.set(index, oldItem);
        replacementItems.set(index, newItem);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.replace_optimer_adapter, parent, false);
        return new PlcItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final OptimizerFileData.PLCItem item = items.get(position);
        // Before setItems there is no replacement list, so every row shows as not replaced.
        final OptimizerFileData.PLCItem replaceItem = replacementItems == null ? null : replacementItems.get(position);
        final PlcItemViewHolder mHolder = (PlcItemViewHolder) holder;
        int status = item.getStatu();
        // PLC data rows use only two colors: status 1 is green and everything else is gray. Other
        // rows show 4, 12 and 1 as green, 3 as red and the rest as gray. The same mapping colors
        // the replacement's marker below.
        if (item.isPlcData) {
            if (status == 1) {
                mHolder.stateImage.setImageResource(R.drawable.shape_circle_green);
            } else {
                mHolder.stateImage.setImageResource(R.drawable.shape_circle_gray);
            }
        } else {
            if (status == 4 || status == 12 || status == 1) {
                mHolder.stateImage.setImageResource(R.drawable.shape_circle_green);
            } else if (status == 3) {
                mHolder.stateImage.setImageResource(R.drawable.shape_circle_red);
            } else {
                mHolder.stateImage.setImageResource(R.drawable.shape_circle_gray);
            }
        }
        mHolder.snText.setText(item.mSN);
        // 删除后替换项为空，按未替换显示
        if (replaceItem != null && !replaceItem.mSN.equals("")) {
            // Recycled holders keep their old listeners, so each branch clears the listener of the
            // view it hides.
            mHolder.visibleText.setVisibility(View.GONE);
            mHolder.visibleText.setOnClickListener(null);
            mHolder.visibleLayout.setVisibility(View.VISIBLE);
            status = replaceItem.getStatu();
            if (replaceItem.isPlcData) {
                if (status == 1) {
                    mHolder.stateBeforeImage.setImageResource(R.drawable.shape_circle_green);
                } else {
                    mHolder.stateBeforeImage.setImageResource(R.drawable.shape_circle_gray);
                }
            } else {
                if (status == 4 || status == 12 || status == 1) {
                    mHolder.stateBeforeImage.setImageResource(R.drawable.shape_circle_green);
                } else if (status == 3) {
                    mHolder.stateBeforeImage.setImageResource(R.drawable.shape_circle_red);
                } else {
                    mHolder.stateBeforeImage.setImageResource(R.drawable.shape_circle_gray);
                }
            }
            mHolder.idText.setText(replaceItem.mID);
            mHolder.indexText.setText(replaceItem.mIndex);
            mHolder.snBeforeText.setText(replaceItem.mSN);
            // position is fixed when the row is bound; the click keeps the current item and sets
            // that row's replacement to null.
            mHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replaceItem(item, null, position);
                }
            });

        } else {
            mHolder.visibleText.setVisibility(View.VISIBLE);
            // deleteListener is checked for null, so without one the text can be tapped but does
            // nothing.
            mHolder.visibleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(deleteListener != null){
                        deleteListener.onDeleteClick(position);
                    }
                }
            });
            mHolder.visibleLayout.setVisibility(View.GONE);
            mHolder.deleteImage.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }


    /**
     * Looks up every row widget once per created holder, so binding only has to set values.
     */
    public static class PlcItemViewHolder extends RecyclerView.ViewHolder {
        ImageView stateImage;
        ImageView stateBeforeImage;
        ImageView deleteImage;
        RelativeLayout visibleLayout;
        TextView snText;
        TextView snBeforeText;
        TextView idText;
        TextView indexText;
        TextView visibleText;


        public PlcItemViewHolder(View itemView) {
            super(itemView);
            stateImage = (ImageView) itemView.findViewById(R.id.stateTag);
            stateBeforeImage = (ImageView) itemView.findViewById(R.id.stateTagbefore);
            deleteImage = (ImageView) itemView.findViewById(R.id.deletebofore);
            visibleLayout = (RelativeLayout) itemView.findViewById(R.id.visibleLinealayout);
            snText = (TextView) itemView.findViewById(R.id.stringnow);
            visibleText = (TextView) itemView.findViewById(R.id.visibletext);
            idText = (TextView) itemView.findViewById(R.id.stringnumber);
            indexText = (TextView) itemView.findViewById(R.id.stringindex);
            snBeforeText = (TextView) itemView.findViewById(R.id.stringsndefore);
        }
    }
    public interface OnDeleteListener {
        void onDeleteClick(int position);
    }
}

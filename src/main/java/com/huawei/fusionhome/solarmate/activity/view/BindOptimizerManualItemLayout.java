/*
 * Shows one collapsible group of PLC items: a header with the group name and an arrow, and below
 * it one inflated row per item. refreshData copies the given list into listOriginal, removes
 * duplicates into listTemp and builds the rows, tagging each with its position in listTemp.
 * Tapping a row hands that item's SN, ID and index back to a hosting BindOptimizerActivity as its
 * result and finishes it. The arrow shows or hides the rows, its selected state meaning expanded.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.BindOptimizerActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.StatusTextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class BindOptimizerManualItemLayout extends LinearLayout implements TextWatcher, View.OnClickListener {
    /**
     * Height of the rows container, read after layout by the Runnables posted in refreshData and
     * setEditModeView.
     */
    private int mLlPlcHeight;
    private LinearLayout mLlPlc;
    private TextView mTvGroupName;
    private ImageView mIvDeleteGroup;
    private EditText etScan;
    private RelativeLayout mRlGroup;
    private Context mContext;
    private ImageView mIvArrow;
    private List<OptimizerFileData.PLCItem> listOriginal;
    /**
     * listTemp holds the de-duplicated items the rows are built from; row tags index into it, so
     * it has to match the rows between refreshData and a click.
     */
    private List<OptimizerFileData.PLCItem> listTemp;

    private int groupNum;

    private int upperlimit = 30;

    public BindOptimizerManualItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public BindOptimizerManualItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public BindOptimizerManualItemLayout(Context context, int groupNum) {
        super(context);
        mContext = context;
        this.groupNum = groupNum;
        initView();
    }

    public LinearLayout getMLlPlc() {
        return mLlPlc;
    }

    public RelativeLayout getGroupNum() {
        return mRlGroup;
    }

    private void initView() {
        // Passing this as root attaches the inflated layout to this view, so findViewById on this
        // finds its children.
        View view = View.inflate(mContext, R.layout.item_bind_optimizer_manual, BindOptimizerManualItemLayout.this);
        mIvDeleteGroup = (ImageView) findViewById(R.id.iv_delete_group);
        mTvGroupName = (TextView) view.findViewById(R.id.tv_group_name);
        etScan = (EditText) findViewById(R.id.et_inputsn);

        mIvArrow = (ImageView) findViewById(R.id.iv_arrow);
        mLlPlc = (LinearLayout) view.findViewById(R.id.ll_plc);
        mRlGroup = (RelativeLayout) view.findViewById(R.id.rl_group);
        // Selected means expanded; the rows start visible.
        mIvArrow.setSelected(true);
        mIvArrow.setOnClickListener(BindOptimizerManualItemLayout.this);
    }

    public void refreshData(String stringno, List<OptimizerFileData.PLCItem> mData) {
        if (listOriginal == null) {
            listOriginal = new ArrayList<>();
        }
        // listOriginal keeps every item, duplicates included, and is reused across calls.
        listOriginal.clear();
        listOriginal.addAll(mData);
        // LinkedHashSet keeps each first occurrence in input order, using PLCItem's equals and
        // hashCode; e.g. [a, b, a] becomes [a, b], so the row tags are 0 and 1.
        LinkedHashSet<OptimizerFileData.PLCItem> set = new LinkedHashSet<>(mData);
        listTemp = new ArrayList<>(set);

        mIvArrow.setSelected(true);
        if (!TextUtils.isEmpty(stringno)) {
            mTvGroupName.setText(stringno);
        }
        int count;
        // listTemp is never null here. With an empty list the rows from an earlier call stay,
        // because removeAllViews runs only inside this branch.
        if (listTemp != null && !listTemp.isEmpty()) {
            count = listTemp.size();
            mLlPlc.removeAllViews();
            for (int i = 0; i < count; i++) {

                OptimizerFileData.PLCItem item = listTemp.get(i);
                // An entry in DeviceConfig's map with the same SN replaces the item for display
                // only; listTemp keeps the original, and onClick reads from listTemp.
                Map<String, OptimizerFileData.PLCItem> plcItems = DeviceConfig.getPlcItems();
                if (plcItems != null) {
                    OptimizerFileData.PLCItem plcItem = plcItems.get(item.mSN);
                    if (plcItem != null) {
                        item = plcItem;
                    }
                }
                View itemView = View.inflate(mContext, R.layout.item_bind_optimizer, null);
                ImageView ivDeleteItem = (ImageView) itemView.findViewById(R.id.iv_delete_item);
                View iconTag = itemView.findViewById(R.id.icon_tag);

                setView(itemView, item);

                StatusTextUtils.setStatusBackground(iconTag, item, mContext);

                // Both tags hold i so onClick can look the item up in listTemp.
                ivDeleteItem.setTag(i);
                ivDeleteItem.setOnClickListener(BindOptimizerManualItemLayout.this);

                RelativeLayout llPlc = (RelativeLayout) itemView.findViewById(R.id.ll_item_plc);
                llPlc.setTag(i);
                llPlc.setOnClickListener(BindOptimizerManualItemLayout.this);

                // Each row gets a fixed height of 105 dp converted to pixels.
                mLlPlc.addView(itemView, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, SolarUtils.dpToPixels(mContext, 105.0F)));
            }
        }
        // Posting defers the read until after layout, when getHeight reflects the new rows; read
        // at once it would still give the old size.
        mLlPlc.post(new Runnable() {
            @Override
            public void run() {
                mLlPlcHeight = mLlPlc.getHeight();
            }
        });
    }

    private void setView(View itemView, OptimizerFileData.PLCItem item) {
        TextView sn = (TextView) itemView.findViewById(R.id.sn);
        TextView devName = (TextView) itemView.findViewById(R.id.dev_name);
        TextView id = (TextView) itemView.findViewById(R.id.id);
        TextView index = (TextView) itemView.findViewById(R.id.index);
        // In that series the ID, position and anchor views are hidden, though their text is still
        // set below.
        if (DeviceConfig.isInUsSeries("")) {
            id.setVisibility(GONE);
            index.setVisibility(GONE);
            itemView.findViewById(R.id.anchor).setVisibility(GONE);
        }
        // An mIndex of 0xFFFF shows the position label without a number.
        if (item.mIndex == 0xFFFF) {
            index.setText("" + mContext.getString(R.string.position_at));
        } else {
            index.setText(mContext.getString(R.string.position_at) + item.mIndex);
        }
        sn.setText("SN:" + item.mSN);
        id.setText(mContext.getString(R.string.zuchuanid_at) + item.mID);
        // A null or empty name leaves only the label.
        if (!TextUtils.isEmpty(item.mOptName)) {
            devName.setText(mContext.getString(R.string.devicename) + item.mOptName);
        } else {
            devName.setText(mContext.getString(R.string.devicename));
        }
    }

    /**
     * Shows the group delete icon and expands the rows, then re-reads their height after layout.
     */
    public void setEditModeView() {
        mIvDeleteGroup.setVisibility(VISIBLE);
        mIvArrow.setSelected(true);
        mLlPlc.setVisibility(VISIBLE);
        mLlPlc.post(new Runnable() {
            @Override
            public void run() {
                mLlPlcHeight = mLlPlc.getHeight();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    public void setScanResult(String result) {
        etScan.setText(result);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_item_plc) {
            if (listTemp != null && !listTemp.isEmpty()) {
                if (mContext instanceof BindOptimizerActivity) {
                    // The tag set in refreshData unboxes to the row's position in listTemp.
                    Integer index = (Integer) v.getTag();
                    String SN_NUMBER = listTemp.get(index).mSN;
                    int STRINGNO = listTemp.get(index).mID;
                    int LOCATION = listTemp.get(index).mIndex;
                    // The extras carry the item's SN, ID and position under the keys SN_NUMBER,
                    // STRINGNO and LOCATIONINDEX.
                    Intent mIntent = new Intent();
                    mIntent.putExtra("SN_NUMBER", SN_NUMBER);
                    mIntent.putExtra("STRINGNO", STRINGNO);
                    mIntent.putExtra("LOCATIONINDEX", LOCATION);
                    ((BindOptimizerActivity) mContext).setResult(Activity.RESULT_OK, mIntent);
                    ((BindOptimizerActivity) mContext).finish();
                }
            }
        } else if (id == R.id.iv_arrow) {
            boolean isSelected = mIvArrow.isSelected();
            if (isSelected){
                // 当前展开状态，我们需要设置成折叠状态
                setPlcGroupExpandStatus(false);
            }else {
                // 当前折叠状态，我们需要设置成展开状态
                setPlcGroupExpandStatus(true);
            }
        }
    }

    /**
     * Keeps selected state, visibility and arrow icon in step: expanded uses list_more, collapsed
     * uses arrow_up.
     */
    private void setPlcGroupExpandStatus(boolean expand) {
        if (expand){
            mIvArrow.setSelected(true);
            mLlPlc.setVisibility(VISIBLE);
            mIvArrow.setImageResource(R.drawable.list_more);
        }else {
            mIvArrow.setSelected(false);
            mLlPlc.setVisibility(GONE);
            mIvArrow.setImageResource(R.drawable.arrow_up);
        }
    }

    /**
     * Returns the de-duplicated list itself, not a copy, or null before the first refreshData.
     */
    public List<OptimizerFileData.PLCItem> getOpData() {
        return listTemp;
    }
}

/*
 * Reads the optimizer file over serial, parses it and lists the optimizers grouped by version code
 * in a RecyclerView. getData starts the read, and its callback builds one flat list: a GroupItem
 * header for each distinct version, each followed by the OptimizerItems that share it. The adapter
 * takes each row's layout from that item's getType, which is TYPE_GROUP or TYPE_CHILD. A progress
 * dialog covers the read and is closed when the result arrives.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.DividerItemDecoration;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData.PLCItem;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileParser;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptResult;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptimizerFile;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

import java.util.ArrayList;

public class OptimizerVersionActivity extends MateBaseActivity implements View.OnClickListener {
    public static final String TAG = "OptimizerVersionActivity";
    /**
     * View-type codes returned by getType and switched on when creating and binding rows.
     */
    private static final int TYPE_CHILD = 2;
    private static final int TYPE_GROUP = 1;

    private RecyclerView mOptimizerlist;

    private OptimizerDataAdapter mAdapter;

    /**
     * Parsed entries from the last successful read, replaced on each result.
     */
    private ArrayList<PLCItem> mItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optimizer_version);
        initView();
        getData();
        // The dialog is opened after the read has started and is closed at the start of the read
        // callback.
        showProgressDialog();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_head_mid)).setText(R.string.optimizer_versioncode);
        ((TextView) findViewById(R.id.tv_head_left)).setOnClickListener(this);

        mOptimizerlist = (RecyclerView) findViewById(R.id.listView);
        //Layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mOptimizerlist.setLayoutManager(layoutManager);
        //Item 动画
        mOptimizerlist.setItemAnimator(new DefaultItemAnimator());
        //添加分割线
        mOptimizerlist.addItemDecoration(new DividerItemDecoration(this, 1));
        mAdapter = new OptimizerDataAdapter(LayoutInflater.from(this), this);
        mOptimizerlist.setAdapter(mAdapter);
    }


    /**
     * For entries with versions A, B, A the list becomes [group A, entry 1, entry 3, group B,
     * entry 2], keeping versions in first-seen order.
     */
    private void getData() {
        ReadSerialOptimizerFile optimizer = new ReadSerialOptimizerFile(context, false);
        optimizer.start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] result, int resultLen) {
                // The dialog is closed whatever the result; a null result leaves the adapter
                // without data, so it shows zero rows.
                closeProgressDialog();
                if (result != null) {
                    OptimizerFileData data = OptimizerFileParser.wrapData(result);
                    mItems = data.mItems;
                    ArrayList<ListItem> datas = new ArrayList<ListItem>();
                    ArrayList<String> temps = new ArrayList<String>();

                    for (int i = 0, lenght = mItems.size(); i < lenght; i++) {
                        PLCItem item = mItems.get(i);
                        // List.contains removes duplicates while keeping first-seen order, which
                        // fixes the order of the group headers.
                        if (!temps.contains(item.mVersionCode)) {
                            temps.add(item.mVersionCode);
                        }
                    }

                    for (int j = 0; j < temps.size(); j++) {
                        String version = temps.get(j);
                        GroupItem bitem = new GroupItem();
                        bitem.versionCode = version;
                        datas.add(bitem);

                        // Every version rescans the whole entry list, so each entry is added under
                        // exactly the header whose version equals its own.
                        for (PLCItem plcItem : mItems) {
                            if (plcItem.mVersionCode.equals(version)) {
                                OptimizerItem cItem = getOptimizer(plcItem);
                                datas.add(cItem);
                            }
                        }
                    }

                    mAdapter.setData(datas);
                }
            }
        }, false);

    }

    /**
     * Copies the row fields from a parsed entry; versionCode is not copied because the group
     * header above the row carries it.
     */
    private OptimizerItem getOptimizer(PLCItem info) {
        OptimizerItem item = new OptimizerItem();
        item.isPlcData = info.isPlcData;
        item.id = info.mID;
        item.index = info.mIndex;
        item.optName = info.mOptName;
        item.sn = info.mSN;
        item.status = info.statu;
        return item;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_head_left:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * One base type serves both row kinds: headers use only versionCode, and optimizer rows use
     * the remaining fields.
     */
    private abstract class ListItem {
        int id;
        String sn;
        int index;
        String optName;
        public boolean isPlcData;
        public int status;
        String versionCode;

        public abstract int getType();

        public int getStatus() {
            return status;
        }
    }

    private class OptimizerItem extends ListItem {

        @Override
        public int getType() {
            return TYPE_CHILD;
        }
    }

    private class GroupItem extends ListItem {

        @Override
        public int getType() {
            return TYPE_GROUP;
        }
    }


    /**
     * mDatas stays null until the first setData, and getItemCount reports zero rows until then.
     */
    public class OptimizerDataAdapter extends RecyclerView.Adapter<OptimizerDataAdapter.BaseHolder> {
        private LayoutInflater mInflater;

        private Context mContext;

        private ArrayList<ListItem> mDatas;

        public OptimizerDataAdapter(LayoutInflater inflater, Context context) {
            mInflater = inflater;
            mContext = context;
        }

        /**
         * Keeps the caller's list itself and redraws every row.
         */
        public void setData(ArrayList<ListItem> datas) {
            mDatas = datas;
            notifyDataSetChanged();
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseHolder holder = null;
            switch (viewType) {
                case TYPE_GROUP:
                    View view = mInflater.inflate(R.layout.item_group_head, parent, false);
                    holder = new GroupHolder(view);
                    break;
                case TYPE_CHILD:
                    View viewCom = mInflater.inflate(R.layout.item_plc_data, parent, false);
                    holder = new OptimizerHolder(viewCom);
                    break;
                default:
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            if (mDatas == null) {
                return;
            }
            // The holder's class matches the view type because both come from the same item's
            // getType, which makes each cast line up.
            switch (getItemViewType(position)) {
                case TYPE_GROUP:
                    ((GroupHolder) holder).groupName.setText(mDatas.get(position).versionCode);
                    break;
                case TYPE_CHILD:
                    OptimizerHolder item = (OptimizerHolder) holder;
                    item.bind(mDatas.get(position));
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public int getItemViewType(int position) {
            // RecyclerView asks only for positions below getItemCount, so mDatas is set whenever
            // this runs.
            return mDatas.get(position).getType();
        }

        private abstract class BaseHolder extends RecyclerView.ViewHolder {

            public BaseHolder(View itemView) {
                super(itemView);
            }

        }

        private class GroupHolder extends BaseHolder {
            TextView groupName;

            public GroupHolder(View view) {
                super(view);
                groupName = (TextView) view.findViewById(R.id.group_name);
            }
        }

        class OptimizerHolder extends BaseHolder {
            TextView idText;
            View iconTag;
            TextView snText;
            TextView indexText;
            TextView devNameText;

            public OptimizerHolder(View view) {
                super(view);
                idText = (TextView) view.findViewById(R.id.id);
                iconTag = view.findViewById(R.id.icon_tag);
                snText = (TextView) view.findViewById(R.id.sn);
                indexText = (TextView) view.findViewById(R.id.index);
                devNameText = (TextView) view.findViewById(R.id.dev_name);
                // When DeviceConfig.isInUsSeries returns true for an empty string, the ID,
                // position and anchor views are hidden for every row.
                if (DeviceConfig.isInUsSeries("")) {
                    idText.setVisibility(View.GONE);
                    indexText.setVisibility(View.GONE);
                    view.findViewById(R.id.anchor).setVisibility(View.GONE);
                }
                // The status dot is made invisible here; bind only changes its background and
                // never its visibility.
                iconTag.setVisibility(View.INVISIBLE);
            }

            public void bind(ListItem item) {
                // A null item shows only the bare labels with a green dot.
                if (item == null) {
                    indexText.setText(mContext.getString(R.string.position_at));
                    snText.setText("SN:");
                    idText.setText(mContext.getString(R.string.zuchuanid_at));
                    devNameText.setText(mContext.getString(R.string.devicename));
                    iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_green));
                } else {
                    // An index of 0xFFFF shows the position label with no number after it.
                    if (item.index == 0xFFFF) {
                        indexText.setText("" + mContext.getString(R.string.position_at));
                    } else {
                        indexText.setText(mContext.getString(R.string.position_at) + item.index);
                    }
                    snText.setText("SN:" + item.sn);
                    idText.setText(mContext.getString(R.string.zuchuanid_at) + item.id);
                    // An empty or null name shows only the label.
                    if (!TextUtils.isEmpty(item.optName)) {
                        devNameText.setText(mContext.getString(R.string.devicename) + item.optName);
                    } else {
                        devNameText.setText(mContext.getString(R.string.devicename));
                    }
                    // PLC rows show gray for status 0 and green otherwise. Other rows also show
                    // red for status 2 or 3, so status 2 is green on a PLC row and red on any
                    // other row.
                    if (item.isPlcData) {
                        if (item.getStatus() == 0) {
                            iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_gray));
                        } else {
                            iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_green));
                        }
                    } else {
                        if (item.getStatus() == 0) {
                            iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_gray));
                        } else if (item.getStatus() == 3 || item.getStatus() == 2) {
                            iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_red));
                        } else {
                            iconTag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_green));
                        }
                    }
                }
            }
        }

    }
}

/*
 * Shows one optimizer group as a collapsible header over a list of item rows, and keeps listTemp
 * in step with the child views of mLlPlc by tagging each row's layout and delete icon with its
 * position. refreshData or refreshNoData fills the rows first. setEditModeView then shows the
 * delete icons and appends an add row while there are fewer than UPPERLIMIT children, and
 * clearEditModeView takes them away again. Adding or editing goes through a scan dialog. Its
 * confirmation checks for duplicate indexes and SNs in this group, and for SNs in other groups
 * through the hosting activity, before addItemView or alterItemView change the list and the rows.
 * Outside edit mode, tapping a row opens a rename dialog whose result goes to the listener and
 * comes back through onModifyResult.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.AddModelActivityNew;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OnModifyResultListener;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.StatusTextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <优化器手动添加item的展开栏容器>
 */
public class OptimizerManualItemLayout extends LinearLayout implements View.OnClickListener, OnModifyResultListener
{
    private ImageView mIvDeleteGroup;// 分组删除按钮

    private TextView mTvGroupName;// 分组名称

    private ImageView mIvArrow;// 展开/收起箭头

    private LinearLayout mLlPlc;// 分组优化器

    /**
     * Time of the last accepted arrow tap, used to ignore taps less than 600 ms apart.
     */
    private long mClickArrow = 0;// 记录箭头的点击时间
    
    private Context mContext;
    
    private OnZxingOrDeleteListener listener;
    
    private int groupNum;//分组号
    
    private LinearLayout llAddPlc;//增加优化器设备按钮
    
    /**
     * Refreshed through post so that it is read after the next layout pass; clearEditModeView also
     * subtracts an estimated 50 dp when the add row is removed.
     */
    private int mLlPlcHeight;//所有优化器控件的累计高度
    
    /**
     * Row cap for the group: the add row is shown only while there are fewer than 30 rows, and it
     * is removed once the 30th item is added.
     */
    private static final int UPPERLIMIT = 30;
    
    /**
     * A separate list holding the same entries that were passed to refreshData, so later adds and
     * removals on listTemp do not change its membership.
     */
    private List<OptimizerFileData.PLCItem> listOriginal;//组装dialog界面原始数据
    
    /**
     * Holds the caller's list itself rather than a copy, so adds, removals and edits made here
     * show up in the caller's list; getOpData returns this same list.
     */
    private List<OptimizerFileData.PLCItem> listTemp;//组装dialog界面对修改后所有优化器数据
    
    /**
     * Filled by the rename dialog's initEdt callback and read when the user confirms.
     */
    EditText etName;

    /**
     * The row being renamed; onModifyResult writes the new name into its dev_name view.
     */
    private View currentEditView;

    OptNameDialog dialog;

    /**
     * Only this constructor sets groupNum; the XML constructors leave it at 0, which is then
     * written into each new item's mID.
     */
    public OptimizerManualItemLayout(Context context, int groupNum)
    {
        super(context);
        mContext = context;
        this.groupNum = groupNum;
        initView();
    }
    
    public OptimizerManualItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initView();
    }
    
    public OptimizerManualItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }
    
    public int getGroupNum()
    {
        return groupNum;
    }

    /**
     * 初始化view
     */
    private void initView()
    {
        // Inflating with this as the root attaches the layout directly to the group view.
        View view = View.inflate(mContext, R.layout.item_optimizer_manual, this);
        // The group delete icon's visibility doubles as the edit-mode flag checked by
        // clearEditModeView and by row taps in onClick.
        mIvDeleteGroup = (ImageView)findViewById(R.id.iv_delete_group);
        mTvGroupName = (TextView)view.findViewById(R.id.tv_group_name);
        mIvArrow = (ImageView)findViewById(R.id.iv_arrow);
        mLlPlc =(LinearLayout)view.findViewById(R.id.ll_plc);
        mIvArrow.setOnClickListener(this);
    }

    /**
     * 数据刷新
     */
    public void refreshData(String groupName, List<OptimizerFileData.PLCItem> listTemp)
    {   
        if(listOriginal == null)
        {
            listOriginal = new ArrayList<>();
        }
        // Refills listOriginal from the argument on every call, so entries from an earlier refresh
        // do not pile up.
        listOriginal.clear();
        listOriginal.addAll(listTemp);
        this.listTemp = listTemp;
        // A selected arrow means the group is expanded; onClick toggles based on this state.
        mIvArrow.setSelected(true);
        if (!TextUtils.isEmpty(groupName))
        {
            mTvGroupName.setText(groupName);
        }
        // With an empty list the existing rows stay, because removeAllViews runs only inside this
        // branch.
        if(this.listTemp != null && this.listTemp.size() > 0)
        {
            mLlPlc.removeAllViews();
            for(int i = 0; i < this.listTemp.size(); i++)
            {
                OptimizerFileData.PLCItem item = this.listTemp.get(i);
                View view = View.inflate(mContext, R.layout.item_plc_data_mode, null);
                ImageView deleteView = (ImageView)view.findViewById(R.id.iv_delete_item);
                View iconTag = view.findViewById(R.id.icon_tag);
                setView(view,item);
                StatusTextUtils.setStatusBackground(iconTag,item, mContext);
                // Tag i is the row's position both in listTemp and among mLlPlc's children;
                // onClick uses it to find the entry and the view.
                deleteView.setTag(i);
                deleteView.setOnClickListener(this);
                RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.ll_item_plc);
                layout.setTag(i);
                layout.setOnClickListener(this);
                mLlPlc.addView(view, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, SolarUtils.dpToPixels(mContext, 105)));
            }
        }
        mLlPlc.post(new Runnable()
        {
            @Override
            public void run()
            {
                mLlPlcHeight = mLlPlc.getHeight();
            }
        });
    }
    
    /**
     * Unlike refreshData, this gives the group a new empty list of its own that is not shared with
     * the caller.
     */
    public void refreshNoData(String groupName)
    {
        if(listOriginal == null)
        {
            listOriginal = new ArrayList<>();
        }
        listOriginal.clear();
        listTemp = new ArrayList<>();
        mIvArrow.setSelected(true);
        if (!TextUtils.isEmpty(groupName))
        {
            mTvGroupName.setText(groupName);
        }
        mLlPlc.removeAllViews();
    }

    private void setView(View view,OptimizerFileData.PLCItem item)
    {
        TextView snView = (TextView)view.findViewById(R.id.sn);
        TextView devNameView = (TextView)view.findViewById(R.id.dev_name);
        TextView idView = (TextView)view.findViewById(R.id.id);
        TextView indexView = (TextView)view.findViewById(R.id.index);
        if (DeviceConfig.isInUsSeries(""))
        {
            idView.setVisibility(View.GONE);
            indexView.setVisibility(View.GONE);
            view.findViewById(R.id.anchor).setVisibility(View.GONE);
        }
        TextView anchorView = (TextView)view.findViewById(R.id.anchor);
        // 65535 marks an item without a position; addItemView and alterItemView store it when the
        // index field is empty, and the row then shows the label with no number (mIndex 3 shows
        // the label followed by 3).
        if (item.mIndex == 65535)
        {
            indexView.setText(""+mContext.getString(R.string.position_at) + "");
        }
        else
        {
            indexView.setText(mContext.getString(R.string.position_at) + item.mIndex);
        }
        snView.setText("SN:" + item.mSN);
        idView.setText(mContext.getString(R.string.zuchuanid_at) + item.mID);
        if (!TextUtils.isEmpty(item.mOptName))
        {
            devNameView.setText(mContext.getString(R.string.devicename) + item.mOptName);
        }
        else
        {
            devNameView.setText(mContext.getString(R.string.devicename));
        }
        // Rows for US-series models also hide the index, group ID and anchor fields.
        if(isAmericanDev())
        {
            indexView.setVisibility(GONE);
            idView.setVisibility(GONE);
            anchorView.setVisibility(GONE);
        }
    }


    /**
     * 进入编辑模式的设置view
     */
    public void setEditModeView()
    {
        mIvDeleteGroup.setVisibility(View.VISIBLE);
        mIvArrow.setSelected(true);
        mLlPlc.setVisibility(View.VISIBLE);
        // Shows the delete icon on every row; the null check lets the loop skip a child that has
        // no delete icon.
        if(mLlPlc.getChildCount() > 0)
        {
            for(int i = 0; i <mLlPlc.getChildCount(); i++)
            {
                ImageView view = (ImageView)mLlPlc.getChildAt(i).findViewById(R.id.iv_delete_item);
                if(view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        // Appends the add row only below the cap; with 30 rows the group is full and no add row is
        // shown.
        if(mLlPlc.getChildCount() < UPPERLIMIT)
        {
            View view = View.inflate(mContext, R.layout.item_plc_add, null);
            llAddPlc = (LinearLayout) view.findViewById(R.id.ll_add_plc);
            llAddPlc.setOnClickListener(this);
            mLlPlc.addView(view);
        }
        mLlPlc.post(new Runnable()
        {
            @Override
            public void run()
            {
                mLlPlcHeight = mLlPlc.getHeight();
            }
        });
    }

    /**
     * 离开编辑模式的刷新view
     */
    public void clearEditModeView()
    {
        // Acts only when edit mode is on, so calling it twice does not remove a data row by
        // mistake.
        if(mIvDeleteGroup.getVisibility() == View.VISIBLE)
        {
            mIvDeleteGroup.setVisibility(View.GONE);
            // The add row exists exactly when listTemp has fewer than 30 items, and it is always
            // the last child, so removing the last child removes the add row.
            if(mLlPlc.getChildCount() > 0 && listTemp.size() < UPPERLIMIT)
            {
                mLlPlc.removeViewAt(mLlPlc.getChildCount() - 1);
                mLlPlcHeight = mLlPlcHeight - SolarUtils.dpToPixels(mContext, 50);
            }
            if(mLlPlc.getChildCount() > 0)
            {
                // Once the add row is gone, every child is a data row and has a delete icon.
                for(int i = 0; i <mLlPlc.getChildCount(); i++)
                {
                    ImageView view = (ImageView)mLlPlc.getChildAt(i).findViewById(R.id.iv_delete_item);
                    view.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.iv_arrow:
                // Taps within 600 ms of the last accepted one are ignored so that the expand and
                // collapse toggle cannot bounce.
                if (System.currentTimeMillis() - mClickArrow < 600) {

                    Logger2.info("OptimizerManualItemLayout", "System.currentTimeMillis() - mClickArrow < 600");
                    break;
                }
                mClickArrow = System.currentTimeMillis();
                if(mIvArrow.isSelected()) {
                    setPlcGroupExpandStatus(false);
                }
                else
                {
                    setPlcGroupExpandStatus(true);
                }

                break;
            case R.id.ll_add_plc:
                // A null item and index -1 make the dialog run in add mode.
                showAddorAlterPlcDialog(null, -1);
                break;
            case R.id.ll_item_plc:
                int index = (int)v.getTag();
                // In edit mode a tap opens the full SN, name and index dialog; otherwise it opens
                // only the rename dialog, and only while the activity is not showing its own
                // delete state.
                if(mIvDeleteGroup.getVisibility() == View.VISIBLE)
                {
                    showAddorAlterPlcDialog(listTemp.get(index), index);
                }
                else {
                    if(!((AddModelActivityNew)mContext).isShowDelete())
                    {
                        currentEditView = v;
                        alterDeviceName(index);
                    }
                }
                break;
            case R.id.iv_delete_item:
                int I = (int)v.getTag();
                if(mLlPlc != null)
                {
                    mLlPlc.removeViewAt(I);
                    // A full group of 30 had no add row; after one row is removed there is room
                    // again, so the add row comes back as the last child (30 rows become 29 rows
                    // plus the add row).
                    if(listTemp.size() == UPPERLIMIT)
                    {
                        View view = View.inflate(mContext, R.layout.item_plc_add, null);
                        llAddPlc = (LinearLayout) view.findViewById(R.id.ll_add_plc);
                        llAddPlc.setOnClickListener(this);
                        mLlPlc.addView(view);
                    }
                    listTemp.remove(I);
                    mLlPlc.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mLlPlcHeight = mLlPlc.getHeight();
                        }
                    });
                    // Lowers by one the tags of the rows after the removed one, stopping before
                    // the last child, which is the add row. For example, removing position 2 from
                    // rows 0–4 gives the old rows 3 and 4 the tags 2 and 3.
                    for(int i = I; i < mLlPlc.getChildCount() - 1; i++)
                    {
                        View view = mLlPlc.getChildAt(i);
                        ImageView deleteView = (ImageView)view.findViewById(R.id.iv_delete_item);
                        RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.ll_item_plc);
                        layout.setTag((int)layout.getTag() - 1);
                        deleteView.setTag((int)deleteView.getTag() - 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onModifyResult(boolean successed, String devName) {

        // A rename result that arrives with no row selected is dropped.
        if (currentEditView == null) {
            return;
        }

        if(successed) {
            TextView textView = (TextView) currentEditView.findViewById(R.id.dev_name);
            textView.setText(mContext.getString(R.string.devicename) + devName);
        }
    }

    public class SpecialCharactersInputFilter implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {

            // The whole inserted chunk is rejected if any character in it falls outside printable
            // ASCII 0x20–0x7E; returning "" drops it, while null keeps the source unchanged. For
            // example, pasting "abé" inserts nothing.
            if (containIlegalCharacter(source.toString()))
            {
                return "";
            }
            return null;
        }

        private boolean containIlegalCharacter(String s)
        {
            char[] chars = s.toCharArray();
            for (char c : chars)
            {
                if (c < 0x20 || c > 0x7E)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 修改设备名称
     */
    private void alterDeviceName(final int postion)
    {
        // Names are limited to printable ASCII and at most 20 characters.
        InputFilter[] filters = {new SpecialCharactersInputFilter(),
                new InputFilter.LengthFilter(20)};
        dialog = new OptNameDialog(mContext, 0, new OptNameDialog.OnLoginLister()
        {
            @Override
            public void initEdt(EditText et)
            {
                etName = et;
            }

            @Override
            public void startLogin()
            {
                // A second length check at confirm time, alongside the 20-character LengthFilter
                // on the field.
                if (etName.getText().toString().length() > 20)
                {
                    Toast.makeText(mContext,getResources().getString(R.string.numberlenth), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null)
                {
                    // The host receives the entry's mAddress, not its position, to identify the
                    // optimizer being renamed.
                    listener.onAlterDeviceName(etName.getText().toString(), listTemp.get(postion).mAddress);
                }
                dialog.dismiss();
            }

            @Override
            public void closeLogin()
            {
            }
        }, filters);
        // The dialog is pre-filled with the entry's current name.
        dialog.setDevName(listTemp.get(postion).mOptName);
        dialog.showIt();
    }

    /**
     * 设置分组展开状态
     */
    private void setPlcGroupExpandStatus(boolean expend)
    {
        // The icon and the selected state change together, so the next arrow tap in onClick
        // toggles the other way.
        if(expend)
        {
            mIvArrow.setSelected(true);
            mLlPlc.setVisibility(View.VISIBLE);
            mIvArrow.setImageResource(R.drawable.list_more);
        }
        else
        {
            mIvArrow.setSelected(false);
            mLlPlc.setVisibility(View.GONE);
            mIvArrow.setImageResource(R.drawable.arrow_up);
        }
    }

    /**
     * A null item means adding a new optimizer; otherwise index is the item's position in listTemp
     * and in mLlPlc.
     */
    private void showAddorAlterPlcDialog(final OptimizerFileData.PLCItem item, final int index)
    {
        InputFilter[] filters = {new SpecialCharactersInputFilter(),
                new InputFilter.LengthFilter(20)};
        DialogUtil.showScanSnDialog(item, mContext, new DialogUtil.ScanSnListener()
        {
            @Override
            public void onScanRequested(EditText snView)
            {
                if(listener != null)
                {
                    listener.onClickScan(snView);
                }
            }

            @Override
            public void onSnConfirmed(String sn, String mOptName, String optIndex, Dialog dialog)
            {

                // An index of "NA" is rejected, and the dialog stays open.
                if(optIndex.equals("NA")){
                    Toast.makeText(mContext,"NA",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Index duplicate check within the group. When editing, an index equal to the
                // item's own current index ends the whole loop and passes. Any other index that
                // matches a row fails. For example, editing an item with index 4 and keeping "4"
                // passes, while entering "7" fails if another row already has index 7.
                if (listTemp != null && listTemp.size() != 0)
                {
                    for (int i = 0; i < listTemp.size(); i++)
                    {
                        if(item != null)
                        {
                            if(optIndex.equals(""+item.mIndex))
                            {
                                break;
                            }
                            if(optIndex.equals(""+listTemp.get(i).mIndex))
                            {
                                Toast.makeText(mContext, R.string.group_index_equal_tips, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        if(optIndex.equals(""+listTemp.get(i).mIndex))
                        {
                            Toast.makeText(mContext, R.string.group_index_equal_tips, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                // A null item adds a row; otherwise the row at index is updated in place.
                if (item == null)
                {
                    addItemView(sn, mOptName, optIndex, dialog);
                }
                else
                {
                    alterItemView(item, index, sn, mOptName, optIndex, dialog);
                }
            }
        }, filters);
    }

    private void addItemView(String mSN, String mOptName, String mIndex,Dialog dialog)
    {
        if(listTemp == null)
        {
            listTemp = new ArrayList<>();
        }
        // An SN already in this group is rejected before the activity checks the other groups.
        if(listTemp.size() > 0)
        {
            for (OptimizerFileData.PLCItem item : listTemp) {
                if (TextUtils.equals(item.mSN, mSN)) {
                    Toast.makeText(mContext, getResources().getString(R.string.group_sn_equal_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        if (judgeSnRepeat(mSN))
        {
            return;
        }

        // The dialog closes only after every check passes, so on an error the user can still
        // correct the input.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }

        OptimizerFileData.PLCItem item = new OptimizerFileData.PLCItem();
        item.mSN = mSN;
        item.mOptName = mOptName;
        // An empty index is stored as 65535, meaning no position.
        if (TextUtils.isEmpty(mIndex))
        {
            item.mIndex = 65535;
        }
        else
        {
            item.mIndex = Integer.parseInt(mIndex);
        }
        // A new item takes this group's number as its mID.
        item.mID = groupNum;
        listTemp.add(item);

        View view = View.inflate(mContext, R.layout.item_plc_data_mode, null);
        ImageView deleteView = (ImageView)view.findViewById(R.id.iv_delete_item);
        View iconTag = view.findViewById(R.id.icon_tag);
        setView(view,item);
        deleteView.setVisibility(View.VISIBLE);
        iconTag.setBackgroundResource(R.drawable.shape_circle_blue);
        // The add row is the last child, so getChildCount() - 1 is the position where the new row
        // is inserted just before it. With 3 rows plus the add row the count is 4, the tag is 3,
        // and the add row moves to position 4.
        deleteView.setTag(mLlPlc.getChildCount() - 1);
        deleteView.setOnClickListener(this);
        RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.ll_item_plc);
        layout.setTag(mLlPlc.getChildCount() - 1);
        layout.setOnClickListener(this);
        mLlPlc.addView(view, mLlPlc.getChildCount() - 1, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, SolarUtils.dpToPixels(mContext, 105)));
        // More than 29 items means the group has reached 30, so the add row, still the last child,
        // is removed.
        if(listTemp.size() > 29)
        {
            mLlPlc.removeViewAt(mLlPlc.getChildCount() - 1);
        }
        mLlPlc.post(new Runnable()
        {
            @Override
            public void run()
            {
                mLlPlcHeight = mLlPlc.getHeight();
            }
        });
    }

    private void alterItemView(OptimizerFileData.PLCItem item, int index, String mSN, String mOptName, String mIndex,Dialog dialog)
    {
        // The duplicate checks skip position index so that the edited entry does not conflict with
        // itself.
        if (listTemp != null && listTemp.size() != 0)
        {
            for (int j = 0; j < listTemp.size(); j++)
            {
                if(!TextUtils.isEmpty(mIndex) && listTemp.get(j).mIndex == Integer.parseInt(mIndex) && j != index)
                {
                    Toast.makeText(mContext, getResources().getString(R.string.group_index_equal_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.equals(listTemp.get(j).mSN, mSN) && j != index)
                {
                    Toast.makeText(mContext, getResources().getString(R.string.group_sn_equal_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (judgeSnRepeat(mSN))
            {
                return;
            }
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            // The existing entry is changed in place, so the caller's shared list sees the new
            // values.
            OptimizerFileData.PLCItem plcItem = listTemp.get(index);
            plcItem.mSN = mSN;
            plcItem.mOptName = mOptName;

            if (TextUtils.isEmpty(mIndex))
            {
                plcItem.mIndex = 65535;
            }
            else
            {
                plcItem.mIndex = Integer.parseInt(mIndex);
            }
            plcItem.mID = groupNum;
            // Data rows come before the add row, so the child at index is this entry's row.
            View view = mLlPlc.getChildAt(index);
            setView(view,plcItem);
        }
    }


    /**
     * 判断sn是否重复
     */
    private boolean judgeSnRepeat(String optimId)
    {
        // Asks the host activity for the entries of the other groups; mContext must be an
        // AddModelActivityNew, otherwise the cast throws.
        List<OptimizerFileData.PLCItem> list =((AddModelActivityNew)mContext).getOtherGroupOptimizerTemp(groupNum);
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                if (TextUtils.equals(list.get(i).mSN, optimId))
                {
                    Toast.makeText(mContext, getResources().getString(R.string.group_sn_equal_tips), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live list, which may be the caller's own list from refreshData.
     */
    public List<OptimizerFileData.PLCItem> getOpData()
    {
        return listTemp;
    }
    
    
    public interface OnZxingOrDeleteListener
    {
        void onDeteleGroup();
        
        void onClickScan(EditText sb);
        
        /**
         * addr is the optimizer's mAddress taken from the list entry.
         */
        void onAlterDeviceName(String deviceName,int addr);
    }
    
    /**
     * 添加点击事件监听接口
     */
    public void addOnZxingOrDeleteListener(OnZxingOrDeleteListener listener)
    {
        this.listener = listener;
    }

    /**
     * 获取组件子项个数
     */
    public int getItemCount()
    {
        // The count includes the add row whenever it is shown.
        return mLlPlc.getChildCount();
    }

    /**
     * 美规机型
     */
    private boolean isAmericanDev()
    {
        // US series is decided from the current model name; an empty name counts as not US.
        String name = DeviceConfig.getCurrentModelName();
        return !TextUtils.isEmpty(name) && DeviceConfig.isInUsSeries(name);
    }
}

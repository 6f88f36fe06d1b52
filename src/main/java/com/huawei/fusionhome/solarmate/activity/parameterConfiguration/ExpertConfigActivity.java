/*
 * Expert-mode parameter page. It first reads group 1000, keeps the entries with access 0 as a menu
 * in a collapsible GridView, and loads the first group's items through getSigList. Tapping a menu
 * entry resets the connection, re-registers listeners, highlights the entry and loads that group;
 * taps less than 500 ms apart are ignored. The arrow icon animates the menu height between 0 and
 * its measured height. A grid code returned by another activity is written into the first row's
 * item after confirmation, and back or the left header text asks before finishing with RESULT_OK.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.property.ParameterItem;
import com.huawei.diagnose.signal.SignalListener;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.CustomPopupWindow;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ModbusHelper;
import com.huawei.util.log.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * 专家模式参数设置
 */
public class ExpertConfigActivity extends ConfigDataBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Group id whose read returns the menu groups themselves; it is read once in onCreate.
     */
    private final int TOP_GROUP_ID = 1000;
    private GridView menuView;
    /**
     * -1 until the first close records the menu's on-screen height; animateOpen uses this value as
     * its target height.
     */
    private int mHiddenViewMeasuredHeight = -1;
    private ImageView mIv;
    private List<ParameterItem> mGroupList = new ArrayList<ParameterItem>();
    /**
     * Index into mGroupList of the group on screen; the adapter uses it for highlighting and
     * getCurrentSigList for reloads.
     */
    private int mCurrentGroupIndex = 0;

    private TextView tvHeadLeft;
    private TextView tvHeadMid;
    private TextView tvHeadRight;
    private ScrollView scrollView;

    private static final int CUSTOMIZE_ID_TEMP_MARK_ID = 67003;
    /**
     * Static, so it is shared across instances; it is reset to SIG_ID_ZIDINGYI_MAX on create and
     * after each group load.
     */
    public static int TEMP_MARK = 0;

    /**
     * Time of the last accepted menu tap in milliseconds, used to debounce onItemClick.
     */
    long clickTime = 0;

    public static final int SIG_ID_ZIDINGYI_MAX = 4;

    @Override
    public void getCurrentSigList() {

        // Reloads the group at mCurrentGroupIndex, so a refresh keeps the user on the group last
        // picked.
        getSigList(mGroupList.get(mCurrentGroupIndex).getPropertyId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.info(TAG, "进入专家模式onCreate --" + System.currentTimeMillis());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expert_config_menu);

        menuView = (GridView) findViewById(R.id.gv_expert_menu);
        menuView.setOnItemClickListener(this);

        mIv = (ImageView) findViewById(R.id.iv_pull_menu);
        mIv.setOnClickListener(this);
        mLinearLayout = (LinearLayout) findViewById(R.id.child_grid);

        // Filled before any read, so onSetSigs already finds the model code and mark values when
        // the first group arrives.
        initCustomizeValueList();
        //请求组信息
        showProgressDialog();
        ModbusHelper.readRegister(TOP_GROUP_ID,
                new SignalListener(SolarApplication.getInstance().getHandler()) {
                    @Override
                    public void onBaseSigs(List<ParameterItem> signals) {
                        for (int i = 0; i < signals.size(); i++) {
                            ParameterItem infoItem = signals.get(i);
                            // Only entries with access 0 become groups, so menu positions match
                            // mGroupList indices, not the order of the read.
                            if (infoItem.getAccess() == 0) {
                                mGroupList.add(infoItem);
                            }
                        }

                        // Set before the empty check, so an empty group list still gets an empty
                        // adapter.
                        menuView.setAdapter(new GroupMenuAdapter());
                        if (mGroupList.size() == 0) {
                            Logger2.info(TAG, "no group.");
                            return;
                        }

                        //请求第一个组的数据
                        getSigList(mGroupList.get(0).getPropertyId());
                    }

                    @Override
                    public void onSetSigs(List<ParameterItem> signals) {

                    }


                });


        // scrollView, used later by onItemClick and specialDeal, is looked up here, after the
        // group read has been started.
        initViews();
    }

    private void initHead() {
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setTextColor(getResources().getColor(R.color.red));
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadMid.setText(R.string.expert_mode_settings);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setVisibility(View.GONE);
        tvHeadRight.setText("");
        tvHeadRight.setTextColor(getResources().getColor(R.color.red));
        tvHeadRight.setOnClickListener(this);

    }

    private void initViews() {
        Logger2.info(TAG, "进入专家模式initViews --" + System.currentTimeMillis());
        initHead();
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        Logger2.info(TAG, "完成专家模式initViews --" + System.currentTimeMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.info(TAG, "onActivityResult requestCode" + requestCode);
        // A cancelled result, or one with no data, is ignored.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }

        try {
            // Expects a serialized StationInfo under "powerGridCode"; the try block logs a failed
            // cast or lookup instead of crashing.
            final StationInfo station = (StationInfo) data.getSerializableExtra("powerGridCode");
            if (station == null) {
                Toast.makeText(context, R.string.not_valid_power_grid, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the confirm listener is given, so the grid code is sent only after the user
            // confirms.
            DialogUtil.createTwoButtonDialog(context, "", getString(R.string.if_change_power_grid), "", "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendGridCode(station);
                }
            });
        } catch (Exception e) {
            Logger2.logException(TAG, "onActivityResult", e);
        }


    }

    private void sendGridCode(StationInfo station) {
        // Writes into the first row of the current group: its item takes the station type as a
        // string, e.g. type 5 becomes "5", and is written through that row.
        ExpertConfigItem configItem = (ExpertConfigItem) mLinearLayout.getChildAt(0);
        List<ParameterItem> para = new ArrayList<ParameterItem>();
        ParameterItem item = configItem.getSignal();
        item.setFromString(String.valueOf(station.getType()));
        para.add(item);
        configItem.settingValue(para);
    }

    @Override
    protected void onResume() {
        Logger2.info(TAG, "Enter the ExpertConfigActivity Interface --OnResume:" + System.currentTimeMillis());
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Logger2.info(TAG, "onBackPressed");
        showExitDialog();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_pull_menu) {
            // INVISIBLE, not GONE, marks the closed state, matching what animateClose sets when
            // its animation ends.
            if (menuView.getVisibility() == View.INVISIBLE) {
                animateOpen(menuView);
            } else {
                animateClose(menuView);
            }
        } else if (id == R.id.tv_head_left) {
            showExitDialog();
        } else {
            Logger2.info(TAG, "onClick");
        }
    }

    private void showExitDialog() {
        DialogUtil.createTwoButtonDialog(ExpertConfigActivity.this,
                getString(R.string.tip_title),
                getString(R.string.now_setting_expert),
                getString(R.string.quit),
                getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Leaving always returns RESULT_OK with an empty intent.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    private void animateOpen(View view) {
        mIv.setImageResource(R.drawable.im_roll_back);
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = createDropAnimator(view, 0, mHiddenViewMeasuredHeight);
        animator.start();
    }

    private void animateClose(final View view) {
        mIv.setImageResource(R.drawable.im_expand_all);
        // Measured only once, on the first close, while the menu is still at full height; later
        // opens reuse that value.
        if (mHiddenViewMeasuredHeight == -1) {
            mHiddenViewMeasuredHeight = view.getHeight();
        }
        ValueAnimator animator = createDropAnimator(view, mHiddenViewMeasuredHeight, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden only once the height reaches 0, so the shrink stays visible; this
                // INVISIBLE state is what onClick tests.
                view.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }

    /**
     * Sets the layout height on every frame, e.g. 0 up to 300 pixels on open, so content below
     * moves as the menu grows or shrinks.
     */
    private ValueAnimator createDropAnimator(final View v, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator arg0) {
                int value = (Integer) arg0.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A second tap within 500 ms, e.g. at 1200 ms after one at 1000 ms, is dropped; clickTime
        // moves only for taps that pass.
        if (System.currentTimeMillis() - clickTime < 500) {
            Logger2.info(TAG, "System.currentTimeMillis() - time < 500 return");
            return;
        }
        clickTime = System.currentTimeMillis();

        ConnectServiceUtil.disconnect();
        mUtils.reListener();

        ((GroupMenuAdapter) parent.getAdapter()).notifyDataSetChanged();

        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }

        // 判断点击的位置所对应的值与数组的数量大小
        if (position >= mGroupList.size()) {
            Logger2.debug(TAG, "onItemClick position error." + position + ". " + mGroupList.size());
            return;
        }

        // Stored before the read, so getCurrentSigList and the adapter follow the tapped group.
        mCurrentGroupIndex = position;
        int currentGroupID = mGroupList.get(mCurrentGroupIndex).getPropertyId();
        Logger2.info(TAG, "onItemClick position:" + position + ",groupId:" + currentGroupID);
        showProgressDialog();
        // The previous group's rows go at once, so they are not shown while the new read is
        // pending.
        mLinearLayout.removeAllViews();
        getSigList(currentGroupID);
    }

    private void initCustomizeValueList() {
        // 67001 carries the device model code and 67003 the value of SIG_ID_ZIDINGYI_MAX, 4;
        // onSetSigs writes these into items with those ids.
        customizeValueList.put(CUSTOMIZE_ID_MODEL_ID, String.valueOf(DeviceConfig.getModelCode()));
        customizeValueList.put(CUSTOMIZE_ID_TEMP_MARK_ID, String.valueOf(SIG_ID_ZIDINGYI_MAX));
        setTempMark(SIG_ID_ZIDINGYI_MAX);
    }

    @Override
    public void specialDeal(List<ParameterItem> sigs) {
        // CustomPopupWindow.pullButtom requests one scroll to the bottom. The scroll is posted so
        // it runs after this callback has added the rows, and the flag is cleared so later loads
        // are not scrolled.
        if (CustomPopupWindow.pullButtom) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    //设置ScrollView总是滚动到底端
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    CustomPopupWindow.setPullButtom(false);
                }
            });


        }
        // Reset after every load, so a change to the mark made while a group is shown lasts only
        // until the next load.
        customizeValueList.put(CUSTOMIZE_ID_TEMP_MARK_ID, String.valueOf(SIG_ID_ZIDINGYI_MAX));
        setTempMark(SIG_ID_ZIDINGYI_MAX);
    }

    public static void setTempMark(int temp) {
        TEMP_MARK = temp;
    }

    // 自定义组菜单适配器
    class GroupMenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mGroupList.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each binding below sets both color and background; a recycled
            // row never keeps an old highlight.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_expert_config_menu, null);
            }

            TextView nameText = (TextView) convertView.findViewById(R.id.name);
            // Only the entry at mCurrentGroupIndex gets the pressed style; notifyDataSetChanged in
            // onItemClick redraws the grid.
            if (position == mCurrentGroupIndex) {
                nameText.setTextColor(Color.parseColor("#c90002"));
                nameText.setBackgroundResource(R.drawable.bg_expert_menu_pressed);
            } else {
                nameText.setTextColor(Color.parseColor("#999999"));
                nameText.setBackgroundResource(R.drawable.bg_expert_menu_normal);
            }

            nameText.setText(mGroupList.get(position).getLabel());
            return convertView;
        }
    }

}

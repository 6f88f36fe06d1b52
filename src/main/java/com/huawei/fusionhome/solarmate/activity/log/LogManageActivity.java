/*
 * The inverter and phone pages are added to mFragments in that order, so pager position 0 is the
 * inverter page, and currentItem mirrors the selected position. onCreate must store the intent
 * before initView reads its type extra, and fill mFragments in initData before initPager binds the
 * adapter. Selection state is split: editAble and isSelectedAll follow the select-all box, and
 * isOneC gates sharing. The inverter fragment is driven through onTitleRightClick, deleteFiles and
 * shareFiles, while setiocon, handlerRightClick and setIsOneC let outside code update this state.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a pager of the inverter log fragment and the phone log fragment, plus the title bar and
 * bottom actions. Delete, share and select-all are passed to the inverter fragment only while
 * currentItem is 0.
 */
public class LogManageActivity extends MateBaseActivity implements View.OnClickListener {
    private List<Fragment> mFragments = new ArrayList<>();
    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;
    private LogForInverterFragment logForInverterFragment;
    private RelativeLayout rlUnitInverter;
    private TextView tvUnitInverter;

    private RelativeLayout rlUnitApp;
    private TextView tvUnitApp;

    /**
     * Starts at 0 to match the initial inverter page. It changes only in onPageSelected.
     */
    private int currentItem;
    /**
     * One drawable is shared by both tabs and moved to whichever tab is selected.
     */
    private GradientDrawable mDrawable;

    TextView tvTitleCenter;//标题名称
    private TextView tvTitleRight = null;//标题右侧名称
    private ImageView ivAllSelected = null;//全选按钮

    //底部区域菜单
    LinearLayout llFileAction;
    TextView tvFileDelete;
    TextView tvFileShare;
    ImageView ivArrow;


    boolean editAble = false;
    private boolean isSelectedAll = false;//是否全选标志
    private Intent intent = null;
    /**
     * The share button goes on only while this is true; otherwise it shows a "please check log"
     * toast.
     */
    private boolean isOneC = false;

    /**
     * Set true only by a share button click and reset at the start of every onClick, so
     * isSharepressed reports whether the last click handled here was share.
     */
    private boolean sharepressed = false;


    @Override
    protected boolean isListenerOutnet() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_log_manage_new);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        intent = getIntent();
        initView();
        initData();
        initPager();
        Logger2.flushRecentLogs();
        // Highlights the inverter tab to match pager position 0 on first display.
        selectUnit(R.id.rlyt_log_inverter);
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.vp);
        rlUnitInverter = (RelativeLayout) findViewById(R.id.rlyt_log_inverter);
        rlUnitInverter.setOnClickListener(this);
        tvUnitInverter = (TextView) findViewById(R.id.unit_inverter);
        rlUnitApp = (RelativeLayout) findViewById(R.id.rlyt_log_phone);
        rlUnitApp.setOnClickListener(this);
        tvUnitApp = (TextView) findViewById(R.id.unit_app);


        tvTitleRight = (TextView) findViewById(R.id.right_text);
        String type = null;


        try {
            type = intent.getStringExtra("type");
        } catch (Exception e) {
            Logger2.debug(TAG, "getStringExtra failed.");
        }

        // The download entry is made visible only when the caller passes type "ToolsFragment". The
        // click listener is attached either way.
        if (type != null && TextUtils.equals("ToolsFragment", type)) {
            tvTitleRight.setVisibility(View.VISIBLE);
            tvTitleRight.setText(R.string.download);
        }

        tvTitleRight.setOnClickListener(this);

        tvTitleCenter = (TextView) findViewById(R.id.center_text);
        tvTitleCenter.setText(R.string.exist_logs);
        llFileAction = (LinearLayout) findViewById(R.id.ll_file_action);
        llFileAction.setOnClickListener(this);
        tvFileDelete = (TextView) findViewById(R.id.tv_file_delete);
        tvFileDelete.setOnClickListener(this);
        tvFileShare = (TextView) findViewById(R.id.tv_file_share);
        tvFileShare.setOnClickListener(this);
        tvFileShare.setText(getString(R.string.share));
        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
        ivArrow.setOnClickListener(this);

        ivAllSelected = (ImageView) findViewById(R.id.sel_all_image);
        ivAllSelected.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Resets the select-all box to unchecked. The action bar is hidden for 0, shown for any
     * positive count, and left as it is for a negative value. For example, 3 shows it and 0 hides
     * it.
     */
    public void setiocon(int num) {
        ivAllSelected.setBackgroundResource(R.drawable.check_box_normal);
        isSelectedAll = false;
        if (num == 0) {
            llFileAction.setVisibility(View.GONE);
        }

        if (num > 0) {
            llFileAction.setVisibility(View.VISIBLE);
        }

    }


    private void initPager() {

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // The page count follows mFragments, which initData fills with the two fragments.
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

        };

        mViewPager.setAdapter(mAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any page change drops edit mode here and shows the back arrow.
                editAble = false;
                ivArrow.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0:
                        selectUnit(R.id.rlyt_log_inverter);
                        currentItem = 0;
                        break;

                    case 1:
                        selectUnit(R.id.rlyt_log_phone);
                        currentItem = 1;
                        // Passes false to the inverter fragment so it leaves edit mode when the
                        // phone page is selected.
                        logForInverterFragment.onTitleRightClick(editAble);
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super runs first and finishes the activity. backToHome follows only when DeviceConfig
        // reports not enabled.
        if (!DeviceConfig.isEnabled()) {
            backToHome();
        }
    }

    private void initData() {
        logForInverterFragment = new LogForInverterFragment();
        mFragments.add(logForInverterFragment);
        mFragments.add(new LogForPhoneFragment());

    }

    /**
     * Styles the two tabs as a segmented control: the selected tab gets the blue rounded drawable
     * and white text, and the other gets no background and blue text.
     */
    private void selectUnit(int id) {

        // Built once on first call. The 1 dp stroke and the fill use the same color.
        if (mDrawable == null) {
            int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, getResources().getDisplayMetrics());

            mDrawable = new GradientDrawable();
            mDrawable.setStroke(strokeWidth, Color.parseColor("#1e88e5"));
            mDrawable.setColor(Color.parseColor("#1e88e5"));
        }

        // 5 dp in pixels for the current display; at density 2.0 this is 10 px.
        int radioCorner = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, getResources().getDisplayMetrics());
        if (id == R.id.rlyt_log_inverter) {
            // setCornerRadii takes x,y pairs for top-left, top-right, bottom-right and
            // bottom-left. The inverter tab rounds only its left corners.
            mDrawable.setCornerRadii(new float[]{radioCorner, radioCorner, 0, 0, 0, 0,
                    radioCorner, radioCorner});
            rlUnitInverter.setBackground(mDrawable);
            rlUnitApp.setBackground(null);

            tvUnitInverter
                    .setTextColor(getResources().getColor(
                            R.color.common_white));
            tvUnitApp.setTextColor(Color.parseColor("#1e88e5"));

        } else if (id == R.id.rlyt_log_phone) {
            // The phone tab rounds only its right corners, the right end of the control.
            mDrawable.setCornerRadii(new float[]{0, 0, radioCorner, radioCorner, radioCorner,
                    radioCorner, 0, 0});
            rlUnitInverter.setBackground(null);
            rlUnitApp.setBackground(mDrawable);

            tvUnitInverter.setTextColor(Color.parseColor("#1e88e5"));
            tvUnitApp
                    .setTextColor(getResources().getColor(
                            R.color.common_white));

        }
    }

    /**
     * Syncs the select-all box and isSelectedAll with the given state and stores isOneC, which the
     * share button checks.
     */
    protected void handlerRightClick(boolean isSelected, boolean isOneC) {
        if (isSelected) {
            ivAllSelected.setBackgroundResource(R.drawable.check_box_select);
            isSelectedAll = true;
        } else {
            ivAllSelected.setBackgroundResource(R.drawable.check_box_normal);
            isSelectedAll = false;
        }
        this.isOneC = isOneC;
    }

    public boolean isSharepressed() {
        return sharepressed;
    }

    @Override
    public void onClick(View v) {

        sharepressed = false;

        int id = v.getId();
        if (id == R.id.rlyt_log_inverter) {
                // When the page actually changes, setCurrentItem triggers onPageSelected, which
                // also updates currentItem and resets edit mode.
                mViewPager.setCurrentItem(0);
                selectUnit(v.getId());

        } else if (id == R.id.rlyt_log_phone) {
                mViewPager.setCurrentItem(1);
                selectUnit(v.getId());

        } else if (id == R.id.right_text) {
            Intent intent = new Intent(this, LogActionNewActivity.class);
            intent.putExtra("type", "LogManageActivity");
            startActivity(intent);

        } else if (id == R.id.iv_arrow) {
            finish();

        } else if (id == R.id.tv_file_delete) {
            // Delete and share are forwarded only on the inverter page; on the phone page these
            // buttons do nothing.
            if (currentItem == 0) {
                logForInverterFragment.deleteFiles();
            }

        } else if (id == R.id.tv_file_share) {
            sharepressed = true;
            if (isOneC) {
                // With access_type 1, a confirmation dialog comes first. Its middle button opens
                // the Wi-Fi settings, and any other button goes on to share.
                if (PreferencesUtils.getInstance().getInt("access_type") == 1) {
                    DialogUtil.createNetworkSettingsDialog(this,
                            getString(R.string.tip_title),
                            getString(R.string.fh_send_mail_charge_confirm),
                            "",
                            "",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (v.getId() == R.id.btn_pos_middle) {
                                        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                    } else {
                                        if (currentItem == 0) {
                                            logForInverterFragment.shareFiles();
                                        }
                                    }
                                }
                            }, true);
                } else {
                    if (currentItem == 0) {
                        logForInverterFragment.shareFiles();
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.please_check_log), Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.sel_all_image) {
            // With an empty list, select-all cannot turn on. It only clears an existing select-all
            // state and shows the "no_choose_any" toast. A null adapter falls through to the
            // toggle branch below.
            if (logForInverterFragment.getogManageAdapter() != null && logForInverterFragment.getogManageAdapter().getCount() == 0) {
                if (isSelectedAll)//当前为全选状态
                {
                    editAble = false;
                    isOneC = false;
                    ivAllSelected.setBackgroundResource(R.drawable.check_box_normal);
                    isSelectedAll = false;
                }
                Toast.makeText(LogManageActivity.this, getString(R.string.no_choose_any), Toast.LENGTH_SHORT).show();
            } else {
                if (isSelectedAll)//当前为全选状态
                {
                    editAble = false;
                    isOneC = false;
                    handleRightClick();
                    ivAllSelected.setBackgroundResource(R.drawable.check_box_normal);
                    isSelectedAll = false;
                } else {
                    // Turning select-all on sets editAble and isOneC before handleRightClick, so
                    // the fragment gets true and sharing is allowed.
                    editAble = true;
                    isOneC = true;
                    handleRightClick();
                    ivAllSelected.setBackgroundResource(R.drawable.check_box_select);
                    isSelectedAll = true;
                }
            }
        }
    }

    public ViewPager getmViewPager() {
        return mViewPager;
    }


    /**
     * Sends the current editAble value to the inverter fragment, but only while the inverter page
     * is showing.
     */
    private void handleRightClick() {

        if (currentItem == 0) {
            logForInverterFragment.onTitleRightClick(editAble);
        }

    }

    /**
     * Reports the edit mode last set by select-all or a page change.
     */
    public boolean isEditAble() {
        return editAble;
    }

    public void setIsOneC(boolean isOneC) {
        this.isOneC = isOneC;
    }
}

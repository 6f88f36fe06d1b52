/*
 * Shows grid-connection point parameters in two tabs, a power group and a no-power group, each
 * loaded through the inherited getSigList with its group constant. Intent extras decide which tabs
 * are visible and which starts selected, and the power tab wins when both extras are set. The
 * expand/collapse row stores "1" or "0" under key 67002 in the inherited customizeValueList and
 * then reloads the selected tab. Switching tabs resets the row to collapsed. specialDeal takes a
 * parameter list, hides the expand row when the list is short, and shows a tip when the
 * closed-loop controller property is present.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.property.ParameterItem;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.parameterConfiguration.ConfigDataBaseActivity;

import java.util.List;

/**
 * 描述：并网点控制界面
 *
 */

public class WebSiteControlNewActivity extends ConfigDataBaseActivity implements View.OnClickListener {

    /**
     * Group ids passed to getSigList for the power and no-power tabs.
     */
    public static final int WEB_SITE_POWER = 65547;

    public static final int WEB_SITE_NO_POWER = 65548;

    /**
     * Property id whose presence in a list passed to specialDeal makes the tip visible.
     */
    public static final int CLOSED_LOOP_CONTROLLER = 47483;

    private LinearLayout pullLy;

    /**
     * Copied from intent extras; they decide which tabs are shown and which starts selected.
     */
    private boolean isPower;

    private boolean isNoPower;

    //自定义
    private String customizeIdShow = "1";
    /**
     * Values stored under key 67002: customizeIdShow for expanded, customizeIdNotShow for
     * collapsed.
     */
    private String customizeIdNotShow = "0";

    private ImageView mIvPull;

    private TextView mTvPull;

    private TextView tvTip;

    private TextView websitePower;

    private TextView websiteNoPower;

    private TextView tvHeadMid;

    private TextView tvHeadLeft;

    private TextView tvHeadRight;


    @Override
    public void getCurrentSigList() {
        // Reloads whichever tab is selected. If neither tab is selected, as with both extras
        // false, it falls back to the no-power group.
        if (websitePower.isSelected()) {
            getSigList(WEB_SITE_POWER);
        } else {
            getSigList(WEB_SITE_NO_POWER);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Logger2.info(TAG, "onCreate --" + System.currentTimeMillis());
        super.onCreate(bundle);
        setContentView(R.layout.activity_website_control_new);
        mLinearLayout = (LinearLayout) findViewById(R.id.child_grid);
        // Runs before initViews, so the collapsed value is already in place when initViews
        // triggers the first load.
        initCustomizeValueList();
        showProgressDialog();
        initViews();
    }

    /**
     * 方法描述：初始化头部
     */
    private void initHead() {
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setTextColor(getResources().getColor(R.color.red));
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadMid.setText(R.string.networksitecontrol);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setVisibility(View.GONE);
        tvHeadRight.setText("");
        tvHeadRight.setTextColor(getResources().getColor(R.color.red));
        tvHeadRight.setOnClickListener(this);
    }

    private void initViews() {
        Logger2.info(TAG, "Enter the grid mode initViews --" + System.currentTimeMillis());

        initHead();
        websitePower = (TextView) findViewById(R.id.website_power);
        websitePower.setOnClickListener(this);
        websiteNoPower = (TextView) findViewById(R.id.website_no_power);
        websiteNoPower.setOnClickListener(this);

        mIvPull = (ImageView) findViewById(R.id.iv_pull_Extra);
        mTvPull = (TextView) findViewById(R.id.tv_pull_Extra);
        pullLy = (LinearLayout) findViewById(R.id.pull_ly);
        pullLy.setOnClickListener(this);
        tvTip = (TextView) findViewById(R.id.tv_tip);

        if (getIntent() != null) {
            try {
                isPower = getIntent().getBooleanExtra("isPower", false);
            } catch (Exception e) {
                isPower = false;
                Logger2.logException(TAG, "getBooleanExtra Exception isPower", e);
            }
            try {
                isNoPower = getIntent().getBooleanExtra("isNoPower", false);
            } catch (Exception e) {
                isNoPower = false;
                Logger2.logException(TAG, "getBooleanExtra Exception isNoPower", e);
            }
            // With both extras true, the power tab is selected and loaded and the no-power tab is
            // only made visible. With both false, neither tab shows and nothing is loaded here.
            if(isPower){
                websitePower.setVisibility(View.VISIBLE);
                websitePower.setSelected(true);
                getSigList(WEB_SITE_POWER);
            }

            if(isNoPower){
                websiteNoPower.setVisibility(View.VISIBLE);
            }

            if(isNoPower && !isPower ){
                websiteNoPower.setSelected(true);
                getSigList(WEB_SITE_NO_POWER);
            }
        }

        Logger2.info(TAG, "Enter the grid mode initViews --" + System.currentTimeMillis());
    }

    @Override
    protected void onResume() {
        Logger2.info(TAG, "onResume --" + System.currentTimeMillis());
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Logger2.info(TAG, "onBackPressed");
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_head_left) {
            finish();

        } else if (id == R.id.website_power) {
            setExpandType();
            getSigList(WEB_SITE_POWER);
            websitePower.setSelected(true);
            websiteNoPower.setSelected(false);

        } else if (id == R.id.website_no_power) {
            setExpandType();
            getSigList(WEB_SITE_NO_POWER);
            websitePower.setSelected(false);
            websiteNoPower.setSelected(true);

        } else if (id == R.id.pull_ly) {
            showProgressDialog();
            // The label text holds the toggle state: showing "expand" means the list is collapsed,
            // so this tap expands it.
            if (getResources().getString(R.string.expand).equals(mTvPull.getText().toString())) {
                mIvPull.setImageResource(R.drawable.extra_roll_back);

                mTvPull.setText(R.string.pack_up);

                customizeValueList.put(67002, customizeIdShow);

            } else {
                mIvPull.setImageResource(R.drawable.extra_expand_all);

                mTvPull.setText(R.string.expand);

                customizeValueList.put(67002, customizeIdNotShow);
            }
            // Reloads the selected tab with the new 67002 value.
            if (websitePower.isSelected()) {
                getSigList(WEB_SITE_POWER);
            } else {
                getSigList(WEB_SITE_NO_POWER);
            }
        } else {
            Logger2.info(TAG, "onClick");
        }
    }

    /**
     * 方法描述：切换后重置展开状态
     */
    private void setExpandType() {
        showProgressDialog();
        mIvPull.setImageResource(R.drawable.extra_expand_all);
        mTvPull.setText(R.string.expand);
        // The collapsed value is stored before the caller's getSigList, so a newly chosen tab
        // always loads collapsed.
        customizeValueList.put(67002, customizeIdNotShow);
    }

    private void initCustomizeValueList() {
        customizeValueList.put(67002, customizeIdNotShow);
    }

    @Override
    public void specialDeal(List<ParameterItem> list) {
        if (pullLy != null) {
            // A list of one item or none has nothing to expand, so the row is hidden.
            if (list.size() <= 1) {
                pullLy.setVisibility(View.GONE);
            } else {
                pullLy.setVisibility(View.VISIBLE);
            }
        }
        boolean isVisible;
        // Each non-matching item hides the tip, and the first match shows it and stops. The tip
        // therefore ends visible exactly when the list contains CLOSED_LOOP_CONTROLLER. An empty
        // list skips the loop and leaves the tip as it was.
        for (int i = 0; i < list.size(); i++) {
            if (WebSiteControlNewActivity.CLOSED_LOOP_CONTROLLER == list.get(i).getPropertyId()) {
                isVisible = true;
            } else {
                isVisible = false;
            }
            if (isVisible) {
                tvTip.setVisibility(View.VISIBLE);
                break;
            } else {
                tvTip.setVisibility(View.GONE);
            }
        }
    }

}

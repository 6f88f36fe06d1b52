/*
 * Hosts a step-by-step setup wizard whose pages are four OneKeyBaseFragment instances, all created
 * once and swapped into one container. initStepsList picks the ordered step ids for the device's
 * layout. mIndex walks positions in that list, mCurrent holds the step id at that position, and
 * mLastIndex keeps the previous position to choose the slide direction. Moving forward is not
 * immediate: the current fragment is asked to write its registers, and the step changes only when
 * it calls back. Each switch redraws the top step indicator and the bottom buttons from mCurrent.
 * The last step sends the user back to the operating table.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivityNew;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ConfigCompleteFragment;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ConfigParamFragment;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.DeviceListFragment;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ManagementConfigFragment;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.OneKeyBaseFragment;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.QuitDialogHelper;

import java.util.ArrayList;

public class OneKeyStartSettingActivity extends MateBaseActivity implements View.OnClickListener {

    public static final String TAG = "OneKeyStartSettingActivity";
    /**
     * Step ids. They are the values stored in mStepsList, the cases in getFragment, and the states
     * the indicator methods draw.
     */
    final int INDEX_CONFIG = 0;
    final int INDEX_DEVICE = 1;
    final int INDEX_MANAGER = 2;
    final int INDEX_STORE = 3;
    private TextView tv_bottomLeft;
    private TextView tv_bottomRight;
    private ImageView iv_backImge;
    private OneKeyBaseFragment mCurrentFragment;
    private ConfigParamFragment mConfigParamFragment;
    private DeviceListFragment mDeviceListFragment;
    private ManagementConfigFragment mManagementConfigFragment;
    private ConfigCompleteFragment mConfigCompleteFragment;
    /**
     * Step id of the page on screen. It is kept equal to mStepsList.get(mIndex) by every
     * navigation path, and the update methods read it.
     */
    private int mCurrent = 0;
    private int mIndex = 0;
    /**
     * Position before the last move. doSwitch compares it with the new step id to choose the
     * animation direction.
     */
    private int mLastIndex = 0;
    private ArrayList<Integer> mStepsList = new ArrayList<>();
    /**
     * Recorded when leaving the management step. It decides whether the third indicator icon shows
     * success or failure on the last step.
     */
    private boolean mIsConnectionSuccess;
    /**
     * Stays null unless the management step was left with connection type 0 and a successful
     * connection.
     */
    private String mSSID = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info(TAG, "onCreate ");
        setContentView(R.layout.onekey_start_layout);
        initView();
        // Must run before switchFragment, which is called with mCurrent 0: the initial indicator
        // and buttons are drawn for the first step.
        initStepsList();
        switchFragment(mCurrent);
    }

    private void initView() {
        mConfigParamFragment = new ConfigParamFragment();
        mDeviceListFragment = new DeviceListFragment();
        mManagementConfigFragment = new ManagementConfigFragment();
        mConfigCompleteFragment = new ConfigCompleteFragment();
        mCurrentFragment = mConfigParamFragment;

        tv_bottomLeft = (TextView) findViewById(R.id.tv_bottm_left);
        tv_bottomLeft.setText(R.string.last_step);
        tv_bottomLeft.setOnClickListener(this);
        tv_bottomRight = (TextView) findViewById(R.id.tv_bottom_right);
        tv_bottomRight.setOnClickListener(this);

        iv_backImge = (ImageView) findViewById(R.id.im_back_left);
        iv_backImge.setOnClickListener(this);
    }

    private void initStepsList() {
        mStepsList.clear();
        // Only column counts 2 and 4 fill the list. Any other value leaves it empty, so both
        // navigation guards fail and the wizard cannot leave the first page.
        int columnCount = DeviceConfig.getColumnCount();
        // Two columns: only the parameter and completion steps are shown
        if (columnCount == 2) {
            findViewById(R.id.rl_one_key_start_indicator_head).setVisibility(View.GONE);
            mStepsList.add(INDEX_CONFIG);
            mStepsList.add(INDEX_STORE);
        } else if (columnCount == 4) {
            // The four-step layout hides the other indicator, just as the two-step branch hides
            // this one, so only one indicator row is visible.
            findViewById(R.id.rl_one_key_start_indicator_jp).setVisibility(View.GONE);
            mStepsList.add(INDEX_CONFIG);
            mStepsList.add(INDEX_DEVICE);
            mStepsList.add(INDEX_MANAGER);
            mStepsList.add(INDEX_STORE);
        }

    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by comparing the view with the stored references, so all three
        // controls share this single listener.
        if (view == tv_bottomLeft) {
            onPreviousClick();
        } else if (view == tv_bottomRight) {
            onNextClick();
        } else if (view == iv_backImge) {
            QuitDialogHelper.showQuitDialog(this);
        }
    }

    private void onPreviousClick() {
        Logger2.info(TAG, "onPreviousClick");
        // Guards against going before the first position. From position 2, mLastIndex becomes 2,
        // mIndex becomes 1, and mCurrent becomes mStepsList.get(1).
        if (mIndex - 1 > -1) {
            mLastIndex = mIndex;
            mCurrent = mStepsList.get(--mIndex);
            switchFragment(mCurrent);
        }
    }

    private void onNextClick() {
        Logger2.info(TAG, "onNextClick");
        // The fragment decides whether moving on is allowed. Nothing here changes until it calls
        // onNextResult, so a failed write leaves the wizard on the same page.
        mCurrentFragment.writeRegisterForNext(new OneKeyBaseFragment.NextResultInterface() {
            @Override
            public void onNextResult() {
                Logger2.info(TAG, "onNextResult ");
                // On the last step the callback leaves the wizard instead of advancing.
                if (mCurrent == INDEX_STORE) {
                    backToOperatingTable();
                } else {
                    if (mCurrent == INDEX_MANAGER) {
                        // The connection state and SSID are read before the index advances, while
                        // the management fragment is still current. getSSID then serves them to
                        // later steps.
                        mIsConnectionSuccess = mManagementConfigFragment.isConnectSuccess();
                        Logger2.info(TAG, "The connection status of the third step is：" + mIsConnectionSuccess);
                        if (mManagementConfigFragment.getConnectionType() == 0 && mIsConnectionSuccess) {
                            mSSID = mManagementConfigFragment.getWifiSsid();
                            Logger2.info(TAG, "The SSID of the third step is：" + mSSID);
                        } else {
                            mSSID = null;
                            Logger2.info(TAG, "SSID is set to null");
                        }
                    }

                    // Bounds check against the step list. In the two-step list, position 0
                    // advances to position 1, which is INDEX_STORE.
                    if (mIndex + 1 < mStepsList.size()) {
                        mLastIndex = mIndex;
                        mCurrent = mStepsList.get(++mIndex);
                        switchFragment(mCurrent);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Logger2.info(TAG, "onBackPressed");
        // INDEX_CONFIG is the first entry in both step lists, so at that point Back asks before
        // quitting. Otherwise it moves one step back. super is never called, so system Back never
        // pops the fragment back stack or closes the activity directly.
        if (mCurrent == INDEX_CONFIG) {
            QuitDialogHelper.showQuitDialog(this);
        } else {
            onPreviousClick();
        }
    }

    private void switchFragment(int current) {
        Logger2.debug(TAG, "switchFragment  " + current);
        // mCurrentFragment must be set before doSwitch, which commits it. mCurrent must already
        // hold the new step, because updateTop and updateBottom read it rather than the parameter.
        mCurrentFragment = getFragment(current);
        doSwitch(current);
        updateTop();
        updateBottom();
    }

    private void doSwitch(int index) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // In the four-step list positions equal step ids. In the two-step list, going back from
        // position 1 to step 0 gives 1 > 0, so the page slides in from the left. Going forward
        // from position 0 to step 3 gives 0 > 3, false, so it slides in from the right.
        if (mLastIndex > index) {
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
        } else {
            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
        }
        // replace swaps out whatever page is showing, and each switch adds a back-stack entry.
        transaction.replace(R.id.container, mCurrentFragment).addToBackStack(null).commit();
    }

    private void updateBottom() {
        // The label is reset on every switch, so a custom label set by updateBottomRight lasts
        // only until the next page change.
        tv_bottomRight.setText(R.string.next_step);
        if (mCurrent == INDEX_CONFIG) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // between steps.
            tv_bottomLeft.setVisibility(View.INVISIBLE);
        } else {
            tv_bottomLeft.setVisibility(View.VISIBLE);
        }

        if (mCurrent == INDEX_STORE) {
            // The last step hides the Next button. The exit path in onNextClick is reached there
            // only after updateBottomRight makes the button visible again.
            tv_bottomRight.setVisibility(View.INVISIBLE);
        } else {
            tv_bottomRight.setVisibility(View.VISIBLE);
        }
    }

    public void updateBottomRight(int id) {
        // Takes a string resource id and forces the button visible, including on the last step
        // where updateBottom hides it.
        tv_bottomRight.setText(id);
        tv_bottomRight.setVisibility(View.VISIBLE);
    }

    public void jumpToRegisterPage(String ipAddress, String sn, String registrationCode) {
        Intent intent = new Intent(this, RegisterStationActivity.class);
        intent.putExtra("ip", ipAddress);
        intent.putExtra("sn", sn);
        intent.putExtra("registration_code", registrationCode);
        // finish removes the wizard, so Back from the registration screen does not return here.
        startActivity(intent);
        finish();
    }

    public void backToOperatingTable() {
        Logger2.info(TAG, "backToOperatingTable");
        Intent intent = new Intent(
                this, OperatingTableActivityNew.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing operating-table activity in the task and
        // closes everything above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void updateTop() {
        // Picks the two-icon indicator or the four-icon one. Each matches one of the two indicator
        // rows that initStepsList leaves visible.
        if (DeviceConfig.isInJpSeries("")) {
            updateTopJP();
        } else {
            updateTopNormal();
        }
    }

    private void updateTopJP() {
        TextView tv_parameter = (TextView) findViewById(R.id.parameter_jp);
        TextView tv_store = (TextView) findViewById(R.id.store_jp);
        ImageView img_step1 = (ImageView) findViewById(R.id.step1_jp);
        ImageView img_step4 = (ImageView) findViewById(R.id.step4_jp);
        // Only the first and last steps change this indicator. Any other step id leaves the icons
        // and colours as they were.
        switch (mCurrent) {
            case INDEX_CONFIG:
                img_step1.setImageResource(R.drawable.f_current_step);
                img_step4.setImageResource(R.drawable.f_not_yet_step);
                tv_parameter.setTextColor(Color.BLACK);
                tv_store.setTextColor(Color.GRAY);
                break;
            case INDEX_STORE:
                img_step1.setImageResource(R.drawable.f_success_step);
                img_step4.setImageResource(R.drawable.f_current_step);
                tv_parameter.setTextColor(Color.BLACK);
                tv_store.setTextColor(Color.BLACK);
                break;
            default:
                break;
        }
    }

    private void updateTopNormal() {
        TextView tv_parameter = (TextView) findViewById(R.id.parameter);
        TextView tv_device = (TextView) findViewById(R.id.device);
        TextView tv_manager = (TextView) findViewById(R.id.manager);
        TextView tv_store = (TextView) findViewById(R.id.store);
        // The icons are updated before the label colours, and both follow mCurrent. Labels up to
        // and including the current step are black, the rest gray.
        updateProgressNormal();
        switch (mCurrent) {
            case INDEX_CONFIG:
                tv_parameter.setTextColor(Color.BLACK);
                tv_device.setTextColor(Color.GRAY);
                tv_manager.setTextColor(Color.GRAY);
                tv_store.setTextColor(Color.GRAY);
                break;
            case INDEX_DEVICE:
                tv_parameter.setTextColor(Color.BLACK);
                tv_device.setTextColor(Color.BLACK);
                tv_manager.setTextColor(Color.GRAY);
                tv_store.setTextColor(Color.GRAY);
                break;
            case INDEX_MANAGER:
                tv_parameter.setTextColor(Color.BLACK);
                tv_device.setTextColor(Color.BLACK);
                tv_manager.setTextColor(Color.BLACK);
                tv_store.setTextColor(Color.GRAY);
                break;
            case INDEX_STORE:
                tv_parameter.setTextColor(Color.BLACK);
                tv_device.setTextColor(Color.BLACK);
                tv_manager.setTextColor(Color.BLACK);
                tv_store.setTextColor(Color.BLACK);
                break;
            default:
                break;
        }
    }

    private void updateProgressNormal() {
        ImageView img_step1 = (ImageView) findViewById(R.id.step1);
        ImageView img_step2 = (ImageView) findViewById(R.id.step2);
        ImageView img_step3 = (ImageView) findViewById(R.id.step3);
        ImageView img_step4 = (ImageView) findViewById(R.id.step4);
        switch (mCurrent) {
            case INDEX_CONFIG:
                img_step1.setImageResource(R.drawable.f_current_step);
                img_step2.setImageResource(R.drawable.f_not_yet_step);
                img_step3.setImageResource(R.drawable.f_not_yet_step);
                img_step4.setImageResource(R.drawable.f_not_yet_step);
                break;
            case INDEX_DEVICE:
                img_step1.setImageResource(R.drawable.f_success_step);
                img_step2.setImageResource(R.drawable.f_current_step);
                img_step3.setImageResource(R.drawable.f_not_yet_step);
                img_step4.setImageResource(R.drawable.f_not_yet_step);
                break;
            case INDEX_MANAGER:
                img_step1.setImageResource(R.drawable.f_success_step);
                img_step2.setImageResource(R.drawable.f_success_step);
                img_step3.setImageResource(R.drawable.f_current_step);
                img_step4.setImageResource(R.drawable.f_not_yet_step);
                break;
            case INDEX_STORE:
                img_step1.setImageResource(R.drawable.f_success_step);
                img_step2.setImageResource(R.drawable.f_success_step);
                // mIsConnectionSuccess is set only when Next is pressed on the management step. If
                // that step was never passed, it keeps its default false and shows the failure
                // icon.
                if (mIsConnectionSuccess){
                    img_step3.setImageResource(R.drawable.f_success_step);
                }else {
                    img_step3.setImageResource(R.drawable.f_fail_step);
                }
                img_step4.setImageResource(R.drawable.f_current_step);
                break;
            default:
                break;
        }
    }

    private OneKeyBaseFragment getFragment(int index) {
        OneKeyBaseFragment tempFragment = null;
        // The cases use the literal values of the INDEX_ constants. Any other value returns null.
        switch (index) {
            case 0:
                tempFragment = mConfigParamFragment;
                break;
            case 1:
                tempFragment = mDeviceListFragment;
                break;
            case 2:
                tempFragment = mManagementConfigFragment;
                break;
            case 3:
                tempFragment = mConfigCompleteFragment;
                break;
            default:
                break;
        }
        return tempFragment;
    }

    /**
     * Returns the SSID captured on leaving the management step, or null if the connection type was
     * not 0, the connection failed, or that step was never passed.
     */
    public String getSSID() {
        return mSSID;
    }
}

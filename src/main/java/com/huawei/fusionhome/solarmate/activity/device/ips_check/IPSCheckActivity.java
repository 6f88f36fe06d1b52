/*
 * Runs an IPS protection check on the connected device through an IPSCommandDriver and shows the
 * results in five tabbed detail fragments. onCreate asks ConnectService for registration data and
 * builds the driver and fragments. It then wires the buttons, calls the driver's init behind a
 * progress dialog, and registers a local receiver that fills in the serial number. Driver
 * callbacks update the state text, the progress bar and four control buttons. mTag packs the last
 * written external-signal and local-command states into four bits that disableBtn turns into
 * button backgrounds. While mIsIniting is set, the first state report writes the external signal
 * off, and that write's callback writes the local command on. mIsStrart and the state index decide
 * whether the user may leave the screen or must confirm first.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class IPSCheckActivity extends MateBaseActivity implements View.OnClickListener, IPSCommandDriver.Callback {

    public static final String TAG = IPSCheckActivity.class.getCanonicalName();
    /**
     * sn 号
     */
    private final static String SN_NAME = "snNo";
    /**
     * Values stored under SN_NAME: SN_SHOW shows the serial number and SN_NOSHOW replaces it with
     * "NA"; initView also treats an empty stored value as shown.
     */
    private final static String SN_SHOW = "1";
    private final static String SN_NOSHOW = "0";

    /**
     * Preference key under which the receiver stores the serial number it last read, whether or
     * not it is shown.
     */
    private final static String SN_NUM = "sn";

    /**
     * Sends commands to the device and reports back through this activity's Callback methods;
     * initParam creates it before initBtn calls its init.
     */
    private IPSCommandDriver mDriver;

    private ProgressBar ivProgress;

    private TextView mIpsStateView;

    /**
     * One detail fragment per tab, in the same order as mTabImage and mLabels. It is public
     * because IPSCheckPagerAdapter reads it through a weak reference. reFreshDetail expects
     * entries 3 and 4 to exist.
     */
    public IPSCheckDetailFragment mFragments[];
    private IPSCheckPagerAdapter mAdatper;

    private TabLayout mTabLayout;

    private TextView mStartBtn;
    private ViewPager mViewPager;
    //extra singal btn
    private Button mExtraSingalClose;
    private Button mExtraSingalOpen;
    //local command btn
    private Button mLocalCommandClose;
    private Button mLocalCommandOpen;
    //sn
    private TextView tvSN;
    private ImageView ivSwitch;
    private TextView tvRightHead;//right head title

    /**
     * True from a user start until onGetIpsState reports index 1 or 0. While it is true, back and
     * both header buttons show dialogs instead of leaving the screen.
     */
    private boolean mIsStrart;

    /**
     * Set before super.onCreate so the first state report drives the startup sequence:
     * onGetIpsState writes the external signal off, then onWriteExternalSingal writes the local
     * command on and clears the flag. Pressing start also clears it.
     */
    private boolean mIsIniting;

    /**
     * Tab icons; the length of this array (five entries) sets the number of tabs, fragments and
     * pager pages.
     */
    private int mTabImage[] = {
            R.drawable.ips_check0,
            R.drawable.ips_check1,
            R.drawable.ips_check2,
            R.drawable.ips_check3,
            R.drawable.ips_check4

    };
    /**
     * String-array resources that hold each fragment's labels, parallel to mTabImage.
     */
    private int mLabels[] = {
            R.array.ips_check_0,
            R.array.ips_check_1,
            R.array.ips_check_2,
            R.array.ips_check_3,
            R.array.ips_check_4

    };
    /**
     * State texts indexed by the integer from onGetIpsState; an index outside this array shows
     * "NA" instead.
     */
    private String mIpsState[] = null;

    private AlertDialogBuilder dialog;
    private AlertDialogBuilder quitDialog;

    /**
     * Last state index from onGetIpsState. Index 2 is the only value that keeps the progress bar
     * visible, and it also blocks leaving the screen.
     */
    private int index;
    /**
     * initParam must run before initView and initBtn, because the pager adapter reads mFragments
     * and initBtn calls mDriver.init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mIsIniting = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_ipscheck);
        readRegisterCode();
        initParam();
        initView();
        initBtn();
        initReceiver();
    }

    /**
     * Binds the four control buttons and the start button to onClick, then calls mDriver.init
     * behind a progress dialog. That dialog is closed by onLoadDataReady, the write callbacks or
     * the start and stop callbacks.
     */
    private void initBtn() {
        mExtraSingalClose = (Button) findViewById(R.id.extra_ips_singal_close);
        mExtraSingalOpen = (Button) findViewById(R.id.extra_ips_singal_open);
        mLocalCommandClose = (Button) findViewById(R.id.local_command_close);
        mLocalCommandOpen = (Button) findViewById(R.id.local_command_open);
        mLocalCommandOpen = (Button) findViewById(R.id.local_command_open);
        mExtraSingalClose.setOnClickListener(this);
        mExtraSingalOpen.setOnClickListener(this);
        mLocalCommandClose.setOnClickListener(this);
        mLocalCommandOpen.setOnClickListener(this);
        findViewById(R.id.ips_start).setOnClickListener(this);
        if (mDriver != null) {
            showProgressDialog();
            mDriver.init();
        }
    }

    /**
     * Loads the state texts and creates the driver with this activity as both context and
     * callback. It then builds one fragment per tab from that tab's label array.
     */
    private void initParam() {
        mIpsState = getResources().getStringArray(R.array.ips_check_state);
        mDriver = new IPSCommandDriverImpl(this, this);

        mAdatper = new IPSCheckPagerAdapter(getSupportFragmentManager(), this);
        mFragments = new IPSCheckDetailFragment[mTabImage.length];
        final int length = mTabImage.length;
        for (int i = 0; i < length; i++) {
            final String[] data = getResources().getStringArray(mLabels[i]);
            mFragments[i] = IPSCheckDetailFragment.newInstance(data);
            // Tabs 3 and 4 also get two signal labels, each with a flag of 1; these are the
            // fragments that reFreshDetail updates.
            if (i == 3) {
                mFragments[3].wrapSingal(new String[]{
                        "(81>S2)",
                        "(81>S1)"
                }, new int[]{
                        1, 1
                });
            } else if (i == 4) {
                mFragments[4].wrapSingal(new String[]{
                        "(81<S2)",
                        "(81<S1)"
                }, new int[]{
                        1, 1
                });
            }
        }
    }

    private void initView() {
        mIpsStateView = (TextView) findViewById(R.id.ips_stats);
        mStartBtn = (TextView) findViewById(R.id.ips_start_label);
        mViewPager = (ViewPager) findViewById(R.id.ips_viewpage);
        mTabLayout = (TabLayout) findViewById(R.id.ips_tablayout);
        setTab(mTabLayout, LayoutInflater.from(this), mTabImage);
        ivProgress = (ProgressBar) findViewById(R.id.iv_progress);

        //sn
        tvSN = (TextView) findViewById(R.id.tv_sn_num);

        ivSwitch = (ImageView) findViewById(R.id.iv_switch);
        ivSwitch.setOnClickListener(this);

        mViewPager.setAdapter(mAdatper);
        // Links the pager and the tabs both ways: a swipe selects the matching tab, and a tab tap
        // moves the pager through IPSCheckTabListener.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new IPSCheckTabListener(mViewPager));

        //head
        HeadBarHelper.setHeadBar(this, null,
                true,
                getString(R.string.ips_check),
                getString(R.string.ips_history_report),
                true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving is allowed only when no check has been started and the last
                        // state index is not 2; otherwise the quit dialog asks for confirmation.
                        if (!mIsStrart && index != 2) {
                            finish();
                        } else {
                            showQuitDialog();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The history report opens under the same condition; during a check a
                        // notice dialog appears instead.
                        if (!mIsStrart && index != 2) {
                            Intent intent = new Intent(IPSCheckActivity.this, IPSHistoryReportActivity.class);
                            startActivity(intent);
                        } else {
                            showTestDialog();
                        }

                    }
                });
        tvRightHead = (TextView) findViewById(R.id.tv_head_right);
        // Caps the right header title at 150 dp, converted to pixels for this screen.
        tvRightHead.setMaxWidth(SolarUtils.dpToPixels(this, 150.0F));

        mViewPager.setCurrentItem(0);

        //sn设置
        String snIsShow = PreferencesUtils.getInstance().getString(SN_NAME);
        // Restores the serial-number switch from preferences; isShowSN then decides whether the
        // receiver writes the real value or "NA" into tvSN.
        Logger2.info(TAG, "snIsShow = " + snIsShow);
        if (snIsShow.equals(SN_SHOW) || snIsShow.equals("")) {// an unset value counts as shown
            ivSwitch.setImageResource(R.drawable.switch_on_fushionhome);
            isShowSN = true;
        } else {
            ivSwitch.setImageResource(R.drawable.switch_off_fushionhome);
            isShowSN = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (!mIsStrart && index != 2) {
            finish();
        } else {
            showQuitDialog();
        }
    }

    /**
     * Replaces any open dialog held in the shared dialog field with a one-button notice whose
     * button only dismisses it. showFailDialog and showDialog reuse the same field.
     */
    public void showTestDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = DialogUtil.createChooseDialog(
                this,
                getString(R.string.tip_title),
                getString(R.string.ips_check_test_ing),
                getString(R.string.make_sure),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Confirming finishes the activity, and onDestroy then stops the driver.
     */
    private void showQuitDialog() {
        if (quitDialog != null) {
            quitDialog.dismiss();
            quitDialog = null;
        }
        quitDialog = DialogUtil.createTwoButtonDialog(
                this,
                "",
                getString(R.string.ips_check_testing_quit),
                getString(R.string.make_sure),
                getString(R.string.cancel),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        quitDialog.show();

    }

    /**
     * Lets disableBtn reset the start label to start on its first run only.
     */
    private boolean isFirst = true;
    private boolean isShowSN = true;
    /**
     * Asks ConnectService to read registration data with tag 1065; the result comes back as a
     * read_register_info local broadcast that the receiver handles.
     */
    private void readRegisterCode() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1065);
        Logger2.info(TAG, "Read registration information");
        startService(intent);
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("read_register_info");
        // Registered with the local broadcast manager; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Last serial number read, or "NA". It is kept so the switch can show it again after it has
     * been hidden, and it is null until the receiver has run.
     */
    private String sn;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("read_register_info".equals(action)) {
                List<String> registers = intent.getStringArrayListExtra("common_read_res");
                // The serial number is the second string in the result list; a list with fewer
                // than two entries, or a null second entry, gives "NA". Example: a list of x and
                // "ABC" stores and shows ABC.
                if (!registers.isEmpty() && registers.size() >= 2) {
                    sn = registers.get(1) == null ? "NA" : registers.get(1);
                } else {
                    sn = "NA";
                }
                PreferencesUtils.getInstance().putString2(SN_NUM, sn);//存储sn数值
                Logger2.info(TAG, "ACTION_READ_REGISTERS sn = " + sn);
                // The real value is stored even when hidden; only the label shows "NA".
                if (isShowSN) {
                    tvSN.setText(sn);
                } else {
                    tvSN.setText("NA");
                }
            }
        }
    };


    /**
     * Passes the same array to fragments 3 and 4, the two that got signal labels in initParam.
     */
    @Override
    public void reFreshDetail(int[] arrayData) {
        if (mFragments != null) {
            mFragments[3].refreshDetail(arrayData);
            mFragments[4].refreshDetail(arrayData);
        }
    }

    /**
     * set up tab
     */
    private void setTab(TabLayout layout, LayoutInflater from, int[] mTabImage) {
        final int length = mTabImage.length;
        for (int i = 0; i < length; i++) {
            TabLayout.Tab itemview = layout.newTab();
            View v = from.inflate(R.layout.device_ipscheck_tab, null);
            // Only the first tab starts with its anchor visible, matching setCurrentItem(0) in
            // initView; after that, IPSCheckTabListener moves the anchor.
            if (i == 0) {
                v.findViewById(R.id.view_anchor).setVisibility(View.VISIBLE);
            }
            v.findViewById(R.id.tag_andor).setBackground(getResources().getDrawable(mTabImage[i]));
            itemview.setCustomView(v);
            // The tag holds the position as a string, for example "3" for the fourth tab.
            itemview.setTag("" + i);
            layout.addTab(itemview);
        }
    }

    /**
     * Shows the anchor view on the tab passed to onTabSelected and onTabReselected and hides it on
     * the tab passed to onTabUnselected, after the superclass handling runs.
     */
    private class IPSCheckTabListener extends TabLayout.ViewPagerOnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The superclass moves the pager to the tab before the anchor is shown.
            super.onTabSelected(tab);
            Logger2.debug(TAG, "tabSelectlistern :" + tab.getPosition());
            tab.getCustomView().findViewById(R.id.view_anchor).setVisibility(View.VISIBLE);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            super.onTabUnselected(tab);
            Logger2.debug(TAG, "onTabUnselected :" + tab.getPosition());
            tab.getCustomView().findViewById(R.id.view_anchor).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            super.onTabReselected(tab);
            Logger2.debug(TAG, "onTabReselected :" + tab.getPosition());
            tab.getCustomView().findViewById(R.id.view_anchor).setVisibility(View.VISIBLE);
        }

        public IPSCheckTabListener(ViewPager viewPager) {
            super(viewPager);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ips_start:
                if (mDriver != null) {
                    // A manual start ends the startup sequence, so later state reports no longer
                    // write the external signal.
                    mIsIniting = false;
                    showProgressDialog();
                    // The progress dialog shown here is closed by onStartGetProtectedData or
                    // onStopGetProtectedData.
                    startListener();
                }
                break;
            case R.id.extra_ips_singal_open:
                setExternalIpsSingal(true);
                break;
            case R.id.extra_ips_singal_close:
                setExternalIpsSingal(false);
                break;
            case R.id.local_command_close:
                setLocalCommand(false);
                break;
            case R.id.local_command_open:
                setLocalCommand(true);
                break;
            case R.id.iv_switch://sn显示切换
                // Toggling saves the choice in preferences and swaps the label between the stored
                // sn and "NA".
                if (isShowSN) {//显示
                    ivSwitch.setImageResource(R.drawable.switch_off_fushionhome);
                    isShowSN = false;
                    tvSN.setText("NA");
                    PreferencesUtils.getInstance().putString2(SN_NAME, SN_NOSHOW);
                } else {
                    ivSwitch.setImageResource(R.drawable.switch_on_fushionhome);
                    isShowSN = true;
                    tvSN.setText(sn);
                    PreferencesUtils.getInstance().putString2(SN_NAME, SN_SHOW);
                }
                break;
        }
    }

    /**
     * Stops the driver; onDestroy calls it so that commands stop when the screen closes.
     */
    private void back() {
        if (mDriver != null) {
            mDriver.stop();
        }
    }

    @Override
    protected void onDestroy() {
        back();
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * On success the label turns to stop and enableBtn locks the four control buttons while data
     * is collected. On failure the label goes back to start. Either way the progress dialog
     * closes.
     */
    @Override
    public void onStartGetProtectedData(IPSCheckData ipsCheckData) {
        if (ipsCheckData.getResultCode() == IPSCheckData.SUC) {
            mStartBtn.setText(getString(R.string.stop));
            enableBtn();
        } else {
            mStartBtn.setText(getString(R.string.start));
        }
        closeProgressDialog();
    }

    /**
     * Makes all four control buttons unclickable and gives them disabled backgrounds;
     * disableBtn(true) reverses this.
     */
    private void enableBtn() {
        mExtraSingalOpen.setClickable(false);
        mExtraSingalClose.setClickable(false);
        mLocalCommandOpen.setClickable(false);
        mLocalCommandClose.setClickable(false);

        mExtraSingalOpen.setBackground(getResources().getDrawable(R.drawable.open_disable));
        mExtraSingalClose.setBackground(getResources().getDrawable(R.drawable.close_disable));
        mLocalCommandOpen.setBackground(getResources().getDrawable(R.drawable.open_disable));
        mLocalCommandClose.setBackground(getResources().getDrawable(R.drawable.close_disable));
    }

    /**
     * Four flag bits for the control buttons: bit 3 external close, bit 2 external open, bit 1
     * local close, bit 0 local open. A set bit gives that button its pressed background. The start
     * value 5 (0101) marks external open and local open.
     */
    private int mTag = 5;

    /**
     * When extra is true, makes the buttons clickable again, then paints each button from its bit
     * in mTag. Example: mTag 9 (1001) shows external close and local open as pressed and the other
     * two as plain.
     */
    private void disableBtn(boolean extra) {
        if (extra) {
            mExtraSingalOpen.setClickable(true);
            mExtraSingalClose.setClickable(true);
            mLocalCommandOpen.setClickable(true);
            mLocalCommandClose.setClickable(true);
        }
        Logger2.debug(TAG, "disable btn :" + Integer.toBinaryString(mTag) + ":" + (mTag >> 3));
        if (((mTag >> 3) & 1) != 0) {
            Logger2.debug(TAG, "1");
            mExtraSingalClose.setBackground(getResources().getDrawable(R.drawable.close_enable_press));
        } else {
            Logger2.debug(TAG, "2");
            mExtraSingalClose.setBackground(getResources().getDrawable(R.drawable.close_enable));
        }

        if (((mTag >> 2) & 1) != 0) {
            Logger2.debug(TAG, "3");
            mExtraSingalOpen.setBackground(getResources().getDrawable(R.drawable.open_enable_press));
        } else {
            Logger2.debug(TAG, "4");
            mExtraSingalOpen.setBackground(getResources().getDrawable(R.drawable.open_enable));
        }

        if (((mTag >> 1) & 1) != 0) {
            Logger2.debug(TAG, "5");
            mLocalCommandClose.setBackground(getResources().getDrawable(R.drawable.close_enable_press));
        } else {
            Logger2.debug(TAG, "6");
            mLocalCommandClose.setBackground(getResources().getDrawable(R.drawable.close_enable));
        }

        if ((mTag & 1) != 0) {
            Logger2.debug(TAG, "7");
            mLocalCommandOpen.setBackground(getResources().getDrawable(R.drawable.open_enable_press));
        } else {
            Logger2.debug(TAG, "8");
            mLocalCommandOpen.setBackground(getResources().getDrawable(R.drawable.open_enable));
        }
        if (isFirst) {
            mStartBtn.setText(getString(R.string.start));
            isFirst = false;
        }
    }

    /**
     * On success the label returns to start, the driver is asked for IPS data and the buttons are
     * unlocked; the progress dialog closes even on failure.
     */
    @Override
    public void onStopGetProtectedData(IPSCheckData ipsCheckData) {
        if (ipsCheckData.getResultCode() == IPSCheckData.SUC) {
            mStartBtn.setText(getString(R.string.start));
            mDriver.getIpsData();
            disableBtn(true);
        }
        closeProgressDialog();
    }

    private void startListener() {
        // The button's label holds the start/stop state. Start begins a check and sets mIsStrart;
        // stop only asks the driver to stop, and the label changes in a later callback.
        if (mStartBtn.getText().equals(getString(R.string.start))) {
            mIsStrart = true;
            mStartBtn.setText(getString(R.string.stop));
            mIpsStateView.setVisibility(View.VISIBLE);
            mIpsStateView.setText(getString(R.string.ips_check_state2));
            ivProgress.setVisibility(View.VISIBLE);
            mDriver.startGetProtectedData();
        } else {
            mDriver.stopGetProtectedData();
        }
    }

    /**
     * Shown when a started check ends with state index 0.
     */
    private void showFailDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = DialogUtil.createErrorDialog(this, getString(R.string.ips_check_state0), null);
        dialog.show();
    }

    /**
     * Shown after a started check reaches state index 1 and a report has been built; the view
     * button opens IPSCheckReportActivity.
     */
    private void showDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = DialogUtil.createTwoButtonDialog(
                this,
                getString(R.string.tip_title),
                getString(R.string.ips_check_state1),
                getString(R.string.view),
                getString(R.string.make_sure),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IPSCheckActivity.this, IPSCheckReportActivity.class);
                        startActivity(intent);
                    }
                });
        dialog.show();
    }

    @Override
    public void onGetIpsState(IPSCheckData ipsCheckData) {
        if (ipsCheckData != null) {
            index = ipsCheckData.getIntegerData();
            mIpsStateView.setVisibility(View.VISIBLE);
            Logger2.debug(TAG, "on get ips state :" + index);
            // An index outside the state array, such as -1 or a value equal to its length, shows
            // "NA" and hides the progress bar.
            if (index < 0 || index >= mIpsState.length) {
                ivProgress.setVisibility(View.GONE);
                mIpsStateView.setText("NA");
            } else {
                mIpsStateView.setText(mIpsState[index]);
                if (index == 2) {
                    ivProgress.setVisibility(View.VISIBLE);
                } else {
                    ivProgress.setVisibility(View.GONE);
                }
                // A started check ends on index 1 (build the report, show the report dialog) or on
                // index 0 (show the failure dialog). Clearing mIsStrart makes each dialog appear
                // once.
                if (mIsStrart && index == 1) {
                    IPSCheckReport.getInstance().makeIPSReport();
                    showDialog();
                    mIsStrart = false;
                }
                if (mIsStrart && index == 0) {
                    showFailDialog();
                    mIsStrart = false;
                }
            }
            // Until startup finishes, a state report writes the external signal off;
            // onWriteExternalSingal then continues the sequence.
            if (mIsIniting) {
                setExternalIpsSingal(false);
            }
        }
    }


    /**
     * Serves the activity's fragments by position through a weak reference, so the pager's adapter
     * does not keep a destroyed activity alive. Once the activity is gone, it reports zero pages
     * and null items.
     */
    private static class IPSCheckPagerAdapter extends FragmentPagerAdapter {

        private WeakReference<IPSCheckActivity> activityRef;

        public IPSCheckPagerAdapter(FragmentManager fm, IPSCheckActivity activity) {
            super(fm);
            activityRef = new WeakReference<IPSCheckActivity>(activity);
        }

        private boolean isActivityAlive() {
            if (activityRef == null) {
                return false;
            }
            return activityRef.get() != null;
        }


        @Override
        public Fragment getItem(int position) {
            if (!isActivityAlive()) {
                return null;
            }
            // A position beyond the fragment array returns null instead of throwing.
            if (activityRef.get().mFragments != null && activityRef.get().mFragments.length > position) {
                return activityRef.get().mFragments[position];
            }
            return null;
        }

        @Override
        public int getCount() {
            if (!isActivityAlive()) {
                return 0;
            }
            if (activityRef.get().mTabImage != null) {
                // The page count follows mTabImage, the same length used to size mFragments.
                return activityRef.get().mTabImage.length;
            }
            return 0;
        }

    }

    /**
     * Builds an IPSCheckDataImpl with result code SUC and passes it to onStartGetProtectedData, so
     * the screen enters the running state, then calls mDriver.onCheckTaskRun.
     */
    @Override
    public void onInitStartCheck() {
        IPSCheckDataImpl data = new IPSCheckDataImpl();
        data.mResultCode = IPSCheckData.SUC;
        onStartGetProtectedData(data);
        if (mDriver != null) {
            mDriver.onCheckTaskRun();
        }
    }

    /**
     * If the label reads stop, shows the state text and progress bar, then asks the driver to
     * stop; the label changes only when onStopGetProtectedData reports success.
     */
    @Override
    public void onStopWhenProtectedData() {
        if (mStartBtn.getText().equals(getString(R.string.stop))) {
            mIpsStateView.setVisibility(View.VISIBLE);
            ivProgress.setVisibility(View.VISIBLE);
        }
        mDriver.stopGetProtectedData();
    }

    /**
     * Passes all fragments and the driver's signal array to wrapFragmentData on the received data
     * object.
     */
    @Override
    public void onGetIpsProtectData(IPSCheckData ipsCheckData) {
        if (ipsCheckData != null) {
            ipsCheckData.wrapFragmentData(mFragments, mDriver.getSingnal());
        }
    }

    @Override
    public void onWriteLocalCommand(IPSCheckData ipsCheckData) {
        closeProgressDialog();
        if (ipsCheckData.getSendInteger() == 0) {
            // Keeps the external bits (mask 0xC) and sets only the local bit for the value sent: 0
            // sets bit 1 (close), any other value sets bit 0 (open). Example: mTag 5 (0101) with 0
            // sent becomes 4 | 2 = 6 (0110).
            mTag = mTag & 0xC | 0x2;
        } else {
            mTag = mTag & 0xC | 0x1;
        }
        Logger2.debug(TAG, "write local :" + ipsCheckData.getSendInteger());
        // Repaints the buttons without making them clickable again.
        disableBtn(false);
    }

    @Override
    public void onGetLocalCommand(IPSCheckData ipsCheckData) {

    }

    @Override
    public void onWriteExternalSingal(IPSCheckData ipsCheckData) {
        Logger2.debug(TAG, "write external original:" + Integer.toBinaryString(mTag));
        if (ipsCheckData.getSendInteger() == 0) {
            // Keeps the local bits (mask 0x3) and sets bit 3 when 0 was sent (close) or bit 2
            // otherwise (open). Example: mTag 5 with 0 sent becomes 8 | 1 = 9 (1001).
            mTag = 0x8 | (mTag & 0x3);
        } else {
            mTag = 0x4 | (mTag & 0x3);
        }
        Logger2.debug(TAG, "write external :" + ipsCheckData.getSendInteger() + ":" + Integer.toBinaryString(mTag));
        closeProgressDialog();
        disableBtn(false);
        // Second startup step: once the external signal has been written, write the local command
        // on and end the sequence.
        if (mIsIniting) {
            setLocalCommand(true);
            mIsIniting = false;
        }
    }

    @Override
    public void onLoadDataReady() {
        closeProgressDialog();
    }

    @Override
    public void onGetExternalSignal(IPSCheckData dataImpl) {

    }

    /**
     * Shows progress and sends the write; the touched button gets a disabled background until
     * onWriteExternalSingal repaints from mTag. The dialog opens even when there is no driver.
     */
    public void setExternalIpsSingal(boolean isOpen) {
        showProgressDialog();
        if (mDriver != null)
            mDriver.setExternalIpsSingal(isOpen);
        if (isOpen) {
            mExtraSingalOpen.setBackground(getResources().getDrawable(R.drawable.open_disable));
        } else {
            mExtraSingalClose.setBackground(getResources().getDrawable(R.drawable.close_disable));
        }
    }

    /**
     * Follows the same pattern for the local command; onWriteLocalCommand closes the dialog and
     * repaints the buttons.
     */
    public void setLocalCommand(boolean isOpen) {
        showProgressDialog();
        if (mDriver != null) {
            mDriver.setLocalCommand(isOpen);
        }
        if (isOpen) {
            mLocalCommandOpen.setBackground(getResources().getDrawable(R.drawable.open_disable));
        } else {
            mLocalCommandClose.setBackground(getResources().getDrawable(R.drawable.close_disable));
        }
    }
}

/*
 * Hosts the app's entry screen: a three-page ViewPager (Wi-Fi, devices, tools) kept in step with a
 * TabLayout whose custom tab views show an anchor mark under the selected tab. onCreate registers
 * the activity with ActivityManager, builds the adapter before the views, binds the connection
 * service and shows a loading dialog. That dialog stays until WifiapFragment calls
 * locationFinished, which on its first call runs the privacy-statement check and then the
 * version-upgrade check. Every onResume reloads Configuration.json from external storage into
 * ServerConfig, refreshes display labels and restarts the activity if the saved language changed.
 * isDestory is set in onDestroy and cleared in onResume, and other code reads it through
 * getIsDestory.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.util.common.FileUtils;
import com.huawei.util.common.JsonUtils;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.wifi.WifiapFragment;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.config.ServerConfig;
import com.huawei.fusionhome.solarmate.entity.ConfigurationBean;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.BatteryModel;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.LanguageUtil;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.MeterModel;
import com.huawei.fusionhome.solarmate.utils.PhaseType;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.VersionUpgradeChecker;

import java.io.File;

/**
 * App进入activity
 */
public class GateActivity extends FragmentActivity implements View.OnClickListener, WifiapFragment.CommandInterface,
        WifiapFragment.LocationInterface {
    /**
     * 类别名
     */
    public static final String TAG = GateActivity.class.getSimpleName();
    /**
     * The m viewpager.
     */
    private ViewPager mViewPager;
    /**
     * tablayout.
     */
    private TabLayout mTabLayout;
    /**
     * Pager adapter
     */
    private TabPagerAdapter mAdatper;
    /**
     * WIfi framgent
     */
    private WifiapFragment mWifiFragment;
    /**
     * Invertes fragment
     */
    private InvertersFragmentNew mInverFragments;
    /**
     * Tools fragment
     */
    private ToolsFragment mToolsFragments;
    private Context mContext;
    private TextView backView;
    /**
     * Lets locationFinished run the privacy and upgrade checks only once per activity instance; it
     * is set to false after the first run.
     */
    private boolean isShowPrivacyDialog = true;
    /**
     * True from onDestroy until the next onResume; other code reads it through getIsDestory.
     */
    private boolean isDestory = false;
    /**
     * Page positions used by TabPagerAdapter.getItem and by the setCurrentItem calls; they must
     * match the order of tabText and of the icon array passed to setTab.
     */
    public final static int INDEX_WIFI = 0;
    public final static int INDEX_INVERS = 1;
    public final static int INDEX_TOOLS = 2;
    /**
     * Page count returned by TabPagerAdapter.getCount, so the pager only asks for positions 0 to
     * 2.
     */
    public final static int LENGTH_FRAGMENT = 3;
    /**
     * Tab titles indexed by tab position in setTab, parallel to the icon array built in initView.
     */
    private int[] tabText = new int[]{R.string.wifi_label, R.string.device, R.string.tools};
    /**
     * Language saved when the activity was created or last relaunched; onResume compares it with
     * the currently saved language.
     */
    private String strLangu;
    /**
     * Loading dialog shown from onCreate and dismissed by closeDialog, either when location
     * finishes or in onDestroy.
     */
    Dialog progressDialog;
    /**
     * Privacy statement dialog, kept so onDestroy can dismiss it without firing its dismiss
     * listener.
     */
    private Dialog privacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gate_layout);
        mContext = this;
        strLangu = LanguageUtil.getSavedLanguage(this);
        Logger2.info(TAG,"Enter the GateActivity Interface --OnCreate");
        SolarUtils.initNameMap();
        // initParam must run before initView, because initView hands mAdatper to the pager and
        // would pass null otherwise.
        initParam();
        initView();
        // The service binding is released again in onDestroy.
        ConnectServiceUtil.bindService(this);
        // The loading dialog stays up until locationFinished or onDestroy calls closeDialog.
        showDialog();
    }

    /**
     * 获取GateActivity的值
     * @return boolean
     */
    public boolean getIsDestory(){
        // Only the destroyed case is logged; the live case returns quietly.
        if(isDestory) {
            Logger2.info(TAG,"getIsDestroy :" + isDestory);
        }
       return isDestory;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG,"Leave the GateActivity Interface --OnDestroy");
        isDestory = true;
        closeDialog();
        // The dismiss listener is removed first so that dismissing here does not start the version
        // check from a destroyed activity.
        if (null != privacyDialog && privacyDialog.isShowing()) {
            privacyDialog.setOnDismissListener(null);
            privacyDialog.dismiss();
        }
        ConnectServiceUtil.unbindService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Configuration is reloaded on every resume, not only at creation, and labels are
        // refreshed so they follow the current language.
        initConfiguration();
        MeterModel.refreshDisplayNames();
        BatteryModel.refreshDisplayNames();
        PhaseType.refreshLabels();
        // If the language was changed on another screen, the saved value differs from strLangu;
        // the field is updated and the activity relaunched so texts load in the new language. The
        // rest of this method still runs after restart returns.
        if (!strLangu.equals(LanguageUtil.getSavedLanguage(this))) {
            strLangu = LanguageUtil.getSavedLanguage(this);
            restart();
        }
        // Each return to this screen marks the user as logged out in DeviceConfig.
        DeviceConfig.setLoggedIn(false);
        LanguageUtil.applyLanguage(this);
        // Marks the activity as live again, so getIsDestory reports false.
        isDestory = false;
    }

    private void restart() {
        // Relaunches this activity and finishes the current one; passing 0, 0 to
        // overridePendingTransition after finish removes the switch animation so the relaunch
        // looks like an in-place refresh.
        Intent intent = new Intent(this, GateActivity.class);
        //设置为立即启动一个新任务，再最近的任务列表中是分开显示的
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // All three fragments are created before the adapter is attached, since
        // TabPagerAdapter.getItem returns these fields directly.
        mToolsFragments = ToolsFragment.newInstance();
        mWifiFragment = WifiapFragment.newInstance();
        // The Wi-Fi fragment calls back into goToInverters and locationFinished through these two
        // interfaces.
        mWifiFragment.setCommandInterface(this);
        mWifiFragment.setLocationInterface(this);
        mInverFragments = InvertersFragmentNew.newInstance();
        mViewPager = (ViewPager) this.findViewById(R.id.viewpage);
        mTabLayout = (TabLayout) this.findViewById(R.id.gate_tablayout);
        // Icon order must match tabText and the INDEX_ constants.
        setTab(mTabLayout, LayoutInflater.from(this),
                new int[] {R.drawable.gate_wifi, R.drawable.gate_inters, R.drawable.gate_tools});
        mViewPager.setAdapter(mAdatper);
        // The two listeners keep pager and tabs in step both ways: swiping selects the tab, and
        // tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabSelectedListener(mViewPager));
        TextView homeText = (TextView) findViewById(R.id.hometext);
        backView = (TextView) this.findViewById(R.id.tv_head_left);
        backView.setOnClickListener(this);
        // In the aar build the back link is shown and the title uses the aar string; otherwise the
        // back link is hidden.
        if(SolarApplication.isAarVersion) {
            backView.setVisibility(View.VISIBLE);
            homeText.setText(R.string.aar_main_page);
        } else {
            backView.setVisibility(View.GONE);
            homeText.setText(R.string.main_page);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_head_left) {
            // Closes any open upgrade dialog before popAllActivity clears the registered
            // activities.
            new VersionUpgradeChecker(mContext).dismissUpdateDialog();
            ActivityManager.getActivityManager().popAllActivity();
        }
    }

    /**
     * Sets the tab.
     *
     * @param mTabLayout the m tab layout
     * @param mLayoutInflater the m layout inflater
     * @param mTabRes the mTabRes
     */
    private void setTab(TabLayout mTabLayout, LayoutInflater mLayoutInflater, int[] mTabRes) {
        int len = mTabRes.length;
        // Each tab gets its own inflated view with an icon, its title from tabText[i] and a tag
        // holding its index as a string, e.g. "1" for the device tab. Since tabText has three
        // entries, mTabRes may hold at most three icons. Only tab 0 starts with its anchor
        // visible, matching the pager's first page; TabSelectedListener toggles the anchors
        // afterwards.
        for (int i = 0; i < len; i++) {
            TabLayout.Tab mTabSpec = mTabLayout.newTab();
            View mView = mLayoutInflater.inflate(R.layout.gate_activity_tab, null);
            if (i == 0) {
                mView.findViewById(R.id.view_anchor).setVisibility(View.VISIBLE);
            }
            mView.findViewById(R.id.tag_andor).setBackground(getResources().getDrawable(mTabRes[i]));
            mTabSpec.setCustomView(mView);
            mTabSpec.setTag((Object) ("" + i));
            ((TextView) mView.findViewById(R.id.tab_text)).setText(getString(tabText[i]));
            mTabLayout.addTab(mTabSpec);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed here: it opens the quit dialog instead of finishing the activity.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            SolarUtils.buildQuitDialog(this).show();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public Resources getResources() {
        // Every call resets the resources' configuration to the values from setToDefaults, for
        // example a font scale of 1, so a system font size setting doesn't change this screen's
        // text.
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * 初始化参数
     */
    private void initParam() {
        // Registers the activity so that popAllActivity, from the back link or the privacy
        // dialog's cancel, can close it.
        ActivityManager.getActivityManager().pushActivity(this);
        mAdatper = new TabPagerAdapter(getSupportFragmentManager());
    }

    /**
     *  将隐私弹框显示给客户
     *
     * @param mContext 应用程序上下文对象
     */
    public void initPrivacyDialog(Context mContext) {
        // The stored string is compared lexicographically with the current statement version. For
        // example, a stored "Privacy_Statement_V000" sorts lower, so the dialog is shown, while an
        // equal value gives 0 and skips it. The aar build never shows the dialog.
        String privacy_version = PreferencesUtils.getInstance().getString("privacy_version");
        Logger2.info(TAG,"privacyVersion :" + privacy_version + "SolarApplication.isAarVersion :" +
                SolarApplication.isAarVersion);
        if ("Privacy_Statement_V001".compareTo(privacy_version) > 0
                && !SolarApplication.isAarVersion) {
            showAboutDialog(mContext);
        } else {
            // When the launching intent carries both localToolsSSID and localToolsPSW, the upgrade
            // check is skipped; if either is missing or empty it runs for the area chosen in
            // WifiapFragment.
            String localToolsSsid = "";
            String localToolsPsw = "";
            Intent intent = getIntent();
            try {
                localToolsSsid = intent.getStringExtra("localToolsSSID");
                localToolsPsw = intent.getStringExtra("localToolsPSW");
            } catch (Exception e) {
                Logger2.logException(TAG, "getStringExtra ", e);
            }
            if (TextUtils.isEmpty(localToolsSsid) || TextUtils.isEmpty(localToolsPsw)) {
                Logger2.info(TAG, " WifiapFragment getmAreaName :" + WifiapFragment.getmAreaName());
                new VersionUpgradeChecker(mContext).getVersionInfo(WifiapFragment.getmAreaName(), this.mContext, true);
            }
        }
    }

    @Override
    public void goToInverters() {
        // Does nothing before initView has set up the pager; otherwise it switches to the device
        // page and tells that fragment it was selected.
        if (null != mViewPager) {
            mViewPager.setCurrentItem(INDEX_INVERS);
            mInverFragments.onPageSelected();
        }
    }

    @Override
    public void locationFinished() {
        Logger2.info(TAG,"WifiapFragment locationFinished :" + System.currentTimeMillis());
        // The privacy and upgrade checks run only on the first location result; later calls only
        // close the loading dialog.
        if (isShowPrivacyDialog) {
            initPrivacyDialog(mContext);
            isShowPrivacyDialog = false;
        }
        closeDialog();
    }

    /**
     * 显示进度条
     */
    private void showDialog() {
        if(null == progressDialog) {
            progressDialog = DialogUtil.showLoadingDialog(mContext);
        } else {
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * 关闭进度条
     */
    private void closeDialog() {
        if(null != progressDialog){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // -1 is the default and means the extra is absent.
        int answerNO = -1;
        try {
            answerNO = intent.getIntExtra("android.intent.action.ANSWER1", -1);
        } catch (Exception e) {
            Logger2.logException(TAG, "getIntExtra Exception", e);
        }
        // Any ANSWER1 value other than -1 opens the device page. Otherwise the Wi-Fi page is
        // shown, and the Wi-Fi fragment is told only when upgrade_flag is 0; an intent with
        // neither extra gives a flag of -1, so only the page switches.
        if(-1 != answerNO){
            mViewPager.setCurrentItem(INDEX_INVERS);
        }else {
            try {
                int flag = intent.getIntExtra("upgrade_flag", -1);
                mViewPager.setCurrentItem(INDEX_WIFI);
                if(0 == flag) {
                    mWifiFragment.onNewIntent(this);
                }
            } catch (Exception e) {
                Logger2.logException(TAG, "getIntExtra Exception", e);
            }
        }
    }

    /**
     * About dialog.
     *
     * @param context Context
     */
    private void showAboutDialog(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.activity_privacy_statement_dialog, null);
        TextView tvContents = (TextView) layout.findViewById(R.id.tv_contents);
        final TextView tvPrivacyIsChoose = (TextView) layout.findViewById(R.id.tv_privacy_isChoose);
        // The tags hold the agree state, 0 for unchecked and 1 for checked; the checkbox's tag and
        // the Continue button's tag are changed together.
        tvPrivacyIsChoose.setTag(0);
        TextView btCancle = (TextView) layout.findViewById(R.id.bt_cancel);
        final TextView btnCon = (TextView) layout.findViewById(R.id.btn_con);
        btnCon.setTag(0);
        tvContents.setText(Html.fromHtml(LanguageUtil.getPrivacyText(this)));
        final Dialog dialog = new Dialog(context, R.style.Theme_dialog);
        // Stored so onDestroy can dismiss it.
        privacyDialog = dialog;
        WindowManager.LayoutParams layoutParams;
        dialog.setContentView(layout);
        // Not cancelable, so back and outside taps can't close it; only Continue after agreeing
        // closes it, while Cancel calls popAllActivity.
        dialog.setCancelable(false);
        layoutParams = dialog.getWindow().getAttributes();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Sized to 85% of the screen height and 80% of the width; e.g. a 1080x1920 display gives a
        // 864x1632 px dialog.
        layoutParams.height = (int) (display.getHeight() * 0.85);
        layoutParams.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
        tvPrivacyIsChoose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles between agreed and not agreed, switching the checkbox image and the
                // Continue text color between red and the unclicked color.
                if ((Integer) tvPrivacyIsChoose.getTag() == 0) {
                    tvPrivacyIsChoose.setBackground(getResources().getDrawable(R.drawable.privacy_choose));
                    tvPrivacyIsChoose.setTag(1);
                    btnCon.setTextColor(getResources().getColor(R.color.red));
                    btnCon.setTag(1);
                } else {
                    tvPrivacyIsChoose.setBackground(getResources().getDrawable(R.drawable.privacy_unchoose));
                    tvPrivacyIsChoose.setTag(0);
                    btnCon.setTextColor(getResources().getColor(R.color.privacy_unclick_color));
                    btnCon.setTag(0);
                }
            }
        });

        btCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityManager.getActivityManager().popAllActivity();
            }
        });
        btnCon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Continue does nothing until the checkbox is checked. Then it stores the
                // statement version, so initPrivacyDialog skips the dialog next time, and the
                // dismissal starts the upgrade check through the listener below.
                if ((Integer) btnCon.getTag() == 1) {
                    dialog.dismiss();
                    PreferencesUtils.getInstance().putString2("privacy_version", "Privacy_Statement_V001");
                    Logger2.info(TAG, "User has agreed to the privacy statement!app versionName:3.1.00.005:"
                            + "privacy statement version:Privacy_Statement_V001");
                }
            }
        });
        // Runs when Continue dismisses the dialog; onDestroy clears this listener before it
        // dismisses the dialog itself.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                new VersionUpgradeChecker(context).getVersionInfo(WifiapFragment.getmAreaName(), mContext, true);
            }
        });

    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Instantiates a new tab pager adapter.
         *
         * @param fm the fm
         */
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in initView rather than new ones; a position outside 0
            // to 2 gives null, but getCount keeps the pager within that range.
            Fragment mFragment = null;
            switch (position) {
            case INDEX_WIFI:
                mFragment = mWifiFragment;
                break;
            case INDEX_INVERS:
                mFragment = mInverFragments;
                break;
            case INDEX_TOOLS:
                mFragment = mToolsFragments;
                break;
            default:
                break;
            }
            return mFragment;
        }

        @Override
        public int getCount() {
            return LENGTH_FRAGMENT;
        }
    }

    /**
     * Switches the pager with the tabs and shows the anchor of the selected tab.
     */
    private class TabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {
        /**
         * Tab selected listener.
         *
         * @param viewPager the view pager
         */
        public TabSelectedListener(ViewPager viewPager) {
            super(viewPager);
        }

        /**
         * Tab selected.
         *
         * @param position the selected tab
         */
        @Override
        public void onTabSelected(TabLayout.Tab position) {
            // The superclass switches the pager to this tab; the anchor mark is then shown under
            // it.
            super.onTabSelected(position);
            Logger2.info(TAG,"tabSelectlistern :" + position.getPosition());
            position.getCustomView().findViewById(R.id.view_anchor).setVisibility(View.VISIBLE);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            super.onTabUnselected(tab);
            Logger2.info(TAG,"onTabUnselected :" + tab.getPosition());
            // Hides the anchor under the tab being left, so only the selected tab shows one.
            tab.getCustomView().findViewById(R.id.view_anchor).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            super.onTabReselected(tab);
            Logger2.info(TAG,"onTabReselected :" + tab.getPosition());
            // Keeps the anchor shown when the current tab is tapped again.
            tab.getCustomView().findViewById(R.id.view_anchor).setVisibility(View.VISIBLE);
        }
    }

    private void initConfiguration() {
        Logger2.info(TAG, "come into initConfiguration!!!");
        // Builds <external storage>/FusionHome/Configuration/Configuration.json, copies the
        // bundled asset of that name there, parses it into a ConfigurationBean and hands that to
        // ServerConfig. If the folder can't be made or the copy fails, it logs and returns,
        // leaving ServerConfig unchanged.
        String configFolderPath =
                Environment.getExternalStorageDirectory().getPath() + File.separator + "FusionHome";
        boolean isEnsureDir = MachineRecognitionUtils.ensureDirectory(configFolderPath +
                File.separator + "Configuration" + File.separator);
        if (!isEnsureDir) {
            Logger2.info(TAG, "Create config folder faild.");
            return;
        }
        String configName = "Configuration.json";
        String configPath = configFolderPath + File.separator + "Configuration" + File.separator
                + "Configuration.json";
        boolean isCopyFromAsset = SolarUtils.copyAsset(this, configName, configPath);
        if (!isCopyFromAsset) {
            Logger2.info(TAG, "Copy config file faild.");
            return;
        }
        String jsonData = FileUtils.readFileContent(configPath);
        ConfigurationBean configBean = JsonUtils.fromJson(jsonData, ConfigurationBean.class);
        ServerConfig.applyConfiguration(configBean);
    }
}

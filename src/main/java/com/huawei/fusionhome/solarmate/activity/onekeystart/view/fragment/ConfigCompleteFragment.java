/*
 * Shows the final summary page of the one-key setup flow and keeps it refreshed. On activity
 * creation it binds the views, creates the static polling handler and asks the presenter to write
 * the first power-on. While the fragment is resumed, the handler calls getData every 5000 ms. The
 * presenter, given this fragment as its ConfigCompleteView, reports back through
 * onReadConfigResult and onReadAdministratorAddress. mShowLoading is true only until the first
 * result, and it decides whether error values overwrite what is on screen. writeRegisterForNext
 * either continues the flow at once or shows a confirmation dialog, and the dialog's button then
 * stores preferences and closes the flow, or opens the registration page.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.DividerItemDecoration;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ConfigCompleteEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.presenter.ConfigCompletePresentImpl;
import com.huawei.fusionhome.solarmate.activity.onekeystart.presenter.ConfigCompletePresenter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ConfigCompleteView;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.OneKeyStartSettingActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.adapter.DeviceListVerAdapter;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ValueFormatter;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 配置完成页面
 */

public class ConfigCompleteFragment extends OneKeyBaseFragment implements ConfigCompleteView {

    private static final String TAG = "ConfigCompleteFragment";
    /**
     * Static, and replaced by setHandler each time initVariable runs, so polling targets the
     * fragment that last went through onActivityCreated.
     */
    private static FragmentHandler mHandler;
    /**
     * The only message code; each time it is handled, another one is posted 5000 ms later, which
     * forms the polling loop.
     */
    private static final int MESSAGE_READ_DATA = 0x01;
    private OneKeyStartSettingActivity mContext;
    private View mView;
    private ConfigCompletePresenter mConfigCompletePresenter;
    /**
     * True until the first onReadConfigResult; it controls the progress dialog and lets error
     * values be written only during that first load.
     */
    private boolean mShowLoading;
    private DeviceListVerAdapter mDeviceListVerAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayout mLLMgmtContainer;
    /**
     * Visible only when the reported alarm count is nonzero.
     */
    private LinearLayout mTvAlarm;
    private String mNetIp;
    private ConfigCompleteEntity.CONFIG mCurrentConfig;
    private String mRegistrationCode;
    private String mSn;
    private boolean mIsConnected;
    /**
     * Built lazily on the first showAlertDialog call and reused after that; initVariable resets it
     * to null.
     */
    private AlertDialogBuilder mAlertDialog;
    private ImageView iv_inverter;
    private ImageView iv_connection_status;
    private TextView tv_invert_status;
    private TextView tv_output_power;
    private TextView tv_input_power;
    private TextView tv_optimizer_status;
    private TextView tv_administrator_status;
    private TextView left_top1;
    private TextView left_top2;
    private TextView left_bottom1;
    private TextView left_bottom2;
    private TextView right_bottom1;
    private TextView right_top1;
    private TextView right_top2;
    private LinearLayout ll_container;

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        mView = mInflater.inflate(R.layout.fragment_config_complete, container, false);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger2.info(TAG, "Enter the ConfigCompleteFragment interface --OnActivityCreated");

        // The host must be an OneKeyStartSettingActivity, or this cast throws ClassCastException.
        mContext = (OneKeyStartSettingActivity) getActivity();

        // initViews needs mContext, so it must run after the cast; initVariable creates the
        // handler before onResume posts the first read message.
        initViews();
        initVariable();

        // Runs once per activity creation; it also creates the presenter lazily through
        // getPresenter.
        writeFirstPowerOn();
    }

    private void initViews() {

        left_top1 = mView.findViewById(R.id.left_top1);
        left_top2 = mView.findViewById(R.id.left_top2);
        left_bottom1 = mView.findViewById(R.id.left_bottom1);
        left_bottom2 = mView.findViewById(R.id.left_bottom2);

        right_top1 = mView.findViewById(R.id.right_top1);
        right_bottom1 = mView.findViewById(R.id.right_bottom1);

        right_top2 = mView.findViewById(R.id.right_top2);

        tv_output_power = mView.findViewById(R.id.output_power);
        tv_input_power = mView.findViewById(R.id.input_power);
        iv_connection_status = mView.findViewById(R.id.connection_status);
        tv_invert_status = mView.findViewById(R.id.inverter_status);
        tv_optimizer_status = mView.findViewById(R.id.optimizer_status);
        tv_administrator_status = mView.findViewById(R.id.administrator_status);
        iv_inverter = mView.findViewById(R.id.inverter);
        ll_container = mView.findViewById(R.id.container);
        mLLMgmtContainer = mView.findViewById(R.id.administrator_status_container);
        mTvAlarm = mView.findViewById(R.id.alarm_recomend);
        // Hidden until the first read result arrives, so the layout's placeholder values are never
        // shown; onReadConfigResult makes it visible.
        ll_container.setVisibility(View.GONE);
        iv_inverter.setImageResource(ImageUtils.getInverterIcon());
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.device_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, 1));
        // The adapter starts empty; updateUI passes it a new device list on every poll.
        mDeviceListVerAdapter = new DeviceListVerAdapter(getActivity());
        mRecyclerView.setAdapter(mDeviceListVerAdapter);
    }

    private void initVariable() {
        // Resetting these makes the next read behave as a first load, with a fresh presenter and a
        // fresh dialog.
        mConfigCompletePresenter = null;
        mShowLoading = true;
        mAlertDialog = null;

        setHandler(this);
    }

    private static void setHandler(ConfigCompleteFragment fragment) {
        mHandler = new FragmentHandler(fragment);
    }

    /**
     * Sets the label of the bottom-right button using the same conditions as writeRegisterForNext
     * and handleClickEvent, so all three must change together. Example: FUSION_HOME_NETECO with
     * mIsConnected false falls through to "complete".
     */
    public void updateViewAccordingToConfig() {
        String localToolsUserId = PreferencesUtils.getInstance().getString("localToolsUserId");
        Logger2.debug(TAG, "localToolsUserId:" + localToolsUserId);
        // TextUtils.isEmpty treats both a missing (null) and an empty user id as absent.
        if ((mCurrentConfig == ConfigCompleteEntity.CONFIG.FUSION_SOLAR_INCLUDE && !TextUtils.isEmpty(localToolsUserId))) {
            mContext.updateBottomRight(R.string.next_step);
        } else if (mCurrentConfig == ConfigCompleteEntity.CONFIG.FUSION_HOME_NETECO && mIsConnected) {
            mContext.updateBottomRight(R.string.fh_register_power_station);
        } else {
            mContext.updateBottomRight(R.string.complete);
        }
    }

    /**
     * Called by the handler on every poll; the progress dialog appears only while the first result
     * is pending.
     */
    private void getData() {
        if (mShowLoading) {
            mContext.showProgressDialog();
        }
        getPresenter().readConfigData(this);
    }

    @Override
    public void onReadConfigResult(ConfigCompleteEntity entity) {
        // updateUI runs before mShowLoading is cleared, so on the first result error values are
        // written (for example "NA"); on later polls they leave the previous text in place.
        updateUI(entity);
        if (mShowLoading) {
            mShowLoading = false;
            mContext.closeProgressDialog();
            ll_container.setVisibility(View.VISIBLE);
            // The management status row stays visible only when isNonL1L2N returns true.
            if (!MachineRecognitionUtils.isNonL1L2N()) {
                mLLMgmtContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onReadAdministratorAddress(ConfigCompleteEntity entity) {
        // Caches the link details that later decide the button label, the dialog and the
        // navigation target.
        mCurrentConfig = entity.getConfigType();
        mNetIp = entity.getNetIP();
        mSn = entity.getSN();
        mRegistrationCode = entity.getRegistrationCode();
        mIsConnected = entity.isConnected();
        // Status text is refreshed first, then the button label, on each call.
        updateAdministratorStatus();
        updateViewAccordingToConfig();
    }

    /**
     * Marks local setup as finished, records the network result and, only when a user id is
     * stored, appends this device's SN to the user and SN record.
     */
    private void storeDataForFusionSolar() {
        PreferencesUtils.getInstance().putBoolean2("localToolsFinish", true);
        PreferencesUtils.getInstance().putBoolean2("localToolsNetworkResult", mIsConnected);
        String userId = PreferencesUtils.getInstance().getString("localToolsUserId");
        String oldUserAndSN = PreferencesUtils.getInstance().getString("localToolsUserAndSN");
        if (!TextUtils.isEmpty(userId)) {
            PreferencesUtils.getInstance().putString2("localToolsUserAndSN", formUserAndSnString(userId, mSn, oldUserAndSN));
        }
        Logger2.info(TAG, "localToolsNetworkResult:" + PreferencesUtils.getInstance().getBoolean("localToolsNetworkResult"));
        Logger2.info(TAG, "localToolsFinish:" + PreferencesUtils.getInstance().getBoolean("localToolsFinish"));
        Logger2.info(TAG, "localToolsUserAndSN:" + PreferencesUtils.getInstance().getString("localToolsUserAndSN"));

    }

    /**
     * Builds a record of the form "userId:sn,time;sn,time", with time in milliseconds since the
     * epoch. It expects any previous value to begin with the user id and a colon, which is how
     * this method writes it. Example: old "u1:SN1,100", user u1, sn SN2, time 200 gives
     * "u1:SN1,100;SN2,200". With user u2 the result is "u2:SN2,200", and the old entries are
     * dropped.
     */
    private String formUserAndSnString(String userId, String sn, String oldUserAndSn) {
        String time = String.valueOf(System.currentTimeMillis());
        String userAndSnString = "";
        if (!TextUtils.isEmpty(oldUserAndSn)) {
            String previousUserId = oldUserAndSn.substring(0, oldUserAndSn.indexOf(":"));
            if (previousUserId.equals(userId)) {
                userAndSnString = oldUserAndSn + ";";
                userAndSnString += sn + "," + time;

            } else {
                userAndSnString = userId + ":" + sn + "," + time;
            }

        } else {
            userAndSnString = userId + ":" + sn + "," + time;

        }

        return userAndSnString;

    }


    /**
     * When either case holds, onNextResult is not called; navigation happens later from the dialog
     * button. Until then the trusted flag is set and link reconnection is disabled, and
     * handleClickEvent reverses both. In every other case the flow continues at once.
     */
    @Override
    public void writeRegisterForNext(OneKeyBaseFragment.NextResultInterface nextResultInterface) {
        String userId = PreferencesUtils.getInstance().getString("localToolsUserId");
        if ((mCurrentConfig == ConfigCompleteEntity.CONFIG.FUSION_SOLAR_INCLUDE && !TextUtils.isEmpty(userId))
                || (mCurrentConfig == ConfigCompleteEntity.CONFIG.FUSION_HOME_NETECO && mIsConnected)) {
            showAlertDialog();
            DeviceConfig.setTrustedFlag(true);
            // 不需要重连
            LinkMonitor.getInstance().setReconnectDisabled(true);
        } else {
            nextResultInterface.onNextResult();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the ConfigCompleteFragment interface --OnPause");
        // Stops the polling loop while the page is not in the foreground.
        mHandler.removeMessages(MESSAGE_READ_DATA);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "Leave the ConfigCompleteFragment interface --OnResume");
        // Triggers an immediate read, which then re-posts itself every 5000 ms.
        mHandler.sendEmptyMessage(MESSAGE_READ_DATA);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "Leave the ConfigCompleteFragment interface --OnDestroy");
        // Clears any pending read so no poll fires after destruction.
        mHandler.removeMessages(MESSAGE_READ_DATA);
    }

    /**
     * A static class holding only a WeakReference, so queued messages do not keep the fragment
     * alive through an implicit outer reference.
     */
    private static class FragmentHandler extends Handler {
        WeakReference<ConfigCompleteFragment> fragmentRef;

        private FragmentHandler(ConfigCompleteFragment fragment) {
            this.fragmentRef = new WeakReference<ConfigCompleteFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ConfigCompleteFragment mFragment = fragmentRef.get();
            switch (msg.what) {
                case MESSAGE_READ_DATA:
                    mFragment.getData();
                    // The loop continues until onPause or onDestroy removes the pending message.
                    sendEmptyMessageDelayed(MESSAGE_READ_DATA, 5000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs from the dialog's confirm button: it logs the consent time and app version, dismisses
     * the dialog and undoes the trusted flag and the reconnect block set in writeRegisterForNext.
     */
    private void handleClickEvent() {
        Logger2.info(TAG, "Current authorization status：user agrees to connect network; authorization time: "
                + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis())
                + ", APP Version：" + SolarApplication.getVersionName() + ", APP BVersion: B018.");
        mAlertDialog.dismiss();
        DeviceConfig.setTrustedFlag(false);
        // 重连功能恢复
        LinkMonitor.getInstance().setReconnectDisabled(false);
        String userId = PreferencesUtils.getInstance().getString("localToolsUserId");
        // The FUSION_SOLAR_INCLUDE case saves the results, pops every managed activity and
        // finishes the host. The connected FUSION_HOME_NETECO case opens registration with the
        // cached IP, SN and code. Any other state only logs, leaving the dialog closed with no
        // navigation.
        if (mCurrentConfig == ConfigCompleteEntity.CONFIG.FUSION_SOLAR_INCLUDE && !TextUtils.isEmpty(userId)) {
            storeDataForFusionSolar();
            ActivityManager.getActivityManager().popAllActivity();
            mContext.finish();
        } else if (mCurrentConfig == ConfigCompleteEntity.CONFIG.FUSION_HOME_NETECO && mIsConnected) {
            mContext.jumpToRegisterPage(mNetIp, mSn, mRegistrationCode);
        } else {
            Logger2.info(TAG, "handleClickEvent error");
        }
    }

    /**
     * The message is composed only when the dialog is first built, so it reflects the SSID at that
     * moment. Later calls just show the same dialog again.
     */
    private void showAlertDialog() {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialogBuilder(mContext)
                    .build()
                    .setCancelable(false)
                    .setTitle(mContext.getResources().getString(R.string.tip_title))
                    .setMessageAlignment(2);
            mAlertDialog.setNegativeButton(mContext.getResources().getString(R.string.make_sure), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClickEvent();
                }
            });
            String ssid = mContext.getSSID();
            String message = mContext.getResources().getString(R.string.fh_connect_internet) + "<br>";
            // A null SSID selects the mobile-internet prompt. Otherwise the SSID is inserted in a
            // blue HTML font tag after the prompt text.
            if (ssid == null) {
                message += mContext.getResources().getString(R.string.fh_mobile_phone_internet) + "<br>";
            } else {
                String htmlString = "<font color='#057dff'>" + mContext.getSSID() + "</font>";
                message += mContext.getResources().getString(R.string.fh_open_mobile_phone_internet) + htmlString + "<br>";
            }
            mAlertDialog.setMessageLineSpacing(0f, 1.5f);
            mAlertDialog.setMessageHtml(message);
        }
        mAlertDialog.show();
    }

    private void writeFirstPowerOn() {
        getPresenter().writeFirstPowerOn();
    }

    /**
     * The text depends only on the cached connection flag.
     */
    private void updateAdministratorStatus() {
        if (mIsConnected) {
            tv_administrator_status.setText(R.string.connect_success);
        } else {
            tv_administrator_status.setText(R.string.management_system_state_fal);
        }
    }

    /**
     * Refreshes status, PV, alarm, grid values and the device list from one read result.
     */
    private void updateUI(ConfigCompleteEntity entity) {
        updateInvertStatus(entity.getDeviceStatus());
        updatePv(entity);
        updateAlarm(entity);
        int outputMode = entity.getOutputMode();
        // Output modes 0 and 1 are drawn as three phases, and any other value as a single phase in
        // right_top2. Example: mode 1 labels line voltages AB, BC, CA and currents A, B, C.
        if (outputMode == 0 || outputMode == 1) {
            updateThreePhase(entity);
        } else {
            //single phase
            updateVoltageAndCurrent(entity);
        }
        mDeviceListVerAdapter.setData(entity.getmDeviceInfoList());
    }

    private void updateAlarm(ConfigCompleteEntity entity) {
        if (entity.getAlarmNum() == 0) {
            mTvAlarm.setVisibility(View.GONE);
        } else {
            mTvAlarm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows at most four PV strings. With one or two strings the text starts at slot 1 (left_top2)
     * so it sits centred; with three or four it starts at slot 0. Example: a count of 2 puts "PV1:
     * ..." in left_top2 and "PV2: ..." in left_bottom1. A count of 1 uses the plain "PV: " label,
     * and a count of 6 is capped to 4.
     */
    private void updatePv(ConfigCompleteEntity entity) {
        TextView[] pvVolCur = {left_top1, left_top2, left_bottom1, left_bottom2};
        String[] prefix = {"PV1: ", "PV2: ", "PV3: ", "PV4: "};
        final int pvNum = entity.getPvCount();
        List<Float> pvVoltage = entity.getPvVoltage();
        List<Float> pvCurrent = entity.getPvCurrent();
        int showNum = pvNum <= 4 ? pvNum : 4;
        // Integer.MIN_VALUE passes through the cap unchanged and is caught here, together with
        // zero and missing lists. Both lists must hold at least showNum values.
        if (showNum == Integer.MIN_VALUE || showNum == 0 || pvVoltage == null || pvCurrent == null) {
            // Only left_top2 gets "NA", and because it is flagged as error data it is written only
            // during the first load.
            updateTextView(pvVolCur[1], "NA", true);
        } else {
            for (int i = 0; i < showNum; i++) {
                float voltage = pvVoltage.get(i);
                float current = pvCurrent.get(i);
                boolean isErrorData = false;
                // Only when both values equal Float.MIN_VALUE is the entry treated as error data;
                // if just one matches, the text is still written.
                if (voltage == Float.MIN_VALUE && current == Float.MIN_VALUE) {
                    isErrorData = true;
                }
                String voltageValue = ValueFormatter.formatWithUnit(voltage, 10, "V");
                String currentValue = ValueFormatter.formatWithUnit(current, 100, "A");
                String pvVolCurStr = null;
                if (showNum == 1) {
                    pvVolCurStr = "PV: " + voltageValue + "/" + currentValue;
                } else {
                    pvVolCurStr = prefix[i] + voltageValue + "/" + currentValue;
                }
                if (showNum < 3) {
                    updateTextView(pvVolCur[i + 1], pvVolCurStr, isErrorData);
                } else {
                    updateTextView(pvVolCur[i], pvVolCurStr, isErrorData);
                }
            }
        }
    }


    /**
     * Single-phase output fills only right_top2, the middle slot used by three-phase output.
     */
    private void updateVoltageAndCurrent(ConfigCompleteEntity entity) {
        float voltage = entity.getVoltage();
        float current = entity.getCurrent();
        boolean isErrorData = false;
        if (voltage == Float.MIN_VALUE && current == Float.MIN_VALUE) {
            isErrorData = true;
        }
        String voltageValue = ValueFormatter.formatWithUnit(voltage, 10, "V");
        String currentValue = ValueFormatter.formatWithUnit(current, 100, "A");
        String finalValue = voltageValue + "/" + currentValue;
        updateTextView(right_top2, finalValue, isErrorData);
    }


    /**
     * Both lists must contain three values. In mode 0 the phase label goes before the voltage
     * only, giving "A: <voltage>/<current>"; mode 1 also labels each current.
     */
    private void updateThreePhase(ConfigCompleteEntity entity) {
        TextView[] voltageCurrent = {right_top1, right_top2, right_bottom1};
        final List<Float> voltage = entity.getThreePhaseVoltage();
        final List<Float> current = entity.getThreePhaseCurrent();
        if (voltage != null && current != null) {
            String[] phaseVoltage = {"A: ", "B: ", "C: "};
            String[] phaseCurrent = {"", "", ""};
            if (entity.getOutputMode() == 1) {
                phaseVoltage[0] = "AB: ";
                phaseVoltage[1] = "BC: ";
                phaseVoltage[2] = "CA: ";
                phaseCurrent[0] = "A: ";
                phaseCurrent[1] = "B: ";
                phaseCurrent[2] = "C: ";
            }
            for (int i = 0; i < 3; i++) {
                float voltageValue = voltage.get(i);
                float currentValue = current.get(i);
                boolean isErrorData = false;
                if (voltageValue == Float.MIN_VALUE && currentValue == Float.MIN_VALUE) {
                    isErrorData = true;
                }
                String voltageStr = ValueFormatter.formatWithUnit(voltageValue, 10, "V");
                String currentStr = ValueFormatter.formatWithUnit(currentValue, 100, "A");
                String finalValue = phaseVoltage[i] + voltageStr + "/" + phaseCurrent[i] + currentStr;
                updateTextView(voltageCurrent[i], finalValue, isErrorData);
            }
        } else {
            // Missing lists write "NA" into right_top1 only, and only during the first load.
            updateTextView(voltageCurrent[0], "NA", true);
        }
    }

    // 根据逆变器状态码设置状态图标和状态文字
    private void updateInvertStatus(int statusCode) {
        // Each listed group of codes selects one icon; codes not listed, including
        // Integer.MIN_VALUE, fall to the default online icon.
        switch (statusCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 256:
            case 2304:
            case 2560:
            case 40960:
                iv_connection_status.setImageResource(R.drawable.status_other);
                break;
            case 45056:
            case 49152:
                iv_connection_status.setImageResource(R.drawable.status_offline);
                break;
            case 512:
            case 769:
            case 770:
            case 771:
            case 773:
            case 774:
            case 775:
            case 776:
                iv_connection_status.setImageResource(R.drawable.status_online);
                break;
            case 768:
                iv_connection_status.setImageResource(R.drawable.status_break_down);
                break;
            default:
                iv_connection_status.setImageResource(R.drawable.status_online);

                break;
        }
        String status = SolarUtils.getInverterStatusText(mContext, statusCode);
        boolean isErrorData = false;
        // Integer.MIN_VALUE replaces the looked-up text with "NA" and is flagged so it is written
        // only during the first load.
        if (statusCode == Integer.MIN_VALUE) {
            status = "NA";
            isErrorData = true;
        }
        updateTextView(tv_invert_status, status, isErrorData);
    }


    /**
     * Created lazily; after initVariable resets it, the writeFirstPowerOn call in
     * onActivityCreated creates the instance that polling then reuses.
     */
    private ConfigCompletePresenter getPresenter() {
        if (mConfigCompletePresenter == null) {
            mConfigCompletePresenter = new ConfigCompletePresentImpl();
        }
        return mConfigCompletePresenter;
    }


    /**
     * After the first load, error values are skipped so the last good reading stays on screen;
     * during the first load they are written so placeholders are replaced.
     */
    private void updateTextView(TextView textView, String content, boolean isErrorData) {
        if (isErrorData && !mShowLoading) {
            return;
        }
        textView.setText(content);
    }

}

/*
 * Settings screen for an energy-storage battery. In edit mode (mAdded false) it shows the stored
 * address, charge/discharge power limits and capacity cutoffs. It writes each edited value through
 * ConnectService and can delete the battery. In add mode (mAdded true) it only keeps edits in the
 * views and later submits address and type together. Data comes from arguments packed by
 * newInstance and from local broadcasts that mLocalReceiver accepts only between onResume and
 * onPause. An edit flows onClick → showDialog → sendCommand → writeCommand, and a success
 * broadcast triggers refreshData.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.RS485ConfigNewActivity;
import com.huawei.fusionhome.solarmate.activity.device.DevMaintenanceActivity;
import com.huawei.fusionhome.solarmate.activity.view.ExpertItemView;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.CustomDialog;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ViewHeightAnimator;
import com.huawei.util.log.Logger2;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CNSettingsFragment extends Fragment implements View.OnClickListener, ExpertItemView.SendCommond {
    public static final String TAG = "CNSettingsFragment";
    /**
     * Static, so it is shared by every instance and set from outside through dbCnType; initView
     * reads it to decide whether the configuration tip row is shown.
     */
    private static String cnType;
    private ExpertItemView mCNType;
    private View mView;
    private LinearLayout mLlPullExtra, mLlExtraMenu, mTypeTip;
    /**
     * Read from the arguments in initView, which runs from onActivityCreated before onResume, so
     * onResume already sees the real value. The value decides add mode (true) versus edit mode
     * (false) everywhere below.
     */
    private boolean mAdded;
    private RegisterAddress registerAddress = RegisterAddress.getInstance();
    private ImageView mIvPull;
    private TextView mTvPullExtra, mTvInstallType;
    /**
     * Stays -1 until the first global layout records the extra menu's natural height; animateOpen
     * and animateClose animate between 0 and this value.
     */
    private int mHiddenViewMeasuredHeight = -1;
    /**
     * These five values start at 0 and are filled only by readRangeMax. Until every read succeeds,
     * the power ranges built from them stay at their earlier values.
     */
    private int pMax;                           //电站额定功率  30075
    private int ratedChargePower;               //额定充电功率  37007
    private int ratedDischargePower;            //额定放电功率  37009
    private int chargePowerUpperLimit;          //最大充电功率 37046
    private int dischargePowerUpperLimit;       //最大放电功率 37048
    //自带的广播
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action strings double as result codes. "155"–"160" are the send tags used by
            // onClick, showDialog and commandInfo, and "101" is the REQ_TYPE that deleteCn passes
            // to writeSerialRegister.
            switch (intent.getAction()) {
                case "READ_MODEL_CONFIG_CN_DB": // get battery db
                    Logger2.info(TAG, "READ_MODEL_CONFIG_CN_DB");
                    String[] read_cn = intent.getStringArrayExtra("read_cn");

                    // Requires at least seven entries, although only indexes 2 to 5 are read here.
                    // Indexes 2 and 3 are raw power values scaled down by 1000, for example "3500"
                    // becomes "3.500". Indexes 4 and 5 are shown as they are.
                    if (read_cn != null && read_cn.length > 6) {
                        ((TextView) mView.findViewById(R.id.address_value_txt)).setText("15");
                        ((TextView) mView.findViewById(R.id.cd_cap_txt)).setText(read_cn[4]);
                        ((TextView) mView.findViewById(R.id.cd_value_txt)).setText(SolarUtils.replaceCommaWithDot(getGainString(read_cn[2], 1000)));
                        ((TextView) mView.findViewById(R.id.fd_cap_txt)).setText(read_cn[5]);
                        ((TextView) mView.findViewById(R.id.fd_value_txt)).setText(SolarUtils.replaceCommaWithDot(getGainString(read_cn[3], 1000)));
                    }
                    // Runs even when the array is short or missing, so the power range registers
                    // are re-read after every refresh.
                    readRangeMax();
                    break;
                case "155":
                case "156":
                case "158":
                case "159":
                case "157":
                case "160":
                    ((ModelSettingsActivity) getActivity()).closeProgressDialog();
                    // A missing response or one that did not resolve counts as failure. On success
                    // refreshData asks the service for fresh values, and those values come back
                    // through the "READ_MODEL_CONFIG_CN_DB" case.
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response == null || !response.isResolveOk()) {
                        Toast.makeText(getActivity(), getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                        ((ModelSettingsActivity) getActivity()).closeProgressDialog();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                        refreshData();
                    }

                    break;
                case "101":
                    Logger2.info(TAG, "CNSetting:");
                    HashMap<String, String> values = (HashMap<String, String>) intent.getSerializableExtra("mapValues");
                    // Any non-null map counts as a successful delete; its contents are not
                    // inspected. On success the hosting activity closes.
                    if (values != null) {
                        Toast.makeText(context, R.string.delete_cn_s, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    } else {
                        Toast.makeText(context, R.string.delete_cn_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        }
    };
    /**
     * Parallel to mAllTypeValue: the display name at index i maps to the numeric type at the same
     * index, which submit writes to the battery type register.
     */
    private String[] mAllTypes = new String[]{"LG-RESU"};
    private String[] mAllTypeValue = new String[]{"1"};
    private String mBatteryVersion = "";
    private int[] mPAX = null;
    private CustomDialog delTipDialog = null;
    /**
     * Shared buffer for register writes. deleteCn and submit clear it before adding their
     * requests, and writeSerialRegister sends its current contents.
     */
    private List<RegisterRequest> requestParams = new ArrayList<>();

    /**
     * Bundle keys are built from the class simple name: the plain name holds data, name+"1" holds
     * mPAX, name+"2" holds dbDatas, and name+0 (the string "CNSettingsFragment0") holds mAdded.
     * initView, checkValue and submit must read with the same keys.
     */
    public static CNSettingsFragment newInstance(String[] data, String[] dbDatas, boolean mAdded, int[] mPAX) {

        Bundle args = new Bundle();
        CNSettingsFragment fragment = new CNSettingsFragment();
        // The Bundle is attached before it is filled; this works because the fragment keeps the
        // same Bundle object, so later puts are still visible.
        fragment.setArguments(args);
        args.putIntArray(fragment.getClass().getSimpleName() + "1", mPAX);
        args.putStringArray(fragment.getClass().getSimpleName(), data);
        args.putStringArray(fragment.getClass().getSimpleName() + "2", dbDatas);
        args.putBoolean(fragment.getClass().getSimpleName() + 0, mAdded);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.cn_settings_fragment, null);
        TextView textView = ((TextView)mView.findViewById(R.id.tv_db_tips2));
        // The tip text is the concatenation of two string resources, with nothing between them.
        textView.setText(getResources().getString(R.string.no_cn_notes)+getResources().getString(R.string.no_cn_tips_2));
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(155));
        filter.addAction(String.valueOf(156));
        filter.addAction(String.valueOf(159));
        filter.addAction(String.valueOf(158));
        filter.addAction(String.valueOf(160));
        filter.addAction(String.valueOf(157));
        filter.addAction("READ_MODEL_CONFIG_CN_DB");
        filter.addAction("101");
        // Registration lasts only while the fragment is resumed, so results broadcast while it is
        // paused are not seen here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalReceiver,
                filter);

        // In edit mode every resume shows the progress dialog and reloads, so values changed
        // elsewhere appear on return. The dialog is closed in readRangeMax only after all five
        // range reads succeed.
        if (!mAdded) {
            ((ModelSettingsActivity) getActivity()).showProgressDialog();
            refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that was never registered is caught and only logged.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
        } catch (Exception e) {
            Logger2.debug(TAG, "unregisterReceiver ex-onPause");
        }
    }

    private void refreshData() {
        Intent intent = new Intent(getContext(), ConnectService.class);
        // Request tag 1088 for ConnectService.
        intent.putExtra("TAG", 1088);
        Logger2.info(TAG, "Send reading meter related information");
        getContext().startService(intent);
    }

    private void initView() {
        mTvInstallType = mView.findViewById(R.id.tv_look_battery_install_type);
        mTvInstallType.setOnClickListener(this);
        mAdded = getArguments().getBoolean(getClass().getSimpleName() + 0, false);
        mPAX = getArguments().getIntArray(getClass().getSimpleName() + "1");

        Logger2.info(TAG, "mPAX" + Arrays.toString(mPAX));

        String[] cnData = getArguments().getStringArray(getClass().getSimpleName());
        Logger2.info(TAG, "data = " + Arrays.toString(cnData));
        mCNType = (ExpertItemView) mView.findViewById(R.id.cn_type);
        mCNType.init(getActivity(), 2, getString(R.string.cn_text), getString(R.string.cn_text),
                registerAddress.getBatType(), R.layout.expert_drop_battery_item);
        mIvPull = ((ImageView) mView.findViewById(R.id.iv_pull_Extra));
        mIvPull.setOnClickListener(this);
        mLlPullExtra = (LinearLayout) mView.findViewById(R.id.ll_pull_extra);
        mTypeTip = mView.findViewById(R.id.cn_config_tip_ll);
        mTypeTip.setOnClickListener(this);
        mLlExtraMenu = (LinearLayout) mView.findViewById(R.id.extra_menu);

        // The one-time layout listener captures the menu's laid-out height before hiding it. It
        // removes itself so that later layout passes, including those during the height animation,
        // do not overwrite the value or hide the menu again.
        mLlExtraMenu.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mHiddenViewMeasuredHeight = mLlExtraMenu.getHeight();
                        mLlExtraMenu.setVisibility(View.GONE);
                        mLlExtraMenu.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                });


        mTvPullExtra = ((TextView) mView.findViewById(R.id.tv_pull_Extra));
        String type = "";
        // Falls back to an empty type when the data array is missing, empty or starts with an
        // empty name.
        if (cnData != null && cnData.length != 0 && !TextUtils.isEmpty(cnData[0])) {
            type = cnData[0];
        }

        // In add mode the single known type is preselected and the pull-down row is made invisible
        // but still keeps its space.
        if (mAdded) {
            type = "LG-RESU";
            mLlPullExtra.setVisibility(View.INVISIBLE);
        } else {
            mLlPullExtra.setVisibility(View.VISIBLE);
        }
        mCNType.initPopY(mAllTypeValue, mAllTypes, type, mAdded);

        mCNType.setSendCommond(this);

        // Each field sits in its own try block. A null or short cnData throws here, the exception
        // is only logged, the field keeps its layout text, and the remaining fields are still set.
        try {
            mView.findViewById(R.id.address_value_txt).setOnClickListener(this);
            if (!mAdded) {
                ((TextView) mView.findViewById(R.id.address_value_txt)).setText("15");
            } else {
                Logger2.info(TAG, "mAdded :" + mAdded);
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "", e);
        }

        try {
            mView.findViewById(R.id.cd_value_txt).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.cd_value_txt).setOnClickListener(this);
            if (!mAdded) {
                ((TextView) mView.findViewById(R.id.cd_value_txt)).setText(SolarUtils.replaceCommaWithDot(getGainString(cnData[2], 1000)));
            } else {
                Logger2.info(TAG, "mAdded :" + mAdded);
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "", e);
        }

        try {
            mView.findViewById(R.id.fd_value_txt).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.fd_value_txt).setOnClickListener(this);
            if (!mAdded) {
                ((TextView) mView.findViewById(R.id.fd_value_txt)).setText(SolarUtils.replaceCommaWithDot(getGainString(cnData[3], 1000)));
            } else {
                Logger2.info(TAG, "mAdded :" + mAdded);
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "", e);
        }

        // 容量配置
        try {
            mView.findViewById(R.id.cd_cap_txt).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.cd_cap_txt).setOnClickListener(this);
            if (!mAdded) {
                ((TextView) mView.findViewById(R.id.cd_cap_txt)).setText(cnData[4]);
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception msg = " + e.getMessage(), e);
        }

        try {
            mView.findViewById(R.id.fd_cap_txt).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.fd_cap_txt).setOnClickListener(this);
            if (!mAdded) {
                ((TextView) mView.findViewById(R.id.fd_cap_txt)).setText(cnData[5]);
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception   data[5]  msg = " + e.getMessage(), e);
        }


        // Index 7 exists only when cnData has at least eight entries; otherwise mBatteryVersion
        // stays "".
        try {
            mBatteryVersion = cnData[7];
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception   data[7]  msg = " + e.getMessage(), e);
        }

        // Add mode hides the four power and capacity rows, so only address and type are entered
        // before submit.
        if (mAdded) {
            mView.findViewById(R.id.layout_maximum_charge_power).setVisibility(View.GONE);
            mView.findViewById(R.id.layout_maximum_discharge_power).setVisibility(View.GONE);
            mView.findViewById(R.id.layout_maximum_charge_capacity).setVisibility(View.GONE);
            mView.findViewById(R.id.layout_maximum_discharge_capacity).setVisibility(View.GONE);
        }

        Logger2.info(TAG, "CnType :" + cnType + "-mAdded :" + mAdded);
        // An empty or null cnType leaves the tip row with its layout default. Types "0", "1", "3"
        // and "4" show the tip only in edit mode; any other value hides it.
        if (!TextUtils.isEmpty(cnType)) {
            if ((cnType.equals("0") || cnType.equals("1")
                    || cnType.equals("3") || cnType.equals("4")) && !mAdded) {
                mTypeTip.setVisibility(View.VISIBLE);
            } else {
                mTypeTip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Divides the parsed number by gain and formats it with as many decimals as gain has zeros.
     * Gains 1, 10, 100 and 1000 are supported; any other gain uses "#", which shows no decimals.
     * Example with gain 1000: "3500" → 3.5 → "3.500".
     */
    private String getGainString(String valString, int gain) {

        // Empty or null input is treated as "0", which comes out as "0.000" for gain 1000.
        if (TextUtils.isEmpty(valString)) {
            valString = "0";
        }

        DecimalFormat decimalFormat;
        try {
            float valFloat = Float.parseFloat(valString);
            valFloat = valFloat / gain;
            String style;
            switch (gain) {
                case 1:
                    style = "#";
                    break;
                case 10:
                    style = "#.0";
                    break;
                case 100:
                    style = "#.00";
                    break;
                case 1000:
                    style = "#.000";
                    break;
                default:
                    style = "#";
                    break;
            }

            //使用样式格式化数值并返回格式化结果
            decimalFormat = new DecimalFormat(style);
            //返回格式化结果
            valString = decimalFormat.format(valFloat);

            // DecimalFormat with a "#" integer part drops the leading zero, so 0.5 would print as
            // ".500". These two checks restore "0.500", including in locales that use a comma as
            // the decimal separator.
            if (valString.startsWith(".")) {
                valString = "0" + valString;
            }

            if (valString.startsWith(",")) {
                valString = valString.replace(",", "0.");
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "getGainString", e);
        }

        return valString;

    }

    /**
     * 获取充电功率上下限
     *
     * @return
     */
    private String getCDRange() {
        // Always returns a new five-element array, so the empty check below does not reject an
        // array built by getRangeData.
        int[] arr = getRangeData();
        int CFDMask = getCFDMask();
        if (arr == null || arr.length == 0) {
            return "[0,0]";
        }
        try {
            Logger2.info(TAG, "CFDMask:" + CFDMask);//         arr[0]=pMax; arr[1]=额定充电功率;arr[2]=额定放电功率;arr[3]=最大充电功率;arr[4]=最大放电功率;
            int val;
            // Mask bit 0: the upper bound is the smaller of plant rated power and rated charge
            // power, e.g. pMax 5000 and 3000 give "[0,3.000]". Mask bit 1: the bound is the
            // maximum charge power register alone.
            if (CFDMask == 0) {
                val = Math.min(arr[0], arr[1]);
            } else {
                int i = arr[3];
                Logger2.info(TAG, "FDMask=1 arr[3]" + i);
                val = i;
            }
            // Before readRangeMax succeeds all values are 0, giving "[0,0.000]". A dialog with
            // that range accepts only 0, which showDialog then rejects as a setting failure.
            return "[0," + SolarUtils.replaceCommaWithDot(getGainString(val, 1000)) + "]";//修改逗号变点

        } catch (Exception e) {
            Logger2.logException(TAG, "Exception msg = " + e.getMessage(), e);
        }
        return "[0,0]";
    }

    /**
     * Integer overload that forwards to the string version through String.valueOf.
     */
    private String getGainString(int val, int gain) {
        String s = String.valueOf(val);
        return getGainString(s, gain);
    }


    /**
     * 获取放电功率上下限
     *
     * @return
     */
    private String getFDRange() {
        int[] arr = getRangeData();
        int CFDMask = getCFDMask();
        if (arr == null || arr.length == 0) {
            return "[0,0]";
        }
        try {
            Logger2.info(TAG, "CFDMask:" + CFDMask);//         arr[0]=pMax;额定充电功率;额定放电功率;最大充电功率;最大放电功率;
            // arr[0]=pMax; arr[1]=额定充电功率;arr[2]=额定放电功率;arr[3]=最大充电功率;arr[4]=最大放电功率;
            int val;
            // Same choice as getCDRange but for discharge: the smaller of pMax and rated discharge
            // power when the mask bit is 0, else the maximum discharge power register.
            if (CFDMask == 0) {
                val = Math.min(arr[0], arr[2]);
            } else {
                int i = arr[4];
                Logger2.info(TAG, "FDMask=1 arr[4]" + i);
                val = i;
            }
            return "[0," + SolarUtils.replaceCommaWithDot(getGainString(val, 1000)) + "]";//修改逗号变点
        } catch (Exception e) {
            Logger2.logException(TAG, "getFDRange Exception msg = " + e.getMessage(), e);
        }
        return "[0,0]";
    }

    /**
     * 读取 pMax(30075)；额定充电功率(37007)；额定放电功率(37009)；最大充电功率(37046)；最大放电功率(37048)；
     */
    private void readRangeMax() {
        Logger2.info(TAG, "readRangeMax()");
        // Each request reads 2 registers; the result is decoded with ByteUtils.bytesToInt.
        ArrayList<RegisterRequest> requestsList = new ArrayList<>();
        RegisterRequest item = new RegisterRequest(30075, 2);
        requestsList.add(item);
        requestsList.add(new RegisterRequest(37007, 2));
        requestsList.add(new RegisterRequest(37009, 2));
        requestsList.add(new RegisterRequest(37046, 2));
        requestsList.add(new RegisterRequest(37048, 2));

        ConnectServiceUtil.readRegister(requestsList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                // The five results are checked in order, and the first one that is missing or has
                // a status other than 1 ends the callback. Fields already stored keep their new
                // values, later fields keep their old ones, and the progress dialog stays open.
                RegisterResult r30075 = map.get(30075);
                if (r30075 != null && 1 == r30075.getStatus()) {
                    pMax = ByteUtils.bytesToInt(r30075.getResponseBytes());
                } else {
                    Logger2.info(TAG, "read30075exp code" + (r30075 == null ? "null" : r30075.getResponseLength() + "err code" + r30075.getResponseCode()));
                    return;
                }

                RegisterResult r37007 = map.get(37007);
                if (r37007 != null && 1 == r37007.getStatus()) {
                    ratedChargePower = ByteUtils.bytesToInt(r37007.getResponseBytes());
                } else {
                    Logger2.info(TAG, "37007exp code" + (r37007 == null ? "null" : r37007.getResponseLength() + "err code" + r37007.getResponseCode()));
                    return;
                }

                RegisterResult r37009 = map.get(37009);
                if (r37009 != null && 1 == r37009.getStatus()) {
                    ratedDischargePower = ByteUtils.bytesToInt(r37009.getResponseBytes());
                } else {
                    Logger2.info(TAG, "37009exp code" + (r37009 == null ? "null" : r37009.getResponseLength() + "err code" + r37009.getResponseCode()));
                    return;
                }

                RegisterResult r37046 = map.get(37046);
                if (r37046 != null && 1 == r37046.getStatus()) {
                    chargePowerUpperLimit = ByteUtils.bytesToInt(r37046.getResponseBytes());
                } else {
                    Logger2.info(TAG, "37046exp code" + (r37046 == null ? "null" : r37046.getResponseLength() + "err code" + r37046.getResponseCode()));
                    return;
                }

                RegisterResult r37048 = map.get(37048);
                if (r37048 != null && 1 == r37048.getStatus()) {
                    dischargePowerUpperLimit = ByteUtils.bytesToInt(r37048.getResponseBytes());
                } else {
                    Logger2.info(TAG, "37048exp code" + (r37048 == null ? "null" : r37048.getResponseLength() + "err code" + r37048.getResponseCode()));
                    return;
                }
                ((ModelSettingsActivity) getActivity()).closeProgressDialog();
            }
        });

    }

    /**
     * Index order is fixed, and getCDRange and getFDRange depend on it: 0 pMax, 1 rated charge, 2
     * rated discharge, 3 max charge, 4 max discharge.
     */
    public int[] getRangeData() {
        return new int[]{pMax, ratedChargePower, ratedDischargePower, chargePowerUpperLimit, dischargePowerUpperLimit};
    }

    /**
     * @return 功率掩码第 3 字节的第 5 位
     */
    private int getCFDMask() {
        // The mask is a static value on DevMaintenanceActivity, so it reflects whatever that
        // activity last stored.
        int powerMast = DevMaintenanceActivity.getPowerMast();
        byte[] bytes = ByteUtils.intToBytes(powerMast);
        Logger2.info(TAG, "getCFDMask bytes[3]:" + bytes[3]);
        // Takes bit 5 of element 3 of the array that ByteUtils.intToBytes returns. For example,
        // 0x20 there gives 1 and 0x1F gives 0. Masking with 0x01 after the shift keeps the result
        // 0 or 1 even when the byte is negative.
        return bytes[3] >> 5 & 0x01;
    }


    private void deleteBatteryDialog() {

        //初始化  dialog
        if (delTipDialog != null) {
            delTipDialog.dismiss();
            delTipDialog = null;
        }
        delTipDialog = new CustomDialog(getContext());
        delTipDialog.setTitleText(getContext().getResources().getString(R.string.hind_massage));
        delTipDialog.setMessageText(getContext().getResources().getString(R.string.fh_delete_battery_sure));
        delTipDialog.setYesButton(getContext().getResources().getString(R.string.make_sure), new CustomDialog.PositiveListener() {
            @Override
            public void onClick5() {
                deleteCn();
                delTipDialog.dismiss();
            }
        });
        delTipDialog.setNoButton(getContext().getResources().getString(R.string.cancel), new CustomDialog.NegativeListener() {
            @Override
            public void onClick4() {
                delTipDialog.dismiss();
            }
        });

        delTipDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.address_value_txt:

                // Arguments are title, allowed range, value multiplier, register address, register
                // count and send tag. The address accepts 1–247 and is written to one register at
                // 47001.
                showDialog(getString(R.string.commit_addr), "[1,247]"
                        , 1, 47001, 1, 155);
                break;
            case R.id.cd_value_txt:
                // The charge power range is computed on every tap, so it uses the latest values
                // from readRangeMax and the current mask bit.
                showDialog(getString(R.string.maxchongdianlv),getCDRange()
                        , 1, 47075, 2, 158);
                break;
            case R.id.fd_value_txt:
                showDialog(getString(R.string.maxfangdianlv), getFDRange()
                        , 1, 47077, 2, 157);
                break;
            case R.id.cd_cap_txt://最大充电容量
                // Capacity cutoffs use multiplier 10, so an entry of 95 is sent as 950 in edit
                // mode.
                showDialog(getString(R.string.chongdianstop), "[90,100]"
                        , 10, 47081, 1, 159);
                break;
            case R.id.fd_cap_txt://最大放电容量
                showDialog(getString(R.string.fangdianstop), "[12,20]"
                        , 10, 47082, 1, 160);
                break;
            case R.id.submit:
                // The same button submits a new battery in add mode and asks to delete the
                // existing one in edit mode.
                if (mAdded) {
                    submit();
                } else {
                    deleteBatteryDialog();
                }

                break;
            case R.id.iv_pull_Extra:
                if (mLlExtraMenu.getVisibility() == View.GONE) {
                    animateOpen(mLlExtraMenu);
                } else {
                    animateClose(mLlExtraMenu);
                }
                break;
            case R.id.cn_config_tip_ll:
                // Navigates only while the tip row is visible; the extra marks the configuration
                // screen as opened from this tip.
                if (mTypeTip.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(getActivity(), RS485ConfigNewActivity.class);
                    intent.putExtra("TagCnTypeTip", true);
                    startActivity(intent);
                }
                break;
            case R.id.tv_look_battery_install_type ://安装类型
                showInstallImage();
                break;
            default:
                break;
        }
    }

    private void deleteCn() {
        // Deletion writes 0 into one register at the battery type register's minimum address.
        // REQ_TYPE 101 matches the receiver's "101" case.
        requestParams.clear();
        requestParams.add(new RegisterRequest(registerAddress.getBatType().getMinValue(),
                1, ByteUtils.intToBytes(0)));

        writeSerialRegister(101);
    }


    private void animateClose(final LinearLayout view) {
        mIvPull.setImageResource(R.drawable.extra_expand_all);
        mTvPullExtra.setText(R.string.expand);
        // Falls back to the current height if the global layout listener has not yet recorded one.
        if (mHiddenViewMeasuredHeight == -1) {
            mHiddenViewMeasuredHeight = view.getHeight();
        }
        ValueAnimator animator =
                ViewHeightAnimator.animateHeight(view, mHiddenViewMeasuredHeight, 0);
        // The view becomes GONE only when the collapse finishes, so it stays visible while
        // shrinking.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    private void animateOpen(LinearLayout view) {
        mIvPull.setImageResource(R.drawable.extra_roll_back);
        mTvPullExtra.setText(R.string.pack_up);
        // The view must be visible before growing from 0, or the animation would run on a hidden
        // view.
        view.setVisibility(View.VISIBLE);
        ViewHeightAnimator.animateHeight(view, 0, mHiddenViewMeasuredHeight).start();
    }


    /**
     * Only tag 155 (address) is checked: the new address may not equal the address stored for the
     * database entry from the name+"2" arguments. Every other tag passes. The int 2 in the key
     * concatenates to the same "…2" key newInstance used.
     */
    private boolean checkValue(int value, int sendTag) {
        switch (sendTag) {
            case 155://commit addr
                if (value == DBDataUtils.getAddr(getArguments().getStringArray(getClass().getSimpleName() + 2))) {
                    Toast.makeText(getActivity(), R.string.amm_addr_not_same, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

        }
        return true;
    }

    private void submit() {

        // A work type of "0" requires existing database data before a battery can be added. Both
        // arrays come from the arguments set in newInstance.
        boolean isME = "0".equals(CNDataUtils.getWorkType(getArguments().getStringArray(getClass().getSimpleName())));
        if (isME && !DBDataUtils.isDBExists(getArguments().getStringArray(getClass().getSimpleName() + "2"))) {
            Toast.makeText(getActivity(), R.string.mode_db_cannot_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        String toString = ((TextView) mView.findViewById(R.id.address_value_txt)).getText().toString();
        if (TextUtils.isEmpty(toString)) {
            Toast.makeText(getActivity(), R.string.new_toast_addr, Toast.LENGTH_SHORT).show();
            return;
        }

        // The address must be non-empty, must parse as an int and must differ from the database
        // device's address; each failure shows its own toast and stops before anything is sent.
        int addr = 0, type = 0;
        try {
            addr = Integer.parseInt(((TextView) mView.findViewById(R.id.address_value_txt)).getText().toString());
        } catch (Exception e) {
            Toast.makeText(getActivity(), getResources().getString(R.string.addr_range_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if (addr == DBDataUtils.getAddr(getArguments().getStringArray(getClass().getSimpleName() + "2"))) {
            Toast.makeText(getActivity(), R.string.amm_addr_not_same, Toast.LENGTH_SHORT).show();
            return;
        }


        String value;
        try {
            value = mCNType.getValue();

            // Maps the selected display name back to its numeric value through the parallel
            // arrays. A name not in mAllTypes, or a null value from the selector, ends with a
            // setting-failed toast.
            int typeSelect = -1;
            for (int i = 0; i < mAllTypes.length; i++) {
                if (value.equals(mAllTypes[i])) {
                    typeSelect = i;
                    break;
                }
            }
            if (typeSelect == -1) {
                Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            type = Integer.parseInt(mAllTypeValue[typeSelect]);

        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
            Logger2.logException(TAG, "send_failed Exception msg = " + e.getMessage(), e);
            return;
        }

        ((ModelSettingsActivity) getActivity()).showProgressDialog();

        // The address write and the type write go out together in one request list. The type
        // request passes getMaxValue() in the argument position that other requests here use for
        // the register count.
        requestParams.clear();
        requestParams.add(new RegisterRequest(47001,
                1, ByteUtils.intToBytes(addr)));

        requestParams.add(new RegisterRequest(registerAddress.getBatType().getMinValue(),
                registerAddress.getBatType().getMaxValue(), ByteUtils.intToBytes(type)));

        writeSerialRegister(77);

        ((ModelSettingsActivity) getActivity()).showProgressDialog();
    }

    private void writeSerialRegister(int REQ_TYPE) {
        Intent intent = new Intent(getActivity(), ConnectService.class);
        // The list is passed as a Serializable extra, which works because requestParams is an
        // ArrayList. Request tag 1026 is paired with the caller's REQ_TYPE.
        intent.putExtra("mapValues", (Serializable) requestParams);
        Logger2.info(TAG, "requestParams:" + requestParams);
        intent.putExtra("TAG", 1026);
        intent.putExtra("REQ_TYPE", REQ_TYPE);
        Logger2.info(TAG, "Send add energy storage related information:" + REQ_TYPE);
        getActivity().startService(intent);
    }

    /**
     * Used only in the log line of commandInfo.
     */
    private boolean isTypeCommit() {
        return !mAdded;
    }

    @Override
    public void commandInfo(int value, int min, int max, ExpertItemView view) {
        Logger2.info(TAG, "commandInfo :" + value + ";" + min + ":" + max + ":" + isTypeCommit());
        if (!mAdded) {
            writeCommand(value, 156, min, max);
        }
    }

    /**
     * showDialog passes the register address and register count in the parameters named min and
     * max. In edit mode the value is multiplied by type, so a capacity of 95 with type 10 is
     * written as 950. In add mode the unscaled value is only shown in the matching field.
     */
    public void sendCommand(int value, int min, int max, int tag, int type) {
        Logger2.info(TAG, "sendCommand :" + value + ";" + min + ":" + max + ":" + tag + ":" + mAdded);


        if (!mAdded) {
            writeCommand(value * type, tag, min, max);
        } else {
            switch (tag) {
                case 155://commit addr
                    ((TextView) mView.findViewById(R.id.address_value_txt)).setText("" + value);
                    break;
                case 157://max fangdianlv
                    ((TextView) mView.findViewById(R.id.fd_value_txt)).setText("" + value);
                    break;
                case 158://max chongdianlv
                    ((TextView) mView.findViewById(R.id.cd_value_txt)).setText("" + value);
                    break;
                //电量
                case 159://max chongdianliang
                    ((TextView) mView.findViewById(R.id.cd_cap_txt)).setText("" + value);
                    break;
                case 160://max fangdian liang
                    ((TextView) mView.findViewById(R.id.fd_cap_txt)).setText("" + value);
                    break;

            }
        }


    }

    /**
     * The address check in checkValue runs before the progress dialog appears, so a rejected
     * address never leaves a spinner open. Request tag 1089 carries the value as a string, the
     * send tag as "expert_name", and min and max as "1070" and "1071".
     */
    private void writeCommand(int value, int tag, int min, int max) {
        if (!checkValue(value, tag)) return;
        ((ModelSettingsActivity) getActivity()).showProgressDialog();
        Intent intent1 = new Intent(getActivity(), ConnectService.class);
        intent1.putExtra("TAG", 1089);
        intent1.putExtra("value", "" + value);
        intent1.putExtra("expert_name", tag);
        intent1.putExtra("1070", "" + min);
        intent1.putExtra("1071", "" + max);

        getActivity().startService(intent1);
    }

    /**
     * 弹出 dialog
     *
     * @param title   标题
     * @param range   范围
     * @param type    调数据 类型 int/float
     * @param addr    地址
     * @param len     长度
     * @param sendTag 发送标识
     */
    private void showDialog(String title, String range, final int type, final int addr, final int len
            , final int sendTag) {

        // The range text is shown with the R.string.rang1 prefix. onConfirmed strips that prefix
        // again to recover the bracketed bounds.
        DialogUtil.showExpertEditDialog(getActivity(), title, getString(R.string.rang1) + range,
                "", type, new DialogUtil.ConfirmListener() {


                    @Override
                    public void onConfirmed(Dialog dialog, String value, String range) {
                        String src = range.replace(getString(R.string.rang1), "");
                        if (src.startsWith("[") && src.endsWith("]")) {

                            // "[0,3.000]" splits into "0" and "3.000". A non-empty result with any
                            // count other than two is rejected. The split of an empty bracket pair
                            // yields one empty string, so "[]" is rejected here rather than
                            // skipping the check.
                            String[] split = src.replace("[", "").replace("]", "").split(",");

                            if (split.length != 0 && split.length != 2) {
                                Toast.makeText(getActivity(), getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                                Logger2.info(TAG, "Problem with data");
                                dialog.dismiss();
                                return;
                            }

                            if (split.length == 2) {
                                Float left = Float.parseFloat(split[0]);
                                Float right = Float.parseFloat(split[1]);
                                Float val;
                                try {
                                    // An unparseable entry or an out-of-range value only shows a
                                    // toast and keeps the dialog open for another try.
                                    val = Float.parseFloat(value);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), getString(R.string.value_not_in), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Logger2.info(TAG, "Ranges:" + left + ":" + right + ":" + val);
                                if (val < left || val > right) {
                                    Toast.makeText(getActivity(), getString(R.string.value_not_in), Toast.LENGTH_SHORT).show();
                                    Logger2.info(TAG, "The value range does not correspond");
                                    return;
                                }
                            }

                        }
                        // Reached when the value is within range, or when the range text has no
                        // brackets and no check is done.
                        dialog.dismiss();

                        try {
                            // Power tags 157 and 158 are scaled by 1000, so 3.5 becomes 3500.
                            // Other tags are truncated to an int, so 95.7 becomes 95. A result of
                            // 0, for example an entry of 0 or of 0.0004 for power, is refused with
                            // a setting-failed toast.
                            int res = (int) Float.parseFloat(value);
                            if (sendTag == 158 || sendTag == 157) {
                                res = (int) (Float.parseFloat(value) * 1000);
                            }
                            if (res == 0) {
                                Toast.makeText(getActivity(), getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                            } else {
                                sendCommand(res, addr, len, sendTag, type);
                            }
                        } catch (Exception e) {
                            Logger2.logException(TAG, "Exception msg = " + e.getMessage(), e);
                        }
                    }

                });
    }

    /**
     * 设置 db 的类型数据
     *
     * @param cnTypeDb 这是db 的数据
     */
    public static void dbCnType(String cnTypeDb) {
        // Sets the static type shared by all instances. It must be called before initView runs, or
        // the tip visibility uses the previous value.
        cnType = cnTypeDb;
    }

    private void showInstallImage() {
        String tip = getResources().getString(R.string.fh_please_wire_correctly_as_shown);
        // Shows the wiring image dialog for the single supported type name, with no dismiss action
        // attached.
        DialogUtil.showImageDialog((ModelSettingsActivity) getActivity(), tip, "LG-RESU").setOnDismissListener(null);
    }
}

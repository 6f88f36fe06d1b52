/*
 * Shows and edits the settings of an electricity meter: its model, its bus address, the wiring
 * phase position and the CT rated current. Registers are read and written by starting
 * ConnectService with intents whose "TAG" extra selects the operation. Results come back through a
 * local broadcast receiver, registered in onResume and removed in onPause and keyed by action
 * strings such as "1132", "100" or "211". Behaviour splits on the mAdded argument: for a new
 * meter, edits only update the views and the submit click writes address and type together; for an
 * existing meter, each edit is written at once and the submit click offers deletion. When
 * DeviceConfig.isInMSeries("") is true, the one-entry mTPAllTypes/mTPAllTypeValue pair replaces
 * the eight-entry model lists.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.RS485ConfigNewActivity;
import com.huawei.fusionhome.solarmate.activity.view.ExpertItemView;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CustomDialog;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * DBSetting界面
 */
public class DBSettingsFragment extends Fragment implements View.OnClickListener, ExpertItemView.ItemPosition, ExpertItemView.SendCommond {

    public static final String TAG = "DBSettingsFragment";
    /**
     * True only after a three-phase choice outside the M series (model index 1 or 4 in mAllTypes);
     * the receiver's "2" case ignores write replies while it is false.
     */
    public boolean mIsThreePhase;
    /**
     * Index into mAllTypes of the model last confirmed; the "211" failure path restores the name
     * from it, and getUpdateView uses it in place of its argument.
     */
    public int mPosition;
    private View mView;
    /**
     * Filled from SolarApplication.getInverterNum() in setUserVisibleHint, only when that value is
     * non-null.
     */
    private String mVersionNumber = "";
    private ExpertItemView mDbType;
    private int count = 0;
    /**
     * Static, so the value set through dbCnType is shared by every instance; upDataView shows the
     * type tip only when it equals "0" and the meter is not new.
     */
    private static String dbType;
    // 三相四级位置
    private RelativeLayout mRlPhase;
    // 三相四级位置
    private TextView mTvPhase;
    // 下拉列表弹出框
    private PopupWindow mListWindow;
    // 三相四级位置字符串数组
    private String[] mArraysPhase;
    /**
     * Tip row whose click opens RS485ConfigNewActivity, but only while the row is visible.
     */
    private LinearLayout mTypeTip;
    // 三相四级位置vlaue
    private int mSpinnerPhaseIndex;
    private boolean mIsFirst;
    // 电表地址
    private TextView mAddress;
    /**
     * Last confirmed address text; upDataView and getUpdateView copy it back into mAddress, so
     * unconfirmed edits are discarded on refresh.
     */
    private String mStrAddress;
    public String mDbName = "";
    /**
     * Argument array in which index 0 is the model name and index 1 the address; the whole array
     * is handed to DBDataUtils.removeDB after a successful delete.
     */
    private String[] mData;
    private LinearLayout mLlDbPhase;
    private TextView mInstallType;

    private TextView ctCurrentTextView;
    /**
     * Set only when model index 6 or 7 is chosen while mCtCurrentMask is true; sendDbInfoPara and
     * sendCtCurrent write the CT current only while it holds.
     */
    private boolean mIsCtCurrent = false;
    private LinearLayout ctCurrentLayout;
    /**
     * Taken from bit 0x04 of the register read under action "1134"; together with the chosen model
     * it decides whether the CT current row appears.
     */
    private boolean mCtCurrentMask = false;

    public String getDbName() {
        return mDbName;
    }

    public void setDbName(String dbName) {
        this.mDbName = dbName;
    }

    public boolean isThreePhase() {
        return mIsThreePhase;
    }

    public void setThreePhase(boolean mIsThreePhase) {
        this.mIsThreePhase = mIsThreePhase;
    }

    /**
     * Display names, kept parallel by index to mAllTypeValue. initAllTypes overwrites entries 0
     * and 1 with localized strings, so after that only entry 2 keeps the initial literal that the
     * first three entries share.
     */
    public String mAllTypes[] = {"CHINT-DDSU666",
            "CHINT-DDSU666",
            "CHINT-DDSU666",
            "GAVAZZI-EM111-DIN AV8 1 X S1 X",
            "GAVAZZI-EM340-DIN AV2 3 X S1 X",
            "GAVAZZI-EM112-DIN AV0 1 X S1 X",
            "CCS-WNC-3Y-400-MB",
            "CCS-WNC-3D-240-MB",
    };

    /**
     * Its single entry is replaced by the localized three-phase string, which is the same string
     * placed in mAllTypes[1].
     */
    public String mTPAllTypes[] = {"CHINT-DTSU666-H"};

    /**
     * Register code written for each mAllTypes index; for example, index 3 is written as 4 and
     * index 6 as 2.
     */
    public String mAllTypeValue[] = {"8", "9", "1", "4", "5", "6", "2", "7",};

    public String mTPAllTypeValue[] =
            { "9" };
    /**
     * Singleton whose getAmmeterType() and getAmmeterAddr() descriptors give, through
     * getMinValue(), the register addresses used in batch writes.
     */
    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    /**
     * True when a new meter is being configured, read from the arguments in initView; it decides
     * between writing at once and only updating the views.
     */
    private boolean mAdded = false;

    /**
     * 创建实例
     *
     * @param arg0 参数
     */
    public static DBSettingsFragment newInstance(String[] arg0, String[] data, boolean mAdded) {
        Bundle bundle = new Bundle();
        DBSettingsFragment fragment = new DBSettingsFragment();
        fragment.setArguments(bundle);
        bundle.putStringArray(DBSettingsFragment.class.getSimpleName(), data);
        bundle.putStringArray(DBSettingsFragment.class.getSimpleName() + "1", arg0);
        bundle.putBoolean(DBSettingsFragment.class.getSimpleName() + "0", mAdded);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.db_settings_fragment, null);
        return mView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each visibility change clears mIsFirst and refreshes the cached inverter number when one
        // is available.
        super.setUserVisibleHint(isVisibleToUser);
        mIsFirst = false;
        if (SolarApplication.getInverterNum() != null) {
            mVersionNumber = SolarApplication.getInverterNum();
        }
    }

    /**
     * Asks ConnectService to read one register at offset 47301; the "value" extra 1132 matches the
     * receiver's "1132" case, which decodes the phase position.
     */
    private void readPhasePositionRegister() {
        Intent ammeterPowerFactorintent = new Intent(getContext(), ConnectService.class);
        ammeterPowerFactorintent.putExtra("TAG", 2);
        ammeterPowerFactorintent.putExtra("value", 1132);
        ammeterPowerFactorintent.putExtra("REGISTER_NUM", 1);
        ammeterPowerFactorintent.putExtra("ADDR_OFFSET", 47301);
        getContext().startService(ammeterPowerFactorintent);
    }

    /**
     * Same read pattern for offset 47302, paired with the receiver's "1133" case that fills the CT
     * current text.
     */
    private void readCtRateCurrent() {
        Intent ammeterPowerFactorintent = new Intent(getContext(), ConnectService.class);
        ammeterPowerFactorintent.putExtra("TAG", 2);
        ammeterPowerFactorintent.putExtra("value", 1133);
        ammeterPowerFactorintent.putExtra("REGISTER_NUM", 1);
        ammeterPowerFactorintent.putExtra("ADDR_OFFSET", 47302);
        getContext().startService(ammeterPowerFactorintent);
    }

    /**
     * Same read pattern for offset 30303, paired with the receiver's "1134" case that tests the CT
     * mask bit.
     */
    private void readCtRateCurrentMask() {
        Intent ammeterPowerFactorintent = new Intent(getContext(), ConnectService.class);
        ammeterPowerFactorintent.putExtra("TAG", 2);
        ammeterPowerFactorintent.putExtra("value", 1134);
        ammeterPowerFactorintent.putExtra("REGISTER_NUM", 1);
        ammeterPowerFactorintent.putExtra("ADDR_OFFSET", 30303);
        getContext().startService(ammeterPowerFactorintent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: mArraysPhase must be loaded before initView sets the phase text and
        // before initPop builds its adapter. initAllTypes must run before initView compares names
        // against mAllTypes.
        super.onActivityCreated(savedInstanceState);
        mArraysPhase = getActivity().getResources().getStringArray(R.array.db_phase);
        initAllTypes();
        initView();
        initPop();
    }

    private void initAllTypes() {

        mAllTypes[0] = getString(R.string.CHINT_DDSU666_H_Single_phase);
        mAllTypes[1] = getString(R.string.CHINT_DDSU666_H_Three_phase);

        mTPAllTypes[0] = getString(R.string.CHINT_DDSU666_H_Three_phase);

    }

    /**
     * Returns a copy, so callers cannot change the fragment's array through the result.
     */
    public String[] getAllTypes() {
        if (mAllTypes != null) {
            return Arrays.copyOfRange(mAllTypes, 0, mAllTypes.length);
        }
        return null;
    }

    public void setAllTypes(String[] mAllTypes) {
        this.mAllTypes = mAllTypes;
    }

    public LinearLayout getLlDbPhase() {
        return mLlDbPhase;
    }

    public void setLlDbPhase(LinearLayout llDbPhase) {
        this.mLlDbPhase = llDbPhase;
    }

    public TextView getInstallType() {
        return mInstallType;
    }

    public void setInstallType(TextView installType) {
        this.mInstallType = installType;
    }

    /**
     * 初始化数据
     */
    private void initView() {
        // Pulls the arguments, binds the views, picks the initial model and address, wires the
        // ExpertItemView callbacks and finishes with upDataView.
        mAdded = getArguments().getBoolean(DBSettingsFragment.class.getSimpleName() + "0", false);
        mData = getArguments().getStringArray(DBSettingsFragment.class.getSimpleName());
        mDbType = (ExpertItemView) mView.findViewById(R.id.db_type);
        mDbType.init(getActivity(), 2, getString(R.string.db_text), getString(R.string.db_text), registerAddress
                .getAmmeterType());
        mDbType.setItemLineInvisible();

        mTypeTip = (LinearLayout) mView.findViewById(R.id.db_config_tip_ll);
        mTypeTip.setOnClickListener(this);

        ctCurrentTextView = (TextView) mView.findViewById(R.id.rated_current_value);
        ctCurrentTextView.setOnClickListener(this);

        ctCurrentLayout = (LinearLayout) mView.findViewById(R.id.rated_current_layout);
        String typeValue = "";
        // The model name from the arguments is used only when the array exists and entry 0 is
        // non-empty; otherwise typeValue stays "".
        if (mData != null && mData.length != 0 && !TextUtils.isEmpty(mData[0])) {
            typeValue = mData[0];
            setDbName(mData[0]);

        }
        // A new meter ignores the passed name and starts with the localized three-phase model (M
        // series) or single-phase model (otherwise), both at address "11".
        if (mAdded) {// 新添加
            if (DeviceConfig.isInMSeries("")){
                typeValue = getString(R.string.CHINT_DDSU666_H_Three_phase);
                setDbName(getString(R.string.CHINT_DDSU666_H_Three_phase));
                mStrAddress = "11";
            }else {
                typeValue = getString(R.string.CHINT_DDSU666_H_Single_phase);
                setDbName(getString(R.string.CHINT_DDSU666_H_Single_phase));
                mStrAddress = "11";
            }
        }


        // The M series always clears the three-phase flag; otherwise only names equal to
        // mAllTypes[4] or mAllTypes[1] set it, and no branch here clears it.
        if (DeviceConfig.isInMSeries("")){
            // 是M系列逆变器
            mIsThreePhase = false;
        }else if (typeValue.equals(mAllTypes[4]) || typeValue.equals(mAllTypes[1])) {
            mIsThreePhase = true;
        }

        setDbName(typeValue);
        // The pop-up receives the parallel value and name arrays matching the series, so its
        // positions index the same list used by the callback below.
        if (DeviceConfig.isInMSeries("")){
            mDbType.initPopY(mTPAllTypeValue, mTPAllTypes, typeValue, mAdded);
        }else {
            mDbType.initPopY(mAllTypeValue, mAllTypes, typeValue, mAdded);
        }
        mDbType.setSendCommond(this);
        mDbType.setItemPosition(this);
        // 回调接口
        mDbType.setInterface(new ExpertItemView.dbSetting() {

            // Called on a model pick. In the M series only position 0 changes the address, using
            // getDefaultAddr(1), which gives "11". Otherwise the address follows the position: for
            // example, 2 gives "11" and 6 gives "1". mAddress is bound after this listener is set,
            // so a selection must not arrive before initView finishes.
            @Override
            public void getPositon(int arg0) {
                if (DeviceConfig.isInMSeries("")) {
                    setDbName(mTPAllTypes[arg0]);
                    if (arg0 == 0) {
                        mAddress.setText(getDefaultAddr(1));
                    }
                } else {
                    setDbName(mAllTypes[arg0]);
                    mAddress.setText(getDefaultAddr(arg0));
                }
            }

        });
        mAddress = (TextView) mView.findViewById(R.id.address_value);
        mAddress.setOnClickListener(this);

        mLlDbPhase = (LinearLayout) mView.findViewById(R.id.ll_db_phase);
        mInstallType = (TextView) mView.findViewById(R.id.tv_look_meter_install_type);
        mTvPhase = (TextView) mView.findViewById(R.id.position_list);
        // The phase label starts at the first entry until a register read or a user pick replaces
        // it.
        mTvPhase.setText(mArraysPhase[0]);
        mRlPhase = (RelativeLayout) mView.findViewById(R.id.rl_phase);
        mRlPhase.setOnClickListener(this);

        // For an existing meter the address comes from mData[1]. If mData is null or shorter than
        // two entries, the exception is logged and mStrAddress stays unset.
        try {
            mAddress.setOnClickListener(this);
            if (!mAdded) {
                mAddress.setText(mData[1]);
                mStrAddress = mData[1];
            }
        } catch (Exception e) {
            Logger2.warn(TAG, "", e);
        }
        // Finds the index of the initial model; with no match, mPosition keeps its earlier value,
        // which is 0 on first use.
        for (int i = 0; i < mAllTypes.length; i++) {
            if (TextUtils.equals(typeValue, mAllTypes[i])) {
                mPosition = i;
                break;
            }
        }
        upDataView(typeValue);
    }

    /**
     * Refreshes the views for a model name. Three-phase models outside the M series trigger a
     * phase-position read and leave the phase row's visibility unchanged; all other cases hide
     * that row. It always ends by requesting the CT mask register, whose reply decides the CT row.
     */
    public void upDataView(String typeValue) {

        if (DeviceConfig.isInMSeries("")) {
            // 是M系列逆变器
            mLlDbPhase.setVisibility(View.GONE);
        }else if (typeValue.equals(mAllTypes[4]) || typeValue.equals(mAllTypes[1])) {
            //  3P4L  3P3L
            readPhasePositionRegister();
        } else {
            mLlDbPhase.setVisibility(View.GONE);
        }
        mInstallType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wiring image needs a model name, so an empty name only shows a prompt to
                // pick one.
                if (TextUtils.isEmpty(getDbName())) {
                    Toast.makeText(getContext(), getContext().getResources()
                            .getString(R.string.fh_select_meter_model), Toast.LENGTH_SHORT).show();
                    return;
                }
                showInstallImage();
            }
        });
        mAddress.setText(mStrAddress);
        Logger2.info(TAG, "dbType :" + dbType + "-mAdded :" + mAdded);
        // The tip visibility is touched only when the static dbType has been set; otherwise it
        // keeps its current state.
        if (!TextUtils.isEmpty(dbType)) {
            if (dbType.equals("0") && !mAdded) {
                mTypeTip.setVisibility(View.VISIBLE);
            } else {
                mTypeTip.setVisibility(View.GONE);
            }
        }

        readCtRateCurrentMask();

    }

    public void meterExcepTip(boolean typeTip) {
        if (typeTip) {
            mTypeTip.setVisibility(View.VISIBLE);
        } else {
            mTypeTip.setVisibility(View.GONE);
        }
    }


    /**
     * initPop
     */
    public final void initPop() {

        // Builds the phase pick list as a 135 dp wide pop-up that closes on outside touches
        // without taking focus.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.expert_list_view, null, false);
        mListWindow = new PopupWindow(view, SolarUtils.dpToPx(getContext(), 135.0F),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mListWindow.setOutsideTouchable(true);
        mListWindow.setFocusable(false);
        mListWindow.setBackgroundDrawable(new ColorDrawable());
        ListView listView = (ListView) view.findViewById(R.id.expert_list);
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.expert_list_item, R.id.item_content, mArraysPhase));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking the entry already shown does nothing. Otherwise the 1-based index is
                // stored, so position 0 becomes 1. The label changes at once only for a new meter;
                // for an existing meter it changes when the "2" write reply succeeds.
                if (!TextUtils.equals(mTvPhase.getText().toString(), mArraysPhase[position])) {
                    mSpinnerPhaseIndex = position + 1;
                    if (mAdded) {
                        mTvPhase.setText(mArraysPhase[position]);
                    }
                }
                mListWindow.dismiss();
            }
        });
    }

    public void showInstallImage() {
        //接线介绍动画弹窗
        DialogUtil.showImageDialog(getContext(), getString(R.string.fh_please_wire_correctly_as_shown), getDbName());
    }

    private boolean isTypeCommit() {
        // Used only in the debug log of commandInfo.
        return !mAdded;
    }

    @Override
    public void commandInfo(final int position, final int dpi, final int expertCode, ExpertItemView itemView) {
        Logger2.debug(TAG, "commandInfo :" + position + ";" + dpi + ":" + expertCode + ":" + isTypeCommit());
        int prePosition = -1;
        for (int i = 0; i < mAllTypeValue.length; i++) {
            if (Integer.parseInt(mAllTypeValue[i]) == position) {
                prePosition = i;
                break;
            }
        }
        mTvPhase.setText(mArraysPhase[0]);
        if (!mAdded) {
            //接线介绍动画弹窗
            DialogUtil.showImageDialog(getContext(), getString(R.string.fh_please_wire_correctly_as_shown), getDbName()).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ((ModelSettingsActivity) getActivity()).showProgressDialogCancle(getActivity().getString(R.string.db_checking));
                    writeCommand(position, 154, dpi, expertCode);
                }
            });
        } else if (prePosition != -1) {
            mDbType.setValue(mAllTypes[prePosition]);
        }

    }

    /**
     * Entry point for confirmed edit dialogs. An existing meter gets the value written under
     * progress. A new meter only shows the value, in the CT field for expert name 211 or in the
     * address field for 153.
     */
    public void sendCommand(int value, int dpi, int expertCode, int expertName) {
        Logger2.debug(TAG, "sendCommand :" + value + ";" + dpi + ":" + expertCode + ":" + expertName);
        if (!mAdded) {
            ((ModelSettingsActivity) getActivity()).showProgressDialog();
            writeCommand(value, expertName, dpi, expertCode);
        } else {
            if (211 == expertName) {
                ctCurrentTextView.setText("" + value);
            } else if (153 == expertName) {
                mAddress.setText("" + value);

            }
        }
    }

    /**
     * 设置接线方式
     */
    public void setWirePosition() {
        // Writes mSpinnerPhaseIndex, the 1-based phase pick, to offset 47301 with TAG 3; it is 0
        // if no pick was made since creation.
        Intent intent = new Intent(getContext(), ConnectService.class);
        intent.putExtra("TAG", 3);
        intent.putExtra("REGISTER_VALUE", mSpinnerPhaseIndex);
        intent.putExtra("ADDR_OFFSET", 47301);
        Logger2.info(TAG, "Sending wiring position");
        getContext().startService(intent);
    }

    /**
     * @param value      value
     * @param expertName expertName
     * @param dpi        dpi
     * @param expertCode expertCode
     */
    private void writeCommand(int value, int expertName, int dpi, int expertCode) {

        if (!checkValue(value, expertName)) {
            return;
        }
        Intent intentDbType = new Intent(getActivity(), ConnectService.class);
        intentDbType.putExtra("TAG", 1089);
        intentDbType.putExtra("value", value + "");
        intentDbType.putExtra("expert_name", expertName);
        intentDbType.putExtra("1070", dpi + "");
        intentDbType.putExtra("1071", expertCode + "");
        getActivity().startService(intentDbType);
    }

    /**
     * @param hint       hint
     * @param range      range
     * @param type       Type
     * @param dpi        dpi
     * @param expertCode expertCode
     * @param expertType expertType
     * @param oldValue   oldValue
     */
    private void showDialog(String hint, String range, int type, final int dpi, final int expertCode, final int expertType, String oldValue) {
        // Opens an edit dialog whose range label is R.string.rang1 followed by the range, for
        // example "[1,247]". The callers pass the register offset as dpi and the expert name as
        // expertType.
        DialogUtil.showExpertEditDialog(getActivity(), hint, getString(R.string.rang1) + range, oldValue, type, new DialogUtil.ConfirmListener() {
            @Override
            public void onConfirmed(Dialog dialog, String strEdit, String range) {
                // Strips the label prefix and the brackets and splits on the comma, so "[5,600]"
                // gives bounds 5 and 600.
                String rangeStr = range.replace(getString(R.string.rang1), "");
                if (rangeStr.startsWith("[") && rangeStr.endsWith("]")) {
                    rangeStr = rangeStr.replace("[", "").replace("]", "");
                    String[] data = rangeStr.split(",");
                    // A bracketed range that does not split into two parts shows a failure toast
                    // and closes the dialog without sending.
                    if (data.length != 0 && data.length != 2) {
                        Toast.makeText(getActivity(), getString(
                                R.string.setting_failed), Toast.LENGTH_SHORT)
                                .show();
                        Logger2.info(TAG, "Problem with data");
                        dialog.dismiss();
                        return;
                    }
                    if (data.length == 2) { //防止没有设置有效范围值
                        Integer first = Integer.parseInt(data[0]);
                        Integer second = Integer.parseInt(data[1]);
                        Integer res = Integer.parseInt(strEdit);
                        Logger2.info(TAG, "Ranges:" + first + ":" + second + ":"
                                + res);
                        // An out-of-range entry, for example 700 against [5,600], shows a toast
                        // and returns without dismissing, so the dialog stays open for correction.
                        if (res < first || res > second) {
                            Toast.makeText(
                                    getActivity(),
                                    getString(R.string.value_not_in),
                                    Toast.LENGTH_SHORT).show();
                            Logger2.info(TAG,
                                    "The value range does not correspond");
                            return;
                        }
                    }
                }
                // Parsing and sending are guarded together; a failure is only logged, and the
                // dialog closes either way.
                try {
                    sendCommand(Integer.parseInt(strEdit), dpi, expertCode, expertType);
                } catch (Exception e) {
                    Logger2.warn(TAG, "msg = " + e.getMessage(), e);
                }
                dialog.dismiss();
            }
        });
    }

    private void deleteMeterDialog() {
        // Dismisses any earlier confirmation first, so at most one delete dialog is open;
        // confirming runs deleteDb.
        if (delTipDialog != null) {
            delTipDialog.dismiss();
            delTipDialog = null;
        }
        delTipDialog = new CustomDialog(getContext());
        delTipDialog.setTitleText(getContext().getResources().getString(R.string.hind_massage));
        delTipDialog.setMessageText(getContext().getResources().getString(R.string.fh_delete_meter_sure));
        delTipDialog.setYesButton(getContext().getResources().getString(R.string.make_sure), new CustomDialog.PositiveListener() {
            @Override
            public void onClick5() {
                deleteDb();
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.address_value:
                // Address edit: range 1 to 247, register offset 47003, expert name 153.
                showDialog(getString(R.string.commit_addr), "[1,247]", 1,
                        47003, 1, 153, mAddress.getText().toString());
                break;
            case R.id.submit:
                // The submit click writes a new meter's settings but offers deletion for an
                // existing one.
                if (mAdded) {
                    submit();
                } else {
                    deleteMeterDialog();
                }
                break;
            case R.id.rl_phase: // 三相四级位置
                // Opens the phase list under the label only when it is not already showing, so
                // repeated taps do not stack pop-ups.
                if (!mListWindow.isShowing())
                    mListWindow.showAsDropDown(mTvPhase, 0, 0, Gravity.CENTER);
                break;
            case R.id.db_config_tip_ll:

                if (mTypeTip.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(getActivity(), RS485ConfigNewActivity.class);
                    intent.putExtra("TagDbTypeTip", true);
                    startActivity(intent);
                }

                break;

            case R.id.rated_current_value:
                // CT current edit: range 5 to 600, register offset 47302, expert name 211.
                showDialog(getString(R.string.ct_rated_current), "[5,600]", 1,
                        47302, 1,
                        211, ctCurrentTextView.getText().toString());
                break;


            default:
                break;
        }
    }

    private CustomDialog delTipDialog = null;

    private void deleteDb() {
        // Reuses the shared request list: it writes 0 to the ammeter type register and sends the
        // batch with request type 100, and the receiver's "100" case handles the outcome.
        requestParams.clear();
        Logger2.debug(TAG, "registerAddress.getAmmeterType().getMinValue() :" + registerAddress
                .getAmmeterType().getMinValue());
        requestParams.add(new RegisterRequest(registerAddress.getAmmeterType().getMinValue(), 1, ByteUtils
                .intToBytes(0)));
        ((ModelSettingsActivity) getActivity()).showProgressDialog();
        writeSerialRegister(100);
    }

    @Override
    public void onResume() {
        // Receiver registration is paired with removal in onPause so replies reach only a resumed
        // fragment; the upgrading flag is likewise set here and cleared on pause.
        super.onResume();
        initReceiver();
        DeviceConfig.setUpgrading(true);
    }

    private void initReceiver() {
        // Listens for the read replies 1132 to 1134, the "2" write reply, the "211" CT write reply
        // and the "100" delete reply.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(String.valueOf(2));
        intentFilter.addAction("1132");
        intentFilter.addAction("1133");
        intentFilter.addAction("1134");

        intentFilter.addAction("211");

        intentFilter.addAction("100");
        intentFilter.addAction("220");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceConfig.setUpgrading(false);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
    }

    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                // A failed or empty CT write reply reverts the name to mAllTypes[mPosition] and
                // reruns upDataView, which re-reads the registers. A good reply goes to doResultOk
                // with type 2, which shows a success toast.
                case "211":

                    ((ModelSettingsActivity) getActivity()).closeProgressDialog();
                    Response cmdValue = (Response) intent.getSerializableExtra("RESPONSE");
                    if (isResponseErr(cmdValue) || cmdValue.getReceiveMsg() == null) {
                        Toast.makeText(getActivity(), getString(
                                R.string.setting_failed), Toast.LENGTH_SHORT)
                                .show();
                        String name = mAllTypes[mPosition];
                        setDbName(name);
                        upDataView(name);
                        return;
                    }
                    doResultOk(action, cmdValue, 2);


                    break;

                case "2":


                    WriteSingleRegisterResponse cmdWriteValue = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");

                    // Write replies are handled only while a three-phase model is active. On
                    // success the label shows the 1-based pick; for example, index 2 shows
                    // mArraysPhase[1].
                    if (mIsThreePhase) {

                        if (isResponseErr(cmdWriteValue)) {
                            Logger2.info(TAG, "Wiring position setting failed.");
                            Toast.makeText(getActivity(), getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            Logger2.info(TAG, "The wiring position is set successfully.");

                            if (mSpinnerPhaseIndex >= 1) {
                                mTvPhase.setText(mArraysPhase[mSpinnerPhaseIndex - 1]);
                            }
                        }
                    } else {
                        return;
                    }
                    break;

                case "1132":

                    Response cmdPhaseValue = (Response) intent.getSerializableExtra("RESPONSE");

                    if (isResponseErr(cmdPhaseValue)) {
                        return;
                    }
                    byte[] phaseValue = cmdPhaseValue.getReceiveMsg();
                    try {
                        // The phase value is decoded from byte 9 of the reply. Only 1 to 3 show
                        // the row and a label, so 3 selects mArraysPhase[2]; any other value
                        // leaves the views as they are.
                        int phaseV = ByteUtils.bytesToShortValue(Arrays.copyOfRange(phaseValue, 9, phaseValue.length));
                        if (phaseV > 0 && phaseV < 4) {
                            mRlPhase.setVisibility(View.VISIBLE);
                            mTvPhase.setText(mArraysPhase[phaseV - 1]);
                        }
                    } catch (Exception e) {
                        Logger2.warn(TAG, " msg = " + e.getMessage(), e);
                    }

                    break;
                case "100":
                    HashMap<Integer, Integer> result = (HashMap<Integer, Integer>) intent.getSerializableExtra("mapValues");
                    Logger2.info(TAG, "RequestType.REMOVE_DB :" + result);
                    // A non-null result map counts as success: the local record is removed and the
                    // activity closes; otherwise progress is closed and a failure toast shown.
                    if (result != null) {
                        DBDataUtils.removeDB(mData);
                        Toast.makeText(getContext(), R.string.delete_amm_s, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    } else {
                        Toast.makeText(getContext(), R.string.delete_amm_f, Toast.LENGTH_SHORT).show();
                        ((ModelSettingsActivity) getActivity()).closeProgressDialog();
                    }
                    break;


                case "1133":

                    Response ctCmdValue = (Response) intent.getSerializableExtra("RESPONSE");

                    if (isResponseErr(ctCmdValue)) {
                        return;
                    }
                    byte[] rateCurrentValue = ctCmdValue.getReceiveMsg();
                    try {
                        // The rated current is decoded from byte 9 onward; a short reply throws,
                        // which is logged.
                        int rateCurrentResult = ByteUtils.bytesToShortValue(Arrays.copyOfRange(rateCurrentValue, 9,
                                rateCurrentValue.length));
                        ctCurrentTextView.setText("" + rateCurrentResult);
                    } catch (Exception e) {
                        Logger2.warn(TAG, "Exception send msg = " + e.getMessage(), e);
                    }
                    break;
                case "1134":

                    Response maskCmdValue = (Response) intent.getSerializableExtra("RESPONSE");

                    if (isResponseErr(maskCmdValue)) {
                        return;
                    }
                    byte[] maskValue = maskCmdValue.getReceiveMsg();
                    try {
                        int maskResult = ByteUtils.bytesToShortValue(Arrays.copyOfRange(maskValue, 9, maskValue.length));
                        // Keeps only bit 0x04: for example, 6 gives 4, so the mask is set, and 3
                        // gives 0, so it is not. When set, the CT row and a current read depend on
                        // the current name matching one of the literal names at mAllTypes indexes
                        // 6 and 7; when clear, the row visibility is left as is.
                        int mask = 0x04 & maskResult;
                        if (mask >= 1) {
                            mCtCurrentMask = true;
                            if ("CCS-WNC-3Y-400-MB".equals(mDbName) || "CCS-WNC-3D-240-MB".equals(mDbName) ) {
                                ctCurrentLayout.setVisibility(View.VISIBLE);
                                readCtRateCurrent();
                            } else {
                                ctCurrentLayout.setVisibility(View.GONE);
                            }
                        } else {
                            mCtCurrentMask = false;
                        }
                    } catch (Exception e) {
                        Logger2.warn(TAG, "SendCmdConstants.CT_CURREMT_MASK :" + e.getMessage(), e);
                    }
                    break;

                default:
                    break;
            }
        }
    };


    private boolean isResponseErr(Response response) {
        // A null reply and one that failed to resolve are treated alike as errors.
        return response == null || !response.isResolveOk();
    }

    /**
     * Runs the type-specific step first: type 1 syncs mSpinnerPhaseIndex from the shown label when
     * three-phase, type 0 writes the shown address under expert name 153, and type 2 shows a
     * success toast. It then decodes the reply from byte 10 onward, as an int when four bytes
     * remain and as a short otherwise.
     */
    public void doResultOk(String action, Response readSingleRegisterResponse, int type) {

        if (type == 1) {
            if (mIsThreePhase) {
                for (int i = 0; i < mArraysPhase.length; i++) {
                    if (TextUtils.equals(mTvPhase.getText().toString(), mArraysPhase[i])) {
                        mSpinnerPhaseIndex = i + 1;
                        break;
                    }
                }
            }
        } else if (type == 0) {
            String meterAddress = mAddress.getText().toString().trim();
            if (!TextUtils.isEmpty(meterAddress)) {
                writeCommand(Integer.parseInt(meterAddress), 153,
                        47003, 1);
            }
        } else if (2 == type) {
            Toast.makeText(getActivity(), getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
        }
        byte[] msg = readSingleRegisterResponse.getReceiveMsg();
        byte[] res = Arrays.copyOfRange(msg, 10, msg.length);
        int value ;
        if (res.length == 4) {
            value = ByteUtils.bytesToInt(res);
        } else {
            value = ByteUtils.bytesToShortValue(res);
        }
        Logger2.debug(TAG, "value :" + value + ":" + ByteUtils.bytesToString(res));
        // Action "153" shows the decoded address and stores it as the confirmed address.
        if (action.equals("153")) {
            TextView address = (TextView) mView.findViewById(R.id.address_value);
            address.setText("" + value);
            mStrAddress = mAddress.getText().toString().trim();
        } else if (action.equals("154")) {

            // Action "154" maps the decoded code back to its index; for example, code 7 gives
            // index 7. It then updates mPosition, the displayed model, its default address and the
            // CT row, which needs the mask bit as well as index 6 or 7.
            int position = -1;
            try {
                for (int i = 0; i < mAllTypeValue.length; i++) {
                    if (mAllTypeValue[i].equals(value + "")) {
                        position = i;
                    }
                }
                if (position != -1) {
                    mPosition = position;
                    mDbType.setValue(mAllTypes[position]);
                    mAddress.setText(getDefaultAddr(position));
                    if (("CCS-WNC-3Y-400-MB".equals(mAllTypes[position]) ||"CCS-WNC-3D-240-MB".equals(mAllTypes[position]))
                            && mCtCurrentMask) {
                        ctCurrentLayout.setVisibility(View.VISIBLE);
                        readCtRateCurrent();
                    } else {
                        ctCurrentLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                Logger2.warn(TAG, "msg = " + e.getMessage(), e);
            }
        } else if (action.equals("211")) {

            ctCurrentTextView.setText("" + value);
        }
    }

    /**
     * 电表地址不能与储能地址相同
     *
     * @param value      value
     * @param expertCode expertCode
     * @return 是否通过校验
     */
    private boolean checkValue(int value, int expertCode) {
        if (expertCode == 153) {
            int addr = CNDataUtils.getAddr(getArguments().getStringArray(DBSettingsFragment.class.getSimpleName() + "1"));
            if (value == addr) {
                Logger2.info(TAG, "The meter address and the energy storage address cannot be the same!");
                ((ModelSettingsActivity) getActivity()).closeProgressDialog();
                Toast.makeText(getActivity(), R.string.amm_addr_not_same, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    private void submit() {

        try {
            // A non-numeric address ends here with an address toast before anything is sent.
            if (!checkValue(Integer.parseInt(mAddress.getText().toString()), 153)) return;
        } catch (Exception e) {
            Logger2.warn(TAG, "Exception send msg = " + e.getMessage(), e);
            Toast.makeText(getActivity(), R.string.new_toast_addr, Toast.LENGTH_SHORT).show();
            return;
        }
        int meterType = -1;
        try {
            // Maps the displayed name to its code. In the M series the name is mTPAllTypes[0],
            // which equals mAllTypes[1], so the code is 9, the same value as mTPAllTypeValue[0].
            // An unmatched name shows a failure toast.
            String type = mDbType.getValue();
            int position = -1;
            for (int i = 0; i < mAllTypes.length; i++) {
                if (type.equals(mAllTypes[i])) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                meterType = Integer.parseInt(mAllTypeValue[position]);
            } else {
                Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
            Logger2.warn(TAG, "Exception send msg = " + e.getMessage(), e);
            return;
        }

        ((ModelSettingsActivity) getActivity()).showProgressDialogCancle(getActivity().getString(R.string.db_checking));
        // Address and type go in one batch with request type 76, address first.
        requestParams.clear();
        requestParams.add(new RegisterRequest(registerAddress.getAmmeterAddr().getMinValue(), 1, ByteUtils
                .intToBytes(Integer.parseInt(mAddress.getText().toString()))));
        requestParams.add(new RegisterRequest(registerAddress.getAmmeterType().getMinValue(), 1, ByteUtils
                .intToBytes(meterType)));
        writeSerialRegister(76);
    }

    public void sendDbInfoPara() {
        // Writes the shown CT current only while mIsCtCurrent holds.
        if (mIsCtCurrent) {
            writeCommand(Integer.parseInt(ctCurrentTextView.getText().toString().trim()),
                    211,
                    47302, 1);
        }
    }

    public void clearDbType() {
        // Writes code 0 under expert name 154 to offset 47002.
        writeCommand(0, 154,
                47002, 1);
    }

    public boolean sendCtCurrent() {
        // Same write as sendDbInfoPara, but it reports whether the write was issued.
        if (mIsCtCurrent) {
            writeCommand(Integer.parseInt(ctCurrentTextView.getText().toString().trim()),
                    211,
                    47302, 1);
        }
        return mIsCtCurrent;
    }

    /**
     * Shared batch list cleared by deleteDb and submit before each use; it is sent as a
     * Serializable extra, which an ArrayList supports.
     */
    private List<RegisterRequest> requestParams = new ArrayList<RegisterRequest>();

    /**
     * mapValues Map
     *
     * @param requestType requestType
     */
    private void writeSerialRegister(int requestType) {
        // Sends the current batch with TAG 1026 and the given REQ_TYPE, which is 100 for delete
        // and 76 for submit.
        Intent intent = new Intent(getActivity(), ConnectService.class);
        intent.putExtra("mapValues", (Serializable) requestParams);
        intent.putExtra("TAG", 1026);
        intent.putExtra("REQ_TYPE", requestType);
        Logger2.info(TAG, "Send an add meter related information");
        getActivity().startService(intent);
    }

    /**
     * 点击item获取点中位置
     *
     * @param arg0 arg0
     */
    @Override
    public void getCurrentPosition(int arg0) {
        // Handles a model click. The M series hides the phase and CT rows and shows the
        // install-type link. Otherwise index 1 or 4 sets three-phase without showing the phase row
        // here, and index 6 or 7 shows the CT row only when the mask bit was read as set.
        if (DeviceConfig.isInMSeries("")) {
            setDbName(mTPAllTypes[arg0]);
            mLlDbPhase.setVisibility(View.GONE);
            mIsThreePhase = false;
            count++;
            ctCurrentLayout.setVisibility(View.GONE);
            mIsCtCurrent = false;
            mInstallType.setVisibility(View.VISIBLE);

        } else {
            setDbName(mAllTypes[arg0]);
            if (arg0 == 4 || arg0 == 1) {
                //  3P4L  3P3L位置
                mIsThreePhase = true;
                count++;
            } else {
                mLlDbPhase.setVisibility(View.GONE);
                mIsThreePhase = false;
            }

            if ((arg0 == 6 || arg0 ==7) && mCtCurrentMask) {
                ctCurrentLayout.setVisibility(View.VISIBLE);
                mIsCtCurrent = true;
            } else {
                ctCurrentLayout.setVisibility(View.GONE);
                mIsCtCurrent = false;
            }
        }
    }

    /**
     * getUpdateView
     *
     * @param position position
     */
    @Override
    public void getUpdateView(int position) {
        //更新条目选中
        if (position != this.mPosition) {
            position = this.mPosition;
        }
        if (DeviceConfig.isInMSeries("")){
            mLlDbPhase.setVisibility(View.GONE);
            mIsThreePhase = false;
            mAddress.setText(mStrAddress);
            return;
        }
        // Only index 4 triggers a phase read here; every other index hides the phase row and
        // clears the three-phase flag.
        if (position == 4) {
            //3P4L 三相四级位置
            readPhasePositionRegister();
            mIsThreePhase = true;
        } else {
            mLlDbPhase.setVisibility(View.GONE);
            mIsThreePhase = false;
        }

        mAddress.setText(mStrAddress);
    }

    public static void dbCnType(String dbcnType) {
        // Sets the static tip state for every instance; it takes effect at the next upDataView.
        dbType = dbcnType;
    }

    private String getDefaultAddr(int position) {
        // Positions 0 to 2 map to "11"; every other value, including out-of-range ones such as -1,
        // maps to "1".
        String addr = "";
        switch (position) {
            case 0:
            case 1:
            case 2:
                addr = "11";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                addr = "1";
                break;
            default:
                addr = "1";
                break;

        }
        return addr;
    }

}

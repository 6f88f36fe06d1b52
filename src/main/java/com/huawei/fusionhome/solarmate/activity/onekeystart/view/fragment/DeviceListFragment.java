/*
 * Shows the devices of the inverter selected during one-key start in a grid, and lets the user
 * configure the dongle, the meter, the battery, backup control and the optimizer. The presenter
 * does the reads and writes and reports back through the DeviceListView callbacks implemented
 * below. A GET_ALL_DATA message triggers a fetch, and getAllResult then fills mData. While
 * isRefreshOPT is set, it chains readInOrOut, then readOptData, to append an optimizer entry.
 * Tapping an item stops polling and opens a dialog whose write result dismisses it and sends
 * GET_ALL_DATA again on success, or re-enables its Yes button on failure. mDialog being null is
 * what lets onResume restart polling.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.DeviceListAdapter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.DeviceListEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.presenter.DeviceListPresenter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.presenter.DeviceListPresenterImpl;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.DeviceListView;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.BatteryModel;
import com.huawei.fusionhome.solarmate.utils.DeviceSettingDialog;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.MeterModel;
import com.huawei.fusionhome.solarmate.utils.ShowPictureDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表界面
 */
public class DeviceListFragment extends OneKeyBaseFragment implements AdapterView.OnItemClickListener, DeviceListView {
    private static final String TAG = "DeviceListFragment";
    //更新时间 5s
    public static final int REFRESH_TIME = 5 * 1000;
    /**
     * onReadOptData compares the optimizer count with this value: while the count equals -99 the
     * adapter is not notified and the progress dialog stays open.
     */
    public static final int OPT_COUNT_MARK = -99;
    public static final int OPT_COUNT_NOSHOW = -1;
    public static final int OPT_COUNT_ZERO = 0;
    public static final int OPT_SERACH_STATUS_FAIL = 2;
    public static final int OPT_SERACH_STATUS_ING = 3;
    public static final int OPT_SERACH_STATUS_START_FAIL = 4;
    public static final int OPT_SERACH_STATUS_SUCCESS = 1;
    //needReadOptdata=1，不用读状态，直接返回，needReadOptdata=2，需要调用读优化器的方法
    public static final int NO_NEED_READ_OPTDATA = 1;
    /**
     * onReadInOrOut only tests for NO_NEED_READ_OPTDATA, so any other mark, not just 2, leads to
     * readOptData.
     */
    public static final int NEED_READ_OPTDATA = 2;
    public static final int GET_ALL_DATA = 1;
    /**
     * Static, so it is shared by every instance and readable without one; onResume resets it to
     * false whenever no device dialog is held.
     */
    private static boolean isStartPhysicalLocation = false;
    /**
     * Only onActivityCreated sets this true and onPause sets it false, so after the page has been
     * paused once it stays false through later resumes.
     */
    private static boolean showToast = false;
    /**
     * The meter dialog rejects communication address 14 or 15 with the amm_addr_not_same message,
     * even when the address is inside 1..247.
     */
    private static final int BATTERY_DEFAULT_ADDRESS_14 = 14;
    private static final int BATTERY_DEFAULT_ADDRESS_15 = 15;
    //设备列表
    private List<DeviceListEntity> mData = new ArrayList<>();
    private GridView mGridView;
    private DeviceListAdapter mAdapter;
    /**
     * DEV_ADD_FAIL and DEV_ADD_COM_FAIL select the toast in onWirteAmmeterFail; PARAMA_SET_ERRO
     * and SEND_SUCCESS, with DB_TYPE_IS, are the codes onWriteDbResult handles itself.
     */
    public static final int DEV_ADD_FAIL = 1;
    public static final int DEV_ADD_COM_FAIL = 3;
    public static final int PARAMA_SET_ERRO = 4;
    public static final int SEND_SUCCESS = 5;
    //交互电表是否存在，默认不存在
    private boolean isExist = false;
    /**
     * True for the meter dialog and false for the battery dialog; it is passed to the
     * DeviceSettingDialog constructor to pick which form is built.
     */
    private boolean isDb;
    /**
     * The dongle picture dialog is kept apart from mDialog, so it never blocks the refresh in
     * onResume.
     */
    private ShowPictureDialog showDialog;
    private TextView mTvMachineName;
    private ImageView mInverterView;
    /**
     * Optimizer entry remembered by getOptData when its status is 4; getAllResult re-appends it
     * after each reload while isRefreshOPT is false, because mData is rebuilt from the presenter
     * list.
     */
    DeviceListEntity dleOpt;
    /**
     * When true, each getAllResult also re-reads the optimizer. getOptData clears it on status 4,
     * and onResume sets it again when no dialog is held.
     */
    public boolean isRefreshOPT;
    private DeviceListPresenter deviceListPresenter;

    /**
     * Inclusive CT range 5..600, checked only for meter codes 2 and 7: for example, 600 passes and
     * 601 is rejected.
     */
    private static final int CT_RANG_MIN_VALUE = 5;
    private static final int CT_RANG_MAX_VALUE = 600;
    /**
     * Inclusive Modbus-style address range 1..247: 248 and 0 are rejected, and so are 14 and 15
     * (see the battery address constants).
     */
    private static final int CONTACT_ADDRESS_RANG_MIN_VALUE = 1;
    private static final int CONTACT_ADDRESS_RANG_MAX_VALUE = 247;

    public static final int DB_TYPE_IS = 2;
    private static final int PLC_STATUS_OFFLINE = 0;
    /**
     * Model code 0 skips every field check, so writeDbInfo gets address -1, CT -1 and needSetCt
     * false.
     */
    private static final int AMMETER_TYPE_NONE = 0;
    private static final int AMMETER_TYPE_CCS_400 = 2;
    private static final int AMMETER_TYPE_CSS_240 = 7;

    public static boolean getIsStartPhysicalLocation() {
        return isStartPhysicalLocation;
    }

    public static void setIsStartPhysicalLocation(boolean isStartPhysicalLocations) {
        isStartPhysicalLocation = isStartPhysicalLocations;
    }

    public static boolean getShowToast() {
        return showToast;
    }

    public static synchronized void setShowToast(boolean showToasts) {
        showToast = showToasts;
    }

    /**
     * Every GET_ALL_DATA shows the progress dialog, fetches once and starts the 5 s polling loop,
     * but only while the page is resumed: one sent by a write or backup callback that arrives
     * after onPause is dropped, and onResume sends its own. Sending it while the loop already runs
     * posts a second runnable; removeCallbacks(runnable) and onPause clear all of them at once.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_ALL_DATA:
                    if (!isResumed()) {
                        break;
                    }
                    mContext.showProgressDialog();
                    deviceListPresenter.getData();
                    //开始5s轮询
                    postDelayed(runnable, REFRESH_TIME);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each run fetches once without a progress dialog and reposts itself, so the loop runs until
     * removeCallbacks(runnable) on an item tap, or removeCallbacksAndMessages in onPause.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Logger2.info(TAG, "5s refresh data");
            deviceListPresenter.getData();
            mHandler.postDelayed(this, REFRESH_TIME);
        }
    };

    private View mView;
    private DeviceSettingDialog mDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger2.info(TAG, "onCreateView");
        // Kept in mView because initView looks up its children later, in onActivityCreated.
        mView = inflater.inflate(R.layout.activity_one_key_start_device, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must run first: the base class assigns mContext there, and the adapter, presenter and
        // initView's icon lookup all use it.
        super.onActivityCreated(savedInstanceState);
        Logger2.info(TAG, "Enter the DeviceListFragment interface --OnActivityCreated");
        initView();
        mData.clear();
        // Cleared so that the first onResume is not treated as having a dialog open and does start
        // polling.
        mDialog = null;
        mAdapter = new DeviceListAdapter(mContext, mData);
        mGridView.setAdapter(mAdapter);
        setShowToast(true);
        // Created after mAdapter exists, because presenter callbacks notify the adapter.
        deviceListPresenter = new DeviceListPresenterImpl(this, mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "Enter the DeviceListFragment interface --OnResume");
        // A held mDialog means polling stays off across a resume; polling resumes when the dialog
        // is closed by its cancel button or a successful write, each of which sends GET_ALL_DATA.
        if (mDialog == null) { //popWindow显示的时候不进行刷新
            isRefreshOPT = true;// 重置刷新变量
            setStartPhysicalLocation(false);
            mHandler.sendEmptyMessage(GET_ALL_DATA);
        }
    }

    public static void setStartPhysicalLocation(boolean isStart) {
        setIsStartPhysicalLocation(isStart);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the DeviceListFragment interface --OnPause");
        setShowToast(false);
        // Clears the polling runnable and any pending GET_ALL_DATA, including the 2000 ms delayed
        // one from onOptWrite, so no fetch runs while paused.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "Leave the DeviceListFragment interface --OnDestroy");
        // Closes the meter-check loading dialog and any device dialog still on screen when the
        // fragment goes away.
        closeProgressDialogCancle();
        if (showDialog != null && showDialog.isShowing()) {
            showDialog.dismiss();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger2.info(TAG, "setUserVisibleHint:" + isVisibleToUser);
    }

    private void initView() {
        mTvMachineName = (TextView) mView.findViewById(R.id.tv_machine_name);
        mGridView = (GridView) mView.findViewById(R.id.grid_view);
        mInverterView = (ImageView) mView.findViewById(R.id.iv_inverter_icon);
        mInverterView.setImageResource(ImageUtils.getInverterIcon());
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void writeRegisterForNext(NextResultInterface nextResult) {
        // This page writes nothing before moving on, so it reports completion immediately.
        nextResult.onNextResult();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps at positions past the end of mData.
        if (position > mData.size() - 1) {
            return;
        }
        DeviceListEntity entity = mData.get(position);
        String deviceName = entity.getDeviceName();
        // Items are matched by their localized display name, so a changed string resource changes
        // which branch runs. Each branch, except tapping an already enabled optimizer, stops
        // polling first, and the dialog or presenter callback restarts it.
        if (deviceName.equals(mContext.getString(R.string.dongle_title))) { // Dongle Information
            mHandler.removeCallbacks(runnable);
            showDongleInfo(entity);
        } else if (deviceName.equals(mContext.getString(R.string.db_text))) { // Meter Information
            mHandler.removeCallbacks(runnable);
            showAmmeterInfo(entity);
        } else if (deviceName.equals(mContext.getString(R.string.cn_text))) { // Battery Information
            mHandler.removeCallbacks(runnable);
            showBatteryInfo(entity);
        } else if (deviceName.equals(mContext.getString(R.string.fh_tied_off_grid_control))) { // Backup Information
            mHandler.removeCallbacks(runnable);
            // An entity that is not shown is first added through the presenter: onAddBackupFail
            // and onCheckBackupResult both send GET_ALL_DATA afterwards.
            if (entity.isShow()) {
                showBackupInfo(entity);
            } else {
                mContext.showProgressDialog();
                deviceListPresenter.addBackup();
            }
        } else if (deviceName.equals(mContext.getString(R.string.gdh))) {
            // An optimizer that is already enabled only logs and polling keeps running; otherwise
            // writeOpt is sent and onOptWrite reports the outcome.
            if (entity.isShow()) {
                Logger2.info(TAG, "entityIsShow");
            } else {
                mHandler.removeCallbacks(runnable);
                deviceListPresenter.writeOpt();
                mContext.showProgressDialog();
            }
        }
    }

    // 控制盒信息
    private void showBackupInfo(DeviceListEntity entity) {
        // Any previous dialog is dismissed so that the listeners below, which read mDialog, act on
        // the one being shown.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new DeviceSettingDialog(mContext, entity, true);
        mDialog.setCancelable(false);
        mDialog.setYesAction(mContext.getResources().getString(R.string.make_sure), new DeviceSettingDialog.OnYesClickListener() {
            @Override
            public void onClick3() {
                // Disabled until onWriteOffGridModo answers: it re-enables Yes on failure and
                // dismisses the dialog on success, which blocks repeated writes.
                mDialog.setYesEnabled(false);
                String modleStr = mDialog.getModelView().getText().toString();
                Logger2.info(TAG, "modleStr = " + modleStr);
                // Mode 0 only when the label equals the firbidden string; any other text, even
                // empty, gives 1.
                int modlecode = 0;
                if (!modleStr.equals(mContext.getResources().getString(R.string.firbidden))) {
                    modlecode = 1;
                }
                mContext.showProgressDialog();
                deviceListPresenter.writeOffGridModo(modlecode);
            }
        });

        mDialog.setNoAction(mContext.getResources().getString(R.string.cancel), new DeviceSettingDialog.OnNoClickListener() {
            @Override
            public void onClick2() {
                mDialog.dismiss();
                mDialog = null;
                mHandler.sendEmptyMessage(GET_ALL_DATA);
            }
        });

        mDialog.show();
    }

    //(状态）指示灯列表-dongle信息
    private void showDongleInfo(DeviceListEntity entity) {
        // No dialog is opened unless the entity allows it.
        if (entity.isShowDongle()) {
            if (showDialog != null) {
                showDialog.dismiss();
                showDialog = null;
            }
            showDialog = new ShowPictureDialog(mContext, entity);
            showDialog.setCancelable(false);
            showDialog.setListener(new ShowPictureDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    // Closing the picture restarts the full load with the progress dialog and
                    // polling.
                    showDialog.dismiss();
                    mHandler.sendEmptyMessage(GET_ALL_DATA);
                }
            });
            showDialog.show();
        }
    }

    //交互电表信息
    private void showAmmeterInfo(DeviceListEntity entity) {
        // Captured when the dialog opens; writeDbInfo receives its negation, so it is true when
        // the entity is not shown.
        isExist = entity.isShow();
        isDb = true;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new DeviceSettingDialog(mContext, isDb, entity);
        mDialog.setCancelable(false);
        mDialog.setYesAction(mContext.getResources().getString(R.string.make_sure), new DeviceSettingDialog.OnYesClickListener() {
            @Override
            public void onClick3() {
                mDialog.setYesEnabled(false);
                String modleStr = mDialog.getModelView().getText().toString();
                String addressStr = mDialog.getCommitValueEdit().getText().toString();
                String ctStr = mDialog.getCtValueEdit().getText().toString();
                int contactAddress = -1;
                int ctValue = -1;
                boolean needSetCt = false;
                // The checks run in order: CT first (model codes 2 and 7 only), then the address.
                // The first failure re-enables Yes, shows a toast and returns without writing.
                // Example: code 2 with CT 100 and address 15 passes the CT check but is rejected
                // by the address rule.
                if (MeterModel.getCodeByName(modleStr) != AMMETER_TYPE_NONE) {
                    if (MeterModel.getCodeByName(modleStr) == AMMETER_TYPE_CCS_400
                            || MeterModel.getCodeByName(modleStr) == AMMETER_TYPE_CSS_240) {
                        needSetCt = true;
                        if (TextUtils.isEmpty(ctStr)) {
                            mDialog.setYesEnabled(true);
                            Toast.makeText(mContext, mContext.getString(R.string.fh_ct_value_is_not_null), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            ctValue = Integer.parseInt(ctStr);
                            if (ctValue < CT_RANG_MIN_VALUE || ctValue > CT_RANG_MAX_VALUE) {
                                mDialog.setYesEnabled(true);
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.ct_rated_current)
                                                + mContext.getResources().getString(R.string.value_not_in),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    //判断交互电表通讯地址是否填写
                    if (TextUtils.isEmpty(addressStr)) {
                        mDialog.setYesEnabled(true);
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.new_toast_addr), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        contactAddress = Integer.parseInt(addressStr);
                        if (contactAddress < CONTACT_ADDRESS_RANG_MIN_VALUE
                                || contactAddress > CONTACT_ADDRESS_RANG_MAX_VALUE) {
                            mDialog.setYesEnabled(true);
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.commit_addr)
                                    + mContext.getResources().getString(R.string.value_not_in), Toast.LENGTH_SHORT).show();
                            return;
                        } else if (contactAddress == BATTERY_DEFAULT_ADDRESS_14 || contactAddress == BATTERY_DEFAULT_ADDRESS_15) {
                            mDialog.setYesEnabled(true);
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.amm_addr_not_same), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                // When the model code is 0, the -1 defaults for address and CT are passed through
                // unchanged.
                int modlecode = MeterModel.getCodeByName(modleStr);
                Logger2.info(TAG, "modleValue = " + modlecode + "  contactAddress = " + contactAddress + " ctValue = " + ctValue);
                // No progress dialog is shown here: the presenter's onDbCheckDialog shows the
                // meter-check one, and onWriteDbResult or onWirteAmmeterFail closes it.
                deviceListPresenter.writeDbInfo(modlecode, !isExist, contactAddress, ctValue, needSetCt);

            }
        });
        mDialog.setNoAction(mContext.getResources().getString(R.string.cancel), new DeviceSettingDialog.OnNoClickListener() {
            @Override
            public void onClick2() {
                mDialog.dismiss();
                mDialog = null;
                mHandler.sendEmptyMessage(GET_ALL_DATA);
            }
        });

        mDialog.show();
    }

    //电池电量信息
    private void showBatteryInfo(DeviceListEntity entity) {
        isDb = false;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new DeviceSettingDialog(mContext, isDb, entity);
        mDialog.setCancelable(false);
        mDialog.setYesAction(mContext.getResources().getString(R.string.make_sure), new DeviceSettingDialog.OnYesClickListener() {
            @Override
            public void onClick3() {
                mDialog.setYesEnabled(false);
                String modleStr = mDialog.getModelView().getText().toString();

                if (TextUtils.isEmpty(modleStr)) {
                    return;
                }
                // The chosen battery model name is turned into its code for writeCnInfo.
                int modleValue = BatteryModel.getCodeByName(modleStr);
                deviceListPresenter.writeCnInfo(modleValue);
            }
        });
        mDialog.setNoAction(mContext.getResources().getString(R.string.cancel), new DeviceSettingDialog.OnNoClickListener() {
            @Override
            public void onClick2() {
                mDialog.dismiss();
                mDialog = null;
                mHandler.sendEmptyMessage(GET_ALL_DATA);
            }
        });
        mDialog.show();
    }


    @Override
    public void getAllResult(String machineName, List<DeviceListEntity> list) {
        mData.clear();
        mData.addAll(list);
        mTvMachineName.setText(machineName);
        // While the optimizer still needs reading, the progress dialog is closed only at the end
        // of the chain (onReadInOrOut or onReadOptData). Otherwise the kept status-4 entry is
        // re-appended and the dialog is closed here.
        if (isRefreshOPT) {
            deviceListPresenter.readInOrOut();
        } else {
            if (dleOpt != null && dleOpt.getOptStatus() == 4) {
                mData.add(dleOpt);//保留优化器状态为4的列表项
            }
            mAdapter.notifyDataSetChanged();
            mContext.closeProgressDialog();
        }
    }

    // 读设备状态回调
    @Override
    public void onReadInOrOut(int mark) {
        Logger2.info(TAG, "onReadInOrOut mark= " + mark);
        if (mark == NO_NEED_READ_OPTDATA) {
            mAdapter.notifyDataSetChanged();
            mContext.closeProgressDialog();
        } else {
            deviceListPresenter.readOptData();
        }
    }

    @Override
    public void onReadOptData(DeviceListEntity optData) {
        Logger2.info(TAG, "onReadOptData optData.toString() = " + optData.toString());
        // Appended only when the last item is not already an optimizer entry, so repeated polls do
        // not stack duplicates; nothing is appended to an empty list.
        if (mData.size() > 0 && !mData.get(mData.size() - 1).isOPT()) {
            mData.add(optData);
        }
        // A count of -99 defers the UI update, leaving the progress dialog open until getOptData
        // or a later read closes it.
        if (optData.getOptimizerCount() != OPT_COUNT_MARK) {
            Logger2.info(TAG, "onReadOptData mData size()= " + mData.size());
            mAdapter.notifyDataSetChanged();
            mContext.closeProgressDialog();
        }
    }

    @Override
    public void onSingleWrite(boolean isSuccess) {
        // Closes only the meter-check dialog; the activity's own progress dialog is left to other
        // callbacks.
        closeProgressDialogCancle();
        if (isSuccess) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            Toast.makeText(mContext, mContext.getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(GET_ALL_DATA);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.setting_f), Toast.LENGTH_SHORT).show();
            if (mDialog != null) {
                mDialog.setYesEnabled(true);
            }
        }
    }

    // 启用优化器
    @Override
    public void onOptWrite(boolean isSuccess) {
        Logger2.info(TAG, "onOptWrite isSuccess = " + isSuccess);
        if (isSuccess) {
            // Success reloads after 2000 ms, while failure reloads at once; onPause discards the
            // delayed message if the page leaves first.
            mHandler.sendEmptyMessageDelayed(GET_ALL_DATA, 2000);
            Toast.makeText(mContext, mContext.getString(R.string.status_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.fh_status_fail), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(GET_ALL_DATA);
        }
    }

    @Override
    public void onWriteDbResult(int resultCode) {
        // Codes 5, 2 and 4 are handled here; any other code is passed to writeAmmeterFail, and the
        // meter-check dialog stays open for the presenter's follow-up callback.
        if (resultCode == SEND_SUCCESS) {//返回5，参数下发交互电表
            closeProgressDialogCancle();
            Toast.makeText(mContext, mContext.getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            mHandler.sendEmptyMessage(GET_ALL_DATA);
        } else if (resultCode == DB_TYPE_IS) {
            closeProgressDialogCancle();
            if (mDialog != null) {
                mDialog.setYesEnabled(true);
            }
            Toast.makeText(mContext, mContext.getString(R.string.db_type_is), Toast.LENGTH_SHORT).show();
        } else if (resultCode == PARAMA_SET_ERRO) {//参数设置校验错误
            closeProgressDialogCancle();
            if (mDialog != null) {
                mDialog.setYesEnabled(true);
            }
            Toast.makeText(mContext, mContext.getString(R.string.parama_set_erro), Toast.LENGTH_SHORT).show();
        } else {// 其他错误码直接调用writeAmmeterFail()
            deviceListPresenter.writeAmmeterFail();
        }
    }
    //显示进度条：检测参数是否设置成功
    @Override
    public void onDbCheckDialog() {
        showProgressDialogCancle(mContext.getString(R.string.db_checking));
    }

    @Override
    public void getOptData(DeviceListEntity optData) {
        // The last entry is updated in place when it is the optimizer. Status 4 stops later
        // optimizer reads and keeps the entry in dleOpt; dleOpt is reset to a fresh entity on
        // every call with a non-empty list.
        if (mData.size() > 0) {
            DeviceListEntity entity = mData.get(mData.size() - 1);
            dleOpt = new DeviceListEntity();
            if (entity.isOPT()) {
                entity.setName(optData.getName());
                entity.setOptimizerCount(optData.getOptimizerCount());
                entity.setOptStatus(optData.getOptStatus());
                if (entity.getOptStatus() == 4) {
                    isRefreshOPT = false;
                    dleOpt = entity;
                }
            }
            mAdapter.setDevices(mData);
            mAdapter.notifyDataSetChanged();
        }
        mContext.closeProgressDialog();
    }

    @Override
    public void onWirteAmmeterFail(int interfaceMark) { // 添加交互电表 和写交互电表出错
        closeProgressDialogCancle();
        if (mDialog != null) {
            mDialog.setYesEnabled(true);
        }
        // Any other mark only closes the dialog and re-enables Yes, with no toast.
        switch (interfaceMark) {
            case DEV_ADD_FAIL:
                Toast.makeText(mContext, mContext.getString(R.string.dev_add_fail), Toast.LENGTH_SHORT).show();
                break;
            case DEV_ADD_COM_FAIL:
                Toast.makeText(mContext, mContext.getString(R.string.dev_add_com_fail), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onWriteOffGridModo(boolean isSuccess) {
        Logger2.info(TAG, "onWriteOffGridModo isSuccess = " + isSuccess);
        if (isSuccess) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            Toast.makeText(mContext, mContext.getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(GET_ALL_DATA);
        } else {
            if (mDialog != null) {
                mDialog.setYesEnabled(true);
            }
            Toast.makeText(mContext, mContext.getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAddBackupFail() {
        Toast.makeText(mContext, mContext.getString(R.string.fh_status_fail), Toast.LENGTH_SHORT).show();
        mHandler.sendEmptyMessage(GET_ALL_DATA);
    }

    @Override
    public void onCheckBackupResult(boolean isSuccess) {
        Logger2.info(TAG, "onCheckBackupResult isSuccess = " + isSuccess);
        if (isSuccess) {
            Toast.makeText(mContext, mContext.getString(R.string.status_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.fh_status_fail), Toast.LENGTH_SHORT).show();
        }
        // Reloads on both outcomes so the backup item reflects the new state.
        mHandler.sendEmptyMessage(GET_ALL_DATA);
    }

    /**
     * Loading dialog used for the meter check, separate from the activity's progress dialog.
     */
    private Dialog progressDBDialog;

    //弹出进度提示对话框(DB Check)
    public void showProgressDialogCancle(String msg) {
        // Replaces any earlier instance, so at most one of these exists at a time.
        if (progressDBDialog != null) {
            progressDBDialog.dismiss();
            progressDBDialog = null;
        }
        progressDBDialog = DialogUtil.createLoadingDialogWithMessage(mContext, false, msg, false);
        progressDBDialog.show();
    }

    public void closeProgressDialogCancle() {
        // The reference is kept after dismissing; the next showProgressDialogCancle replaces it.
        if (progressDBDialog != null && progressDBDialog.isShowing()) {
            progressDBDialog.dismiss();
        }
    }
}

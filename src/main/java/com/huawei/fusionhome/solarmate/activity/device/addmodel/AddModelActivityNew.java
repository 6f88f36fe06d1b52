/*
 * Drives the screen for adding devices. It shows sections for a storage unit, a meter, a safety
 * box, a backup box and optimizers. Taps, long presses and search-dialog buttons become calls on
 * an AddModelPresenter, and the presenter redraws those sections and opens dialogs through the
 * AddModelInterface methods implemented here. onStart registers a local receiver for optimizer
 * data and activation results, opens a progress dialog and starts a one-second polling loop;
 * onStop removes all of these again. Optimizer data arrives as PLCItem lists, which
 * showXuanPeiView groups by ID into OptimizerManualItemLayout views that manual edit mode can
 * unlock and submit back. Two flags gate most handlers: mIsManualEditOpt blocks navigation while
 * groups are being edited, and isDeleteMode blocks it while an item is marked for removal.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.OptimizerRealTimeDataParser;
import com.huawei.fusionhome.solarmate.activity.device.DevMaintenanceActivity;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.UpgradeDeviceActivity;
import com.huawei.fusionhome.solarmate.activity.view.LinkProgressView;
import com.huawei.fusionhome.solarmate.activity.view.OptNameDialog;
import com.huawei.fusionhome.solarmate.activity.view.OptimizerManualItemLayout;
import com.huawei.fusionhome.solarmate.activity.wifi.ZxingActivity;
import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command2.ParamCustomData;
import com.huawei.fusionhome.solarmate.protocol.response.RawPayload;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.CustomDialog;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements AddModelInterface so the presenter built in onCreate can redraw sections and open
 * dialogs. It also handles taps and long presses on its own sections through onClick and
 * onLongClick, which it registers in initView and initEvent.
 */
public class AddModelActivityNew extends MateBaseActivity implements View.OnClickListener, View.OnLongClickListener, AddModelInterface,
        CheckFailureListener
 {
    public static final String TAG = "AddModelActivityNew";
    private RelativeLayout rlStoreStorage, rlStoreMeter,rlDeleteEnsure, rlBackupPart, rlBackupTitle, rlSafetyBox;
    private LinearLayout llOpt,llRapidShutdown;
    RelativeLayout partStoreStorage;
    RelativeLayout partStoreMeter;
    private TextView typeStoreStorage;
    private TextView typeStoreMeter;
    private View listSafetyBox;
    private View listBackup,listStoreMeter;
    private View btnAddSafetyBox;
    private ImageView listStoreStorage;
    private Button btnAddBackup,btnAddStoreStorage;
    /**
     * Time in milliseconds of the last accepted click. onClick drops any click within 1000 ms of
     * it. It starts at 0, so the first click always passes.
     */
    private long lastClickime;
    private TextView tvHeadLeft;
    private LinearLayout llSafetyBox;
    private AddModelPresenter presenter;
    private Dialog mSearchCancleProgressDialog;
    private OptimizerDataAdapter optDataAdapter;
    private LinearLayout btnAutoSearchOpt, btnManualSearchOpt,llScrollManual, llOptimizer, llSubmitEnsure;
    private TextView tvOptSearchStatus, tvCancel, tvSubmit;
    private EditText mEtScan;
    /**
     * Count value that showSearchDialog treats as a failed search. At exactly this value it stops
     * the presenter's scan runnable and dismisses the progress dialog instead of showing a count;
     * smaller values are shown as the number found.
     */
    public static final int SEARCH_OPT_FAIL = 65535;


    /**
     * Search dialogs are kept in fields so they can be re-shown or checked. plcDialog holds the
     * result dialog until its confirm button clears it, optsearcenumberDialog holds the progress
     * dialog the presenter updates, optsearcecancle holds the background-search prompt and
     * optSearchTip holds the help dialog.
     */
    private AlertDialog plcDialog, optsearcenumberDialog, optsearcecancle, optSearchTip;

    /**
     * Latest optimizer list given to showXuanPeiView. The adapter's click handler reads names and
     * addresses from it by position, and cancelling manual edit redraws from it.
     */
    private ArrayList<OptimizerFileData.PLCItem> optItemDataList;

    /**
     * Items last submitted from manual edit, rebuilt in the submit dialog. The background-search
     * button redraws from them when the search followed an activation.
     */
    private ArrayList<OptimizerFileData.PLCItem> allLis = new ArrayList();

    /**
     * True while mInnerReceiver is registered, so registerBroadcast and unregisterReceiver each
     * act at most once per onStart/onStop pair.
     */
    private boolean mReceiverTag = false;
    private AlertDialog  diaEnsurec;

    private EditText etName;
    private OptNameDialog optNameDialog;

    private boolean isDeleteMode = false;
    /**
     * Starts at -1. Both search handlers refuse to search and show an error when it equals 317 or
     * 318.
     */
    private int inverterVerison = -1;

    /**
     * Set in onCreate and cleared by the first onStart, so readInitOptLocationProgress runs once
     * per created activity, not on every return to the screen.
     */
    private boolean mIsFrist = true;

    /**
     * Handles the three local broadcast actions registered in registerBroadcast; any other action
     * falls through to the empty default.
     */
    private BroadcastReceiver mInnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            switch(action)
            {
                case "165":
                    //查询优化器的实时数据结果
                    RawPayload rawPayload = null;
                    try {
                        // A payload of another type throws ClassCastException. That exception is
                        // logged and leaves rawPayload null, so the empty-list branch below runs.
                        rawPayload = (RawPayload) intent.getSerializableExtra("RESPONSE");
                    } catch (ClassCastException ClassCastException) {
                        Logger2.warn(TAG, "RequestType.READ_PLC_REALTIMEDATA ClassCastException msg = " + ClassCastException.getMessage(), ClassCastException);
                    }
                    // Only a resolved payload that carries data is parsed. Every other case still
                    // passes an empty list through writeDate, so the optimizer view is rebuilt
                    // from whatever the presenter returns.
                    if (rawPayload != null && rawPayload.isResolveOk() && rawPayload.getData() != null) {
                        ArrayList<PvRealTimeData> tmp = OptimizerRealTimeDataParser.wrapData(context, rawPayload.getData());
                        showXuanPeiView(presenter.writeDate(tmp));
                    }else {
                        ArrayList<PvRealTimeData> tmp = new ArrayList();
                        showXuanPeiView(presenter.writeDate(tmp));
                    }
                    break;
                //优化器激活成功
                case "ACTION_OPTFILE_ACTIVESUCCESS":
                    closeProgressDialog();
                    // Marks that the next search was started by an activation. The
                    // background-search button in the progress dialog uses this mark to redraw the
                    // submitted list allLis.
                    mIsManualSearchOpt = true;
                    Toast.makeText(context,getString(R.string.setting_success),Toast.LENGTH_LONG).show();
                    // Starts a new search with both arguments zero; showBackgroundSearchOptDialog
                    // passes its own values to the same call.
                    presenter.startSearchOpt(0,0);

                    break;
                //优化器激活失败
                case "ACTION_OPTFILE_ACTIVEFAILED":
                    closeProgressDialog();
                    Toast.makeText(context,getString(R.string.setting_failed),Toast.LENGTH_LONG).show();
                    // On failure the presenter re-reads the search status instead of starting a
                    // search.
                    presenter.readOptSearchStatus();
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Reset to true in onStart just before the progress dialog opens. closeInitProgressDialog uses
     * it so that only its first call after each start closes that dialog.
     */
    private boolean isInitFlag = true;
    /**
     * Delete selection flags, one per section. Each setDeleteTag method flips its flag together
     * with the grey highlight, and deleteSelect acts on the flags that are set.
     */
    private boolean isDeleteTagOnStoreStorage = false;
    private boolean isDeleteTagOnStoreMeter = false;
    private boolean isDeleteTagOnSafetyBox = false;
    private boolean isDeleteTagBackup = false;

    @Override
    public void showProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void closeProgressDialog() {
        super.closeProgressDialog();
    }

    /**
     * Registers once for the optimizer data action and the two activation result actions. The
     * mReceiverTag check stops a second registration of the same receiver.
     */
    private void registerBroadcast() {
        if (mReceiverTag)
        {
            return;
        }
        mReceiverTag = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("165");
        filter.addAction("ACTION_OPTFILE_ACTIVEFAILED");
        filter.addAction("ACTION_OPTFILE_ACTIVESUCCESS");
        LocalBroadcastManager.getInstance(context).registerReceiver(mInnerReceiver, filter);
    }

    private void unregisterReceiver() {
        if (mReceiverTag)
        {
            mReceiverTag = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mInnerReceiver);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(TAG, "AddModelActivityNew onCreate");
        setContentView(R.layout.activity_add_model);
        mIsFrist = true;
        // The presenter must exist before initView, which asks it which sections to show, and
        // before initDeviceInfoList runs.
        presenter = new AddModelPresenterImp(this, context);
        initView();
        initEvent();
        presenter.initDeviceInfoList();
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void closeInitProgressDialog() {
        // Closes the progress dialog opened in onStart, but only on the first call after that
        // start. Later calls, such as those from repeated data broadcasts, leave alone any
        // progress dialog that another action has opened since.
        if (isInitFlag) {
            isInitFlag = false;
            closeProgressDialog();
        }
    }



    @Override
    public void onFailure() {

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Each start re-registers the receiver, re-opens the progress dialog and restarts polling,
        // matching what onStop removes. The progress dialog stays open until
        // closeInitProgressDialog runs.
        registerBroadcast();
        isInitFlag = true;
        showProgressDialog();
        presenter.initDeviceInfo();
        presenter.resetTimerCounter();
        // Runs readDataRunnable at once; the runnable then reposts itself every 1000 ms until
        // onStop removes it.
        mHandlerReadData.post(readDataRunnable);
        if(mIsFrist)
        {
            presenter.readInitOptLocationProgress();
            mIsFrist = false;
        }
        Logger2.debug(TAG, "AddModelActivityNew onStart");
    }


    public void onSucess() {

    }


    @Override
    protected void onStop() {
        super.onStop();
        Logger2.debug(TAG, "AddModelActivityNew onStop");
        // Undoes onStart: unregisters the receiver, removes the polling runnable and asks the
        // presenter to drop its delayed reads.
        unregisterReceiver();
        mHandlerReadData.removeCallbacks(readDataRunnable);
        presenter.removeDelayReadHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void showStoreMeter(boolean hasStoreMeter) {
        // Only ever shows the title row and the part; false leaves both as the layout set them.
        // The next three methods behave the same way for their own sections.
        if (hasStoreMeter) {
            rlStoreMeter.setVisibility(View.VISIBLE);
            partStoreMeter.setVisibility(View.VISIBLE);

        }
    }


    public void showStoreStorage(boolean hasStoreStorage) {
        if (hasStoreStorage) {
            rlStoreStorage.setVisibility(View.VISIBLE);
            partStoreStorage.setVisibility(View.VISIBLE);
        }
    }

    public void showSafetyBox(boolean hasSafetyBox) {
        if (hasSafetyBox) {
            rlSafetyBox.setVisibility(View.VISIBLE);
            llSafetyBox.setVisibility(View.VISIBLE);
        }
    }

    public void showBackup(boolean hasBackup) {
        if (hasBackup) {
            rlBackupTitle.setVisibility(View.VISIBLE);
            rlBackupPart.setVisibility(View.VISIBLE);
        }
    }

    private void showRapidShutdown(boolean isRapidShown) {
        // Without the M-series flag from DeviceConfig the row is left untouched in both
        // directions. With the flag, true shows and selects the row and false removes it from the
        // layout.
        if (!DeviceConfig.isMSeriesFlag()) {
            return;
        }
        if (isRapidShown) {
            llRapidShutdown.setVisibility(View.VISIBLE);
            llRapidShutdown.setSelected(true);
        } else {
            llRapidShutdown.setVisibility(View.GONE);
        }
    }

    private void showAutoSearchOpt(boolean isAutoSearchOpt) {
        // Visibility changes only when DeviceConfig reports flag bit 10. The manual button in the
        // next method depends on bit 9 in the same way.
        if (!DeviceConfig.hasFlagsBBit10()) {
            return;
        }
        if (isAutoSearchOpt) {
            btnAutoSearchOpt.setVisibility(View.VISIBLE);
            btnAutoSearchOpt.setSelected(true);
        } else {
            btnAutoSearchOpt.setVisibility(View.GONE);
        }
    }

    private void showManualSearchOpt(boolean isMInualSearchOpt) {
        if (!DeviceConfig.hasFlagsBBit9()) {
            return;
        }
        if (isMInualSearchOpt) {
            btnManualSearchOpt.setVisibility(View.VISIBLE);
            btnManualSearchOpt.setSelected(true);
        } else {
            btnManualSearchOpt.setVisibility(View.GONE);
        }
    }

    @Override

    public void showOptimizer(boolean hasOptimizer) {
        // Shows or hides all the optimizer controls together. When hiding while manual edit is on,
        // it also ends edit mode, which clears mIsManualEditOpt so the other sections accept
        // clicks again.
        if (hasOptimizer) {
            showAutoSearchOpt(true);
            showManualSearchOpt(true);
            showRapidShutdown(true);
            llOpt.setVisibility(View.VISIBLE);
            rvOptimizerList.setVisibility(View.VISIBLE);
            llScrollManual.setVisibility(View.VISIBLE);
        } else {
            showAutoSearchOpt(false);
            showManualSearchOpt(false);
            showRapidShutdown(false);
            llOpt.setVisibility(View.GONE);
            rvOptimizerList.setVisibility(View.GONE);
            llScrollManual.setVisibility(View.GONE);
            if (mIsManualEditOpt)
            {
                showManaulSearchLayoutUpdate(true);
            }
        }
    }

    @Override
    public void showShortToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showShortToast(int strID) {
        Toast.makeText(context, strID, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void refreshStoreStorageName(String storeStorageName) {
        // Expects a non-null name, since isEmpty is called on it. An empty name means no storage
        // unit, so the add button replaces the icon and the type text; any other name is shown
        // with the icon.
        if (storeStorageName.isEmpty()) {
            Logger2.debug(TAG, "StoreStorage not exists");
            btnAddStoreStorage.setBackground(getResources().getDrawable(R.drawable.add_model_btn));
            listStoreStorage.setVisibility(View.GONE);
            typeStoreStorage.setVisibility(View.GONE);
            btnAddStoreStorage.setVisibility(View.VISIBLE);
        } else {
            typeStoreStorage.setText(storeStorageName);
            listStoreStorage.setVisibility(View.VISIBLE);
            typeStoreStorage.setVisibility(View.VISIBLE);
            btnAddStoreStorage.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshStoreMeterName(String storeMeterName) {
        // Same pattern as the storage method, but here the add button is looked up by ID on each
        // call.
        if (storeMeterName.isEmpty()) {
            Logger2.debug(TAG, "StoreMeter not exists");
            findViewById(R.id.add_power_register).setBackground(getResources().getDrawable(R.drawable.add_model_btn));
            listStoreMeter.setVisibility(View.GONE);
            typeStoreMeter.setVisibility(View.GONE);
            findViewById(R.id.add_power_register).setVisibility(View.VISIBLE);
        } else {
            typeStoreMeter.setText(storeMeterName);
            listStoreMeter.setVisibility(View.VISIBLE);
            typeStoreMeter.setVisibility(View.VISIBLE);
            findViewById(R.id.add_power_register).setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshSafetyBox(boolean hasSafetyBox) {
        // The add button and the box icon are kept mutually exclusive: exactly one of the two is
        // visible after each call.
        if (hasSafetyBox) {
            btnAddSafetyBox.setVisibility(View.GONE);
            listSafetyBox.setVisibility(View.VISIBLE);
        } else {
            btnAddSafetyBox.setVisibility(View.VISIBLE);
            listSafetyBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshStoreStorageStatus(String status) {
        // Maps the status code to an icon colour: 0 grey, 2 green, 3 red, and 1 or 4 yellow. Any
        // other value keeps the current icon.
        switch (status) {
            case "0":
                listStoreStorage.setImageResource(R.drawable.collector_grey);
                break;
            case "2":
                listStoreStorage.setImageResource(R.drawable.collector_green);
                break;
            case "3":
                listStoreStorage.setImageResource(R.drawable.collector_red);
                break;
            case "1":
            case "4":
                listStoreStorage.setImageResource(R.drawable.collector_yellow);
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshStoreMeterStatus(String status) {
        // Only 0 (grey) and 1 (green) change the meter background; other codes keep the last one.
        switch (status) {
            case "0":
                listStoreMeter.setBackground(getResources().getDrawable(R.drawable.meter_grey_fushionhome));
                break;
            case "1":
                listStoreMeter.setBackground(getResources().getDrawable(R.drawable.meter_green_fushionhome));
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshSafetyBoxStatus(int status) {
        // 0 gives grey, 1 orange, 2 green and 3 red; other values leave the background unchanged.
        if (status == 2) {
            listSafetyBox.setBackgroundResource(R.drawable.plc_box_green);
        }else if (status == 0) {
            listSafetyBox.setBackgroundResource(R.drawable.plc_box_gray);
        }else if (status == 1) {
            listSafetyBox.setBackgroundResource(R.drawable.plc_box_orange);
        }else if (status == 3) {
            listSafetyBox.setBackgroundResource(R.drawable.plc_box_red);
        }
    }

    /**
     * Binds the section views and points their click and long-click handlers at this activity's
     * onClick and onLongClick. It ends by asking the presenter which sections to show.
     */
    private void initView() {
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        rlStoreStorage = (RelativeLayout) findViewById(R.id.chuneng_id);
        rlStoreMeter = (RelativeLayout) findViewById(R.id.meter_id);
        llOpt = (LinearLayout) findViewById(R.id.ll_youhua);
        partStoreStorage = (RelativeLayout) findViewById(R.id.cn_part);
        partStoreMeter = (RelativeLayout) findViewById(R.id.db_part);

        typeStoreStorage = (TextView) findViewById(R.id.cn_type);
        typeStoreMeter = (TextView) findViewById(R.id.db_type);

        partStoreStorage.setOnClickListener(this);
        partStoreStorage.setOnLongClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        rlDeleteEnsure = (RelativeLayout) findViewById(R.id.delete_ensure);
        rlDeleteEnsure.setOnClickListener(this);
        partStoreMeter.setOnClickListener(this);
        listSafetyBox = findViewById(R.id.plc_list);
        listSafetyBox.setOnLongClickListener(this);
        listSafetyBox.setOnClickListener(this);
        btnAddSafetyBox = findViewById(R.id.add_plc_register);
        btnAddSafetyBox.setOnClickListener(this);
        partStoreMeter.setOnLongClickListener(this);

        btnAddStoreStorage = (Button) findViewById(R.id.add_cn);
        btnAddStoreStorage.setOnClickListener(this);
        findViewById(R.id.add_power_register).setOnClickListener(this);
        listStoreStorage = (ImageView) findViewById(R.id.cn_list);
        listStoreMeter = findViewById(R.id.db_list);

        // The head bar's back handler opens the maintenance screen only when a device is connected
        // or the debug flag is set. It finishes this activity in either case.
        HeadBarHelper.setHeadBar(this, "    ", true, getResources().getString(R.string.add_device), null, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceConfig.isConnected() || DeviceConfig.isDebugFlag()) {
                    Intent intent = new Intent(AddModelActivityNew.this, DevMaintenanceActivity.class);
                    startActivity(intent);
                }
                AddModelActivityNew.this.finish();
            }
        }, null);

        rlBackupTitle = (RelativeLayout) findViewById(R.id.backup_title);
        rlBackupPart = (RelativeLayout) findViewById(R.id.backup_part);
        rlBackupPart.setOnClickListener(this);
        listBackup = findViewById(R.id.backup_list);
        listBackup.setOnLongClickListener(this);
        listBackup.setOnClickListener(this);
        btnAddBackup = (Button) findViewById(R.id.add_backup);
        btnAddBackup.setOnClickListener(this);
        llSafetyBox = (LinearLayout) findViewById(R.id.ll_plc);
        rlSafetyBox = (RelativeLayout) findViewById(R.id.rl_plc_part);
        rlSafetyBox.setOnClickListener(this);
        btnAutoSearchOpt = (LinearLayout) findViewById(R.id.anchor_btn);
        btnManualSearchOpt = (LinearLayout) findViewById(R.id.anchor_btn_manually);
        tvOptSearchStatus = (TextView) findViewById(R.id.opt_search_tv);
        llRapidShutdown = (LinearLayout) findViewById(R.id.ll_quick_shutdown);
        llScrollManual = (LinearLayout) findViewById(R.id.scroll_manual);
        llOptimizer = (LinearLayout) findViewById(R.id.ll_optimizer);
        llSubmitEnsure = (LinearLayout) findViewById(R.id.ll_edit);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvSubmit = (TextView) findViewById(R.id.tv_submit);
        tvCancel.setOnClickListener(this);
        rvOptimizerList = (RecyclerView) findViewById(R.id.optimizer_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvOptimizerList.setLayoutManager(layoutManager);
        rvOptimizerList.setItemAnimator(new DefaultItemAnimator());
        rvOptimizerList.addItemDecoration(new DividerItemDecoration(this, 1));
        // The adapter is created only once; its item click opens a rename dialog for the tapped
        // optimizer.
        if (optDataAdapter == null) {
            optDataAdapter = new OptimizerDataAdapter(LayoutInflater.from(this), this);
            optDataAdapter.setOnItemClickListener(new OptimizerDataAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    // Renaming is blocked while a delete selection is active.
                    if (isDeleteMode) {
                        return;
                    }
                    // Dismisses any earlier rename dialog so only one is open at a time.
                    if (null != optNameDialog) {
                        optNameDialog.dismiss();
                    }

                    if (optItemDataList != null) {
                        optNameDialog = new OptNameDialog(context, new OptNameDialog.OnLoginLister() {
                            @Override
                            public void initEdt(EditText editText) {
                                etName = editText;
                            }

                            @Override
                            public void startLogin() {
                                String name = etName.getText().toString();
                                // An empty name only shows a toast and keeps the dialog open. A
                                // non-empty name is sent with the item's mAddress, and then the
                                // dialog closes.
                                if (TextUtils.isEmpty(name)) {
                                    showShortToast(getString(R.string.name_empty_tip));
                                } else {
                                    presenter.modifyOptName(name, optItemDataList.get(position).mAddress, null);
                                    optNameDialog.dismiss();
                                }

                            }

                            @Override
                            public void closeLogin() {
                            }
                        });
                        // Pre-fills the dialog with the optimizer name at the tapped position.
                        optNameDialog.setDevName(optItemDataList.get(position).mOptName);
                        optNameDialog.showIt();
                    }
                }
                });
        }

        rvOptimizerList.setAdapter(optDataAdapter);
        LinearLayout linearDelete = (LinearLayout) findViewById(R.id.lineardelete);
        linearDelete.setOnClickListener(this);
        LinearLayout linearCancel = (LinearLayout) findViewById(R.id.linearcancle);
        linearCancel.setOnClickListener(this);

        // Section visibility comes from the presenter, which is why onCreate builds the presenter
        // before calling initView.
        showStoreMeter(presenter.isStoreMeterShow());
        showStoreStorage(presenter.isStoreStorageShow());
        showSafetyBox(presenter.isSafetyBoxShow());
        showBackup(presenter.isBackupShow());
    }

    /**
     * True while the optimizer groups are in manual edit mode. It is set only through
     * showManaulSearchLayoutUpdate. While true, showXuanPeiView ignores new data and section
     * clicks show a toast instead of navigating.
     */
    private boolean  mIsManualEditOpt = false;

    @Override
    public boolean isManualEditOpt()
    {
        return mIsManualEditOpt;
    }

    private void initEvent() {
        btnAutoSearchOpt.setOnClickListener(this);
        btnManualSearchOpt.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        llRapidShutdown.setOnClickListener(this);
    }


    RecyclerView rvOptimizerList;

    @Override
    public void sendGetRealTimeDataCommand(int requestid,int count) {

        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("FILE_TYPE", 68);//文件传输类型
        intent.putExtra("REQ_TYPE", 165);
        intent.putExtra("fileStartCommandFail", 165);
        intent.putExtra("CUSTOM_DATA",new ParamCustomData(requestid,count));
        intent.putExtra("TAG", 1105);
        Logger2.info(TAG,"Read optimizer real-time data");
        SolarApplication.getInstance().setStop(false);

        startService(intent);
    }

    /**
     * Opens the model settings screen. The clicked view ID is passed as the selector, and the
     * presenter's storage, range and meter data are passed under numbered keys.
     */
    public void startModelSettingActivity(int id) {

        Intent intent = new Intent(this, ModelSettingsActivity.class);
        intent.putExtra("ModelSettingsActivity", id);

        intent.putExtra("ModelSettingsActivity0",presenter.getStoreStorageData());
        intent.putExtra("ModelSettingsActivity1", presenter.getRangeData());
        intent.putExtra("ModelSettingsActivity2", presenter.getStoreMeterData());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        long nowClickTime = System.currentTimeMillis();
        long interval = nowClickTime - lastClickime;
        // Debounce example: clicks at 5000 ms and 5600 ms give an interval of 600, so the second
        // is dropped and lastClickime stays 5000. A click at 6100 ms then passes.
        if (interval < 1000)
        {
            return;
        }
        lastClickime = nowClickTime;
        int id = v.getId();
        // Dispatches by view ID; each handler repeats the edit-mode and delete-mode checks it
        // needs. plc_list, ll_quick_shutdown and add_plc_register are all handed to the presenter
        // with their ID.
        if (id == R.id.cn_part) {
            handleStoreStorageOnClick();

        } else if (id == R.id.db_part) {
            handleStoreMeterOnClick();

        } else if (id == R.id.add_power_register || id == R.id.add_cn) {
            handleAddModelOnClick(id);
        } else if (id == R.id.anchor_btn) {
            handleAutoSearchOptOnClick();
        } else if (id == R.id.anchor_btn_manually) {
            handleManualSearchOptOnClick();
        } else if(id == R.id.lineardelete) {
            deleteSelect();
        } else if(id == R.id.linearcancle) {
            handleCancelDeleteOnClick();
        } else if (id == R.id.tv_cancel) {
            handleCancelManualSearchOnClick();
        } else if (id == R.id.tv_submit) {
            handleSubmitManualSearchOnClick();
        } else if (id == R.id.plc_list || id == R.id.ll_quick_shutdown) {
            presenter.clickLayoutReadOptProgress(id);
        } else if (id == R.id.add_plc_register) {
            presenter.clickLayoutReadOptProgress(id);
        } else if (id == R.id.tv_head_left) {
            handleBackOnClick();
        } else if (id == R.id.backup_list) {
            //未退出手动编辑界面，弹出toast无法退出
            if (isManualEditShowToast()) {
                return;
            }
            // A backup box that is tagged for deletion is not opened.
            if (!isDeleteTagBackup) {
                Intent intent = new Intent(this, BackupActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.add_backup) {
            // The progress dialog is closed by refreshBackupStatus with needClose set, by
            // onAddOrDeleteBackupFail or by onCheckBackupReuslt.
            showProgressDialog();
            presenter.addBackup();
        }
    }

    /**
     * Returns true after showing a toast while manual edit mode is on. Handlers call it before the
     * delete-mode check, so the toast appears even when delete mode would also block.
     */
    private boolean isManualEditShowToast(){
        if (mIsManualEditOpt) {
            Toast.makeText(this, R.string.cancel_edit_tips, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void handleStoreStorageOnClick() {
        //未退出手动编辑界面，点击弹出弹出toast无法退出
        if (isManualEditShowToast())
        {
            return;
        }
        // The edit check comes first so the toast explains the block; delete mode then blocks
        // silently.
        if (isDeleteMode) {
            return;
        }
        startModelSettingActivity(R.id.cn_part);
    }

    private void handleStoreMeterOnClick() {
        //未退出手动编辑界面，点击弹出toast无法退出
        if (isManualEditShowToast())
        {
            return;
        }
        if (isDeleteMode) {
            return;
        }
        startModelSettingActivity(R.id.db_part);
    }

    private void handleAddModelOnClick(int id) {
        if (isManualEditShowToast() || isDeleteMode) {
            return;
        }
        startModelSettingActivity(id);
    }

    private void handleAutoSearchOptOnClick(){
        if (isManualEditShowToast() || isDeleteMode) {
            return;
        }
        // The version check runs before any progress dialog opens, so a refused search leaves no
        // dialog behind. The manual handler below repeats it.
        if (inverterVerison == 317 || inverterVerison == 318) {
            DialogUtil.showErrorMsgWithClickFlag(this, getResources().getString(R.string.inverter_version_past), false, null);
        } else {
            showProgressDialog();
            // Clears the activation mark so this search is not treated as following an activation.
            // The flag passed to the presenter is the only difference from the manual handler.
            mIsManualSearchOpt = false;
            presenter.readLocationProgressClickSearchLayout(false);
        }
    }

    private void handleManualSearchOptOnClick(){
        if (isManualEditShowToast() || isDeleteMode) {
            return;
        }
        if (inverterVerison == 317 || inverterVerison == 318) {
            DialogUtil.showErrorMsgWithClickFlag(this, getResources().getString(R.string.inverter_version_past), false, null);
        } else {
            showProgressDialog();
            mIsManualSearchOpt = false;
            presenter.readLocationProgressClickSearchLayout(true);
        }
    }

    /**
     * Unsets whichever items are tagged. Each setter flips its flag, so calling it only when the
     * flag is set always turns the flag off.
     */
    private void handleCancelDeleteOnClick() {
        if (isDeleteTagOnStoreMeter) {
            setDeleteTagOnStoreMeter();
        }
        if (isDeleteTagOnStoreStorage) {
            setDeleteTagOnStoreStorage();
        }
        if (isDeleteTagOnSafetyBox) {
            setDeleteTagOnSafetyBox();
        }
        if (isDeleteTagBackup) {
            setDeleteTagOnBackup();
        }
        setDeleteMode(false);
    }

    /**
     * Leaves edit mode before redrawing. showXuanPeiView returns at once while mIsManualEditOpt is
     * true, so this order is what lets the groups revert to optItemDataList and drop unsaved
     * edits.
     */
    private void handleCancelManualSearchOnClick() {
        showManaulSearchLayoutUpdate(true);
        showXuanPeiView(optItemDataList);
    }

    private void handleSubmitManualSearchOnClick() {
        // The confirmation dialog is built on first use and re-shown afterwards with the same
        // listeners.
        if (null == diaEnsurec) {
            showManualSearchOptSendDataDialog();
        } else {
            diaEnsurec.show();
        }
    }

    @Override
    public void handleSafetyBoxOnClick(int id) {
        if (isManualEditShowToast() || isDeleteMode) {
            return;
        }
        // Opens the safety box screen, titled by which row was tapped. Request code 1000 routes
        // its result to onActivityResult, which reads whether the box still exists.
        Intent intent = new Intent(this, SmartPlcBoxActivity.class);
        if (id == R.id.ll_quick_shutdown) {
            intent.putExtra("name", getString(R.string.fast_gdh));
        }else {
            intent.putExtra("name", getString(R.string.gdh));
        }
        startActivityForResult(intent, 1000);
    }

    @Override
    public void handleAddSafetyBoxOnClick() {
        if (isManualEditShowToast() || isDeleteMode) {
            return;
        }
        presenter.addPlcRegister();
    }

    private void handleBackOnClick() {
        // Finishes before delegating to the default back handling, so leaving always ends this
        // activity.
        finish();
        super.onBackPressed();
    }
    @Override
    public void setDeleteTagOnSafetyBox()
    {
        if (isDeleteTagOnSafetyBox) {
            isDeleteTagOnSafetyBox = false;
            findViewById(R.id.plc_tag).setVisibility(View.GONE);
            findViewById(R.id.rl_plc_part).setBackgroundColor(getResources().getColor
                    (android.R.color.transparent));
        } else {
            isDeleteTagOnSafetyBox = true;
            findViewById(R.id.plc_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_plc_part).setBackgroundColor(Color.parseColor("#CCCCCC"));
        }
    }

    private void setDeleteTagOnStoreStorage() {
        if (isDeleteTagOnStoreStorage) {
            isDeleteTagOnStoreStorage = false;
            findViewById(R.id.cn_tag).setVisibility(View.GONE);
            findViewById(R.id.cn_part).setBackgroundColor(getResources().getColor
                    (android.R.color.transparent));
        } else {
            isDeleteTagOnStoreStorage = true;
            findViewById(R.id.cn_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.cn_part).setBackgroundColor(Color.parseColor("#CCCCCC"));
        }
    }

    private void setDeleteTagOnStoreMeter() {
        if (isDeleteTagOnStoreMeter) {
            isDeleteTagOnStoreMeter = false;
            findViewById(R.id.db_tag).setVisibility(View.GONE);
            findViewById(R.id.db_part).setBackgroundColor(getResources().getColor
                    (android.R.color.transparent));
        } else {
            isDeleteTagOnStoreMeter = true;
            findViewById(R.id.db_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.db_part).setBackgroundColor(Color.parseColor("#CCCCCC"));
        }
    }

    public void setDeleteTagOnBackup() {
        if (isDeleteTagBackup) {
            isDeleteTagBackup = false;
            findViewById(R.id.backup_tag).setVisibility(View.GONE);
            findViewById(R.id.backup_part).setBackgroundColor(getResources().getColor
                    (android.R.color.transparent));
        } else {
            isDeleteTagBackup = true;
            findViewById(R.id.backup_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.backup_part).setBackgroundColor(Color.parseColor("#CCCCCC"));
        }
    }

    @Override
    public void setDeleteMode(boolean isDelete) {
        if (isDelete) {
            rlDeleteEnsure.setVisibility(View.VISIBLE);
        }else {
            rlDeleteEnsure.setVisibility(View.GONE);
        }
        this.isDeleteMode = isDelete;
    }

    /**
     * Only one delete confirmation exists at a time; each new call dismisses the previous one.
     */
    private CustomDialog delTipDialog = null;
    private void deleteMeterOrBattery() {

        if (delTipDialog != null) {
            delTipDialog.dismiss();
            delTipDialog = null;
        }
        delTipDialog = new CustomDialog(context);
        delTipDialog.setTitleText(context.getResources().getString(R.string.hind_massage));
        // The tags are copied into final locals because deleteSelect clears them right after this
        // dialog is shown. The confirm callback must act on what was tagged when the dialog
        // opened.
        final boolean meterTagged = isDeleteTagOnStoreMeter;
        final boolean storageTagged = isDeleteTagOnStoreStorage;
        // Storage is checked before meter. With neither tagged, the method returns before showing
        // anything.
        if (storageTagged) {
            delTipDialog.setMessageText(context.getResources().getString(R.string.fh_delete_battery_sure));
        }else if (meterTagged) {
            delTipDialog.setMessageText(context.getResources().getString(R.string.fh_delete_meter_sure));
        }else {
            return;
        }
        delTipDialog.setYesButton(context.getResources().getString(R.string.make_sure), new CustomDialog.PositiveListener() {

            @Override
            public void onClick5() {
                if (storageTagged) {
                    presenter.deleteStoreStorage();
                }else if (meterTagged) {
                    presenter.deleteStoreMeter();
                }
                delTipDialog.dismiss();
            }
        });
        delTipDialog.setNoButton(context.getResources().getString(R.string.cancel), new CustomDialog.NegativeListener
                () {

            @Override
            public void onClick4() {
                delTipDialog.dismiss();
            }
        });
        delTipDialog.show();
    }
    /**
     * Main-thread polling loop, started in onStart and removed in onStop; each run asks the
     * presenter to read device data.
     */
    private Handler mHandlerReadData = new Handler();
    private Runnable readDataRunnable = new Runnable() {
        @Override
        public void run() {
            presenter.procTimerReadEquipData();
            //延时1秒
            mHandlerReadData.postDelayed(this, 1000);
        }
    };

    /**
     * Acts on every tagged item and clears its tag. Storage and meter go through a confirmation
     * dialog, while the safety box and the backup are deleted at once, the backup behind a
     * progress dialog. With nothing tagged, it stays in delete mode and shows a toast.
     */
    private void deleteSelect(){
        boolean hasDeleteSelect = false;
        if (isDeleteTagOnStoreMeter) {
            deleteMeterOrBattery();
            setDeleteTagOnStoreMeter();
            hasDeleteSelect = true;
        }
        if (isDeleteTagOnStoreStorage) {
            deleteMeterOrBattery();
            setDeleteTagOnStoreStorage();
            hasDeleteSelect = true;
        }
        if (isDeleteTagOnSafetyBox) {
            presenter.deleteSafetyBox();
            setDeleteTagOnSafetyBox();
            hasDeleteSelect = true;
        }
        if (isDeleteTagBackup) {
            showProgressDialog();
            presenter.deleteBackup();
            setDeleteTagOnBackup();
            hasDeleteSelect = true;
        }
        if (hasDeleteSelect) {
            setDeleteMode(false);
        }else {
            Toast.makeText(this, R.string.must_choose_item, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press starts a delete selection only when neither edit mode nor delete mode is
        // active, so one press tags one item. It returns false when blocked, so the press is not
        // consumed.
        if (isManualEditShowToast() || isDeleteMode) {
            return false;
        }
        int id = v.getId();
        if (id == R.id.cn_part) {
            setDeleteTagOnStoreStorage();
            setDeleteMode(true);

        } else if (id == R.id.db_part) {
            setDeleteTagOnStoreMeter();
            setDeleteMode(true);
        } else if (id == R.id.plc_list) {
            // For the safety box list, the presenter decides what happens instead of this method
            // tagging the box directly.
            presenter.longClickSafetyBoxLayoutReadOptProgress();
        } else if (id == R.id.backup_list) {
            setDeleteTagOnBackup();
            setDeleteMode(true);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The zxing IntentIntegrator returns a parsed result only for its own scan request code,
        // and null for others such as 1000.
        com.google.zxing.integration.android.IntentResult status =
                com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        Logger2.debug(TAG, "onActivityResult wifiapfragment !");

        if (requestCode == 1000) {
            boolean hasSafetyBox = true;
            // A missing data Intent makes getBooleanExtra throw. The exception is logged and the
            // default true stays, so the safety box remains shown.
            try {
                hasSafetyBox = data.getBooleanExtra("hasplc", true);
            } catch (Exception e) {
                Logger2.error(TAG, "Exception error ", e);
            }
            refreshSafetyBox(hasSafetyBox);
        }else {
            if (status != null) {
                if (TextUtils.isEmpty(status.getContents())) {
                    Logger2.info(TAG, "Scan code is empty");
                } else {
                    // The trimmed scan text goes into the EditText that the last onClickScan
                    // stored in mEtScan.
                    String input = status.getContents().trim();
                    String subString = input;
                    Log.i(TAG, " scanResult :" + subString);
                    CrashHandler.writeData("--------:" + subString);
                    mEtScan.setText(subString);
                }
            }
        }
    }

    @Override
    public void showXuanPeiView(ArrayList<OptimizerFileData.PLCItem> plcList) {

        // While editing, incoming data is ignored so the user's unsaved entries stay on screen.
        if (mIsManualEditOpt) {
            Logger2.info(TAG, "mTvDeit.getVisibility() == View.INVISIBLE return");
            return;
        }
        this.optItemDataList = plcList;
        // Null or empty input still leaves two hidden empty groups, 1 and 2, so a later edit mode
        // has both to fill.
        if (null == plcList || plcList.isEmpty()) {
            Logger2.info(TAG, "newlist == null || newlist.isEmpty() return");
            llOptimizer.removeAllViews();
            OptimizerManualItemLayout group1 = isNewEmptyGroup(1);
            OptimizerManualItemLayout group2 = isNewEmptyGroup(2);
            llOptimizer.addView(group1);
            llOptimizer.addView(group2);
            group1.setVisibility(View.GONE);
            group2.setVisibility(View.GONE);
            closeInitProgressDialog();
            return;
        }

        llOptimizer.removeAllViews();
        // Buckets items by mID into one list per group ID. The presenter's sortMapByKey decides
        // the order in which the groups are added.
        Map<Integer, ArrayList<OptimizerFileData.PLCItem>> treeMap = new HashMap<>();
        for (OptimizerFileData.PLCItem item: plcList) {
            Logger2.debug(TAG, "OptimizerFileData.PLCItem1:" + item.toString());
            ArrayList<OptimizerFileData.PLCItem> tempSortedList = treeMap.get(item.mID);
            if (tempSortedList == null) {
                tempSortedList = new ArrayList<>();
                tempSortedList.add(item);
                treeMap.put(item.mID, tempSortedList);
            } else {
                tempSortedList.add(item);
            }
        }

        int group = 0;
        for (Map.Entry<Integer, ArrayList<OptimizerFileData.PLCItem>> entryNew : presenter.sortMapByKey(treeMap).entrySet()) {
            Integer key = entryNew.getKey();
            ArrayList<OptimizerFileData.PLCItem> list = entryNew.getValue();
            // group ends up holding the last key visited, which the padding step below uses to
            // pick the missing group.
            group = key;
            final OptimizerManualItemLayout itemLayout = new OptimizerManualItemLayout(this, key);
            itemLayout.refreshData(getString(R.string.group)+ key, list);
            itemLayout.addOnZxingOrDeleteListener(new OptimizerManualItemLayout.OnZxingOrDeleteListener() {
                @Override
                public void onClickScan(EditText editText) {
                    mEtScan = editText;
                    jumpScan();
                }

                @Override
                public void onAlterDeviceName(String name, int id) {
                    presenter.modifyOptName(name, id, itemLayout);
                }

                @Override
                public void onDeteleGroup() {
                }
            });

            llOptimizer.addView(itemLayout);
            // An empty group is hidden unless editing is on.
            if (list.size() <= 0 && !mIsManualEditOpt) {
                itemLayout.setVisibility(View.GONE);
            }else {
                itemLayout.setVisibility(View.VISIBLE);
            }
            // Groups open straight in edit view when the manual search button is INVISIBLE.
            if (btnManualSearchOpt.getVisibility() == View.INVISIBLE) {
                itemLayout.setEditModeView();
            }
        }

        // only one group present: add the other group as a hidden empty one
        if (llOptimizer != null && llOptimizer.getChildCount() == 1 && group != 0) {
            // Example: if only group 1 was drawn, an empty group 2 is appended at index 1; if only
            // group 2 was drawn, an empty group 1 is inserted at index 0. Either way group 1 sits
            // at index 0, which getOtherGroupOptimizerTemp relies on. A sole key of 0 adds
            // nothing.
            int addPos = 0;
            final int newID;
            if (group == 1) {
                addPos = 1;
                newID = 2;
            } else {
                addPos = 0;
                newID = 1;
            }
            OptimizerManualItemLayout optimizerManualItemLayout = isNewEmptyGroup(newID);

            if (addPos == 0) {
                llOptimizer.addView(optimizerManualItemLayout, 0);
            } else {
                llOptimizer.addView(optimizerManualItemLayout);
            }
            optimizerManualItemLayout.setVisibility(View.GONE);
        }



        // Closes the onStart progress dialog now that data has been drawn.
        closeInitProgressDialog();

    }

    private OptimizerManualItemLayout isNewEmptyGroup(int newID) {
        // Builds a titled group with no items. Unlike the populated groups, renames from this
        // group pass no layout to modifyOptName.
        final OptimizerManualItemLayout group = new OptimizerManualItemLayout(this, newID);
        group.refreshNoData(getString(R.string.group)+ newID);
        group.addOnZxingOrDeleteListener(new OptimizerManualItemLayout.OnZxingOrDeleteListener() {
            @Override
            public void onClickScan(EditText editText) {
                mEtScan = editText;
                jumpScan();
            }

            @Override
            public void onAlterDeviceName(String name, int id) {
                presenter.modifyOptName(name, id, null);
            }

            @Override
            public void onDeteleGroup() {
            }
        });
        return group;
    }

    private void jumpScan() {
        // Starts the scanner screen with the zxing SCAN action; its result returns through
        // onActivityResult into mEtScan.
        Intent intent = new Intent(this,ZxingActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        startActivityForResult(intent, 0xc0de);
    }

    public List<OptimizerFileData.PLCItem> getOtherGroupOptimizerTemp(int id){
        // Reads the group that is not id by index 2 - id: id 1 reads index 1 (group 2) and id 2
        // reads index 0 (group 1). It returns null when the layout holds fewer than two groups.
        OptimizerManualItemLayout group = (OptimizerManualItemLayout)llOptimizer.getChildAt(2 - id);
        Logger2.info(TAG, "llOptimizer.getChildCount() :" + llOptimizer.getChildCount());
        if (group != null && llOptimizer.getChildCount() > 1) {
            return group.getOpData();
        }
        return null;
    }

    public boolean isShowDelete(){
       return isDeleteMode;
    }

    /**
     * mIsManualSearchOpt marks a search that followed an activation. mIsBackgroundSearch is set
     * when the user sends a search to the background, and it is reset whenever a new progress
     * dialog is built.
     */
    private boolean mIsManualSearchOpt = false;
    private boolean mIsBackgroundSearch = false;
    @Override
    public void setmIsBackgroundSearch(boolean mIsBackgroundSearch) {
        this.mIsBackgroundSearch = mIsBackgroundSearch;
    }

    @Override
    public AlertDialog getOptSearceNumberDialog() {
        return optsearcenumberDialog;
    }

    @Override
    public void updateSearchProgress(int progress) {
        // Resets the inherited touch timer, then writes the progress to the search dialog's bar
        // and percent label. The dialog must already exist.
        resetTouchTimer();
        ((LinkProgressView)optsearcenumberDialog.findViewById(R.id.progress)).setProgress(progress);
        ((TextView)optsearcenumberDialog.findViewById(R.id.progress_tv)).setText(progress+"%");
    }

    @Override
    public void showSearchDialog(int num) {
        // Skips all dialog work once the activity is finishing or destroyed, since a dialog cannot
        // be shown on it then.
        if (isFinishing() || isDestroyed()) {
            Logger2.info(TAG, "showAutoSearchDiolage isFinishing() || isDestroyed()");
            return;
        }
        TextView numberOpt = null;
        // A new progress dialog is built only when none is showing. Building one resets
        // mIsBackgroundSearch and wires its buttons; otherwise the existing count label is reused.
        if (null == optsearcenumberDialog || !(optsearcenumberDialog.isShowing())) {
            mIsBackgroundSearch = false;
            optsearcenumberDialog = OptFileDialog.createSearcheropmizizerDialog(this);
            optsearcenumberDialog.show();
            TextView backgroundsearcher = (TextView) optsearcenumberDialog.findViewById(R.id.stopsearcher);
            final TextView finalOpenumber = numberOpt = (TextView) optsearcenumberDialog.findViewById(R.id.textView10);
            createSearchOptDialog(backgroundsearcher,finalOpenumber);
        } else {
            numberOpt = (TextView) optsearcenumberDialog.findViewById(R.id.textView10);
        }
        // Example: num 0 shows white text, and num 5 shows black text with "5" in the count tip.
        // SEARCH_OPT_FAIL shows no count but closes the dialog, which runs its dismiss listener.
        if (num == 0) {
            numberOpt.setTextColor(getResources().getColor(R.color.color_white));
        } else {
            numberOpt.setTextColor(getResources().getColor(R.color.color_black));
        }

        if(num < SEARCH_OPT_FAIL) {
            numberOpt.setText(String.format(getResources().getString(R.string.optimizer_search_num_tip),
                    String.valueOf(num)));
        }
        if (num == SEARCH_OPT_FAIL) {
            TextView searchfair = (TextView) optsearcenumberDialog.findViewById(R.id.tv_contentOne);
            presenter.stopScanOptRunnable();
            searchfair.setVisibility(View.INVISIBLE);
            optsearcenumberDialog.dismiss();
        }
    }

    private void createSearchOptDialog(TextView backgroundsearcher, final TextView finalOpenumber) {
        // The view with ID stopsearcher asks for confirmation before cancelling the search on the
        // device.
        backgroundsearcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmCancleLoactionDialog();
            }
        });

        // Runs however the progress dialog closes. It reads the shown count back through
        // presenter.optNumber and leaves edit mode. It re-reads optimizer data after READ_START or
        // READ_LOCATION_FAIL, and shows the result dialog for every state except READ_START.
        optsearcenumberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (optSearchTip != null && optSearchTip.isShowing())
                {
                    optSearchTip.dismiss();
                }
                closeProgressDialog();
                int nuber = presenter.optNumber(finalOpenumber);
                showManaulSearchLayoutUpdate(true);
                if (presenter.getmIsDismissAutoSearchDialog() == AddModelPresenterImp.OptSearchResult.READ_START || presenter.getmIsDismissAutoSearchDialog() == AddModelPresenterImp.OptSearchResult.READ_LOCATION_FAIL) {
                    presenter.readOptData();

                }
                Logger2.debug(TAG,"nuber =" + nuber +"showPlcDiaLog mIsDismissAutoSearchDialog:"+presenter.getmIsDismissAutoSearchDialog());
                if (presenter.getmIsDismissAutoSearchDialog() != AddModelPresenterImp.OptSearchResult.READ_START) {
                    showSearchResultDialog(nuber);
                }
            }
        });
        TextView searchcanncleOptimizer = (TextView)optsearcenumberDialog.findViewById(R.id.backgroundsearcher);
        searchcanncleOptimizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.info(TAG, "backgroundsearcher.setOnClickListener");
                // Sends the search to the background. After an activation, it also restores the
                // submitted list so the groups show what was sent.
                mIsBackgroundSearch = true;
                if (mIsManualSearchOpt) {
                    showManaulSearchLayoutUpdate(true);
                    showXuanPeiView(allLis);
                    mIsManualSearchOpt = false;
                }
                closeProgressDialog();
                // Dismissing here also triggers the dismiss listener above, so the result handling
                // still runs.
                optsearcenumberDialog.dismiss();
                presenter.stopScanOptRunnable();
            }
        });
        // The question mark opens the search tip dialog; the dismiss listener above closes that
        // tip along with the search dialog.
        ImageView questionMarkIv = optsearcenumberDialog.findViewById(R.id.question_mark_iv);
        questionMarkIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchOptTipDialog();
            }
        });
    }

    @Override
    public void dismissSearchDialog() {

        // Only a dialog that is showing is dismissed, so calling this with no search dialog does
        // nothing.
        if (null != optsearcenumberDialog && optsearcenumberDialog.isShowing())
        {
            optsearcenumberDialog.dismiss();
        }
    }

    private void showSearchCancleProgressDialog() {
        mSearchCancleProgressDialog = DialogUtil.showLoadingDialog(context);
    }

    private void closeSearchCancleProgressDialog() {
        // The loading dialog field is not cleared, so a later close after a new show acts on the
        // newest dialog.
        if (mSearchCancleProgressDialog != null) {
            DialogUtil.dismissDialog(mSearchCancleProgressDialog);
        }
    }

    @Override
    public void searchCancleFail() {
        closeSearchCancleProgressDialog();
    }

    @Override
    public void searchCancleSuccess() {
        // Acts only if the progress dialog is still showing. After a 2000 ms delay posted on its
        // stop button, it closes the loading dialog, leaves edit mode, shows the cancel-success
        // message, closes the search dialog and re-reads the data.
        if (null != optsearcenumberDialog && optsearcenumberDialog.isShowing()) {
            Logger2.info(TAG, "searchCancleSuccess");
            final View stopsearcher = optsearcenumberDialog.findViewById(R.id.stopsearcher);
            stopsearcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeSearchCancleProgressDialog();
                    showManaulSearchLayoutUpdate(true);
                    DialogUtil.showErrorMsg(context, context.getString(R.string.quxiaochenggong));
                    optsearcenumberDialog.dismiss();
                    presenter.readOptData();
                }
            }, 2000);
        }
    }

    private void showSearchResultDialog(int num) {

        Logger2.debug(TAG, "showDialog  :  showSearchResultDialog");
        // Built on first use with the current count. Its confirm button nulls the field, so the
        // next search builds a fresh dialog; until then it is re-shown unchanged.
        if (null == plcDialog) {
            plcDialog = OptFileDialog.createTwoButtonDia(this);
            plcDialog.show();
            TextView searchfair = (TextView) plcDialog.findViewById(R.id.tv_contentOne);
            TextView cancle = (TextView) plcDialog.findViewById(R.id.tv_contentTwo);

            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plcDialog.dismiss();
                    plcDialog = null;
                    // After confirming, an optimizer upgrade check runs only when
                    // MachineRecognitionUtils reports a European setup.
                    if (MachineRecognitionUtils.isEurope()) {
                        presenter.checkOptUpgrade();
                    }
                }
            });
            String dialogText = String.format(getResources().getString(R.string.sousuowanchengonly), String.valueOf(num));
            // A READ_LOCATION_EXCEPTION result appends a second line to the count message.
            if (presenter.getmIsDismissAutoSearchDialog() ==
                    AddModelPresenterImp.OptSearchResult.READ_LOCATION_EXCEPTION)
            {
                dialogText += "\n" + getString(R.string.searchoptiswrong);
            }
            searchfair.setText(dialogText);
            plcDialog.findViewById(R.id.tv_contentThree).setVisibility(View.GONE);
            cancle.setText(R.string.make_sure);
        } else {
            plcDialog.show();
        }

    }

    private void showSearchOptTipDialog() {
        Logger2.debug(TAG, "showSearchOptTipDialog");
        // Built once and not cancellable, so it closes only through its tv_know button and is
        // re-shown afterwards.
        if (null == optSearchTip) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyDialog2);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_search_opt_tip, null);
            builder.setView(view).setCancelable(false);
            optSearchTip = builder.create();
            optSearchTip.show();
            View knowOptTipTv = optSearchTip.findViewById(R.id.tv_know);
            knowOptTipTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optSearchTip.dismiss();
                }
            });
        } else {
            optSearchTip.show();
        }

    }

    private void showConfirmCancleLoactionDialog() {
        // A new confirmation is built on each request. Confirming shows a loading dialog and sends
        // the cancel, whose outcome arrives through searchCancleSuccess or searchCancleFail.
        final AlertDialog confirmDialog = OptFileDialog.createTwoButtonDia(this);
        confirmDialog.show();
        TextView searchfair = (TextView) confirmDialog.findViewById(R.id.tv_contentOne);
        searchfair.setText(R.string.quit_location);
        Logger2.debug(TAG, "showConfirmCancleLoactionDialog");
        View stopsearcher1 = confirmDialog.findViewById(R.id.tv_contentThree);
        stopsearcher1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchCancleProgressDialog();
                confirmDialog.dismiss();
                presenter.sendCancleScanOpt();
            }
        });
        TextView cancle =  confirmDialog.findViewById(R.id.tv_contentTwo);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    @Override
    public void showBackgroundSearchOptDialog(final int searchType, final int requestLocationSuccessTimes) {
        // Shown only when no such prompt is visible. Confirming restarts the search with the
        // values given; declining marks the search as running in the background.
        if (optsearcecancle == null || !optsearcecancle.isShowing()) {
            optsearcecancle = OptFileDialog.createTwoButtonDia(this);
            optsearcecancle.show();
            TextView searchfair = (TextView) optsearcecancle.findViewById(R.id.tv_contentOne);
            searchfair.setText(context.getString(R.string.fh_opt_search_background_dialog_tip));
            Logger2.debug(TAG, "showBackgroundSearchOptDialog");
            View stopsearcher1 = optsearcecancle.findViewById(R.id.tv_contentThree);
            stopsearcher1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optsearcecancle.dismiss();
                    presenter.startSearchOpt(searchType, requestLocationSuccessTimes);
                }
            });
            TextView cancle = optsearcecancle.findViewById(R.id.tv_contentTwo);
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsBackgroundSearch = true;
                    optsearcecancle.dismiss();
                }
            });
        }
    }


    private void showManualSearchOptSendDataDialog() {
        diaEnsurec = OptFileDialog.createTwoButtonDia(this);
        diaEnsurec.show();
        TextView searcheror = (TextView) diaEnsurec.findViewById(R.id.tv_contentOne);
        searcheror.setText(R.string.content_opt_ensure);
        View tvSubmit = diaEnsurec.findViewById(R.id.tv_contentThree);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                // Rebuilds allLis from the items of the groups in layout order, skipping empty
                // groups, and sends the list to the presenter. This happens only when at least one
                // group exists.
                allLis = new ArrayList();
                if (llOptimizer != null && llOptimizer.getChildCount() > 0) {
                    for (int i = 0; i < llOptimizer.getChildCount(); i++) {
                        OptimizerManualItemLayout group = (OptimizerManualItemLayout)llOptimizer.getChildAt(i);
                        List<OptimizerFileData.PLCItem> tmp = group.getOpData();
                        if (tmp != null && tmp.size() > 0) {
                            for (OptimizerFileData.PLCItem item:tmp) {
                                allLis.add(item);
                            }
                        }
                    }
                    presenter.sendMuaulOptData(context, allLis);
                    diaEnsurec.dismiss();
                }
            }
        });
        View tvCancel = diaEnsurec.findViewById(R.id.tv_contentTwo);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaEnsurec.dismiss();
            }
        });
    }
    @Override
    public void showUpdateDialog(final String version) {
        // The single button opens the upgrade screen with the given version and upgrade_type 1.
        DialogUtil.createConfirmDialog(context,
                getString(R.string.tip_title),
                getString(R.string.opt_version_past),
                getString(R.string.go_to_update),
                "", new View.OnClickListener() {
            @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, UpgradeDeviceActivity.class);
                        intent.putExtra("VERSION", version);
                        intent.putExtra("upgrade_type", 1);
                        startActivity(intent);
                    }
                }, null);



    }

    @Override
    public void showOptEditLayout() {
        // Enters edit mode, which also hides the search buttons and the rapid shutdown row. It
        // then makes every group visible, including the hidden empty padding groups, and switches
        // each one to edit view.
        closeProgressDialog();
        showManaulSearchLayoutUpdate(false);
        showRapidShutdown(false);
        if(llOptimizer != null && llOptimizer.getChildCount() > 0)
        {
            for(int i = 0; i < llOptimizer.getChildCount(); i++)
            {
                llOptimizer.getChildAt(i).setVisibility(View.VISIBLE);
                OptimizerManualItemLayout group = (OptimizerManualItemLayout)llOptimizer.getChildAt(i);
                group.setEditModeView();
            }
        }
    }

    @Override
    public void showManaulSearchLayoutUpdate(boolean isUpdate) {
        // true returns to the normal view and false enters edit mode, so mIsManualEditOpt is the
        // inverse of the argument. In edit mode the back button is hidden and the submit bar
        // shown, leaving cancel or submit as the way out.
        mIsManualEditOpt = !isUpdate;
        Logger2.info(TAG, "showManaulSearchLayoutUpdate mIsManualEditOpt:" + mIsManualEditOpt);
        if (isUpdate) {
            llSubmitEnsure.setVisibility(View.GONE);
            tvHeadLeft.setVisibility(View.VISIBLE);
        } else {
            llSubmitEnsure.setVisibility(View.VISIBLE);
            tvHeadLeft.setVisibility(View.GONE);
        }
        showAutoSearchOpt(isUpdate);
        showManualSearchOpt(isUpdate);
        showRapidShutdown(isUpdate);
    }

    @Override
    public void updateSearchDialogStatus(final int status) {
        // Ignored when no progress dialog is showing. Codes 1 to 3 pick the status text, and any
        // other code blanks the label.
        if (null == optsearcenumberDialog || !(optsearcenumberDialog.isShowing())) {
            return;
        }
        String statusStr = "";
        switch (status) {
            case 1:
                statusStr = context.getString(R.string.fh_opt_search_networking);
                break;
            case 2:
                statusStr = context.getString(R.string.fh_opt_search_monitoring);
                break;
            case 3:
                statusStr = context.getString(R.string.fh_opt_search_saving_results);
                break;
            default:
                break;
        }
        ((TextView)optsearcenumberDialog.findViewById(R.id.tv_search_status)).setText(statusStr);
    }


    @Override
    public void clearOptLayout() {
        // Removes every group, so getOtherGroupOptimizerTemp returns null until showXuanPeiView
        // rebuilds them.
        llOptimizer.removeAllViews();
    }

    @Override
    public void updateSearchStatus(int id) {
        tvOptSearchStatus.setText(context.getString(id));
    }

    @Override
    public String getGetOptSearchStatus() {
        // Returns an empty string when the label has not been bound yet.
        if (null != tvOptSearchStatus) {
            return tvOptSearchStatus.getText().toString();
        }
        return "";
    }

    @Override
    public void refreshBackupStatus(boolean hasBackUp, int status, boolean needClose) {
        // With a backup box, status 0 shows yellow, 1 or 2 green, 3 red and anything else grey.
        // Without one, the add button is shown. needClose also ends the progress dialog opened for
        // an add or delete.
        if (hasBackUp) {
            listBackup.setVisibility(View.VISIBLE);
            btnAddBackup.setVisibility(View.GONE);
            switch (status) {
                case 0:
                    listBackup.setBackgroundResource(R.drawable.backup_yellow);
                    break;
                case 1:
                case 2:
                    listBackup.setBackgroundResource(R.drawable.backup_green);
                    break;
                case 3:
                    listBackup.setBackgroundResource(R.drawable.backup_red);
                    break;
                default:
                    listBackup.setBackgroundResource(R.drawable.backup_gray);
                    break;
            }
        } else {
            listBackup.setVisibility(View.GONE);
            btnAddBackup.setVisibility(View.VISIBLE);
        }
        if (needClose) {
            closeProgressDialog();
        }
    }

    @Override
    public void onAddOrDeleteBackupFail(boolean isAdd) {
        // Restores the state from before the failed action: a failed add shows the add button
        // again, and a failed delete keeps the box listed.
        closeProgressDialog();
        if (isAdd) {
            listBackup.setVisibility(View.GONE);
            btnAddBackup.setVisibility(View.VISIBLE);
            Toast.makeText(context, context.getString(R.string.fh_status_fail), Toast.LENGTH_SHORT).show();
        }else {
            listBackup.setVisibility(View.VISIBLE);
            btnAddBackup.setVisibility(View.GONE);
            Toast.makeText(context, context.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckBackupReuslt(boolean hasSuccess) {
        // Closes the progress dialog and shows one of two toasts depending on hasSuccess.
        closeProgressDialog();
        if (hasSuccess) {
            Toast.makeText(context, context.getString(R.string.status_success), Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        }
    }



}

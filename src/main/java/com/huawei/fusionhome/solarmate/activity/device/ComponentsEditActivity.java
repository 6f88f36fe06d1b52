/*
 * Runs a screen for placing PV module views on a layout, binding optimizers to them and saving the
 * layout to the device as a location file. In export mode it is read-only and shows optimizer data
 * instead. In normal mode, onResume starts a chain of ConnectService requests, and each answer
 * comes back as a local broadcast. The chain runs from device status, to the optimizer file, to
 * inverter time, to real-time data, and then to the location file, which fills
 * ComponentsEditFragment. Submitting sends the module list through FileSender. The handler then
 * polls a progress register once a second until the receiver sees completion or the 120-second
 * timeout fires. savedItems holds the last loaded or submitted list, and back() compares it with
 * the fragment's list.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.app.download.base.DownloadCallback;
import com.huawei.app.download.base.FileInfo;
import com.huawei.app.download.broadcast.FileSender;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.OptimizerRealTimeDataParser;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.BindOptimizerActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileParser;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerLocationFileParser;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptResult;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptimizerFile;
import com.huawei.fusionhome.solarmate.activity.view.ComponentsViewGroup;
import com.huawei.fusionhome.solarmate.activity.view.SolarImageView;
import com.huawei.fusionhome.solarmate.task.PvModuleCalculator;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.PvGroup;
import com.huawei.fusionhome.solarmate.entity.PvModuleInfo;
import com.huawei.fusionhome.solarmate.entity.NameValuePair;
import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command2.ParamCustomData;
import com.huawei.fusionhome.solarmate.protocol.response.RawPayload;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.StatusTextUtils;
import com.huawei.fusionhome.solarmate.utils.PlcItemsParser;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.TimeUtils;
import com.huawei.fusionhome.solarmate.utils.ErrorToast;
import com.huawei.fusionhome.solarmate.utils.dialog.DongleListDialog;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ValueFormatter;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Acts as the fragment's interaction listener. Through it the fragment reports taps on empty and
 * bound modules, asks for the title height, and checks whether a binding is in progress.
 */
public class ComponentsEditActivity extends MateBaseActivity implements View.OnClickListener, ComponentsEditFragment.OnFragmentInteractionListener {
    private static final String TAG = "ComponentsEditActivity";
    /**
     * Preferences key for the selected display item. The stored value is the popup list position
     * plus 13, so 13 means the first entry of R.array.location_item. A stored 0 is treated as
     * nothing chosen, and the fragment then shows item 20.
     */
    private static final String COMPONENTS_SHOW_POSITION = "COMPONENTS_SHOW_POSITION";
    private ComponentsEditFragment componentsEditFragment;
    /**
     * Mode value 0, passed to the fragment's setMode only when export mode is enabled.
     */
    private int noEditor = 0;
    /**
     * Module chosen in onComponentEdit. deleteView removes this view, and onComponentEdit shifts
     * its coordinates by the bitmap start point.
     */
    private View currEditView;
    /**
     * Empty module that was last tapped for binding. onActivityResult writes the chosen
     * optimizer's SN, string number and index into it. replace() and onYHQBinding move it back
     * from state 1000004 to 1000001.
     */
    private SolarImageView currBindView;
    private Dialog editCompontentDialog;

    Dialog bindOptimizerTipDialog = null;
    /**
     * Request code for BindOptimizerActivity. onActivityResult only handles results that carry
     * this code.
     */
    private static final int REQUEST_FOR_BIND = 8;

    /**
     * READ_PROGRESS repeats the progress register read through readLocationProgress.
     * DISMISS_PROGRESS is the timeout message that readLocationProgress posts the first time it
     * shows the dialog.
     */
    private static final int READ_PROGRESS = 0;
    private static final int DISMISS_PROGRESS = 1;

    /**
     * Snapshot of the module list, refreshed by the "189" read and by every submit that passes the
     * 75-module check. back() uses ArrayList.equals against the fragment's current list, so the
     * comparison is element by element in order.
     */
    private ArrayList<PvModuleInfo> savedItems = new ArrayList<>();
    /**
     * count comes from struct_pvs_online_num and pvGroup from struct_pv in the "struct_data"
     * broadcast. Both are -1 when the extra is missing. count > 0 selects the real-time read, and
     * pvGroup is the minimum number of groups allList is padded to.
     */
    private int count;
    private int pvGroup;
    /**
     * Stays true until the first "189" response is handled, whether that response succeeded or
     * not. While it is true, onResume restarts the whole load chain. Once it is false, coming back
     * from BindOptimizerActivity does not reload and overwrite unsaved edits.
     */
    private boolean hasNotGetData = true;
    @Override
    public void showClickRemind(boolean isValid) {
        if (isValid) {
            findViewById(R.id.click_remind).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.click_remind).setVisibility(View.GONE);
        }
    }

    /**
     * Created during construction, so it uses the looper of the thread that builds the activity,
     * which is the main thread. Both message types therefore run on the UI thread, next to the
     * receiver and the dialog calls.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READ_PROGRESS:
                    readLocationProgress();
                    break;
                case DISMISS_PROGRESS:
                    // The timeout only acts if the progress dialog is still up. It also removes
                    // pending READ_PROGRESS messages so that polling stops and does not reopen the
                    // dialog after the failure toast.
                    if (ComponentsEditActivity.this.progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        mHandler.removeMessages(READ_PROGRESS);
                        ErrorToast.getInstance(context).showText(R.string.setting_failed);
                    }
                    break;

                default:
                    break;
            }
        };
    };
    /**
     * Requests the location file (FILE_TYPE 75, REQ_TYPE 189), whose answer arrives under the
     * "189" action. Every branch of the normal-mode load chain ends here, including every failure
     * path, so the fragment is always given a chance to load the saved layout.
     */
    private void readOptLocationData() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("FILE_TYPE", 75);
        intent.putExtra("REQ_TYPE", 189);
        intent.putExtra("fileStartCommandFail", 189);
        intent.putExtra("TAG", 6);
        Logger2.info(TAG, "Read optimizer component location information");
        // Clears the application's stop flag before starting the service, as the other file and
        // write requests in this class do.
        SolarApplication.getInstance().setStop(false);
        startService(intent);
    }

    /**
     * Fallback when the location file is missing or PvModuleCalculator returns no groups. In
     * export mode it shows a toast. In normal mode it shows the hint to tap and add modules.
     */
    private void whenNoData() {
        if (DeviceConfig.isExportEnabled()) {
            ErrorToast.getInstance(context).showText(R.string.start_physical_location_setting);
        } else {
            showClickRemind(true);
        }
    }

    /**
     * Returns the 1-based index of the group in allList that contains msn. For example, with
     * allList [[A,B],[C]] and msn C, it returns 2. It returns -1 when msn or allList is null or
     * allList is empty, and 0 when the SN is in no group. onBindedYHQ shows the number only when
     * it is above 0.
     */
    public int getGroupNum(String msn) {
        if(msn == null || allList == null || allList.isEmpty()){
            return -1;
        }
        for(int j = 0;j<allList.size();j++){
            for (OptimizerFileData.PLCItem item : allList.get(j)){
                if(item.mSN.equals(msn)){
                    return j+1;
                }
            }
        }
        return 0;
    }

    // 初始化map,为了从显示太阳能模块上显示字符串，利于ui显示，所以做了该处理
    private void initMap(ArrayList<ArrayList<OptimizerFileData.PLCItem>> allList) {
        // Flattens the groups into an SN-to-item map. A duplicate SN keeps the later item, because
        // HashMap.put overwrites. A null allList returns before setPlcItems, so the map already
        // stored in DeviceConfig stays in place.
        Map<String, OptimizerFileData.PLCItem> map = new HashMap<String, OptimizerFileData.PLCItem>();

        if(allList==null){
            Logger2.debug(TAG,"NullPointerException happened to initMap");
            return;
        }

        for (ArrayList<OptimizerFileData.PLCItem> items1 : allList) {
            for (OptimizerFileData.PLCItem items : items1) {
                map.put(items.mSN, items);
            }
        }

        DeviceConfig.setPlcItems(map);
    }

    // 读取指定时间段内的优化器实时数据
    private void readRealTimeData(int startTime, int endTime) {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("FILE_TYPE", 68);
        intent.putExtra("REQ_TYPE", 165);
        intent.putExtra("fileStartCommandFail", 165);
        intent.putExtra("CUSTOM_DATA", new ParamCustomData(startTime, endTime));
        intent.putExtra("TAG", 1105);
        Logger2.info(TAG, "Read optimizer real-time data");
        SolarApplication.getInstance().setStop(false);
        startService(intent);
    }
    /**
     * Reused across reads, and told in onDestroy that the screen is gone.
     */
    private ReadSerialOptimizerFile file;
    /**
     * Optimizer items parsed from the file read in readOptFile, before they are grouped.
     */
    private ArrayList<OptimizerFileData.PLCItem> plcItems;
    /**
     * plcItems grouped by PlcItemsParser and padded with empty groups up to pvGroup. Group numbers
     * shown in the panel are positions in this list.
     */
    private ArrayList<ArrayList<OptimizerFileData.PLCItem>> allList;


    /**
     * Reads the inverter clock. The result comes back under "invert_time" as a readExpertResult
     * list, and that case only continues when the list has exactly six strings.
     */
    private void readTime() {
        Logger2.info(TAG, "Read inverter time");
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1045);
        intent.putExtra("expert_read_type", "invert_time");
        context.startService(intent);
    }

    /**
     * Asks RegisterReader whether search is possible. When the answer is true, only a toast is
     * shown and readOptFile is not called. Otherwise the optimizer file is read.
     */
    private void readPLC() {
        Logger2.info(TAG, "Read optimizer string information");
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearchable) {
                if (isSearchable) {
                    Toast.makeText(ComponentsEditActivity.this,context.getString(R.string.fh_opt_search_location_tip),Toast.LENGTH_SHORT).show();
                } else {
                    readOptFile();
                }
            }
        });
    }

    private void readOptFile() {
        Logger2.info(TAG, "readOptFile reads 45 files");
        if (file == null) {
            file = new ReadSerialOptimizerFile(context, false);
        }
        // On data, the bytes are parsed into plcItems and the inverter time is read next. On a
        // null result, the time and real-time steps are skipped and the location file is requested
        // directly, while the progress dialog is closed.
        file.start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] chars, int version) {
                if (chars != null) {
                    OptimizerFileData optimizerFileData = OptimizerFileParser.wrapData(chars);
                    plcItems = optimizerFileData.mItems;
                    readTime();
                } else {
                    readOptLocationData();
                    closeProgressDialog();
                }
            }
        }, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_components_edit);
        componentsEditFragment = (ComponentsEditFragment)
                getSupportFragmentManager().findFragmentById(R.id.components_fragment);
        // Must be set before onResume runs readDeviceStatus, which starts the service and later
        // loads drawables through it.
        this.mContext = this;
        initView();
    }
    private Context mContext;

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume and unregistered in onPause, so broadcasts
        // are only handled while the screen is in the foreground.
        registBroadcast();
        // Normal mode starts the chain at device status. Export mode skips straight to the
        // location file, because only "189", "190" and "191" are registered in that mode.
        if (hasNotGetData) {
            showProgressDialog();
            if (!DeviceConfig.isExportEnabled()) {
                readDeviceStatus();
            } else {
                readOptLocationData();
            }
        }
        // Checks this class's progressDialog field, which only readLocationProgress assigns.
        // Polling resumes one second later only if a progress dialog from a location write is
        // still showing after the pause.
        if (progressDialog != null && progressDialog.isShowing()) {
            mHandler.sendEmptyMessageDelayed(READ_PROGRESS, 1000);
        }
    }

    // 读取逆变器状态
    public void readDeviceStatus() {
        // Resets the application's device-status flag before the request goes out. The next step
        // of the load chain is handled in the receiver's "struct_data" case.
        SolarApplication.getInstance().setDeviceStatus(false);
        Intent intent = new Intent(mContext, ConnectService.class);
        intent.putExtra("TAG", 1039);
        Logger2.info(TAG, "Read inverter information");
        mContext.startService(intent);
    }

    /**
     * Writes the layout through ConnectService (TAG 1126) rather than FileSender. Like
     * uploadOptList, it rejects more than 75 modules, clears pending selections, and snapshots
     * savedItems before sending.
     */
    private void writeOptLocation() {
        Logger2.info(TAG, "Write optimizer location data");
        List<PvModuleInfo> pvModuleInfoList = componentsEditFragment.getPVModules();

        // Checked before anything changes, so a rejected list leaves savedItems and the view
        // states as they were. For example, 76 modules gives a max_solar toast followed by "75".
        if (pvModuleInfoList.size() > 75) {
            Toast.makeText(ComponentsEditActivity.this,
                    getString(R.string.max_solar) + "75", Toast.LENGTH_SHORT).show();
            return;
        }
        componentsEditFragment.replace();
        savedItems.clear();
        savedItems.addAll(pvModuleInfoList);
        byte[] data = OptimizerLocationFileParser.creatData(pvModuleInfoList);
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1126);
        intent.putExtra("CUSTOM_DATA", data);
        SolarApplication.getInstance().setStop(false);
        showProgressDialog();
        startService(intent);
    }
    /**
     * Used by the submit button and by the Yes button of the save prompt in back(). The progress
     * dialog is shown first, so the 75-module rejection must close it again.
     */
    private void uploadOptList() {
        showProgressDialog();
        List<PvModuleInfo> pvModuleInfoList = componentsEditFragment.getPVModules();

        if (pvModuleInfoList.size() > 75) {
            closeProgressDialog();
            Toast.makeText(ComponentsEditActivity.this,
                    getString(R.string.max_solar) + "75", Toast.LENGTH_SHORT).show();
            return;
        }
        // replace() clears pending bind selections before the list is snapshotted. savedItems is
        // updated before the send starts, so back() treats this list as saved from here on.
        componentsEditFragment.replace();
        savedItems.clear();
        savedItems.addAll(pvModuleInfoList);
        // The FileSender works with the application's handler and Modbus protocol. The file
        // carries type code 75, which is the same code readOptLocationData uses to read the layout
        // back.
        FileSender sender = new FileSender();
        SolarApplication instance = SolarApplication.getInstance();
        byte[] data = OptimizerLocationFileParser.creatData(pvModuleInfoList);
        sender.init(SolarApplication.getInstance().getHandler(), instance.getModbusProtocol());
        FileInfo fi = new FileInfo();
        fi.setTypeCode(75);
        fi.setFileLength(data.length);
        fi.setPageCount(0);
        fi.setWindowSize(32);
        fi.setFrameTimeout(20);
        fi.setFileData(data);

        sender.startSend(fi, true, new DownloadCallback(SolarApplication.getInstance().getHandler()) {

            @Override
            public void onSuccess() {
                // On success, closes the upload dialog and starts progress polling.
                // readLocationProgress then opens its own dialog at 0%.
                Logger2.info(TAG, "Location File download success : ");
                closeProgressDialog();
                readLocationProgress();
            }

            @Override
            public void onError(int code, int i1) {
                Logger2.info(TAG, "Location File download Error : i = " + code + " i1= " + i1);
                closeProgressDialog();
                // Mirrors the "190" failure handling. Code 197393 with i1 4 shows log_error_msg,
                // and with i1 1 shows setting_success. Any other i1 under that code shows no
                // toast. Any other code shows setting_failed.
                if (code == 197393) {
                    if (i1 == 4) {
                        ErrorToast.getInstance(context).showText(R.string.log_error_msg);
                    } else if (i1 == 1) {
                        ErrorToast.getInstance(context).showText(R.string.setting_success);
                    }
                } else {
                    ErrorToast.getInstance(context).showText(R.string.setting_failed);
                }

            }

            @Override
            public void onProgress(int percent, int current, int total) {
                Logger2.info(TAG, "Location File download progress " + current);
            }
        });
    }

    /**
     * Each call reads one register at address 37209 with value 191, and the reply is handled in
     * the "191" case. That case queues READ_PROGRESS for one second later, which calls this method
     * again, giving a one-second poll loop.
     */
    private void readLocationProgress() {
        Logger2.info(TAG, "Read optimizer position write progress");
        if (progressDialog == null) {
            progressDialog = DialogUtil.createProgressDialogHelper(context);
        }
        // Setup and the timeout happen only when the dialog is not yet showing. Later polls
        // therefore keep the current percentage and do not post extra timeouts. The timeout delay
        // is 1000 × 120 = 120000 ms.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            progressDialog.setTitle(getString(R.string.is_submitting));
            progressDialog.enableProgressBar();
            progressDialog.setProgress(0);
            progressDialog.setContent("0%");
            // 如果进度条2分钟都没有置100%,就取消进度条
            mHandler.sendEmptyMessageDelayed(DISMISS_PROGRESS, 1000 * 120);
        }

        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 191);
        intent.putExtra("ADDR_OFFSET", 37209);
        intent.putExtra("REGISTER_NUM", 1);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume. Responses that arrive while paused are dropped,
        // which is why onResume re-queues a poll when a progress dialog is still open.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
    }

    /**
     * A new receiver is created on each call, so the writeReceiver field always points at the
     * registered instance that onPause removes. The load-chain actions are only added outside
     * export mode, because only that mode starts the chain.
     */
    private void registBroadcast() {
        writeReceiver = new ServiceResponseReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("189");
        iFilter.addAction("190");
        iFilter.addAction("191");
        if (!DeviceConfig.isExportEnabled()) {
            iFilter.addAction("struct_data");
            iFilter.addAction("invert_time");
            iFilter.addAction("165");
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(writeReceiver, iFilter);
    }

    private TextView tvName;
    private ImageView ivHelp;
    private LinearLayout allElec;

    private void initView() {

        TextView tvBind = (TextView) findViewById(R.id.tv_bind);
        TextView midTitle = (TextView) findViewById(R.id.tv_head_mid);
        findViewById(R.id.tv_delete).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        findViewById(R.id.submit).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_head_left).setOnClickListener(this);

        // Same view as midTitle. In export mode the text set here is overwritten with
        // device_status.
        TextView title = (TextView) findViewById(R.id.tv_head_mid);
        title.setText(R.string.locationname);

        tvBind.setOnClickListener(this);

        allElec = (LinearLayout) findViewById(R.id.all_elec);
        tvName = (TextView) findViewById(R.id.tv_type_name);

        TextView tvView = (TextView) findViewById(R.id.view);
        tvView.setText(getString(R.string.view) + ":");
        // Default label for the display selector. It stays in place when the stored position is 0.
        tvName.setText(getString(R.string.dev_all_ele) + "(kWh)");

        if (DeviceConfig.isExportEnabled()) {
            midTitle.setText(getResources().getString(R.string.device_status));
            if (componentsEditFragment != null) {
                findViewById(R.id.submit).setVisibility(View.GONE);
                componentsEditFragment.setMode(noEditor);
                allElec.setVisibility(View.VISIBLE);
                allElec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDataPopWindow();
                    }
                });

                int position = PreferencesUtils.getInstance().getInt(COMPONENTS_SHOW_POSITION);

                // Reverses the +13 offset stored by the popup. For example, a stored 15 shows
                // locationItem[2] and asks the fragment to show item 15, while a stored 0 shows
                // item 20 with the default kWh label.
                if (position == 0) {
                    componentsEditFragment.setCurrShowItem(20);
                } else {
                    String[] locationItem;
                    locationItem = getResources().getStringArray(R.array.location_item);
                    String locationItemType = locationItem[position - 13];
                    tvName.setText(locationItemType);
                    componentsEditFragment.setCurrShowItem(position);
                }
            }
        } else {
            allElec.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Export mode is a static DeviceConfig flag, so it is reset here and does not carry over
        // to the next screen that reads it.
        DeviceConfig.setExportEnabled(false);
        if (file != null) { file.setmIsDestroy(true); }
    }

    private PopupWindow mPopupWindow;
    /**
     * Toggles the popup. An existing hidden popup is shown again and a visible one is dismissed.
     * Only the first call inflates the list. The width is taken from allElec at creation time.
     */
    private void showDataPopWindow() {
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.showAsDropDown(allElec, -30, 0);
            return;
        } else if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.dismiss();
            return;
        }

        View contentView = LayoutInflater.from(this).inflate(R.layout.expert_list_view, null,
                false);
        ListView pv = (ListView) contentView.findViewById(R.id.expert_list);
        pv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position plus 13 and passes the same value to the fragment. Tapping
                // the third entry (position 2) stores and shows 15, and initView later maps that
                // back to locationItem[2].
                Object item = parent.getItemAtPosition(position);
                tvName.setText(item.toString());
                PreferencesUtils.getInstance().putInt2(COMPONENTS_SHOW_POSITION,
                        position + 13);
                componentsEditFragment.setCurrShowItem(position + 13);
                mPopupWindow.dismiss();
            }
        });
        List<String> items = new ArrayList<>();
        String[] locationItem = getResources().getStringArray(R.array.location_item);
        for (String item : locationItem) {
            items.add(item);
        }
        LocationItemAdapter adapter = new LocationItemAdapter();
        adapter.setItems(items);
        pv.setAdapter(adapter);
        mPopupWindow = new PopupWindow(contentView, allElec.getWidth(),
                FrameLayout.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(true);
        // A background drawable is set so that, with outside-touchable enabled, a touch outside
        // the popup can dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.setFocusable(false);
        mPopupWindow.showAsDropDown(allElec, -30, 0);
    }

    @Override
    public void onYHQBinding(Point point, View v) {
        onDrawUp(0);
        findViewById(R.id.tv_bind).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_delete).setVisibility(View.GONE);
        if (currBindView != null && v != currBindView && currBindView.getImagestate() ==
                1000004) {
            currBindView.setImagestate(1000001);
        }
        currBindView = (SolarImageView) v;
    }

    @Override
    public void onComponentEdit(View currEditView) {
        // if currentEditView is parent view,when binded optimizer ,not show delete button;
        if (currEditView instanceof ComponentsViewGroup && ((ComponentsViewGroup)
                currEditView).isEditMode()) {
            return;
        }

        // Clears pending bind selections and the bind button before the delete button is shown for
        // this module.
        replace();

        this.currEditView = currEditView;

        findViewById(R.id.tv_delete).setVisibility(View.VISIBLE);
        // Example: a view at x 250 with the bitmap starting at x 40 ends up at x 210. The y
        // coordinate is shifted the same way with the bitmap's y.
        int bitmapStartX = componentsEditFragment.getSolarBitmapPoint().x;
        int bitmapStartY = componentsEditFragment.getSolarBitmapPoint().y;
        // transform the view's axis relative to the bitmap start point
        this.currEditView.setX(this.currEditView.getX() - bitmapStartX);
        this.currEditView.setY(this.currEditView.getY() - bitmapStartY);
    }

    private SolarImageView currBindedView;
    @Override
    public void onBindedYHQ(Point point, View v) {
        if(DeviceConfig.isExportEnabled()){
            currBindedView = (SolarImageView)v;
            String sn = currBindedView.getMsn();

            Map<String, OptimizerFileData.PLCItem> plcItems = DeviceConfig.getPlcItems();
            // The loop matches the tapped SN against the map keys. If the map has entries but none
            // match, nothing is shown. If the map is empty, the dialog opens with a new item that
            // holds only the SN.
            if(!plcItems.isEmpty()){
                Set<Map.Entry<String, OptimizerFileData.PLCItem>> entrySet = plcItems.entrySet();
                for (Map.Entry<String, OptimizerFileData.PLCItem> plc : entrySet) {
                    if(plc.getKey().equals(sn)){
                        OptimizerFileData.PLCItem item = plc.getValue();
                        showLocationDialog(item);
                        return;
                    }
                }
            }else {
                OptimizerFileData.PLCItem plcItem = new OptimizerFileData.PLCItem();
                plcItem.mSN = currBindedView.getMsn();
                showLocationDialog(plcItem);
            }
            return;
        }else {
            // Clears pending selections and moves the previously highlighted bound module from
            // 1000008 back to 1000005 before switching to the new one.
            replace();

            if (currBindedView != null && currBindedView.getImagestate() ==
                    1000008) {
                currBindedView.setImagestate(1000005);
            }

            currBindedView = (SolarImageView) v;

            final RelativeLayout optle = (RelativeLayout) findViewById(R.id.rl_optimizer);
            optle.setVisibility(View.VISIBLE);

            String msn = currBindedView.getMsn();
            TextView tvsn = (TextView) optle.findViewById(R.id.sn);
            tvsn.setText(msn);

            // set binded optimizer view's value
            Map<String,OptimizerFileData.PLCItem> plcItems = DeviceConfig.getPlcItems();
            TextView id = (TextView) optle.findViewById(R.id.id);
            TextView index = (TextView) optle.findViewById(R.id.index);
            TextView devName = (TextView) optle.findViewById(R.id.dev_name);
            View icon_tag = optle.findViewById(R.id.icon_tag);
            // The labels are reset to their bare prefixes first, so a module without map data
            // shows no values left over from the previous module.
            id.setText(getString(R.string.zuchuanid_at));
            index.setText(getString(R.string.position_at));
            // With isInUsSeries("") true, the group and position rows and the anchor view are
            // hidden.
            if(DeviceConfig.isInUsSeries("")){
                id.setVisibility(View.GONE);
                index.setVisibility(View.GONE);
                findViewById(R.id.anchor).setVisibility(View.GONE);
            }
            devName.setText(getString(R.string.devicename));
            icon_tag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_gray));

            if (plcItems != null && !plcItems.isEmpty()) {
                OptimizerFileData.PLCItem item = plcItems.get(msn);
                if (item != null) {
                    String s_id = "";
                    int groupNum = getGroupNum(msn);
                    // The group number is only shown when getGroupNum finds the SN, meaning it
                    // returned a value above 0.
                    if (groupNum > 0) {
                        s_id = String.valueOf(groupNum);
                    }
                    id.setText(getString(R.string.zuchuanid_at) + s_id);

                    String s_index = "";
                    // Index 0, negative indexes and 255 * 256 + 255 = 65535 all leave the position
                    // blank.
                    if (item.mIndex > 0 && item.mIndex != 255 * 256 + 255) {
                        s_index = String.valueOf(item.mIndex);
                    }
                    index.setText(getString(R.string.position_at) + s_index);

                    devName.setText(getString(R.string.devicename) + item.mOptName);
                    int status = item.getStatu();
                    // Items built from real-time data turn green only for status 1. Other items
                    // turn green for 4, 12 or 1, red for 3, and gray for everything else,
                    // including a status with no match.
                    if (item.isPlcData) {
                        // 实时数据判断在线(running)
                        if (status == 1) {
                            icon_tag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_green));
                        } else {
                            icon_tag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_gray));
                        }
                    } else {
                        if (status == 4 || status == 12 || status == 1) {
                            icon_tag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_green));
                        } else if (status == 3) {
                            icon_tag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_red));
                        } else {
                            icon_tag.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_gray));
                        }
                    }
                }
            }
            // Highlights the selected module. onDrawUp, or the next tap here, sets it back to
            // 1000005.
            currBindedView.setImagestate(1000008);

            // Unbinding clears the SN and resets the string number and location index to -1. These
            // are the same defaults onActivityResult uses when the extras cannot be read. The
            // module returns to the unbound state 1000001.
            optle.findViewById(R.id.unbind_optimizer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optle.setVisibility(View.GONE);
                    currBindedView.setMsn(null);
                    currBindedView.setStringNo(-1);
                    currBindedView.setLactionindex(-1);
                    currBindedView.setImagestate(1000001);
                }
            });
        }

    }

    @Override
    public void replace() {
        // hide bind button and delete button, and reset pressed optimizer states;
        findViewById(R.id.tv_bind).setVisibility(View.GONE);
        findViewById(R.id.tv_delete).setVisibility(View.GONE);
        if (currBindedView != null && currBindedView.getImagestate() ==
                1000004) {
            currBindedView.setImagestate(1000001);
        }
        if (currBindView != null && currBindView.getImagestate() ==
                1000004) {
            currBindView.setImagestate(1000001);
        }
    }

    @Override
    public void onDrawUp(int currentState){
        final RelativeLayout optle = (RelativeLayout) findViewById(R.id.rl_optimizer);
        if (optle.getVisibility() == View.VISIBLE) {
            optle.setVisibility(View.GONE);
        }

        if (currBindedView != null && currBindedView.getImagestate() ==
                1000008) {
            currBindedView.setImagestate(1000005);
        }
    }
    @Override
    public boolean isBinding() {
        int visibility = findViewById(R.id.tv_bind).getVisibility();
        int vstate = findViewById(R.id.rl_optimizer).getVisibility();
        if (vstate == View.VISIBLE || visibility == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getTitleHeight() {
        //获取status_bar_height资源的ID
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // getMeasuredHeight is 0 until the title has been through a layout pass, so early calls
        // return only the status bar height.
        return statusBarHeight + findViewById(R.id.component_edit_title).getMeasuredHeight();
    }

    @Override
    public List<PvModuleInfo> getExistSize() {
        List<PvModuleInfo> pvModules = componentsEditFragment.getPVModules();
        return pvModules;
    }

    private DongleListDialog listDialogForInverter;

    /**
     * A second tap while the dialog is open is ignored. Every measurement row shows "NA" when the
     * status is 0. The rows are added in the order that the dialog lists them, with SN and the
     * alarm text last.
     */
    private void showLocationDialog(OptimizerFileData.PLCItem item) {
        if (listDialogForInverter != null && listDialogForInverter.isShowing()) {
            return;
        }
        ArrayList<NameValuePair> items = new ArrayList<>();
        int statu = item.getStatu();
        String snStatu = StatusTextUtils.getStatusText(statu);
        // For real-time items, the status reads yunxing only for 1 and offline otherwise. Other
        // items use the StatusTextUtils text for the status code.
        String if_statu = item.isPlcData ? (item.getStatu() == 1 ? context.getString(R.string.yunxing) : context.getString(R.string.offline)) : snStatu;
        NameValuePair temp = new NameValuePair(context.getString(R.string.yunxingzhuangtai), if_statu);
        // The shuchugonglv row is getOutputdianya()/10 × getOutputdianliu()/100, cut to an int.
        // For example, 3500 and 850 give 350 × 8.5 = 2975 W.
        NameValuePair outputPower = statu == 0 ? new NameValuePair(context.getString(R.string.shuchugonglv), "NA") :
                new NameValuePair(context.getString(R.string.shuchugonglv), (int) (item.getOutputdianya() / 10f * item.getOutputdianliu() / 100f) + "W");
        NameValuePair voltage = statu == 0 ? new NameValuePair(context.getString(R.string.shurudianya), "NA") :
                new NameValuePair(context.getString(R.string.shurudianya), ValueFormatter.formatVolts(item.getInputdianya()));
        NameValuePair current = statu == 0 ? new NameValuePair(context.getString(R.string.shurudianliu), "NA") :
                new NameValuePair(context.getString(R.string.shurudianliu), ValueFormatter.formatCurrentValue(item.getInputdianliu(), 100));
        NameValuePair v = statu == 0 ? new NameValuePair(context.getString(R.string.shuchudianya), "NA") :
                new NameValuePair(context.getString(R.string.shuchudianya), ValueFormatter.formatVolts(item.getOutputdianya()));
        NameValuePair c = statu == 0 ? new NameValuePair(context.getString(R.string.shuchudianliu), "NA") :
                new NameValuePair(context.getString(R.string.shuchudianliu), ValueFormatter.formatCurrentValue(item.getOutputdianliu(), 100));
        // getAllfadianliang() is divided by 1000 before "###.00" formatting. For example, 123456
        // becomes 123.456 and is then formatted with two decimals and a kWh suffix.
        NameValuePair p = statu == 0 ? new NameValuePair(context.getString(R.string.leijifadianliang), "NA") :
                new NameValuePair(context.getString(R.string.leijifadianliang), SolarUtils.formatDecimal(new BigDecimal(1.0f * item.getAllfadianliang() / 1000), "###.00") + "kWh");
        NameValuePair t = statu == 0 ? new NameValuePair(context.getString(R.string.mokuaiwendu), "NA") :
                new NameValuePair(context.getString(R.string.mokuaiwendu), ValueFormatter.formatCelsius(item.getWendu()));
        String value = StatusTextUtils.getAlarmText(item.getAlarm());
        NameValuePair alarm = statu == 0 ? new NameValuePair(context.getString(R.string.guzhanggaojing), "NA") :
                new NameValuePair(context.getString(R.string.guzhanggaojing), value);
        NameValuePair pv = statu == 0 ? new NameValuePair(context.getString(R.string.duididianya), "NA") :
                new NameValuePair(context.getString(R.string.duididianya), ValueFormatter.formatVolts(item.getPvPower()));
        NameValuePair sn = new NameValuePair("SN", item.mSN);
        items.add(temp);
        items.add(outputPower);
        items.add(voltage);
        items.add(current);
        items.add(v);
        items.add(c);
        items.add(p);
        items.add(pv);
        items.add(t);
        items.add(sn);
        items.add(alarm);
        listDialogForInverter = new DongleListDialog(context);
        listDialogForInverter.setTitle(context.getString(R.string.youhuaq));
        // The dialog option uses the optimizer name if it has one. Otherwise it uses "ID-index",
        // except in the US series or when the index is 65535, in which case no option is set.
        if(!TextUtils.isEmpty(item.mOptName)){
            listDialogForInverter.setOption(item.mOptName);
        }else if(!DeviceConfig.isInUsSeries("") && item.mIndex != 255 * 256 + 255){
            listDialogForInverter.setOption(item.mID + "-" + item.mIndex);
        }
        if (listDialogForInverter != null && !listDialogForInverter.isShowing()) {
            listDialogForInverter.setItems(items);
            listDialogForInverter.showSquare();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bind:
                // Clears the stop flag before opening the optimizer picker.
                SolarApplication.getInstance().setStop(false);
                startFindBindOptimizer();
                break;
            case R.id.tv_delete:
                deleteView();
                break;
            case R.id.submit:
                uploadOptList();
                break;
            case R.id.tv_head_left:
                back();
                break;
        }
    }


    // 判断组件列表是否有修改,有修改提示是否需要保存
    private void back() {
        // Export mode never edits, so it finishes without comparing. In normal mode, any
        // difference from savedItems asks whether to save.
        if(DeviceConfig.isExportEnabled()){
            ComponentsEditActivity.this.finish();
        }else {
            if(savedItems.equals(componentsEditFragment.getPVModules())) {
                ComponentsEditActivity.this.finish();
            } else {
                // Marks that a save started from the prompt should close the screen. The "191"
                // case finishes the activity once progress reaches 100.
                beBack = true;

                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
                alertDialogBuilder.build();

                alertDialogBuilder.setMessage(getString(R.string.is_save_change));

                alertDialogBuilder.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uploadOptList();
                    }
                });

                // Choosing No finishes without saving. The fragment's changes are discarded with
                // the activity.
                alertDialogBuilder.setNegativeButton(getString(R.string.fusion_home_not),
                        true, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ComponentsEditActivity.this.finish();
                            }
                        });

                alertDialogBuilder.show();
            }
        }

    }

    // 返回键保存提示后 true : 直接结束activity
    private boolean beBack;
    private DialogUtil.ProgressDialogHelper progressDialog;

    private void startFindBindOptimizer() {
        // Passes the SNs already placed, so the picker can filter them out. The chosen optimizer
        // comes back through onActivityResult under REQUEST_FOR_BIND.
        ArrayList<String> items = componentsEditFragment.getExitsMsn();
        Intent intent = new Intent(this, BindOptimizerActivity.class);
        intent.putStringArrayListExtra("FILLTER_LIST", items);
        startActivityForResult(intent, REQUEST_FOR_BIND);

    }

    private void deleteView() {
        // Removes the last module chosen in onComponentEdit, then hides delete and clears the
        // fragment's static editing flag even if nothing was removed.
        if (currEditView != null) {
            componentsEditFragment.removeView(currEditView);
        }
        findViewById(R.id.tv_delete).setVisibility(View.GONE);
        ComponentsEditFragment.setIsEditing(false);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FOR_BIND) {
            // The bind button is hidden whatever the result.
            findViewById(R.id.tv_bind).setVisibility(View.GONE);
            if (resultCode == Activity.RESULT_OK) {
                Logger2.warn(TAG, "requestCode:" + requestCode + "resultCode" + resultCode);
                String stringExtra = "";
                int stringNo = -1;
                int lactionindex = -1;
                // A null data intent throws inside the try and is caught. In that case the module
                // gets an empty SN and -1 for both numbers.
                try {
                    stringExtra = data.getStringExtra("SN_NUMBER");
                    stringNo = data.getIntExtra("STRINGNO", -1);
                    lactionindex = data.getIntExtra("LOCATIONINDEX", -1);
                } catch (Exception e) {
                    Logger2.debug(TAG, "getIntentExtra failed.");
                }
                if (currBindView != null) {
                    currBindView.setMsn(stringExtra);
                    currBindView.setStringNo(stringNo);
                    currBindView.setLactionindex(lactionindex);
                    // A successful bind sets the module to the bound state 1000005. A cancelled
                    // picker returns it to 1000001.
                    currBindView.setImagestate(1000005);
                }
            } else {
                currBindView.setImagestate(1000001);
            }
        }
    }

    //监听返回键
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // The back key is consumed and routed to back(), so the unsaved-changes prompt also covers
        // the hardware key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    /**
     * Feeds the display selector popup. setItems copies the given list into its own list and
     * refreshes. The row layout's strength icon is always hidden, and rows are recycled through a
     * ViewHolder stored in the view tag.
     */
    private class LocationItemAdapter extends BaseAdapter {

        private List<String> items;

        public void setItems(List<String> items) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 0 before setItems has run, so the ListView shows nothing rather than
            // touching the null list.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ComponentsEditActivity.this.context).inflate(
                        R.layout.pop_win_wifi_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
                viewHolder.ivStrength = (ImageView) convertView.findViewById(R.id.iv_strength);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String item = items.get(position);
            viewHolder.ivStrength.setVisibility(View.GONE);
            viewHolder.tvLabel.setText(item);
            return convertView;
        }

        class ViewHolder {
            public TextView tvLabel;
            public ImageView ivStrength;
        }
    }


    private ServiceResponseReceiver writeReceiver;

    /**
     * Dispatches service results by action string. LocalBroadcastManager delivers on the main
     * thread, so this shares state with the handler and the click handlers without locking.
     */
    private class ServiceResponseReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "189":
                    RawPayload response = (RawPayload) intent.getSerializableExtra("RESPONSE");

                    // Parses the location file. savedItems takes the loaded list, so back() does
                    // not prompt until the user changes something.
                    if (response != null && response.isResolveOk()) {
                        if(response.getData()!=null){
                            ArrayList<PvModuleInfo> pvModuleInfoList =
                                    OptimizerLocationFileParser.wrapData(response.getData()).mItems;
                            savedItems.clear();
                            savedItems.addAll(pvModuleInfoList);

                            // The bitmap start point is used as column and row spacing to group
                            // the modules. A null grouping falls back to whenNoData.
                            PvModuleCalculator calculator = new PvModuleCalculator();
                            Point point = componentsEditFragment.getSolarBitmapPoint();
                            calculator.setColumnSpacing(point.x);
                            calculator.setRowSpacing(point.y);
                            Logger2.debug(TAG, "handlePVModuleInfo solarBitmapPoint:" + point);
                            Map<PvGroup, List<PvModuleInfo>> pvModules = calculator.
                                    calcPvModuleGroupInfo(pvModuleInfoList);
                            if (pvModules != null) {
                                componentsEditFragment.initPvModules(pvModules);
                            } else {
                                whenNoData();
                            }
                        }else {
                            whenNoData();
                        }
                    } else {
                        ErrorToast.getInstance(context).showText(R.string.acquire_f);
                    }
                    // Runs on success and on failure, so onResume does not repeat the load after
                    // this first answer.
                    hasNotGetData = false;
                    closeProgressDialog();
                    break;
                case "190":
                    Response writeResponse = (Response) intent.getSerializableExtra("RESPONSE");

                    // A successful write starts progress polling through readLocationProgress.
                    if (writeResponse != null && writeResponse.isResolveOk()) {
                        readLocationProgress();
                    } else {
                        if (writeResponse != null) {
                            byte[] msg = writeResponse.getReceiveMsg();
                            // When the reply is longer than 8 bytes, the last two bytes are
                            // checked. -63 followed by 4 shows log_error_msg, and -63 followed by
                            // 1 shows setting_success. The break leaves the switch so that the
                            // generic failure toast is skipped.
                            if (msg != null && msg.length > 8) {
                                byte b = msg[msg.length - 2];
                                byte b1 = msg[msg.length - 1];
                                if (b == -63 && b1 == 4) {
                                    closeProgressDialog();
                                    ErrorToast.getInstance(context).showText(R.string.log_error_msg);
                                    break;
                                } else if (b == -63 && b1 == 1) {
                                    closeProgressDialog();
                                    ErrorToast.getInstance(context).showText(R.string.setting_success);
                                    break;
                                }
                            }
                        }
                        ErrorToast.getInstance(context).showText(R.string.setting_failed);
                    }
                    closeProgressDialog();

                    break;
                case "191":
                    Response pr = (Response) intent.getSerializableExtra("RESPONSE");

                    if (pr != null && pr.isResolveOk()) {
                        byte[] rec = pr.getReceiveMsg();
                        // The progress value is read from byte 9 to the end of the reply.
                        byte[] values = Arrays.copyOfRange(rec, 9, rec.length);
                        int value = ByteUtils.bytesToInt(values);
                        // A value from 0 to 99 updates the bar and queues the next poll one second
                        // later. If there is no dialog, no further poll is queued. For example, 37
                        // shows "37%".
                        if (value < 100 && value >= 0) {
                            if (progressDialog != null) {
                                progressDialog.setProgress(value);
                                progressDialog.setContent(value + "%");
                                mHandler.sendEmptyMessageDelayed(READ_PROGRESS, 1000);

                            }
                        } else if (value == 100 || value == 65535) {
                            mHandler.removeMessages(READ_PROGRESS);
                            mHandler.removeMessages(DISMISS_PROGRESS);
                            if (progressDialog != null) {
                                progressDialog.setProgress(100);
                                progressDialog.setContent(100 + "%");
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        // Finishes only when the save came from the back prompt. A
                                        // save from the submit button keeps the screen open.
                                        if (beBack) {
                                            ComponentsEditActivity.this.finish();
                                        }
                                    }
                                };
                                tvName.postDelayed(runnable, 700);
                            }

                            ErrorToast.getInstance(context).showText(R.string.setting_success);
                            value = 100;
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            ErrorToast.getInstance(context).showText(R.string.setting_failed);
                        }
                        Logger2.debug(TAG, "READ_LOCATION_PROGRESS  value =" + value);
                    } else {
                        progressDialog.dismiss();
                        ErrorToast.getInstance(context).showText(R.string.setting_failed);
                    }
                    break;
                case "struct_data":
                    count = intent.getIntExtra("struct_pvs_online_num",-1);
                    pvGroup = intent.getIntExtra("struct_pv",-1);
                    Logger2.debug(TAG, "pvOnlineNumber:" + count);
                    Logger2.debug(TAG, "pvGroup:" + pvGroup);
                    // Optimizer data is read if there is at least one online PV or group.
                    // Otherwise the chain jumps to the location file and closes the dialog,
                    // leaving plcItems and the DeviceConfig map unchanged.
                    if (count > 0 || pvGroup > 0) {
                        readPLC();
                    }else{
                        readOptLocationData();
                        closeProgressDialog();
                    }
                    break;
                case "invert_time":
                    Logger2.debug(TAG, "invert_time is done");
                    ArrayList<String> resultData = intent.getStringArrayListExtra("readExpertResult");
                    // Anything other than exactly six time fields skips the real-time step and
                    // loads the layout directly.
                    if(resultData == null || resultData.size() != 6){
                        readOptLocationData();
                        break;
                    }
                    String time = TimeUtils.formatDateTime(resultData);
                    Logger2.debug(TAG, "time:" + time);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    // The formatted inverter time is parsed as GMT+0. The window therefore ends at
                    // that instant in epoch seconds and starts 10 × 60 = 600 seconds earlier.
                    format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                    int starttime = 0;
                    int endtime = 0;
                    try {
                        starttime = (int) (format.parse(time).getTime() / 1000) - 60 * 10;
                        endtime = (int) (format.parse(time).getTime() / 1000);
                        Logger2.debug(TAG, "starttimeandendtime:" + starttime + ":" + endtime);
                        // With online PVs, real-time data is requested and the chain continues in
                        // "165". Otherwise the file items are grouped with an empty data list, so
                        // the DeviceConfig map is still filled before the layout is read.
                        if(count > 0){
                            readRealTimeData(starttime, endtime);
                        }else {
                            allList = PlcItemsParser.groupAndSortPlcItems(new ArrayList<PvRealTimeData>(), plcItems, pvGroup);
                            // Pads allList with empty groups up to pvGroup. For example, pvGroup 3
                            // with 2 groups adds one empty group, so group numbering covers every
                            // reported string.
                            if(allList != null && allList.size() < pvGroup){
                                int size = pvGroup - allList.size();
                                for(int i = 0;i<size;i++){
                                    allList.add(new ArrayList<OptimizerFileData.PLCItem>());
                                }
                            }
                            initMap(allList);
                            readOptLocationData();
                        }

                    } catch (ParseException e) {
                        Logger2.error(TAG, "", e);
                        readOptLocationData();
                    }

                    break;
                case "165":
                    Logger2.debug(TAG, "READ_PLC_REALTIMEDATA is done");
                    RawPayload rawPayload;
                    // A payload of another type is caught here and treated as a missing response,
                    // so the chain still reaches the layout read.
                    try {
                        rawPayload = (RawPayload) intent.getSerializableExtra("RESPONSE");
                    }catch(ClassCastException e){
                        Logger2.error(TAG, "realDataResponses exception");
                        rawPayload = null;
                    }

                    if (rawPayload != null && rawPayload.isResolveOk()) {
                        ArrayList<PvRealTimeData> totalData =
                                OptimizerRealTimeDataParser.wrapData(context, rawPayload.getData());
                        // Real-time readings are merged with the file items into groups, padded to
                        // pvGroup as in the "invert_time" case, and stored in DeviceConfig.
                        allList = PlcItemsParser.groupAndSortPlcItems(totalData, plcItems, pvGroup);
                        if(allList != null && allList.size() < pvGroup){
                            int size = pvGroup - allList.size();
                            for(int i = 0;i<size;i++){
                                allList.add(new ArrayList<OptimizerFileData.PLCItem>());
                            }
                        }
                        initMap(allList);
                        Logger2.debug(TAG, "struct_data count:" + count + "allList.size()" + allList.size());
                    }
                    // Runs whether or not the real-time read succeeded. After a failure, allList
                    // and the DeviceConfig map keep whatever an earlier read stored.
                    readOptLocationData();
                    break;

            }
        }

    }


}

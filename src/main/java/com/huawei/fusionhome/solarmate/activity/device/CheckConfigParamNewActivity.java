/*
 * Edits one import configuration and checks it before it is passed to ImportCheckSelfActivity. The
 * configuration holds grid code, voltage and frequency, local WiFi, router WiFi and management
 * server values. On resume it loads the stored ImportConfig list from AppDatabaseImpl on a
 * background task, picks the entry named by configName and fills the fields through setConfig;
 * getConfig later checks the edited fields and writes them back into that same currentConfig
 * object. When the access type is not 0, onCreate starts a router WiFi scan through
 * ConnectService, and WifiReceiver moves the scan along: a good write reply starts status polling,
 * a finished status queries the list, and the list bytes go through resolveRouter into the
 * drop-down adapter. sslId is the encryption index that both popups, setConfig and getConfig
 * share. Demo users get a timed chain of success broadcasts instead of a real import.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.config.ChooseRuleActivity;
import com.huawei.fusionhome.solarmate.activity.view.ImportTitleView;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.entity.EncryptionType;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.RouterWifi;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;

/**
 * Implements OnClickListener so one onClick serves the three section headers, the grid code row,
 * the file switch, the self-check button and both header buttons; the popups and the upload button
 * use their own anonymous listeners.
 */
public class CheckConfigParamNewActivity extends MateBaseActivity implements OnClickListener {

    /**
     * Header texts: the left one (cancel) finishes the activity and the right one (import) starts
     * validation and import; getDemoData hides both and the upload button shows them again.
     */
    private TextView tvHeadLeft, tvHeadMid, tvHeadRight;

    /**
     * Collapsible section titles for grid arguments, router WiFi and management server; each click
     * toggles the matching child layout through changeViewVisibility.
     */
    private ImportTitleView llItem1;
    private ImportTitleView llItem3;
    private ImportTitleView llItem4;
    /**
     * Child layouts hold each section's fields, and the rl containers are the rows whose
     * background turns red when their section is expanded.
     */
    private LinearLayout llItem1Child, llItem3Child, llItem4Child;
    private RelativeLayout rlItem1;
    private RelativeLayout rlItem3;
    private RelativeLayout rlItem4;
    private static final String TAG = "CheckConfigParamNewActi";
    private Context context;
    /**
     * 并网点电压
     */
    private TextView powerV;
    /**
     * 并网点频率
     */
    private TextView powerHz;
    /**
     * 当前时间
     */
    private EditText powerTime;
    /**
     * 切换导入
     */
    private TextView changeFile;
    /**
     * 加密类型下拉箭头
     */
    private TextView tvSecretArrow;
    /**
     * 电网等级
     */
    private TextView gridPowerName;
    /**
     * Tapping this row opens ChooseRuleActivity; its result writes the grid name, voltage and
     * frequency fields in onActivityResult.
     */
    private LinearLayout gridPowerContainer;
    /**
     * 加载提示框
     */
    private Dialog loading;

    /**
     * 检查逆变器自身参数
     */
    private Button checkSelf;
    private boolean success = true;
    private boolean isGridArgsSuccess = true;
    /**
     * 路由器WiFi加密类型
     */
    private TextView routerWifiSSL;
    /**
     * 开始配置
     */
    private Button upload;
    /**
     * Shows the name of the loaded configuration; an empty name makes the import button refuse
     * with a toast.
     */
    private TextView tvConfigFileName;

    /**
     * 本地wifi名称
     */
    private EditText selfWifiSsid;
    /**
     * 本地wifi加密类型
     */
    private EditText selfWifiSSL;
    /**
     * 常驻wifi密码
     */
    private EditText selfWifiPsw;

    /**
     * 接收服务广播
     */
    private WifiReceiver resultReceiver;
    /**
     * 路由器WiFi名字
     */
    private EditText routerWifiName;
    /**
     * 路由器WiFi密码
     */
    private EditText routerWifiPsw;
    /**
     * 管理系统ip
     */
    private EditText managerIp;
    /**
     * 管理系统端口号
     */
    private EditText managerPort;
    /**
     * Index into wifiCodes for the router WiFi encryption, where 0 is the no-password entry. It is
     * set by setConfig, by the encryption popup, or by a scanned router's encryption code
     * (non-demo users only), and getConfig stores it and uses it to decide whether the password
     * length check applies.
     */
    private int sslId = 0;

    /**
     * Text copied into the config's input type by setConfig and read back by getConfig without
     * change.
     */
    private TextView inputType;

    private ImageView ivCheckGridParamArrow;
    private ImageView ivCheckWifiConfigArrow;
    private ImageView ivCheckRouterConfigArrow;
    private ImageView ivCheckManagementSysConfigArrow;

    private LinearLayout llCheckGridParam;
    private LinearLayout llCheckWifiConfig;
    private LinearLayout llCheckRouterConfig;

    /**
     * Overlay shown together with tvTip when access type is 0; onClick keeps tvTip visible only
     * while this overlay is visible and the router section is expanded.
     */
    private View view;
    private TextView tvTip;
    private LinearLayout llCheckManagementSysConfig;

    /**
     * Read once from preferences in onCreate: 0 shows the overlay and skips the scan, while 1
     * makes getConfig check and save the router WiFi fields.
     */
    int accessType;

    /**
     * Both popups are built on the first arrow tap and then reused, toggled between shown and
     * dismissed on later taps.
     */
    private PopupWindow mPopupWindow;
    private PopupWindow mPopupWindowForEncrypt;

    /**
     * 下拉钮和下拉栏目
     */
    private TextView showWifi;
    /**
     * Anchor and width source for the encryption popup.
     */
    private LinearLayout showEntry;

    private EncryptAdapter encryptAdapter;

    private ScrollView mScrollView;

    /**
     * The position in this array is the meaning of sslId: getRouterSSL, EncryptAdapter and the
     * encryption popup all index it directly, so reordering entries changes what stored sslId
     * values mean. The first entry is the localized no-password label, read from the application
     * context when the activity object is built.
     */
    private String[] wifiCodes = {SolarApplication.getContext().getString(R.string.new_wifidetail_not_password), "WEP_OPEN",
            "WEP_SHARED", "WPA", "WPA2"};

    /**
     * While true, onClick ignores every click; the upload button sets it back to false.
     */
    private boolean isUpgrade;

    private ListView lvPopWindowList;

    /**
     * Last file name returned by ConfigFilesActivity; it becomes configName only when it is not
     * empty.
     */
    private String tempConfigName;

    /**
     * The single adapter behind the router WiFi popup; setWifiList copies the given list into its
     * own list.
     */
    private WifiListAdapter adapter = new WifiListAdapter();
    /**
     * Cleared and refilled by handleWifiDatas with the routers parsed from the latest scan reply.
     */
    List<RouterWifi> wifiLists = new ArrayList<>();
    /**
     * Message id for the once-per-second clock refresh of powerTime.
     */
    private static final int UPDATE_TIME = 1;

    /**
     * The order matters: requestWindowFeature has to run before setContentView, initView must find
     * every view before anything writes to it, and the receiver is registered before scanWifi so
     * the service replies are not lost.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getActivityManager().pushActivity(this);// 加入任务栈
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_check_config_param_new);
        this.context = this;
        accessType = PreferencesUtils.getInstance().getInt("access_type");
        initView();
        initDemoData();
        // app处于前台
        SolarApplication.getInstance().setStop(false);
        initBroadCast();
        // Access type 0 shows the overlay and tip instead of scanning; any other value starts the
        // WiFi scan right away.
        if (accessType == 0) {
            view.setVisibility(View.VISIBLE);
            tvTip.setVisibility(View.VISIBLE);
        } else {
            scanWifi();
        }
    }

    /**
     * 扫描wifi
     */
    private void scanWifi() {
        // The loading dialog stays up through the whole scan chain and is closed by the receiver
        // on a failed reply or when the list arrives.
        showLoading();
        Intent i = new Intent(this, ConnectService.class);
        // ConnectService gets its command only through the TAG extra; this number is the one
        // logged as the scan command.
        i.putExtra("TAG", 1029);
        Logger2.info(TAG, "发送扫描命令");
        startService(i);
    }

    /**
     * The first call only creates the dialog through DialogUtil.showLoadingDialog. show() is called on later calls, and
     * only if the dialog is not already showing.
     */
    private void showLoading() {
        if (loading == null) {
            loading = DialogUtil.showLoadingDialog(this);
        } else if (!loading.isShowing()) {
            loading.show();
        }
    }

    /**
     * Does nothing if the dialog was never created or is already hidden, so the receiver can call
     * it on every failure path.
     */
    private void closeLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    /**
     * 扫描WiFi状态，Check是否完成wifi扫描。
     */
    private void checkScanWifiComp() {
        // Each call asks the service once more; the receiver calls it again for every status reply
        // that is not finished, which makes the polling loop.
        Intent i = new Intent(this, ConnectService.class);
        i.putExtra("TAG", 1030);
        Logger2.info(TAG, "check是否完成wifi扫描");
        startService(i);
    }

    /**
     * Asks the service for the scanned list, which the receiver handles under the ACTION_WIFI_SCAN
     * action.
     */
    private void getWifis() {
        Intent i = new Intent(this, ConnectService.class);
        i.putExtra("TAG", 1027);
        Logger2.info(TAG, "查询wifi列表");
        startService(i);
    }

    // 点击路由器WiFi后面的箭头，跳出下拉页面
    private void showPopupWindow() {
        // Three states: a built popup that is hidden is shown under the router name field, a
        // showing one is dismissed, and a missing one is built and shown under ssid_container.
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.showAsDropDown(routerWifiName, 0, 0);
            showWifi.setBackgroundResource(R.drawable.arrow_up);
        } else if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.dismiss();
            showWifi.setBackgroundResource(R.drawable.list_more);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
            ListView listView = (ListView) view.findViewById(R.id.expert_list);
            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Items come from WifiListAdapter, so each one is a RouterWifi from the last
                    // parsed scan.
                    RouterWifi router = (RouterWifi) parent.getItemAtPosition(position);

                    routerWifiName.setText(router.getWifiName());
                    // Encryption is taken from the scanned router only when SolarUtils.isDemoUser() is false.
                    // Otherwise the earlier sslId and label stay.
                    if (!SolarUtils.isDemoUser()) {
                        routerWifiSSL.setText(router.getWifiEncryption().getDescription());
                        sslId = (int) router.getWifiEncryption().getCode();
                    }

                    mPopupWindow.dismiss();
                    showWifi.setBackgroundResource(R.drawable.list_more);
                }

            });
            // The adapter is attached first and then given a copy of wifiLists, so it shows
            // whatever the last scan produced.
            listView.setAdapter(adapter);
            adapter.setWifiList(wifiLists);
            View v = findViewById(R.id.ssid_container);
            // The width is read at tap time, after layout, so the popup matches the SSID row; the
            // height is 250dp converted to pixels.
            mPopupWindow = new PopupWindow(view, v.getWidth(), SolarUtils.dpToPixels(context, 250.0F), true);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setFocusable(false);
            mPopupWindow.showAsDropDown(v, 0, 0);
            showWifi.setBackgroundResource(R.drawable.arrow_up);
        }
    }

    // 点击加密类型后面的箭头，跳出下拉页面
    private void showEncrypt() {
        // Same three-state toggle as the WiFi popup, always anchored under showEntry.
        if (mPopupWindowForEncrypt != null && !mPopupWindowForEncrypt.isShowing()) {
            mPopupWindowForEncrypt.setFocusable(false);
            mPopupWindowForEncrypt.setOutsideTouchable(false);
            mPopupWindowForEncrypt.showAsDropDown(showEntry);
            tvSecretArrow.setBackgroundResource(R.drawable.arrow_up);
        } else if (mPopupWindowForEncrypt != null && mPopupWindowForEncrypt.isShowing()) {
            mPopupWindowForEncrypt.dismiss();
            mPopupWindowForEncrypt.setOutsideTouchable(false);
            tvSecretArrow.setBackgroundResource(R.drawable.list_more);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
            ListView listView = (ListView) view.findViewById(R.id.expert_list);
            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 修改选中Index
                    sslId = position;
                    // 界面显示
                    routerWifiSSL.setText(wifiCodes[position]);
                    // sslId and the label are updated before the popup closes, so getConfig reads
                    // the new index at once.
                    mPopupWindowForEncrypt.dismiss();
                    tvSecretArrow.setBackgroundResource(R.drawable.list_more);
                }
            });
            encryptAdapter = new EncryptAdapter();
            listView.setAdapter(encryptAdapter);
            // Width follows the showEntry row and height wraps the five wifiCodes rows.
            mPopupWindowForEncrypt = new PopupWindow(view, showEntry.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT, true);
            mPopupWindowForEncrypt.setOutsideTouchable(false);
            mPopupWindowForEncrypt.setBackgroundDrawable(new ColorDrawable());
            mPopupWindowForEncrypt.setFocusable(false);
            mPopupWindowForEncrypt.showAsDropDown(showEntry);
            tvSecretArrow.setBackgroundResource(R.drawable.arrow_up);
        }
    }

    private void initBroadCast() {
        // 注册广播
        resultReceiver = new WifiReceiver();
        // The filter takes the two register reply actions and the scan list action that
        // WifiReceiver switches on.
        IntentFilter filter = new IntentFilter();
        filter.addAction("65");
        filter.addAction("66");
        filter.addAction("ACTION_WIFI_SCAN");

        // ConnectService replies arrive as local broadcasts. onDestroy
        // unregisters it, so onCreate and onDestroy must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
    }

    // 隐藏所有item的子布局
    private void hideAllChild() {
        // Collapses the child layouts only; the row backgrounds are left as they are.
        llItem1Child.setVisibility(View.GONE);
        llItem3Child.setVisibility(View.GONE);
        llItem4Child.setVisibility(View.GONE);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        llItem1 = (ImportTitleView) findViewById(R.id.ll_item1);
        llItem1.setOnClickListener(this);
        llItem1.setName(getResources().getString(R.string.grid_args_setting));
        llItem3 = (ImportTitleView) findViewById(R.id.ll_item3);
        // The router section is set up with a different start state, and its click calls
        // closeOrOpenIt where the other two call openOrCloseIt.
        llItem3.initStartStatusDrop();
        llItem3.setOnClickListener(this);
        llItem3.setName(getResources().getString(R.string.router_wifi_setting));
        llItem4 = (ImportTitleView) findViewById(R.id.ll_item4);
        llItem4.setOnClickListener(this);
        llItem4.setName(getResources().getString(R.string.manager_args_setting));
        tvConfigFileName = (TextView) findViewById(R.id.tv_config_file_name);

        llItem1Child = (LinearLayout) findViewById(R.id.ll_item1_child);
        llItem3Child = (LinearLayout) findViewById(R.id.ll_item3_child);
        llItem4Child = (LinearLayout) findViewById(R.id.ll_item4_child);
        rlItem1 = (RelativeLayout) findViewById(R.id.rl_item1);
        rlItem3 = (RelativeLayout) findViewById(R.id.rl_item3);
        rlItem4 = (RelativeLayout) findViewById(R.id.rl_item4);
        ivCheckGridParamArrow = (ImageView) findViewById(R.id.iv_check_grid_arrow);
        llCheckGridParam = (LinearLayout) findViewById(R.id.ll_check_grid_param);
        ivCheckWifiConfigArrow = (ImageView) findViewById(R.id.iv_wifi_config_arrow);
        llCheckWifiConfig = (LinearLayout) findViewById(R.id.ll_wifi_config);
        ivCheckRouterConfigArrow = (ImageView) findViewById(R.id.iv_router_config_arrow);
        llCheckRouterConfig = (LinearLayout) findViewById(R.id.ll_router_config);
        view = findViewById(R.id.view);
        view.setOnClickListener(this);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        ivCheckManagementSysConfigArrow = (ImageView) findViewById(R.id.iv_management_sys_config_arrow);
        llCheckManagementSysConfig = (LinearLayout) findViewById(R.id.ll_management_sys_config);
        powerV = (TextView) findViewById(R.id.et_v);
        powerHz = (TextView) findViewById(R.id.et_hz);
        powerTime = (EditText) findViewById(R.id.et_time);

        selfWifiSsid = (EditText) findViewById(R.id.wifi_ssid);
        selfWifiSSL = (EditText) findViewById(R.id.encrypt_type);
        selfWifiPsw = (EditText) findViewById(R.id.wifi_psw);

        routerWifiName = (EditText) findViewById(R.id.router_wifi_ssid);
        routerWifiSSL = (TextView) findViewById(R.id.router_wifi_ssl);
        routerWifiPsw = (EditText) findViewById(R.id.router_wifi_psw);
        showWifi = (TextView) findViewById(R.id.show_wifi);
        tvSecretArrow = (TextView) findViewById(R.id.tv_secretarrow);

        managerIp = (EditText) findViewById(R.id.et_manager_ip);
        managerPort = (EditText) findViewById(R.id.manager_port);

        changeFile = (TextView) findViewById(R.id.change_file);
        changeFile.setOnClickListener(this);

        // Read before the first onResume so getImportFiles can pick the matching stored
        // configuration; when it is empty the first stored one is chosen and its name saved back
        // here.
        configName = PreferencesUtils.getInstance().getString("choose_config_name");

        gridPowerContainer = (LinearLayout) findViewById(R.id.grid_power_container);
        gridPowerContainer.setOnClickListener(this);
        gridPowerName = (TextView) findViewById(R.id.grid_power_name);

        upload = (Button) findViewById(R.id.btn_start_config);
        // Restores the look-args state that getDemoData left: shows the header buttons again,
        // collapses every section and returns all three titles to normal.
        upload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                isUpgrade = false;
                upload.setVisibility(View.GONE);
                tvHeadLeft.setVisibility(View.VISIBLE);
                tvHeadRight.setVisibility(View.VISIBLE);
                tvHeadMid.setText(R.string.look_args);
                hideAllChild();
                llItem1.showNormalStatus();
                llItem3.showNormalStatus();
                llItem4.showNormalStatus();
            }
        });
        checkSelf = (Button) findViewById(R.id.btn_start_chcekSelf);
        checkSelf.setOnClickListener(this);

        // The header views are found after the upload listener is attached; that is fine because
        // the listener reads them only when clicked.
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);

        tvHeadLeft.setText(R.string.cancel);
        tvHeadMid.setText(R.string.look_args);
        tvHeadRight.setText(R.string.import_text);

        tvHeadLeft.setOnClickListener(this);
        tvHeadRight.setOnClickListener(this);

        inputType = (TextView) findViewById(R.id.tv_input_type);

        showWifi.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopupWindow();
            }
        });

        showEntry = (LinearLayout) findViewById(R.id.show_entry);

        showEntry.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showEncrypt();
            }
        });

    }

    /**
     * Activity.onTouchEvent only receives touches that no view consumed, so tapping empty space
     * closes whichever popup is open and resets its arrow.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPopupWindowForEncrypt != null && mPopupWindowForEncrypt.isShowing()) {

            mPopupWindowForEncrypt.dismiss();
            mPopupWindowForEncrypt.setOutsideTouchable(false);
            tvSecretArrow.setBackgroundResource(R.drawable.list_more);

        }
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow.setOutsideTouchable(false);
            showWifi.setBackgroundResource(R.drawable.list_more);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Puts the screen into the importing state, grid section working and the others waiting, then
     * starts the demo chain after one second.
     */
    private void getDemoData() {
        tvHeadLeft.setVisibility(View.GONE);
        tvHeadRight.setVisibility(View.GONE);
        tvHeadMid.setText(R.string.config_importing);
        hideAllChild();
        llItem1.showWorkingStatus();
        llItem3.showWaitStatus();
        llItem4.showWaitStatus();
        demoHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Ten sample grid codes appended by initDemoData, which runs once from onCreate, so the
     * entries are not doubled.
     */
    private List<StationInfo> gridCodeList;

    private void initDemoData() {
        if (gridCodeList == null) {
            gridCodeList = new ArrayList<>();
        }
        gridCodeList.add(gridCode("VDE-AR-N-4105", "德国", 230d, 50d, "有N线"));
        gridCodeList.add(gridCode("NB/T 32004", "中国", 220d, 50d, "有N线"));
        gridCodeList.add(gridCode("UTE C 15-712-1", "法国", 230d, 50d, "有N线"));
        gridCodeList.add(gridCode("G59-England", "英格兰", 230d, 50d, "有N线"));
        gridCodeList.add(gridCode("G59-Scotland", "苏格兰", 240d, 50d, "有N线"));
        gridCodeList.add(gridCode("G83-England", "英格兰", 230d, 50d, "有N线"));
        gridCodeList.add(gridCode("G83-Scotland", "苏格兰", 240d, 50d, "有N线"));
        gridCodeList.add(gridCode("CEI0-21", "意大利", 230d, 50d, "有N线"));
        gridCodeList.add(gridCode("VDE 0126-1-1", "荷兰", 230d, 50d, "有N线"));
        gridCodeList.add(gridCode("AS4777", "澳大利亚", 230d, 50d, "有N线"));
    }

    /**
     * A demo grid code: name, place, voltage and frequency level, connection mode.
     */
    private static StationInfo gridCode(String name, String place, double voltage, double frequency, String mode) {
        // Field use matches onActivityResult: owner holds the place, count the voltage and level
        // the frequency, both cut to int, so 230d becomes 230.
        StationInfo info = new StationInfo();
        info.setName(name);
        info.setOwner(place);
        info.setCount((int) voltage);
        info.setLevel((int) frequency);
        info.setDescription(mode);
        return info;
    }

    /**
     * Message 0 broadcasts the router WiFi success and schedules 1, 1 broadcasts the grid success
     * and schedules 2, and 2 broadcasts the management success and stops, one second apart. These
     * are sent with a receiver permission, so only receivers that hold it get them.
     */
    private Handler demoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Intent intent1 = new Intent("import_ROUTERWIFI_action");
                    intent1.putExtra("import_command_success", true);
                    sendBroadcast(intent1, "com.pinnet.solar.permission.BROADCAST");
                    demoHandler.sendEmptyMessageDelayed(1, 1000);

                    break;
                case 1:
                    Intent intent2 = new Intent("import_grid_action");
                    intent2.putExtra("import_command_success", true);
                    sendBroadcast(intent2, "com.pinnet.solar.permission.BROADCAST");
                    demoHandler.sendEmptyMessageDelayed(2, 1000);

                    break;
                case 2:
                    Intent intent3 = new Intent("import_MANAGERARGS_action");
                    intent3.putExtra("import_command_success", true);
                    sendBroadcast(intent3, "com.pinnet.solar.permission.BROADCAST");
                    break;
            }
        }
    };

    /**
     * 显示提示信息
     *
     * @param anchor
     */
    public void showPopWindow(View anchor) {
        // Centers mPopupWindow under the anchor: measure(0, 0) asks for the unconstrained content
        // size, so a 600px anchor and 400px content give x = (600 - 400) / 2 = 100. mPopupWindow
        // has to be built before this is called.
        View contentView = mPopupWindow.getContentView();
        contentView.measure(0, 0);
        int width = contentView.getMeasuredWidth();
        int x = (anchor.getWidth() - width) / 2;
        mPopupWindow.showAsDropDown(anchor, x, 0);
    }

    private List<ImportConfig> configs;
    private ImportConfig currentConfig;
    private String configName;

    /**
     * 获取本地的导入配置数据
     */
    private void getImportFiles() {
        // The dialog is shown before the task starts and dismissed in onPostExecute whether or not
        // a config was found.
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(this);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The database query runs off the UI thread; configs, currentConfig and configName
                // are set here and read on the UI thread only in onPostExecute.
                AppDatabaseImpl configManager = AppDatabaseImpl.getInstance();
                configs = configManager.queryAllImportInfo();
                // With a saved name, the first config with that name wins and currentConfig stays
                // as it was if none matches; with no name, the first config is taken and its name
                // is saved to preferences for later visits.
                if (!TextUtils.isEmpty(configName)) {
                    for (ImportConfig ic : configs) {
                        if (configName.equals(ic.getName())) {
                            currentConfig = ic;
                            break;
                        }
                    }
                } else if (configs != null && !configs.isEmpty()) {
                    currentConfig = configs.get(0);
                    configName = currentConfig.getName();
                    PreferencesUtils.getInstance().putString2("choose_config_name", configName);
                }
                return null;
            }

            // Runs on the UI thread, so the views can be filled here.
            protected void onPostExecute(Void result) {
                if (currentConfig != null) {
                    setConfig(currentConfig);
                }
                loadingDialog.dismiss();
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // app处于前台
        SolarApplication.getInstance().setStop(false);
        Logger2.info(TAG, "进入配置导入界面");
        // After a grid code is chosen, ifHasSelect stops the reload so setConfig does not
        // overwrite the voltage, frequency and grid name just returned by ChooseRuleActivity.
        if (!ifHasSelect) {
            if (configs == null) {
                getImportFiles();
            } else {
                // Once the list is loaded, only the name match is redone; this picks up a file
                // chosen in ConfigFilesActivity without querying the database again.
                currentConfig = findCurrentImport();
                setConfig(currentConfig);
            }
        }

        // Starts the clock; each tick schedules the next one, and onPause removes the pending tick
        // to stop the loop.
        mHandler.sendEmptyMessage(UPDATE_TIME);
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_TIME:
                    // The field shows the current time, so the time that setConfig puts here is
                    // replaced within a second.
                    powerTime.setText(SolarUtils.formatDateTimeWithSeconds(System.currentTimeMillis()));
                    sendEmptyMessageDelayed(UPDATE_TIME, 1000);
                    break;
            }
        }

        ;
    };

    @Override
    protected void onPause() {
        super.onPause();
        ;
        // Removing the queued message breaks the self-rescheduling chain while the screen is in
        // the background.
        mHandler.removeMessages(UPDATE_TIME);
        // app切到后台
        SolarApplication.getInstance().setStop(true);
        Logger2.info(TAG, "离开配置导入界面");
    }

    /**
     * Keeps the previous currentConfig when no name matches and returns null only when the list
     * was never loaded.
     */
    private ImportConfig findCurrentImport() {
        ImportConfig result = null;
        if (configs != null) {
            for (ImportConfig ic : configs) {
                if (configName.equals(ic.getName())) {
                    currentConfig = ic;
                    break;
                }
            }
            result = currentConfig;
        }
        return result;
    }

    /**
     * 根据导入配置，加载界面数据。
     *
     * @param currentImport
     */
    private void setConfig(ImportConfig currentImport) {
        // A null config leaves every field unchanged.
        if (currentImport != null) {
            tvConfigFileName.setText(currentImport.getName());
            gridPowerName.setText(currentImport.getGridName());
            powerV.setText(currentImport.getVoltage() + "V");
            powerHz.setText(currentImport.getFrequency() + "Hz");
            powerTime.setText(SolarUtils.formatDateTimeWithSeconds(currentImport.getTime()));
            selfWifiSsid.setText(currentImport.getSelfWifiSsid());
            // Concatenating an empty string turns the numeric encryption value into text.
            selfWifiSSL.setText(currentImport.getSelfWifiSsl()+"");

            selfWifiPsw.setText(currentImport.getSelfWifiPsw());
            routerWifiName.setText(currentImport.getRouterWifiSsid());
            sslId = currentImport.getRouterWifiSsl();
            routerWifiSSL.setText(getRouterSSL(sslId));
            // The router password is always blanked, so with access type 1 and a local SSID set,
            // getConfig will refuse until it is typed again.
            routerWifiPsw.setText("");
            managerIp.setText(currentImport.getIp());
            managerPort.setText(currentImport.getPort() + "");
            inputType.setText(currentImport.getInputType());
        }
    }

    /**
     * 根据加密类型序号获取显示名称
     *
     * @param sslId
     * @return
     */
    private String getRouterSSL(int sslId) {
        // An index outside wifiCodes, for example -1, is caught and gives an empty label rather
        // than an exception.
        String ssl = "";
        try {
            ssl = wifiCodes[sslId];
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger2.debug(TAG, "ArrayIndexOutOfBoundsException exception");
        }
        return ssl;
    }

    /**
     * Checks and writes in one pass: each field is copied into currentConfig as it is read, and
     * the first failed check shows a toast and returns null. Values copied before that check stay
     * in currentConfig.
     */
    private ImportConfig getConfig() {
        ImportConfig result = null;
        if (currentConfig == null) {
            result = null;
        } else {
            // The grid code number comes from a database lookup on the shown grid name, not from a
            // stored value.
            int powerGridCode = getGridCodeNo();
            currentConfig.setGridCode(powerGridCode);

            // setConfig adds the unit suffix and onActivityResult does not, so both "230V" and
            // "230" become 230 here.
            String newV = powerV.getText().toString();
            if (newV.contains("V")) {
                newV = newV.replace("V", "");
            }
            currentConfig.setVoltage(Integer.parseInt(newV));
            String newHz = powerHz.getText().toString();
            if (newHz.contains("Hz")) {
                newHz = newHz.replace("Hz", "");
            }
            currentConfig.setFrequency(Integer.parseInt(newHz));
            // The saved time is when the config was read back, not the time shown in the field.
            currentConfig.setTime(System.currentTimeMillis());

            currentConfig.setSelfWifiSsid(selfWifiSsid.getText().toString());
            // The local WiFi encryption is always stored as 0, whatever the encryption field
            // shows.
            currentConfig.setSelfWifiSsl(0);
            currentConfig.setSelfWifiPsw(selfWifiPsw.getText().toString());
            // Router WiFi values are checked and stored only for access type 1; for other types
            // the config keeps its earlier router values.
            if (accessType == 1) {
                currentConfig.setRouterWifiSsid(routerWifiName.getText().toString());
                // The test is on the local WiFi SSID field: when it has text and the router
                // password is empty, the config is refused.
                if (!TextUtils.isEmpty(selfWifiSsid.getText()) && TextUtils.isEmpty(routerWifiPsw.getText())) {
                    Toast.makeText(context, R.string.psw_cannot_empty, Toast.LENGTH_SHORT).show();
                    return null;
                }
                //路由器密码不少于8位
                if (sslId != 0 && sslId != -1) {
                    if (routerWifiPsw.getText().length() < 8) {
                        Toast.makeText(context, R.string.psw_length2, Toast.LENGTH_SHORT).show();
                        return null;
                    }
                }
                currentConfig.setRouterWifiPsw(routerWifiPsw.getText().toString());
                currentConfig.setRouterWifiSsl(sslId);
            }

            String ip = managerIp.getText().toString();
            String port = managerPort.getText().toString();

            if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
                Toast.makeText(context, R.string.mg_port_not_null, Toast.LENGTH_SHORT).show();
                return null;
            }

            // The IP limit is twice the remote server signal's register count, counted in bytes of the
            // default charset. If getMaxValue() returned 20, IPs longer than 40 bytes would be rejected.
            int length = RegisterAddress.getInstance().getRemoteServer().getMaxValue() * 2;
            if (ip.getBytes(Charset.defaultCharset()).length > length) {
                Toast.makeText(context, getString(R.string.ip_length) + length + getString(R.string.bit), Toast.LENGTH_SHORT).show();
                return null;
            }
            // Runs after the length check, so an over-long value gets the length message rather
            // than this one.
            if (!SolarUtils.isValidDomain(ip)) {
                Toast.makeText(context, getResources().getString(R.string.mg_not_com_zif), Toast.LENGTH_SHORT).show();
                return null;
            }

            // Non-numeric text becomes -1 and fails the range check, so "abc" and "70000" are
            // refused and "8080" passes.
            if (!TextUtils.isEmpty(port)) {
                int problemType;
                try {
                    problemType = Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    problemType = -1;
                }
                if (problemType < 0 || problemType > 65535) {
                    Toast.makeText(context, getResources().getString(R.string.port_range_error), Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
            // Both IP and port are already checked here, so the port parse works on a value known
            // to be between 0 and 65535.
            currentConfig.setIp(managerIp.getText().toString());
            currentConfig.setPort(Integer.parseInt(TextUtils.isEmpty(managerPort.getText().toString()) ? "-1" : managerPort.getText().toString()));
            currentConfig.setGridName(gridPowerName.getText().toString());
            currentConfig.setInputType(inputType.getText().toString());
            result = currentConfig;
        }
        return result;
    }

    /**
     * Returns the grid code type for the shown name, or 0 when the name is empty or not found in
     * the database.
     */
    private int getGridCodeNo() {
        int result = 0;
        String gridCodeName = gridPowerName.getText().toString();
        if (!TextUtils.isEmpty(gridCodeName)) {

            // The name has the form place-code, so the text after the first dash is looked up:
            // "Place-VDE-AR-N-4105" gives "VDE-AR-N-4105". With no dash, indexOf gives -1, plus
            // one is 0, and the whole text is used.
            String name = gridCodeName.substring(gridCodeName.indexOf('-') + 1);
            StationInfo grideCode = AppDatabaseImpl.getInstance().queryWorldByName(name);
            if (grideCode != null) {
                result = grideCode.getType();
            }

        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // One guard covers every case below, including the file switch that checks isUpgrade
        // again.
        if (isUpgrade) {
            return; // 升级时不能点击
        }
        switch (v.getId()) {
            case R.id.ll_item1:
                llItem1.openOrCloseIt();
                changeViewVisibility(llItem1Child);
                break;
            case R.id.ll_item3:
                llItem3.closeOrOpenIt();
                changeViewVisibility(llItem3Child);
                // The tip follows the router section: it is shown only while that section is open
                // and the access-type-0 overlay is visible.
                if (llItem3Child.getVisibility() == View.VISIBLE && view.getVisibility() == View.VISIBLE) {
                    tvTip.setVisibility(View.VISIBLE);
                } else {
                    tvTip.setVisibility(View.GONE);
                }
                break;
            case R.id.ll_item4:
                llItem4.openOrCloseIt();
                changeViewVisibility(llItem4Child);
                break;
            case R.id.grid_power_container:
                Intent intentTemp = new Intent(this, ChooseRuleActivity.class);
                // Both child screens use request code 0; onActivityResult tells them apart by
                // result code and extras instead.
                startActivityForResult(intentTemp, 0);
                break;
            case R.id.btn_start_chcekSelf:
                Intent intent = new Intent(this, ImportCheckSelfActivity.class);
                // A null config means getConfig has already shown the reason, so nothing is
                // started.
                ImportConfig c = getConfig();
                if (c != null) {
                    intent.putExtra("import_config_data", c);
                    startActivity(intent);
                }

                break;
            case R.id.tv_head_left:
                saveConfig();
                break;
            case R.id.tv_head_right:
                // Nothing can be imported until a configuration has been loaded and its name
                // shown.
                if (TextUtils.isEmpty(tvConfigFileName.getText().toString())) {
                    Toast.makeText(this, R.string.no_use_file, Toast.LENGTH_SHORT).show();
                    return;
                }

                // When SolarUtils.isDemoUser() is true, the demo chain runs instead of the real import.
                if (SolarUtils.isDemoUser()) {
                    getDemoData();
                    return;
                }
                // Checks the fields before asking for confirmation, so the dialog only appears for
                // a valid config.
                if (getConfig() != null) {
                    DialogUtil.createTwoButtonDialog(this, "", getString(R.string.query_config), "", "", new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CheckConfigParamNewActivity.this, ImportCheckSelfActivity.class);
                            // getConfig runs again on confirm, so edits made while the dialog was
                            // open are read. Both paths use the key "import_config_data".
                            intent.putExtra("import_config_data", getConfig());
                            startActivity(intent);
                        }
                    });
                }

                break;
            case R.id.change_file:
                if (isUpgrade) {
                    Toast.makeText(this, R.string.config_uploading, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Picking a file returns RESULT_CANCELED with the chosen name, which
                // onActivityResult copies into configName for the next onResume.
                Intent changeFileIntent = new Intent(this, ConfigFilesActivity.class);
                startActivityForResult(changeFileIntent, 0);
                break;
        }
    }

    /**
     * 选择电网标准或配置文件后的回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK carries a chosen grid code, while RESULT_CANCELED may carry a file name from
        // ConfigFilesActivity.
        if (resultCode == RESULT_OK) {
            ifHasSelect = true;
            StationInfo serializableExtra = (StationInfo) data.getSerializableExtra("powerGridCode");
            if (serializableExtra != null) {
                // Written as "getOwner()-getName()". getGridCodeNo later looks up the part after the first '-'.
                gridPowerName.setText(serializableExtra.getOwner() + "-" + serializableExtra.getName());
                // Written without unit suffixes; getConfig accepts the values with or without
                // them.
                powerV.setText(String.valueOf(serializableExtra.getCount()));
                powerHz.setText(String.valueOf(serializableExtra.getLevel()));
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (data != null) {
                // Only a non-empty name replaces configName, so backing out of the file list keeps
                // the current config.
                tempConfigName = data.getStringExtra("chooseItemName");
                if (!TextUtils.isEmpty(tempConfigName)) {
                    configName = tempConfigName;
                }
            }
        }
    }

    /**
     * Set when a grid code returns OK; while true, onResume skips reloading the config into the
     * fields.
     */
    private boolean ifHasSelect = false;

    /**
     * Expanding a section marks only its own row red and the others blue, and collapsing any
     * section turns all three blue; other sections' child layouts stay as they are.
     */
    private void changeViewVisibility(View hidView) {
        if (hidView.getVisibility() == View.VISIBLE) {
            hidView.setVisibility(View.GONE);

            rlItem1.setBackgroundResource(R.drawable.rounded_rectangle_blue);
            rlItem3.setBackgroundResource(R.drawable.rounded_rectangle_blue);
            rlItem4.setBackgroundResource(R.drawable.rounded_rectangle_blue);

        } else {
            hidView.setVisibility(View.VISIBLE);
            if (hidView == llItem1Child) {
                rlItem1.setBackgroundResource(R.drawable.rounded_rectangle_red);
                rlItem3.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                rlItem4.setBackgroundResource(R.drawable.rounded_rectangle_blue);
            } else if (hidView == llItem3Child) {
                rlItem1.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                rlItem3.setBackgroundResource(R.drawable.rounded_rectangle_red);
                rlItem4.setBackgroundResource(R.drawable.rounded_rectangle_blue);
            } else {
                rlItem1.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                rlItem3.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                rlItem4.setBackgroundResource(R.drawable.rounded_rectangle_red);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes through saveConfig and then still reaches the default handling in super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                saveConfig();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only finishes the activity; edited values are not written anywhere by this method.
     */
    private void saveConfig() {
        finish();
    }

    /**
     * 显示WiFi列表
     *
     * @param datas
     */
    private void handleWifiDatas(byte[] datas) {
        // Null or empty data keeps the old list. If parsing throws, the list has already been
        // cleared and stays empty, because addAll runs only after resolveRouter returns.
        if (datas != null && datas.length > 0) {
            wifiLists.clear();
            try {
                List<RouterWifi> routers = resolveRouter(datas);
                wifiLists.addAll(routers);
            } catch (Exception e) {
                Logger2.error(TAG, "handleWifiDatas", e);
            }
        }
        // The adapter and the dialog are updated on every call, even when the data was empty.
        adapter.setWifiList(wifiLists);
        adapter.notifyDataSetChanged();
        // Confirming clears the router name, password and encryption label; sslId keeps its value.
        DialogUtil.createTwoButtonDialog(CheckConfigParamNewActivity.this, "", getString(R.string.router_ip_change), "", "", new OnClickListener() {

            @Override
            public void onClick(View v) {
                routerWifiSSL.setText("");
                routerWifiPsw.setText("");
                routerWifiName.setText("");
            }
        });

    }

    /**
     * Reads a 4-byte version and a 2-byte router count, then one record per router: a 2-byte tag
     * and 2-byte length for each of name, password and encryption, followed by two 5-byte items
     * for signal and channel. Lengths have their bytes reversed before conversion. A name "Home"
     * with no password and a 4-byte encryption takes 8 + 4 + 8 + 10 = 30 bytes.
     */
    public List<RouterWifi> resolveRouter(byte[] datas) {
        List<RouterWifi> wifiList = new ArrayList<RouterWifi>();
        int startIndex = 0;
        int intLength = 0;
        // 从value中获取信息
        // 路由器协议版本
        byte[] version = Arrays.copyOfRange(datas, startIndex, startIndex += 4);
        // Decoded with the platform default charset, used only for the log.
        String wifiProtocolVer = new String(version);
        Logger2.info(TAG, "router version == " + wifiProtocolVer);
        // 搜索到的路由器总数
        byte[] wifiNum = Arrays.copyOfRange(datas, startIndex, startIndex += 2);
        // This count drives the loop, so a count larger than the data makes an index read fail,
        // and handleWifiDatas catches that.
        int wifiTotal = ByteUtils.bytesToShort(CommonUtils.reverseBytes(wifiNum));
        Logger2.info(TAG, "wifiNum : " + wifiTotal);
        // -----------------------每一个路由器数据--------------------------------
        for (int i = 0; i < wifiTotal; i++) {
            // wifi信道
            byte[] wifiCh = Arrays.copyOfRange(datas, startIndex, startIndex + 2);
            // 路由器SSID长度
            byte[] wifiNameLen = Arrays.copyOfRange(datas, startIndex + 2, startIndex + 4);
            int wifiNameIntLen = ByteUtils.bytesToShort(CommonUtils.reverseBytes(wifiNameLen));

            String mWifiName = "";

            // A zero length keeps the empty name, which later drops the record while its bytes are
            // still skipped.
            if (wifiNameIntLen > intLength) {

                // 路由器SSID
                byte[] wifiName = Arrays.copyOfRange(datas, startIndex + 4, startIndex + 4 + wifiNameIntLen);

                mWifiName = new String(wifiName);
            }
            // The cursor moves past the tag, the length and the name bytes, so the password block
            // starts right after.
            startIndex += 4 + wifiNameIntLen;

            // 路由器PWD长度（前2字节为标识）
            byte[] wifiPwdLen = Arrays.copyOfRange(datas, startIndex + 2, startIndex + 4);
            int pwdIntLen = ByteUtils.bytesToShort(CommonUtils.reverseBytes(wifiPwdLen));
            String mWifiPassword = "";

            if (pwdIntLen > intLength) {

                // 路由器PWD
                byte[] wifiPwd = Arrays.copyOfRange(datas, startIndex + 4, startIndex + 4 + pwdIntLen);
                mWifiPassword = new String(wifiPwd);
            }
            // Moves past the password block the same way, even when its length is zero.
            startIndex += 4 + pwdIntLen;

            // 加密类型长度（前2字节为标识）
            byte[] sslLen = Arrays.copyOfRange(datas, startIndex + 2, startIndex + 4);
            int sslIntLen = ByteUtils.bytesToShort(CommonUtils.reverseBytes(sslLen));
            EncryptionType encryptType = EncryptionType.NO_ENCRYPTION;
            if (sslIntLen > intLength) {
                // 加密类型
                byte[] ssl = Arrays.copyOfRange(datas, startIndex + 4, startIndex + 4 + sslIntLen);
                // The encryption bytes are reversed and read as an int, then mapped by
                // EncryptionType.fromCode; with a zero length the type stays NO_ENCRYPTION.
                encryptType = EncryptionType.fromCode(ByteUtils.bytesToInt(CommonUtils.reverseBytes(ssl)));
            }
            startIndex += 4 + sslIntLen;

            // 信号强度，每项为4字节头加1字节值
            byte wifiRssi = datas[startIndex + 4];
            startIndex += 5;

            // Same 4-byte header plus 1-byte value layout as the signal item.
            byte wifiChannel = datas[startIndex + 4];
            startIndex += 5;
            // Records with no SSID are consumed but not added, so the result can hold fewer
            // entries than the count.
            if (!"".equals(mWifiName)) {
                RouterWifi wifiEntity = new RouterWifi(mWifiName, mWifiPassword, encryptType, wifiRssi, wifiChannel);
                wifiList.add(wifiEntity);
            }
        }
        Logger2.info(TAG, wifiList.toString());
        return wifiList;
    }

    /**
     * Keeps its own copy of the routers, so clearing wifiLists later does not change what the
     * popup shows until setWifiList runs again.
     */
    private class WifiListAdapter extends android.widget.BaseAdapter {

        private List<RouterWifi> wifiList;

        public void setWifiList(List<RouterWifi> wifiList) {
            if (this.wifiList == null) {
                this.wifiList = new ArrayList<>();
            }
            this.wifiList.clear();
            this.wifiList.addAll(wifiList);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports 0 before the first setWifiList, when the list has not been created yet.
            return wifiList == null ? 0 : wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.wifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated once and reused through the holder in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(CheckConfigParamNewActivity.this).inflate(R.layout.pop_win_wifi_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.labelView = (TextView) convertView.findViewById(R.id.tv_label);
                viewHolder.strengthView = (ImageView) convertView.findViewById(R.id.iv_strength);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            RouterWifi wifiDetail = wifiList.get(position);
            viewHolder.labelView.setText(wifiDetail.getWifiName());
            int strengthImageId = R.drawable.ic_small_wifi_rssi_0;
            // The absolute value maps to five icons: -50 gives 50 and the strongest icon, -65
            // gives 65 and icon 3, -85 gives 85 and icon 1, and -105 is above 100 and gives icon
            // 0.
            int rssi = Math.abs(wifiDetail.getSignalIntensity());
            if (rssi > 100) {
                strengthImageId = R.drawable.ic_small_wifi_rssi_0;
            } else if (rssi > 80) {
                strengthImageId = R.drawable.ic_small_wifi_rssi_1;
            } else if (rssi > 70) {
                strengthImageId = R.drawable.ic_small_wifi_rssi_2;
            } else if (rssi > 60) {
                strengthImageId = R.drawable.ic_small_wifi_rssi_3;
            } else {
                strengthImageId = R.drawable.ic_small_wifi_rssi_4;
            }
            viewHolder.strengthView.setImageResource(strengthImageId);
            return convertView;

        }

        class ViewHolder {
            public TextView labelView;
            public ImageView strengthView;
        }
    }

    /**
     * Lists wifiCodes in order, so a row's position is the sslId stored when that row is picked.
     */
    private class EncryptAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return wifiCodes.length;
        }

        @Override
        public Object getItem(int position) {
            return wifiCodes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(CheckConfigParamNewActivity.this).inflate(R.layout.pop_win_wifi_item, null, false);
                holder.strengthView = (ImageView) convertView.findViewById(R.id.iv_strength);
                holder.labelView = (TextView) convertView.findViewById(R.id.tv_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row layout is shared with the WiFi list, so the signal icon is hidden here.
            holder.strengthView.setVisibility(View.GONE);
            holder.labelView.setText(wifiCodes[position]);

            return convertView;
        }

        class ViewHolder {
            ImageView strengthView;
            TextView labelView;
        }

    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onCreate registered, using the same LocalBroadcastManager.
        super.onDestroy();
        // 注销广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        ActivityManager.getActivityManager().popActivity(this);
    }

    /**
     * 接收服务传输的广播
     */
    private class WifiReceiver extends BroadcastReceiver {

        /**
         * Each reply starts the next step of the scan: a good write reply starts polling, a
         * finished status asks for the list, and the list reply fills the popup.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent with no action matches no case and is ignored.
            if (action == null) {
                return;
            }
            byte[] rtnData = null;
            switch (action) {
                case "65": // 命令扫描
                    // A missing or unreadable reply ends the scan with a toast and closes the
                    // loading dialog; a good one starts the status poll.
                    WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (response == null || !response.isResolveOk()) { // 接口调用失败
                        closeLoading();
                        Toast.makeText(CheckConfigParamNewActivity.this, R.string.wifi_list_f, Toast.LENGTH_SHORT).show();
                    } else {
                        checkScanWifiComp();
                    }
                    break;
                case "66": // 是否完成WiFi扫描
                    ReadSingleRegisterResponse dataEntity = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (dataEntity != null) {
                        // The status value is read as a short: 0 means finished, 1 means still
                        // scanning, and any other code shows a toast but keeps polling.
                        int mRetCode = ByteUtils.bytesToShort(dataEntity.getValue());

                        if (mRetCode == 0) { // 扫描完成
                            // Any pending demo messages are removed before the list is requested.
                            demoHandler.removeCallbacksAndMessages(null);
                            getWifis();
                        } else if (mRetCode == 1) { // 扫描中
                            // The next status request is sent as soon as the reply arrives, with
                            // no delay between polls.
                            checkScanWifiComp();
                        } else {
                            Toast.makeText(CheckConfigParamNewActivity.this, getString(R.string.scan_abnormal_state), Toast.LENGTH_SHORT).show();
                            checkScanWifiComp();
                        }
                    } else {
                        // A missing status reply stops polling and closes the loading dialog.
                        closeLoading();
                        Toast.makeText(CheckConfigParamNewActivity.this, R.string.wifi_list_f, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case "ACTION_WIFI_SCAN": // 显示WiFi列表
                    // The dialog closes even when the reply has no data, and in that case the
                    // current list is left as it is.
                    closeLoading();
                    rtnData = (byte[]) intent.getSerializableExtra("ACTION_WIFI_SCAN");
                    if (rtnData != null) {
                        handleWifiDatas(rtnData);
                    }
                    break;
            }
        }
    }

}

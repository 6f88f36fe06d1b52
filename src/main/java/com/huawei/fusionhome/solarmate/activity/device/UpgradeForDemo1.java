/*
 * Lists SUN2000L upgrade packages and drives the dialogs around an upgrade. The packages come from
 * a scan of external storage or from a file the user picks. At creation the activity registers a
 * broadcast receiver and starts ConnectService with TAG 1060. When a "read_upgrade_version"
 * broadcast arrives and none of its entries is "-1", a worker thread scans storage and posts each
 * match to mHandler, which appends it to allDatas, the list the adapter shows. Tapping an item
 * runs a timed progress sequence in the progress dialog, and a long press deletes the file once
 * the user confirms. upgradeIt starts the service with TAG 1017 and the package path, and later
 * broadcasts report progress, the result, disconnection and Wi-Fi loss.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.view.VersionCompareDialog;
import com.huawei.fusionhome.solarmate.activity.wifi.WifiUtils;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.d;
import com.huawei.fusionhome.solarmate.g.b;
import com.huawei.fusionhome.solarmate.i.c;
import com.huawei.fusionhome.solarmate.i.f;
import com.huawei.fusionhome.solarmate.i.g;
import com.huawei.fusionhome.solarmate.i.h;
import com.huawei.fusionhome.solarmate.i.n;
import com.huawei.fusionhome.solarmate.i.o;
import com.huawei.fusionhome.solarmate.i.s;
import com.huawei.fusionhome.solarmate.i.u;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements VersionCompareDialog.UpgradeListener so the compare dialog built in getXmlVersionInfo
 * can call upgradeIt once the user accepts the version comparison.
 */
public class UpgradeForDemo1 extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, VersionCompareDialog.UpgradeListener {
    private static final String TAG = "UpgradeForDemo";
    /**
     * The same list instance is handed to fileItemAdapter, so appending to or clearing it here
     * changes the rows directly. It is changed only from mHandler, onActivityResult and onCreate,
     * all on the main thread, which is why the worker-thread scan posts its matches instead of
     * adding them itself.
     */
    ArrayList<b> allDatas;

    private Context mContext;

    private static final int MSG_UPDATE_DATA = 1;
    private static final int MSG_DELETE_FILE = 4;
    private static final int MSG_GET_ALL_DATA = 0;
    private static final int UPGRADE_SUCCESS_NOTI = 3;

    private ListView lvPackage;
    /**
     * 标记是否正在升级
     */
    private boolean isUpgrade = false;

    /**
     * True between onResume and onPause; showAlertConnDialog checks it so the disconnect alert is
     * not raised while the activity is in the background.
     */
    private boolean isResume;
    /**
     * Progress dialog shared by the real upgrade, the timed sequence in showUpgradeDialog and
     * several receiver branches. It is created in onCreate, and the receiver's callbacks run on
     * the main thread, so they cannot fire until onCreate has returned and this field is set.
     */
    private d dialog;
    /**
     * Holds the last scaled progress value computed from an "UPGRADE_PROGRESS" broadcast.
     */
    private int upgradeProgress = 0;
    /**
     * 选择的升级包路径
     */
    private String path;
    private Button btHandSel;
    private FileItemAdapter fileItemAdapter;
    /**
     * 版本比较对话框
     */
    private VersionCompareDialog compareDialog;
    /**
     * 版本信息
     */
    private List<String> versionInfos;
    /**
     * Target versions read from vercfg.xml, in the fixed order softV, DSP, CPLD, Slave DSP,
     * Monitor. A key absent from the XML leaves a null entry in its slot.
     */
    private List<String> targetVInfos;
    /**
     * Reassigned each time a result dialog is built. The click listeners read this field, and
     * since it is assigned before the dialog can be clicked, they always see the current one.
     */
    private c upgradeOkDialog;
    private TextView inverterVersion;
    /**
     * Built once in onCreate; its confirm button calls backToHome.
     */
    private c alertConnDialog;
    /**
     * Obtained from h.b in onCreate. The MSG_GET_ALL_DATA branch dismisses it, and showLoading and
     * closeLoading wrap the XML parse with it.
     */
    private Dialog scanDialog;

    TextView tvType;
    /**
     * Created during field initialisation on the main thread, so it binds to the main looper.
     * Every branch therefore runs on the UI thread, even when the message was sent from the
     * scanning thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_ALL_DATA:
                    // Sent by getList once the whole recursive scan has finished, whether or not
                    // storage was mounted.
                    scanDialog.dismiss();
                    break;
                case MSG_UPDATE_DATA:
                    // One message per matching package found by getFile, so rows appear one by one
                    // while the scan is still running.
                    allDatas.add((b) msg.obj);
                    fileItemAdapter.notifyDataSetChanged();
                    break;
                case UPGRADE_SUCCESS_NOTI:
                    com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "升级成功");
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    // Navigation happens only when o.a().b("upgrade_falg") returns 0; any other
                    // value just leaves the progress dialog dismissed.
                    if (o.a().b("upgrade_falg") == 0) {
                        Intent intent1 = new Intent(mContext, GateActivity.class);
                        // CLEAR_TOP together with SINGLE_TOP reuses an existing GateActivity
                        // instance and finishes the activities above it, rather than stacking a
                        // new copy.
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent1.putExtra("upgrade_flag", 0);
                        startActivity(intent1);

                    }
                    break;
                case MSG_DELETE_FILE:
                    // Posted from the long-press confirmation listener. The file is deleted here
                    // on the main thread, and if deletion fails the list is left untouched.
                    File file = (File) msg.obj;
                    // 删除文件
                    if (!file.delete()) {
                        Toast.makeText(mContext, R.string.del_file_f, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // 更新列表
                    ArrayList<b> datas = new ArrayList<>();
                    // Rows are matched by absolute path, so every row pointing at the deleted file
                    // is dropped. Copying into a new list first avoids removing entries while
                    // iterating over allDatas.
                    for (b data : allDatas) {
                        if (!data.c.getAbsolutePath().equals(file.getAbsolutePath())) {
                            datas.add(data);
                        }
                    }
                    allDatas.clear();
                    allDatas.addAll(datas);
                    fileItemAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 接受模块发来的广播
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Receives broadcasts from ConnectService and the system on the main thread. It maps each
        // action to a change in the progress, result or connection dialogs.
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "COMMON_DISCONNECTED":
                    showAlertConnDialog();
                    break;
                case "upgrade_action":
                    boolean status = intent.getBooleanExtra("upgrade_status", false);
                    // The upgrade is treated as finished whether it succeeded or failed, which
                    // disables the exit prompt in the dialog's key listener.
                    isUpgrade = false;
                    if (status) {
                        showSuccess(intent);
                    } else {
                        // A missing extra yields -1, which falls through to the generic
                        // R.string.upgrade_f text; only 5 and 12 get their own messages.
                        int errorType = intent.getIntExtra("fileupgraderequest", -1);
                        dialog.dismiss();
                        String error = "";
                        com.huawei.fusionhome.solarmate.common.a.a("升级失败:" + errorType);
                        Log.i(TAG,"升级失败:" + errorType);
                        switch (errorType) {
                            case 5:
                                error = getString(R.string.no_upgrade);
                                break;
                            case 12:
                                error = getString(R.string.jihuo_f);
                                break;
                            default:
                                error = getString(R.string.upgrade_f);
                                break;
                        }
                        h.a(context, error);
                    }
                    break;
                case "UPGRADE_PROGRESS":
                    isUpgrade = true;
                    float progress = intent.getFloatExtra("upgrade_progress", 0.0f);
                    // The fraction is scaled to a percentage and capped at 99 by the 0.99 factor,
                    // with the cast truncating. For example, 0.5 gives 49.5 and becomes 49, while
                    // 1.0 gives 99, so this path never shows 100.
                    upgradeProgress = (int) (progress * 100 * 0.99);
                    dialog.a(upgradeProgress);
                    break;
                case "connect_fail_msg_action":
                    // The null and isShowing checks let this branch arrive before or after the
                    // progress dialog is displayed.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(UpgradeForDemo1.this, R.string.new_toast_dis_inverter, Toast.LENGTH_SHORT).show();
                    break;
                case "PARSE_XML":
                    // The "upgrade_status" extra is read here as a String and shown as it is,
                    // unlike the boolean read under the same key for "upgrade_action".
                    String versionM = intent.getStringExtra("upgrade_status");
                    Toast.makeText(UpgradeForDemo1.this, versionM,Toast.LENGTH_SHORT).show();
                    dialog.b();
                    break;
                case "read_upgrade_version":
                    // 获取需要升级的版本信息
                    versionInfos = intent.getStringArrayListExtra("common_read_res");
                    handleVersionInfos();
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // Any network-state change while Wi-Fi is disabled raises the disconnect
                    // alert; a change with Wi-Fi still enabled is ignored.
                    if (!WifiUtils.isWifiEnabled()) {
                        showAlertConnDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets up the list, the dialogs and the receiver. The receiver is registered before
     * reqVersionInfo so that the "read_upgrade_version" reply cannot be missed.
     */
    @SuppressLint({"SetTextI18n", "MissingPermission"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upgrade_for_demo1);
        mContext = this;
        // Labels are ordered to match the positions in the version list returned by the service;
        // handleVersionInfos picks a label by the index of the first failed entry.
        toastVersions = new String[]{getString(R.string.dabao_version), getString(R.string.mian_dsp_version),
                getString(R.string.cpld_version), getString(R.string.child_dsp_vesion)};
        tvType = (TextView) findViewById(R.id.tv_type);

        allDatas = new ArrayList<>();

        g.a(this,
                null, true,
                getResources().getString(R.string.choose_upgrade_package),
                null,
                false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    finish();
                    }
                }, null
        );
        getIntent().getBooleanExtra("is_for_inventer", true);
        // When s.b() is true, a placeholder item with no file is added so the list is not empty
        // before any scan result arrives.
        if (s.b()) {
            allDatas.add(new b());
        }

        // ListView初始化
        lvPackage = (ListView) findViewById(R.id.lv_package_list);
        lvPackage.setOnItemClickListener(this);
        lvPackage.setOnItemLongClickListener(this);
        // Creates the adapter over allDatas itself, not a copy, so later changes only need
        // notifyDataSetChanged.
        fileItemAdapter = new FileItemAdapter();
        fileItemAdapter.setItems(allDatas);
        lvPackage.setAdapter(fileItemAdapter);
        // 广播
        initReceiver();
        scanDialog = h.b(this);
        reqVersionInfo();
        // Built after reqVersionInfo, which is still in time, because broadcast callbacks cannot
        // run before onCreate returns.
        dialog = new d(UpgradeForDemo1.this);
        dialog.a(getString(R.string.battery_upgrading));
        // 用户点击下不会消失
        dialog.setCanceledOnTouchOutside(false);
        // Listens to keys only while isUpgrade is true, asking on key down whether to abandon the
        // upgrade. Returning false leaves the key to the dialog's default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (isUpgrade) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        showExitDialog();
                    }
                }
                return false;
            }
        });

        btHandSel = (Button) findViewById(R.id.bt_hand_select);
        btHandSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // Request code 1 is the value onActivityResult checks to recognise this
                    // picker's result. ActivityNotFoundException is thrown when no app handles
                    // ACTION_GET_CONTENT.
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(mContext, R.string.tip_file_manager,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        inverterVersion = (TextView) findViewById(R.id.tv_inverter_version);
        if (s.b()) {
            inverterVersion.setText("HWV0001U");
        }
        // Created here and shown later by showAlertConnDialog; clicking confirm leaves through
        // backToHome.
        alertConnDialog = h.b(UpgradeForDemo1.this, getString(R.string.disconnect_inv_tips),
                getString(R.string.make_sure), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToHome();
                    }
                });
    }

    /**
     * Both helpers tolerate a null scanDialog and only change its visibility when needed, so
     * repeated calls are harmless.
     */
    private void showLoading() {
        if (scanDialog == null)
            return;
        if (!scanDialog.isShowing()) {
            scanDialog.show();
        }
    }

    private void closeLoading() {
        if (scanDialog == null)
            return;
        if (scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
    }

    /**
     * 回到主界面
     */
    private void backToHome() {
        // Stores FALSE under "allow_reconnect" before stopping ConnectService, and then clears the
        // task back to GateActivity.
        o.a().a("allow_reconnect", Boolean.FALSE);
        stopService(new Intent(this, ConnectService.class));
        Intent intent = new Intent(this, GateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Paired with onPause to keep isResume in step with the foreground state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "进入升级包选择界面");
    }

    /**
     * 请求版本信息
     */
    private void reqVersionInfo() {
        // The reply is expected as a "read_upgrade_version" broadcast, which the receiver passes
        // to handleVersionInfos.
        Intent verIntent = new Intent(this, ConnectService.class);
        verIntent.putExtra("TAG", 1060);
        startService(verIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "离开升级包选择界面");
    }

    /**
     * 注册广播
     */
    private void initReceiver() {
        // Every action the receiver handles is listed here. The permission argument limits
        // delivery to senders that hold that permission, and onDestroy unregisters the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("upgrade_action");
        filter.addAction("UPGRADE_PROGRESS");
        filter.addAction("connect_fail_msg_action");
        filter.addAction("73");
        filter.addAction("PARSE_XML");
        filter.addAction("COMMON_DISCONNECTED");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("read_upgrade_version");
        registerReceiver(receiver, filter, "com.pinnet.solar.permission.BROADCAST", null);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item from the adapter through the AdapterView. It shows a confirmation dialog
        // rather than starting an upgrade immediately.
        b item = (b) parent.getItemAtPosition(position);
        showUpgradeDialog(item);
    }

    private void showSuccess(Intent intent) {
        // The progress dialog is closed before a result dialog takes its place.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Status 0 gets the plain success dialog, which returns to GateActivity. Any other value,
        // including -1 for a missing extra, gets the delayed-success text, and its confirm only
        // closes the dialogs and stays on this screen.
        int upgradeStatus = intent.getIntExtra("status", -1);
        if (upgradeStatus == 0) {
            upgradeOkDialog = h.b(UpgradeForDemo1.this, getString(R.string.upgrade_success),
                    getString(R.string.make_sure), true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "升级成功");
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            Intent intent = new Intent(mContext, GateActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("upgrade_flag", 0);
                            startActivity(intent);
                        }
                    }
            );
            upgradeOkDialog.b();
        } else {
            upgradeOkDialog = h.b(UpgradeForDemo1.this,
                    getString(R.string.delay_upgrade_success), getString(R.string.make_sure), true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "升级成功");
                            // Closes the result dialog through upgradeOkDialog.c() and then
                            // dismisses the progress dialog if it is still visible.
                            upgradeOkDialog.c();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
            );
            upgradeOkDialog.b();
        }
    }

    /**
     * Filled in onCreate before any version reply can arrive.
     */
    public String[] toastVersions;

    /**
     * 处理读取回来的版本信息
     */
    private void handleVersionInfos() {
        // A null list, meaning the broadcast had no "common_read_res" extra, is ignored, so no
        // scan starts.
        if (versionInfos != null) {
            String toastV = "";

            for (int i = 0; i < versionInfos.size(); i++) {
                String vInfo = versionInfos.get(i);
                // Only the first "-1" counts. Its index selects the label, so ["V1", "-1", "-1"]
                // names the main DSP label from index 1. The list must not hold more entries than
                // the four labels.
                if ("-1".equals(vInfo)) {
                    toastV = toastVersions[i];
                    break;
                }
            }
            // 没有读取失败的版本时扫描升级包，否则提示读取失败
            if (TextUtils.isEmpty(toastV)) {
                // Scanning walks the whole external storage tree, so it runs off the main thread;
                // its results come back through mHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getList();
                    }
                }).start();
            } else {
                Toast.makeText(this, toastV + getString(R.string.acquire_f),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showAlertConnDialog() {
        // The alert is raised only if alertConnDialog.d() is false and the activity is in the
        // foreground. An open result dialog is closed first, and the progress value is reset to 0.
        if (alertConnDialog != null && !alertConnDialog.d() && isResume) {
            if (upgradeOkDialog != null && upgradeOkDialog.d()) {
                upgradeOkDialog.c();
            }
            dialog.a(0);
            alertConnDialog.b();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    private void sendCommand(String path) {
        if (path != null && !path.isEmpty()) {
            // Calls SolarApplication.e().a(false) before starting the service; showExitDialog
            // calls a(true) on the same object when the user abandons an upgrade.
            SolarApplication.e().a(false);
            Intent req = new Intent();
            req.putExtra("TAG", 1017);
            req.putExtra("UPGRADE_PACKAGE_PATH", path);
            req.setClass(this, ConnectService.class);
            com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "开始升级");
            startService(req);

        } else {
            Toast.makeText(mContext, R.string.upgrade_file_e, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view,
                                   final int position, long id) {
        // The confirmation text appends the file name taken from the item's c field. Deletion is
        // handed to mHandler as MSG_DELETE_FILE, so the list is rebuilt on the main thread.
        final b fileItem = (b) parent.getItemAtPosition(position);
        h.a(mContext,
                getString(R.string.tip_text),
                getString(R.string.del_upgrade_file) + fileItem.c
                        .getName() + "?", "", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message obtain = Message.obtain();
                        obtain.obj = fileItem.c;
                        obtain.what = MSG_DELETE_FILE;
                        mHandler.sendMessage(obtain);
                    }
                }
        );
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void upgradeIt() {
        // Called by VersionCompareDialog when the user accepts. It closes the comparison, resets
        // and shows the progress dialog, and sets isUpgrade before sending the command, so the key
        // listener guards the dialog from the start.
        if (compareDialog != null) {
            compareDialog.closeIt();
        }
        dialog.a(0);
        dialog.show();
        isUpgrade = true;
        sendCommand(path);
    }

    /**
     * Runs on the worker thread started in handleVersionInfos. If storage is not mounted it
     * returns an empty list, but it still sends MSG_GET_ALL_DATA so the scan dialog is dismissed.
     */
    public List<Map<String, Object>> getList() {
        List<Map<String, Object>> fileList = new ArrayList<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            File sdcard = Environment.getExternalStorageDirectory();

            fileList = getFile(new File(sdcard.getAbsolutePath()));
        }
        mHandler.sendEmptyMessage(MSG_GET_ALL_DATA);
        return fileList;
    }

    /**
     * Recursively lists every non-hidden file below the given directory as a map holding its full
     * path under "text_content". Matching packages are posted to mHandler along the way. A null
     * directory returns null, while an unreadable or empty one returns an empty list.
     */
    public List<Map<String, Object>> getFile(File sdcard) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (sdcard == null) {
            return null;
        }
        File[] allFiles = sdcard.listFiles();
        // listFiles returns null for an unreadable directory or an I/O error, so the null and
        // length checks guard the loop.
        if (sdcard.canRead() && allFiles != null && allFiles.length > 0) {
            File[] files = sdcard.listFiles();
            for (File file : files) {
                if (file.isHidden()) {
                    continue;
                }
                if (file.isDirectory()) {
                    // Recursion needs no depth limit apart from the directory tree itself; each
                    // child is a non-null File, so the null return at the top cannot reach addAll.
                    list.addAll(getFile(file));
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("text_content", file.getParent() + "/" + file.getName());
                    list.add(map);

                    String fileName = file.getName();
                    // Only names that both start with "SUN2000L" and end with "_package.zip"
                    // become list rows. For example, "SUN2000L_x_package.zip" matches, and
                    // "SUN2000L_x.zip" is recorded in the map list only.
                    if (fileName.startsWith("SUN2000L") && fileName.endsWith("_package.zip")) {
                        b data = new b();
                        data.c = file;
                        Message msg = Message.obtain();
                        msg.obj = data;
                        msg.what = MSG_UPDATE_DATA;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Shows allDatas through a ViewHolder so recycled rows skip the findViewById lookups.
     */
    private class FileItemAdapter extends BaseAdapter {

        private ArrayList<b> items;

        public void setItems(ArrayList<b> items) {
            // Keeps the caller's list reference, which here is allDatas itself.
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows instead of throwing.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since rows have no other stable key.
            return position;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its holder attached as the tag only when no recycled view
            // is offered; otherwise the stored holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(UpgradeForDemo1.this).inflate(
                        R.layout.item_upgrade_package, null, false);
                holder.versionView = (TextView) convertView
                        .findViewById(R.id.tv_package_version);
                holder.pathView = (TextView) convertView
                        .findViewById(R.id.tv_package_path);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            b data = items.get(position);
            // When s.b() is true, only the version text is set, and to a fixed value. Otherwise
            // position 0 gets one fixed name and path and every other position gets a second fixed
            // pair; the item's own file is not read here.
            if (s.b()) {
                holder.versionView.setText("VSUN2000L");
            } else {
                if (data != null) {
                    String textV = position == 0 ? "RESU10H_DCDC_UPGRADE_PACK.zip" : "BMS_UPGRADE_PACK.zip";
                    String textP = position == 0 ? "/storage/emulated/0/RESU10H_DCDC_UPGRADE_PACK.zip" : "/storage/emulated/0/BMS_UPGRADE_PACK.zip";
                    holder.versionView.setText(textV);
                    holder.pathView.setText(textP);
                }
            }
            return convertView;
        }

        private class ViewHolder {
            /**
             * 版本号
             */
            public TextView versionView;
            /**
             * 文件路径
             */
            public TextView pathView;
        }
    }

    private void showExitDialog() {
        // Confirming the prompt calls SolarApplication.e().a(true), dismisses the progress dialog
        // and finishes the activity; cancel leaves the upgrade running.
        h.a(UpgradeForDemo1.this, getString(R.string.upgrading), getString(R.string.tip_break_inv_upgrade), getString(R.string.make_sure), getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SolarApplication.e().a(true);
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * 升级确认对话框
     *
     * @param item 升级包数据
     */
    @SuppressLint("ObsoleteSdkInt")
    @SuppressWarnings("deprecation")
    private void showUpgradeDialog(b item) {
        // On confirm, the progress dialog is driven by a timer on a background thread; nothing is
        // sent to ConnectService here.
        h.a(UpgradeForDemo1.this, "", getString(R.string.do_upgrade)
                , getString(R.string.make_sure), getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                // 模拟升级
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 初始化对话框进度为0
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.a(0);
                            }
                        });
                        // 模拟进度变化
                        for (int i = 0; i < 100; i++) {
                            // Each of the 100 steps waits one second, so the sequence takes about
                            // 100 seconds and posts values 0 to 99. An interrupted sleep is only
                            // printed, and the loop keeps going.
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The loop counter is copied into a final local so the posted Runnable
                            // can capture it.
                            final int progress = i;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.a(progress);
                                }
                            });
                        }
                        // Runs after the loop on the main thread. It sets the dialog to 100,
                        // closes it and shows a success dialog whose confirm only closes itself.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.a(100);
                                dialog.dismiss();
                                upgradeOkDialog = h.b(UpgradeForDemo1.this, getString(R.string.upgrade_success),
                                        getString(R.string.make_sure), true, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "升级成功");
                                                upgradeOkDialog.c();
                                            }
                                        }
                                );
                                upgradeOkDialog.b();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * 获取XML中的版本信息
     *
     * @param path 升级包路径
     */
    private void getXmlVersionInfo(final String path) {
        // Reads the target versions from the chosen package and then opens VersionCompareDialog
        // with the current and target lists. The loading dialog wraps the work, with show in
        // onPreExecute and close in onPostExecute, both on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Drops the previous target list, so a parse that yields nothing leaves
                // targetVInfos null when the compare dialog is shown.
                if (targetVInfos != null) {
                    targetVInfos.clear();
                    targetVInfos = null;
                }
                // The working directory sits under f.a() as FusionHome/upgrade/. The package is
                // placed there and vercfg.xml is read from the same directory.
                String upgradeDir = f.a() + File.separator + "FusionHome"
                        + File.separator + "upgrade" + File.separator;
                // A false result from s.h is only logged; the parse still goes ahead.
                boolean isDel = s.h(upgradeDir);
                if (!isDel) {
                    com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "delete upgrade folder failed");
                }
                // 把选中的升级包放到upgrade目录
                u.a(path, upgradeDir);
                // 存储在字典中
                List<com.huawei.fusionhome.solarmate.d.b.a.a> itemList = n.a(upgradeDir
                        + "vercfg.xml").a();
                // A null item list leaves targetVInfos null.
                if (itemList != null) {
                    Map<String, String> dict = new HashMap<String, String>();
                    // The first parsed item is assumed to be the c type and supplies the software
                    // version under "softV". Each b-type item then adds its h() value as a key and
                    // its g() value as the value, so a repeated key keeps the last one.
                    com.huawei.fusionhome.solarmate.d.b.a.c softV = (com.huawei.fusionhome.solarmate.d.b.a.c) itemList
                            .get(0);
                    dict.put("softV", softV.e());
                    for (com.huawei.fusionhome.solarmate.d.b.a.a obj : itemList) {
                        if (obj instanceof com.huawei.fusionhome.solarmate.d.b.a.b) {
                            com.huawei.fusionhome.solarmate.d.b.a.b item = ((com.huawei.fusionhome.solarmate.d.b.a.b) obj);
                            dict.put(item.h(), item.g());
                        }
                    }
                    // The entries are added in a fixed order so their positions match the
                    // current-version list passed to VersionCompareDialog.
                    targetVInfos = new ArrayList<String>(dict.size());
                    targetVInfos.add(dict.get("softV"));
                    targetVInfos.add(dict.get("DSP"));
                    targetVInfos.add(dict.get("CPLD"));
                    targetVInfos.add(dict.get("Slave DSP"));
                    targetVInfos.add(dict.get("Monitor"));
                    dict.clear();
                }

                return null;
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                closeLoading();
                // The compare dialog is created once and reused. The listener is set on first
                // creation, so later calls only refresh its contents.
                if (compareDialog == null) {
                    compareDialog = new VersionCompareDialog(UpgradeForDemo1.this);
                    compareDialog.showIt(versionInfos, targetVInfos);
                    compareDialog.setListener(UpgradeForDemo1.this);
                } else {
                    compareDialog.showIt(versionInfos, targetVInfos);
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored, and request code 1 matches the picker launched from
        // btHandSel.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Uri uri = data.getData();
                b item = new b();
                // s.a turns the content Uri into a file path. When it returns null, a toast is
                // shown and the list stays unchanged.
                String path = s.a(this, uri);
                if (path == null) {
                    Toast.makeText(this, R.string.upgrade_file_f, Toast.LENGTH_SHORT).show();
                    return;
                }
                File file = new File(path);
                // A picked file that passes checkPackage replaces every scanned row, so the list
                // then holds that single package.
                if (checkPackage(file)) {
                    // 手动选择的升级包替换列表中的内容
                    item.c = file;
                    allDatas.clear();
                    allDatas.add(item);
                    fileItemAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 检查所选文件名称和大小是否合理
     *
     * @param file 升级文件
     * @return 是否匹配
     */
    private boolean checkPackage(File file) {
        boolean flag = false;
        // The name must start with "SUN2000L" and end with ".zip". Unlike the scan, no "_package"
        // suffix is required.
        if (file.getName().endsWith(".zip") && file.getName().startsWith("SUN2000L")) {
            if (file.length() == 0) {
                Toast.makeText(this, R.string.empty_file, Toast.LENGTH_SHORT).show();
            } else if (file.length() > 2048 * 1024) {
                Toast.makeText(this, R.string.file_size_not_range, Toast.LENGTH_SHORT).show();
            } else {
                flag = true;
            }
        } else {
            Toast.makeText(this, R.string.not_inv_upgrade_file, Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call made in onCreate through initReceiver.
        unregisterReceiver(receiver);
    }

}

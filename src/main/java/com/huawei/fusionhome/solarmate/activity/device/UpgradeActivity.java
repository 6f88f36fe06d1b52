/*
 * Shows the firmware versions of the inverter and its attached battery, optimizer, PLC and backup
 * units, and decides which upgrade rows are visible. On each resume it registers a broadcast
 * receiver and starts a chain of steps. First it checks whether an optimizer search is running.
 * Then it reads the optimizer count, the child-equipment state bits and an operating status, each
 * read started from the previous reply's handler, and finally sends a version query. Requests go
 * to ConnectService through startService and answers arrive as broadcasts. The receiver stores
 * them in fields that later handlers and showOffWithVersion read, so the chain order matters.
 * Tapping a row opens UpgradeForDemo or UpgradeDeviceActivity with the displayed version, unless
 * an optimizer search is running.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.CNDataUtils;
import com.huawei.fusionhome.solarmate.activity.device.upgrade.UpgradeDeviceActivity;
import com.huawei.fusionhome.solarmate.activity.view.PopuwindowHelper;
import com.huawei.fusionhome.solarmate.protocol.response.ResponseBytes;
import com.huawei.fusionhome.solarmate.protocol.response.ReadResponse;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.model.UpgradeFileInfo;
import com.huawei.fusionhome.solarmate.model.RegisterReadRequest;
import com.huawei.fusionhome.solarmate.model.RegisterReadTask.RegisterDataListener;
import com.huawei.fusionhome.solarmate.model.RegisterData;
import com.huawei.fusionhome.solarmate.log.util.AppLogger;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.OptimizerSearchChecker;
import com.huawei.fusionhome.solarmate.utils.ModbusBatchReader;
import com.huawei.fusionhome.solarmate.utils.AppUtils;
import com.huawei.fusionhome.solarmate.utils.DialogHelper;
import com.huawei.fusionhome.solarmate.utils.ResourceSelector;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 版本升级界面
 */
public class UpgradeActivity extends MateBaseActivity implements View.OnClickListener,
        PopuwindowHelper.OnUpgradeListener {
    public static final String TAG = UpgradeActivity.class.getSimpleName();
    private TextView inverterVersion;
    private RelativeLayout inverterUpgrade;
    private RelativeLayout yhqUpgrade;
    private RelativeLayout plcUpgrade;
    private PopuwindowHelper popuwindowHelper;
    /**
     * Starts as the inverter row id and is not reassigned anywhere in this class, so
     * versionCompare always takes its inverter branch.
     */
    private int type = R.id.upgrade_inverter;
    private TextView mDcVersionDetail;
    private TextView mBmsVersionDetail;
    private TextView mPlcVersionDetail;
    private TextView mOptimizerVersionDetail;
    /**
     * Optimizer count from the action "237" reply, read as an unsigned short. It stays 0 when the
     * reply fails or has fewer than 10 bytes, and 0 keeps the optimizer rows hidden.
     */
    private int mOptimizeNumber;
    /**
     * Bits 2, 5 and 6 of the child-equipment state word from the action "175" reply, each 0 or 1.
     * A failed read leaves the previous values in place.
     */
    private int mPlcChildEquipment2 = 0;
    private int mPlcChildEquipment5 = 0;
    private int mBackupChildEquipment6 = 0;
    /**
     * Value from the action "243" reply. A nonzero value together with bit 2 set makes
     * showOffWithVersion show the optimizer section.
     */
    private int mDCPLCStatus;
    /**
     * Raw mask from the action "156" reply. Bit 9 or bit 10 triggers the TAG 1101 service request.
     */
    private int specialMask2;
    private RelativeLayout mRBackupUpgrade;
    private LinearLayout mLBackupUpgradeInfo;
    private TextView mBackupVersionDetail;
    private TextView mTvBackupUpgrade;

    /**
     * Dispatches every reply by its action string. The first three checks are separate ifs; the
     * rest form one else-if chain starting at "1102", so one intent can match at most one chain
     * entry.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or an empty action is ignored, since there is nothing to match
            // against.
            if (intent == null) {
                return;
            }
            String str = intent.getAction();
            if (TextUtils.isEmpty(str)) {
                return;
            }
            // When CNDataUtils finds the CN entries, the battery row is decided by the power mask
            // in showBatteryUpgrade; otherwise the battery title and row are hidden outright.
            if (str.equals("READ_MODEL_CONFIG_CN_DB")) {
                String[] cn = intent.getStringArrayExtra("read_cn");
                if (CNDataUtils.isCNExists(cn)) {
                    showBatteryUpgrade();
                } else {
                    findViewById(R.id.title_yhq).setVisibility(View.GONE);
                    findViewById(R.id.upgrade_yhq).setVisibility(View.GONE);
                }
            }
            if (str.equals("156")) {
                ReadResponse response = (ReadResponse) intent
                        .getSerializableExtra("RESPONSE");
                if (response != null && response.isSuccess()) {
                    // The payload is taken from byte 9 to the end. For example, a 13-byte reply
                    // yields a 4-byte slice, which bytesToInt turns into the mask.
                    byte[] mask = Arrays.copyOfRange(response.getData(),
                            9, response.getData().length);
                    AppLogger.debug(TAG, "read special mask 2 " + ByteUtils.bytesToHex(mask));
                    specialMask2 = ByteUtils.bytesToInt(mask);
                    // Math.pow(2, 9) is 512 and Math.pow(2, 10) is 1024. A mask of 512 starts the
                    // TAG 1101 request, while a mask of 256 only logs the value.
                    if ((specialMask2 & (int) Math.pow(2, 9)) > 0
                            || (specialMask2 & (int) Math.pow(2, 10)) > 0) {
                        Intent intentRead = new Intent(UpgradeActivity.this,
                                ConnectService.class);
                        intentRead.putExtra("TAG", 1101);
                        AppLogger.info(TAG, "读取关断盒相关");
                        startService(intentRead);
                    } else {
                        AppLogger.info(TAG, "specialMask2:" + specialMask2);
                    }
                } else {
                    AppLogger.debug(TAG, "read special mask 2 is err!");
                }
            }
            // Status text pushed by the upgrade flow is shown as a toast; an empty or missing text
            // shows nothing.
            if ("upgrade_action".equals(str)) {
                String satus = intent.getStringExtra("upgrade_status");
                if (!TextUtils.isEmpty(satus)) {
                    Toast.makeText(UpgradeActivity.this, satus, Toast.LENGTH_SHORT).show();
                }
            }
            if (str.equals("1102")) {
                // A missing extra defaults to -10. Any value other than 1 hides both the optimizer
                // and the PLC rows.
                int state = intent.getIntExtra("11020", -10);
                if (state != 1) {
                    findViewById(R.id.upgrade_optimizer).setVisibility(View.GONE);
                    findViewById(R.id.title_optimizer).setVisibility(View.GONE);
                    findViewById(R.id.upgrade_plc).setVisibility(View.GONE);
                    findViewById(R.id.title_plc).setVisibility(View.GONE);
                }
                if (state == 1) {
                    // 优化器显示隐藏逻辑
                    if (mOptimizeNumber > 0) {
                        findViewById(R.id.upgrade_optimizer).setVisibility(View.VISIBLE);
                        findViewById(R.id.title_optimizer).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.title_optimizer).setVisibility(View.GONE);
                        findViewById(R.id.upgrade_optimizer).setVisibility(View.GONE);
                    }
                    // PLC升级显示隐藏逻辑

                    findViewById(R.id.upgrade_plc).setVisibility(View.VISIBLE);
                    findViewById(R.id.title_plc).setVisibility(View.VISIBLE);
                }
            } else if (str.equals(String.valueOf(73))) {
                ResponseBytes response = (ResponseBytes) intent
                        .getSerializableExtra("RESPONSE");
                // The TAG 1060 request is sent before the reply is examined, so it goes out even
                // when the reply is invalid or missing.
                reqVersionInfo();
                if (response != null && response.isValid()) {
                    byte[] bytes = response.getBytes();
                    if (bytes != null) {
                        try {
                            String versionNum = new String(bytes, "ascii");
                            String string = "";
                            if (versionNum.indexOf("B") != -1) {
                                string = versionNum.split("B")[0];
                            }
                        } catch (Exception e) {
                            AppLogger.debug(TAG, "BroadcastReceiver", e);
                        }
                    }
                }
            } else if (str.equals(String.valueOf(104))) {
                // Each extra goes to one view: ReadUpgradeInfo0 to DC, ReadUpgradeInfo1 to BMS,
                // ReadUpgradeInfo2 to optimizer and ReadUpgradeInfo3 to PLC. ReadUpgradeInfo is
                // only logged and passed to showOffWithVersion.
                final String devVersion = intent.getStringExtra("ReadUpgradeInfo");
                String mDcVersion0 = intent
                        .getStringExtra("ReadUpgradeInfo0");
                // Only strings longer than three characters are converted. String.replace swaps
                // every occurrence of that three-character text, not only the leading one. If the
                // conversion throws, the error is logged and the unconverted string is kept.
                if (mDcVersion0 != null && mDcVersion0.length() > 3) {
                    try {
                        String preDcVersion = mDcVersion0
                                .substring(0, 3);
                        mDcVersion0 = mDcVersion0.replace(
                                preDcVersion,
                                AppUtils.convertVersionPrefix(preDcVersion));
                    } catch (Exception e) {
                        AppLogger.error(TAG, "储能DCDC版本号类型转换异常。。。msg = " + e.getMessage(), e);
                    }
                }
                String mBmsVersion = intent
                        .getStringExtra("ReadUpgradeInfo1");
                final String mOptimizerVersion = intent.getStringExtra("ReadUpgradeInfo2");
                String mPlcVersion = intent.getStringExtra("ReadUpgradeInfo3");

                // While a search is running nothing is written here, so the search tip placed by
                // readOptProgress stays on screen.
                if (!TextUtils.isEmpty(mOptimizerVersion)) {
                    if (!mIsOptSearching) {
                        // This exact string makes the row red and clickable, opening
                        // OptimizerVersionActivity. Any other value is shown as is in the normal
                        // dark color, which also undoes the gray set by updateUpGradeLayoutStatus.
                        if (mOptimizerVersion.equals("VersionCodeUnLike")) {
                            mOptimizerVersionDetail
                                    .setText(R.string.optimizer_versioncode_unlike);
                            mOptimizerVersionDetail.setTextColor(getResources().getColor(R.color.red));
                            mOptimizerVersionDetail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(UpgradeActivity.this, OptimizerVersionActivity.class);
                                    UpgradeActivity.this.startActivity(intent);
                                }
                            });
                        } else {
                            mOptimizerVersionDetail.setText(mOptimizerVersion);
                            mOptimizerVersionDetail.setTextColor(Color.parseColor("#222222"));
                        }
                    }
                }

                // Empty strings leave the current text untouched, so a partial reply does not
                // blank a version that is already shown.
                if (!TextUtils.isEmpty(mPlcVersion)) {
                    mPlcVersionDetail.setText(mPlcVersion);
                }
                if (!TextUtils.isEmpty(mDcVersion0)) {
                    mDcVersionDetail.setText(mDcVersion0);
                }
                if (!TextUtils.isEmpty(mBmsVersion)) {
                    mBmsVersionDetail.setText(mBmsVersion);
                }
                Log.i(TAG, "get version :" + devVersion);
                // showOffWithVersion uses the fields filled by the "237", "175" and "243"
                // handlers. Only after it returns does initCNData send TAG 1088. An exception in
                // either call is logged and swallowed.
                try {
                    showOffWithVersion(devVersion);
                    initCNData();
                } catch (Exception e) {
                    AppLogger.error(TAG, " msg = " + e.getMessage(), e);
                }
            } else if (str.equals(String.valueOf("read_upgrade_version"))) {
                List<String> reslut = intent.getStringArrayListExtra("common_read_res");
                // Only the first element of the result list is used as the version.
                String versionNum = reslut.get(0);
                AppLogger.debug(TAG, "versionNum = " + versionNum);
                String startStr = ResourceSelector.getVersionPrefix();
                AppLogger.debug(TAG, "startStr = " + startStr);
                // The version is cut at the first "b", checked before "B". For example, "1.2.3b07"
                // becomes the prefix plus "1.2.3". A string without either letter that contains
                // "-1" clears the field; anything else is shown whole after the prefix.
                if (versionNum.indexOf("b") != -1) {
                    inverterVersion.setText(startStr + versionNum.split("b")[0]);
                } else if (versionNum.indexOf("B") != -1) {
                    inverterVersion.setText(startStr + versionNum.split("B")[0]);
                } else if (versionNum.contains("-1")) {
                    inverterVersion.setText("");
                } else {
                    inverterVersion.setText(startStr + versionNum);
                }
                // Closes the progress dialog opened in onResume; no other handler closes it.
                closeProgressDialog();
            } else if (str.equals(String.valueOf(237))) {
                ReadResponse response = (ReadResponse) intent
                        .getSerializableExtra("RESPONSE");
                if (response != null && response.isSuccess()) {
                    byte[] bytes = response.getData();
                    // At least one byte must follow offset 9. The slice from 9 to the end is read
                    // as an unsigned short, so the count ranges from 0 to 65535.
                    if (bytes.length >= 10) {
                        byte[] mTemp = Arrays.copyOfRange(bytes,
                                9, bytes.length);
                        mOptimizeNumber = ByteUtils.bytesToUShort(mTemp);
                        AppLogger.debug(TAG, "Optimize number:" + mOptimizeNumber);
                    }
                }
                // The next read runs whether or not this one succeeded, so the chain always
                // reaches the version query.
                readChildEquipmentState();
            } else if (str.equals(String.valueOf(175))) {
                ReadResponse response = (ReadResponse) intent
                        .getSerializableExtra("RESPONSE");
                if (response != null && response.isSuccess()) {
                    byte[] temp = Arrays.copyOfRange(response.getData(),
                            9, response.getData().length);
                    AppLogger.debug(TAG, "READ_CHILD_EQUIPMENT_STATE " + ByteUtils.bytesToHex(temp));
                    // Example: childState 36 (binary 100100) gives bit 2 = 1, bit 5 = 1 and bit 6
                    // = 0. That shows the PLC section with the PLC title and hides the backup
                    // section.
                    int childState = ByteUtils.bytesToInt(temp);
                    AppLogger.debug(TAG, "READ_CHILD_EQUIPMENT_STATE childState = " + childState);
                    mPlcChildEquipment2 = (childState >> 2) & 1;
                    AppLogger.debug(TAG, "READ_CHILD_EQUIPMENT_STATE mPlcChildEquipment2 = " + mPlcChildEquipment2);
                    mPlcChildEquipment5 = (childState >> 5) & 1;
                    AppLogger.debug(TAG, "READ_CHILD_EQUIPMENT_STATE mPlcChildEquipment5 = " + mPlcChildEquipment5);
                    mBackupChildEquipment6 = (childState >> 6) & 1;
                    AppLogger.debug(TAG, "READ_CHILD_EQUIPMENT_STATE mBackupChildEquipment6 = " + mBackupChildEquipment6);
                } else {
                    AppLogger.debug(TAG, "READ_CHILD_EQUIPMENT_STATE is err!");
                }
                // Continues the chain regardless of success, as the previous handler does.
                readOperatingStatus();
            } else if (str.equals(String.valueOf(243))) {
                ReadResponse response = (ReadResponse) intent
                        .getSerializableExtra("RESPONSE");
                if (response != null && response.isSuccess()) {
                    byte[] temp = Arrays.copyOfRange(response.getData(),
                            9, response.getData().length);
                    // Read as a signed short. Only zero versus nonzero matters to
                    // showOffWithVersion.
                    mDCPLCStatus = ByteUtils.bytesToShort(temp);
                    AppLogger.debug(TAG, "TAG_READ_OPERATING_STATUS mDCPLCStatus = " + mDCPLCStatus);
                } else {
                    AppLogger.debug(TAG, "TAG_READ_OPERATING_STATUS is err!");
                }
                // Last register step; the version query's reply arrives as action "104" and drives
                // the visibility decisions.
                queryVersion();
            }
        }
    };
    private TextView tvInverterUpgrade;
    private TextView tvBatteryUpgrade;
    private TextView tvOptimizerUpgrade;
    private TextView tvPlcUpgrade;
    private boolean mIsOptSearching = false; // 是否处于升级搜索优化器中

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title bar's back action finishes the activity. The popup helper is given this
        // activity as its listener so upgrade and versionCompare are called here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_new);
        AppConfig.setCurrentPage(TAG);
        DialogHelper.initTitleBar(this,
                null, true, getResources().getString(R.string.device_upgrade),
                null, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }, null);
        initView();
        popuwindowHelper = new PopuwindowHelper(this);
        popuwindowHelper.setUpgraeLister(this);
    }

    /**
     * Builds the same TAG 2 register-read request as the three dedicated read methods. The value
     * extra carries the same number as the action string whose handler consumes the reply.
     */
    private void readRegister(int offset, int size, int value) {
        Intent registerIntent = new Intent(this, ConnectService.class);
        registerIntent.putExtra("TAG", 2);
        registerIntent.putExtra("REGISTER_NUM", size);
        registerIntent.putExtra("ADDR_OFFSET", offset);
        registerIntent.putExtra("value", value);
        AppLogger.info(TAG, "查询延迟激活状态");
        startService(registerIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means replies that arrive while the screen
        // is paused are dropped. Each resume restarts the whole chain through readOptProgress.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("upgrade_action");
        intentFilter.addAction(String.valueOf(104));
        intentFilter.addAction(String.valueOf(73));
        intentFilter.addAction("read_upgrade_version");
        intentFilter.addAction(String.valueOf(1102));
        intentFilter.addAction("READ_MODEL_CONFIG_CN_DB");
        intentFilter.addAction("156");
        intentFilter.addAction("229");
        intentFilter.addAction("237");
        intentFilter.addAction("175");
        intentFilter.addAction("243");
        // The broadcast permission limits which senders can reach this receiver.
        registerReceiver(receiver, intentFilter, AppConfig.BROADCAST_PERMISSION, null);
        AppLogger.info(TAG, "进入升级：版本查看界面");
        // Stays open until the "read_upgrade_version" reply arrives.
        showProgressDialog();
        readOptProgress();
    }

    private void readBackupVersionNumber() {
        AppLogger.debug(TAG, "readBackupVersionNumber");
        // One batch request of 15 registers starting at 37638. The listener looks the result up
        // under that same start address.
        ArrayList<RegisterReadRequest> register = new ArrayList<>();
        register.add(new RegisterReadRequest(37638, 15));
        ModbusBatchReader.readRegisters(register, new RegisterDataListener() {
            @Override
            public void onRegistersRead(AbstractMap<Integer, RegisterData> map) {
                RegisterData data = map.get(37638);
                // Status 1 is treated as success. The raw bytes are decoded with the platform
                // default charset, and trim strips surrounding characters up to space, including
                // NUL padding.
                if (data != null && data.getStatus() == 1) {

                    String result = new String(data.getRawData(), Charset.
                            defaultCharset()).trim();
                    AppLogger.verbose(TAG, "Backup SoftwareVersion:" + result);
                    mBackupVersionDetail.setText(result);
                } else {
                    AppLogger.debug(TAG, "Init isChildDevice backup Exist Data failed!");
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        AppLogger.info(TAG, "离开升级：版本查看界面");
    }

    /**
     * TAG 1033 version request, sent only from the "243" handler at the end of the register chain.
     */
    private void queryVersion() {
        Intent regIntent = new Intent(this,
                ConnectService.class);
        regIntent.putExtra("TAG",
                1033);
        AppLogger.info(TAG, "查询版本");
        startService(regIntent);
    }

    private void initView() {
        inverterVersion = (TextView) findViewById(R.id.tv_inverter_version);
        inverterUpgrade = (RelativeLayout) findViewById(R.id.upgrade_inverter);
        yhqUpgrade = (RelativeLayout) findViewById(R.id.upgrade_yhq);
        plcUpgrade = (RelativeLayout) findViewById(R.id.upgrade_plc);
        mDcVersionDetail = (TextView) findViewById(R.id.dc_version_detail);
        mBmsVersionDetail = (TextView) findViewById(R.id.bms_version_detail);
        mPlcVersionDetail = (TextView) findViewById(R.id.plc_version_detail);
        mOptimizerVersionDetail = (TextView) findViewById(R.id.optimizer_version_detail);
        // DC and BMS texts start empty, so onClick passes empty strings until a "104" reply fills
        // them.
        mDcVersionDetail.setText("");
        mBmsVersionDetail.setText("");
        findViewById(R.id.upgrade_optimizer).setOnClickListener(this);
        inverterUpgrade.setOnClickListener(this);
        yhqUpgrade.setOnClickListener(this);
        plcUpgrade.setOnClickListener(this);

        // In demo mode the inverter version gets a fixed text. A later "read_upgrade_version"
        // reply can still overwrite it.
        if (AppUtils.isDemoMode()) {
            inverterVersion.setText("HWV0001U");
        }

        tvInverterUpgrade = (TextView) findViewById(R.id.tv_inverter_upgrade);
        tvBatteryUpgrade = (TextView) findViewById(R.id.tv_battery_upgrade);
        tvOptimizerUpgrade = (TextView) findViewById(R.id.tv_optimizer_upgrade);
        tvPlcUpgrade = (TextView) findViewById(R.id.tv_plc_upgrade);
        mBackupVersionDetail = (TextView) findViewById(R.id.backup_version_detail);
        mLBackupUpgradeInfo = (LinearLayout) findViewById(R.id.ll_backup_show);

        mRBackupUpgrade = (RelativeLayout) findViewById(R.id.upgrade_backup);
        mTvBackupUpgrade = (TextView) findViewById(R.id.tv_backup_upgrade);

        mRBackupUpgrade.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // 搜索优化器期间升级不可用，只做toast提示
        if (mIsOptSearching) {
            AppLogger.info(TAG, "onClick mIsOptSearching return");
            Toast.makeText(context, context.getString(R.string.fh_opt_search_upgrade_tip), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Built before the branches but started only for the inverter row, together with the
        // inverter version text currently shown.
        Intent i = new Intent(this, UpgradeForDemo.class);
        if (id == R.id.upgrade_inverter) {
            i.putExtra("is_for_inventer", true);
            i.putExtra("VERSION", inverterVersion.getText().toString());
            startActivity(i);
        } else if (id == R.id.upgrade_yhq) {
            Intent i2 = new Intent(this,
                    UpgradeDeviceActivity.class);
            AppLogger.debug(TAG, "create in cn!");
            i2.putExtra("UpgradeDeviceActivitydc", mDcVersionDetail.getText().toString());
            i2.putExtra("UpgradeDeviceActivitybms", mBmsVersionDetail.getText().toString());
            i2.putExtra("UpgradeDeviceActivity",
                    4);
            startActivity(i2);
        } else if (id == R.id.upgrade_optimizer) {
            Intent i2 = new Intent(this,
                    UpgradeDeviceActivity.class);
            AppLogger.debug(TAG, "create in yhq!");
            i2.putExtra("UpgradeDeviceActivity0", mOptimizerVersionDetail.getText().toString());
            i2.putExtra("UpgradeDeviceActivity",
                    2);
            startActivity(i2);
        } else if (id == R.id.upgrade_plc) {
            Intent i2 = new Intent(this,
                    UpgradeDeviceActivity.class);
            AppLogger.debug(TAG, "create in plc!");
            i2.putExtra("UpgradeDeviceActivity0", mPlcVersionDetail.getText().toString());
            i2.putExtra("UpgradeDeviceActivity",
                    5);
            startActivity(i2);
        } else if (id == R.id.upgrade_backup) {
            Intent i2 = new Intent(this,
                    UpgradeDeviceActivity.class);
            AppLogger.debug(TAG, "create in backup!");
            i2.putExtra("UpgradeDeviceActivity0", mBackupVersionDetail.getText().toString());
            i2.putExtra("UpgradeDeviceActivity",
                    6);
            startActivity(i2);
        }
    }

    /**
     * Builds five identical entries with state 1 to fill the popup list.
     */
    private List<UpgradeFileInfo> fillDemoData() {
        List<UpgradeFileInfo> datas = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            UpgradeFileInfo info = new UpgradeFileInfo();
            info.state = 1;
            info.fileName = "config.txt";
            info.fileSize = "785 byte";
            datas.add(info);
        }
        return datas;
    }

    /**
     * The popup's upgrade callback is accepted but does nothing on this screen.
     */
    @Override
    public void upgrade() {
    }

    /**
     * Both branches show the same demo list anchored to the window's decor view; only the branch
     * for the current type runs.
     */
    @Override
    public void versionCompare() {
        if (type == R.id.upgrade_inverter) {
            popuwindowHelper.initListView(2, fillDemoData());
            popuwindowHelper.showWindow(getWindow().getDecorView());
        }
        if (type == R.id.upgrade_yhq) {
            popuwindowHelper.initListView(2, fillDemoData());
            popuwindowHelper.showWindow(getWindow().getDecorView());
        }
    }

    /**
     * Hides the right-hand text and sets the title. With no arrow listener, the arrow simply
     * finishes this activity.
     */
    public void initTitle(Activity activity, String titleStr, View.OnClickListener textListener,
                          View.OnClickListener arrowListener) {
        ImageView arrowImg = (ImageView) activity.findViewById(R.id.iv_arrow);
        TextView textView = (TextView) activity.findViewById(R.id.center_text);
        TextView rightTextView = (TextView) activity.findViewById(R.id.right_text);
        rightTextView.setVisibility(View.GONE);
        if (arrowListener == null) {
            arrowImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpgradeActivity.this.finish();
                }
            });
        } else {
            arrowImg.setOnClickListener(arrowListener);
        }
        textView.setText(titleStr);
        rightTextView.setOnClickListener(textListener);
    }

    /**
     * Sent in reply to action "73" as the next version request.
     */
    private void reqVersionInfo() {
        Intent i = new Intent(this, ConnectService.class);
        i.putExtra("TAG", 1060);
        startService(i);
    }

    /**
     * The battery row needs bit 3 of the power mask. If that bit is set, the row is still hidden
     * when any one of the four AppConfig battery checks returns true.
     */
    private void showBatteryUpgrade() {
        AppLogger.debug(TAG, "powerMast Battery  powermask :"
                + DevMaintenanceActivity.powerMast);
        AppLogger.debug(TAG, "GlobalConstants.powerMast = "
                + AppConfig.getPowerMask());
        // 1 << 3 is 8. For example, a mask of 12 (binary 1100) passes on to the four checks, while
        // a mask of 4 hides the row.
        if ((AppConfig.getPowerMask() & (1 << 3)) <= 0) {
            findViewById(R.id.title_yhq).setVisibility(View.GONE);
            findViewById(R.id.upgrade_yhq).setVisibility(View.GONE);
        } else {
            if (AppConfig.isBatteryUpgradeBlocked("")
                    || AppConfig.isBatteryUpgradeRestricted("")
                    || AppConfig.isBatteryUpgradeDisabled("")
                    || AppConfig.isBatteryUpgradeExcluded("")) {
                findViewById(R.id.title_yhq).setVisibility(View.GONE);
                findViewById(R.id.upgrade_yhq).setVisibility(View.GONE);
            } else {
                findViewById(R.id.title_yhq).setVisibility(View.VISIBLE);
                findViewById(R.id.upgrade_yhq).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The version argument is not used for the decision; visibility comes only from the fields set
     * earlier in the chain. If this runs before those replies arrive, the defaults of 0 hide every
     * section.
     */
    public void showOffWithVersion(String version) {
        // 根据子设备状态和优化器数量控制各升级项的显示
        if ((mPlcChildEquipment2 == 1 && mDCPLCStatus != 0)
                || (mPlcChildEquipment5 == 1 && mOptimizeNumber > 0)) {
            findViewById(R.id.ll_optimizer_show).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_optimizer_show).setVisibility(View.GONE);
        }
        if (mPlcChildEquipment2 == 1 || mPlcChildEquipment5 == 1) {
            findViewById(R.id.ll_plc_show).setVisibility(View.VISIBLE);
            TextView tvPlcTitle = (TextView) findViewById(R.id.lable_plc_titile);
            // Bit 5 takes priority for the title. Bit 2 alone gets the safety-box title.
            if (mPlcChildEquipment5 == 1) {
                tvPlcTitle.setText(context.getString(R.string.plc_upgrade));
            } else {
                tvPlcTitle.setText(context.getString(R.string.safety_box_upgrade));
            }
        } else {
            findViewById(R.id.ll_plc_show).setVisibility(View.GONE);
        }
        // The backup version is read only when the backup row is shown, so no register read is
        // made for absent hardware.
        if (mBackupChildEquipment6 > 0) {
            mLBackupUpgradeInfo.setVisibility(View.VISIBLE);
            readBackupVersionNumber();
        } else {
            mLBackupUpgradeInfo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * TAG 1088 request, sent after the "104" handler has updated the visibility of the rows.
     */
    private void initCNData() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1088);
        AppLogger.info(TAG, "发送读取电表相关信息");
        startService(intent);
    }

    /**
     * Reads one register at 37200 with value 237, so its reply lands in the "237" handler that
     * continues the chain.
     */
    private void readOpmtizerNumber() {
        AppLogger.info(TAG, "readOpmtizerNumber");
        Intent intentread = new Intent(this,
                ConnectService.class);
        intentread.putExtra("TAG",
                2);
        intentread.putExtra("value", 237);
        intentread.putExtra(
                "ADDR_OFFSET",
                37200);
        intentread.putExtra("REGISTER_NUM", 1);
        startService(intentread);
    }

    /**
     * Two registers give the 32-bit word decoded by bytesToInt in the "175" handler.
     */
    private void readChildEquipmentState() {
        AppLogger.info(TAG, "readChildEquipmentState");
        Intent intentread = new Intent(this, ConnectService.class);
        intentread.putExtra("TAG", 2);
        intentread.putExtra("REGISTER_NUM", 2);
        intentread.putExtra(
                "ADDR_OFFSET",
                30209);
        intentread.putExtra("value",
                175);
        startService(intentread);
    }

    /**
     * One register at 37254 with value 243; its handler ends the chain with queryVersion.
     */
    private void readOperatingStatus() {
        AppLogger.info(TAG, "readOperatingStatus");
        Intent intentread = new Intent(this,
                ConnectService.class);
        intentread.putExtra("TAG",
                2);
        intentread.putExtra("REGISTER_NUM", 1);
        intentread.putExtra(
                "ADDR_OFFSET",
                37254);
        intentread.putExtra("value",
                243);
        startService(intentread);
    }

    /**
     * Entry point of the chain started by onResume. The search state decides whether the rows are
     * usable, and in both cases the optimizer count read follows.
     */
    public void readOptProgress() {
        AppLogger.info(TAG, "readOptProgress");
        OptimizerSearchChecker.checkOptSearching(new OptimizerSearchChecker.OptimizerSearchListener() {
            @Override
            public void onSearchState(boolean isSearching) {
                // The flag is cleared first, so a finished search re-enables the rows on the next
                // resume.
                mIsOptSearching = false;
                if (isSearching) {
                    updateUpGradeLayoutStatus(false);
                    mIsOptSearching = true;
                    // Replaces the optimizer version with a search tip; the "104" handler leaves
                    // it there while the flag stays set.
                    mOptimizerVersionDetail.setText(context.getString(R.string.fh_opt_search_opt_upgrade_tip));
                    Toast.makeText(context, context.getString(R.string.fh_opt_search_upgrade_tip),
                            Toast.LENGTH_SHORT).show();
                } else {
                    updateUpGradeLayoutStatus(true);
                }
                readOpmtizerNumber();
            }
        });
    }

    /**
     * 根据设备当前是否在搜索优化器中，更新升级界面全部升级按钮的颜色
     *
     * @param isClickAble 升级按钮是否可用
     */
    private void updateUpGradeLayoutStatus(boolean isClickAble) {
        // Recolors the five upgrade labels: red when usable and gray when not. Only the disabled
        // branch touches the optimizer version text; a normal version from the "104" handler sets
        // its color back.
        AppLogger.info(TAG, "updateUpGradeLayoutStatus click :" + isClickAble);
        if (isClickAble) {
            tvInverterUpgrade.setTextColor(getResources().getColor(R.color.red));
            tvBatteryUpgrade.setTextColor(getResources().getColor(R.color.red));
            tvOptimizerUpgrade.setTextColor(getResources().getColor(R.color.red));
            tvPlcUpgrade.setTextColor(getResources().getColor(R.color.red));
            mTvBackupUpgrade.setTextColor(getResources().getColor(R.color.red));
        } else {
            tvInverterUpgrade.setTextColor(getResources().getColor(R.color.color_gray));
            tvBatteryUpgrade.setTextColor(getResources().getColor(R.color.color_gray));
            tvOptimizerUpgrade.setTextColor(getResources().getColor(R.color.color_gray));
            tvPlcUpgrade.setTextColor(getResources().getColor(R.color.color_gray));
            mOptimizerVersionDetail.setTextColor(getResources().getColor(R.color.color_gray));
            mTvBackupUpgrade.setTextColor(getResources().getColor(R.color.color_gray));
        }
    }
}

/*
 * Hosts one meter settings fragment and drives the add-and-check workflow for it. initFragment
 * picks a CNSettingsFragment or DBSettingsFragment from the launch intent and sets addr to 37000
 * or 37100; the submit button forwards its clicks to that fragment. Requests go to ConnectService,
 * and replies come back through mLocalReceiver, keyed by numeric action strings. After a write
 * succeeds, readDbRunable or readCnRunable is posted on readCnHandler to poll one or five seconds
 * later, with count and cnCount limiting the retries. Message 2 on readCnHandler closes the
 * screen; onDestroy removes pending runnables and unregisters the receiver.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ModelSettingsActivity extends MateBaseActivity implements View.OnClickListener {
    public static final String TAG = "ModelSettingsActivity";

    /**
     * Submit button in the layout. initFragment sets its text to delete or add, and onClick
     * forwards its clicks to mTargetFragme.
     */
    private TextView mTvRightTitle;
    /**
     * The hosted fragment. Every receiver branch except "1", "223" and "76"/"77" casts it to
     * DBSettingsFragment, so those branches assume the DB fragment was chosen in initFragment.
     */
    private Fragment mTargetFragme;
    /**
     * Set only by addDeviceDBAndCN when addr is 37100, and cleared once a type-check outcome is
     * handled. While it is true, a failed check shows the add-failure dialog, which restores the
     * meter type.
     */
    private boolean isAddDev = false;
    /**
     * Created on first use by showProgressDialogCancle and reused afterwards, so the message from
     * the first call stays for later calls.
     */
    private Dialog progressDBDialog;
    /**
     * The error dialog currently on screen. Each dismiss handler nulls it, and otherDialogShowing
     * reads it to keep the progress dialog from covering it.
     */
    private AlertDialogBuilder tipDialog;
    /**
     * Set just before clearDbType so that the next successful "153" or "154" reply is swallowed
     * once, and then reset.
     */
    private boolean isClearFlag = false;
    /**
     * Routes each local broadcast by its action string. The action strings registered in
     * initReceiver are the only ones that reach it.
     */
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger2.info(TAG, "onReceive: action:" + action);
            switch (action) {
                case "1":
                    // Reply to the register read started by readCnStatus. If it cannot be
                    // resolved, the screen shows a breakdown toast and closes instead of retrying.
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (isResponseResolveFail(response)) {
                        Toast.makeText(context, getString(R.string.status_break_down), Toast.LENGTH_SHORT).show();
                        ModelSettingsActivity.this.finish();
                        return;
                    }
                    byte[] bytes = response.getReceiveMsg();
                    readRegistResult(bytes);
                    break;
                case "220":
                    Response dbResearch = (Response) intent.getSerializableExtra("RESPONSE");
                    // On both the unresolved path and the parsed path, the fragment's DB info is
                    // sent and message 2 closes the screen one second later. The parsed status is
                    // only logged.
                    if (isResponseResolveFail(dbResearch)) {
                        ((DBSettingsFragment) mTargetFragme).sendDbInfoPara();
                        Toast.makeText(context, getString(R.string.status_success), Toast.LENGTH_SHORT).show();
                        readCnHandler.sendEmptyMessageDelayed(2, 1000);
                        return;
                    }
                    byte[] dbResearchB = dbResearch.getReceiveMsg();
                    try {
                        // The payload is taken from byte 9 to the end of the reply. If that
                        // throws, for example on a reply shorter than 9 bytes, the toast and the
                        // delayed close are both skipped.
                        int statu = ByteUtils.bytesToInt(Arrays.copyOfRange(dbResearchB, 9, dbResearchB.length));
                        Logger2.info(TAG, "checkDbType : " + statu);

                        ((DBSettingsFragment) mTargetFragme).sendDbInfoPara();
                        Toast.makeText(context, getString(R.string.status_success), Toast.LENGTH_SHORT).show();
                        readCnHandler.sendEmptyMessageDelayed(2, 1000);
                    } catch (Exception expc) {
                        Logger2.info(TAG, "RequestType.CHECK_DB_TYPE Exception msg = ", expc);
                    }

                    break;
                case "223":
                    addWriteWirePosition(intent);
                    break;
                case "1144": {
                    // Both extras fall back to -1 when absent. Only cmd 1 with a nonzero result
                    // ends polling here; every other pair goes to test10Seconds, which retries or
                    // gives up.
                    int cmd = intent.getIntExtra("11440", -1);
                    int dbTypeCheckResult = intent.getIntExtra("11441", -1);
                    if (1 == cmd && dbTypeCheckResult != 0) {
                        closeProgressDialog();
                        closeProgressDialogCancle();
                        if (readCnHandler != null) {
                            readCnHandler.removeCallbacks(readDbRunable);
                        }
                        // On standard models, a known version below 323 skips
                        // judgeDbTypeCheckResult and goes straight to the CT check. For example, a
                        // last message ending in SPC322 gives 322 and takes this path. A version
                        // of 0, meaning unknown or unparsable, falls through to
                        // judgeDbTypeCheckResult.
                        if (DeviceConfig.isStandardModel(DeviceConfig.getCurrentModelName())) {
                            int version = getInverterVerison(0);
                            //if version < SPC323, check CT type
                            if (version < 323 && version != 0) {
                                boolean is = ((DBSettingsFragment) mTargetFragme).sendCtCurrent();
                                setDBSettingState(is);
                                isAddDev = false;
                                return;
                            }
                        }
                        judgeDbTypeCheckResult(dbTypeCheckResult);
                        isAddDev = false;
                    } else {
                        test10Seconds(cmd);
                    }
                    break;
                }
                case "154":
                    Response directResponse = (Response) intent.getSerializableExtra("RESPONSE");
                    // On failure, the fragment's shown meter name is reset to mAllTypes[mPosition]
                    // and the view is redrawn, so the UI goes back to the selected list entry.
                    if (isResponseResolveFail(directResponse)) {
                        closeProgressDialog();
                        Toast.makeText(context, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                        int mAllTypePosition = ((DBSettingsFragment) mTargetFragme).mPosition;
                        String mDbName = ((DBSettingsFragment) mTargetFragme).mAllTypes[mAllTypePosition];
                        ((DBSettingsFragment) mTargetFragme).mDbName = mDbName;
                        ((DBSettingsFragment) mTargetFragme).upDataView(mDbName);
                        return;
                    }
                    byte[] bytes1 = directResponse.getReceiveMsg();
                    if (bytes1 == null) {
                        closeProgressDialog();
                        Toast.makeText(context, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                        int mAllTypePosition = ((DBSettingsFragment) mTargetFragme).mPosition;
                        String mDbName = ((DBSettingsFragment) mTargetFragme).mAllTypes[mAllTypePosition];
                        ((DBSettingsFragment) mTargetFragme).mDbName = mDbName;
                        ((DBSettingsFragment) mTargetFragme).upDataView(mDbName);
                        return;
                    }
                    // This reply answers the clearDbType write issued in an add-failure path.
                    // Swallowing it keeps that reset from starting a new polling round.
                    if (ModelSettingsActivity.this.isClearFlag) {
                        ModelSettingsActivity.this.isClearFlag = false;
                        return;
                    }

                    ((DBSettingsFragment) mTargetFragme).doResultOk(action, directResponse, 0);
                    // The write came from the settings screen, not an add. With addDbFlag false,
                    // setDBSettingState only toasts and leaves the screen open. count is reset so
                    // the next check gets the full 10 retries.
                    addDbFlag = false;
                    count = 0;
                    if (readCnHandler != null) {
                        readCnHandler.removeCallbacks(readDbRunable);
                        closeProgressDialog();
                        readCnHandler.postDelayed(readDbRunable, 1000);
                    }

                    break;
                case "153":
                    Response directResponse_SSS = (Response) intent.getSerializableExtra("RESPONSE");
                    // Same failure handling as "154".
                    if (isResponseResolveFail(directResponse_SSS)) {
                        closeProgressDialog();
                        Toast.makeText(context, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                        int mAllTypePosition = ((DBSettingsFragment) mTargetFragme).mPosition;
                        String mDbName = ((DBSettingsFragment) mTargetFragme).mAllTypes[mAllTypePosition];
                        ((DBSettingsFragment) mTargetFragme).mDbName = mDbName;
                        ((DBSettingsFragment) mTargetFragme).upDataView(mDbName);
                        return;
                    }
                    byte[] bytes_SSS = directResponse_SSS.getReceiveMsg();
                    if (bytes_SSS == null) {
                        closeProgressDialog();
                        Toast.makeText(context, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                        int mAllTypePosition = ((DBSettingsFragment) mTargetFragme).mPosition;
                        String mDbName = ((DBSettingsFragment) mTargetFragme).mAllTypes[mAllTypePosition];
                        ((DBSettingsFragment) mTargetFragme).mDbName = mDbName;
                        ((DBSettingsFragment) mTargetFragme).upDataView(mDbName);
                        return;
                    }
                    if (ModelSettingsActivity.this.isClearFlag) {
                        ModelSettingsActivity.this.isClearFlag = false;
                        return;
                    }
                    ((DBSettingsFragment) mTargetFragme).doResultOk(action, directResponse_SSS, 1);
                    addDbFlag = false;
                    count = 0;
                    if (readCnHandler != null) {
                        readCnHandler.removeCallbacks(readDbRunable);
                        closeProgressDialog();

                        showProgressDialogCancle(context.getString(R.string.db_checking));
                        readCnHandler.postDelayed(readDbRunable, 1000);
                    }

                    break;
                // Both add replies share one handler. It branches on addr rather than on which
                // action arrived.
                case "76":
                case "77":
                    addDeviceDBAndCN(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts true and means an add flow. "153" and "154" clear it, and an add at address 37100
     * sets it again. It decides whether setDBSettingState and test10Seconds close the screen.
     */
    private boolean addDbFlag = true;
    /**
     * Number of type-check polls already retried. test10Seconds gives up once it reaches 10, which
     * is about ten seconds at one poll per second.
     */
    int count = 0;
    /**
     * Register address read by readCnStatus, and the switch between the two result paths.
     * initFragment sets it to 37100 only for add_power_register; otherwise it keeps or is set to
     * 37000.
     */
    int addr = 37000;
    /**
     * Counts runs of readCnRunable. readRegistResult gives up when it reaches 2 with a zero
     * result. onResume and onDestroy reset it.
     */
    int cnCount = 0;
    private static final int DB_ONLINE = 1;
    private static final int ADD_DB_SUCCESS = 2;
    private static final int READING = 0;
    private static final int SAME = 1;
    private static final int DIFFER = 2;
    /**
     * Built with the Looper of the thread that constructs the activity, so both posted runnables
     * and its messages run on the UI thread. Only ADD_DB_SUCCESS (2) acts, by finishing the
     * activity; the other cases do nothing.
     */
    private Handler readCnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READING:
                    break;
                case DB_ONLINE:
                    break;
                case ADD_DB_SUCCESS:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each caller removes any pending instance before posting, so at most one type-check poll is
     * scheduled at a time.
     */
    Runnable readDbRunable = new Runnable() {
        @Override
        public void run() {
            readDbTypeCheck();
        }
    };

    /**
     * The counter is bumped before the read, so the first reply is judged with cnCount 1 and the
     * second with cnCount 2.
     */
    Runnable readCnRunable = new Runnable() {
        @Override
        public void run() {
            cnCount++;
            readCnStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_settings);
        initBtn();
        initFragment();
        initReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gives the register-read polling a fresh two-read budget each time the screen returns to
        // the foreground.
        cnCount = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending polls are dropped so that no service request is sent for a screen that no longer
        // exists.
        readCnHandler.removeCallbacks(readCnRunable);
        readCnHandler.removeCallbacks(readDbRunable);
        cnCount = 0;
        stopReceiver();
    }

    /**
     * 注册本地广播接收器
     */
    private void initReceiver() {
        // Each action matches one case in mLocalReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(76));
        filter.addAction(String.valueOf(77));
        filter.addAction("1");
        filter.addAction("220");
        filter.addAction("220");
        filter.addAction("1144");
        filter.addAction("223");
        filter.addAction(String.valueOf(153));
        filter.addAction(String.valueOf(154));

        LocalBroadcastManager.getInstance(context).registerReceiver(mLocalReceiver, filter);
    }

    /**
     * The parameter receives the result of sendCtCurrent. In a settings change (addDbFlag false),
     * only a success toast appears. In an add flow, the screen closes via message 2 after two
     * seconds when the value is true, or after one second when it is false.
     */
    private void setDBSettingState(boolean isFail) {
        if (!addDbFlag) {
            Toast.makeText(context, getString(R.string.setting_success),
                    Toast.LENGTH_SHORT).show();
        } else if (isFail) {
            Toast.makeText(context, getString(R.string.status_success),
                    Toast.LENGTH_SHORT).show();
            readCnHandler.sendEmptyMessageDelayed(2, 2000);
        } else {
            Toast.makeText(context, getString(R.string.status_success),
                    Toast.LENGTH_SHORT).show();
            readCnHandler.sendEmptyMessageDelayed(2, 1000);
        }

    }

    /**
     * Returns the number after "SPC" in the inverter version, or the given default.
     */
    private int getInverterVerison(int inverterVerison) {
        try {
            String[] v = DeviceConfig.getLastMessage().split("SPC");
            Logger2.info(TAG, "VersionNum:" + DeviceConfig.getLastMessage());
            if (v.length == 2) {
                String str = v[v.length - 1];
                boolean ret = isNumeric(str);
                if (ret) {
                    inverterVerison = Integer.parseInt(str);
                }
            }
        } catch (Exception e) {
            Logger2.debug(TAG, "Get inverterVerison failed:" + e);
            inverterVerison = 0;
        }
        return inverterVerison;
    }

    /*
   *保存或隐藏电表
   * */
    private void judgeDbTypeCheckResult(int dbTypeCheckResult) {
        Logger2.info(TAG, "judgeDbTypeCheckResult() called with: dbTypeCheckResult = [" + dbTypeCheckResult + "]");
        if (2 == dbTypeCheckResult) {

            if (isAddDev) {
                isClearFlag = true;
                ((DBSettingsFragment) mTargetFragme).clearDbType();
                tipDialog = DialogUtil.createErrorDialog(context, getString(R.string.dev_add_fail), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != tipDialog) {
                            tipDialog.dismiss();
                            tipDialog = null;
                        }
                        ((DBSettingsFragment) mTargetFragme).meterExcepTip(false);
                        restoreDb(true);
                    }
                });
            } else {
                tipDialog = DialogUtil.createErrorDialog(context, getString(R.string.db_type_is), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != tipDialog) {
                            tipDialog.dismiss();
                            tipDialog = null;
                        }
                        ((DBSettingsFragment) mTargetFragme).meterExcepTip(false);//hide the meter

                    }
                });
            }
            tipDialog.show();

        } else if (-1 == dbTypeCheckResult || 1 == dbTypeCheckResult) {
            //check ct
            boolean is = ((DBSettingsFragment) mTargetFragme).sendCtCurrent();
            setDBSettingState(is);
            ((DBSettingsFragment) mTargetFragme).meterExcepTip(false);
            //update meter icon according the result.
        }
    }

    /*
    * 10s轮询失败后保存电表
    * */
    private void test10Seconds(int cmd) {
        Logger2.info(TAG, "test10Seconds() called with: dbStatue = [" + cmd + "]");
        if (10 == count) {
            closeProgressDialog();
            closeProgressDialogCancle();
            if (readCnHandler != null) {
                readCnHandler.removeCallbacks(readDbRunable);
            }
            if (1 == cmd) {
                //check ct type
                boolean isCt = ((DBSettingsFragment) mTargetFragme).sendCtCurrent();
                // A false CT result counts as success here, so the toast is shown and the meter
                // warning is hidden.
                if (!isCt) {
                    Toast.makeText(context, R.string.setting_success, Toast.LENGTH_SHORT).show();
                    ((DBSettingsFragment) mTargetFragme).meterExcepTip(false);
                }
                if (addDbFlag) {
                    finish();
                }
            } else {
                if (isAddDev) {      /*添加设备*/
                    isClearFlag = true;
                    ((DBSettingsFragment) mTargetFragme).clearDbType();
                    tipDialog = DialogUtil.createErrorDialog(context, getString(R.string.dev_add_com_fail), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != tipDialog) {
                                tipDialog.dismiss();
                                tipDialog = null;
                            }
                            ((DBSettingsFragment) mTargetFragme).meterExcepTip(true);//show the meter
                            restoreDb(true);
                        }
                    });
                } else {
                    tipDialog = DialogUtil.createErrorDialog(context, getString(R.string.parama_set_erro), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != tipDialog) {
                                tipDialog.dismiss();
                                tipDialog = null;
                            }
                            ((DBSettingsFragment) mTargetFragme).meterExcepTip(true);//show the meter
                        }
                    });
                }
                tipDialog.show();
            }
            isAddDev = false;
        } else {
            readCnHandler.removeCallbacks(readDbRunable);
            closeProgressDialog();
            readCnHandler.postDelayed(readDbRunable, 1000);
            count++;
        }
    }

    /**
     * Null and unresolved replies are treated alike, so callers only need to check getReceiveMsg
     * afterwards.
     */
    private boolean isResponseResolveFail(Response response) {
        return response == null || !response.isResolveOk();
    }

    /**
     * On success it polls the type check one second later without resetting count, so it continues
     * any retry budget already in use.
     */
    private void addWriteWirePosition(Intent intent) {
        Response addWriter = null;
        try {
            addWriter = (Response) intent.getSerializableExtra("RESPONSE");
        } catch (Exception e) {
            Logger2.info(TAG, "addWriteWirePosition", e);
        }
        if (isResponseResolveFail(addWriter) || addWriter.getReceiveMsg() == null) {
            Logger2.info(TAG, "添加电表接线位置设置失败");
            closeProgressDialog();
            Toast.makeText(context, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
            return;
        } else {
            Logger2.info(TAG, "添加电表接线位置设置成功");
            if (readCnHandler != null) {
                readCnHandler.removeCallbacks(readDbRunable);
                closeProgressDialog();
                readCnHandler.postDelayed(readDbRunable, 1000);
            }
        }
    }

    /**
     * A missing or unreadable mapValues extra counts as failure. On success, result 111 is set for
     * the caller. At 37100 the type-check poll starts with a fresh count; at 37000 the register
     * read starts after five seconds. No other addr value triggers anything.
     */
    private void addDeviceDBAndCN(Intent intent) {
        Logger2.info(TAG, "addDeviceDBAndCN: ");
        HashMap r = null;
        try {
            r = (HashMap) intent.getSerializableExtra("mapValues");
        } catch (Exception e) {
            Logger2.info(TAG, "addDeviceDBAndCN", e);
        }
        if (r != null) {
            setResult(111);
            if (addr == 37100) {
                isAddDev = true;
                addDbFlag = true;
                count = 0;
                if (readCnHandler != null) {
                    readCnHandler.removeCallbacks(readDbRunable);
                    closeProgressDialog();
                    readCnHandler.postDelayed(readDbRunable, 1000);
                }
            } else if (addr == 37000) {
                if (readCnHandler != null) {
                    readCnHandler.removeCallbacks(readCnRunable);
                    readCnHandler.postDelayed(readCnRunable, 5000);
                }
            }
        } else {
            closeProgressDialog();
            Toast.makeText(context, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The result is the integer parsed from byte 9 to the end of the reply. At 37000, a nonzero
     * value closes the screen with success, a zero value on the second read closes it with
     * failure, and otherwise the read is retried after five seconds. At other addresses, the reply
     * is judged only when count is 2 and never reposts the read.
     */
    private void readRegistResult(byte[] receiveMsg) {
        try {
            int result = ByteUtils.bytesToInt(Arrays.copyOfRange(receiveMsg, 9, receiveMsg.length));
            if (addr == 37000) {
                if (result != 0) {
                    readCnHandler.removeCallbacks(readCnRunable);
                    Toast.makeText(context, getString(R.string.status_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (cnCount == 2 && result == 0) {
                    readCnHandler.removeCallbacks(readCnRunable);
                    Toast.makeText(context, getString(R.string.status_break_down), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    readCnHandler.postDelayed(readCnRunable, 5000);
                }
            } else {
                if (count == 2 && result == 0) {
                    readCnHandler.removeCallbacks(readCnRunable);
                    Toast.makeText(context, getString(R.string.status_break_down), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (count == 2 && result != 0) {
                    readCnHandler.removeCallbacks(readCnRunable);
                    Toast.makeText(context, getString(R.string.status_success), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } catch (Exception expc) {
            Logger2.info(TAG, " msg = ", expc);
        }
    }

    /**
     * With add true, writes 0 to address 47002. Otherwise it looks up the launch model name
     * build[0] in the type names for the current series and writes the matching value. If the name
     * is not found, nothing is written.
     */
    private void restoreDb(boolean add) {
        Logger2.info(TAG, "restoreDb() called with: isAddDev = [" + add + "]");
        if (add) {
            writeCocmmand(0, 154, 47002, 1);
        } else {
            DBSettingsFragment dbSettingsFragment = (DBSettingsFragment) mTargetFragme;

            String[] allType = null;
            if (DeviceConfig.isInMSeries("")) {
                allType = dbSettingsFragment.mTPAllTypes;
            } else {
                allType = dbSettingsFragment.mAllTypes;
            }

            String[] build = null;
            if (getIntent() != null) {
                try{
                    build = getIntent().getStringArrayExtra("ModelSettingsActivity2");

                }catch (Exception e){
                    Logger2.info(TAG,"getStringArrayExtra",e);
                }

            } else {
                Logger2.debug(TAG, "NullPointerException happened to getIntent");
            }
            if (build != null && build.length > 0) {
                String modelName = build[0];
                if (modelName != null) {
                    for (int i = 0; i < allType.length; i++) {
                        if (modelName.equals(allType[i])) {
                            Integer value = Integer.valueOf(DeviceConfig.isInMSeries("") ? dbSettingsFragment.mTPAllTypeValue[i] : dbSettingsFragment.mAllTypeValue[i]);
                            writeCocmmand(value, 154, 47002, 1);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The pattern also matches the empty string, so "" counts as numeric.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        if (pattern.matcher(str).matches() == false) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Every value is sent as a decimal string, apart from the expert name, which is passed as an
     * int.
     */
    private void writeCocmmand(int val, int commnd, int pro_addr, int num) {
        Logger2.info(TAG, "writeCocmmand() called with: value = [" + val + "], type = [" + commnd + "], address = [" + pro_addr + "], number = [" + num + "]");
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1089);
        intent.putExtra("value", val + "");
        intent.putExtra("expert_name", commnd);
        intent.putExtra("1070", pro_addr + "");
        intent.putExtra("1071", num + "");
        startService(intent);
    }

    /*
   *轮询三相表状态
   * */
    private void readCnStatus() {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", 1);
        intent.putExtra("ADDR_OFFSET", addr);
        startService(intent);
    }

    /*
   *轮询二相表状态
   * */
    private void readDbTypeCheck() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1143);
        startService(intent);
    }

    /**
     * Public, but called here only from onDestroy, which pairs with the registration in
     * initReceiver.
     */
    public void stopReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mLocalReceiver);
    }


    private void initBtn() {
        mTvRightTitle = (TextView) findViewById(R.id.submit);
        mTvRightTitle.setOnClickListener(this);
    }


    /**
     * The "ModelSettingsActivity" extra holds a view id that selects the fragment, and the other
     * extras hold the current meter data. In the view cases, the button reads delete only when the
     * matching array has at least two entries and both of the first two are non-null; for example,
     * {"a", null} gives add. If no id matches, no fragment is added and the title stays db_text.
     */
    private void initFragment() {
        int buildType = -1;
        int[] cnAddrs = null;
        String[] db = null;
        String[] cn = null;
        Intent intent = getIntent();
        if (intent != null) {
            try {
                buildType = intent.getIntExtra("ModelSettingsActivity", -1);
                cnAddrs = intent.getIntArrayExtra("ModelSettingsActivity1");
                db = intent.getStringArrayExtra("ModelSettingsActivity2");
                cn = intent.getStringArrayExtra("ModelSettingsActivity0");
            } catch (Exception e) {
                Logger2.info(TAG, "getIntExtra Exception", e);
            }
        } else {
            Logger2.info(TAG, "NullPointerException happened to getIntent");
        }

        mTvRightTitle.setVisibility(View.VISIBLE);
        String tv = getResources().getString(R.string.db_text);
        if (buildType == R.id.cn_part) {
            //查询三相表
            Logger2.info(TAG, "add cn cn_part");
            mTargetFragme = CNSettingsFragment.newInstance(cn, db, false, cnAddrs);
            if(cn !=null && cn.length >= 2){
                if(cn[0] != null && cn[1]!=null){
                    mTvRightTitle.setText(getString(R.string.delete));
                } else {
                    mTvRightTitle.setText(getString(R.string.dry_btn_add));
                }
            } else {
                mTvRightTitle.setText(getString(R.string.dry_btn_add));
            }
            tv = getResources().getString(R.string.cn_text);
        } else if (buildType == R.id.db_part) {
            //查询二相表
            Logger2.info(TAG, "add cn db_part");
            mTargetFragme = DBSettingsFragment.newInstance(cn, db, false);
            if(db !=null && db.length >= 2){
                if(db[0] != null && db[1]!=null){
                    mTvRightTitle.setText(getString(R.string.delete));
                } else {
                    mTvRightTitle.setText(getString(R.string.dry_btn_add));
                }
            } else {
                mTvRightTitle.setText(getString(R.string.dry_btn_add));
            }
            tv = getResources().getString(R.string.db_text);
        } else if (buildType == R.id.add_power_register) {
            //添加二相表
            Logger2.info(TAG, "add power");
            mTargetFragme = DBSettingsFragment.newInstance(cn, db, true);
            mTvRightTitle.setText(getString(R.string.dry_btn_add));
            addr = 37100;
            tv = getResources().getString(R.string.db_text);
        } else if (buildType == R.id.add_cn) {
            //添加三相表
            Logger2.info(TAG, "add cn");
            mTargetFragme = CNSettingsFragment.newInstance(cn, db, true, cnAddrs);
            mTvRightTitle.setText(getString(R.string.dry_btn_add));
            addr = 37000;
            tv = getResources().getString(R.string.cn_text);
        }
        // The head bar's back action just finishes the screen, leaving any pending polls to
        // onDestroy.
        HeadBarHelper.setHeadBar(this, "    ", true, tv, null, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModelSettingsActivity.this.finish();
            }
        }, null);

        FragmentManager manager = getSupportFragmentManager();
        if (mTargetFragme != null) {
            manager.beginTransaction().add(R.id.content_holder, mTargetFragme).commit();
        }
    }

    /**
     * The cast requires the hosted fragment to implement View.OnClickListener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            ((View.OnClickListener) mTargetFragme).onClick(v);
        }
    }


    /**
     * Does nothing while an error dialog is showing or the activity is finishing, so the progress
     * dialog never hides a tip dialog.
     */
    public void showProgressDialogCancle(String message) {
        Logger2.info(TAG, "show showProgressDialog:" + progressDBDialog + this);
        if(otherDialogShowing()){
            return;
        }
        if (progressDBDialog == null) {
            progressDBDialog = DialogUtil.createLoadingDialogWithMessage(context, false, message, false);
        }
        if (!progressDBDialog.isShowing() && !isFinishing()) {
            progressDBDialog.show();
        }
    }

    private boolean otherDialogShowing() {
        return tipDialog != null && tipDialog.isShowing();
    }


    /**
     * Only dismisses the dialog, keeping the instance for the next showProgressDialogCancle call.
     */
    private void closeProgressDialogCancle() {
        Logger2.info(TAG, "close progressDBDialog dialog!");
        if (progressDBDialog != null && progressDBDialog.isShowing()) {
            progressDBDialog.dismiss();
        }
    }

}

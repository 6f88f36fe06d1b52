/*
 * Screen that reads and writes four settings through ConnectService: a baud rate and a band, each
 * picked from a fixed list, and two on/off switches named FCR and ZWKG. Each request is an Intent
 * to ConnectService with a TAG extra: 1094 for the bulk read, 1089 for a write. Replies come back
 * as local broadcasts whose action string is an id from 1090 to 1094. The receiver registered in
 * onResume maps that action to one handler, which closes the progress dialog the request opened
 * and updates the matching view. Write reply ids pair up as 1090 baud, 1091 FCR, 1092 band and
 * 1093 ZWKG.
 */
package com.huawei.fusionhome.solarmate.activity.wifi.quickshutdown;

import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.view.ExpertItemView;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.Arrays;

/**
 * 快速关断界面
 */
public class QuickShutdownActivity extends MateBaseActivity implements View.OnClickListener,
    ExpertItemView.SendCommond {
    /**
     * Pop-up selectors for baud rate and band. The write and read handlers set their shown text
     * from the label arrays below.
     */
    private ExpertItemView mBoteSettings;
    private ExpertItemView mPDSettings;

    /**
     * Switches built in initView from separate on, off and wait views. Both are set from read
     * replies and write replies.
     */
    private SwitchUtils mFrcSwitch;
    private SwitchUtils mZwkgSwitch;

    /**
     * on receive中id与blotype对应
     */
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action makes the String switch throw NullPointerException, which the catch
            // below only logs.
            String action = intent.getAction();
            int i = -1;
            try {
                // Action ids first map to an index, and the index then picks the handler: 1094
                // read, 1093 ZWKG write, 1091 FCR write, 1090 baud write, 1092 band write. Any
                // other action leaves i at -1, so nothing runs.
                switch (action) {
                    case "1094":
                        i = 0;
                        break;
                    case "1093":
                        i = 1;
                        break;
                    case "1091":
                        i = 2;
                        break;
                    case "1090":
                        i = 3;
                        break;
                    case "1092":
                        i = 4;
                        break;
                    default:
                        break;
                }
                switch (i) {
                    case 0:
                        handlerRead(intent);
                        break;
                    case 1:
                        handlerWriteZWKG(intent);
                        break;
                    case 2:
                        handlerWriteFCR(intent);
                        break;
                    case 3:
                        handlerWriteBote(intent);
                        break;
                    case 4:
                        handlerWritePD(intent);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // This catch also takes exceptions thrown inside the handlers, such as a reply
                // buffer shorter than the ten-byte offset used in handlerWritePD.
                Logger2.info(TAG, "mLocalReceiver msg = ", e);
            }
        }
    };
    /**
     * 波特率
     */
    private String[] mAllTypesBote = {"9600", "19200"};
    /**
     * Device values, index-aligned with mAllTypesBote: value "1" shows 9600 and "2" shows 19200.
     */
    private String[] mAllTypeValueBote = {"1", "2"};
    /**
     * 频段
     */
    private String[] mAllTypesPD = {"2Mhz-12Mhz", "2.5Mhz-5.7Mhz", "1.5Mhz-4.7Mhz", "500Khz-3.7Mhz"};
    /**
     * Band values, index-aligned with mAllTypesPD. A reply value is turned into a decimal string
     * and matched here, so 3 shows 500Khz-3.7Mhz.
     */
    private String[] mAllTypeValuePD = {"0", "1", "2", "3"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_shutdown);
        HeadBarHelper.setHeadBar(this, null, true, getResources().getString(R.string.group_net_settings), null, false,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, null);
        initView();
        initData();
    }

    /**
     * Opens the progress dialog and asks ConnectService for the bulk read with TAG 1094. The reply
     * arrives as action "1094" and goes to handlerRead.
     */
    private void initData() {
        showProgressDialog();
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1094);
        Logger2.info(TAG, "发送读取电表相关信息");
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause. Replies broadcast while the
        // screen is paused reach no handler, because LocalBroadcastManager does not keep them for
        // receivers registered later.
        initReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // These five actions must match the ids in the receiver's switch and the expertName ids
        // passed to writeCommand.
        intentFilter.addAction(String.valueOf(1093));
        intentFilter.addAction(String.valueOf(1091));
        intentFilter.addAction(String.valueOf(1094));
        intentFilter.addAction(String.valueOf(1090));
        intentFilter.addAction(String.valueOf(1092));
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, intentFilter);
    }

    private void handlerWritePD(Intent intent) {
        // The dialog is closed before parsing, so it goes away on every reply, including failed
        // ones.
        closeProgressDialog();
        ReadSingleRegisterResponse pVRunningSetRequest = null;
        try {
            pVRunningSetRequest = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
        } catch (Exception e) {
            Logger2.info(TAG, "getSerializableExtra failed.", e);
        }
        if (pVRunningSetRequest == null) {
            Logger2.info(TAG, "NullPointerException happened to xxRequest.");
            return;
        }

        // The setting value is the bytes from offset 10 to the end of the reply, converted by
        // ByteUtils.bytesToInt. This runs outside a try, so a short reply throws into the
        // receiver's catch.
        int byAddr1Addr = ByteUtils.bytesToInt(
            Arrays.copyOfRange(pVRunningSetRequest.getReceiveMsg(), 10, pVRunningSetRequest.getReceiveMsg().length));
        Logger2.info(TAG, "用户想设置频段:" + byAddr1Addr);
        // isResolveOk decides success. The value must also match a known band, and an unknown
        // value is reported as a failure without changing the selector.
        if (pVRunningSetRequest.isResolveOk()) {
            int type;
            // When no entry matches, the search leaves type equal to the array length, and the
            // next test uses that as the not-found signal.
            for (type = 0; type < mAllTypeValuePD.length; type++) {
                if (("" + byAddr1Addr).equals(mAllTypeValuePD[type])) {
                    break;
                }
            }
            if (type < mAllTypeValuePD.length) {
                Toast.makeText(QuickShutdownActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                //设置频段
                mPDSettings.setValue(mAllTypesPD[type]);
            } else {
                Toast.makeText(QuickShutdownActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
                Logger2.info(TAG, "用户想设置频段失败!");
                return;
            }
        } else {
            Toast.makeText(QuickShutdownActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void handlerWriteBote(Intent intent) {
        closeProgressDialog();
        ReadSingleRegisterResponse pVRunningSetRequest = null;
        // Stays 0 when the response is missing or parsing throws. Since 0 matches no baud value,
        // such a reply can only end in a failure toast.
        int byAddr1Addr = 0;
        try {
            pVRunningSetRequest = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
            if (pVRunningSetRequest != null) {
                byAddr1Addr = ByteUtils.bytesToInt(Arrays.copyOfRange(pVRunningSetRequest.getReceiveMsg(), 10,
                    pVRunningSetRequest.getReceiveMsg().length));
            } else {
                Logger2.info(TAG, "NullPointerException happened to xxRequest");
            }
        } catch (Exception e) {
            Logger2.info(TAG, "getSerializableExtra error ", e);
        }
        Logger2.info(TAG, "用户想设置波特率:" + byAddr1Addr);
        if (pVRunningSetRequest != null && pVRunningSetRequest.isResolveOk()) {
            int type;
            for (type = 0; type < mAllTypeValueBote.length; type++) {
                // Example: reply bytes that convert to 2 give "2", which is found at index 1, so
                // the selector shows 19200.
                if (("" + byAddr1Addr).equals(mAllTypeValueBote[type])) {
                    break;
                }
            }
            if (type < mAllTypeValueBote.length) {
                Toast.makeText(QuickShutdownActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                //设置波特率
                mBoteSettings.setValue(mAllTypesBote[type]);
            } else {
                Toast.makeText(QuickShutdownActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
                Logger2.info(TAG, "获取波特率信息失败!");
            }
        } else {
            Toast.makeText(QuickShutdownActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void handlerRead(Intent intent) {
        closeProgressDialog();

        // 读取出状态
        int state = 0;
        try {
            // A state of 0, which is also the default when the extra is absent, means the read
            // failed and no view is touched.
            state = intent.getIntExtra("tag_read-state", 0);
        } catch (Exception e) {
            Logger2.info(TAG, "statue exception", e);
        }
        if (state == 0) {
            Logger2.info(TAG, "获取快速关断界面数据失败!");
            return;
        }

        //读取波特率
        int i = -1;
        try {
            // Each setting is read on its own, with -1 marking a missing value. A bad field is
            // logged and skipped while the remaining fields still update.
            i = intent.getIntExtra("tag_read-bote", -1);
        } catch (Exception e) {
            Logger2.error(TAG, "bote exception");
        }
        if (i != -1) {
            int type;
            for (type = 0; type < mAllTypeValueBote.length; type++) {
                if (("" + i).equals(mAllTypeValueBote[type])) {
                    break;
                }
            }
            if (type < mAllTypeValueBote.length) {
                mBoteSettings.setValue(mAllTypesBote[type]);
            } else {
                Logger2.info(TAG, "获取波特率信息失败!");
            }
        } else {
            Logger2.info(TAG, "获取波特率信息失败!");
        }

        //读取防串扰
        int state1 = -1;
        try {
            state1 = intent.getIntExtra("tag_read-fcr", -1);
        } catch (Exception e) {
            Logger2.info(TAG, "getIntExtra error ", e);
        }
        // Only 0 and 1 are accepted: 0 turns the FCR switch off and 1 turns it on. Any other value
        // leaves it unchanged.
        if (state1 == -1) {
            Logger2.info(TAG, "读取防串扰信息失败");
        } else if (state1 == 0) {
            mFrcSwitch.disEnable();
        } else if (state1 == 1) {
            mFrcSwitch.enable();
        } else {
            Logger2.info(TAG, "防串扰返回数据无效!");
        }

        //读取频段信息
        int bandValue = -1;
        try {
            bandValue = intent.getIntExtra("tag_read-pd", -1);
        } catch (Exception e) {
            Logger2.info(TAG, "TAG_READ_PD", e);
        }
        if (bandValue != -1) {
            int type;
            for (type = 0; type < mAllTypeValuePD.length; type++) {
                // Same lookup as the baud field. For example, 0 shows 2Mhz-12Mhz.
                if (("" + bandValue).equals(mAllTypeValuePD[type])) {
                    break;
                }
            }
            if (type < mAllTypeValuePD.length) {
                mPDSettings.setValue(mAllTypesPD[type]);
            } else {
                Logger2.info(TAG, "获取频段信息失败!");
            }
        } else {
            Logger2.info(TAG, "获取频段信息失败!");
        }
        //读取组网开关
        int state2 = -1;
        try {
            state2 = intent.getIntExtra("tag_read-zwkg", -1);
        } catch (Exception e) {
            Logger2.info(TAG, "TAG_READ_ZWKG", e);
        }
        // The same rule as FCR, 0 for off and 1 for on, applied to the ZWKG switch.
        if (state2 == -1) {
            Logger2.info(TAG, "读取防串扰信息失败");
        } else if (state2 == 0) {
            mZwkgSwitch.disEnable();
        } else if (state2 == 1) {
            mZwkgSwitch.enable();
        } else {
            Logger2.info(TAG, "防串组网开关无效!");
        }
    }

    private void handlerWriteFCR(Intent intent) {
        closeProgressDialog();
        // Defaults to 1 when the response is missing or unreadable. With no response, the failure
        // path below then turns the switch off.
        int i = 1;
        ReadSingleRegisterResponse pVRunningSetRequest = null;
        try {
            pVRunningSetRequest = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
            if (pVRunningSetRequest != null) {
                Logger2.info(TAG, "----:" + ByteUtils.bytesToHex(pVRunningSetRequest.getReceiveMsg()));
                // 10 11 12 13 data
                byte[] byAddr1Addr = Arrays.copyOfRange(pVRunningSetRequest.getReceiveMsg(), 10,
                    pVRunningSetRequest.getReceiveMsg().length);
                // 1 : true, 0 : false
                i = ByteUtils.bytesToInt(byAddr1Addr);
            } else {
                Logger2.info(TAG, "NullPointerException happened to xxRequest");
            }
        } catch (Exception e) {
            Logger2.info(TAG, "handlerWriteFCR ", e);
        }

        // On success the switch shows the value echoed in the reply: 1 turns it on, and any other
        // value turns it off.
        if (pVRunningSetRequest != null && pVRunningSetRequest.isResolveOk()) {
            Toast.makeText(QuickShutdownActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
            if (i == 1) {
                mFrcSwitch.enable();
            } else {
                mFrcSwitch.disEnable();
            }
        } else {
            Toast.makeText(QuickShutdownActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
            // 发送失败，状态切换
            if (i == 1) {
                mFrcSwitch.disEnable();
            } else {
                mFrcSwitch.enable();
            }
        }
    }

    private void handlerWriteZWKG(Intent intent) {
        closeProgressDialog();
        // Same flow as handlerWriteFCR, acting on the ZWKG switch: default 1, the echoed value on
        // success, and the opposite on failure.
        int i = 1;
        ReadSingleRegisterResponse pVRunningSetRequest = null;
        try {
            pVRunningSetRequest = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
            if (pVRunningSetRequest != null) {
                Logger2.info(TAG, "----:" + ByteUtils.bytesToHex(pVRunningSetRequest.getReceiveMsg()));
                // 10 11 12 13 data
                byte[] byAddr1Addr = Arrays.copyOfRange(pVRunningSetRequest.getReceiveMsg(), 10,
                    pVRunningSetRequest.getReceiveMsg().length);
                // 1 : true, 0 : false
                i = ByteUtils.bytesToInt(byAddr1Addr);
            } else {
                Logger2.info(TAG, "NullPointerException happened to xxRequest");
            }
        } catch (Exception e) {
            Logger2.info(TAG, "getSerializableExtra error ", e);
        }

        if (pVRunningSetRequest != null && pVRunningSetRequest.isResolveOk()) {
            Toast.makeText(QuickShutdownActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
            if (i == 1) {
                mZwkgSwitch.enable();
            } else {
                mZwkgSwitch.disEnable();
            }
        } else {
            Toast.makeText(QuickShutdownActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
            if (i == 1) {
                mZwkgSwitch.disEnable();
            } else {
                mZwkgSwitch.enable();
            }
        }
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
    }

    @Override
    public void commandInfo(int parm1, int parm2, int parm3, ExpertItemView expertItemView) {
        Logger2.info(TAG, "commandInfo :" + parm1 + ": " + parm2 + ":" + parm3);
        // Stays -1 for any other parm2. writeCommand still sends it as expertName, and -1 is not
        // among the registered actions.
        int key = -1;
        //这里设置id用于广播收发，与blotype对应
        switch (parm2) {
            // 47150 and 47152 are also the min values given to the baud and band SignalPoints in
            // initView.
            case 47150:
                key = 1090;
                break;
            case 47152:
                key = 1092;
                break;
            default:
                break;
        }
        // parm1 is sent as the value and parm3 as the group.
        writeCommand(parm1, key, parm2, parm3);
    }

    private void initView() {
        if (AppConfig.isFeatureSupported("")) {
            findViewById(R.id.anchor1).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.anchor1).setVisibility(View.GONE);
        }

        mBoteSettings = (ExpertItemView) findViewById(R.id.bote_settings);
        mPDSettings = (ExpertItemView) findViewById(R.id.pd_settings);
        // Both SignalPoints use type 1 and max value 1. Only the min value differs: 47150 for baud
        // and 47152 for band.
        SignalPoint expertParam = new SignalPoint();
        expertParam.setType(1);
        expertParam.setMinValue(47150);
        expertParam.setMaxValue(1);
        mBoteSettings.init(this, 2,
            getString(R.string.bote_settings), getString(R.string.bote_settings), expertParam);
        mBoteSettings.initPopY(mAllTypeValueBote, mAllTypesBote, "", false);
        // Registers this activity as the callback, so selections reach commandInfo.
        mBoteSettings.setSendCommond(this);
        SignalPoint expertParam2 = new SignalPoint();
        expertParam2.setType(1);
        expertParam2.setMinValue(47152);
        expertParam2.setMaxValue(1);
        mPDSettings.init(this, 2,
            getString(R.string.pd_settings), getString(R.string.pd_settings), expertParam2);
        mPDSettings.initPopY(mAllTypeValuePD, mAllTypesPD, "", false);
        mPDSettings.setSendCommond(this);

        // The clickable switch views route to onClick, while the on, off and wait views are handed
        // to SwitchUtils.
        findViewById(R.id.fcr_switch).setOnClickListener(this);
        mFrcSwitch = new SwitchUtils(findViewById(R.id.fcr_on), findViewById(R.id.fcr_off),
            findViewById(R.id.fcr_wait));

        findViewById(R.id.zwkg_switch).setOnClickListener(this);
        mZwkgSwitch = new SwitchUtils(findViewById(R.id.zwkg_on), findViewById(R.id.zwkg_off),
            findViewById(R.id.zwkg_wait));

        readData();
    }

    /**
     * Sends the same TAG 1094 read request as initData, whose reply handlerRead handles.
     */
    private void readData() {
        showProgressDialog();
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1094);
        Logger2.info(TAG, "发送读取电表相关信息");
        startService(intent);
    }

    /**
     * TAG 1089 marks a write. Value, type and group travel as strings under the keys "value",
     * "1070" and "1071", while expertName is an int giving the action id the reply is handled
     * under.
     */
    private void writeCommand(int value, int expertName, int type, int group) {
        showProgressDialog();
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1089);
        intent.putExtra("value", "" + value);
        intent.putExtra("expert_name", expertName);
        intent.putExtra("1070", "" + type);
        intent.putExtra("1071", "" + group);
        startService(intent);
    }

    private void handleFcrClick() {
        // Only results 0 and 1 start a write, and that result is the value sent. The switch shows
        // waiting, and the write goes to type 47151, group 1, with reply id 1091 for
        // handlerWriteFCR. Any other result does nothing.
        switch (mFrcSwitch.onClick()) {
            case 0:
                // 等待，下发设置
                mFrcSwitch.waiting();
                writeCommand(0, 1091, 47151, 1);
                break;
            case 1:
                // 等待，下发设置
                mFrcSwitch.waiting();
                writeCommand(1, 1091, 47151, 1);
                break;
            default:
                break;
        }
    }

    private void handleZwkgClick() {
        // Same as the FCR click, but with type 47153 and reply id 1093, which handlerWriteZWKG
        // handles.
        switch (mZwkgSwitch.onClick()) {
            case 0:
                // 等待，下发设置
                mZwkgSwitch.waiting();
                writeCommand(0, 1093, 47153, 1);
                break;
            case 1:
                // 等待，下发设置
                mZwkgSwitch.waiting();
                writeCommand(1, 1093, 47153, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Clicks from any other view are ignored.
        int viewId = v.getId();
        if (viewId == R.id.fcr_switch) {
            handleFcrClick();
        } else if (viewId == R.id.zwkg_switch) {
            handleZwkgClick();
        }
    }
}

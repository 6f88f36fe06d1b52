/*
 * Drives an add-device screen through an AddModelInterface view. It builds register read lists
 * from DeviceConfig flags, sends them with ConnectServiceUtil, and turns each reply into cached
 * strings, numbers and view refresh calls. A periodic caller invokes procTimerReadEquipData, which
 * spreads quick, slow and optimizer reads over different tick intervals. Reply callbacks update
 * shared fields such as isOptEnable, safeBoxExist and optOnlineNumber, which later callbacks read.
 * Optimizer search polls every 3 seconds on mHandlerSearchOpt until stopScanOptRunnable clears
 * mIsScanOpt, and ends with a feature-file read that fills mItems for list building and upgrade
 * checks. initDeviceInfoList must run before initDeviceInfo or the timer, because those send only
 * what the lists already hold.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.ErrorToast;
import com.huawei.fusionhome.solarmate.utils.MeterModel;
import com.huawei.fusionhome.solarmate.utils.PlcItemsParser;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class AddModelPresenterImp implements AddModelPresenter {
    public static final String TAG = "AddModelPresenterImp";
    /**
     * Values 1, 2 and 3 here are message ids for mDelayReadHandler, not delays; the delay of each
     * post is passed separately where the message is sent.
     */
    private static final int DELAY_READ_SAFETY_BOX_STAT = 1;
    /**
     * Milliseconds between a successful add or delete backup write and the read-back of register
     * 30209 that confirms it.
     */
    private static final int DELAY_TIME_CHECK_BACKUP = 5000;
    /**
     * CHECK_BACKUP_MESSAGE is the only id the second handler acts on; the two values below are
     * stored in addOrDelete so operateBackupCheck knows which outcome to expect.
     */
    private static final int CHECK_BACKUP_MESSAGE = 0;
    private static final int ADD_BACKUP_CHECK_SUCCESS = 1;
    private static final int DELETE_BACKUP_CHECK_SUCCESS = 2;
    private static final int DELAY_READ_OPT_FEATURE_FILE = 2;
    private static final int DELAY_DISMISS_SEARCHDIALOG = 3;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * presenter, so every delayed re-read and dialog dismissal below runs on that thread.
     * removeDelayReadHandler drops all of its pending messages at once.
     */
    private Handler mDelayReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DELAY_READ_SAFETY_BOX_STAT:
                    refreshSafetyBoxStatus();
                    break;
                case DELAY_READ_OPT_FEATURE_FILE:
                    readFeatureFile(false);
                    break;
                case DELAY_DISMISS_SEARCHDIALOG:
                    addModel.dismissSearchDialog();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Optimizer list of the last file 69 read.
     */
    private ArrayList<OptimizerFileData.PLCItem> mItems;
    /**
     * Registers read every 20 ticks by readDeviceInfo; only the storage group ever adds to this
     * list.
     */
    private ArrayList<RegisterRequest> refreshDeviceInfolist;
    /**
     * One-shot request list sent by initDeviceInfo; the keys looked up in that callback must match
     * the registers added here.
     */
    private ArrayList<RegisterRequest> initDeviceInfolist;
    /**
     * Registers polled every 6 ticks by readDeviceInfoQuick.
     */
    private ArrayList<RegisterRequest> refreshDeviceInfolistQuick;
    /**
     * Remaining re-reads of register 37254 that refreshSafetyBoxStatus may schedule;
     * addPlcRegister sets it to 3.
     */
    private int refreshSafetyBoxStatusCount = 0;
    /**
     * Tick count that procTimerReadEquipData tests with modulo; resetTimerCounter sets it to 0, so
     * the next tick fires both the quick read and the optimizer read.
     */
    private int timerCounter = 0;
    /**
     * Each flag blocks a new read of its list while the previous request is still unanswered; the
     * reply callback sets it back to true.
     */
    private boolean readDeviceInfoSendFlag = true;
    private boolean readDeviceInfoQuickSendFlag = true;
    private AddModelInterface addModel;
    /**
     * Holds ADD_BACKUP_CHECK_SUCCESS or DELETE_BACKUP_CHECK_SUCCESS after the matching write;
     * while it is 0, operateBackupCheck reports no outcome.
     */
    private int addOrDelete = 0;
    /**
     * Second handler on the same thread; it carries only the delayed backup confirmation sent by
     * addBackup and deleteBackup.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECK_BACKUP_MESSAGE:
                    operateBackupCheck();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 优化器开关状态
     */
    private boolean isOptEnable = false;
    /**
     * 影响优化器开关的物理条件，有值表示是该物理条件控制开关
     */
    private boolean isOptEnableBySafetyBoxStat = false;
    Context context;
    /**
     * Cached display strings returned by getStoreMeterData and getStoreStorageData. Each starts
     * empty and keeps its last good value when a later read fails.
     */
    private String storeMeterTypeName = "";
    private String storeMeterStatus = "";
    private String storeMeterAddr = "";
    private String storeStorageTypeName = "";
    private String storeStorageStatus = "";
    private String storeStorageAddr = "";
    private String maxDischargePower = "";
    private String maxChargePower = "";
    private String fullDischargeCap = "";
    private String fullChargeCap = "";
    private String storeStorageVersion = "";
    private String storeStorageWorkType = "";
    /**
     * Power values returned by getRangeData and filled by readPData; pMax is stored after integer
     * division by 1000, the others are stored as read.
     */
    private int pMax;
    private int ratedChargePower;
    private int ratedDischargePower;
    private int chargePowerUpperLimit;
    private int dischargePowerUpperLimit;
    /**
     * Taken from bit 6 of register 30209 and passed to the view with every backup status refresh.
     */
    private boolean isShowBackup;
    /**
     * Optimizer count from register 37201; readFeatureFile requests real-time data only when it is
     * above 0.
     */
    private int optOnlineNumber = 0;
    private boolean safeBoxExist = false;
    /**
     * Remaining retries for readFeatureFile; readOptSearch sets it to 3 before the first attempt.
     */
    private int readFeatureFileRetryCount = 0;
    /**
     * Last meter and storage status strings, pushed to the settings fragments by obtainDbCnType;
     * both stay null until the first successful status read.
     */
    private String mCnStaus;
    private String mDbStauts;

    /**
     * Lists start empty, so no register is requested until initDeviceInfoList fills them.
     */
    public AddModelPresenterImp(AddModelInterface addModel, Context context) {
        this.addModel = addModel;
        this.context = context;
        refreshDeviceInfolist = new ArrayList<>();
        initDeviceInfolist = new ArrayList<>();
        refreshDeviceInfolistQuick = new ArrayList<>();
    }

    /**
     * Call once before initDeviceInfo and the timer reads; the three builders append to the
     * existing lists rather than replacing them.
     */
    @Override
    public void initDeviceInfoList() {
        createInitDeviceInfoList();
        createRefreshDeviceInfoList();
        createRefreshDeviceInfoQuickList();
    }

    /**
     * Each group is added only when its DeviceConfig flag is set, and initDeviceInfo repeats the
     * same checks before decoding, so it never looks up a register that was not requested.
     * Register 30209 (two registers) is always read because its bits decide optimizer and backup
     * visibility.
     */
    public void createInitDeviceInfoList() {
        if (isStoreMeterShow()) {
            initDeviceInfolist.add(new RegisterRequest(47003, 1));
            initDeviceInfolist.add(new RegisterRequest(47002, 1));
            initDeviceInfolist.add(new RegisterRequest(37100, 1));
        }
        if (isStoreStorageShow()) {
            initDeviceInfolist.add(new RegisterRequest(47000, 1));
            initDeviceInfolist.add(new RegisterRequest(37026, 10));
            initDeviceInfolist.add(new RegisterRequest(47001, 1));
            initDeviceInfolist.add(new RegisterRequest(37000, 1));
        }
        if (isSafetyBoxShow()) {
            initDeviceInfolist.add(new RegisterRequest(47120, 1));
            initDeviceInfolist
                    .add(new RegisterRequest(37254, 1));
        }
        initDeviceInfolist.add(new RegisterRequest(30209, 2));
        if (isBackupShow()) {
            initDeviceInfolist.add(new RegisterRequest(37653, 1));
        }
    }

    /**
     * Same flag gating as the initial list; here 30209 is added only with the backup group, which
     * is why readDeviceInfoQuick decodes it only inside its backup branch.
     */
    public void createRefreshDeviceInfoQuickList() {
        if (isStoreMeterShow()) {
            refreshDeviceInfolistQuick.add(new RegisterRequest(37100, 1));
        }
        if (isStoreStorageShow()) {
            refreshDeviceInfolistQuick.add(new RegisterRequest(37000, 1));
        }
        if (isBackupShow()) {
            refreshDeviceInfolistQuick.add(new RegisterRequest(30209, 2));
            refreshDeviceInfolistQuick.add(new RegisterRequest(37653, 1));
        }
        if (isSafetyBoxShow()) {
            refreshDeviceInfolistQuick.add(new RegisterRequest(37254, 1));
        }
    }

    /**
     * Only storage contributes, so without that flag this list stays empty and readDeviceInfo
     * sends nothing. The two-register entries are the ones later decoded with bytesToInt.
     */
    public void createRefreshDeviceInfoList() {
        if (isStoreStorageShow()) {
            refreshDeviceInfolist.add(new RegisterRequest(47082, 1));
            refreshDeviceInfolist.add(new RegisterRequest(47081, 1));
            refreshDeviceInfolist.add(new RegisterRequest(47077, 2));
            refreshDeviceInfolist.add(new RegisterRequest(47075, 2));
            refreshDeviceInfolist.add(new RegisterRequest(47004, 1));
            refreshDeviceInfolist.add(new RegisterRequest(30075, 2));
            refreshDeviceInfolist
                    .add(new RegisterRequest(37007, 2));
            refreshDeviceInfolist
                    .add(new RegisterRequest(37009, 2));
            refreshDeviceInfolist
                    .add(new RegisterRequest(37046, 2));
            refreshDeviceInfolist
                    .add(new RegisterRequest(37048, 2));
        }
    }

    /**
     * The visibility checks query DeviceConfig on every call; nothing is cached in the presenter.
     */
    @Override
    public boolean isStoreMeterShow() {
        return DeviceConfig.hasFlagsEBit8();
    }

    @Override
    public boolean isStoreStorageShow() {
        return DeviceConfig.hasFlagsEBit7();
    }

    @Override
    public boolean isSafetyBoxShow() {
        return DeviceConfig.hasFlagsEBit2();
    }

    @Override
    public boolean isBackupShow() {
        return DeviceConfig.hasFlagsEBit6();
    }

    /**
     * Optimizer visibility follows isOptEnable, which either bit 5 of 30209 or the safety box
     * status sets.
     */
    @Override
    public boolean isInitOptimizerShow() {
        return isOptEnable;
    }

    /**
     * Array order is what the view indexes: meter type name, meter address, meter status, then the
     * storage work type.
     */
    @Override
    public String[] getStoreMeterData() {
        return new String[]{ storeMeterTypeName, storeMeterAddr, storeMeterStatus,storeStorageWorkType };
    }

    /**
     * Nine entries in fixed order; capacities are already divided by 10 and powers are unscaled,
     * all as strings.
     */
    @Override
    public String[] getStoreStorageData() {
        return new String[]{storeStorageTypeName, storeStorageAddr, maxChargePower, maxDischargePower, fullChargeCap, fullDischargeCap, storeStorageWorkType,storeStorageVersion,storeStorageStatus };
    }

    /**
     * Order is pMax, rated charge power, rated discharge power, charge limit, discharge limit.
     */
    @Override
    public int[] getRangeData() {
        return new int[]{pMax, ratedChargePower, ratedDischargePower, chargePowerUpperLimit, dischargePowerUpperLimit};
    }

    /**
     * Removes the meter by writing 0 to register 47002, the same register readStoreMeterTypeName
     * decodes; a null response body counts as failure and leaves the name unchanged.
     */
    @Override
    public void deleteStoreMeter() {
        addModel.showProgressDialog();
        final ArrayList<RegisterRequest> registerRequest = new ArrayList<>();
        registerRequest.add(new RegisterRequest(47002, 1, ByteUtils.intToShortBytes(0)));
        ConnectServiceUtil.writeRegister(registerRequest, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                addModel.closeProgressDialog();
                if (null == map.get(47002).getResponseBytes()) {
                    addModel.showShortToast(R.string.delete_amm_f);
                } else {
                    addModel.showShortToast(R.string.delete_amm_s);
                    addModel.refreshStoreMeterName("");
                }
            }
        });
    }

    /**
     * Writes 0 to register 47000, the register readStoreStorageTypeName decodes; on success the
     * view's storage name is blanked.
     */
    @Override
    public void deleteStoreStorage() {
        addModel.showProgressDialog();
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(47000, 1, ByteUtils.intToShortBytes(0)));
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                addModel.closeProgressDialog();
                if (null == map.get(47000).getResponseBytes()) {
                    addModel.showShortToast(R.string.delete_cn_fail);
                } else {
                    addModel.showShortToast(R.string.delete_cn_s);
                    addModel.refreshStoreStorageName("");
                }
            }
        });
    }

    /**
     * Writes 0 to register 47120, which readSafetyBoxSettingStatus treats as registered only when
     * it reads 1.
     */
    @Override
    public void deleteSafetyBox() {
        addModel.showProgressDialog();
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(47120, 1, ByteUtils.intToShortBytes(0)));
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                addModel.closeProgressDialog();
                if (null == map.get(47120).getResponseBytes()) {
                    addModel.showShortToast(R.string.delete_failed);
                } else {
                    addModel.refreshSafetyBox(false);
                    addModel.showShortToast(R.string.delete_success);
                    safeBoxExist = false;
                    // When the optimizer switch follows the box status, removing the box forces it
                    // off; refreshOptView hides the optimizer area only if it had been on.
                    if (isOptEnableBySafetyBoxStat) {
                        boolean optStatus = isOptEnable;
                        isOptEnable = false;
                        refreshOptView(optStatus);
                    }
                }
            }
        });
    }

    /**
     * Cancels pending safety box re-reads, feature-file retries and the delayed search-dialog
     * dismissal in one call.
     */
    @Override
    public void removeDelayReadHandler() {
        mDelayReadHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads register 37254 and re-schedules itself once per second while the status reads 0. A
     * failed read also returns 0 from readSafetyBoxStat, so it is retried the same way.
     */
    private void refreshSafetyBoxStatus() {
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(37254, 1));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                int stat = readSafetyBoxStat(map.get(37254));
                // The post-decrement runs before the status test. With a count of 3: 3 to 2 retry,
                // 2 to 1 retry, 1 to 0 retry, then 0 fails the test and polling stops, giving at
                // most four reads in all.
                if ((refreshSafetyBoxStatusCount-- > 0) && (stat == 0)) {
                    Logger2.info(TAG, "Read shutdown box status retries:" + readFeatureFileRetryCount + stat);
                    mDelayReadHandler.sendEmptyMessageDelayed(DELAY_READ_SAFETY_BOX_STAT, 1000L);
                } else {
                    mDelayReadHandler.removeMessages(DELAY_READ_SAFETY_BOX_STAT);
                }
            }
        });
    }

    /**
     * Registers the box by writing 1 to register 47120. When the optimizer switch follows the box,
     * this starts refreshSafetyBoxStatus with three retries, so the status is read up to four
     * times, one second apart, until it is nonzero.
     */
    @Override
    public void addPlcRegister() {
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(47120, 1, ByteUtils.intToShortBytes(1)));
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                if (null == map.get(47120).getResponseBytes()) {
                    addModel.showShortToast(R.string.fh_status_fail);
                } else {
                    addModel.refreshSafetyBox(true);
                    addModel.showShortToast(R.string.status_success);
                    safeBoxExist = true;
                    if (isOptEnableBySafetyBoxStat) {
                        refreshSafetyBoxStatusCount = 3;
                        mDelayReadHandler.sendEmptyMessage(DELAY_READ_SAFETY_BOX_STAT);
                    }
                }
            }
        });
    }

    /**
     * 判断优化器名称是否存在非英文字符
     *
     * @param s 要判定的字符串
     * @return true:存在非法字符，false:不存在非法字符
     */
    private boolean containIlegalCharacter(String s) {
        // Accepts only characters from space (0x20) to tilde (0x7E). For example "Opt 1" passes,
        // while a tab or an accented letter returns true. An empty string returns false.
        char[] data = s.toCharArray();
        for (char value : data) {
            if (' ' > value || '~' < value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void modifyOptName(String name, int address, final OnModifyResultListener listener) {
        // A null name becomes empty and is written as an all-zero name field.
        if (name == null) {
            name = "";
        }
        // Length is checked in default-charset bytes before the character check; a name that
        // passes both has one byte per character, so at most 20 characters.
        byte[] bName = name.getBytes(Charset.defaultCharset());
        if (bName.length > 20) {
            addModel.showShortToast(R.string.numberlenth);
            return;
        }
        //判断名称中是否包含可打印ASCII以外的字符
        if (containIlegalCharacter(name)) {
            addModel.showShortToast(R.string.name_special_character);
            return;
        }
        // The payload is 22 bytes, matching 11 two-byte registers at 47129: two address bytes,
        // then the name, zero-padded. For example, address 3 with name "AB" gives the two address
        // bytes, 'A', 'B', then 18 zero bytes.
        byte[] startAddName = new byte[22];
        byte[] bAddress = ByteUtils.shortToBytes((short) address);
        byte[] bName2 = name.getBytes(Charset.defaultCharset());
        // Names reaching this point are at most 20 bytes, so the else branch is taken and the copy
        // fits in the 20 bytes after the address.
        int playLoadLenth = 0;
        if (bName2.length > startAddName.length - 2) {
            playLoadLenth = startAddName.length;
        } else {
            playLoadLenth = bName2.length;
        }
        System.arraycopy(bAddress, 0, startAddName, 0, bAddress.length);
        System.arraycopy(bName2, 0, startAddName, bAddress.length, playLoadLenth);
        Logger2.debug(TAG, "address:" + address + "  startAddName:" + Arrays.toString(startAddName));
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(47129, 11, startAddName));
        // The anonymous callback can use only a final local, so the name is copied into one.
        final String finalName = name;
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                if (null == map.get(47129).getResponseBytes()) {
                    addModel.showShortToast(R.string.setting_failed);
                } else {
                    addModel.showShortToast(R.string.setting_success);
                    if (listener != null) {
                        listener.onModifyResult(true, finalName);
                    }
                    // Optimizer data is re-read after a successful write so the list shows the new
                    // name.
                    readOptData();
                }
            }
        });
    }

    /**
     * Sends the one-shot list and decodes each group; an empty list returns without a request.
     * readOptOnlineStatus runs first because it sets isShowBackup, used by getBackupStatus, and
     * isOptEnableBySafetyBoxStat, used by readSafetyBoxStat. Inside the safety box group, the
     * setting status is decoded before the box status so refreshOptStatBySafetyBoxstat sees the
     * current safeBoxExist.
     */
    @Override
    public void initDeviceInfo() {
        Logger2.debug(TAG, "initDeviceInfo() called");
        if (initDeviceInfolist.isEmpty()) {
            return;
        }
        ConnectServiceUtil.readRegister(initDeviceInfolist, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                readOptOnlineStatus(map.get(30209));
                if (isStoreMeterShow()) {
                    readStoreMeterAddr(map.get(47003));
                    readStoreMeterTypeName(map.get(47002));
                    readStoreMeterStatus(map.get(37100));
                }
                if (isStoreStorageShow()) {
                    Logger2.debug(TAG, "initDeviceInfo() called isStoreStorageShow");
                    readStoreStorageTypeName(map.get(47000));
                    readStoreStorageVersion(map.get(37026));
                    readStoreStorageAddr(map.get(47001));
                    readStoreStorageStat(map.get(37000));
                }
                obtainDbCnType();
                if (isBackupShow()) {
                    Logger2.debug(TAG, "initDeviceInfo  getBackupStatus");
                    getBackupStatus(map.get(37653), false);
                }
                if (isSafetyBoxShow()) {
                    readSafetyBoxSettingStatus(map.get(47120));
                    readSafetyBoxStat(map.get(37254));
                }
            }
        });
    }

    /**
     * A status of 1 marks a good read. A null or failed result falls back to 4 instead of
     * skipping, so the view is refreshed either way. isCloseDialog is true only on the
     * confirmation path through readBackupStatus.
     */
    private void getBackupStatus(RegisterResult res, boolean isCloseDialog) {
        int value = 4;
        if (res != null && 1 == res.getStatus()) {
            byte[] data = res.getResponseBytes();
            value = ByteUtils.bytesToUnsignedShort(data);
        } else {
            Logger2.debug(TAG, "getBackupStatus  read37653  error");
        }
        Logger2.debug(TAG, "getBackupStatus   backupStatusValue = " + value + " isCloseDialog = " + isCloseDialog
                + " isShowBackup = " + isShowBackup);
        addModel.refreshBackupStatus(isShowBackup, value, isCloseDialog);
    }

    @Override
    public void resetTimerCounter() {
        timerCounter = 0;
    }

    /**
     * Quick reads fire when the counter mod 6 is 0, slow reads when mod 20 is 1, and optimizer
     * reads when mod 180 is 0. Trace: tick 0 quick and optimizer, tick 1 slow, tick 6 quick, tick
     * 21 slow, tick 180 quick and optimizer. A slow tick is 1 plus a multiple of 20, which is odd,
     * so it never lands on a quick or optimizer tick.
     */
    @Override
    public void procTimerReadEquipData() {
        if (0 == (timerCounter % 6)) {
            readDeviceInfoQuick();
        }
        if (1 == (timerCounter % 20)) {
            readDeviceInfo();
        }
        if (0 == (timerCounter % 180)) {
            readOptData();
        }
        timerCounter++;
    }

    /**
     * Read register data
     */
    private void readDeviceInfo() {
        // While an earlier slow request is unanswered, the tick is skipped rather than queued.
        if (readDeviceInfoSendFlag) {
            readDeviceInfoSendFlag = false;
            if (refreshDeviceInfolist.isEmpty()) {
                return;
            }
            ConnectServiceUtil.readRegister(refreshDeviceInfolist, new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    // Besides the five display fields, readPData decodes 30075 and the four power
                    // registers into the range values.
                    if (isStoreStorageShow()) {
                        readStoreStorageFullDischargeCap(map.get(47082));
                        readStoreFullStorageChargeCap(map.get(47081));
                        readStoreStorageMaxDischargePower(map.get(47077));
                        readStoreStorageMaxChargePower(map.get(47075));
                        readStoreStorageWorkType(map.get(47004));
                        readPData(map);
                    }
                    readDeviceInfoSendFlag = true;
                }
            });
        } else {
            return;
        }
    }

    /**
     * Polls status registers on every sixth tick, then asks for the optimizer search state. The
     * flag keeps a slow device from receiving overlapping requests.
     */
    private void readDeviceInfoQuick() {
        Logger2.debug(TAG, "readDeviceInfoQuick() called");
        if (readDeviceInfoQuickSendFlag) {
            readDeviceInfoQuickSendFlag = false;
            if (refreshDeviceInfolistQuick.isEmpty()) {
                return;
            }

            ConnectServiceUtil.readRegister(refreshDeviceInfolistQuick, new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    if (isStoreMeterShow()) {
                        readStoreMeterStatus(map.get(37100));
                    }
                    if (isStoreStorageShow()) {
                        readStoreStorageStat(map.get(37000));
                    }
                    // Pushes the status strings just refreshed to the settings fragments.
                    obtainDbCnType();
                    if (isBackupShow()) {
                        Logger2.debug(TAG, "6s refresh  readDeviceInfoQuick  getBackupStatus");
                        readOptOnlineStatus(map.get(30209));
                        getBackupStatus(map.get(37653), false);
                    }
                    if (isSafetyBoxShow()) {
                        readSafetyBoxStat(map.get(37254));
                    }
                    readDeviceInfoQuickSendFlag = true;
                }
            });
            // The search-state read is sent on every quick tick that sends, without waiting for
            // the register reply above.
            readOptSearchStatus();
        } else {
            return;
        }
    }

    /**
     * A null body keeps the previous address; otherwise the unsigned 16-bit value is stored as
     * decimal text, for example 11 becomes "11".
     */
    private void readStoreMeterAddr(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreMeterAddrexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        storeMeterAddr = "" + ByteUtils.bytesToUnsignedShort(data);
    }

    /**
     * The status is also copied into mDbStauts, which obtainDbCnType forwards, before the view is
     * told.
     */
    private void readStoreMeterStatus(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreMeterStatusexp code" + res.getResponseLength() + "err code"
                    + res.getResponseCode());
            return;
        }
        storeMeterStatus = "" + ByteUtils.bytesToUnsignedShort(data);
        mDbStauts = storeMeterStatus;
        addModel.refreshStoreMeterStatus(storeMeterStatus);
    }

    /**
     * Unlike the address, a failed read is not skipped: the code stays 0 and MeterModel's name for
     * code 0 is shown.
     */
    private void readStoreMeterTypeName(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        int value = 0;
        if (null == data) {
            Logger2.debug(TAG, "readStoreMeterTypeNameexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
        } else {
            value = ByteUtils.bytesToUnsignedShort(data);
        }
        storeMeterTypeName = MeterModel.getRawNameByCode(value);
        Logger2.debug(TAG, "readStoreMeterTypeName" + (storeMeterTypeName));
        addModel.refreshStoreMeterName(storeMeterTypeName);
    }

    /**
     * Integer division drops the last digit: a raw 1234 becomes "123". The charge capacity below
     * is scaled the same way.
     */
    private void readStoreStorageFullDischargeCap(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreStorageFullDischargeCapexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        fullDischargeCap = "" + ByteUtils.bytesToUnsignedShort(data) / 10;
    }

    private void readStoreFullStorageChargeCap(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreFullStorageChargeCapexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        fullChargeCap = "" + ByteUtils.bytesToUnsignedShort(data) / 10;
    }

    /**
     * Two-register value decoded as an int and shown without scaling; the charge power below is
     * read the same way.
     */
    private void readStoreStorageMaxDischargePower(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreStorageMaxDischargePowerexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        maxDischargePower = "" + (ByteUtils.bytesToInt(data));
    }

    private void readStoreStorageMaxChargePower(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreStorageMaxChargePowerexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        maxChargePower = ("" + (ByteUtils.bytesToInt(data)));
    }

    /**
     * Besides updating the view, the status string is copied into mCnStaus for obtainDbCnType.
     */
    private void readStoreStorageStat(RegisterResult res) {
        Logger2.debug(TAG, "readStoreStorageStat() called with: res = [" + res + "]");
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreStorageStatexp code" + res.getResponseLength() + "err code"
                    + res.getResponseCode());
            return;
        }
        storeStorageStatus = ("" + (ByteUtils.bytesToUnsignedShort(data)));
        mCnStaus = storeStorageStatus;
        addModel.refreshStoreStorageStatus(storeStorageStatus);
        Logger2.debug(TAG, "readStoreStorageStat() called with: mCnStaus = [" + mCnStaus + "]");
    }
    /**
     * A failed read falls back to code 0, which getBatteryType maps to an empty name, so the view
     * clears the storage name.
     */
    private void readStoreStorageTypeName(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        int typeValue = 0;
        if (null == data) {
            Logger2.debug(TAG, "readStoreStorageTypeNameexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
        } else {
            typeValue = ByteUtils.bytesToUnsignedShort(data);
        }
        storeStorageTypeName = (getBatteryType(typeValue));
        addModel.refreshStoreStorageName(storeStorageTypeName);
    }

    /**
     * Ten registers give 20 bytes decoded with the default charset; trim removes leading and
     * trailing characters up to space, including zero padding.
     */
    private void readStoreStorageVersion(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreStorageVersionexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        storeStorageVersion = new String(data, Charset.defaultCharset()).trim();
    }

    private void readStoreStorageAddr(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreStorageAddrexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        storeStorageAddr = ("" + ByteUtils.bytesToUnsignedShort(data));
    }

    /**
     * Stored as decimal text and returned as the last element of getStoreMeterData and the seventh
     * of getStoreStorageData.
     */
    private void readStoreStorageWorkType(RegisterResult res) {
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readStoreStorageWorkTypeexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        storeStorageWorkType = "" + (ByteUtils.bytesToUnsignedShort(data));
    }

    /**
     * Reads five values in fixed order and returns at the first missing body, so the fields after
     * it keep their earlier values. pMax uses integer division by 1000: 5500 becomes 5.
     */
    private void readPData(AbstractMap<Integer, RegisterResult> map) {
        RegisterResult res;
        byte[] data;
        res = map.get(30075);
        data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "read30075exp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        pMax = (ByteUtils.bytesToInt(data)) / 1000;
        res = map.get(37007);
        data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "37007exp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        ratedChargePower = (ByteUtils.bytesToInt(data));
        res = map.get(37009);
        data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "37009exp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        ratedDischargePower = (ByteUtils.bytesToInt(data));
        res = map.get(37046);
        data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "37046exp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        chargePowerUpperLimit = (ByteUtils.bytesToInt(data));
        res = map.get(37048);
        data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "37048exp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        dischargePowerUpperLimit = (ByteUtils.bytesToInt(data));
    }

    /**
     * 读取优化器PLC注册状态(是否已添加安全逻辑板)
     *
     * @param res 回调数据
     */
    private void readSafetyBoxSettingStatus(RegisterResult res) {
        // Only a value of 1 counts as a registered box. A failed read counts as absent, which also
        // closes the initial progress dialog.
        byte[] data = res.getResponseBytes();
        int value = 0;
        if (null == data) {
            Logger2.debug(TAG, "readSafetyBoxSettingStatusexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
        } else {
            value = ByteUtils.bytesToUnsignedShort(data);
        }
        if (value == 1) {
            safeBoxExist = true;
            addModel.refreshSafetyBox(true);
        } else {
            safeBoxExist = false;
            addModel.refreshSafetyBox(false);
            addModel.closeInitProgressDialog();
        }
    }

    /**
     * 根据安全逻辑板开关刷新优化器开关
     *
     * @param stat 返回值
     */
    private void refreshOptStatBySafetyBoxstat(int stat) {
        // A status of 0 turns the optimizer off. A nonzero status turns it on only when a box is
        // registered, and otherwise leaves it unchanged. The prior value goes to refreshOptView so
        // that the view changes only on an actual switch.
        boolean optStatus = isOptEnable;
        if (stat == 0) {
            addModel.closeInitProgressDialog();
            isOptEnable = false;
        } else {
            if (safeBoxExist) {
                isOptEnable = true;
            }
        }
        refreshOptView(optStatus);
    }

    /**
     * 读取安全逻辑板状态
     *
     * @param res 回调数据
     */
    private int readSafetyBoxStat(RegisterResult res) {
        // Returns 0 on a failed read without touching the view. Otherwise it updates the optimizer
        // switch only when the box controls it, and always shows the status.
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readSafetyBoxStatexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return 0;
        }
        int stat = ByteUtils.bytesToUnsignedShort(data);
        if (isOptEnableBySafetyBoxStat) {
            refreshOptStatBySafetyBoxstat(stat);
        }
        addModel.refreshSafetyBoxStatus(stat);
        return stat;
    }

    /**
     * 刷新优化器在线状态
     */
    private void refreshOptOnlineStatus() {
        // Standalone read of 30209 that applies the same decoding as initDeviceInfo.
        ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(30209, 2));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                readOptOnlineStatus(map.get(30209));
            }
        });
    }

    /**
     * 根据optEnable(优化器总开关状态)刷新优化器数据和优化器Layout
     *
     * @param optStatus true:之前开，false:之前关
     */
    private void refreshOptView(boolean optStatus) {
        // Any change shows or hides the optimizer area. Only an off-to-on change also reads
        // optimizer data: false to true triggers readOptData, while true to false only hides.
        if (optStatus != isOptEnable) {
            addModel.showOptimizer(isOptEnable);
        }
        if (!optStatus && isOptEnable) {
            Logger2.error(TAG, "refresh opt" + optStatus + isOptEnable);
            readOptData();
        }
    }

    /**
     * 读取优化器在线状态
     *
     * @param res 回调数据
     */
    private void readOptOnlineStatus(RegisterResult res) {
        // Bit 5 set means the optimizer is on and not controlled by the box. Bit 5 clear hands
        // control to the box status and leaves isOptEnable as it was. Bit 6 gives isShowBackup.
        // Example: 96 (0x60) sets both; 32 (0x20) enables the optimizer and hides backup; 0 hands
        // control to the box and hides backup.
        byte[] data = res.getResponseBytes();
        if (null == data) {
            Logger2.debug(TAG, "readOptOnlineStatusexp code" + res.getResponseLength() + "err code" + res.getResponseCode());
            return;
        }
        int level1Feature = ByteUtils.bytesToInt(data);
        boolean optStatus = isOptEnable;
        if (((level1Feature >> 5) & 0x1) != 0) {
            isOptEnable = true;
            isOptEnableBySafetyBoxStat = false;
        } else {
            isOptEnableBySafetyBoxStat = true;
        }
        if (((level1Feature >> 6) & 0x1) != 0) {
            isShowBackup = true;
        } else {
            isShowBackup = false;
        }
        refreshOptView(optStatus);
    }

    @Override
    public void readOptData() {
        // Skipped while the optimizer is off or the user is editing the list by hand; then only
        // the initial progress dialog is closed.
        if (isOptEnable && !addModel.isManualEditOpt()) {
            readOpmtizerNumber();
            readOptSearch();
        } else {
            Logger2.info(TAG, "isOptEnable :" + isOptEnable + "-" + "addModel.isManualEditOpt():" + addModel.isManualEditOpt());
            addModel.closeInitProgressDialog();
        }
    }

    /**
     * Recovers the previously shown state by comparing the view's search label with the label
     * strings; any other text counts as SEARCH_FAIL. If that state differs from the device's and
     * the device is not searching, optimizer data is re-read. Example: the label says searching
     * and the device reports SEARCH_SUCCESS, so readOptData runs.
     */
    @Override
    public void readOptSearchStatus() {
        RegisterReader.readSearchState(new RegisterReader.SearchStateCallback() {
            @Override
            public void onSearchStateChanged(RegisterReader.SearchState searchStatus, int errorCode, int progress) {
                Logger2.info(TAG, "readOptSearch result :" + searchStatus + "-" + "failCode :" + errorCode);

                // This must be computed before updateStatus, which overwrites the label being
                // compared.
                RegisterReader.SearchState format = addModel.getGetOptSearchStatus().equals(context.getString(R.string.dongle_device_searching)) ? RegisterReader.SearchState.SEARCHING :
                        addModel.getGetOptSearchStatus().equals(context.getString(R.string.fh_opt_search_status_success)) ? RegisterReader.SearchState.SEARCH_SUCCESS :
                                addModel.getGetOptSearchStatus().equals(context.getString(R.string.fh_opt_search_status_start)) ? RegisterReader.SearchState.SEARCH_START : RegisterReader.SearchState.SEARCH_FAIL;
                updateStatus(searchStatus, errorCode);

                //状态发生变化且不在搜索中时重新读取优化器数据
                if (format != searchStatus && searchStatus != RegisterReader.SearchState.SEARCHING) {
                    readOptData();
                }
            }
        });
    }

    /**
     * Writes 196620 across two registers at 45041. A good write status records the add case and
     * schedules operateBackupCheck after 5 s; a bad one reports failure at once.
     */
    @Override
    public void addBackup() {
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(45041, 2, 196620));
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(45041);
                if (null != result && 1 == result.getStatus()) {
                    Logger2.debug(TAG, "addBackup 45041  send success");
                    addOrDelete = ADD_BACKUP_CHECK_SUCCESS;
                    handler.sendEmptyMessageDelayed(CHECK_BACKUP_MESSAGE, DELAY_TIME_CHECK_BACKUP);
                } else {
                    Logger2.debug(TAG, "addBackup 45041  send error");
                    addModel.onAddOrDeleteBackupFail(true);
                }

            }
        });
    }

    /**
     * Reads 30209 and tests bit 6: an add succeeds if it is set, a delete if it is clear, and
     * either success re-reads 37653 with the dialog closed. isShowBackup is updated from the bit
     * whatever the outcome; a failed read only logs.
     */
    private void operateBackupCheck() {
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(30209, 2));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(30209);
                if (null != result && 1 == result.getStatus()) {
                    int resultValue = ByteUtils.bytesToInt(result.getResponseBytes());
                    Logger2.debug(TAG, "checkBackupIsAdd  read30209  resultValue = " + resultValue);
                    isShowBackup = ((resultValue >> 6) & 0x1) != 0;
                    if (addOrDelete == ADD_BACKUP_CHECK_SUCCESS) {
                        if (((resultValue >> 6) & 0x1) != 0) {
                            addModel.onCheckBackupReuslt(true);
                            readBackupStatus();
                        } else {
                            addModel.onAddOrDeleteBackupFail(true);
                        }
                    } else if (addOrDelete == DELETE_BACKUP_CHECK_SUCCESS) {
                        if (((resultValue >> 6) & 0x1) == 0) {
                            addModel.onCheckBackupReuslt(false);
                            readBackupStatus();
                        } else {
                            addModel.onAddOrDeleteBackupFail(false);
                        }
                    }
                } else {
                    Logger2.debug(TAG, "checkBackupIsAdd  read30209  error");
                }
            }
        });
    }

    /**
     * Confirmation-path read of 37653; passing true lets the view close its dialog with the new
     * status.
     */
    private void readBackupStatus() {
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(37653, 1));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                Logger2.debug(TAG, "readBackupStatus  getBackupStatus");
                getBackupStatus(map.get(37653), true);

            }
        });
    }

    /**
     * Mirrors addBackup with register 45043 and the delete case, so the later check expects bit 6
     * of 30209 to be clear.
     */
    @Override
    public void deleteBackup() {
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(45043, 2, 196620));
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(45043);
                if (null != result && 1 == result.getStatus()) {
                    Logger2.debug(TAG, "deleteBackup  45043  send success ");
                    addOrDelete = DELETE_BACKUP_CHECK_SUCCESS;
                    handler.sendEmptyMessageDelayed(CHECK_BACKUP_MESSAGE, DELAY_TIME_CHECK_BACKUP);
                } else {
                    Logger2.debug(TAG, "deleteBackup  45043  send error ");
                    addModel.onAddOrDeleteBackupFail(false);
                }
            }
        });
    }

    /**
     * 读取在线的优化器数量
     */
    private void readOpmtizerNumber() {
        // The count is decoded as a signed short and also saved in preferences under "number"; a
        // null body leaves optOnlineNumber unchanged.
        Logger2.info(TAG, "readOptNum");
        final ArrayList<RegisterRequest> optList = new ArrayList<>();
        optList.add(new RegisterRequest(37201, 1));
        ConnectServiceUtil.readRegister(optList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult res = map.get(37201);
                byte[] data = res.getResponseBytes();
                if (null == data) {
                    Logger2.debug(TAG, "read readOpmtizerNumber!");
                    return;
                }
                optOnlineNumber = ByteUtils.bytesToShort(data);
                Logger2.debug(TAG, "read opt ol num " + optOnlineNumber);
                PreferencesUtils.getInstance().putInt2("number", optOnlineNumber);
            }
        });
    }

    /**
     * 读取开始和结束时间段内优化器数据
     */
    private void readOptRealTimeData() {
        // The callback value divided by 1000 gives the end time, and the start is 600 earlier. For
        // example 3,600,000 gives end 3600 and start 3000.
        RegisterReader.readLongValue(new RegisterReader.LongCallback() {
            @Override
            public void onLongResult(long value) {
                int endTime = (int) (value / 1000);
                int startTime = endTime - 10 * 60;
                Logger2.debug(TAG, "starttime :" + startTime + "   endtime:" + endTime);
                addModel.sendGetRealTimeDataCommand(startTime, endTime);
            }
        });
    }

    /**
     * Read the list of devices in the PLC method.
     */
    private void readFeatureFile(final boolean isSearchEnd) {
        // Reads the optimizer list file. On valid data it stores the items, cancels pending
        // retries and, after a search, updates the layout, dismisses the dialog after 1 s and
        // stops polling. It then requests real-time data if optimizers are online, or shows the
        // file items without real-time data. Invalid or missing data is retried before an
        // empty-data list is shown.
        Logger2.info(TAG, "Read optimizer device list information isSearchEnd:" + isSearchEnd);
        ReadSerialOptimizerFile serialOptimizerFile = new ReadSerialOptimizerFile(context,false);
        serialOptimizerFile.start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] optBytes, int errorCode) {
                if (null != optBytes && OptimizerFileParser.checkDataValid(optBytes)) {
                    OptimizerFileData data = OptimizerFileParser.wrapData(optBytes);
                    mItems = data.mItems;
                    // This read succeeded, so any retry still queued is dropped.
                    mDelayReadHandler.removeMessages(DELAY_READ_OPT_FEATURE_FILE);
                    if (isSearchEnd) {
                        addModel.showManaulSearchLayoutUpdate(true);
                        // The dismissal goes through mDelayReadHandler, so removeDelayReadHandler
                        // can cancel it.
                        mDelayReadHandler.sendEmptyMessageDelayed(DELAY_DISMISS_SEARCHDIALOG, 1000);//dismiss
                        stopScanOptRunnable();
                    }
                    if (optOnlineNumber > 0) {
                        readOptRealTimeData();
                    } else {
                        ArrayList<PvRealTimeData> dates = new ArrayList<>();
                        addModel.showXuanPeiView(writeDate(dates));
                    }
                } else {
                    // The post-decrement allows three retries for a count of 3: the fourth failure
                    // shows the list. Each retry is a DELAY_READ_OPT_FEATURE_FILE message, whose
                    // handler calls readFeatureFile(false).
                    if (readFeatureFileRetryCount-- > 0) {
                        Logger2.info(TAG, "Read optimizer device list information and try again:" + readFeatureFileRetryCount);
                        mDelayReadHandler.sendEmptyMessageDelayed(DELAY_READ_OPT_FEATURE_FILE, 1000);
                    } else {
                        ArrayList<PvRealTimeData> dates = new ArrayList<>();
                        addModel.showXuanPeiView(writeDate(dates));

                        if (isSearchEnd) {
                            addModel.showManaulSearchLayoutUpdate(true);
                            mDelayReadHandler.sendEmptyMessageDelayed(DELAY_DISMISS_SEARCHDIALOG, 1000);//dismiss
                            stopScanOptRunnable();
                        }
                    }
                }
            }
        }, false);
    }

    /**
     * While the device is searching, the list is cleared and the initial dialog closed. Any other
     * state arms three retries and reads the feature file through the handler.
     */
    private void readOptSearch() {
        RegisterReader.readSearchState(new RegisterReader.SearchStateCallback() {
            @Override
            public void onSearchStateChanged(RegisterReader.SearchState searchStatus, int errorCode, int progress) {
                Logger2.info(TAG, "readOptSearch result :" + searchStatus + "-" + "failCode :" + errorCode);

                updateStatus(searchStatus, errorCode);
                if (searchStatus == RegisterReader.SearchState.SEARCHING) {
                    addModel.clearOptLayout();
                    addModel.closeInitProgressDialog();
                } else {
                    readFeatureFileRetryCount = 3;
                    mDelayReadHandler.sendEmptyMessage(DELAY_READ_OPT_FEATURE_FILE);
                }
            }
        });
    }
    /**
     * Maps each device state to its label; failures pick a string from the error code, and a state
     * not listed leaves the label unchanged.
     */
    private void updateStatus(RegisterReader.SearchState searchStatus, int errorCode) {
        if (searchStatus == RegisterReader.SearchState.SEARCHING) {//搜索中
            addModel.updateSearchStatus(R.string.dongle_device_searching);
        } else if (searchStatus == RegisterReader.SearchState.SEARCH_SUCCESS) {//搜素成功
            addModel.updateSearchStatus(R.string.fh_opt_search_status_success);
        } else if (searchStatus == RegisterReader.SearchState.SEARCH_FAIL) {
            addModel.updateSearchStatus(optFailCodeContent(errorCode));
        } else if (searchStatus == RegisterReader.SearchState.SEARCH_START) {
            addModel.updateSearchStatus(R.string.fh_opt_search_status_start);
        }
    }

    /**
     * Merges real-time data into the items from the last feature file; an empty list yields the
     * file items without live values.
     */
    @Override
    public ArrayList<OptimizerFileData.PLCItem> writeDate(ArrayList<PvRealTimeData> datas) {
        return PlcItemsParser.mergeAndSortPlcItems(datas, mItems, false);
    }

    /**
     * Null or empty input returns null rather than an empty map. Otherwise the entries are copied
     * into a TreeMap ordered by ascending key.
     */
    @Override
    public Map<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMapByKey(Map<Integer, ArrayList<OptimizerFileData.PLCItem>> map) {
        if (null == map || map.isEmpty()) {
            return null;
        }
        Map<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMap = new TreeMap<Integer, ArrayList<OptimizerFileData.PLCItem>>(new IntegerKeyComparator());
        sortMap.putAll(map);
        return sortMap;
    }

    /**
     * Raw comparator that casts both arguments to Integer, so it expects Integer keys only.
     */
    class IntegerKeyComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Integer i1 = ((Integer) o1);
            Integer i2 = ((Integer) o2);
            return compareKeys(i1, i2);
        }

        public int compareKeys(Integer i1, Integer i2) {
            return (i1).compareTo(i2);
        }
    }

    /**
     * The view reads this state to decide how to close the automatic-search dialog.
     */
    @Override
    public OptSearchResult getmIsDismissAutoSearchDialog() {
        return mIsDismissAutoSearchDialog;
    }

    /**
     * Reset to READ_START by startSearchOpt and by every cancel reply; set to a failure or result
     * state by the progress and location reads.
     */
    private OptSearchResult mIsDismissAutoSearchDialog = OptSearchResult.READ_START;

    /**
     * Writing 0 to 47140 starts the scan; sendCancleScanOpt writes 1 to the same register. On
     * failure the response code and length are passed to ErrorToast cast to byte, which keeps only
     * their low 8 bits, and the search state is re-read to restore the label.
     */
    @Override
    public void scanOptimizerLocation() {
        Logger2.info(TAG, "scanOptimizerLocation");
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(47140, 1, 0));
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(47140);
                if (null != result && result.getStatus() == 1) {
                    startSearchOpt(0, 0);
                } else {
                    Logger2.debug(TAG, "start optimizer location fail!");
                    addModel.closeProgressDialog();
                    if (result != null) {
                        ErrorToast.showErrCode((byte) result.getResponseCode(), (byte) result.getResponseLength());
                    } else {
                        Logger2.debug(TAG, "NullPointerException happened to result");
                    }
                    readOptSearchStatus();
                }
            }
        });
    }

    /**
     * Resets the search state and the failure count, sets the label and dialog to the given
     * progress and status, then starts polling.
     */
    @Override
    public void startSearchOpt(int progress, int status) {
        Logger2.info(TAG, "startAutoSearchOpt");
        addModel.updateSearchStatus(R.string.dongle_device_searching);
        addModel.clearOptLayout();
        addModel.setmIsBackgroundSearch(false);
        mIsDismissAutoSearchDialog = OptSearchResult.READ_START;
        mReadSearchOptFailCount = 0;
        mIsScanOpt = true;
        // post runs the first poll at once; the runnable then reposts itself every 3000 ms while
        // mIsScanOpt stays true.
        mHandlerSearchOpt.post(optSearchOptRunnable);
        addModel.showSearchDialog(0);
        addModel.updateSearchDialogStatus(status);
        addModel.updateSearchProgress(progress);
    }

    public enum OptSearchResult {
        READ_START, READ_PROGRESS_FAIL, READ_LOCATION_FAIL, READ_LOCATION_EXCEPTION, READ_LOCATION_SUCCESS
    }

    /**
     * Read by the runnable and by all three poll callbacks, so a reply arriving after
     * stopScanOptRunnable is ignored.
     */
    private boolean mIsScanOpt = false;
    private Handler mHandlerSearchOpt = new Handler();
    /**
     * Each run sends three independent reads (progress, found count, status) without waiting for
     * the replies, then schedules the next run.
     */
    private Runnable optSearchOptRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.debug(TAG, "-- optSearchOptRunnable --" + "mIsScanOpt:" + mIsScanOpt);
            if (mIsScanOpt) {
                readOptLocationProgress();
                readSearchOpmtizerNumber();
                readOpmtizerStatus();
                mHandlerSearchOpt.postDelayed(optSearchOptRunnable, 3000);
            } else {
                mHandlerSearchOpt.removeCallbacks(optSearchOptRunnable);
            }

        }
    };

    /**
     * 停止自动搜索的轮询任务
     */
    @Override
    public void stopScanOptRunnable() {
        // Clearing the flag also makes replies already in flight return early, not just future
        // runs.
        Logger2.info(TAG, "stopScanOptRunnable");
        mIsScanOpt = false;
        mHandlerSearchOpt.removeCallbacks(optSearchOptRunnable);
    }

    /**
     * Values up to 100 move the progress bar; at 100 or more the location result is read. Polling
     * continues, so each tick at 100 or more sends another readLocationStatus until
     * readFeatureFile stops polling.
     */
    private void readOptLocationProgress() {
        Logger2.info(TAG, "readOptLocationProgress");
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(37203, 1));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                if (!mIsScanOpt) {
                    Logger2.info(TAG, "readOptLocationProgress mIsScanOpt true");
                    return;
                }
                RegisterResult result = map.get(37203);
                if (null != result && result.getStatus() == 1) {
                    mReadSearchOptFailCount = 0;
                    byte[] data = result.getResponseBytes();
                    int value = ByteUtils.bytesToUnsignedShort(data);
                    Logger2.debug(TAG, "READ_LOCATION_PROGRESS  value =" + value);
                    if (null != addModel.getOptSearceNumberDialog() && value <= 100) {
                        addModel.updateSearchProgress(value);
                    }
                    if (value >= 100) {
                        readLocationStatus();
                    }
                } else {
                    Logger2.debug(TAG, "start optimizer location fail!" + mReadSearchOptFailCount);
                    mReadSearchOptFailCount++;
                    // Failures are counted across ticks and reset by any good read. The third
                    // failure in a row (count above 2), while the dialog exists, marks
                    // READ_PROGRESS_FAIL and shows the dialog with 65535; without a dialog the
                    // count keeps rising.
                    if (null != addModel.getOptSearceNumberDialog() && mReadSearchOptFailCount > 2) {
                        mReadSearchOptFailCount = 0;
                        mIsDismissAutoSearchDialog = OptSearchResult.READ_PROGRESS_FAIL;
                        addModel.showSearchDialog(65535);
                    }
                }
            }
        });
    }

    /**
     * Passes the raw unsigned status to the dialog; a failed read only logs.
     */
    private void readOpmtizerStatus() {
        Logger2.info(TAG, "readOpmtizerStatus");
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(37206, 1));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(37206);
                if (!mIsScanOpt) {
                    Logger2.info(TAG, "readOpmtizerStatus mIsScanOpt true");
                    return;
                }
                if (null != result && result.getStatus() == 1) {
                    byte[] data = result.getResponseBytes();
                    int value = ByteUtils.bytesToUnsignedShort(data);
                    Logger2.info(TAG, "readOpmtizerStatus status:" + value);

                    addModel.updateSearchDialogStatus(value);
                } else {
                    Logger2.debug(TAG, "read opt status  is err!");
                }
            }
        });
    }

    /**
     * Decoded as a signed short; the dialog count is updated only while the dialog is showing.
     */
    private void readSearchOpmtizerNumber() {
        Logger2.info(TAG, "readSearchOpmtizerNumber");
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(37207, 1));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(37207);
                if (!mIsScanOpt) {
                    Logger2.info(TAG, "readSearchOpmtizerNumber mIsScanOpt true");
                    return;
                }
                if (null != result && result.getStatus() == 1) {
                    byte[] data = result.getResponseBytes();
                    short value = ByteUtils.bytesToShort(data);
                    Logger2.info(TAG, "showDialog  :  " + "optOnlineNumber" + "+Automatic search:" + value + " piece");
                    if (null != addModel.getOptSearceNumberDialog() && addModel.getOptSearceNumberDialog().isShowing()) {
                        addModel.showSearchDialog(value);
                    }
                } else {
                    Logger2.info(TAG, "read opt number  is err!");
                }
            }
        });
    }

    /**
     * Counts consecutive failed progress reads; startSearchOpt and each good read reset it.
     */
    private int mReadSearchOptFailCount = 0;

    /**
     * Values 0 to 2 mark success and 3 or 4 an exception; any other value leaves the state as it
     * was, and a failed read marks READ_LOCATION_FAIL.
     */
    private void readLocationStatus() {
        Logger2.info(TAG, "readLocationStatus");
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(37208, 1));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(37208);
                if (null != result && result.getStatus() == 1) {
                    byte[] data = result.getResponseBytes();
                    for (int i = 0; i < data.length; i++) {
                        Logger2.debug(TAG, "" + data[i]);
                    }
                    short value = ByteUtils.bytesToShort(data);
                    Logger2.debug(TAG, "readLocationStatus :" + value);

                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                            mIsDismissAutoSearchDialog = OptSearchResult.READ_LOCATION_SUCCESS;
                            break;
                        case 3:
                        case 4:
                            mIsDismissAutoSearchDialog = OptSearchResult.READ_LOCATION_EXCEPTION;
                            break;
                        default:
                            break;
                    }
                } else {
                    Logger2.debug(TAG, "read opt number  is err!");
                    mIsDismissAutoSearchDialog = OptSearchResult.READ_LOCATION_FAIL;
                }
                // Runs on every outcome, so the count and list are refreshed and polling stopped
                // even when the location read fails.
                searchSuccessReadOptNumber();
            }
        });
    }

    /**
     * Writes 1 to 47140. The dismiss state resets to READ_START whatever the reply; only a good
     * status stops polling and reports success.
     */
    @Override
    public void sendCancleScanOpt() {
        Logger2.info(TAG, "cancleAutoScanOpt");
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(47140, 1, 1));
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(47140);
                mIsDismissAutoSearchDialog = OptSearchResult.READ_START;
                if (null != result && result.getStatus() == 1) {
                    stopScanOptRunnable();
                    addModel.searchCancleSuccess();
                } else {
                    Logger2.info(TAG, "sendCancleAutoScanOpt fail");
                    if (result != null) {
                        ErrorToast.showErrCode((byte) result.getResponseCode(), (byte) result.getResponseLength());
                    }
                    addModel.searchCancleFail();

                }
            }
        });
    }

    /**
     * Keeps only the digits of the text and parses them; "12 pcs" gives 12. Text with no digits
     * leaves an empty string whose parse throws, so the result is 0, as for an empty view.
     */
    @Override
    public int optNumber(TextView textViewnumber) {
        Logger2.debug(TAG, "textViewnumber:" + textViewnumber.getText().toString());
        int xuanNumber = 0;
        if (!textViewnumber.getText().toString().equals("")) {
            String resultNumber = "";
            try {
                int i = 0;
                //只保留数字字符
                for (i = 0; i < textViewnumber.getText().length(); i++) {
                    if ('0' <= textViewnumber.getText().charAt(i) && '9' >= textViewnumber.getText().charAt(i)) {
                        resultNumber += textViewnumber.getText().charAt(i);
                    }
                }
                xuanNumber = Integer.parseInt(resultNumber.trim());
            } catch (Exception e) {
                xuanNumber = 0;
            }
        }
        return xuanNumber;
    }

    /**
     * The list last sent by sendMuaulOptData.
     */
    private ArrayList<OptimizerFileData.PLCItem> allLis;

    /**
     * Builds the payload and hands it to ConnectService with TAG 1116; the service sends it.
     */
    @Override
    public void sendMuaulOptData(Context context, ArrayList<OptimizerFileData.PLCItem> mList) {
        allLis = mList;
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1116);
        intent.putExtra("CUSTOM_DATA", startWriteOptData(allLis));
        context.startService(intent);
    }

    /**
     * 组装手动添加的优化器列表数据
     */
    private byte[] startWriteOptData(ArrayList<OptimizerFileData.PLCItem> list) {
        //head
        byte[] version = new byte[4];
        // The header is 14 bytes: the four bytes of "V101" at 0 to 3, zeros at 4 to 11, and the
        // item count as two bytes at 12 and 13.
        byte[] bversion = "V101".getBytes(Charset.defaultCharset());
        System.arraycopy(bversion, 0, version, 0, bversion.length);
        byte[] head = new byte[14];
        System.arraycopy(version, 0, head, 0, version.length);
        byte[] deviceNum = ByteUtils.intToShortBytes(list.size());
        System.arraycopy(deviceNum, 0, head, 12, deviceNum.length);
        // Each item takes 78 bytes after the header: address 0-1, status 2-3, id 4-5, index 6-7,
        // serial 8-27, version 28-57, name 58-77. Two items give 14 + 2 × 78 = 170 bytes, with the
        // second item at offset 92.
        byte[] data = new byte[list.size() * 78 + 14];
        System.arraycopy(head, 0, data, 0, head.length);
        // The index starts at -1 and is incremented before use, so the first item lands at offset
        // 14.
        int index = -1;
        for (OptimizerFileData.PLCItem plcItem : list) {
            index++;
            byte[] value = new byte[78];
            byte[] address = ByteUtils.intToShortBytes(plcItem.mAddress);
            byte[] status = ByteUtils.intToShortBytes(plcItem.statu);
            byte[] optId = ByteUtils.intToShortBytes(plcItem.mID);
            byte[] optIndex = ByteUtils.intToShortBytes(plcItem.mIndex);
            byte[] byteSn = plcItem.mSN.getBytes(Charset.defaultCharset());
            Logger2.debug(TAG, "byteSn.length:" + byteSn.length);
            // Text fields are sized to fixed slots; shorter ones are zero-padded to 20, 30 and 20
            // bytes.
            if (byteSn.length > 20) {
                byteSn = new byte[20];
            } else if (byteSn.length < 20) {
                byte[] sn = new byte[20];
                System.arraycopy(byteSn, 0, sn, 0, byteSn.length);
                byteSn = sn;
            }
            byte[] versionCodeByte = plcItem.mVersionCode.getBytes(Charset.defaultCharset());
            if (versionCodeByte.length > 30) {
                versionCodeByte = new byte[30];
            } else if (versionCodeByte.length < 30) {
                byte[] tempbyte = new byte[30];
                System.arraycopy(versionCodeByte, 0, tempbyte, 0, versionCodeByte.length);
                versionCodeByte = tempbyte;
            }
            byte[] optNameByte = plcItem.mOptName.getBytes(Charset.defaultCharset());
            if (optNameByte.length > 20) {
                optNameByte = new byte[20];
            } else if (optNameByte.length < 20) {
                byte[] optNamenew = new byte[20];
                System.arraycopy(optNameByte, 0, optNamenew, 0, optNameByte.length);
                optNameByte = optNamenew;
            }
            System.arraycopy(address, 0, value, 0, address.length);
            System.arraycopy(status, 0, value, 2, status.length);
            System.arraycopy(optId, 0, value, 4, optId.length);
            System.arraycopy(optIndex, 0, value, 6, optIndex.length);
            System.arraycopy(byteSn, 0, value, 8, byteSn.length);
            System.arraycopy(versionCodeByte, 0, value, 28, versionCodeByte.length);
            System.arraycopy(optNameByte, 0, value, 58, optNameByte.length);
            System.arraycopy(value, 0, data, 78 * index + 14, value.length);
        }
        Logger2.debug(TAG, "allDate:" + Arrays.toString(data));
        return data;
    }

    /**
     * If the device reports a search, or the label still says searching, the background search
     * dialog is shown. Otherwise a manual request opens the edit layout and an automatic one
     * starts a location scan.
     */
    @Override
    public void readLocationProgressClickSearchLayout(final boolean isManual) {

        Logger2.info(TAG, "readLocationProgressClickSearchLayout " + "isManual:" + isManual);
        RegisterReader.readSearchState(new RegisterReader.SearchStateCallback() {
            @Override
            public void onSearchStateChanged(RegisterReader.SearchState searchStatus, int errorCode, int progress) {
                Logger2.info(TAG, "readOptSearch result :" + searchStatus + "-" + "failCode :" + errorCode + "-" + "progress:" + progress);

                if (searchStatus == RegisterReader.SearchState.SEARCHING || addModel.getGetOptSearchStatus().equals(context.getString(R.string.dongle_device_searching))) {
                    addModel.closeProgressDialog();
                    addModel.showBackgroundSearchOptDialog(progress, errorCode);
                } else {
                    if (isManual) {//手动
                        addModel.showOptEditLayout();
                    } else {
                        scanOptimizerLocation();
                    }
                }
            }
        });
    }

    /**
     * Resumes the polling dialog when a search is already running at screen start. Idle states are
     * skipped: progress 0 with status 0, progress 65535, or progress 100 with status 65535. For
     * example, progress 40 with status 2 calls startSearchOpt(40, 2). A missing status body also
     * skips.
     */
    @Override
    public void readInitOptLocationProgress() {
        Logger2.info(TAG, "readInitOptLocationProgress");
        final ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(37203, 1));
        list.add(new RegisterRequest(37206, 1));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult resultProgress = map.get(37203);
                RegisterResult resultStatus = map.get(37206);
                byte[] dataProgress = resultProgress.getResponseBytes();
                if (null == dataProgress) {
                    return;
                }
                int progress = ByteUtils.bytesToUnsignedShort(dataProgress);
                byte[] dataStatus = resultStatus.getResponseBytes();
                if (null != dataStatus) {
                    int status = ByteUtils.bytesToUnsignedShort(dataStatus);
                    Logger2.info(TAG, "progress:" + progress + ",status:" + status);
                    if (!((progress == 0 && status == 0) || progress == 65535 || (progress == 100 && status == 65535))) {
                        startSearchOpt(progress, status);
                    }
                }
            }
        });
    }

    /**
     * Safety box actions are refused while a search is possible or running, as isSearchable
     * reports; otherwise the click is routed by view id, and other ids do nothing.
     */
    @Override
    public void clickLayoutReadOptProgress(final int id) {
        Logger2.info(TAG, "readOptProgress");
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {

            @Override
            public void onBoolResult(boolean isSearch) {
                Logger2.debug(TAG, "isSearch:" + isSearch);
                if (isSearch) {
                    addModel.showShortToast(R.string.fh_opt_search_cannot_tip);
                } else {
                    if ((id == R.id.plc_list) || (id == R.id.ll_quick_shutdown)) {
                        addModel.handleSafetyBoxOnClick(id);
                    } else if (id == R.id.add_plc_register) {
                        addModel.handleAddSafetyBoxOnClick();
                    }
                }
            }
        });
    }

    /**
     * Same guard as the click; only when no search runs does the view enter delete mode with
     * delete tags on the safety box.
     */
    @Override
    public void longClickSafetyBoxLayoutReadOptProgress() {
        Logger2.info(TAG, "readOptProgress");
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {

            @Override
            public void onBoolResult(boolean isSearch) {
                Logger2.debug(TAG, "isSearch:" + isSearch);
                if (isSearch) {
                    addModel.showShortToast(R.string.fh_opt_search_cannot_tip);
                } else {
                    addModel.setDeleteMode(true);
                    addModel.setDeleteTagOnSafetyBox();
                }
            }
        });
    }

    /**
     * The first pass stops at the first item whose version needs an upgrade. The dialog appears
     * only if one was found; optVersionNum holds that item's version unless the second pass
     * replaces it.
     */
    @Override
    public void checkOptUpgrade() {
        if (null == mItems || mItems.size() <= 0) {
            return;
        }
        String optVersionNum = null;
        boolean isUpdate = false;
        for (int i = 0; i < mItems.size(); i++) {
            OptimizerFileData.PLCItem item = mItems.get(i);
            optVersionNum = item.mVersionCode;
            isUpdate = checkVersionNum(optVersionNum);
            if (isUpdate) {
                break;
            }
        }
        // If any item's version differs from the first non-empty one, the dialog shows the
        // "unlike" string instead of a single version.
        String firstStr = "";
        for (OptimizerFileData.PLCItem item : mItems) {
            if (TextUtils.isEmpty(firstStr)) {
                firstStr = item.mVersionCode;
            }
            if (!firstStr.equals(item.mVersionCode)) {
                optVersionNum = context.getString(R.string.optimizer_versioncode_unlike);
            }
        }
        if (isUpdate) {
            addModel.showUpdateDialog(optVersionNum);
        }
    }

    /**
     * 检查优化器版本号中SPC后的三位数字是否小于6，小于则表示需要升级
     *
     * @param optVerNum optVerNum
     */
    private boolean checkVersionNum(String optVerNum) {
        // Takes the three characters after "SPC" as a number and reports an upgrade when it is
        // below 6. For example "xxSPC005" gives 5, so true; "xxSPC120" gives 120, so false. A
        // missing "SPC", fewer than three following characters or non-digits give false.
        Logger2.debug(TAG, "OptVerNum =" + optVerNum);
        if (TextUtils.isEmpty(optVerNum) || optVerNum.indexOf("SPC") == -1) {
            return false;
        }
        try {
            String[] SPCArray = optVerNum.split("SPC", -1);
            String tempStr = SPCArray[1];

            if (TextUtils.isEmpty(tempStr) || tempStr.length() < 3) {
                return false;
            }
            int version = Integer.parseInt(tempStr.substring(0, 3));
            if (version < 6) {
                return true;
            }
        } catch (NumberFormatException e) {
            Logger2.warn(TAG, "NumberFormatException checkVersionNum msg = " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * 搜索完成后读取优化器数量并刷新列表
     */
    private void searchSuccessReadOptNumber() {
        // Marks the search as successful before reading the count, so the label changes even if
        // the read fails.
        Logger2.info(TAG, "searchSuccessReadOptNumber");
        addModel.updateSearchStatus(R.string.fh_opt_search_status_success);
        final ArrayList<RegisterRequest> optList = new ArrayList<>();
        optList.add(new RegisterRequest(37201, 1));
        ConnectServiceUtil.readRegister(optList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                // The feature file is read whether or not the count read worked; passing true
                // makes readFeatureFile finish the search UI.
                RegisterResult res = map.get(37201);
                byte[] data = res.getResponseBytes();
                if (null == data) {
                    Logger2.debug(TAG, "read readOpmtizerNumber!");
                } else {
                    optOnlineNumber = ByteUtils.bytesToShort(data);
                    Logger2.debug(TAG, "read opt ol num " + optOnlineNumber);
                    PreferencesUtils.getInstance().putInt2("number", optOnlineNumber);
                }
                //刷新更新列表
                readFeatureFile(true);
            }
        });
    }

    /**
     * 将电表和储能状态同步到设置页面
     */
    private void obtainDbCnType() {
        // Forwards the last meter and storage status strings to static methods of the two settings
        // fragments; both may still be null.
        Logger2.debug(TAG, "obtainDbCnType() called mCnStaus:"+mCnStaus);
        DBSettingsFragment.dbCnType(mDbStauts);
        CNSettingsFragment.dbCnType(mCnStaus);
    }

    /**
     * 根据类型码获取电池类型名称
     *
     * @param batteryTypeCode 电池类型码
     * @return 电池类型名称
     */
    private String getBatteryType(int batteryTypeCode) {
        // Only code 1 yields a name; 0 and every other code give an empty string, which the view
        // shows as a blank storage name.
        String result = "";
        switch (batteryTypeCode) {
            case 0:
                result = "";
                break;
            case 1:
                result = "LG-RESU";
                break;
            default:
                result = "";
        }
        return result;
    }

    /**
     * Codes 65520 to 65525 and 65534 each have their own message; any other failure code gets the
     * generic search-failed text.
     */
    private int optFailCodeContent(int failCode) {
        switch (failCode) {
            case 65520:
                return R.string.fh_opt_search_status_fail_code0;
            case 65521:
                return R.string.fh_opt_search_status_fail_code1;
            case 65522:
                return R.string.fh_opt_search_status_fail_code2;
            case 65523:
                return R.string.fh_opt_search_status_fail_code3;
            case 65524:
                return R.string.fh_opt_search_status_fail_code4;
            case 65525:
                return R.string.fh_opt_search_status_fail_code5;
            case 65534:
                return R.string.fh_opt_search_status_fail_code6;
            default:
                return R.string.fh_opt_search_status_fail;
        }
    }
}

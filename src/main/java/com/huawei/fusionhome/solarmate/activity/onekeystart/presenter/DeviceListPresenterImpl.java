/*
 * Reads and writes inverter registers through ConnectServiceUtil and turns the results into
 * DeviceListEntity rows or status codes for a DeviceListView. getData batches one read whose
 * register set depends on capability flags from DeviceConfig, then hands each response to a
 * handle* method that builds one row. The meter write in writeDbInfo starts a one-second polling
 * loop on mHandler (readDbRunable → readBbTypeCheck), which ends in a result code or a CT-ratio
 * write. That loop and the follow-up writes share isAdd, ctValue, mIsCtCurrent and
 * checkDbTypeCount. addBackup and the optimizer read can also trigger follow-up calls: a delayed
 * recheck, and a one-time search start tracked by a static flag on DeviceListFragment.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.DeviceListEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.DeviceListView;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.DeviceListFragment;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.BatteryModel;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.ErrorToast;
import com.huawei.fusionhome.solarmate.utils.MeterModel;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceListPresenterImpl implements DeviceListPresenter {
    private static final String TAG = "DeviceListPresenterImpl";
    /**
     * Values stored through entity.setStatus. Each handle* method reduces its raw status register
     * to one of these two values.
     */
    public static final int DEVICE_OFFLINE = 0;
    public static final int DEVICE_ONLINE = 1;
    /**
     * Raw status codes shared by the battery and backup rows. handleBatteryData counts SLEEP as
     * online, while handleBackupData counts it as offline.
     */
    private static final int BATTERY_STATUS_OFFLINE = 0;
    private static final int BATTERY_STATUS_STANDBY = 1;
    private static final int BATTERY_STATUS_RUNNING = 2;
    private static final int BATTERY_STATUS_FAULT = 3;
    private static final int BATTERY_STATUS_SLEEP = 4;
    /**
     * Set by handleAmmeterData to the last nonzero meter type and contact address it parsed.
     */
    private int beforModleValue;
    private int beforContactAddress;
    /**
     * Wait in milliseconds between a successful 45041 write in addBackup and the 30209 re-read in
     * checkBackupIsAdd.
     */
    private static final int DELAY_TIME_CHECK_BACKUP = 5000;
    private static final int CHECK_BACKUP_IS_ADD_SUCCESS = 0;
    private static final int DEFAUT_VALUE_ZERO = 0;
    private static final int PLC_STATUS_OFFLINE = 0;
    private static final int PLC_STATUS_STANDBY = 1;
    private static final int PLC_STATUS_RUNNING = 2;
    private static final int PLC_STATUS_QUICK_SHUTDOWN = 3;
    private static final int WLAN_DONGLE = 1;
    private static final int OPT_STATUS_DISABLE = 0;
    private static final int OPT_STATUS_ENABLE = 1;
    private static final int PHYSICAL_LOCATION_PROGERSS_100 = 100;
    private static final int PHYSICAL_LOCATION_PROGERSS_0 = 0;
    /**
     * Compared with unsigned 16-bit reads, so a register holding all ones matches. In
     * handleOptData it means failure when it appears in the progress register, and completion when
     * it appears in the status register alongside progress 100.
     */
    private static final int FAIL_CODE = 65535;//-1
    private static final int AMMETER_STATUS_ONLINE = 1;
    private static final int AMMETER_STATUS_OFFLINE = 0;
    /**
     * The meter poll runs every second. Because the counter starts at 0 and is compared before it
     * is incremented, the final decision comes on the 11th read, about 11 seconds after the write.
     */
    private static final int AMMETER_CHECK_INTERVAL= 1000;
    private static final int AMMETER_CHECK_COUNT = 10;
    /**
     * Values of register 37138 during the meter type check, as read in readBbTypeCheck.
     */
    private static final int CHECK_READING = 0;
    private static final int CHECK_SAME = 1;
    private static final int CHECK_DIFFER = 2;
    private static final int AMMETER_TYPE_NONE = 0;
    private static final int BATTERY_TYPE_NONE = 0;
    private DeviceListView mDeviceListView;
    private Context mContext;

    private boolean isAdd;
    private boolean mIsCtCurrent;
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that creates the
     * presenter. Message 0 is CHECK_BACKUP_IS_ADD_SUCCESS, sent delayed by addBackup.
     * readDbRunable is posted on this same handler.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                checkBackupIsAdd();
            }
        }
    };
    /**
     * writeDbInfo resets this to 0 before the first poll, and readBbTypeCheck increments it after
     * each unresolved read. writeAmmeterFail also reads it to pick its result code.
     */
    private int checkDbTypeCount = 0;
    /**
     * The same Runnable instance is always posted and removed, so removeCallbacks followed by
     * postDelayed leaves at most one poll pending.
     */
    Runnable readDbRunable = new Runnable() {
        @Override
        public void run() {
            readBbTypeCheck();
        }
    };
    /**
     * CT value written to 47302 by setCtRateCurrent. writeDbInfo overwrites it before any poll can
     * reach that write.
     */
    private int ctValue = 100;
    /**
     * Capability flags are fixed when the presenter is built. getData uses the same fields both to
     * add requests and to parse the responses, so every map.get in its callback refers to an
     * address that was requested.
     */
    private boolean isSupportDongle = DeviceConfig.hasFlagsEAnyBit9To12();
    private boolean isSupportDB = DeviceConfig.hasFlagsEBit8();
    private boolean isSupportCN = DeviceConfig.hasFlagsEBit7();
    private boolean isSupportShutdownBox = DeviceConfig.hasFlagsEBit2();
    private boolean isSupportBackup = DeviceConfig.hasFlagsEBit6();

    public DeviceListPresenterImpl(DeviceListView deviceListView, Context context) {
        mContext = context;
        mDeviceListView = deviceListView;
    }

    @Override
    public void getData() {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(30000, 15));
        if (isSupportDongle) { // 支持的设备获取单板状态
            // Read as two registers and parsed as one int bitfield. Bits 9 to 12 give the dongle
            // type, bit 6 backup presence, and bits 5 and 2 are used by readInOrOut.
            list.add(new RegisterRequest(30209, 2));
        }
        if (isSupportDB) { // 支持的设备获取单板状态
            list.add(new RegisterRequest(47002, 1));
            list.add(new RegisterRequest(37100, 1));
            list.add(new RegisterRequest(47003, 1));
            list.add(new RegisterRequest(47302, 1));
        }
        if (isSupportCN) { // 支持的设备获取单板状态
            list.add(new RegisterRequest(47000, 1));
            list.add(new RegisterRequest(37000, 1));
        }
        if (isSupportBackup) { // 支持的设备获取单板状态
            // When the dongle flag is also set, this address is requested a second time.
            // handleDongleData and handleBackupData both read the response from map.get(30209).
            list.add(new RegisterRequest(30209, 2));
            list.add(new RegisterRequest(37653, 1));
            list.add(new RegisterRequest(42045, 1)); // 离网模式
        }
        if (isSupportShutdownBox) { // 支持的设备获取单板状态
            list.add(new RegisterRequest(47120, 1));
            list.add(new RegisterRequest(37254, 1));
        }

        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                Logger2.info(TAG, "deviceList onRequestResult isSupportDongle :" + isSupportDongle
                        + "; isSupportBackup :" + isSupportBackup + "; isSupportShutdownBox :" + isSupportShutdownBox);

                List<DeviceListEntity> newList = new ArrayList<>();
                // Each map.get here assumes an entry exists for the address. Null response bytes
                // are allowed, and each handler falls back to a default value for them.
                String moduleName = readDeviceName(map.get(30000).getResponseBytes());
                if (isSupportDongle) {
                    newList.add(handleDongleData(map.get(30209).getResponseBytes())); // dongle
                }
                if (isSupportDB) {
                    newList.add(handleAmmeterData(map.get(47002).getResponseBytes(),
                            map.get(37100).getResponseBytes(),
                            map.get(47003).getResponseBytes(),
                            map.get(47302).getResponseBytes())); // AMMETER
                }
                if (isSupportCN) {
                    newList.add(handleBatteryData(map.get(47000).getResponseBytes(),
                            map.get(37000).getResponseBytes())); // 电池
                }
                if (isSupportBackup) {
                    newList.add(handleBackupData(map.get(30209).getResponseBytes(),
                            map.get(37653).getResponseBytes(),
                            map.get(42045).getResponseBytes())); // 交流节点控制器
                }
                if (isSupportShutdownBox) {
                    newList.add(handlePlcData(map.get(47120).getResponseBytes(),
                            map.get(37254).getResponseBytes())); // 关断盒
                }

                mDeviceListView.getAllResult(moduleName, newList);
            }
        });

    }


    /**
     * Backup is present when bit 6 of the 30209 bitfield is set. For example, 0x240 gives (0x240
     * >> 6) & 1 = 1, so the row is shown. A null read gives 0 and a hidden "add" row. The model is
     * the off-grid mode from 42045, or 0 when that read fails.
     */
    private DeviceListEntity handleBackupData(byte[] moduleByte, byte[] backupByte, byte[] backupModel) {
        DeviceListEntity entity = new DeviceListEntity();
        entity.setDeviceName(mContext.getString(R.string.fh_tied_off_grid_control));
        int subDeviceValue = 0;
        int modelValue = 0;
        if (moduleByte != null) {
            subDeviceValue = ByteUtils.bytesToInt(moduleByte); // bit 6: backup
        }
        int backupValue = (subDeviceValue >> 6) & 0x01;
        Logger2.info(TAG, "  subDeviceValue = " + subDeviceValue + "; subDeviceValue >> 6 & 1 = " + backupValue);
        if (backupValue == 0) {
            entity.setIcon(R.drawable.add_model_btn);
            entity.setShow(false);
            entity.setName(mContext.getString(R.string.none));
        } else {
            entity.setShow(true);
            entity.setName ("Backup");
            // Defaults to SLEEP so a failed status read falls into the offline branch of the
            // switch below.
            int backupStatuValue = BATTERY_STATUS_SLEEP;
            if (backupByte != null) {
                backupStatuValue = ByteUtils.bytesToUnsignedShort(backupByte);
            }
            Logger2.debug(TAG, "  backupStatuValue = " + backupStatuValue);
            entity.setIcon(R.drawable.backup);
            switch (backupStatuValue){
                case BATTERY_STATUS_STANDBY:
                case BATTERY_STATUS_RUNNING:
                case BATTERY_STATUS_FAULT:
                    entity.setStatus(DEVICE_ONLINE);
                    break;
                case BATTERY_STATUS_OFFLINE:
                case BATTERY_STATUS_SLEEP:
                default:
                    entity.setStatus(DEVICE_OFFLINE);
                    break;
            }
            if (backupModel != null) {
                modelValue = ByteUtils.bytesToUnsignedShort(backupModel);
            }
            Logger2.debug(TAG, "  offGridMode = " + modelValue);

            entity.setModel(modelValue);
        }
        return entity;
    }

    @Override
    public void readInOrOut() {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(30209, 2));
        list.add(new RegisterRequest(47120, 1));
        list.add(new RegisterRequest(37254, 1));


        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                int resultValue = 0;
                byte[] responseBytes = map.get(30209).getResponseBytes();
                if (responseBytes != null) {
                    resultValue = ByteUtils.bytesToInt(responseBytes);
                }
                Logger2.info(TAG, "30209 resultValue = " + resultValue);
                boolean isBuitIn = ((resultValue >> 5) & 0x01) != 0;
                Logger2.info(TAG, "readInOrOut isBuitIn = " + isBuitIn);
                boolean isExternal = ((resultValue >> 2) & 0x01) != 0;
                Logger2.info(TAG, "readInOrOut isExternal = " + isExternal);
                int switchOut = 0;
                RegisterResult res = map.get(47120);
                // Unlike 30209, these two reads count only when getStatus() returns 1. Any other
                // status leaves the default 0, which blocks the external branch.
                if (res != null && 1 == res.getStatus()) {
                    switchOut = ByteUtils.bytesToUnsignedShort(res.getResponseBytes());
                } else {
                    Logger2.info(TAG, "read 47120 error");
                }
                int isOutVar = 0;
                RegisterResult register = map.get(37254);
                if (register != null && 1 == register.getStatus()) {
                    isOutVar = ByteUtils.bytesToUnsignedShort(register.getResponseBytes());
                } else {
                    Logger2.info(TAG, "read 37254 error");
                }
                if (isBuitIn) { // 是否带关断盒
                    mDeviceListView.onReadInOrOut(2);
                } else if (isExternal && switchOut == 1 && isOutVar != 0){ // 带shutdownbox， 快速关断使能开, 是否在线
                    mDeviceListView.onReadInOrOut(2);
                } else {
                    mDeviceListView.onReadInOrOut(1);
                }
            }
        });
    }

    @Override
    public void readOptData() {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(37200, 1));
        list.add(new RegisterRequest(37203, 1));
        list.add(new RegisterRequest(37206, 1));

        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                DeviceListEntity dataEntity = handleOptData(map.get(37200).getResponseBytes(),
                        map.get(37203).getResponseBytes(),
                        map.get(37206).getResponseBytes());
                mDeviceListView.onReadOptData(dataEntity);
            }
        });
    }

    @Override
    public void writeOpt() {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(47120, 1, 1));
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                byte[] register47120 = map.get(47120).getResponseBytes();
                Logger2.info(TAG, "47120  send " + Arrays.toString(register47120));
                mDeviceListView.onOptWrite(register47120 != null);
            }
        });
    }




    @Override
    public void writeCnInfo(final int value) {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(47000, 1, value));

        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                byte[] resultVar = map.get(47000).getResponseBytes();
                Logger2.info(TAG, "send resultByte to 47000 :" + Arrays.toString(resultVar));
                mDeviceListView.onSingleWrite(resultVar != null);
            }
        });
    }

    @Override
    public void writeAmmeterFail() {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(47002, 1, AMMETER_TYPE_NONE));

        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                byte[] resultVar = map.get(47002).getResponseBytes();
                Logger2.info(TAG, "writeAmmeterFail 47002 :" + (resultVar != null) + "  checkDbTypeCount :" + checkDbTypeCount );
                if (checkDbTypeCount == AMMETER_CHECK_COUNT) {
                    mDeviceListView.onWirteAmmeterFail(3);
                } else {
                    mDeviceListView.onWirteAmmeterFail(1);
                }

            }
        });
    }

    @Override
    public void writeOffGridModo(int value) {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(42045, 1, value));

        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult offGridRes = map.get(42045);
                if (offGridRes != null && 1 == offGridRes.getStatus()) {
                    Logger2.info(TAG, "42045  send success ");
                    mDeviceListView.onWriteOffGridModo(true);
                } else {
                    Logger2.info(TAG, "42045  send error ");
                    mDeviceListView.onWriteOffGridModo(false);
                }
            }
        });
    }

    @Override
    public void addBackup() {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(45041, 2, 196620));

        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult registerInfo = map.get(45041);
                if(registerInfo != null && 1 == registerInfo.getStatus()){
                    Logger2.info(TAG, "send 45041 success");
                    mHandler.sendEmptyMessageDelayed(CHECK_BACKUP_IS_ADD_SUCCESS, DELAY_TIME_CHECK_BACKUP);
                } else {
                    Logger2.info(TAG, "send 45041 error");
                    mDeviceListView.onAddBackupFail();


                }
            }
        });
    }

    /**
     * Reports whether bit 6 of the 30209 bitfield is set. A failed read is reported the same way
     * as an absent backup, as false.
     */
    private void checkBackupIsAdd() {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(30209, 2));

        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult backupRes = map.get(30209);
                if (backupRes != null && 1 == backupRes.getStatus()) {
                    int result30209 = ByteUtils.bytesToInt(backupRes.getResponseBytes());
                    Logger2.info(TAG, "checkBackupIsAdd  read30209  result = "+ result30209);
                    boolean isExiteBackup = ((result30209 >> 6) & 0x01) != 0;
                    mDeviceListView.onCheckBackupResult(isExiteBackup);
                } else {
                    mDeviceListView.onCheckBackupResult(false);
                }
            }
        });
    }

    @Override
    public void writeDbInfo(final int addValue, final boolean isAdd, final int contactAddress,
                                         int ct, final boolean isCtCurrent) {
        // Saved for the poll loop and setCtRateCurrent, which run later on the handler after this
        // call has returned.
        this.isAdd = isAdd;
        this.ctValue = ct;
        this.mIsCtCurrent = isCtCurrent;

        List<RegisterRequest> list = new ArrayList<>();
        // Type 0 only clears 47002. A nonzero type also writes the contact address to 47003, and
        // both replies must carry bytes before polling starts.
        if (addValue == AMMETER_TYPE_NONE) {
            list.add(new RegisterRequest(47002, 1, 0));
        } else {
            list.add(new RegisterRequest(47002, 1, addValue));
            list.add(new RegisterRequest(47003, 1, contactAddress));
        }

        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                byte[] assignedAddress = map.get(47002).getResponseBytes();
                if (assignedAddress == null) {
                    mDeviceListView.onSingleWrite(false);
                } else {
                    // Clearing the meter needs no wiring check, so success is reported as soon as
                    // 47002 is accepted.
                    if (addValue == AMMETER_TYPE_NONE) {
                        mDeviceListView.onSingleWrite(true);
                    } else {
                        byte[] physicalModelData = map.get(47003).getResponseBytes();
                        if (physicalModelData == null) {
                            mDeviceListView.onSingleWrite(false);
                            return;
                        }
                        // The counter must be reset before the first post, or a count left from an
                        // earlier check would end the new poll early.
                        checkDbTypeCount = 0;
                        mDeviceListView.onDbCheckDialog();
                        mHandler.postDelayed(readDbRunable, AMMETER_CHECK_INTERVAL);
                    }
                }
            }
        });
    }

    /**
     * Decides the meter result from 37100 (connection) and 37138 (type check). Connected and
     * DIFFER: stop and report 1 when adding, 2 otherwise. Connected and SAME: stop, then write the
     * CT value or report 5. Any other read is rescheduled until the counter hits 10. At that point
     * connected means CT write or 5, and not connected means 3 when adding, 4 otherwise.
     */
    private void readBbTypeCheck () {
        List<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(37100, 1));
        list.add(new RegisterRequest(37138, 1));

        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                byte[] DbTypedata = map.get(37100).getResponseBytes();
                byte[] DbTypeCheckdata1 = map.get(37138).getResponseBytes();

                // -1 marks a failed read, so it never equals a status code. A failed 37138 read
                // while connected still passes the != CHECK_READING test and lands in the
                // reschedule branch.
                int dbStatue = -1;
                int dbTypeCheckResult = -1;
                if (DbTypedata != null) {
                    dbStatue = ByteUtils.bytesToUnsignedShort(DbTypedata);  // 0-断开，1-连接
                }

                if (DbTypeCheckdata1 != null) {
                    dbTypeCheckResult = ByteUtils.bytesToUnsignedShort(DbTypeCheckdata1); // 0-读取中，1-相同，2-不同
                }

                Logger2.info(TAG, "dbStatue = " + dbStatue + "  dbTypeCheckResult = " + dbTypeCheckResult);
                if (1 == dbStatue && dbTypeCheckResult != CHECK_READING) {
                    if (mHandler != null) {
                        mHandler.removeCallbacks(readDbRunable);
                    }
                    if (CHECK_DIFFER == dbTypeCheckResult) { // 不同  这时不用判断是否接线正确
                        if (isAdd) {
                            mDeviceListView.onWriteDbResult(1);
                        } else {
                            mDeviceListView.onWriteDbResult(2);
                        }
                        return;
                    } else if (CHECK_SAME == dbTypeCheckResult){
                        if (mIsCtCurrent) {
                            setCtRateCurrent();
                        } else {
                            mDeviceListView.onWriteDbResult(5);
                        }

                        return;
                    } else {
                        // Reached for check values other than 0, 1 and 2. There is no return here,
                        // so control still reaches the counter check below, which reschedules
                        // again and advances the count.
                        mHandler.removeCallbacks(readDbRunable);
                        mHandler.postDelayed(readDbRunable, AMMETER_CHECK_INTERVAL);
                    }


                }

                // Trace for a meter that stays disconnected: reads 1 to 10 find counts 0 to 9, so
                // each reschedules and increments. Read 11 finds 10 and reports 3 or 4.
                if (AMMETER_CHECK_COUNT == checkDbTypeCount) { // 一次读取10次  是否连续接线
                    if (mHandler != null) {
                        mHandler.removeCallbacks(readDbRunable);
                    }
                    if (AMMETER_STATUS_ONLINE == dbStatue) { // 接线正常
                        if (mIsCtCurrent) {
                            setCtRateCurrent();
                        } else {
                            mDeviceListView.onWriteDbResult(5);
                        }
                    } else {// 接线异常
                        if (isAdd) {
                            mDeviceListView.onWriteDbResult(3);
                        } else {
                            mDeviceListView.onWriteDbResult(4);
                        }
                    }
                } else { // 未读取10次
                    // Removing before posting keeps a single pending poll even when the branch
                    // above has already posted one.
                    mHandler.removeCallbacks(readDbRunable);
                    mHandler.postDelayed(readDbRunable, AMMETER_CHECK_INTERVAL);
                    checkDbTypeCount ++;
                }

            }
        });
    }

    /**
     * Writes the saved CT value to 47302, the register handleAmmeterData shows as the CT value.
     * The outcome goes to onSingleWrite, the same callback used by the other single-register
     * writes.
     */
    private void setCtRateCurrent() {
        List<RegisterRequest> list;
        list= new ArrayList<>();
        list.add(new RegisterRequest(47302, 1, ctValue));

        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                byte[] resultVar = map.get(47302).getResponseBytes();
                mDeviceListView.onSingleWrite(resultVar != null);

            }
        });
    }

    /**
     * Progress 0 or 0xFFFF is the preparation phase. If a search was already started, 0xFFFF gives
     * failed (count -1, status 2) and 0 gives searching (status 3). If no search was started, one
     * is begun and the count is set to -99. Progress 100 with status 0xFFFF is complete, and the
     * count comes from 37200. Any other progress, for example 45, gives searching with count 45. A
     * null progress read counts as 0.
     */
    private DeviceListEntity handleOptData(byte[] nunByte, byte[] progressByte, byte[] statusByte) {
        DeviceListEntity entity = new DeviceListEntity();
        entity.setDeviceName(mContext.getString(R.string.optimizer));
        entity.setOPT(true);
        entity.setShow(true);
        entity.setIcon(R.drawable.optimizer_icon2);

        int optTotalValue = 0;
        int progressValue = PHYSICAL_LOCATION_PROGERSS_0;
        int statusValue = 0;
        if (progressByte != null) {
            progressValue = ByteUtils.bytesToUnsignedShort(progressByte);
        }
        if (statusByte != null) {
            statusValue = ByteUtils.bytesToUnsignedShort(statusByte);
        }

        Logger2.info(TAG, "  progressValue = " + progressValue + "  statusValue = " + statusValue);

        if (progressValue == PHYSICAL_LOCATION_PROGERSS_0 || progressValue == FAIL_CODE) { // 准备阶段
            if (DeviceListFragment.getIsStartPhysicalLocation()) { // 已经设置了准备阶段
                if (progressValue == FAIL_CODE) {
                    entity.setOptimizerCount(-1);
                    entity.setOptStatus(2);
                    entity.setName(mContext.getString(R.string.fh_opt_serarch_failed));
                } else {
                    entity.setName(mContext.getString(R.string.fh_opt_serarch_ing));
                    entity.setOptimizerCount(progressValue);
                    entity.setOptStatus(3);
                }
            } else {
                startPhysicalLocation();
                // -99 is set on the row returned now. The real row for the new search arrives
                // through getOptData once the 47140 write replies.
                entity.setOptimizerCount(-99);
            }
        } else { // 物理位置开始
           if (progressValue == PHYSICAL_LOCATION_PROGERSS_100 && statusValue == FAIL_CODE) { // 完成
               if (nunByte != null) {
                   optTotalValue = ByteUtils.bytesToUnsignedShort(nunByte);
               }
               Logger2.info(TAG, "  optTotalValue = " + optTotalValue);
               // 显示success
               entity.setOptimizerCount(optTotalValue);
               entity.setOptStatus(1);
               entity.setName("SUN2000P");
           } else { // 正在寻列
               entity.setOptimizerCount(progressValue);
               entity.setOptStatus(3);
               entity.setName(mContext.getString(R.string.fh_opt_serarch_ing));
           }
        }
        return entity;
    }

    /**
     * The static flag is set before the write is sent and is not cleared here. Later reads
     * therefore take the already-started branch in handleOptData whatever this write returns.
     */
    private void startPhysicalLocation() {
        List<RegisterRequest> list = new ArrayList<>();
        DeviceListFragment.setStartPhysicalLocation(true);
        list.add(new RegisterRequest(47140, 1, 0));

        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                DeviceListEntity opt = new DeviceListEntity();
                opt.setDeviceName(mContext.getString(R.string.optimizer));
                opt.setOPT(true);
                opt.setShow(true);
                opt.setIcon(R.drawable.optimizer_icon2);

                // Assumes the result map has an entry for 47140. Success is judged by non-null
                // response bytes. On failure, the response code and length are narrowed to byte
                // for ErrorToast, which is shown only when the fragment allows toasts.
                RegisterResult result46006Info = map.get(47140);
                if (result46006Info.getResponseBytes() != null) {
                    Logger2.debug(TAG, "  startPhysicalLocation SUCCESS");
                    opt.setName(mContext.getString(R.string.fh_opt_serarch_ing));
                    opt.setOptimizerCount(0);
                    opt.setOptStatus(3);
                } else {
                    Logger2.debug(TAG, "  startPhysicalLocation Fail");
                    opt.setName(mContext.getString(R.string.fh_opt_serarch_start_failed));
                    opt.setOptimizerCount(-1);
                    opt.setOptStatus(4);
                    if (DeviceListFragment.getShowToast()) {
                        ErrorToast.showErrCode((byte)result46006Info.getResponseCode(), (byte)result46006Info.getResponseLength());
                    }
                }
                mDeviceListView.getOptData(opt);

            }
        });

    }


    /**
     * 47120 decides presence: 0 or a failed read gives a hidden "add" row that is offline.
     * Otherwise the row is shown, and 37254 values 1 to 3 count as online. Status 0, any other
     * value, or a failed read count as offline.
     */
    private DeviceListEntity handlePlcData(byte[] moudleByte, byte[] plcByte) { // 关断盒
        DeviceListEntity entity = new DeviceListEntity();
        entity.setDeviceName(mContext.getString(R.string.gdh));

        int moudleValue = 0;
        if (moudleByte != null) {
            moudleValue = ByteUtils.bytesToUnsignedShort(moudleByte); //  0 - 缺失  1 - 在位
        }
        Logger2.info(TAG, "  optValue = " + moudleValue);

        entity.setName("SmartPSB2000L");
        if (moudleValue == PLC_STATUS_OFFLINE) {
            entity.setIcon(R.drawable.add_model_btn);
            entity.setStatus(DEVICE_OFFLINE);
            entity.setShow(false);
        } else {
            entity.setShow(true);
            int plcStatusValue = PLC_STATUS_OFFLINE; // 默认为offline 防止数据不准确
            if (plcByte != null) {
                plcStatusValue = ByteUtils.bytesToUnsignedShort(plcByte);
            }
            Logger2.debug(TAG, "  plcStatusValue = " + plcStatusValue);
            entity.setIcon(R.drawable.plc_box_image);
            // 0: offline  1 : standby  2: running 3: QUICK STOP
            switch (plcStatusValue) {
                case PLC_STATUS_STANDBY:
                case PLC_STATUS_RUNNING:
                case PLC_STATUS_QUICK_SHUTDOWN:
                    entity.setStatus(DEVICE_ONLINE);
                    break;
                case PLC_STATUS_OFFLINE:
                default:
                    entity.setStatus(DEVICE_OFFLINE);
                    break;
            }
        }
        return entity;
    }

    /**
     * The row is always shown and starts online. Bits are tested in order 9, 10, 11, 12 and the
     * first set bit wins. For example, 0x600 has bits 9 and 10 set and gets the Wi-Fi icon. Only
     * bits 9 and 12 set the model to WLAN_DONGLE. With none of the four bits set, for example 0,
     * the row goes offline with the generic icon.
     */
    private DeviceListEntity handleDongleData(byte[] moudleByte) { // dongle
        DeviceListEntity entity = new DeviceListEntity();
        entity.setDeviceName(mContext.getString(R.string.dongle_title));
        entity.setShow(true);
        entity.setName("SDongle A");

        int moduleStatusValue = 0;
        if (moudleByte != null) {
            moduleStatusValue = ByteUtils.bytesToInt(moudleByte);
        }
        Logger2.info(TAG, "  moduleStatusValue = " + moduleStatusValue);

        entity.setStatus(DEVICE_ONLINE);
        entity.setShowDongle(true);
        int dongleStatusValue = (moduleStatusValue >> 9) & 0x01; // bit9 -wifi  bit10 - 4G bit11-GPRS bit12 - FE wifi
        if (dongleStatusValue != 0) {
            entity.setIcon(R.drawable.dongle_wifi_image);
            entity.setModel(WLAN_DONGLE);
        } else {
            dongleStatusValue = (moduleStatusValue >> 10) & 0x01;
            if (dongleStatusValue != 0) {
                entity.setIcon(R.drawable.dongle_4g_image);
            } else {
                dongleStatusValue = (moduleStatusValue >> 11) & 0x01;
                if (dongleStatusValue != 0) {
                    entity.setIcon(R.drawable.dongle_gprs_image);
                } else {
                    dongleStatusValue = (moduleStatusValue >> 12) & 0x01;
                    if (dongleStatusValue != 0) {
                        entity.setName("FE Dongle A");

                        entity.setIcon(R.drawable.dongle_fe_image);
                        entity.setModel(WLAN_DONGLE); // FE dongle也属于Dongle Wi-fi
                    }  else {
                        entity.setStatus(DEVICE_OFFLINE);
                        entity.setIcon(R.drawable.dongle_image);
                    }
                }
            }
        }

        return entity;
    }

    /**
     * Type 0 or a failed 47002 read gives a hidden "none" row. Otherwise the name comes from
     * MeterModel, and the row is online only when 37100 reads exactly 1. The address (47003) and
     * CT (47302) fall back to 0 when unread.
     */
    private DeviceListEntity handleAmmeterData(byte[] DbTypedata, byte[] statusByte, byte[] physicalModelData, byte[] ctByte) {
        DeviceListEntity entity = new DeviceListEntity();
        entity.setDeviceName(mContext.getString(R.string.db_text));

        int DbTypeValue = 0;
        if (DbTypedata != null) {
            DbTypeValue = ByteUtils.bytesToUnsignedShort(DbTypedata);
        }
        Logger2.info(TAG, "  dbTypeValue = " + DbTypeValue);

        if (DbTypeValue == 0) {
            entity.setIcon(R.drawable.add_model_btn);
            entity.setStatus(DEVICE_OFFLINE);
            entity.setShow(false);
            entity.setName(mContext.getString(R.string.none));
        } else {
            entity.setShow(true);
            entity.setName(MeterModel.getDisplayNameByCode(DbTypeValue));
            beforModleValue = DbTypeValue;

            int dbStatusValue = 0;
            if (statusByte != null) {
                dbStatusValue = ByteUtils.bytesToUnsignedShort(statusByte);// 0-断开，1-连接
            }
            Logger2.debug(TAG, "  dbStatusValue = " + dbStatusValue);

            entity.setIcon(R.drawable.meter_image);
            if (dbStatusValue == AMMETER_STATUS_ONLINE) {
                entity.setStatus(DEVICE_ONLINE);
            } else {
                entity.setStatus(DEVICE_OFFLINE);
            }
            int  contactAddressVal = 0;
            if (physicalModelData != null) {
                contactAddressVal = ByteUtils.bytesToUnsignedShort(physicalModelData);
            }
            beforContactAddress = contactAddressVal;
            int ctVal = 0;
            if (ctByte != null) {
                ctVal = ByteUtils.bytesToUnsignedShort(ctByte);
            }
            entity.setAddressValue(contactAddressVal);
            entity.setCtValue(ctVal);
        }
        return entity;
    }




    /**
     * Type 0 or a failed 47000 read gives a hidden "none" row. Otherwise the name comes from
     * BatteryModel. Status codes 1 to 4, fault and sleep included, count as online; 0, unknown
     * codes and failed reads count as offline.
     */
    private DeviceListEntity handleBatteryData(byte[] cnTypeData, byte[] statuByte) {
        DeviceListEntity entity = new DeviceListEntity();
        entity.setDeviceName(mContext.getString(R.string.cn_text));
        int cnTypeValue = 0;
        if (cnTypeData != null) {
            cnTypeValue = ByteUtils.bytesToUnsignedShort(cnTypeData);
        }
        Logger2.info(TAG, "  cnTypeValue = " + cnTypeValue);

        if (cnTypeValue == 0) {
            entity.setIcon(R.drawable.add_model_btn);
            entity.setStatus(DEVICE_OFFLINE);
            entity.setShow(false);
            entity.setName(mContext.getString(R.string.none));
        } else {
            entity.setShow(true);
            entity.setName(BatteryModel.getDisplayNameByCode(cnTypeValue));
            // 0 - offline  1-standby  2 - running  3-fault 4-sleep
            int cnStatuValue = 0;
            if (statuByte != null) {
                cnStatuValue = ByteUtils.bytesToUnsignedShort(statuByte);
            }
            Logger2.info(TAG, "  cnStatuValue = " + cnStatuValue);
            entity.setIcon(R.drawable.collector_image);
            switch (cnStatuValue) {
                case BATTERY_STATUS_STANDBY:
                case BATTERY_STATUS_RUNNING:
                case BATTERY_STATUS_FAULT:
                case BATTERY_STATUS_SLEEP:
                    entity.setStatus(DEVICE_ONLINE);
                    break;
                default:
                    entity.setStatus(DEVICE_OFFLINE);
                    break;
            }
        }
        return entity;
    }

    /**
     * Decodes the raw bytes as UTF-8 and trims them. String.trim strips every leading and trailing
     * char up to U+0020, NUL padding included. If nothing is left, or the read failed, the name
     * comes from DeviceConfig instead.
     */
    private String readDeviceName(byte[] byteData) {
        //noinspection CharsetObjectCanBeUsed
        String originalIndata = "";
        if (byteData != null) {
            originalIndata = new String(byteData, Charset.forName("UTF-8")).trim();
        }

        if (originalIndata.equals("")) {
            originalIndata = DeviceConfig.getModelNameByCode();
        }
        return originalIndata;
    }

}

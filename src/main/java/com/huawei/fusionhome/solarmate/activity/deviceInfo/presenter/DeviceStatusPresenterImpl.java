/*
 * Shows an inverter's live status by reading its registers in three asynchronous stages and
 * pushing the results to a view after each one. The stages are readDataInit, readDataSecond and
 * readDataDetail. Between the second and third stages, an optional optimizer step checks for a
 * background search, reads the optimizer file and fetches recent real-time data. One shared
 * DeviceStatusInfo collects every decoded value. Fields decoded early, such as pvGroup,
 * outputMode, ammeterModel, batteryModel, backupOnline and ammeterType, decide which registers the
 * later stages request and parse. The chain only works in that order, so readDataInit must be
 * called to start it.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.presenter;

import android.content.Context;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.OptimizerRealTimeDataParser;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileParser;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptResult;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptimizerFile;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.model.DeviceStatusInfo;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.view.DeviceStatusView;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command2.ParamCustomData;
import com.huawei.fusionhome.solarmate.utils.BatteryModel;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.MeterModel;
import com.huawei.fusionhome.solarmate.utils.NetworkType;
import com.huawei.fusionhome.solarmate.utils.PlcItemsParser;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.ValueFormatter;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Presenter that reuses one DeviceStatusInfo for the whole chain. The view therefore receives the
 * same object at each stage, with more fields filled in each time.
 */
public class DeviceStatusPresenterImpl implements DeviceStatusPresenter {

    private static final String TAG = "DeviceStatusPresenterImpl";

    /**
     * Receives four callbacks in order: init result, second result, optimizer list, detail result.
     */
    private DeviceStatusView mListener;

    /**
     * Set from bit 12 of register 30209. Together with isSupportDongle, it decides whether
     * readDataDetail requests the dongle registers.
     */
    private boolean isFEdongleOnline;

    /**
     * Number of PV strings, read from 30071. It sets the register count of the PV read (two per
     * string), the length of the PV text arrays, and the number of optimizer groups in allList.
     */
    private int pvGroup;

    /**
     * Created on the first readOptFile call and reused after that.
     */
    private ReadSerialOptimizerFile file;

    /**
     * Optimizer items parsed from the file. readRealTimeData groups real-time data against these
     * items, so it depends on readOptFile having set them first.
     */
    private ArrayList<OptimizerFileData.PLCItem> mItems;

    /**
     * Holds one list per PV string. When there is no optimizer data, it holds pvGroup empty lists.
     */
    private ArrayList<ArrayList<OptimizerFileData.PLCItem>> allList;

    private Context mContext;

    /**
     * 监控
     */
    DeviceStatusInfo mDeviceStatusInfo;

    /**
     * Decoded from 47002 only when isSupportDB holds, and otherwise stays 0. A nonzero value adds
     * the meter registers to the second and detail stages.
     */
    private int ammeterModel = 0;

    /**
     * 0:不接入蓄电池 1:不带可扩展蓄电池 2:带可扩展蓄电池
     */
    private int batteryModel = 0;

    /**
     * 优化器使能
     */
    private int optEnable = 0;

    /**
     * 优化器状态
     */
    private int plcStatus = 0;

    /**
     * 功率优化器数目
     */
    private int optCount = 0;

    /**
     * 输出方式（42001）
     */
    private int outputMode = Integer.MIN_VALUE;

    /**
     * 正在搜索优化器
     */
    private boolean mIsOptSearchingToast = false;

    /**
     * 0：国内线缆式电表 1：国内小CT式电表 2：国内三相无线电表 3：国内单相无线电表
     */
    private int ammeterType = 0;

    /**
     * 控制指令（47004）
     */
    private int controlMode = 0;

    /**
     * 有功调度（47415）
     */
    private int controlModeDongle = 0;

    /**
     * 是否存在离网版备机
     */
    private boolean backupOnline = false;

    /**
     * PLC是否在线
     */
    private boolean plcOnline = false;

    /**
     * Static, so every instance shares it. readPLC resets it to false at each check before setting
     * it from the search result.
     */
    private static boolean mIsBackgroundSearch;
    /**
     * 逆变器功率
     */
    private int invertPower = 0;

    /**
     * These capability flags are read once in the constructor and never refreshed, so a presenter
     * keeps the device configuration it saw when it was built.
     */
    private boolean isSupportDongle;
    private boolean isSupportDB;
    private boolean isSupportCN;
    private boolean isSupportShutdownBox;
    private boolean isSupportBackup;

    public DeviceStatusPresenterImpl(DeviceStatusView view, Context context) {
        mListener = view;
        this.mContext = context;

        mDeviceStatusInfo = new DeviceStatusInfo();

        // Each flag later gates which registers are requested. For example, without
        // isSupportShutdownBox, 37254 and 47120 are never read and optEnable and plcStatus stay 0.
        isSupportDongle = DeviceConfig.hasFlagsEAnyBit9To12();
        isSupportDB = DeviceConfig.hasFlagsEBit8();
        isSupportCN = DeviceConfig.hasFlagsEBit7();
        isSupportShutdownBox = DeviceConfig.hasFlagsEBit2();
        isSupportBackup = DeviceConfig.hasFlagsEBit6();
    }

    @Override
    public void readDataInit() {
        // First stage. It reads the registers whose values shape the requests of every later
        // stage, so those later stages must not start before this callback has run.
        ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(30000, 15)); // 逆变器名称
        list.add(new RegisterRequest(32089, 1)); // 逆变器状态
        list.add(new RegisterRequest(42001, 1)); // 输入类型
        list.add(new RegisterRequest(30071, 1)); // pv启用数目
        // 47002 is requested only under isSupportDB, and the callback reads it under the same
        // condition. The two checks must stay matched, or map.get would return null.
        if(isSupportDB) {
            list.add(new RegisterRequest(47002, 1)); // 0无 1国内1路模拟量电表 2国内4路模拟量电表 3国内4路模拟量电表（新版）
        }
        if(isSupportCN) {
            list.add(new RegisterRequest(47000, 1)); // 电池启用
        }
        list.add(new RegisterRequest(47004, 1)); // 控制指令
        list.add(new RegisterRequest(47415, 1)); // 有功调度
        list.add(new RegisterRequest(30209, 2)); // 运行状态（逆变器连接微网开启）
        list.add(new RegisterRequest(32003, 2)); // security

        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                // Falls back to the configured model name when the register text is missing or
                // blank.
                String name = readDeviceName(map.get(30000).getResponseBytes());
                mDeviceStatusInfo.setInverterName(name);

                // outputMode starts at Integer.MIN_VALUE and is replaced here. In readDataSecond,
                // a value above 1 selects the single-phase register layout.
                outputMode = ValueFormatter.decodeInt(1, 0, map.get(42001).getResponseBytes());
                mDeviceStatusInfo.setInputType(outputMode + "");
                pvGroup = ValueFormatter.decodeInt(1, 0, map.get(30071).getResponseBytes());
                Logger2.info(TAG, "readDataInit onRequestResult pvGroup:" + pvGroup);

                if(isSupportDB) {
                    byte listBytes[] = map.get(47002).getResponseBytes();
                    ammeterModel = ValueFormatter.decodeInt(1, 0, listBytes);
                    mDeviceStatusInfo.setAmmterMode(ammeterModel);

                }

                if(isSupportCN) {
                    byte listBytes[] = map.get(47000).getResponseBytes();
                    batteryModel = ValueFormatter.decodeInt(1, 0, listBytes);
                    mDeviceStatusInfo.setBatteryMode(batteryModel);

                }

                controlMode = ValueFormatter.decodeInt(1, 0, map.get(47004).getResponseBytes());
                controlModeDongle = ValueFormatter.decodeInt(1, 0, map.get(47415).getResponseBytes());
                // Sets the no-grid text. readDataSecond may replace it later, for example when
                // controlMode is 1 and controlModeDongle is 6.
                if (controlMode == 1 || controlModeDongle == 5) {
                    mDeviceStatusInfo.setControlModeStr(mContext.getString(R.string.no_power_grid));
                }

                // Two registers are decoded as one int and then tested bit by bit. Example: 0x1020
                // has bit 12 (4096) and bit 5 (32) set, so isFEdongleOnline and plcOnline become
                // true. Bit 6 is clear, so backupOnline stays false.
                byte[] bytes = map.get(30209).getResponseBytes();
                // When the bytes are null, the three flags keep their earlier values and no PLC or
                // backup state is written to the info.
                if(bytes != null) {
                    int showStatusModel = ByteUtils.bytesToInt(bytes);
                    isFEdongleOnline = (showStatusModel >> 12 & 1) != 0;
                    plcOnline = (showStatusModel >> 5 & 1) != 0;
                    mDeviceStatusInfo.setPlcOnline(plcOnline);
                    // backupOnline changes only when isSupportBackup holds. Otherwise it stays
                    // false, which leaves the backup registers out of both later stages.
                    if (isSupportBackup) {
                        backupOnline = (showStatusModel >> 6 & 1) != 0;
                        mDeviceStatusInfo.setBackupOnline(backupOnline);
                    }
                }
                byte[] securityBytes = map.get(32003).getResponseBytes();
                if (securityBytes != null) {
                    int netYao = ByteUtils.bytesToInt(securityBytes);
                    mDeviceStatusInfo.setNetYao(netYao);
                }

                int status2 = ValueFormatter.decodeInt(1, 0, map.get(32089).getResponseBytes());
                mDeviceStatusInfo.setInverterStatus(status2);

                Logger2.info(TAG, "readDataInit onRequestResult backupOnline:" + backupOnline);

                // Called only after all decoding, so the view's first update and the next stage
                // both see the complete first-stage state.
                sendDataInit();
            }
        });
    }

    private void sendDataInit() {
        mListener.readDataInitResult(mDeviceStatusInfo);

        readDataSecond();
    }

     /**
      * Second stage. Every conditional request here depends on a field set in readDataInit. Each
      * condition is repeated in the callback or its helpers, so the two sides must change
      * together.
      */
     private void readDataSecond() {
         ArrayList<RegisterRequest> list = new ArrayList<>();
         list.add(new RegisterRequest(32064, 2)); // 总有功功率
         list.add(new RegisterRequest(32080, 2)); // 当前逆变器功率
         list.add(new RegisterRequest(37201, 1)); //返回功率优化器数目
         if (isSupportShutdownBox){
             list.add(new RegisterRequest(37254, 1)); //地址码分配状况
             list.add(new RegisterRequest(47120, 1)); //微网逆变器启动设置(11->36)
         }
         // Single-phase reads one voltage register plus a two-register current. Otherwise 12
         // registers starting at 32066 cover three line voltages, three phase voltages and three
         // two-register currents, which handGridVoltage splits.
         if(outputMode > 1){
             list.add(new RegisterRequest(32066, 1)); //A相电压
             list.add(new RegisterRequest(32072, 2)); //A相电流
         }else {
             list.add(new RegisterRequest(32066, 12)); // A/B/C相电压/电流
         }
         if (ammeterModel != 0){
             list.add(new RegisterRequest(37100, 1)); //电表数据状态
             list.add(new RegisterRequest(37113, 2)); //有功功率
             list.add(new RegisterRequest(37119, 2)); //正向有功电度
             list.add(new RegisterRequest(37121, 2)); //正向无功电度
             list.add(new RegisterRequest(37125, 1)); //电表类型
         }
         if (batteryModel != 0) {
             list.add(new RegisterRequest(37000, 5)); // 蓄电池业务数据
         }
         // Two registers per string, voltage then current. For example, pvGroup 3 requests 6
         // registers, which is 12 bytes, and handlePV reads them 4 bytes at a time.
         if (pvGroup > 0) {
             list.add(new RegisterRequest(32016, pvGroup * 2)); // PV电压/电流
         }
         // The same three-way condition appears again in the callback. If they differ, the
         // callback reads addresses that were never requested and gets null bytes.
         if (controlMode == 2 || controlModeDongle == 6 || controlModeDongle == 7) {
             list.add(new RegisterRequest(47079, 2)); // 模式下频率功率
             list.add(new RegisterRequest(30075, 2)); // 额定功率。结合百分比得到额定值
             list.add(new RegisterRequest(40125, 1)); // 降功率百分比。
         }
         if (backupOnline) {
             list.add(new RegisterRequest(37653, 1)); // 备机工作状态
         }

         ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
             @Override
             public void onMap(AbstractMap<Integer, RegisterResult> map) {
                 byte[] bytes = map.get(32064).getResponseBytes();
                 Logger2.info(TAG, "readDataSecond onRequestResult " + ByteUtils.toHexString(bytes));
                 Logger2.info(TAG, "readDataSecond power " + ValueFormatter.formatPower(bytes, 1000));
                 mDeviceStatusInfo.setAllPower(ValueFormatter.formatPower(map.get(32064).getResponseBytes(), 1000));

                 mDeviceStatusInfo.setPower_p(ValueFormatter.formatPower(map.get(32080).getResponseBytes(), 1000));
                 // The raw integer power is kept because handleAmmeterBattery subtracts the meter
                 // power from it. It must therefore be set before handleAmmeterBattery runs a few
                 // lines below.
                 invertPower = ByteUtils.bytesToInt(map.get(32080).getResponseBytes());

                 optCount = ValueFormatter.decodeInt(1, 0, map.get(37201).getResponseBytes());

                 if (isSupportShutdownBox) {

                     // getMapData is used for the conditional addresses because it returns null
                     // for an absent entry instead of failing.
                     plcStatus = ValueFormatter.decodeInt(1, 0, getMapData(map, 37254));
                     optEnable = ValueFormatter.decodeInt(1, 0, getMapData(map, 47120));
                     Logger2.info(TAG, "readDataSecond optEnable: " + optEnable + ",plcStatus:" + plcStatus);
                     mDeviceStatusInfo.setOptEnable(optEnable);
                     mDeviceStatusInfo.setPlcStatus(plcStatus);
                 }
                 handGridVoltage(map);
                 handleAmmeterBattery(map);
                 if (pvGroup > 0) {
                     byte[] pvsBytes = getMapData(map, 32016);
                     handlePV(pvsBytes);
                 }

                 // Shows the smaller of the live power and the allowed maximum. Example: maxPower
                 // 5000 and raw percent 800 give 800/10 = 80, so pmax = 5000*80/100 = 4000. If
                 // power is 3500, register 47079 is shown; if power is 4500, the text is built
                 // from 4000.
                 if (controlMode == 2 || controlModeDongle == 6 || controlModeDongle == 7) {
                     int maxPower = ByteUtils.bytesToInt(getMapData(map, 30075));
                     int power = ByteUtils.bytesToInt(getMapData(map, 47079));
                     int percent = ByteUtils.bytesToUnsignedShort(getMapData(map, 40125));

                     // Integer division drops the last digit, so a raw 805 also becomes 80.
                     percent = percent / 10;
                     int pmax = maxPower * percent / 100;
                     Logger2.info(TAG, "readDataSecond pmax: " + pmax + ",power:" + power + ",percent:" + percent);
                     String powerStr = "";
                     if (power < pmax) {
                         powerStr = ValueFormatter.formatPower(getMapData(map, 47079), 1000);
                     } else {
                         float kw = ValueFormatter.scaleValue(pmax, 1000);
                         powerStr = ValueFormatter.formatWithUnit(kw, 1000, "kW");
                     }
                     mDeviceStatusInfo.setControlModeStr(mContext.getString(R.string.shuchuxiangonglv) + ":" + powerStr);
                 }

                 if (backupOnline) {
                     int backupStatus = ByteUtils.bytesToUnsignedShort(getMapData(map, 37653));
                     mDeviceStatusInfo.setBackupStatus(backupStatus);
                 }

                 // Sent only after every branch above has updated the info.
                 sendDataSenond();
             }
         });
    }


    /**
     * Takes the optimizer path when optimizers are enabled and addressed, or when the PLC bit was
     * set. Every branch from here ends with exactly one readOptimizerFileDataResult followed by
     * readDataDetail, so the detail stage always runs last.
     */
    private void sendDataSenond() {
        mListener.readDataSecondResult(mDeviceStatusInfo);

        if ((optEnable > 0 && plcStatus > 0) || plcOnline) {

            readPLC();
        } else {
            setPLCList();
            readDataDetail();
        }
    }

    /**
     * Single-phase uses the two separate reads, with current scaled by 1000. Three-phase splits
     * one 24-byte block: offsets 0, 2 and 4 are line voltages, 6, 8 and 10 are phase voltages, and
     * 12, 16 and 20 are 4-byte currents.
     */
    private void handGridVoltage(AbstractMap<Integer, RegisterResult> map) {
        if (outputMode > 1) { //单相输出
            mDeviceStatusInfo.setAB_V(ValueFormatter.formatVoltage(getMapData(map,32066)));
            mDeviceStatusInfo.setAB_A(ValueFormatter.formatCurrent(getMapData(map,32072), 1000));
        } else {//三相输出
            byte[] bArr = getMapData(map, 32066);

            byte vA[] = ValueFormatter.copyBytes(bArr, 0, 2);
            mDeviceStatusInfo.setABPhaseV(ValueFormatter.formatVoltage(vA));
            byte vB[] = ValueFormatter.copyBytes(bArr, 2, 2);
            mDeviceStatusInfo.setBCPhaseV(ValueFormatter.formatVoltage(vB));
            byte vC[] = ValueFormatter.copyBytes(bArr, 4, 2);
            mDeviceStatusInfo.setCAPhaseV(ValueFormatter.formatVoltage(vC));

            byte bytesA[] = ValueFormatter.copyBytes(bArr, 6, 2);
            mDeviceStatusInfo.setAPhaseV(ValueFormatter.formatVoltage(bytesA));
            byte bytesB[] = ValueFormatter.copyBytes(bArr, 8, 2);
            mDeviceStatusInfo.setBPhaseV(ValueFormatter.formatVoltage(bytesB));
            byte bytesC[] = ValueFormatter.copyBytes(bArr, 10, 2);
            mDeviceStatusInfo.setCPhaseV(ValueFormatter.formatVoltage(bytesC));

            byte aA[] = ValueFormatter.copyBytes(bArr, 12, 4);
            mDeviceStatusInfo.setAPhaseA(ValueFormatter.formatCurrent(aA, 1000));
            byte aB[] = ValueFormatter.copyBytes(bArr, 16, 4);
            mDeviceStatusInfo.setBPhaseA(ValueFormatter.formatCurrent(aB, 1000));
            byte aC[] = ValueFormatter.copyBytes(bArr, 20, 4);
            mDeviceStatusInfo.setCPhaseA(ValueFormatter.formatCurrent(aC, 1000));

        }
    }

    /**
     * Asks whether an optimizer search is running. If it is, file reading is skipped and
     * placeholder lists go to the view. If not, readOptFile continues the chain.
     */
    private void readPLC() {
        Logger2.info(TAG, "Read if the optimizer is searching in the background");
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean mIsSearching) {
                mIsBackgroundSearch = false;
                if (mIsSearching) {
                    // mIsOptSearchingToast is only ever set to true, so the searching toast
                    // appears at most once per presenter.
                    if (!mIsOptSearchingToast) {
                        Toast.makeText(mContext,mContext.getString(R.string.fh_opt_search_deviceinfo_tip), Toast.LENGTH_SHORT).show();
                    }
                    mIsBackgroundSearch = true;
                    mIsOptSearchingToast = true;
                }
                mDeviceStatusInfo.setIsBackgroundSearch(mIsBackgroundSearch);
                Logger2.info(TAG, "Read if the optimizer is searching in the background; optCount:" + optCount + ";isSearch:" + mIsSearching);
                if (!mIsBackgroundSearch) {
                    readOptFile();
                } else {
                    setPLCList();
                    readDataDetail();
                }
            }
        });
    }

    /**
     * Builds pvGroup empty lists and sends them as the optimizer data. When pvGroup is 0, the view
     * gets an empty outer list.
     */
    private void setPLCList(){
        // 给列表设置默认的优化器数据
        allList = new ArrayList<>();
        for (int i = 0; i < pvGroup; i++) {
            allList.add(new ArrayList<OptimizerFileData.PLCItem>());
        }
        mListener.readOptimizerFileDataResult(allList);
    }

    /**
     * Reads the optimizer file. On success the items are kept in mItems. On failure, type 1 and
     * type 2 each show their own toast, any other type shows none, and the placeholder list is
     * sent.
     */
    private void readOptFile() {
        Logger2.info(TAG, "Read PV Information");

        if (file == null) {
            file = new ReadSerialOptimizerFile(mContext, false);
        }
        file.start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] result, int type) {
                if (result != null) {

                    OptimizerFileData data = OptimizerFileParser.wrapData(result);

                    mItems = data.mItems;

                    Logger2.debug(TAG, "readOptFile ,mItems size :" + mItems.size());

                    // Real-time data is fetched only when the device reports at least one
                    // optimizer. Otherwise the items are grouped against an empty real-time list.
                    if (optCount > 0) {
                        readTime();
                    } else {
                        ArrayList<PvRealTimeData> tmps = new ArrayList<>();
                        allList = PlcItemsParser.groupAndSortPlcItems(tmps, mItems, pvGroup);
                        mListener.readOptimizerFileDataResult(allList);
                        readDataDetail();
                    }
                } else {
                    Logger2.info(TAG, "readOptFile fail");

                    if (1 == type) {
                        Toast.makeText(mContext, R.string.get_data_fail, Toast.LENGTH_SHORT).show();
                    } else if (2 == type) {
                        Toast.makeText(mContext, R.string.device_busy, Toast.LENGTH_SHORT).show();
                    }

                    setPLCList();
                    readDataDetail();
                }
            }
        }, true);
    }

    /**
     * The returned value divided by 1000 gives the end time, and the start is 600 less. Example:
     * 900000 gives endTime 900 and startTime 300.
     */
    private void readTime() {
        RegisterReader.readLongValue(new RegisterReader.LongCallback() {
            @Override
            public void onLongResult(long time) {
                int date = (int) (time / 1000);
                int date2 = date - 10 * 60;
                readRealTimeData(date2, date);
            }
        });
    }


    /**
     * Requests file 68 for the given window and groups the decoded real-time records with mItems.
     * It reads getRequestBytes from the result. When no bytes arrive, pvGroup empty lists are sent
     * instead.
     */
    private void readRealTimeData(int startTime, int endTime) {
        Logger2.info(TAG, "Read optimizer real-time data; startTime:" + startTime + ",endTime:" + endTime);
        ConnectServiceUtil.uploadFile(68, new ParamCustomData(startTime, endTime),
                0, new CallbackDispatcher.ValueListener() {
                    @Override
                    public void onValue(RegisterResult result) {
                        Logger2.info(TAG, "onFileRequestResult pvGroup :" + pvGroup );
                        if (result != null && result.getRequestBytes() != null) {
                            byte[] bArr = result.getRequestBytes();

                            ArrayList<PvRealTimeData> list = OptimizerRealTimeDataParser.wrapData(mContext, bArr);

                            Logger2.info(TAG, "onFileRequestResult list size : " + list.size());

                            allList = PlcItemsParser.groupAndSortPlcItems(list, mItems,pvGroup);

                            Logger2.info(TAG, "onFileRequestResult mItems size :" + mItems.size());
                            Logger2.info(TAG, "onFileRequestResult allList size :" + allList.size());

                            // Pads the grouping result so the view always gets at least pvGroup
                            // lists. Example: pvGroup 4 with 2 groups returned appends 2 empty
                            // lists.
                            if(allList != null && allList.size() < pvGroup) {
                                int size = pvGroup - allList.size();
                                for(int i=0; i<size; i++) {
                                    allList.add(new ArrayList<OptimizerFileData.PLCItem>());
                                }
                            }
                            Logger2.info(TAG, "onFileRequestResult mItems :" + mItems.size());
                            Logger2.info(TAG, "onFileRequestResult allList :" + allList.size());
                        } else {
                            allList = new ArrayList<>();
                            for(int i=0; i<pvGroup; i++) {
                                allList.add(new ArrayList<OptimizerFileData.PLCItem>());
                            }
                            Logger2.info(TAG, "onFileRequestResult null " + allList.size());
                        }

                        mListener.readOptimizerFileDataResult(allList);
                        readDataDetail();
                    }
                });
    }

    /**
     * Fills the meter and battery fields from the second stage. It also derives the household
     * power from the inverter power minus the meter power.
     */
    private void handleAmmeterBattery(AbstractMap<Integer, RegisterResult> map) {
        // 电表模组
        if (ammeterModel != 0) {
            Logger2.info(TAG, "setAmmStatus result == " + ValueFormatter.toIntText(getMapData(map, 37100)));//(127无交流电)
            int ammstatus = ValueFormatter.decodeInt(1, 0, getMapData(map, 37100));
            String ammstatusstr = MeterModel.getStatusText(ammstatus);
            mDeviceStatusInfo.setAmmStatus(ammstatusstr);

            //电表功率
            mDeviceStatusInfo.setAmmter_power(ValueFormatter.formatPower(getMapData(map, 37113), 1));
            int temp1 = ByteUtils.bytesToInt(getMapData(map, 37113));//电表功率
            //家用功率
            int tmpPower = invertPower - temp1;//逆变器功率==》总功率 ；电表功率：逆变器功率-家用功率
            // Differences below 50 are shown as 0, and this includes negative results. Example:
            // 3000 - 1200 = 1800 is kept, while 1000 - 980 = 20 becomes 0.
            if (tmpPower < 50) {
                tmpPower = 0;
            }
            Logger2.info(TAG, "invertPower:"+invertPower+",ammterPower:"+temp1);
            float familyPower = ValueFormatter.scaleValue(tmpPower, 1000);
            mDeviceStatusInfo.setFamily_power(ValueFormatter.formatWithUnit(familyPower, 1000, "kW"));
            mDeviceStatusInfo.setAmmter_ele_p(ValueFormatter.formatEnergy(getMapData(map, 37119)));
            mDeviceStatusInfo.setAmmter_ele_q(ValueFormatter.formatEnergy(getMapData(map, 37121)));
            // readDataDetail uses ammeterType to choose the meter registers, so this must be
            // decoded before that stage builds its request.
            ammeterType = ValueFormatter.decodeInt(1, 0, getMapData(map,37125));//电表类型
        }

        // 蓄电池组
        if (batteryModel != 0) {
            // The 5-register block is 10 bytes: status at 0–2, charge/discharge power at 2–6,
            // voltage at 6–8 and SOC at 8–10.
            byte[] batArrays = getMapData(map, 37000);
            if (batArrays != null) {//37000
                byte[] arrays_1 = ValueFormatter.copyBytes(batArrays, 0, 2);
                int result_1 = ValueFormatter.decodeInt(1, 0, arrays_1);//蓄电池状态
                String status = BatteryModel.getStatusText(result_1);
                mDeviceStatusInfo.setBatStatus(status);

                byte[] arrays_2 = ValueFormatter.copyBytes(batArrays, 2, 4);
                mDeviceStatusInfo.setBattery_power(ValueFormatter.formatPower(arrays_2,1));//充放电功率

                byte[] arrays_3 = ValueFormatter.copyBytes(batArrays, 6, 2);
                mDeviceStatusInfo.setBatVol(ValueFormatter.formatVoltage(arrays_3));//电池电压

                byte[] arrays_4 = ValueFormatter.copyBytes(batArrays, 8, 2);
                mDeviceStatusInfo.setBattery_rate(ValueFormatter.decodeScaledFloat(arrays_4));//电池SOC
            }
        }
    }

    /**
     * Each string takes 4 bytes: voltage at i*4 and current, scaled by 100, at i*4+2. Example:
     * string index 2 reads bytes 8–10 and 10–12. When the bytes are null, the info keeps its
     * previous PV arrays.
     */
    private void handlePV(byte[] pvs) {
        if (pvs == null)
            return;

        String pvs_A[] = new String[pvGroup];
        String pvs_V[] = new String[pvGroup];

        Logger2.info(TAG, "pvGroup == " + pvGroup);
        int p;
        for (int i = 0; i < pvGroup; i++) {
            p = i * 4;

            byte arrays_1[] = ValueFormatter.copyBytes(pvs, p, 2);
            String pvV = mContext.getString(R.string.v_name) + ":" + ValueFormatter.formatVoltage(arrays_1);//eg：PV1:600.0V

            byte arrays_2[] = ValueFormatter.copyBytes(pvs, p + 2, 2);
            String pvA = mContext.getString(R.string.a_text) + ":" + ValueFormatter.formatCurrent(arrays_2, 100);//eg：5.00A
            pvs_V[i] = pvV;
            pvs_A[i] = pvA;

            Logger2.info(TAG, "pvs_V[i] == " + pvs_V[i] + ",i=" +i);
            Logger2.info(TAG, "pvs_A[i] == " + pvs_A[i] + ",i=" +i);
        }
        mDeviceStatusInfo.setPvs_V(pvs_V);
        mDeviceStatusInfo.setPvs_A(pvs_A);
    }

    /**
     * Final stage, and also public. Its request depends on fields set by the earlier stages;
     * without them they keep their defaults, so the meter, battery and backup blocks are skipped.
     */
    public void readDataDetail() {
        ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(30073, 2)); //设备额定功率
        list.add(new RegisterRequest(32082, 6)); //逆变器无功功率，频率，功率因数
        list.add(new RegisterRequest(32091, 4)); //开机，关机时间
        list.add(new RegisterRequest(32106, 2)); //总发电量
        list.add(new RegisterRequest(32114, 2)); //当日发电量
        list.add(new RegisterRequest(42183, 1)); //PID
        list.add(new RegisterRequest(32191, 1)); //PID电压
        list.add(new RegisterRequest(32190, 1)); //PID状态
        list.add(new RegisterRequest(32192, 1)); //PID方向
        // Dongle registers are read when the configuration supports a dongle or the status bit
        // reported one online.
        if(isSupportDongle || isFEdongleOnline) {
            list.add(new RegisterRequest(37400, 11)); //wlan dongle sn
            list.add(new RegisterRequest(37429, 26)); //wlan dongle
        }

        if (ammeterModel != 0) {
            // (0x65:国内计量三相三线B型, 0x6A:国内计量三相四线A型, 0x6B:国内计量三相四线B型,)
            // 电表为三相电表还是单相电表
            if(ammeterType == 0) {
                list.add(new RegisterRequest(37101, 2)); // 国内ABC三相电压
                list.add(new RegisterRequest(37107, 2)); // 功率方向与功率因数
            } else {//0x65,0x6A,0x6B
                // 电表电压、电流
                list.add(new RegisterRequest(37126, 12));
                list.add(new RegisterRequest(37101, 12));
            }
            list.add(new RegisterRequest(37117, 2));//电网频率、功率因数
        }

        if (batteryModel != 0) {
            list.add(new RegisterRequest(37005, 6));
            list.add(new RegisterRequest(37014, 5)); // 7屏和8屏功率总和
        }

        // 备机数据
        if (backupOnline) {
            list.add(new RegisterRequest(37615, 10));// 备机SN
            list.add(new RegisterRequest(42045, 1));// 备机关机指令是否响应  1: true(显示关闭备机按钮)
        }
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                mDeviceStatusInfo.setInverterStandardPower(ValueFormatter.formatPower(map.get(30073).getResponseBytes(), 1000));
                handleInvertPower(map.get(32082).getResponseBytes());
                handleInvertTime(map.get(32091).getResponseBytes());
                mDeviceStatusInfo.setAllEle(ValueFormatter.formatEnergy(map.get(32106).getResponseBytes()));
                mDeviceStatusInfo.setTodayEle(ValueFormatter.formatEnergy(map.get(32114).getResponseBytes()));

                if (isSupportDongle || isFEdongleOnline) {
                    handleDongleSN(getMapData(map, 37400));
                    handleDongleCount(getMapData(map, 37429));
                }
                // Must use the same ammeterType test as the request above, since each branch reads
                // addresses only that branch requested.
                if (ammeterModel != 0) {
                    // 电表模块
                    if (ammeterType == 0) {//单项表
                        mDeviceStatusInfo.setAmmVol(ValueFormatter.formatVoltage(getMapData(map, 37101)));
                        mDeviceStatusInfo.setAmmA(ValueFormatter.formatCurrent(getMapData(map, 37107), 100));
                    } else {//三相表
                        handleAmmValue(map);
                    }
                    // Bytes 0–2 hold the power factor, scaled by 1000, and bytes 2–4 hold the
                    // frequency.
                    byte[] ammArray = getMapData(map, 37117);
                    byte ammPower[] = ValueFormatter.copyBytes(ammArray, 0, 2);
                    mDeviceStatusInfo.setAmmPowerPoint(ValueFormatter.formatValue(ammPower, 1000));
                    byte ammHz[] = ValueFormatter.copyBytes(ammArray, 2, 2);
                    mDeviceStatusInfo.setAmmHz(ValueFormatter.formatFrequency(ammHz));
                }

                if (batteryModel != 0) {
                    handleBatteryValue(getMapData(map, 37005));
                    handleBatteryValue2(getMapData(map, 37014));
                }

                // 备机数据
                if (backupOnline) {
                    byte[] bytes = getMapData(map, 37615);
                    String sn = ValueFormatter.decodeText(bytes);
                    mDeviceStatusInfo.setBackupSN(sn);

                    int resutl = ValueFormatter.decodeInt(1, 0, getMapData(map, 42045));
                    // Only the value 1 enables the backup shutdown option. Any other value
                    // disables it.
                    if (resutl == 1) {
                        mDeviceStatusInfo.setBackupOffEnable(true);
                    } else {
                        mDeviceStatusInfo.setBackupOffEnable(false);
                    }
                }

                handlePIDValue(map);

                // The same info object, now holding all three stages, goes to the view.
                mListener.readDataDetailResult(mDeviceStatusInfo);
            }
        });
    }

    /**
     * PID
     */
    private void handlePIDValue(AbstractMap<Integer, RegisterResult> map) {
        mDeviceStatusInfo.setPid(ValueFormatter.toIntText(map.get(42183).getResponseBytes()));
        //PID运行时，输出的电压对地，单位 V
        String voltage = ValueFormatter.formatVoltage(map.get(32191).getResponseBytes());
        // The sign is removed from the voltage text. Polarity is reported separately by 32192 as
        // the PID direction.
        voltage = voltage.replace("-", "");
        mDeviceStatusInfo.setPidVoltage(voltage);
        //0：初始化
        //1：停止
        //2：恢复
        //3：修复
        //4：运行
        //5：掉电
        //6：killSelf
        //7：waiting
        //11：pvISCNeg
        //13：pidConnectSts
        mDeviceStatusInfo.setPidStatus(ValueFormatter.toIntText(map.get(32190).getResponseBytes()));
        //0:负压对地
        //1:正压对地
        mDeviceStatusInfo.setPidDirection(ValueFormatter.toIntText(map.get(32192).getResponseBytes()));
        Logger2.info(TAG,"PID:" + ValueFormatter.toIntText(map.get(42183).getResponseBytes()));
    }

    /**
     * Uses the first 22 bytes of the 11-register block: a 20-byte serial text, then a 2-byte type
     * code that NetworkType turns into a name.
     */
    private void handleDongleSN(byte[] bytes) {
        if (bytes == null)
            return;
        byte[] snBytes = ValueFormatter.copyBytes(bytes, 0, 20);
        mDeviceStatusInfo.setDongleSn(ValueFormatter.decodeText(snBytes));

        //数据上报类型(2)：0-老mapping，1-NB-IoT单板，2-NB-IoT(分体头部机芯),3-4G单板,4-4G(分体头部机芯)
        byte[] bytes2 = ValueFormatter.copyBytes(bytes, 20, 2);
        Logger2.info(TAG, "handleDongleSN  type: "+ ByteUtils.toHexString(bytes2));
        int type = ValueFormatter.decodeInt(1, 0, bytes2);
        mDeviceStatusInfo.setDongleType(NetworkType.getTypeName(type));
    }

    /**
     * The 26-register block is 52 bytes: device count at 0–2, model text at 2–22 and carrier text
     * at 22–52.
     */
    private void handleDongleCount(byte[] bytes) {
        if (bytes == null) { //37429 设备数量
            return;
        }
        byte[] countBytes = ValueFormatter.copyBytes(bytes, 0, 2);
        mDeviceStatusInfo.setDongleDeviceCount(ValueFormatter.decodeInt(1, 0, countBytes) + "");

        byte[] bytes2 = ValueFormatter.copyBytes(bytes, 2, 20);
        mDeviceStatusInfo.setDongleModel(ValueFormatter.decodeText(bytes2));

        byte[] bytes3 = ValueFormatter.copyBytes(bytes, 22, 30);
        mDeviceStatusInfo.setDongleCarrier(ValueFormatter.decodeText(bytes3));
    }



    /**
     * The 12-byte block holds health in tenths of a percent at 0–2, a mode code at 2–4 mapped by
     * BatteryModel, current power at 4–8 and the limit at 8–12.
     */
    private void handleBatteryValue(byte[] bytes) {
        if (bytes == null) { //37005 7-8屏
            return;
        }
        byte[] bytes2 = ValueFormatter.copyBytes(bytes, 0, 2);
        mDeviceStatusInfo.setBatSoh(ValueFormatter.formatPercentTenth(bytes2));

        byte[] bytes3 = ValueFormatter.copyBytes(bytes, 2, 2);
        int value = ValueFormatter.decodeInt(1, 0, bytes3);
        String dianxingzhuangtai = BatteryModel.getModeText(value);
        Logger2.info(TAG, "targetValue  : " + value);

        mDeviceStatusInfo.setBatInoutMode(dianxingzhuangtai);

        byte[] bytes4 = ValueFormatter.copyBytes(bytes, 4, 4);
        mDeviceStatusInfo.setDevCurrentPower(ValueFormatter.formatPower(bytes4, 1));//当前功率

        byte[] bytes5 = ValueFormatter.copyBytes(bytes, 8, 4);
        mDeviceStatusInfo.setDevExpertPowerlv(ValueFormatter.formatPower(bytes5, 1));//存储上限
    }

    /**
     * The 10-byte block holds an error code at 0–2, then two 4-byte energy totals at 2–6 and 6–10.
     */
    private void handleBatteryValue2(byte[] bytes) {
        if (bytes == null) { //37014 7-8屏功率总和
            return;
        }
        byte[] bytes2 = ValueFormatter.copyBytes(bytes, 0, 2);
        mDeviceStatusInfo.setBatErrorCode(ValueFormatter.toIntText(bytes2));

        byte[] bytes3 = ValueFormatter.copyBytes(bytes, 2, 4);
        mDeviceStatusInfo.setDevImportPower(ValueFormatter.formatEnergy(bytes3));

        byte[] bytes4 = ValueFormatter.copyBytes(bytes, 6, 4);
        mDeviceStatusInfo.setDevExpertPower(ValueFormatter.formatEnergy(bytes4));
    }

    /**
     * Slots 0 and 1 carry ammeterType and outputMode. Slots 2–7 come from 37126: three voltages,
     * then three integer values. Slots 8–13 come from 37101: three voltages, then three currents
     * shown as absolute values scaled by 100. Each value is 4 bytes, so each block is 24 bytes.
     */
    private void handleAmmValue(AbstractMap<Integer, RegisterResult> map) {
        // 0x65:国内计量三相三线B型, 0x6A:国内计量三相四线A型, 0x6B:国内计量三相四线B型,
        String[] ammOther = new String[14];
        ammOther[0] = ammeterType+"";
        ammOther[1] = outputMode+"";

        byte[] bytes1 = map.get(37126).getResponseBytes();
        byte bytesA[] = ValueFormatter.copyBytes(bytes1, 0, 4);
        ammOther[2] = ValueFormatter.formatVoltage(bytesA);//电网A相
        byte bytesB[] = ValueFormatter.copyBytes(bytes1, 4, 4);
        ammOther[3] = ValueFormatter.formatVoltage(bytesB);//电网B相
        byte bytesC[] = ValueFormatter.copyBytes(bytes1, 8, 4);
        ammOther[4] = ValueFormatter.formatVoltage(bytesC);//电网C相
        byte bytesD[] = ValueFormatter.copyBytes(bytes1, 12, 4);
        ammOther[5] = ValueFormatter.toIntText(bytesD);//电网电压相位角a
        byte bytesE[] = ValueFormatter.copyBytes(bytes1, 16, 4);
        ammOther[6] = ValueFormatter.toIntText(bytesE);//电网电压相位角b
        byte bytesF[] = ValueFormatter.copyBytes(bytes1, 20, 4);
        ammOther[7] = ValueFormatter.toIntText(bytesF);//电网电压相位角c


        byte[] bytes2 = map.get(37101).getResponseBytes();
        byte aA[] = ValueFormatter.copyBytes(bytes2, 0, 4);
        ammOther[8] = ValueFormatter.formatVoltage(aA);//正向电网A相电压
        byte aB[] = ValueFormatter.copyBytes(bytes2, 4, 4);
        ammOther[9] = ValueFormatter.formatVoltage(aB);//正向电网B相电压
        byte aC[] = ValueFormatter.copyBytes(bytes2, 8, 4);
        ammOther[10] = ValueFormatter.formatVoltage(aC);//正向电网C相电压
        byte aD[] = ValueFormatter.copyBytes(bytes2, 12, 4);
        ammOther[11] = ValueFormatter.formatAbsCurrent(aD, 100);//电网A相电流
        byte aE[] = ValueFormatter.copyBytes(bytes2, 16, 4);
        ammOther[12] = ValueFormatter.formatAbsCurrent(aE, 100);//电网B相电流
        byte aF[] = ValueFormatter.copyBytes(bytes2, 20, 4);
        ammOther[13] = ValueFormatter.formatAbsCurrent(aF, 100);//电网C相电流

        mDeviceStatusInfo.setAmmOther(ammOther);
    }

    /**
     * Start time is taken from bytes 0–4 and stop time from bytes 4–8, each formatted as a
     * duration.
     */
    private void handleInvertTime(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        byte runTimeBytes[] = ValueFormatter.copyBytes(bytes, 0, 4);
        mDeviceStatusInfo.setInverterStartTime(ValueFormatter.formatDuration(runTimeBytes, 1));

        byte stopTimeBytes[] = ValueFormatter.copyBytes(bytes, 4, 4);
        mDeviceStatusInfo.setInverterCloseTime(ValueFormatter.formatDuration(stopTimeBytes, 1));
    }

    /**
     * The 12-byte block holds reactive power at 0–4, power factor at 4–6, frequency at 6–8,
     * efficiency at 8–10 and temperature at 10–12.
     */
    private void handleInvertPower(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        byte power_q_bytes[] = ValueFormatter.copyBytes(bytes, 0, 4);//无功功率
        mDeviceStatusInfo.setPower_q(ValueFormatter.formatReactivePower(power_q_bytes, 1000));

        byte powerPoint_bytes[] = ValueFormatter.copyBytes(bytes, 4, 2);//功率因数
        mDeviceStatusInfo.setPowerPoint(ValueFormatter.formatValue(powerPoint_bytes, 1000))	;

        byte frequency_bytes[] = ValueFormatter.copyBytes(bytes, 6, 2);//电网频率
        mDeviceStatusInfo.setGridsFrequency(ValueFormatter.formatFrequency(frequency_bytes));

        byte efficiency_bytes[] = ValueFormatter.copyBytes(bytes, 8, 2);//逆变器效率
        mDeviceStatusInfo.setInverterEfficiency(ValueFormatter.formatPercent(efficiency_bytes));

        byte temperature_bytes[] = ValueFormatter.copyBytes(bytes, 10, 2);//逆变器温度
        mDeviceStatusInfo.setInverterTemperature(ValueFormatter.formatTemperature(temperature_bytes));
    }

    private String readDeviceName(byte[] inverterName) {
        String deviceName = "";
        if (inverterName != null) {
            // trim removes every leading and trailing char up to U+0020, which includes NUL
            // padding. A name followed by zero bytes therefore becomes just the name, and an
            // all-zero block becomes empty.
            deviceName = new String(inverterName, Charset.forName("UTF-8")).trim();
        }

        if (deviceName.equals("")) {
            deviceName = DeviceConfig.getModelNameByCode();
        }
        return deviceName;
    }

    /**
     * Returns null both when the address is absent and when its result holds no bytes. The
     * handlers above return early on null.
     */
    private byte[] getMapData(AbstractMap<Integer, RegisterResult> map, int startAddress) {
        RegisterResult registerResult = map.get(startAddress);
        return (null != registerResult) ? registerResult.getResponseBytes() : null;
    }
}

/*
 * Reads inverter registers through chained asynchronous requests to fill one shared
 * ConfigCompleteEntity, then hands it to a ConfigCompleteView. readConfigData starts the address
 * and identity read, and a first status read, side by side. The first status callback decodes
 * output mode, PV count, an online-status bitmask and accessory models into fields. readDetailData
 * then builds a second request sized by those fields, and its callback decodes PV values, phase
 * voltage and current, and device rows into the entity before onReadConfigResult. Both chains
 * write the same entity and connectSuccess, so what each report holds depends on which callbacks
 * have already run.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.presenter;

import android.text.TextUtils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ConfigCompleteEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.DeviceInfoEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.OtherInverter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ConfigCompleteView;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ConfigParamFragment;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.config.ServerConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.BatteryModel;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.MeterModel;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.StatusTextUtils;
import com.huawei.fusionhome.solarmate.utils.StatusUtils;
import com.huawei.fusionhome.solarmate.utils.ValueFormatter;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigCompletePresentImpl implements ConfigCompletePresenter {
    private final String TAG = "ConfigCompletePresentImpl";
    private ConfigCompleteView mConfigCompleteView;
    private int mOutputMode;
    private int mPvCount;
    /**
     * One entity is reused across every read on this instance, and each callback overwrites only
     * the values it decoded, so values from earlier reads stay when a register is missing from a
     * reply.
     */
    private ConfigCompleteEntity mConfigCompleteEntity = new ConfigCompleteEntity();
    /**
     * plcOnline and optOnline are only ever set to true here, so once seen online they stay online
     * for later reads on this instance; batteryOnline, ammterOnline and backupOnline are
     * reassigned whenever their own read runs.
     */
    private boolean batteryOnline;
    private boolean ammterOnline;
    private boolean backupOnline;
    private boolean plcOnline;
    private boolean optOnline;
    /**
     * Set by getOptStatus and read by setDeviceInfo right after that call, together with
     * optSearchProgress, which is only written while a search is running.
     */
    private boolean isOptSearch;
    private boolean connectSuccess;
    /**
     * Capability flags are sampled once when the presenter is created; they decide which optional
     * registers readConfigData requests and decodes.
     */
    private boolean isSupportDB = DeviceConfig.hasFlagsEBit8();
    private boolean isSupportCN = DeviceConfig.hasFlagsEBit7();
    private boolean isSupportShutdownBox = DeviceConfig.hasFlagsEBit2();
    private boolean isSupportBackup = DeviceConfig.hasFlagsEBit6();
    private String optSearchProgress;
    /**
     * Model codes from 47000 and 47002; below 1 counts as offline, otherwise they pick the display
     * names in setDeviceInfo.
     */
    private int batteryModel;
    private int ammterModel;

    /**
     * Reads the management address, server address text, registration code and serial number in
     * one request, and always reports through onReadAdministratorAddress, even when every register
     * is missing.
     */
    @Override
    public void readAdministratorAddress(ConfigCompleteView configCompleteView) {
        ArrayList<RegisterRequest> registerRequestsList = new ArrayList<>();
        registerRequestsList.add(new RegisterRequest(35102, 2));
        registerRequestsList.add(new RegisterRequest(43067, 30));
        registerRequestsList.add(new RegisterRequest(31200, 10));
        // 设备的SN
        registerRequestsList.add(new RegisterRequest(30015, 10));
        ConnectServiceUtil.readRegister(registerRequestsList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                Logger2.info(TAG, "Read the network management address");
                byte[] netManagerAddressMap = getMapData(map, 35102);
                int netManagerAddress = ValueFormatter.decodeInt(2, 0, netManagerAddressMap);
                // Missing bytes or -1 mean no management connection; the result also sets
                // connectSuccess, which setDeviceInfo uses for the manager row.
                if (netManagerAddressMap == null || netManagerAddress == -1) {
                    mConfigCompleteEntity.setIsConnected(false);
                    connectSuccess = false;
                    Logger2.info(TAG, "have no connection with network management");
                } else {
                    //本地连接显示已连接
                    mConfigCompleteEntity.setIsConnected(true);
                    connectSuccess = true;
                }
                byte[] netIPMap = getMapData(map, 43067);
                if (netIPMap != null) {
                    String netIP = new String(netIPMap, Charset.defaultCharset()).trim();
                    // This runs after the address check, so an empty server address marks the
                    // entity disconnected even when the address register was readable.
                    if (TextUtils.isEmpty(netIP)) {
                        mConfigCompleteEntity.setIsConnected(false);
                        connectSuccess = false;
                    }
                    mConfigCompleteEntity.setNetIP(netIP);
                    // The config type is only decided when the address bytes arrived; otherwise
                    // the type already on the entity stays.
                    identifyConfig(netIP);
                }
                byte[] identificationMap = getMapData(map, 31200);
                if (identificationMap != null) {
                    String identification = new String(identificationMap, Charset.defaultCharset()).trim();
                    mConfigCompleteEntity.setRegistrationCode(identification);
                }
                byte[] snMap = getMapData(map, 30015);
                if (snMap != null) {
                    String logSN = new String(snMap, Charset.defaultCharset()).trim();
                    mConfigCompleteEntity.setSN(logSN);
                }
                configCompleteView.onReadAdministratorAddress(mConfigCompleteEntity);
            }
        });
    }

    /**
     * Stores the view for the detail callback, starts the address read as an independent request,
     * then reads the registers whose values decide what readDetailData will ask for.
     */
    @Override
    public void readConfigData(ConfigCompleteView configCompleteView) {
        mConfigCompleteView = configCompleteView;
        readAdministratorAddress(configCompleteView);
        ArrayList<RegisterRequest> registerRequestsList = new ArrayList<>();
        registerRequestsList.add(new RegisterRequest(42001, 1));
        registerRequestsList.add(new RegisterRequest(30071, 1));
        registerRequestsList.add(new RegisterRequest(30209, 2));
        // Optional registers are requested only under their capability flag, and the callback
        // reads 47000 and 47002 under the same flags without a null check, so the request and
        // decode conditions have to stay in step.
        if (isSupportShutdownBox) {
            registerRequestsList.add(new RegisterRequest(37254, 1));
            //加入GDH
        }
        if (isSupportDB) {
            registerRequestsList.add(new RegisterRequest(47002, 1));
        }
        if (isSupportCN) {
            registerRequestsList.add(new RegisterRequest(47000, 1));
        }
        // 逆变器当前告警数量
        registerRequestsList.add(new RegisterRequest(32008, 3));
        ConnectServiceUtil.readRegister(registerRequestsList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                Logger2.info(TAG, "Read output mode and PV");
                byte[] outputModeMap = getMapData(map, 42001);
                if (outputModeMap != null) {
                    int outputMode = ValueFormatter.decodeInt(1, 0, outputModeMap);
                    mConfigCompleteEntity.setOutputMode(outputMode);
                }
                // Taken back from the entity rather than from the decoded value, so a missing
                // register leaves the value the entity already held; readDetailData treats
                // Integer.MIN_VALUE as unread.
                mOutputMode = mConfigCompleteEntity.getOutputMode();

                Logger2.info(TAG, "output model :" + mOutputMode);
                byte[] configCompleteEntityMap = getMapData(map, 30071);
                if (configCompleteEntityMap != null) {
                    int pvCount = ValueFormatter.decodeInt(1, 0, configCompleteEntityMap);
                    mConfigCompleteEntity.setPvCount(pvCount);
                }
                mPvCount = mConfigCompleteEntity.getPvCount();
                Logger2.info(TAG, "PV number:" + mPvCount);
                byte[] configCompleteView30209 = getMapData(map, 30209);
                // Bitmask: bit 6 is the backup unit (only with backup support), bit 5 optimizers,
                // bit 2 the shutdown box. For example 0x64, binary 1100100, sets all three.
                int deviceOnlineStatus = ValueFormatter.decodeInt(2, 0, configCompleteView30209);

                if (isSupportBackup) {
                    backupOnline = (deviceOnlineStatus >> 6 & 1) != 0;
                }
                if ((deviceOnlineStatus >> 5 & 1) != 0) {
                    optOnline = true;
                    Logger2.info(TAG, "setDeviceOnline optOnline isBuildIn");
                }
                if (isSupportShutdownBox) {
                    if ((deviceOnlineStatus >> 2 & 1) != 0) {
                        plcOnline = true;
                        byte[] plcOnlineMap = getMapData(map, 37254);
                        int showOptOnlineStatus = ValueFormatter.decodeInt(1, 0, plcOnlineMap);
                        // With the box online, a positive value in 37254 also marks optimizers
                        // online even when bit 5 was clear.
                        if (showOptOnlineStatus > 0) {
                            Logger2.info(TAG, "setDeviceOnline optOnline plcstatus:" + showOptOnlineStatus);
                            optOnline = true;
                        }
                    }
                }
                if (isSupportDB) {
                    RegisterResult registerResults = map.get(47002);
                    byte[] b = registerResults.getResponseBytes();
                    ammterModel = ValueFormatter.decodeInt(1, 0, b);
                    // A model code below 1 counts as offline, which keeps 37100 out of the detail
                    // request and the ammeter row out of the device list.
                    if (ammterModel < 1) {
                        ammterOnline = false;
                    } else {
                        ammterOnline = true;
                    }
                }
                RegisterResult result = map.get(32008);
                // Three consecutive registers are summed as unsigned 16-bit counts, e.g. 2, 0 and
                // 5 give 7; on a failed read the previous alarm count stays on the entity.
                if (result != null && result.getStatus() == 1) {
                    byte[] alarmNumMap = result.getResponseBytes();
                    int alarmNum = ByteUtils.bytesToUnsignedShort(alarmNumMap, 0)
                            + ByteUtils.bytesToUnsignedShort(alarmNumMap, 2)
                            + ByteUtils.bytesToUnsignedShort(alarmNumMap, 4);
                    mConfigCompleteEntity.setAlarmNum(alarmNum);
                } else {
                    Logger2.info(TAG, "32008 error");
                }
                if (isSupportCN) {
                    RegisterResult cnResults = map.get(47000);
                    byte[] b = cnResults.getResponseBytes();
                    batteryModel = ValueFormatter.decodeInt(1, 0, b);
                    if (batteryModel < 1) {
                        batteryOnline = false;
                    } else {
                        batteryOnline = true;
                    }
                    //如果当前电池型号不存在暂时为离线
                }
                // Has to run after every field above is set, because the second request is built
                // from them.
                readDetailData();
            }
        });
    }

    /**
     * If neither PV count nor output mode was read, the view is told at once with no second
     * request; otherwise the request contains only the blocks the known values call for.
     */
    private void readDetailData() {

        if (mPvCount == Integer.MIN_VALUE && mOutputMode == Integer.MIN_VALUE) {
            mConfigCompleteView.onReadConfigResult(mConfigCompleteEntity);
        } else {
            //读取电压电流信息
            ArrayList<RegisterRequest> registerRequestsList = new ArrayList<>();
            if (mPvCount != Integer.MIN_VALUE && mPvCount > 0) {
                // Two registers per PV string, voltage then current; e.g. 3 strings read 6
                // registers starting at 32016.
                registerRequestsList.add(new RegisterRequest(32016, mPvCount * 2));
            }
            if (mOutputMode != Integer.MIN_VALUE) {
                // Modes above 1 read one voltage register and one two-register current. Mode 0
                // reads three voltages from 32069, mode 1 reads three from 32066, and both read
                // three two-register currents; setCurrentVoltage decodes with the same split.
                if (mOutputMode > 1) {
                    registerRequestsList.add(new RegisterRequest(32066, 1));
                    registerRequestsList.add(new RegisterRequest(32072, 2));
                } else {
                    if (mOutputMode == 0) {
                        registerRequestsList.add(new RegisterRequest(32069, 3));
                    } else {
                        registerRequestsList.add(new RegisterRequest(32066, 3));
                    }
                    registerRequestsList.add(new RegisterRequest(32072, 6));
                }
            }
            registerRequestsList.add(new RegisterRequest(32089, 1));   //逆变器当前状态
            registerRequestsList.add(new RegisterRequest(30000, 15));
            // Status registers are requested only for devices found online, matching the rows
            // setDeviceInfo adds.
            if (ammterOnline) {
                registerRequestsList.add(new RegisterRequest(37100, 1));
            }
            if (batteryOnline) {
                registerRequestsList.add(new RegisterRequest(37000, 1));
            }
            if (backupOnline) {
                registerRequestsList.add(new RegisterRequest(37653, 1));
            }
            if (plcOnline) {
                registerRequestsList.add(new RegisterRequest(37254, 1));
            }
            if (optOnline) {
                // optimizer search status, search progress and counts
                registerRequestsList.add(new RegisterRequest(37206, 1));
                registerRequestsList.add(new RegisterRequest(37203, 1));
                registerRequestsList.add(new RegisterRequest(37210, 1));
                registerRequestsList.add(new RegisterRequest(37200, 1));

            }
            ConnectServiceUtil.readRegister(registerRequestsList, new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    Logger2.info(TAG, "Read voltage and current information");
                    //PV电压电流信息
                    setPv(getMapData(map, 32016));
                    //三相电压 三相电流
                    setCurrentVoltage(map);
                    setDeviceInfo(map);
                    // The view receives the same entity object that the address callback also
                    // writes to.
                    mConfigCompleteView.onReadConfigResult(mConfigCompleteEntity);
                }
            });
        }
    }

    /**
     * Turns optimizer search status, progress and count into a display string, and as a side
     * effect sets isOptSearch and optSearchProgress.
     */
    private String getOptStatus(AbstractMap<Integer, RegisterResult> map) {
        String optStatus = "";
        byte[] optOnlineMap = getMapData(map, 37206);
        int status = ValueFormatter.decodeInt(1, 0, optOnlineMap);

        byte[] progressMap = getMapData(map, 37203);
        int progress = ValueFormatter.decodeInt(1, 0, progressMap);

        byte[] optCountMap = getMapData(map, 37210);
        int count = ValueFormatter.decodeInt(1, 0, optCountMap);
        isOptSearch = false;
        // Progress 100 with status 0xffff picks one of two messages depending on whether the count
        // is zero.
        if (progress == 100 && status == 0xffff) {
            optStatus = (count == 0) ? SolarApplication.getContext().getString(R.string.physical_location_layout) :
                    SolarApplication.getContext().getString(R.string.fh_search_complete);
        } else if (progress == 0) {
            optStatus = (status == 0) ? SolarApplication.getContext().getString(R.string.fh_opt_search_status_start) :
                    SolarApplication.getContext().getString(R.string.fh_does_not_search);
        } else {
            // Progress 0xffff defers to the status text lookup; any other value counts as an
            // ongoing search, e.g. 42 gives "42%" and Integer.MIN_VALUE gives "NA".
            if (progress == 0xffff) {
                optStatus = StatusTextUtils.getOptimizerStatusText(status);
            } else {
                isOptSearch = true;
                optStatus = SolarApplication.getContext().getString(R.string.fh_opt_serarch_ing_status);
                boolean def = (progress == Integer.MIN_VALUE) ? true : false;
                optSearchProgress = (def) ? "NA" : progress + "%";
            }
        }
        return optStatus;
    }

    /**
     * Rebuilds the device list in a fixed order: manager connection row (only when isNonL1L2N),
     * parameter-sync row when other inverters exist, the inverter row, then ammeter, battery,
     * backup unit, shutdown box and optimizer rows for whichever were found online.
     */
    private void setDeviceInfo(AbstractMap<Integer, RegisterResult> map) {
        ArrayList<DeviceInfoEntity> list = new ArrayList<>();
        String language = SolarApplication.getContext().getString(R.string.fh_opt_count_unit);
        if (MachineRecognitionUtils.isNonL1L2N()) {
            String connectEmma = SolarApplication.getContext().getString(R.string.fh_top_connect_manager);
            String resultString = "";
            // connectSuccess comes from the address callback, which runs on its own request.
            if (!connectSuccess) {
                resultString = SolarApplication.getContext().getString(R.string.fh_failed);
            } else {
                resultString = SolarApplication.getContext().getString(R.string.sucess2);
            }
            list.add(new DeviceInfoEntity(ImageUtils.getFailIcon(ValueFormatter.isOfflineStatus(resultString)), connectEmma, "", resultString));
        }
        List<OtherInverter> otherInverters = ConfigParamFragment.getOtherInverters();
        if (otherInverters != null && !otherInverters.isEmpty()) {
            list.add(getOtherInverterStatus(otherInverters));
        }
        // The inverter row is always added, named from the 15-register text block at 30000 and
        // counted as one unit.
        String inverterName = SolarApplication.getContext().getString(R.string.inverter) + " " + ValueFormatter.decodeUtf8(map.get(30000).getResponseBytes());
        String inverterCount = "1" + language;
        byte[] b = getMapData(map, 32089);
        int inverterStatus = ValueFormatter.decodeInt(1, 0, b);
        String inverterStatusStr = SolarUtils.getInverterStatusText(SolarApplication.getInstance(), inverterStatus);
        // The raw status code is kept on the entity alongside the row text.
        mConfigCompleteEntity.setDeviceStatus(inverterStatus);
        list.add(new DeviceInfoEntity(ImageUtils.getFailIcon(ValueFormatter.isOfflineStatus(inverterStatusStr)), inverterName, inverterCount, inverterStatusStr));
        if (ammterOnline) {
            String ammeterName = SolarApplication.getContext().getString(R.string.dianbiao) + " " + MeterModel.getDisplayNameByCode(ammterModel);
            String ammeterCount = "1" + language;
            byte[] ammeterBytes = getMapData(map, 37100);
            int ammeterStatus = ValueFormatter.decodeInt(1, 0, ammeterBytes);
            String ammeterStatusStr = ValueFormatter.statusText(ammeterStatus);
            list.add(new DeviceInfoEntity(ImageUtils.getFailIcon(ValueFormatter.isOfflineStatus(ammeterStatusStr)), ammeterName, ammeterCount, ammeterStatusStr));
        }

        if (batteryOnline) {
            String batteryName = SolarApplication.getContext().getString(R.string.battery) + " " + BatteryModel.getDisplayNameByCode(batteryModel);
            String batteryCount = "1" + language;
            byte[] batteryBytes = getMapData(map, 37000);
            int batteryStatus = ValueFormatter.decodeInt(1, 0, batteryBytes);
            String batteryStatusStr = ValueFormatter.statusText(batteryStatus);
            list.add(new DeviceInfoEntity(ImageUtils.getFailIcon(ValueFormatter.isOfflineStatus(batteryStatusStr)), batteryName, batteryCount, batteryStatusStr));
        }

        if (backupOnline) {
            String backupName = SolarApplication.getContext().getString(R.string.fh_tied_off_grid_control);
            String backupCount = "1" + language;
            String backupStatusStr = StatusUtils.getInverterStatusText(ValueFormatter.decodeInt(1, 0, getMapData(map, 37653)));
            list.add(new DeviceInfoEntity(ImageUtils.getFailIcon(ValueFormatter.isOfflineStatus(backupStatusStr)), backupName, backupCount, backupStatusStr));
        }

        if (plcOnline) {
            String plcName = SolarApplication.getContext().getString(R.string.gdh) + " SmartPSB2000L";
            String plcCount = "1" + language;
            String plcStatusStr = ValueFormatter.statusText(ValueFormatter.decodeInt(1, 0, getMapData(map, 37254)));
            list.add(new DeviceInfoEntity(ImageUtils.getFailIcon(ValueFormatter.isOfflineStatus(plcStatusStr)), plcName, plcCount, plcStatusStr));
        }
        if (optOnline) {
            String optName = SolarApplication.getContext().getString(R.string.optimizer) + " SUN2000P";
            int optCountInt = ValueFormatter.decodeInt(1, 0, getMapData(map, 37200));
            String optCount = optCountInt + language;
            // getOptStatus has to run before isOptSearch is tested because it sets that flag;
            // during a search the count column shows progress instead of a count.
            String status = getOptStatus(map);
            if (isOptSearch) {
                optCount = optSearchProgress;
            }
            list.add(new DeviceInfoEntity(ImageUtils.getSearchStatusIcon(status), optName, optCount, status));
        }
        mConfigCompleteEntity.setmDeviceInfoList(list);

    }

    /**
     * Reports success only when every inverter has already been sent its parameters; the loop
     * stops at the first that has not, e.g. sent, not sent, sent yields failed. The caller passes
     * a non-empty list, so the starting false is always replaced.
     */
    private DeviceInfoEntity getOtherInverterStatus(List<OtherInverter> otherInverters) {
        boolean otherInverterStatus = false;
        for (OtherInverter otherInverter : otherInverters) {
            otherInverterStatus = otherInverter.isSendParameterAlready();
            if (!otherInverterStatus) {
                break;
            }
        }
        String otherInverterName1 = SolarApplication.getContext().getString(R.string.fh_parameter_synchronize);
        String resultString = (otherInverterStatus) ? SolarApplication.getContext().getString(R.string.sucess2) :
                SolarApplication.getContext().getString(R.string.fh_failed);
        return new DeviceInfoEntity(ImageUtils.getFailIcon(!otherInverterStatus),
                otherInverterName1, "", resultString);
    }

    /**
     * Decodes output voltage and current with the same mode split readDetailData used to request
     * them; an unread mode leaves the entity unchanged.
     */
    private void setCurrentVoltage(AbstractMap<Integer, RegisterResult> map) {
        if (mOutputMode == Integer.MIN_VALUE) {
            return;
        }
        if (mOutputMode != 1 && mOutputMode != 0) {
            byte[] b = getMapData(map, 32066);
            int voltageInt = ValueFormatter.decodeInt(1, 0, b);
            // Voltage is in tenths and current in thousandths, e.g. 2301 gives 230.1 and 5250
            // gives 5.25.
            float singleOutputVoltage = voltageInt * 1.0f / 10;
            mConfigCompleteEntity.setVoltage(singleOutputVoltage);

            byte[] currentBytes = getMapData(map, 32072);
            int currentInt = ValueFormatter.decodeInt(2, 0, currentBytes);
            float singleOutputCurrent = currentInt * 1.0f / 1000;
            mConfigCompleteEntity.setCurrent(singleOutputCurrent);
        } else {
            if (mOutputMode == 0) {
                byte[] b = getMapData(map, 32069);
                analyseThreePhaseVoltage(b);
            } else {
                byte[] b = getMapData(map, 32066);
                analyseThreePhaseVoltage(b);
            }

            //三相电流
            byte[] currentBytes = getMapData(map, 32072);
            analyseThreePhaseCurrent(currentBytes);
        }
    }

    /**
     * Splits the 32016 block into alternating 2-byte voltage and current values, so it expects 4
     * bytes per PV string.
     */
    private void setPv(byte[] pvBytes) {
        if (mPvCount == Integer.MIN_VALUE || pvBytes == null) {
            return;
        }
        //读取一次要读的长度
        int length = mPvCount * 2;
        //用来存PV电压
        List<Float> voltageList = new ArrayList<>();
        //用来存PV电流
        List<Float> currentList = new ArrayList<>();
        for (int i = 0, startIndex = 0; i < length; i++, startIndex += 2) {
            byte[] subArray = Arrays.copyOfRange(pvBytes, startIndex, startIndex + 2);
            short value = ByteUtils.bytesToShort(subArray);
            // Even slots are voltage in tenths and odd slots current in hundredths; with 2
            // strings, slots 0 to 3 give V1, I1, V2, I2, so 3805 becomes 380.5 and 812 becomes
            // 8.12. Values are read as signed shorts.
            if (i % 2 == 0) {
                voltageList.add((float) (value * 1.0 / 10));
            } else {
                currentList.add((float) (value * 1.0 / 100));
            }
        }
        mConfigCompleteEntity.setPvVoltage(voltageList);
        mConfigCompleteEntity.setPvCurrent(currentList);
    }

    /**
     * Three 2-byte phase voltages in tenths, taken from the 3-register block.
     */
    private void analyseThreePhaseVoltage(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        int voltagSize = 3;
        List<Float> threePhaseVoltageList = new ArrayList<>();
        for (int i = 0, startIndex = 0; i < voltagSize; i++, startIndex += 2) {
            byte[] subArray = Arrays.copyOfRange(bytes, startIndex, startIndex + 2);
            int value = ValueFormatter.decodeInt(1, 0, subArray);
            threePhaseVoltageList.add((float) (value * 1.0 / 10));
        }
        mConfigCompleteEntity.setThreePhaseVoltage(threePhaseVoltageList);
    }

    /**
     * Three 4-byte phase currents decoded as two-register values in thousandths, so the block
     * needs 12 bytes.
     */
    private void analyseThreePhaseCurrent(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        int currentSize = 3;
        List<Float> threePhaseCurrentList = new ArrayList<>();
        for (int i = 0, startIndex = 0; i < currentSize; i++, startIndex += 4) {
            byte[] subArray = Arrays.copyOfRange(bytes, startIndex, startIndex + 4);
            int value = ValueFormatter.decodeInt(2, 0, subArray);
            threePhaseCurrentList.add((float) (value * 1.0 / 1000));
        }
        mConfigCompleteEntity.setThreePhaseCurrent(threePhaseCurrentList);
    }

    /**
     * Returns null for an address absent from the reply map; callers either check that or pass it
     * straight to a decoder.
     */
    private byte[] getMapData(AbstractMap<Integer, RegisterResult> map, int signal) {
        RegisterResult result = map.get(signal);
        return (result != null) ? result.getResponseBytes() : null;
    }

    /**
     * When isAarVersion is false, only NetEco versus FUSION_HOME is decided. Otherwise a stored
     * localToolsUserId together with an address that is neither a NetEco nor the Locus domain
     * gives FUSION_SOLAR_INCLUDE, and in every other case NetEco addresses give FUSION_HOME_NETECO
     * and the rest FUSION_SOLAR.
     */
    private void identifyConfig(String netIP) {
        if (!SolarApplication.isAarVersion) {
            boolean isNeteco = isNetecoDomainName(netIP);
            if (isNeteco) {
                mConfigCompleteEntity.setConfigType(ConfigCompleteEntity.CONFIG.FUSION_HOME_NETECO);
            } else {
                mConfigCompleteEntity.setConfigType(ConfigCompleteEntity.CONFIG.FUSION_HOME);
            }
            return;
        }
        if (TextUtils.isEmpty(PreferencesUtils.getInstance().getString("localToolsUserId"))
                || isNetecoDomainName(netIP) || netIP.equals(ServerConfig.getLocusDomainName())) {
            boolean isNeteco = isNetecoDomainName(netIP);
            if (isNeteco) {
                mConfigCompleteEntity.setConfigType(ConfigCompleteEntity.CONFIG.FUSION_HOME_NETECO);
            } else {
                mConfigCompleteEntity.setConfigType(ConfigCompleteEntity.CONFIG.FUSION_SOLAR);
            }
        } else {
            Logger2.info("ConfigCompletePresentImpl", "localToolsUserId is exist and the domain is Fusion Solar domain ");
            mConfigCompleteEntity.setConfigType(ConfigCompleteEntity.CONFIG.FUSION_SOLAR_INCLUDE);
        }
    }

    /**
     * Writes one register at the address that signal 72 holds as its minimum value; the callback
     * only logs, so no view hears the outcome.
     */
    @Override
    public void writeFirstPowerOn() {
        ArrayList<RegisterRequest> registerRequestsList = new ArrayList<>();
        registerRequestsList.add(new RegisterRequest(RegisterAddress.getInstance().getSignal(72).getMinValue(), 1, 0));
        ConnectServiceUtil.writeRegister(registerRequestsList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                Logger2.info(TAG, "writeFirstPowerOn onRequestResult");
            }
        });
    }

    /**
     * Exact string match against three configured domains, with no case folding and no trimming
     * beyond the trim done when the address was decoded.
     */
    private boolean isNetecoDomainName(String netIP) {
        return netIP.equals(ServerConfig.getEuNetecoDomainName())
                || netIP.equals(ServerConfig.getAuNetecoDomainName())
                || netIP.equals(ServerConfig.getBrNetecoDomainName());
    }


}

/*
 * Reads and writes device registers through ConnectServiceUtil and hands the outcomes to an
 * OperatingTableInterface view. Each register method builds a list of RegisterRequest entries and
 * passes it, with a listener, to readRegister or writeRegister. In the listener, each result is
 * looked up by its start address, and status 1 counts as success. Decoded values go through
 * ByteUtils onto one shared OperatingTableEntity, which is then passed to the matching view
 * callback whether or not every read in the batch succeeded. A separate path reads an optimizer
 * feature file, keeps its parsed items, and asks the view whether any item's version needs an
 * upgrade.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileParser;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptResult;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptimizerFile;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Every read listener changes the same entity in place, so values from earlier reads stay on it
 * between calls. A failed read leaves the previous value of that field untouched rather than
 * clearing it.
 */
public class OperatingTanlePresenterImp implements OperatingTablePresenter {
    private static final String TAG = "OperatingTanlePresenterImp";
    private final OperatingTableInterface operatingTableInterface;
    /**
     * Starts as null and is only filled by setOperatingTableEntity. Every read listener calls
     * methods on it, so it must be set before any read's listener runs.
     */
    private OperatingTableEntity operatingTableEntity;
    /**
     * Used to build the optimizer file reader and to look up the localized mixed-version message
     * in checkOptUpgrade.
     */
    private Context mContext;

    /**
     * Both references are kept for the life of the presenter, and the view receives every read and
     * write outcome.
     */
    public OperatingTanlePresenterImp(OperatingTableInterface operatingTableInterface, Context mContext) {
        this.operatingTableInterface = operatingTableInterface;
        this.mContext = mContext;
    }

    @Override
    public void setOperatingTableEntity(OperatingTableEntity operatingTableEntity) {
        // Listeners read this field when they run rather than capturing it when the request is
        // made. A read still pending when the entity is replaced therefore writes into the new
        // one.
        this.operatingTableEntity = operatingTableEntity;
    }

    @Override
    public void read4GInitInfo() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // Three independent reads go out in one request list. The 37430 entry asks for a block of
        // 10, while the other two ask for 1.
        registerRequests.add(new RegisterRequest(35249, 1));
        registerRequests.add(new RegisterRequest(35264, 1));
        registerRequests.add(new RegisterRequest(37430, 10));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                // Each result is checked on its own: a missing entry or a status other than 1 only
                // logs, and the entity keeps whatever that field held before.
                RegisterResult readDongleModelStatusResult = registerResultAbstractMap.get(35249);
                if (readDongleModelStatusResult != null && 1 == readDongleModelStatusResult.getStatus()) {
                    int value = ByteUtils.getUnsignedShort(readDongleModelStatusResult.getResponseBytes());
                    operatingTableEntity.setDongleModelStatus(value);
                } else {
                    Logger2.info(TAG, "Init read4GModelStatusResult 35249 error");
                }

                RegisterResult dongleStrengthResult = registerResultAbstractMap.get(35264);
                if (dongleStrengthResult != null && 1 == dongleStrengthResult.getStatus()) {
                    int value = ByteUtils.getUnsignedShort(dongleStrengthResult.getResponseBytes());
                    operatingTableEntity.setSignalStrength4G(value);
                } else {
                    Logger2.info(TAG, "Init dongleStrengthResult 35264 error");
                }

                RegisterResult dongleStandardResult = registerResultAbstractMap.get(37430);
                if (dongleStandardResult != null && 1 == dongleStandardResult.getStatus()) {
                    try {
                        // Naming the charset by string makes this String constructor declare a
                        // checked UnsupportedEncodingException, hence the catch. trim strips
                        // leading and trailing characters up to U+0020, which includes NUL padding
                        // in the response.
                        String dongleStandard = new String(dongleStandardResult.getResponseBytes(), "ASCII").trim();
                        operatingTableEntity.setDongleStandard(dongleStandard);
                    } catch (Exception e) {
                        Logger2.logException(TAG, "read4GInitInfo Exception ", e);
                    }
                } else {
                    Logger2.info(TAG, "Init dongleStandardResult 37430 error");
                }
                // Runs after all three checks even when each one failed, so the view always
                // redraws from the entity's current state.
                operatingTableInterface.display4GIcon(operatingTableEntity);
            }
        });
    }

    @Override
    public void readWifiInitInfo() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // The Wi-Fi value is a single register read on its own.
        registerRequests.add(new RegisterRequest(35104, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult readWifiModelStatusResult = registerResultAbstractMap.get(35104);
                if (readWifiModelStatusResult != null && 1 == readWifiModelStatusResult.getStatus()) {
                    // getShort gives a signed Java short, unlike the unsigned reader used for the
                    // 4G values. A raw word with its top bit set therefore reaches the entity as a
                    // negative number.
                    short value = ByteUtils.getShort(readWifiModelStatusResult.getResponseBytes());
                    Logger2.info(TAG, "readWifiInitInfo WifiStrength :" + value);
                    operatingTableEntity.setSignalStrengthWifi(value);
                } else {
                    Logger2.info(TAG, "Init readWifiModelStatusResult 35104 error");
                }
                // The view is told to redraw on failure too, using whatever Wi-Fi value the entity
                // already held.
                operatingTableInterface.displayWifiIcon(operatingTableEntity);
            }
        });
    }

    @Override
    public void readFEDongleInitInfo() {
        Logger2.info(TAG, "readFEDongleInitInfo Data");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35126, 1));

        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult FEDongleResult = registerResultAbstractMap.get(35126);
                if (FEDongleResult != null && 1 == FEDongleResult.getStatus()) {
                    // Read as a signed short like the Wi-Fi value, so the stored status can be
                    // negative if the top bit is set.
                    short value = ByteUtils.getShort(FEDongleResult.getResponseBytes());
                    Logger2.info(TAG, "readFEDongleInitInfo  status = " + value);
                    operatingTableEntity.setFeDongleStatus(value);
                } else {
                    Logger2.info(TAG, "readFEDongleInitInfo 35126 error");
                }
                // Called on success and failure alike, mirroring the other icon reads.
                operatingTableInterface.displayFEDongleIcon(operatingTableEntity);
            }
        });
    }

    @Override
    public void readNetWorkManagementStatus() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // This read spans two registers and keeps the raw response as a hex string instead of a
        // number, so the entity stores text for this status.
        registerRequests.add(new RegisterRequest(35102, 2));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult readNetWorkManagementStatusResult = registerResultAbstractMap.get(35102);
                if (readNetWorkManagementStatusResult != null && 1 == readNetWorkManagementStatusResult.getStatus()) {
                    String value = ByteUtils.bytesToHexString(readNetWorkManagementStatusResult.getResponseBytes());
                    Logger2.info(TAG, "readNetWorkManagementStatus :" + value);
                    operatingTableEntity.setNetWorkManagementStatus(value);
                } else {
                    Logger2.info(TAG, "Init readNetWorkManagementStatusResult 35102 error");
                }
                operatingTableInterface.displayNetWorkManagementStatusIcon(operatingTableEntity);
            }
        });
    }


    @Override
    public void readIsDeviceExistInfo() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // 30209 is a two-register bit field whose bits 9 to 12 feed the Wi-Fi, 4G, GPRS and FE
        // dongle existence setters. The three single registers after it are summed into one remote
        // alarm value.
        registerRequests.add(new RegisterRequest(30209, 2));
        registerRequests.add(new RegisterRequest(32008, 1));
        registerRequests.add(new RegisterRequest(32009, 1));
        registerRequests.add(new RegisterRequest(32010, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult readIsDeviceExistInfoResult = registerResultAbstractMap.get(30209);
                if (readIsDeviceExistInfoResult != null && 1 == readIsDeviceExistInfoResult.getStatus()) {
                    int value = ByteUtils.bytesToInt(readIsDeviceExistInfoResult.getResponseBytes());
                    Logger2.info(TAG, "isChildDeviceExist :" + value);
                    // Each flag is one bit of the 32-bit value. For example, 0x1600 has bits 9, 10
                    // and 12 set, which gives Wi-Fi, 4G and FE dongle present and GPRS absent.
                    boolean isWifiExist = ((value >> 9) & 1) != 0;
                    operatingTableEntity.setWifiExist(isWifiExist);

                    boolean is4GExist = ((value >> 10) & 1) != 0;
                    operatingTableEntity.setFourGExist(is4GExist);
                    boolean isGPRSExist = ((value >> 11) & 1) != 0;
                    operatingTableEntity.setGprsExist(isGPRSExist);
                    boolean isFeDongleExist = ((value >> 12) & 1) != 0;
                    operatingTableEntity.setFeDongleExist(isFeDongleExist);
                } else {
                    Logger2.info(TAG, "Init childEquipOnline 30209 error");
                }

                // Each part of the alarm defaults to 0, so a failed read drops out of the sum
                // instead of blocking the other two.
                short readRemoteAlarmResult = 0;
                RegisterResult readRemoteAlarmResult0 = registerResultAbstractMap.get(32008);
                if (readRemoteAlarmResult0 != null && 1 == readRemoteAlarmResult0.getStatus()) {
                    readRemoteAlarmResult = ByteUtils.getShort(readRemoteAlarmResult0.getResponseBytes());
                    Logger2.info(TAG, "readRemoteAlarm :" + readRemoteAlarmResult);
                } else {
                    Logger2.info(TAG, "Init readDcdcVersion 32008 error");
                }

                short readRemoteAlarmResult1 = 0;
                RegisterResult readRemoteAlarmResult2 = registerResultAbstractMap.get(32009);
                if (readRemoteAlarmResult2 != null && 1 == readRemoteAlarmResult2.getStatus()) {
                    readRemoteAlarmResult1 = ByteUtils.getShort(readRemoteAlarmResult2.getResponseBytes());
                    Logger2.info(TAG, "readRemoteAlarm1 :" + readRemoteAlarmResult1);
                } else {
                    Logger2.info(TAG, "Init readDcdcVersion 32009 error");
                }

                short readRemoteAlarmResult3 = 0;
                RegisterResult readRemoteAlarmResult4 = registerResultAbstractMap.get(32010);
                if (readRemoteAlarmResult4 != null && 1 == readRemoteAlarmResult4.getStatus()) {
                    readRemoteAlarmResult3 = ByteUtils.getShort(readRemoteAlarmResult4.getResponseBytes());
                    Logger2.info(TAG, "readRemoteAlarm2 :" + readRemoteAlarmResult3);
                } else {
                    Logger2.info(TAG, "Init readDcdcVersion 32010 error");
                }
                // The shorts are widened to int before adding, so the sum cannot overflow; parts
                // 2, 0 and 1 give 3. Because getShort is signed, a part with its top bit set
                // lowers the total.
                int readRemoteAlarm = readRemoteAlarmResult + readRemoteAlarmResult1 + readRemoteAlarmResult3;
                operatingTableEntity.setRemoteAlarm(readRemoteAlarm);
                Logger2.info(TAG, "OperatingTableEntity Init:" + operatingTableEntity.toString());
                // Both callbacks receive the same entity, and the alarm callback runs first.
                operatingTableInterface.readRemoteAlarmResult(operatingTableEntity);
                operatingTableInterface.readIsDeviceExistInfoResult(operatingTableEntity);
            }
        });


    }

    @Override
    public void readSystemTimeAndTimeZone() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // The time spans two registers at 40000, the same address and width that sendPhoneTime
        // writes; the zone and summer-time values are single registers.
        registerRequests.add(new RegisterRequest(40000, 2));
        registerRequests.add(new RegisterRequest(43006, 1));
        registerRequests.add(new RegisterRequest(42900, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult systemTimeResult = registerResultAbstractMap.get(40000);
                if (systemTimeResult != null && 1 == systemTimeResult.getStatus()) {
                    // The two-register time is taken as a signed int and widened to long. The
                    // DecimalFormat round trip formats that long and parses the text back before
                    // it is stored.
                    int value = ByteUtils.getInt(systemTimeResult.getResponseBytes());
                    DecimalFormat df = new DecimalFormat("1");
                    long paramValue = Long.parseLong(df.format((long) value));
                    Logger2.info(TAG, "systemTime :" + paramValue);
                    operatingTableEntity.setSystemTime(paramValue);
                } else {
                    Logger2.info(TAG, "Init systemTimeZoneResult 40000 error");
                }


                RegisterResult systemTimeZoneResult = registerResultAbstractMap.get(43006);
                if (systemTimeZoneResult != null && 1 == systemTimeZoneResult.getStatus()) {
                    // A signed read, so a stored value with the top bit set comes back negative.
                    // The summer-time status below is read unsigned.
                    short value = ByteUtils.getShort(systemTimeZoneResult.getResponseBytes());
                    Logger2.info(TAG, "systemTimeZone :" + value);
                    operatingTableEntity.setSystemTimeZone(value);
                } else {
                    Logger2.info(TAG, "Init systemTimeZoneResult 43006 error");
                }

                RegisterResult summerTimeResult = registerResultAbstractMap.get(42900);
                if (summerTimeResult != null && 1 == summerTimeResult.getStatus()) {
                    int value = ByteUtils.getUnsignedShort(summerTimeResult.getResponseBytes());
                    operatingTableEntity.setSummerTimeStatus(value);
                    Logger2.info(TAG, "summerTimeStatus :" + value);
                } else {
                    Logger2.info(TAG, "Init summerTimeStatus 42900 error");
                }
                // Fires even if all three reads failed, leaving the entity's earlier time values
                // in place.
                operatingTableInterface.readTimeAndTimeZoneResult(operatingTableEntity);
            }
        });


    }

    @Override
    public void readNeighborNetworkNum() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(37252, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                // value stays 0 when the read fails, and that 0 is what the view receives. The
                // entity is only updated on success, so it may still hold an older count.
                int value = 0;
                RegisterResult neighborNetworkNumResult = registerResultAbstractMap.get(37252);
                if (neighborNetworkNumResult != null && 1 == neighborNetworkNumResult.getStatus()) {
                    value = ByteUtils.getUnsignedShort(neighborNetworkNumResult.getResponseBytes());
                    operatingTableEntity.setNeighborNetworkNum(value);
                    Logger2.info(TAG, "neighborNetworkNum :" + value);
                } else {
                    Logger2.info(TAG, "Init systemTimeZoneResult 37252 error");
                }
                Logger2.info(TAG, "OperatingTableEntity Init:" + operatingTableEntity.toString());
                // Unlike the other reads, the view gets the plain count rather than the entity.
                operatingTableInterface.readNeighborNetworkNumResult(value);
            }
        });
    }


    @Override
    public void readInverterVersion() {

        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // The 15-register block is decoded as text with the platform default charset (UTF-8 on
        // Android) and trimmed. The local variable named systemTimeZone holds this version string.
        registerRequests.add(new RegisterRequest(30050, 15));

        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult readInflectorVersionResult = registerResultAbstractMap.get(30050);
                if (readInflectorVersionResult != null && 1 == readInflectorVersionResult.getStatus()) {
                    String systemTimeZone = new String(readInflectorVersionResult.getResponseBytes(), Charset.defaultCharset()).trim();
                    Logger2.info(TAG, "readSoftwareVersion:" + systemTimeZone);
                    operatingTableEntity.setSoftWareVersion(systemTimeZone);
                } else {
                    Logger2.info(TAG, "Init systemTimeZoneResult 30050 error");
                }

                operatingTableInterface.readInverterVersionResult(operatingTableEntity);
            }
        });

    }


    @Override
    public void readDcdcVersion() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // A 10-register block decoded as trimmed text in the same way as the inverter version.
        registerRequests.add(new RegisterRequest(37026, 10));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult readDcdcVersionResult = registerResultAbstractMap.get(37026);
                if (readDcdcVersionResult != null && 1 == readDcdcVersionResult.getStatus()) {
                    String dcdcVersion = new String(readDcdcVersionResult.getResponseBytes(), Charset.defaultCharset()).trim();
                    Logger2.info(TAG, "readDcdcVersion :" + dcdcVersion);
                    operatingTableEntity.setDcdcVersion(dcdcVersion);
                } else {
                    Logger2.info(TAG, "Init readDcdcVersion 37026 error");
                }
                // Called whether or not the read succeeded, so the view may be shown an older or
                // unset version.
                operatingTableInterface.readDcdcVersionResult(operatingTableEntity);
            }
        });
    }


    @Override
    public void readFirstPowerIdengtify() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(43359, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult readFirstPowerIdentifyResult = registerResultAbstractMap.get(43359);
                if (readFirstPowerIdentifyResult != null && 1 == readFirstPowerIdentifyResult.getStatus()) {
                    // Stored unsigned, so the value is always between 0 and 65535.
                    int value = ByteUtils.getUnsignedShort(readFirstPowerIdentifyResult.getResponseBytes());
                    Logger2.info(TAG, "readFirstPowerIdentify :" + value);
                    operatingTableEntity.setReadFirstPowerIdentify(value);
                } else {
                    Logger2.info(TAG, "Init readFirstPowerIdentify 43359 error");
                }
                operatingTableInterface.readFirstPowerIdengtifyResult(operatingTableEntity);
            }
        });
    }

    @Override
    public void readChangeFlow() {
        // One request gathers the inputs for the enable decision (the bit field at 30209, plus
        // 47120 and 37254) and the change-flow value at 37210.
        ArrayList<RegisterRequest> subscribeRequest = new ArrayList<>();
        subscribeRequest.add(new RegisterRequest(30209, 2));
        subscribeRequest.add(new RegisterRequest(47120, 1));
        subscribeRequest.add(new RegisterRequest(37254, 1));
        subscribeRequest.add(new RegisterRequest(37210, 1));
        ConnectServiceUtil.readRegister(subscribeRequest, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> resultMap) {
                boolean plcMode;
                int ChildModelExistStatus;
                boolean interconnect;
                int optModel;
                int value;

                // Unlike the other reads, failures here get explicit 0 defaults, so the decision
                // below always has three inputs. 30209 is decoded with getInt here rather than
                // bytesToInt.
                RegisterResult readIsDeviceExistInfoResult = resultMap.get(30209);
                if (readIsDeviceExistInfoResult != null && readIsDeviceExistInfoResult.getStatus() == 1) {
                    byte[] bytes = readIsDeviceExistInfoResult.getResponseBytes();
                    value = ByteUtils.getInt(bytes);
                    Logger2.info(TAG, "read 30209 resultValue = " + value);
                } else {
                    Logger2.info(TAG, "read 30209 fail!");
                    value = 0;
                }

                RegisterResult plcModelExistResult = resultMap.get(47120);
                if (plcModelExistResult != null && plcModelExistResult.getStatus() == 1) {
                    byte[] mPLCModelExist = plcModelExistResult.getResponseBytes();
                    optModel = ByteUtils.getUnsignedShort(mPLCModelExist);
                    Logger2.info(TAG, "read 47120 optValue = " + optModel);
                } else {
                    Logger2.info(TAG, "read 47120 fail!");
                    optModel = 0;
                }

                RegisterResult currentPLCStatusResult = resultMap.get(37254);
                if (currentPLCStatusResult != null && currentPLCStatusResult.getStatus() == 1) {
                    byte[] mCurrentPLCStatus = currentPLCStatusResult.getResponseBytes();
                    ChildModelExistStatus = ByteUtils.getUnsignedShort(mCurrentPLCStatus);
                    Logger2.info(TAG, "read 37254 plcStatusValue :" +ChildModelExistStatus);
                } else {
                    Logger2.info(TAG, "read 37254 fail!");
                    ChildModelExistStatus = 0;
                }
                // Shift binds tighter than &, so this is (value >> 2) & 1, that is bit 2 of the
                // field. Bit 5 is taken the same way just below.
                int substringDown = value >> 2 & 1;
                plcMode = substringDown != 0;
                int substringDowns = (value >> 5) & 1;
                interconnect = substringDowns != 0;
                // Bit 5 alone enables. Otherwise bit 2 and a nonzero 47120 value are both
                // required, plus a nonzero 37254 status. For example, value 0x20 gives true
                // whatever else was read, while value 0x04 with optModel 1 gives false when the
                // status is 0 and true when it is 3. A failed read counts as 0, which pushes
                // toward false unless bit 5 is set.
                if (interconnect) {
                    operatingTableEntity.setOptEnable(true);
                } else if (!plcMode || optModel == 0) {
                    operatingTableEntity.setOptEnable(false);
                } else {
                    if (ChildModelExistStatus == 0) {
                        operatingTableEntity.setOptEnable(false);
                    } else {
                        operatingTableEntity.setOptEnable(true);
                    }
                }


                // onReadChangeFlow fires only when the 37210 read succeeds. Otherwise the view
                // gets no callback, though the enable flag above has already been set.
                RegisterResult chengeFlowResult = resultMap.get(37210);
                if (chengeFlowResult != null && chengeFlowResult.getStatus() == 1) {
                    byte[] mChangeFlow = chengeFlowResult.getResponseBytes();
                    int changeFlow = ByteUtils.getUnsignedShort(mChangeFlow);
                    Logger2.info(TAG, "Optimizer layout file change flow :" + changeFlow);
                    operatingTableEntity.setChangeFlow(changeFlow);
                    operatingTableInterface.onReadChangeFlow(operatingTableEntity);
                }
            }
        });
    }

    /**
     * Starts at 0 and is only changed by the decrement in readFeatureFile. The first failed read
     * already meets the <= 0 test there, and each failure lowers the count further.
     */
    private int readFeatureFileRetryCount = 0;

    @Override
    public void readFeatureFile() {
        Logger2.info(TAG, "Read optimizer device list information");
        ReadSerialOptimizerFile bleOptFile = new ReadSerialOptimizerFile(mContext, false);
        bleOptFile.start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] featureFileData, int code) {
                // The view is told the read has returned before the data is checked, so it hears
                // back on success and failure alike.
                operatingTableInterface.readFeatureFileDataBack();
                // Only data that is non-null and passes checkDataValid is parsed. Its items
                // replace mItems entirely, and the versions are checked straight away.
                if (featureFileData != null && OptimizerFileParser.checkDataValid(featureFileData)) {
                    OptimizerFileData parsedFeatureFileData = OptimizerFileParser.wrapData(featureFileData);
                    mItems = parsedFeatureFileData.mItems;
                    checkOptUpgrade();
                } else {
                    // Post-decrement means the test uses the old value. With a count of 2, the
                    // test fails, the count becomes 1 and the log prints 1. With 0 or less, the
                    // method returns after lowering the count further.
                    if (readFeatureFileRetryCount-- <= 0) return;
                    Logger2.info(TAG, "Read optimizer device list information retry times :" + readFeatureFileRetryCount);
                }
            }
        }, false);
    }

    /**
     * Null until the first valid feature file is parsed. Each later valid read replaces the whole
     * list, which checkOptUpgrade then walks.
     */
    private ArrayList<OptimizerFileData.PLCItem> mItems;

    @Override
    public void readPLCAndOptInfo() {
        ArrayList<RegisterRequest> subscribeRequest = new ArrayList<>();
        // 30209 is read again here, but only bit 2 is used, as PLC existence. 37254 and 37200 are
        // stored as plain unsigned values.
        subscribeRequest.add(new RegisterRequest(30209, 2));
        subscribeRequest.add(new RegisterRequest(37254, 1));
        subscribeRequest.add(new RegisterRequest(37200, 1));
        ConnectServiceUtil.readRegister(subscribeRequest, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                // Assigned only in the success branch. On failure the entity's PLC flag keeps its
                // previous value.
                boolean plcExist;
                RegisterResult isPLCExistInfo = registerResultAbstractMap.get(30209);
                if (isPLCExistInfo != null && 1 == isPLCExistInfo.getStatus()) {
                    int value = ByteUtils.bytesToInt(isPLCExistInfo.getResponseBytes());
                    Logger2.info(TAG, "readPLCAndOptInfo isPlcExist :" + value);
                    plcExist = ((value >> 2) & 1) != 0;
                    operatingTableEntity.setPlcExist(plcExist);
                } else {
                    Logger2.info(TAG, "Init isPLCExistInfo 30209 error");
                }


                RegisterResult currentPLCStatusResult = registerResultAbstractMap.get(37254);
                if (currentPLCStatusResult != null && 1 == currentPLCStatusResult.getStatus()) {
                    int value = ByteUtils.getUnsignedShort(currentPLCStatusResult.getResponseBytes());
                    Logger2.info(TAG, "currentPLCStatus" + value);
                    operatingTableEntity.setCurrentPLCStatus(value);
                } else {
                    Logger2.info(TAG, "Init currentPLCStatus 37254 error");
                }


                RegisterResult OptNumResult = registerResultAbstractMap.get(37200);
                if (OptNumResult != null && 1 == OptNumResult.getStatus()) {
                    int optNum = ByteUtils.getUnsignedShort(OptNumResult.getResponseBytes());
                    Logger2.info(TAG, "readPLCAndOptInfo optNumber :" + optNum);
                    operatingTableEntity.setOptNumber(optNum);
                } else {
                    Logger2.info(TAG, "Init optNumber 37200 error");
                }
                Logger2.info(TAG, "OperatingTableEntity Init:" + operatingTableEntity.toString());
                // The view gets the entity even when some of the three reads failed.
                operatingTableInterface.readPLCAndOptInfoResult(operatingTableEntity);
            }
        });
    }

    /**
     * Asks the view, item by item, whether a version needs upgrading and stops at the first yes.
     * versionCode thus ends as that item's version, or the last item's when none needs it. If the
     * items carry more than one distinct version, versionCode is replaced by the localized
     * mixed-version text. Nothing happens for a null or empty list, or when no item needs an
     * upgrade.
     */
    public void checkOptUpgrade() {
        if (mItems != null && mItems.size() > 0) {
            String versionCode = null;
            boolean needUpgrade = false;
            for (int i = 0; i < mItems.size(); i++) {
                versionCode = mItems.get(i).mVersionCode;
                boolean  isCheck = operatingTableInterface.getOptVersionAndJudgeupgrade(versionCode);
                // needUpgrade always holds the answer for the last item asked, which is true only
                // when the loop broke early.
                needUpgrade = isCheck;
                if (isCheck) break;
            }
            String toastMsg = "";
            // toastMsg takes the first non-empty version as the reference, and any item with a
            // different version swaps versionCode for the mixed-version message. For example,
            // versions A and A keep A, while A and B give the message.
            for (OptimizerFileData.PLCItem item : mItems) {
                if (TextUtils.isEmpty(toastMsg)) toastMsg = item.mVersionCode;
                if (!toastMsg.equals(item.mVersionCode)) {
                    versionCode = mContext.getString(R.string.optimizer_versioncode_unlike);
                }
            }

            // The view is only called when some item needed an upgrade, never for the
            // mixed-version case alone.
            if (needUpgrade) {
                operatingTableInterface.needOptUpgrade(versionCode);
            }
        }
    }

    @Override
    public void sendPhoneTimeZone(int systemTimeZone, int systemTime) {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(43006, 1, systemTimeZone));
        ConnectServiceUtil.writeRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult sendSystemTimezoneResult = registerResultAbstractMap.get(43006);
                if (sendSystemTimezoneResult != null && sendSystemTimezoneResult.getStatus() == 1) {
                    // The view hears of zone success before the time write is even issued. The
                    // time outcome arrives later, through sendPhoneTime's own listener.
                    operatingTableInterface.sendTimeZoneResult(true);
                    sendPhoneTime(systemTime);
                    Logger2.info(TAG, "Send TimeZone Data succeed!");
                } else {
                    operatingTableInterface.sendTimeZoneResult(false);
                    Logger2.info(TAG, "Send TimeZone Data failed!");
                }
            }
        });

    }

    @Override
    public void sendPhoneTime(int systemTime) {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // The int goes across two registers at 40000, the same block readSystemTimeAndTimeZone
        // reads back as the system time.
        registerRequests.add(new RegisterRequest(40000, 2, systemTime));
        ConnectServiceUtil.writeRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult sendSystemTimeResult = registerResultAbstractMap.get(40000);
                if (sendSystemTimeResult != null && sendSystemTimeResult.getStatus() == 1) {
                    operatingTableInterface.sendTimeResult(true);
                    Logger2.info(TAG, "Send Time Data succeed!");
                } else {
                    operatingTableInterface.sendTimeResult(false);
                    Logger2.info(TAG, "Send Time Data failed!");
                }
            }
        });
    }

    @Override
    public void readPLCFrequencyChannel() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // Reads the single register at 47152, the same one sendPlcFrequencyChannel writes.
        registerRequests.add(new RegisterRequest(47152, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult plcFrequencyChannelResult = registerResultAbstractMap.get(47152);
                if (plcFrequencyChannelResult != null && 1 == plcFrequencyChannelResult.getStatus()) {
                    int channel = ByteUtils.getUnsignedShort(plcFrequencyChannelResult.getResponseBytes());
                    Logger2.info(TAG, "readPLCFrequencyChannel:" + channel);
                    operatingTableEntity.setReadPLCFrequencyChannel(channel);
                } else {
                    Logger2.info(TAG, "Init readPLCFrequencyChannel 47152 error");
                }
                // Called on failure too, so the view may show a channel left from an earlier read.
                operatingTableInterface.readPLCFrequencyChannelResult(operatingTableEntity);
            }
        });
    }

    @Override
    public void sendPlcFrequencyChannel(int channel) {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // The channel is written as given. The view only learns success or failure and must read
        // again to see the stored value.
        registerRequests.add(new RegisterRequest(47152, 1, channel));
        ConnectServiceUtil.writeRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult sendPLCFrequencyChannelResult = registerResultAbstractMap.get(47152);
                if (sendPLCFrequencyChannelResult != null && sendPLCFrequencyChannelResult.getStatus() == 1) {
                    operatingTableInterface.sendPlcFrequencyChannelResult(true);
                    Logger2.info(TAG, "Send PLC Data succeed!");
                } else {
                    operatingTableInterface.sendPlcFrequencyChannelResult(false);
                    Logger2.info(TAG, "Send PLC Data failed!");
                }
            }
        });
    }

    @Override
    public void sendDelayedUpgradeValue() {
        // Always writes 0. The outcome is only logged, and the view gets no callback either way.
        int delayUpgradeValue = 0;
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(42590, 1, delayUpgradeValue));
        ConnectServiceUtil.writeRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultAbstractMap) {
                RegisterResult sendDelayedUpgradeResult = registerResultAbstractMap.get(42590);
                if (sendDelayedUpgradeResult != null && sendDelayedUpgradeResult.getStatus() == 1) {
                    Logger2.info(TAG, "Send Delayed Upgrade Disabled Data succeed!");
                } else {
                    Logger2.info(TAG, "Send Delayed Upgrade Disabled Data failed!");
                }
            }
        });
    }


}

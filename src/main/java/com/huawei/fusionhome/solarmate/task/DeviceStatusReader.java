/*
 * Reads device registers over an open socket and publishes the results as display strings.
 * startRead queues readMeterStatus and then readAllStatus on one handler. readMeterStatus
 * broadcasts seven raw integers. readAllStatus sends one request per inputFields entry, then reads
 * several register blocks, and fillStatusInfo turns all the numbers into a DeviceStatusInfo that
 * is broadcast locally and posted to the listener. Every request shares the Context, socket and
 * session given to the constructor. A failed numeric read in inputFields is stored as -2147483648,
 * which falls below the -10000 cutoff of the format helpers and so shows as "NA".
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.model.DeviceStatusInfo;
import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.InverterType;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * 读取设备状态
 */
public class DeviceStatusReader {
    private static final String TAG = "ReadDeviceStatus";

    /**
     * ammWordSizes, ammSignedFlags, ammUnits and ammScales are parallel arrays of seven entries,
     * one per consecutive field of the block that readAmmMeterInfo reads. Word sizes count 16-bit
     * registers, so their sum of 12 is the request length. Editing one array without the others
     * shifts every later field.
     */
    protected static final int[] ammWordSizes = new int[]{ 2, 2, 1, 1, 2, 2, 2 };
    /**
     * A flag of 1 makes readAmmMeterInfo report a negative reading as its absolute value; only
     * indexes 4 and 5 carry it.
     */
    protected static final int[] ammSignedFlags = new int[]{ 0, 0, 0, 0, 1, 1, 0 };
    protected static final String[] ammUnits = new String[]{ "kW", "Var", "NA", "Hz", "kWh", "kWh", "kVarh" };
    /**
     * Divisors for formatScaled; only 1, 10, 100 and 1000 change the value and choose a decimal
     * pattern.
     */
    protected static final int[] ammScales = new int[]{ 1000, 1, 1000, 100, 100, 100, 100 };

    /**
     * cnWordSizes, cnScales and cnUnits are parallel arrays of 13 entries for the block that
     * readCnStrings reads. Their word sizes sum to 19 registers. Indexes 0, 3 and 5 are decoded by
     * special cases, so their scale and unit entries are not used.
     */
    protected static final int[] cnWordSizes = new int[]{ 1, 2, 1, 1, 1, 1, 2, 2, 2, 1, 1, 2, 2 };
    protected static final int[] cnScales = new int[]{ 1, 1000, 10, 10, 10, 1, 1000, 1000, 1, 1, 1, 100, 100 };
    protected static final String[] cnUnits = new String[]{ "NA", "kW", "V", "%", "%", "NA", "kW", "kW", "", "", "", "kWh", "kWh" };

    /**
     * Supplies every SignalPoint below, so both field arrays are built when the reader is
     * constructed.
     */
    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    /**
     * Positions are fixed: fillStatusInfo reads result[i] and strResult[i] by index 0 to 40, so
     * inserting, removing or reordering an entry shifts every later field. Entries 20, 23, 24 and
     * 40 are read as text into strResult; the rest are read as numbers into result, and two-register
     * entries also keep their exact raw value as text in strResult.
     */
    private SignalPoint[] inputFields = new SignalPoint[]{ registerAddress.getAllInputPower(),
        registerAddress.getDayPower(), registerAddress.getValPower(),
        registerAddress.getNotValPower(), registerAddress.getAbvol(),
        registerAddress.getaCurrent(), registerAddress.getSignal(41),
        registerAddress.getSignal(74),
        registerAddress.getSignal(75),
        registerAddress.getSignal(82),
        registerAddress.getSignal(44),
        registerAddress.getSignal(83),
        registerAddress.getSignal(84),
        registerAddress.getSignal(85),
        registerAddress.getPvCount(),
        registerAddress.getGridsFrequency(),
        registerAddress.getBuiltInPID(), registerAddress.getBuiltInPIDStatus(), registerAddress.getBuiltInPIDVoltage(),
        registerAddress.getBuiltInPIDDirection(), registerAddress.getDongleSn(), registerAddress.getDongleType(),
        registerAddress.getDongleMaxDeviceCount(), registerAddress.getDongleModel(),
        registerAddress.getDongleCarrier(), registerAddress.getaPhaseVoltage(), registerAddress.getbPhaseVoltage(),
        registerAddress.getcPhaseVoltage(), registerAddress.getaPhaseCurrent(),
        registerAddress.getbPhaseCurrent(), registerAddress.getcPhaseCurrent(), registerAddress.getInputType(),
        registerAddress.getAbPhaseVoltage(), registerAddress.getBcPhaseVoltage(),
        registerAddress.getCaPhaseVoltage(), registerAddress.getInverterEfficiency(),
        registerAddress.getInverterTemperature(), registerAddress.getInverterStartTime(),
        registerAddress.getInverterCloseTime(), registerAddress.getInverterStandardPower(),
        registerAddress.getMachineName()};

    /**
     * Order matches the struct_* extras in readMeterStatus, which reads result[0] to result[6] by
     * position.
     */
    private SignalPoint[] ammFields = new SignalPoint[]{ registerAddress.getAmmeterType(),
        registerAddress.getBatType(), registerAddress.getPvOnlineNum(),
        registerAddress.getPlcOnlineNum(), registerAddress.getPvCount(),
        registerAddress.getOptEnable(), registerAddress.getPlcStatus()};

    private Context context;
    private TcpHeadCommand session;
    private Socket socket;
    private StatusListener listener;

    public DeviceStatusReader(Context context, TcpHeadCommand session, Socket socket) {
        this.context = context;
        this.session = session;
        this.socket = socket;
    }

    /**
     * With no listener this returns at once; the broadcast in fillStatusInfo has already gone out
     * by then.
     */
    public void postStatus(final DeviceStatusInfo status) {
        if (listener == null) {
            return;
        }

        // onStatus runs later on the application handler's thread, not the reading thread, and it
        // receives the same object that was put into the broadcast intent.
        SolarApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onStatus(status);
            }
        });
    }

    /**
     * A null array counts as zero registers; for example, cnWordSizes sums to 19.
     */
    private int sumValues(final int[] all) {
        int value = 0;
        if (all != null) {
            for (int a : all) {
                value += a;
            }
        }
        return value;
    }

    /**
     * 读取设备结构信息并广播
     */
    private void readMeterStatus() {
        // Each slot holds a decoded register value, or -1 when the signal point is missing, the
        // read fails or parseRegister cannot decode it.
        int[] result = new int[ammFields.length];
        for (int i = 0; i < result.length; i++) {
            // While the application's isDeviceStatus flag is set, the loop stops and no
            // struct_data broadcast is sent.
            if (SolarApplication.getInstance().isDeviceStatus()) {
                return;
            }

            SignalPoint signalPoint = ammFields[i];
            if (signalPoint == null) {
                result[i] = -1;
            } else {
                // getMinValue is used as the start address and getMaxValue as the register count.
                int startAddress = signalPoint.getMinValue();
                int dataLength = signalPoint.getMaxValue();
                ReadCommand command = new ReadCommand(startAddress, dataLength, "readCommand");
                RegisterRequest request = new RegisterRequest(context, socket, command, session, -1000 + i);
                request.execute();
                ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();

                // A missing response, a failed resolve and a null payload are all treated alike:
                // -1 is stored and the failure is logged.
                if (response == null || !response.isResolveOk() || response.getValue() == null) {
                    result[i] = -1;
                    SolarUtils.logReadInverterInfo(TAG, true, signalPoint.getName(), null, false);
                } else {
                    result[i] = parseRegister(signalPoint, response.getValue());
                    SolarUtils.logReadInverterInfo(TAG, true, signalPoint.getName(), String.valueOf(result[i]), true);
                }
            }
        }

        // Receivers read the seven values from these extras; a value of -1 means the read failed.
        Intent intent = new Intent("struct_data");
        intent.putExtra("struct_amm", result[0]);
        intent.putExtra("struct_bat", result[1]);
        intent.putExtra("struct_pvs_online_num", result[2]);
        intent.putExtra("struct_plc_online_num", result[3]);
        intent.putExtra("struct_pv", result[4]);
        intent.putExtra("struct_opt_enable", result[5]);
        intent.putExtra("struct_plc_status", result[6]);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Decodes by register count, taken from getMaxValue. Two registers are read as a 32-bit int.
     * One register is read as unsigned or signed according to the code string. Any other
     * combination, or a null input, gives -1.
     */
    private int parseRegister(SignalPoint signalPoint, byte[] registerByte) {
        if (registerByte == null || signalPoint == null) {
            return -1;
        } else {
            int type = signalPoint.getMaxValue();
            String signalPointCode = signalPoint.getCode();

            if (type == 0x02) {
                return ByteUtils.toInt(registerByte);
            } else if (type == 0x01) {
                // Codes are matched with and without a trailing CRLF, so both spellings decode;
                // any other code string gives -1.
                if ("UINT16".equals(signalPointCode) || "UINT16\r\n".equals(signalPointCode)) {
                    return ByteUtils.toUnsignedShort(registerByte);
                } else if ("INT16".equals(signalPointCode) || "INT16\r\n".equals(signalPointCode)) {
                    return ByteUtils.toShort(registerByte);
                }
            }
        }

        return -1;
    }


    /**
     * 读本机数据
     */
    public void readAllStatus() {
        // result holds the scaled numbers and strResult holds text. Both are indexed by
        // inputFields position, and fillStatusInfo depends on those positions.
        int len = inputFields.length;
        float[] result = new float[len];
        String[] strResult = new String[len];
        // Stays -1 when the read below fails, and workModeName then yields an empty string.
        int batMode = -1;

        // 获取电池工作模式
        ReadCommand command = new ReadCommand(47004, 1, "readCommand");

        RegisterRequest request = new RegisterRequest(context, socket, command, session, -9999);
        request.execute();

        if (request.getResponse() != null && request.getResponse().isResolveOk()) {
            byte[] response = request.getResponse().getReceiveMsg();
            // The first nine bytes of the received message are skipped so that only the register
            // data is decoded.
            byte[] register = Arrays.copyOfRange(response, 9, response.length);
            batMode = ByteUtils.toUnsignedShort(register);
        }

        for (int i = 0; i < result.length; i++) {

            // Cancellation is checked only inside this loop; once the loop finishes, the block
            // reads below always run.
            if (SolarApplication.getInstance().isDeviceStatus()) {
                return;
            }

            SignalPoint signalPoint = inputFields[i];
            if (signalPoint == null) {
                // A missing signal point stores -1 rather than the failure marker, so formatValue
                // prints it as a number instead of "NA".
                result[i] = -1;
            } else {
                int startAddress = signalPoint.getMinValue();
                int dataLength = signalPoint.getMaxValue();
                // getType carries the gain divisor: for example, raw 2305 with gain 10 becomes
                // 230.5 through scaleInt.
                int scale = signalPoint.getType();

                ReadCommand readCommand = new ReadCommand(startAddress, dataLength, "readCommand");
                RegisterRequest register = new RegisterRequest(context, socket, readCommand, session, -1000 + i);
                register.execute();
                ReadSingleRegisterResponse registerResponse = (ReadSingleRegisterResponse) register.getResponse();

                if (registerResponse == null || !registerResponse.isResolveOk() || registerResponse.getValue() == null) {
                    // Integer.MIN_VALUE marks a failed read; every formatter here turns values
                    // below -10000 into "NA".
                    result[i] = -2147483648;
                    SolarUtils.logReadInverterInfo(TAG, true, signalPoint.getName(), null, false);
                } else {
                    if (dataLength == 0x02) {
                        int value = parseRegister(signalPoint, registerResponse.getValue());
                        result[i] = scaleInt(value, scale);
                        // A float cannot hold large values such as epoch seconds exactly.
                        strResult[i] = String.valueOf(value);
                    } else if (dataLength == 0x01) {
                        // For a register holding 0xFFFF, the unsigned decode gives 65535 and the
                        // signed decode gives -1; both end up as -1 before scaling.
                        int value = parseRegister(signalPoint, registerResponse.getValue());
                        if (value == 0xFFFF) {
                            value = -1;
                        }
                        result[i] = scaleInt(value, scale);
                    } else if (dataLength == 0x0a || dataLength == 0x0f) {
                        byte[] deviceSn = registerResponse.getValue();
                        // Decoded with the platform default charset and trimmed; a null payload
                        // cannot reach here because of the check above, so "NA" is a fallback
                        // only.
                        strResult[i] = deviceSn != null ? new String(deviceSn, Charset.defaultCharset()).trim() : "NA";
                    }

                    SolarUtils.logReadInverterInfo(TAG, true, signalPoint.getName(), String.valueOf(result[i]), true);
                }
            }
        }
        // Slots for one-register values stay null in strResult, which shows here as "null".
        Logger2.info(TAG, "strResult :" + Arrays.toString(strResult));

        // These block reads run one after another on the same socket, after the per-field loop.
        String[] ammtersInfo = readAmmMeterInfo();
        String[] cnValue = readCnStrings();

        int netYao = readNetYao();

        String[] newMeterParamsStr = readMeterParams();

        String cnPowerFactor = readPowerFactor();

        // ammOther receives the meter parameters from readMeterParams, in their fixed address
        // order.
        fillStatusInfo(newMeterParamsStr, result, ammtersInfo, cnValue, batMode, netYao, cnPowerFactor, strResult);
    }

    private String[] readMeterParams() {
        // Each address pairs with the length at the same index in meterParamsLength; the two
        // arrays must stay the same size and order.
        int[] meterParamsAddress = new int[]{
                0x9105,
                0xA411,
                0x9106,
                0x9108,
                0x910A,
                0x910C,
                0x910E,
                0x9110,
                0x90ED,
                0x90EF,
                0x90F1,
                0x90F3,
                0x90F5,
                0x90F7
        };

        int[] meterParamsLength = new int[]{
                1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
        };

        String[] result = new String[meterParamsAddress.length];
        for (int i = 0; i < meterParamsAddress.length; i++) {
            ReadCommand readCommand = new ReadCommand(meterParamsAddress[i], meterParamsLength[i], "readCommand");
            // Each address is requested separately, so one failing read only blanks its own slot.
            RegisterRequest register = new RegisterRequest(context, socket, readCommand, session, -200);
            register.execute();
            ReadSingleRegisterResponse registerResponse = (ReadSingleRegisterResponse) register.getResponse();
            if (registerResponse == null || !registerResponse.isResolveOk() || registerResponse.getValue() == null) {
                // Failed slots become empty strings rather than "NA", so callers see the position
                // but no value.
                result[i] = "";
            } else {
                byte[] receiveMsg = registerResponse.getReceiveMsg();
                // The payload is taken from the raw message past its first nine bytes, even though
                // getValue was only checked for null.
                byte[] value = Arrays.copyOfRange(receiveMsg, 9, receiveMsg.length);
                // A one-register reply decodes as a signed short; anything else, normally four
                // bytes, decodes as a 32-bit int.
                if (value.length == 0x02) {
                    result[i] = Integer.toString(ByteUtils.toShort(value));
                } else {
                    result[i] = Integer.toString(ByteUtils.toInt(value));
                }
            }
        }

        Logger2.info(TAG, "New parameters of the meter:" + Arrays.toString(result));

        return result;
    }

    private int readNetYao() {
        // Returns 0 when the response is missing or unresolved, or when any exception is thrown
        // during the read.
        int netYao = 0;
        try {
            ReadCommand readCommand = new ReadCommand(0x7D03, 2, "readCommand");
            RegisterRequest register = new RegisterRequest(context, socket, readCommand, session, -999);
            register.execute();

            if (register.getResponse() != null && register.getResponse().isResolveOk()) {
                byte[] response = register.getResponse().getReceiveMsg();
                byte[] receive = Arrays.copyOfRange(response, 9, response.length);
                netYao = ByteUtils.toInt(receive);
            }
            Logger2.debug(TAG, "getNetYao :" + netYao);
        } catch (Exception e) {
            Logger2.warn(TAG, " msg = " + e.getMessage(), e);
        }

        return netYao;
    }

    private String[] readAmmMeterInfo() {
        // All seven fields are fetched in one request of 12 registers starting at 0x90F9, then
        // split using the word sizes.
        ReadCommand readCommand = new ReadCommand(0x90F9, sumValues(ammWordSizes), "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, readCommand, session, -200);
        request.execute();
        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();

        if (response != null && response.isResolveOk() && response.getValue() != null) {
            byte[] value = response.getValue();
            int l = ammWordSizes.length;
            String[] ret = new String[l];
            int offset = 0;

            for (int i = 0; i < l; i++) {
                int wordsize = ammWordSizes[i];
                // Every configured size is 1 or 2, so every field is decoded; a larger size would
                // leave its slot null while the offset still advances.
                if (wordsize <= 2) {
                    // A two-register field takes four bytes and is read as an int; a one-register
                    // field takes two bytes and is read as a signed short.
                    byte[] byteValue = sliceBytes(value, offset, wordsize * 2);
                    int result = 0;
                    if (byteValue.length == 0x04) {
                        result = ByteUtils.toInt(byteValue);
                    } else if (byteValue.length == 0x02) {
                        result = ByteUtils.toShort(byteValue);
                    }
                    if (1 == ammSignedFlags[i] && result < 0) {
                        result = Math.abs(result);
                    }
                    // For example, raw 1500 with scale 1000 and unit "kW" gives "1.500kW"; the
                    // unit "NA" is dropped.
                    ret[i] = formatScaled(result, ammScales[i], ammUnits[i]);
                }
                // The offset is in bytes, two per register, so the fields start at bytes 0, 4, 8,
                // 10, 12, 16 and 20.
                offset += ammWordSizes[i] * 2;
            }

            SolarUtils.logReadInverterInfo(TAG, true,
                    "Amm 【电表接口】有功功率,【电表接口】无功功率,【电表接口】功率因数,【电表接口】电网频率,【电表接口】正向有功电量,【电表接口】反向有功电量,【电表接口】累计无功",
                    Arrays.toString(ret), true);
            return ret;
        } else {
            SolarUtils.logReadInverterInfo(TAG, true,
                    "Amm 【电表接口】有功功率,【电表接口】无功功率,【电表接口】功率因数,【电表接口】电网频率,【电表接口】正向有功电量,【电表接口】反向有功电量,【电表接口】累计无功",
                    null, false);
            // This one-element array makes fillStatusInfo throw on ammtersInfo[1]; its catch block
            // then leaves the later meter fields unset.
            return new String[] { "" };
        }
    }

    /**
     * 读储能信息
     */
    private String[] readCnStrings() {
        String[] ret;
        // One request of 19 registers from 0x9088 covers all 13 fields.
        ReadCommand readCommand = new ReadCommand(0x9088, sumValues(cnWordSizes), "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, readCommand, session, -201);
        request.execute();
        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();

        if (response != null && response.isResolveOk() && response.getValue() != null) {
            byte[] value = response.getValue();
            Logger2.debug(TAG, "value = " + Arrays.toString(value));
            int l = cnWordSizes.length;
            ret = new String[l];
            int offset = 0;

            for (int i = 0; i < l; i++) {
                int wordsize = cnWordSizes[i];
                if (wordsize <= 2) {
                    byte[] byteValue = sliceBytes(value, offset, wordsize * 2);
                    int result = -1;
                    if (byteValue.length == 0x04) {
                        result = ByteUtils.toInt(byteValue);
                    } else if (byteValue.length == 0x02) {
                        result = ByteUtils.toShort(byteValue);
                    }

                    // Index 0 is mapped to a run-state name, index 5 to a charge-mode name, and
                    // index 3 to a bare number; the rest are scaled with their unit.
                    if (i == 0) {
                        ret[i] = runStateName(result);
                    } else if (i == 5) {
                        ret[i] = chargeModeName(result);
                    } else if (i == 0x03) {
                        // No unit is appended, so fillStatusInfo can parse the text with
                        // Float.valueOf; for example, raw 856 gives "85.6".
                        ret[i] = String.valueOf(result / 10.0f);
                    } else {
                        ret[i] = formatScaled(result, cnScales[i], cnUnits[i]);
                        Logger2.debug(TAG, "CN_GAIN[" + i + " =" + result);
                    }
                }
                offset += cnWordSizes[i] * 2;
            }

            Logger2.debug(TAG, "getCNValue =" + Arrays.toString(ret));
            SolarUtils.logReadInverterInfo(TAG, true,
                    "cn 【储能接口】储能设备运行状态,【储能接口】充放电功率,【储能接口】母线电压,【储能接口】电池SOC,【储能接口】电池SOH,【储能接口】充放电模式",
                    Arrays.toString(ret), true);
        } else {
            SolarUtils.logReadInverterInfo(TAG, true,
                    "cn 【储能接口】储能设备运行状态,【储能接口】充放电功率,【储能接口】母线电压,【储能接口】电池SOC,【储能接口】电池SOH,【储能接口】充放电模式",
                    null, false);
            // As in readAmmMeterInfo, this single empty entry makes fillStatusInfo stop at
            // cnValue[1] inside its try block.
            ret = new String[] { "" };
        }
        return ret;
    }

    /**
     * Bytes past the end of arr are padded with 0. For example, arr of length 3 with start 2 and
     * len 2 gives {arr[2], 0}. A null arr gives an empty array, which the callers decode as 0 or
     * -1.
     */
    private byte[] sliceBytes(byte[] arr, int start, int len) {
        if (arr == null) {
            return new byte[0];
        }
        int size = arr.length;
        byte[] ret = new byte[len];
        for (int i = start; i < start + len; i++) {
            if (i < size) {
                ret[i - start] = arr[i];
            } else {
                ret[i - start] = 0;
            }
        }

        return ret;
    }

    /**
     * Only modes 0, 1 and 2 have names; any other value, including -1 from a failed read, gives an
     * empty string.
     */
    private String workModeName(int batMode) {
        String modeName = "";

        switch (batMode) {
            case 0:
                modeName = context.getResources().getString(R.string.defaulemode);
                break;

            case 1:
                modeName = context.getResources().getString(R.string.zeropowermode);
                break;

            case 2:
                modeName = context.getResources().getString(R.string.limitzeromode);
                break;

            default:
                break;
        }

        return modeName;
    }

    /**
     * 汇总读取结果并广播设备状态
     */
    private void fillStatusInfo(String[] ammOther, float[] result, String[] ammtersInfo, String[] cnValue,
                                int batMode, int netYao, String cnPowerFactor, String[] strResult) {
        // Each index used below must match its position in inputFields; the numeric values are
        // already scaled, so formatValue only applies the pattern and the label.
        DeviceStatusInfo status = new DeviceStatusInfo();
        status.setNetYao(netYao);
        status.setAmmOther(ammOther);
        status.setAllPower(formatValue(result[0], inputFields[0])); // 总有功功率
        status.setTodayEle(formatValue(result[1], inputFields[1])); // 今日发电量
        status.setBat_work_mode(workModeName(batMode)); // 电池工作模式

        status.setPower_p(formatValue(result[2], inputFields[2])); // 实时有功功率
        status.setPower_q(formatValue(result[3], inputFields[3])); // 实时无功功率
        status.setAB_V(formatValue(result[4], inputFields[4])); // 线电压
        status.setAB_A(formatValue(result[5], inputFields[5])); // 线电流

        // The numeric reading is truncated to an int and used as the record id in the local
        // database; when no record matches, the name is "NA".
        InverterType inverterType = AppDatabaseImpl.getInstance().queryStationById((int) result[6]);
        if (inverterType != null) {
            status.setInverterName(inverterType.getType());
        } else {
            status.setInverterName("NA");
        }

        status.setPowerPoint(formatValue(result[7], inputFields[7]));
        status.setAllEle(formatValue(result[8], inputFields[8])); // 累计发电量
        status.setBatErrorCode(formatValue(result[9], inputFields[9])); // 电池组故障码
        // Stored as a raw int with no formatting, so a failed read reaches the status as
        // Integer.MIN_VALUE rather than "NA".
        status.setInverterStatus((int) result[10]);
        status.setAmmStatus(stateName(result[11])); // 电表状态
        status.setAmmVol(formatValue(result[12], inputFields[12])); // 电表电压
        status.setAmmA(formatValue(result[13], inputFields[13])); // 电表电流
        // At most ten PV strings are read; for example, a count of 12 reads 10, and a count of 0
        // or less reads none.
        int count = (int) result[14];
        fillPvInfo(count > 10 ? 10 : count, status);

        status.setGridsFrequency(formatValue(result[15], inputFields[15]));

        status.setPid(formatValue(result[16], inputFields[16]));
        status.setPidStatus(formatValue(result[17], inputFields[17]));
        status.setPidVoltage(formatValue(result[18], inputFields[18]));
        status.setPidDirection(formatValue(result[19], inputFields[19]));

        status.setDongleSn(strResult[20]);
        status.setDongleType(formatValue(result[21], inputFields[21]));
        status.setDongleDeviceCount(formatValue(result[22], inputFields[22]));
        status.setDongleModel(strResult[23]);
        status.setDongleCarrier(strResult[24]);

        status.setAPhaseV(formatValue(result[25], inputFields[25]));
        status.setBPhaseV(formatValue(result[26], inputFields[26]));
        status.setCPhaseV(formatValue(result[27], inputFields[27]));
        // The phase currents always get two decimals from gain 100, whatever gain their signal
        // points carry; the value itself was already scaled in readAllStatus.
        status.setAPhaseA(formatWithScale(result[28], inputFields[28], 0x64));
        status.setBPhaseA(formatWithScale(result[29], inputFields[29], 0x64));
        status.setCPhaseA(formatWithScale(result[30], inputFields[30], 0x64));

        status.setInputType(formatValue(result[31], inputFields[31]));
        status.setABPhaseV(formatValue(result[32], inputFields[32]));
        status.setBCPhaseV(formatValue(result[33], inputFields[33]));
        status.setCAPhaseV(formatValue(result[34], inputFields[34]));

        status.setInverterEfficiency(formatValue(result[35], inputFields[35]));
        status.setInverterTemperature(formatValue(result[36], inputFields[36]));
        // Start and close times go through formatExactTime so that the exact raw seconds in
        // strResult can be used.
        status.setInverterStartTime(formatExactTime(result[37], strResult[37], inputFields[37]));
        status.setInverterCloseTime(formatExactTime(result[38], strResult[38], inputFields[38]));
        status.setInverterStandardPower(formatValue(result[39], inputFields[39]));

        // 未读到机器型号时使用备用型号
        status.setMachineName(valueOrNa(strResult[40]));

        // 电表数据
        try {
            // A short array from a failed meter read throws on a later index; the fields assigned
            // before the throw keep their values.
            status.setAmmter_power(ammtersInfo[0]);
            status.setAmmNoPower(ammtersInfo[1]);
            status.setAmmPowerPoint(ammtersInfo[2]);
            status.setAmmHz(ammtersInfo[3]);
            status.setAmmter_ele_p(ammtersInfo[4]);
            status.setAmmter_ele_q(ammtersInfo[5]);
            status.setAmmAllPower(ammtersInfo[6]);
        } catch (Exception e) {
            Logger2.error(TAG, "get db info err");
        }

        // cn的数据
        try {
            // cnValue indexes 8 to 10 are decoded by readCnStrings but not copied here.
            status.setBatStatus(cnValue[0]);
            status.setBattery_power(cnValue[1]);
            status.setBatVol(cnValue[2]);
            // Float.valueOf throws on a non-numeric string; the catch then leaves this field and
            // the later battery fields unset.
            status.setBattery_rate(Float.valueOf(cnValue[3]));
            status.setBatSoh(cnValue[4]);
            status.setBatInoutMode(cnValue[5]);
            status.setDevCurrentPower(cnValue[6]);
            status.setDevExpertPowerlv(cnValue[7]);
            status.setDevImportPower(cnValue[11]);
            status.setDevExpertPower(cnValue[12]);
        } catch (Exception ex) {
            Logger2.error(TAG, "get cn info err");
        }

        // Passed through unchanged, so a failed read leaves an empty string here.
        status.setCnDischargeValue(cnPowerFactor);

        // The same status object is broadcast first and then posted to the listener.
        Intent intent = new Intent("read_device_status");
        intent.putExtra("read_device_status_value", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        postStatus(status);
    }

    /**
     * Falls back to DeviceConfig's model name whenever the text read is missing, empty or "NA".
     */
    private String valueOrNa(String value) {
        if (value == null || value.equals("") || value.equals("NA")) {
            return DeviceConfig.getModelNameByCode();
        }
        return value;
    }

    /**
     * 获取电表状态
     *
     * @param state 电表状态
     */
    private String stateName(float state) {
        String ret = "NA";
        switch ((int) state) {
            case 0:
                ret = context.getString(R.string.offline);
                break;

            case 1:
                ret = context.getString(R.string.normal);
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * 电池充放电模式
     *
     * @param mode 模式
     */
    private String chargeModeName(float mode) {
        // Values 0 to 4 map to string resources; any other value gives "NA".
        String ret = "NA";
        switch ((int) mode) {
            case 0:
                ret = context.getString(R.string.none);
                break;
            case 1:
                ret = context.getString(R.string.force_ele);
                break;
            case 2:
                ret = context.getString(R.string.ele_time_price);
                break;
            case 0x03:
                ret = context.getString(R.string.fix_ele);
                break;
            case 0x04:
                ret = context.getString(R.string.maxuseforyourself);
                break;
            default:
        }
        return ret;
    }

    /**
     * 电池运行状态
     *
     * @param state 状态
     */
    private String runStateName(float state) {
        // Values 0 to 3 map to state names; any other value, including -1, gives "NA".
        String ret = "NA";
        switch ((int) state) {
            case 0:
                ret = context.getString(R.string.offline);
                break;
            case 1:
                ret = context.getString(R.string.wait);
                break;
            case 2:
                ret = context.getString(R.string.running);
                break;
            case 0x03:
                ret = context.getString(R.string.fault);
                break;
            default:
        }
        return ret;
    }

    /**
     * Formats without scaling, using the signal point's gain only to choose the number of
     * decimals. For example, 230.5 with gain 10 and label "V" gives "230.5V". A label of "NA" or
     * "N/A" is dropped.
     */
    private String formatValue(float value, SignalPoint signalPoint) {
        if (signalPoint == null || value < -10000) {
            return "NA";
        }

        int gainValue = signalPoint.getType();
        String pattern = decimalPattern(gainValue);
        DecimalFormat format = new DecimalFormat(pattern);
        String codeValue = signalPoint.getLabel();
        if (TextUtils.isEmpty(codeValue) || "N/A".equals(codeValue) || "NA".equals(codeValue)) {
            codeValue = "";
        }
        String ret = format.format(value) + codeValue;
        // The patterns have no grouping separator, so a comma can only be a locale's decimal
        // separator; it is normalized to a dot.
        ret = ret.replace(",", ".");
        // These two branches add a leading zero when the formatted text starts with a bare decimal
        // point.
        if (ret.startsWith("-.")) {
            ret = ret.replace("-.", "-0.");
        } else if (ret.startsWith(".")) {
            ret = ret.replace(".", "0.");
        }
        return ret;
    }

    /**
     * Formats the value as text with the gain's pattern, parses that text as whole seconds, and
     * turns positive seconds into a GMT date-time; zero or negative gives "NA".
     */
    private String formatTime(float value, SignalPoint signalPoint) {
        if (signalPoint == null || value < -10000) {
            return "NA";
        }

        int gainValue = signalPoint.getType();
        String pattern = decimalPattern(gainValue);
        DecimalFormat format = new DecimalFormat(pattern);
        String ret = format.format(value);
        ret = ret.replace(",", ".");
        if (ret.startsWith("-.")) {
            ret = ret.replace("-.", "-0.");
        } else if (ret.startsWith(".")) {
            ret = ret.replace(".", "0.");
        }

        // Long.parseLong accepts only digits and a sign, so this step depends on the "#" pattern
        // yielding an integer string.
        long handleTime = Long.parseLong(ret);
        String dateString = "NA";
        if (handleTime > 0) {
            dateString = SolarUtils.formatDateTimeGmt(handleTime * 1000L);
        }

        Logger2.info(TAG, dateString + ":dateString "
                + "handleTime str :" + ret);
        return dateString;
    }

    /**
     * Uses the exact raw seconds when the gain leaves the value unscaled; otherwise formatTime.
     */
    private String formatExactTime(float value, String raw, SignalPoint signalPoint) {
        // The raw string is used only when the gain maps to the "#" pattern, meaning the value was
        // never divided. For example, 1700000001 stored as a float becomes 1700000000, while the
        // raw text keeps the last digit.
        if (raw == null || signalPoint == null || !"#".equals(decimalPattern(signalPoint.getType()))) {
            return formatTime(value, signalPoint);
        }
        long handleTime = Long.parseLong(raw);
        return handleTime > 0 ? SolarUtils.formatDateTimeGmt(handleTime * 1000L) : "NA";
    }

    /**
     * Like formatValue, but the number of decimals comes from the gainValue argument instead of
     * the signal point.
     */
    private String formatWithScale(float value, SignalPoint signalPoint, int gainValue) {
        if (signalPoint == null || value < -10000) {
            return "NA";
        }

        String pattern = decimalPattern(gainValue);
        DecimalFormat format = new DecimalFormat(pattern);
        String codeValue = signalPoint.getLabel();
        if (TextUtils.isEmpty(codeValue) || "N/A".equals(codeValue) || "NA".equals(codeValue)) {
            codeValue = "";
        }
        String ret = format.format(value) + codeValue;
        ret = ret.replace(",", ".");
        if (ret.startsWith("-.")) {
            ret = ret.replace("-.", "-0.");
        } else if (ret.startsWith(".")) {
            ret = ret.replace(".", "0.");
        }
        return ret;
    }

    /**
     * Unlike formatValue, this scales first. For example, raw 12345 with gain 100 and unit "kWh"
     * gives "123.45kWh". The -10000 cutoff is checked on the raw value, so raw -15000 with gain
     * 1000 gives "NA" rather than -15.000.
     */
    public static String formatScaled(float value, int gainValue, String unit) {
        if (value < -10000) {
            return "NA";
        }

        value = scaleFloat(value, gainValue);

        String pattern = decimalPattern(gainValue);
        DecimalFormat format = new DecimalFormat(pattern);
        String codeValue = unit;
        if (TextUtils.isEmpty(codeValue) || "N/A".equals(codeValue) || "NA".equals(codeValue)) {
            codeValue = "";
        }
        String ret = format.format(value) + codeValue;
        ret = ret.replace(",", ".");
        if (ret.startsWith("-.")) {
            ret = ret.replace("-.", "-0.");
        } else if (ret.startsWith(".")) {
            // A leading "0" is prepended here, where the other formatters use replace; both give
            // the same text for a single leading dot.
            ret = "0" + ret;
        }
        return ret;
    }

    /**
     * Shared by the PV voltage and current texts: it applies the pattern, normalizes the decimal
     * separator and adds no unit.
     */
    private String formatNumber(float value, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        String ret = format.format(value);
        ret = ret.replace(",", ".");
        if (ret.startsWith(".")) {
            ret = "0" + ret;
        }
        return ret;
    }

    /**
     * Reads every PV string in one request, two registers per string, with the voltage register
     * first and the current register after it.
     */
    private void fillPvInfo(int pvsCount, DeviceStatusInfo status) {
        if (pvsCount <= 0) {
            return;
        }
        // The start address comes from signal 42; the registers of string j start at offset 2*j
        // from there.
        int pvVoltageAddress = registerAddress.getSignal(42).getMinValue();
        String[] pvsv = new String[pvsCount];
        String[] pvsa = new String[pvsCount];
        Logger2.debug(TAG, "pvSize:" + pvsCount);

        // For example, 3 strings request 6 registers, which is 12 bytes.
        int dataLen = pvsCount * 2;
        ReadSingleRegisterResponse response = readRegisters(pvVoltageAddress, dataLen);

        if (response != null && response.isResolveOk()) {
            byte[] value = response.getValue();
            for (int i = 0; i < dataLen; i++) {
                int j = i / 2;
                if(i % 2 == 0) {
                    // Register i sits at byte offset i*2. For 2 strings, i=0 and i=2 are the
                    // voltages of strings 0 and 1, and i=1 and i=3 are their currents.
                    byte[] byteValue = sliceBytes(value, i * 2, 2);
                    short rawValue = ByteUtils.toShort(byteValue);
                    // The voltage is divided by 10 with one decimal: raw 3505 gives "350.5V" after
                    // the localized label.
                    pvsv[j] = context.getString(R.string.v_name) + ":" + formatNumber(rawValue * 1.0f / 10, decimalPattern(10)) + "V";
                    Logger2.debug(TAG, "pvsv{" + j + "} :" + formatNumber(rawValue * 1.0f / 10, decimalPattern(10)));
                } else { // 奇数个，保存电流
                    byte[] byteValue = sliceBytes(value, i * 2, 2);
                    short rawValue = ByteUtils.toShort(byteValue);
                    pvsa[j] = context.getString(R.string.a_text) + ":" + formatNumber(rawValue * 1.0f / 100, decimalPattern(100)) + "A";
                    Logger2.debug(TAG, "pvsa{" + j + "} :" + formatNumber(rawValue * 1.0f / 100, decimalPattern(100)));
                }
            }
            SolarUtils.logReadInverterInfo(TAG, true, "一起发送PV的电压电流","电压:" + Arrays.toString(pvsv) + " 电流:" + Arrays.toString(pvsa), true);
        } else {
            SolarUtils.logReadInverterInfo(TAG, true, "一起发送PV的电压电流",null, false);
        }

        // The arrays are set even after a failed read; their entries are then null.
        status.setPvs_V(pvsv);
        status.setPvs_A(pvsa);
    }


    /**
     * Returns the cast response as is, which may be null; callers must check it and isResolveOk.
     */
    private ReadSingleRegisterResponse readRegisters(final int address, final int dataLen) {
        ReadCommand readCommand = new ReadCommand(address, dataLen, "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, readCommand, session, -1);
        request.execute();
        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();

        return response;
    }

    /**
     * Both reads run in order on the request handler's thread, so the socket is not used by these
     * two reads at the same time, and struct_data is broadcast before read_device_status.
     */
    public void startRead() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                readMeterStatus();

                readAllStatus();
            }
        });
    }

    /**
     * Reads one register at 0xB7EA and returns an empty string when the read fails.
     */
    public String readPowerFactor() {
        ReadCommand readCommand = new ReadCommand(0xB7EA, 1, "readCommand");
        RegisterRequest register = new RegisterRequest(context, socket, readCommand, session, -1111);
        register.execute();
        ReadSingleRegisterResponse registerResponse = (ReadSingleRegisterResponse) register.getResponse();
        if (registerResponse != null && registerResponse.isResolveOk()) {
            byte[] value = registerResponse.getValue();
            // Integer division drops the last decimal digit: raw 987 gives "98".
            return String.valueOf(ByteUtils.toUnsignedShort(value) / 10);
        }

        return "";
    }

    /**
     * Gains other than 1, 10, 100 and 1000 leave the value unchanged, matching the "#" pattern
     * that decimalPattern gives them.
     */
    private static float scaleFloat(float value, int gainValue) {
        if (gainValue == 1) {
            return value;
        } else if (gainValue == 10) {
            value = value * 1.0f / 10;
        } else if (gainValue == 100) {
            value = value * 1.0f / 100;
        } else if (gainValue == 1000) {
            value = value * 1.0f / 1000;
        }

        return value;
    }

    /**
     * Same divisors as scaleFloat, applied to an int: raw 2305 with gain 10 becomes 230.5.
     */
    private float scaleInt(int value, int gainValue) {
        float data = (float) value;
        if (gainValue == 1) {
            return data;
        } else if (gainValue == 10) {
            data = data * 1.0f / 10;
        } else if (gainValue == 100) {
            data = data * 1.0f / 100;
        } else if (gainValue == 1000) {
            data = data * 1.0f / 1000;
        }

        return data;
    }

    /**
     * The number of decimals follows the divisor: 10 gives one, 100 two and 1000 three. Any other
     * gain gives "#", which rounds to a whole number.
     */
    private static String decimalPattern(int gainValue) {
        // 计算小数点后面的0的个数
        String pattern = "#";
        if (gainValue == 1) {
            pattern = "#";
        } else if (gainValue == 10) {
            pattern = "#####0.0";
        } else if (gainValue == 100) {
            pattern = "#####0.00";
        } else if (gainValue == 1000) {
            pattern = "#####0.000";
        }
        return pattern;
    }

    public interface StatusListener {
        void onStatus(DeviceStatusInfo status);
    }
}

/*
 * Drives a configuration screen's device traffic over Modbus. It reads grid, GPS, capability,
 * warning and PV registers into a ConfigParamEntity for the view, writes timezone, time,
 * coordinates, country code and output type to the connected device, and pushes settings to other
 * inverters by address. Batch reads and writes go through ConnectServiceUtil, with results keyed
 * by start address, while per-address traffic uses RegisterClient and EquipInfoReader over the
 * shared ModbusProtocol. Discovery registers a reply handler, broadcasts the known inverter list
 * and reports each new inverter; checkInverterList first makes addresses unique. Dongle silence
 * checks re-post themselves on the shared Handler each second until a target state or a retry
 * limit is reached, and stopSearch cancels them.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.presenter;

import android.os.Handler;
import android.text.TextUtils;

import com.huawei.device.info.DeviceCallback;
import com.huawei.device.info.DeviceInfo;
import com.huawei.modbus.equip.EquipInfoReader;
import com.huawei.register.client.RegisterClient;
import com.huawei.property.ParameterItem;
import com.huawei.property.ParameterListener;
import com.huawei.app.core.protocol.api.ResponseHandler;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ConfigParamEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.OtherInverter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ConfigParamView;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.config.ProtocolType;
import com.huawei.fusionhome.solarmate.config.ProtocolTypeResolver;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.ErrorToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ConfigParamPresenterImpl implements ConfigParamPresenter
{
    /**
     * Retry limits for the two polling tasks. PollNotSilenceTask rechecks up to 29 times and
     * PollSilenceTask up to 119 times before it reports failure, with 1000 ms between posts.
     */
    private static final int CHECK_DONGLE_NOT_SILENCE_TIMES = 29;
    private static final int CHECK_DONGLE_SILENCE_TIMES = 119;
    private static final String TAG = "ConfigParamPresenterImpl";
    private static final int INFO_2B_NUMBER = 2;
    /**
     * Upper bound for the duplicate resolution in checkInverterList. Free addresses are searched
     * from 1 through this value.
     */
    private static final int MODBUS_MAX_ADDRESS = 247;
    /**
     * Shared transport taken from the application in the constructor. Every RegisterClient,
     * EquipInfoReader and broadcast here sends through it.
     */
    private ModbusProtocol modbusProtocol;
    /**
     * View that receives every result. It is assigned only in readData, so any callback that
     * reports through it depends on readData having run first.
     */
    private ConfigParamView mListener;
    /**
     * Entity rebuilt by both readData and readAbnormalData. The handle methods fill it in place,
     * and the latest call replaces whatever the earlier one built.
     */
    private ConfigParamEntity mConfigParamEntry;
    /**
     * Application handler. It is passed to every response callback and used to post the polling
     * tasks; stopSearch clears everything pending on it.
     */
    private Handler handler;
    
    /**
     * Takes both collaborators from the application singleton once, so an instance keeps the
     * protocol and handler that existed when it was constructed.
     */
    public ConfigParamPresenterImpl()
    {
        modbusProtocol = SolarApplication.getInstance().getModbusProtocol();
        handler = SolarApplication.getInstance().getHandler();
        
    }
    
    /**
     * Writes these values in one batch: timezone at 43006 (one register), system time, optional
     * longitude and latitude (two registers each), country code at 42000 and output type at 42001.
     * Coordinates are sent as degrees times 10^7 in an int, so "116.3974" becomes 1163974000; the
     * cast holds only about ±214.7 degrees. A non-numeric string makes Double.valueOf throw before
     * anything is sent.
     */
    @Override
    public void writeConfigParamData(ConfigParamEntity entity) {
        RegisterAddress address = RegisterAddress.getInstance();
        // The sysTime entry's min value serves as the start address and its max value as the
        // register count. The callback looks its result up by the same timeAddr.
        int timeAddr = address.getSysTime().getMinValue();
        int timeNum = address.getSysTime().getMaxValue();
        Logger2.info(TAG,"writeConfigParamData time timeAddr:" + timeAddr + ",timeNum:"+timeNum);
        ArrayList<RegisterRequest> registerList = new ArrayList<>();
        registerList.add(new RegisterRequest(43006, 1, entity.getTimezone()));
        registerList.add(new RegisterRequest(timeAddr, timeNum, entity.getTime()));
        
        if (!TextUtils.isEmpty(entity.getLongitude())) {
            int longitude = (int) (Double.valueOf(entity.getLongitude()) * 10000000);
            registerList.add(new RegisterRequest(43014, 2, longitude));
        }
        
        if (!TextUtils.isEmpty(entity.getLatitude())) {
            int latitude = (int) (Double.valueOf(entity.getLatitude()) * 10000000);
            
            registerList.add(new RegisterRequest(43016, 2, latitude));
        }
        
        registerList.add(new RegisterRequest(42000, 1, entity.getCountryCode()));
        registerList.add(new RegisterRequest(42001, 1, entity.getOutputType()));
        
        // Results are checked in a fixed order: country code, output type, longitude, latitude,
        // timezone, time. The first failure sends its own false result plus writeDataResult(false)
        // and returns, so later items get no report. Only when every check passes is
        // writeDataResult(true) sent.
        ConnectServiceUtil.writeRegister(registerList, new CallbackDispatcher.MapListener(){
            
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(42000);
                
                if (result.getResponseBytes() == null)
                {
                    mListener.writeCoutryCodeResult(false);
                    mListener.writeDataResult(false);
                    
                    // Only the country code and output type failures show an error toast. It is
                    // built from the response code and length, each cut to a byte.
                    ErrorToast.showErrCode((byte)result.getResponseCode(), (byte)result.getResponseLength());
                    
                    return;
                }
                else
                {
                    mListener.writeCoutryCodeResult(true);
                }
                
                result = map.get(42001);
                
                if (result.getResponseBytes() == null)
                {
                    mListener.writeOutputModeResult(false);
                    mListener.writeDataResult(false);
                    
                    ErrorToast.showErrCode((byte)result.getResponseCode(), (byte)result.getResponseLength());
                    
                    return;
                }
                else
                {
                    mListener.writeOutputModeResult(true);
                }
                
                // Coordinates were requested only when their strings were non-empty. A missing map
                // entry therefore means "not written" and is skipped rather than treated as a
                // failure.
                if (map.get(43014) != null) {
                    if (map.get(43014).getResponseBytes() == null)
                    {
                        mListener.writeGPSlonResult(false);
                        mListener.writeDataResult(false);
                        return;
                    }
                    else
                    {
                        mListener.writeGPSlonResult(true);
                    }
                }
                
                if (map.get(43016) != null) {
                    if (map.get(43016).getResponseBytes() == null)
                    {
                        mListener.writeGPSlatResult(false);
                        mListener.writeDataResult(false);
                        return;
                    }
                    else
                    {
                        mListener.writeGPSlatResult(true);
                    }
                }
                
                if (map.get(43006).getResponseBytes() == null)
                {
                    // The first argument is true here and false in writeTimeZone, so the view
                    // receives which of the two methods produced the result.
                    mListener.writeTimeZoneResult(true, false);
                    mListener.writeDataResult(false);
                    return;
                }
                else
                {
                    mListener.writeTimeZoneResult(true, true);
                }
                
                if (map.get(timeAddr).getResponseBytes() == null)
                {
                    mListener.writeTimeResult(false);
                    mListener.writeDataResult(false);
                    return;
                }
                else
                {
                    mListener.writeTimeResult(true);
                }
                
                mListener.writeDataResult(true);
            }
        });
    }
    
    /**
     * Writes enableValue to register 43361, and a non-null response counts as success. Only a
     * value of exactly 1 is reported through enableParallelMaintenanceResult; any other value,
     * including 0 or 2, goes to disableParallelMaintenanceResult.
     */
    @Override
    public void enableParallelMaintenance(int enableValue) {
        Logger2.info(TAG, "enableParallelMaintenance() called enableValue:" + enableValue);
        ArrayList<RegisterRequest> registerList = new ArrayList<>();
        registerList.add(new RegisterRequest(43361, 1, enableValue));
        ConnectServiceUtil.writeRegister(registerList, new CallbackDispatcher
                .MapListener(){
            
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                Logger2.info(TAG, "onRequestResult() called with: map = [" + map + "]");
                // The entry for 43361 is assumed present because it is the only requested address.
                byte[] result = map.get(43361).getResponseBytes();
                if(enableValue == 1) {
                    if (result != null) {
                        mListener.enableParallelMaintenanceResult(true);
                    } else {
                        mListener.enableParallelMaintenanceResult(false);
                    }
                } else if (result != null){
                    mListener.disableParallelMaintenanceResult(true);
                } else {
                    mListener.disableParallelMaintenanceResult(false);
                }
            }
        });
    }
    
    /**
     * Writes 0 to 43361. Once the write completes, the caller's enable flag is forwarded to the
     * view whatever the outcome; the result map is not inspected.
     */
    @Override
    public void disableParallelMaintenance(final boolean enable) {
        Logger2.info(TAG, "onDisableParallelMaintenance() called");
        ArrayList<RegisterRequest> registerList = new ArrayList<>();
        registerList.add(new RegisterRequest(43361, 1, 0));
        ConnectServiceUtil.writeRegister(registerList, new CallbackDispatcher
                .MapListener(){
            
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                mListener.onDisableParallelMaintenance(enable);
            }
        });
    }
    
    /**
     * The reply handler for 16801 is registered before sending, so replies that arrive right after
     * the broadcast are already handled. Each reply is parsed into an OtherInverter. A reply is
     * dropped when it fails to parse or when its trimmed serial equals the trimmed DeviceConfig
     * account name.
     */
    @Override
    public void sendInverterListDevice(List<OtherInverter> otherInverters) {
        modbusProtocol.registerHandler(16801, new ResponseHandler(handler) {
            @Override
            public void onResponse(int result, byte[] data) {
                if (data == null || data.length == 0) {
                    Logger2.info(TAG, "regSubscribeCommand procDataFromProtocol() called with: result = [" + result + "]" + ", data = [" + "null" + "]");
                } else {
                    Logger2.info(TAG, "regSubscribeCommand procDataFromProtocol() called with: result = [" + result + "]" + ", valueToHex = [" + ByteUtils.toHex(data) + "]");
                    final OtherInverter inverter = resolveToOtherInverter(data);
                    if (inverter != null) {
                        final String inverterSn = inverter.getSn().trim();
                        final String accountName = DeviceConfig.getAccountName().trim();
                        if (!accountName.equals(inverterSn)) {
                            mListener.onFindOtherInverter(inverter);
                        }
                    }
                }
            }
        });
    
        // With no known inverters, a fixed six-byte frame is sent whose length field at index 3 is
        // 2. That is the value getOtherInvertersSendData computes for zero devices; otherwise that
        // method appends one 21-byte entry per inverter.
        if (otherInverters == null || otherInverters.isEmpty()) {
            byte[] sendData = new byte[]{0, 65, (byte)0xA0, 2, 0, 50};
            
            Logger2.info(TAG, "sendBroadcastProtocolData sendData = [" + ByteUtils.toHex(sendData) + "]");
            // Both send callbacks only log what comes back. Discovered inverters arrive through
            // the 16801 handler registered above.
            modbusProtocol.sendNoReply(sendData, 5000, new ResponseHandler(handler) {
                @Override
                public void onResponse(int result, byte[] data) {
                    if (data == null || data.length == 0) {
                        Logger2.info(TAG, "sendBroadcastProtocolData procDataFromProtocol() called with: result = [" + result + "]" + ", data = [" + "null" + "]");
                    } else {
                        Logger2.info(TAG, "sendBroadcastProtocolData procDataFromProtocol() called with: result = [" + result + "]" + ", valueToHex = [" + ByteUtils.toHex(data) + "]");
                    }
                }
            });
        } else {
            byte[] OtherInvertersSendData = getOtherInvertersSendData(otherInverters);
    
            Logger2.info(TAG, "sendBroadcastProtocolData OtherInvertersSendData sendData = [" + ByteUtils.toHex(OtherInvertersSendData) + "]");
            modbusProtocol.sendNoReply(OtherInvertersSendData, 5000, new ResponseHandler(handler) {
                @Override
                public void onResponse(int result, byte[] data) {
                    if (data == null || data.length == 0) {
                        Logger2.info(TAG, "sendBroadcastProtocolData procDataFromProtocol() called with: result = [" + result + "]" + ", data = [" + "null" + "]");
                    } else {
                        Logger2.info(TAG, "sendBroadcastProtocolData procDataFromProtocol() called with: result = [" + result + "]" + ", valueToHex = [" + ByteUtils.toHex(data) + "]");
                    }
                }
            });
        }
    }
    
    /**
     * Reads the payload length from byte 3 and the address from byte 4, then takes length minus
     * one bytes from offset 5 as an ASCII serial. For a length byte of 21, the serial is bytes 5
     * to 24. A short array or any other exception is logged and yields null.
     */
    private OtherInverter resolveToOtherInverter(final byte[] originalData) {
        
        OtherInverter otherInverter;
        try {
            final byte dataLength = originalData[3];
            final byte address = originalData[4];
    
            // Java bytes are signed, so a length byte of 0 or of 0x80 and above gives a negative
            // size here. The resulting exception is caught below and the method returns null.
            byte[] sn = new byte[dataLength - 1];
            System.arraycopy(originalData, 5, sn, 0, sn.length);
            final String inverterSn = new String(sn, "ascii").trim();
            otherInverter = new OtherInverter();
            otherInverter.setSn(inverterSn);
            otherInverter.setAddress(address);
        } catch (Exception e) {
            Logger2.error(TAG, "resolveToOtherInverter: e", e);
            return null;
        }
        return otherInverter;
    }
    
    /**
     * Builds the six-byte header with the payload length at index 3, then adds one entry per
     * inverter. Each entry is its address as one byte followed by its UTF-8 serial, cut or
     * zero-padded to 20 bytes. The length counts 2 plus 21 per entry, so two inverters give 44.
     * The byte cast keeps only the low 8 bits, so from 13 inverters (275) that field wraps.
     */
    private byte[] getOtherInvertersSendData(List<OtherInverter> otherInverters) {
        final int deviceNum = otherInverters.size();
        final int dataLength = 2 + deviceNum * 21;
        byte[] sendData = new byte[]{0, 65, (byte)0xA0, (byte)dataLength, 0, 50};
        // The size is the header plus the payload, minus the 2 payload bytes already counted
        // inside the header. That equals 6 + 21 per inverter, so the puts fill the buffer exactly;
        // two inverters give 48 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(sendData.length + dataLength - 2);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(sendData);
    
        for ( OtherInverter inverter : otherInverters) {
            final byte[] bytes = inverter.getSn().getBytes(Charset.forName("UTF-8"));
            final byte[] truncateSn = new byte[20];
            System.arraycopy(bytes, 0, truncateSn, 0, bytes.length > truncateSn.length ? truncateSn.length : bytes.length);
            buffer.put((byte) inverter.getAddress());
            buffer.put(truncateSn);
        }
        // array() returns the buffer's backing array. clear() only resets the position and limit
        // and leaves the returned bytes unchanged.
        final byte[] array = buffer.array();
        buffer.clear();
        return array;
    }
    
    /**
     * For each inverter, a new RegisterClient with a 10000 ms timeout writes the signals chosen by
     * its protocol type to the inverter's address. Each inverter is marked sending before its
     * write and unmarked in its callback. Success is stored with setSendParameterAlready, then the
     * inverter goes to onOtherInverterWriteResult once. Each callback updates only the inverter it
     * captured.
     */
    @Override
    public void writeConfigParamData(final ConfigParamEntity entity, List<OtherInverter> otherInverters) {
        Logger2.info(TAG, "writeConfigParamData() called with: entity = [" + entity + "], otherInverters = [" + otherInverters + "]");
        for (final OtherInverter inverter : otherInverters) {
            inverter.setSending(true);
            final int address = inverter.getAddress();
            final RegisterClient client = new RegisterClient(handler);
            client.setTransport(modbusProtocol);
            client.setTimeoutMs(10000);
            final List<ParameterItem> signalList = getConfigParamSignal(entity, inverter.getProtocolType());
            // An empty signal list is reported as not sent without starting a write, so every
            // inverter still gets exactly one result.
            if (signalList == null || signalList.isEmpty()) {
                inverter.setSending(false);
                inverter.setSendParameterAlready(false);
                mListener.onOtherInverterWriteResult(inverter);
                continue;
            }
            client.writeRegisters(address, signalList, new ParameterListener.ListCallback(handler) {
                @Override
                public void onResult(List<ParameterItem> signalList) {
                    Logger2.info(TAG, "procResult() called with: signalList = [" + signalList + "]");
                    inverter.setSending(false);
                    // A null or empty result list counts as a failed write.
                    if (signalList == null || signalList.isEmpty()) {
                        inverter.setSendParameterAlready(false);
                        mListener.onOtherInverterWriteResult(inverter);
                        return;
                    }
                    // The first item with a non-zero result code marks the whole write as failed
                    // for this inverter. It is reported once and the loop stops.
                    for (ParameterItem signal : signalList) {
                        final int operationResult = signal.getResultCode();
                        final boolean result = operationResult == 0;
                        Logger2.info(TAG, "procResult() called with: signal.getSigId = [" + signal.getPropertyId() + "] OperationResult result = [" + operationResult + "]");
                        if (!result) {
                            inverter.setSendParameterAlready(result);
                            mListener.onOtherInverterWriteResult(inverter);
                            return;
                        }
                    }
                    // Reached only when every item's result code is 0.
                    inverter.setSendParameterAlready(true);
                    mListener.onOtherInverterWriteResult(inverter);
                }
            });
        }
    }
    
    /**
     * For each inverter, reads equipment info from its address and resolves the protocol type from
     * the first entry's unit string, then reports the inverter through onFindOtherInverter. An
     * empty or null info list reports nothing for that inverter. A read error reports it with V3
     * assumed. The type set here decides which signal set writeConfigParamData later sends.
     */
    @Override
    public void send2B(List<OtherInverter> otherInverters) {
        for ( final OtherInverter inverter : otherInverters) {
            final int address = inverter.getAddress();
            final Handler hander = SolarApplication.getInstance().getHandler();
            EquipInfoReader equipInfoReader = new EquipInfoReader(hander, address);
            equipInfoReader.setLink(modbusProtocol);
            equipInfoReader.readEquipInfo(new DeviceCallback(hander) {
                @Override
                public void onLoaded(List<DeviceInfo> infos) {
                    if (infos != null && !infos.isEmpty()) {
                        final String protrocolStr = infos.get(0).getUnit();
                        Logger2.info(TAG, "protrocolStr:" + protrocolStr);
                        final ProtocolType protocolType = ProtocolTypeResolver.resolve(protrocolStr);
                        inverter.setProtocolType(protocolType);
                        mListener.onFindOtherInverter(inverter);
                    }
                }
                
                @Override
                public void onStatus(int mbStatus) {
                    Logger2.info(TAG, "readEquipInfo error:" + mbStatus);
                    //读取失败时当作v3版本处理
                    inverter.setProtocolType(ProtocolType.V3);
                    mListener.onFindOtherInverter(inverter);
                }
            });
        }
    }
    
    /**
     * Reads two items in one request, with 0 as the address argument. One is 37496 (size 2, read
     * as 16 bits); the other is 0x7601, which is 30209 as the log shows (size 4, read as 32 bits).
     * An empty result list, or an item with a non-zero result code, leaves its flag false. Both
     * flags then go to onDongleSilenceResult with forSilence.
     */
    @Override
    public void checkDongelSilence(final boolean forSilence) {
        Logger2.info(TAG, "checkDongelSilence: forSilence:" + forSilence);
        final RegisterClient client = new RegisterClient(handler);
        client.setTransport(modbusProtocol);
        List<ParameterItem> list = new ArrayList<>();
        ParameterItem sigSilent = new ParameterItem(37496, 2, 1);
        sigSilent.setDataType(3);
        list.add(sigSilent);
    
        ParameterItem sigExist = new ParameterItem(0x7601, 4, 1);
        sigExist.setDataType(5);
        list.add(sigExist);
        client.readRegisters(0, list, new ParameterListener.ListCallback(handler) {
            @Override
            public void onResult(List<ParameterItem> signalList) {
                Logger2.info(TAG, "procResult: ");
                if (signalList == null || signalList.isEmpty()) {
                    Logger2.info(TAG, "procResult: list is empty");
                    onDongleSilenceResult(false, false, forSilence);
                } else {
                    boolean isSilence = false;
                    boolean isExist = false;
                    for (ParameterItem signal : signalList) {
                        int sigId = signal.getPropertyId();
                        final int result = signal.getResultCode();
                        Logger2.info(TAG, "sigId:" + sigId + " result:" + result);
                        // A non-zero result code marks that item as failed. Its flag keeps its
                        // false default.
                        if (result != 0) {
                            continue;
                        }
                        if (sigId == 37496) {
                            short value = signal.readInt16();
                            // Only a value of exactly 1 counts as silent.
                            isSilence = (value == 1);
                            Logger2.info(TAG, "37496 Silence:" + value);
                        } else if (sigId == 0x7601) {
                            int value = signal.readInt32();
                            Logger2.info(TAG, "30209 Exist:" + value);
                            // The mask is 512 + 1024 + 2048 + 4096 = 0x1E00, bits 9 to 12, and any
                            // one of them marks the dongle as present. So 0x0200 gives true and
                            // 0x0100 gives false. The mask has no sign bit, so "> 0" is the same
                            // as a non-zero test.
                            if ((value & (int) (Math.pow(2, 9) + Math.pow(2, 10) + Math.pow(2, 11) + Math.pow(2, 12))) > 0) {
                                isExist = true;
                            }
                        }
                    }
    
                    onDongleSilenceResult(isSilence, isExist, forSilence);
                }
            }
        });
    }
    
    @Override
    public void stopSearch() {
        // A null token removes every pending callback and message on the shared application
        // handler, not only the two polling tasks. Resetting both counters gives the next search
        // its full retry budget.
        handler.removeCallbacksAndMessages(null);
        runnableForNotSilence.setRetryCount(0);
        runnableForSilence.setRetryCount(0);
    }
    
    /**
     * 检查列表中重复的地址，重复时重新分配地址，然后发送设备列表
     */
    @Override
    public void checkInverterList(final List<OtherInverter> otherInverters) {
        // Addresses are handled in list order, so earlier entries keep theirs and only later
        // duplicates move. A duplicate gets the highest address seen so far plus one; once that
        // highest is 247 or more, it gets the smallest unused address from 1. For 1,1,2 the second
        // becomes 2 and the third, now a duplicate, becomes 3; for 247,5,5 the last becomes 1. If
        // 1 to 247 are all taken, the duplicate keeps its address.
        final TreeSet<Integer> addressSet = new TreeSet<>();
        for (OtherInverter inverter : otherInverters) {
            int address = inverter.getAddress();
            if (addressSet.contains(address)) {
                final Integer maxAddress = addressSet.last();
                if (maxAddress >= MODBUS_MAX_ADDRESS) {
                    // 找到1-247中最小的未使用地址，找到一个就跳出
                    for (int i = 1; i <= MODBUS_MAX_ADDRESS; i++) {
                        if (!addressSet.contains(i)) {
                            address = i;
                            break;
                        }
                    }
                } else {
                    // 直接加一
                    address = maxAddress + 1;
                }
                inverter.setAddress(address);
            }
            addressSet.add(address);
        }
    
        // Broadcasting happens after all reassignments, so the frame carries the adjusted
        // addresses.
        sendInverterListDevice(otherInverters);
    }
    
    /**
     * When waiting for silence, success is reported as soon as the dongle is silent or absent;
     * otherwise the silence task is posted again after 1000 ms. When waiting for the opposite,
     * polling continues while the dongle is both present and silent. Success is reported as soon
     * as either flag is false. Each success resets the matching counter.
     */
    private void onDongleSilenceResult(boolean isSilence, boolean isExist, boolean forSilence) {
        Logger2.info(TAG, "onDongleSilenceResult() called with: isSilence = [" + isSilence + "], isExist = [" + isExist + "], forSilence = [" + forSilence + "]");
        if (forSilence) {
            if (isSilence || !isExist) {
                mListener.forSilenceResult(true);
                runnableForSilence.setRetryCount(0);
            } else {
                handler.postDelayed(runnableForSilence, 1000);
            }
        } else {
            if (isSilence && isExist) {
                handler.postDelayed(runnableForNotSilence, 1000);
            } else {
                mListener.notForSilenceResult(true);
                runnableForNotSilence.setRetryCount(0);
            }
        }
    }
    
    /**
     * Each run compares and then increments the counter. Runs with counts 0 to 118 start another
     * check, which is 119 rechecks. The run at 119 resets the counter and reports failure. With
     * the 1000 ms delay before each run, giving up takes at least 120 seconds after the first
     * check.
     */
    class PollSilenceTask implements Runnable {
        int retryCount = 0;
        public void setRetryCount(int i) {
            retryCount = i;
        }
    
        @Override
        public void run() {
            if (retryCount++ < CHECK_DONGLE_SILENCE_TIMES) {
                checkDongelSilence(true);
            } else {
                retryCount = 0;
                mListener.forSilenceResult(false);
            }
        }
    }
    
    /**
     * One instance per presenter, so its counter persists across posts and stopSearch can reset
     * it.
     */
    PollSilenceTask runnableForSilence = new PollSilenceTask();
    
    /**
     * Counts the same way with a limit of 29: there are 29 rechecks, and the 30th run reports
     * notForSilenceResult(false). That is at least 30 seconds after the first check.
     */
    class PollNotSilenceTask implements Runnable {
        int retryCount = 0;
        public void setRetryCount(int i) {
            retryCount = i;
        }
    
        @Override
        public void run() {
            if (retryCount++ < CHECK_DONGLE_NOT_SILENCE_TIMES) {
                checkDongelSilence(false);
            } else {
                retryCount = 0;
                mListener.notForSilenceResult(false);
            }
        }
    }
    
    PollNotSilenceTask runnableForNotSilence = new PollNotSilenceTask();
    
    /**
     * V2 and V1 both get the two-item V2 set. V3, any other type and null get the four-item V3
     * set.
     */
    private List<ParameterItem> getConfigParamSignal(ConfigParamEntity entity, ProtocolType protocolType) {
        Logger2.info(TAG, "getConfigParamSignal() called with: entity = [" + entity + "], protocolType = [" + protocolType + "]");
        ArrayList<ParameterItem> list = new ArrayList<>();
        if (protocolType == ProtocolType.V3) {
            packageV3(list, entity);
        } else if (protocolType == ProtocolType.V2) {
            packageV2(list, entity);
        } else if (protocolType == ProtocolType.V1) {
            packageV2(list, entity);
            Logger2.info(TAG,"protocolType == ProtocolType.V1");
        } else {
            packageV3(list, entity);
        }
        Logger2.info(TAG,"return getConfigParamSignals: " + list);
        return list;
    }
    
    /**
     * Time goes to 0x9C40 (40000) with size 4, and country code to 42072 with size 2. Timezone and
     * output type are not sent to these devices.
     */
    private void packageV2(ArrayList<ParameterItem> list, ConfigParamEntity entity) {
        ParameterItem itemTime = new ParameterItem(0x9C40, 4, 1);
        itemTime.setDataType(9);
        itemTime.setIntValue(entity.getTime());
        list.add(itemTime);
        
        ParameterItem itemCountry = new ParameterItem(42072, 2, 1);
        itemCountry.setDataType(3);
        itemCountry.setIntValue(entity.getCountryCode());
        list.add(itemCountry);
    }
    
    /**
     * ParameterItem sizes are twice the register counts RegisterRequest uses for the same address
     * (43006 takes 1 there and 2 here), so the time item doubles timeNum. The item named
     * itemLocation carries the output type. GPS coordinates are not part of this set.
     */
    private void packageV3(ArrayList<ParameterItem> list, ConfigParamEntity entity) {
        RegisterAddress address = RegisterAddress.getInstance();
        int timeAddr = address.getSysTime().getMinValue();
        int timeNum = address.getSysTime().getMaxValue();
        ParameterItem itemTime = new ParameterItem(timeAddr,timeNum*2, 1);
        itemTime.setDataType(9);
        itemTime.setIntValue(entity.getTime());
        list.add(itemTime);
        
        ParameterItem itemTimeZone = new ParameterItem(43006, 2, 1);
        itemTimeZone.setDataType(4);
        itemTimeZone.setIntValue(entity.getTimezone());
        list.add(itemTimeZone);
        
        ParameterItem itemLocation = new ParameterItem(42001, 2, 1);
        itemLocation.setDataType(3);
        itemLocation.setIntValue(entity.getOutputType());
        list.add(itemLocation);
    
        ParameterItem itemCountry = new ParameterItem(42000, 2, 1);
        itemCountry.setDataType(3);
        itemCountry.setIntValue(entity.getCountryCode());
        list.add(itemCountry);
    }
    
    @Override
    public void writeTimeZone(final int zone) {
        ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(43006, 1, zone));
    
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher
                .MapListener() {
        
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> resultMap) {
                RegisterResult result = resultMap.get(43006);
        
                if (result.getResponseBytes() == null)
                {
                    mListener.writeTimeZoneResult(false, false);
                    return;
                }
                else
                {
                    mListener.writeTimeZoneResult(false, true);
                }
        
            }
        });
    
    }
    
    @Override
    public void writeLandingUnable() {
        ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(42068, 1, 0));
        
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher
                .MapListener() {
            
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> resultMap) {
                Logger2.info(TAG, "writeLandingUnable");
            }
        });
    }
    
    @Override
    public void readData(final ConfigParamView view) {
        mListener = view;
        
        ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(42000, 4));
        list.add(new RegisterRequest(30303, 1));
        list.add(new RegisterRequest(30213, 2));
        
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> resultMap) {
                mConfigParamEntry = new ConfigParamEntity();
                handleGrid(resultMap.get(42000).getResponseBytes());
                handleGPS(resultMap.get(30303).getResponseBytes());
                handleSignature(resultMap.get(30213).getResponseBytes());
                view.readDataResult(mConfigParamEntry);
            }
        });
    }
    
    /**
     * Tests bit 16 of the 32-bit value. For 0x00010000 the mask gives 65536, which is greater than
     * 1, so support is set; without that bit the result is 0 and false.
     */
    private void handleSignature(byte[] responseBytes) {
        if (responseBytes == null) {
            return;
        }
        Logger2.info(TAG,"handle Signature data == " + ByteUtils.toHex(responseBytes));
    
        final int i = ByteUtils.bytesToInt(responseBytes);
        boolean isSupported = ((int) Math.pow(2, 16) & i) > 1;
        mConfigParamEntry.setSupportOtherInverter(isSupported);
    }
    
    /**
     * Splits the first 8 response bytes into four 16-bit words. The first two are unsigned; the
     * last two are signed and turned into strings, so a third word of 0xFFFE becomes "-2". A
     * response shorter than 8 bytes makes arraycopy throw.
     */
    private void handleGrid(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        Logger2.info(TAG,"handleGrid data == " + ByteUtils.toHex(bytes));
        // Each copy overwrites both bytes of temp, so nothing carries over from one word to the
        // next.
        byte[] temp = new byte[2];
        
        System.arraycopy(bytes, 0, temp, 0, 2);
        int grid = ByteUtils.bytesToUnsignedShort(temp);
    
        System.arraycopy(bytes, 2, temp, 0, 2);
        int unit = ByteUtils.bytesToUnsignedShort(temp);
    
        System.arraycopy(bytes, 4, temp, 0, 2);
        String current = String.valueOf(ByteUtils.toInt16(temp));
        
        System.arraycopy(bytes, 6, temp, 0, 2);
        String temperature = String.valueOf(ByteUtils.toInt16(temp));
    
    
        mConfigParamEntry.setElecData(grid, unit, current, temperature);
    }
    
    /**
     * Sets GPS visible only when bits 0 and 1 are both set, as in 0x0003. A value of 0x0001 or
     * 0x0002 leaves the entity's default untouched.
     */
    private void handleGPS(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        Logger2.info(TAG,"handleGPS data == " + ByteUtils.toHex(bytes));
        short gps = ByteUtils.toInt16(bytes);
        
        int isAvailable = gps & (int) Math.pow(2, 0);
        
        int isSupported = gps & (int) Math.pow(2, 1);
        
        if (isAvailable > 0 && isSupported > 0) {
            mConfigParamEntry.setGpsVisible(true);
        }
    }
    
    @Override
    public void readGPSlonlat() {
        ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(43014, 2));
        list.add(new RegisterRequest(43016, 2));
        
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> resultMap) {
                Logger2.info(TAG, "readGPSlonlat onRequestResult");
                
                String longitude = "0.0000000";
                String latitude = "0.0000000";
        
                byte[] longitudeBytes = resultMap.get(43014).getResponseBytes();
                if (longitudeBytes != null)
                {
                    int temp = ByteUtils.bytesToInt(longitudeBytes);
                    if (temp != 0x80000000) {
                        // Any other raw value is divided by 10^7 before formatting, so 1163974000
                        // becomes 116.3974.
                        longitude = DeviceConfig.formatDouble(temp / 10000000.0, 10000000);
                    }
                }
        
                byte[] latitudeBytes = resultMap.get(43016).getResponseBytes();
                if (latitudeBytes != null)
                {
                    int temp = ByteUtils.bytesToInt(latitudeBytes);
                    if (temp != 0x80000000) {
                        latitude = DeviceConfig.formatDouble(temp / 10000000.0, 10000000);
                    }
                }
                
                mListener.readGPSlonlatResult(longitude, latitude);
            }
        });
    }
    
    @Override
    public void readAbnormalData() {
        ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(32008, 1));
        list.add(new RegisterRequest(30071, 1));
        
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> resultMap) {
                mConfigParamEntry = new ConfigParamEntity();
                
                handleWarning(resultMap.get(32008).getResponseBytes());
                handlePV(resultMap.get(30071).getResponseBytes());
            }
        });
    }
    
    /**
     * The shift moves bit 7 to bit 0, so 0x0080 sets the dump alarm and 0x0040 does not. The shift
     * is arithmetic, but sign bits only fill the high end, so negative words are tested the same
     * way.
     */
    private void handleWarning(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        Logger2.info(TAG,"handleWarning data == " + ByteUtils.toHex(bytes));
        short word = ByteUtils.toInt16(bytes);
        
        word = (short) (word >> 7);
        
        if ((word & 0x01) != 0){
            mConfigParamEntry.setDumpAlarm(true);
        }
    }
    
    /**
     * The first word gives the number of values to read. For a count of 3, it reads one register
     * each at 32016, 32018 and 32020. A null response, or a count of zero or less, reports the
     * entity straight away.
     */
    private void handlePV(byte[] bytes) {
        if (bytes == null) {
            mListener.readAbnormalResult(mConfigParamEntry);
            return;
        }
        Logger2.info(TAG,"handlePV data == " + ByteUtils.toHex(bytes));
        short pvNum = ByteUtils.toInt16(bytes);
        
        final ArrayList<Integer> pvList = new ArrayList<>();
        ArrayList<RegisterRequest> list = new ArrayList<>();
        int startAddr = 32016;
        if (pvNum > 0) {
            for (int i = 0; i < pvNum; i++) {
                list.add(new RegisterRequest(startAddr, 1));
                startAddr = startAddr + 2;
            }
            
            ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
                
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    // Collection stops at the first null response, so no later value is added.
                    for (RegisterResult result : map.values()) {
                        byte[] bytes = result.getResponseBytes();
                        if (bytes == null)
                        {
                            break;
                        }
                        short pv = ByteUtils.toInt16(bytes);
                        pvList.add((int)pv);
                    }
                    
                    // The flag starts true, and any value of 1200 or more turns it off; 1100 and
                    // 1250 give false. When no value was collected, nothing is reported to the
                    // view.
                    if (pvList != null && pvList.size() > 0) {
                        mConfigParamEntry.setPvLower(true);
                        
                        for (int i = 0; i < pvList.size(); i++) {
                            if (pvList.get(i) >= 1200) {
                                mConfigParamEntry.setPvLower(false);
                            }
                        }
                        
                        mConfigParamEntry.setPvList(pvList);
                        
                        mListener.readAbnormalResult(mConfigParamEntry);
                    }
                }
            });
        } else {
            mListener.readAbnormalResult(mConfigParamEntry);
        }
    }
    
    @Override
    public void stopResponseInverterList() {
    }
}

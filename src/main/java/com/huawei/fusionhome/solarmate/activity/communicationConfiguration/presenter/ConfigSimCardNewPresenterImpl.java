/*
 * Reads and writes dongle and SIM settings as device registers through ConnectServiceUtil, and
 * reports each outcome to the bound view from a MapListener callback. Every operation builds a
 * list of RegisterRequest entries and hands it to readRegister or writeRegister. The callback then
 * looks up the RegisterResult map by start address, and a result counts as good only when it is
 * present and has status 1. readPINCheckStatus polls until it reads 0 and then chains into
 * readSIMCardStatus. readDongleInfo reads five register blocks in one call and merges whatever
 * succeeded into a single entity for the view.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

import android.content.Context;

import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.ConfigSimCardNewEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.ConfigSimCardNewView;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Configuration SIM card
 */
public class ConfigSimCardNewPresenterImpl implements ConfigSimCardNewPresenter {
    private static final String TAG = "ConfigSimCardNewPresenterImpl";
    private Context mContext;
    private ConfigSimCardNewView mConfigSimCardNewView;

    /**
     * Keeps the view that every register callback below reports to; no request is sent at
     * construction.
     */
    public ConfigSimCardNewPresenterImpl(ConfigSimCardNewView configSimCardView, Context context) {
        mConfigSimCardNewView = configSimCardView;
        mContext = context;
    }

    @Override
    public void writeModel(int address, int data) {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(address, 1, data));
        ConnectServiceUtil.writeRegister(registerRequests,
            new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    RegisterResult registerResult = map.get(address);
                    // A missing entry and any status other than 1 are both failures; for example,
                    // a status of 0 reports false for this address.
                    if (registerResult == null || registerResult.getStatus() != 1) {
                        mConfigSimCardNewView.setValueResult(false, address);
                        Logger2.info(TAG, "send " + address + "failure！");
                    } else {
                        mConfigSimCardNewView.setValueResult(true, address);
                        Logger2.info(TAG, "send " + address + "success！");
                    }
                }
            });
    }

    @Override
    public void sendData(int address, String data, int register) {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(address, register, data));
        ConnectServiceUtil.writeRegister(registerRequests,
            new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    RegisterResult registerResult = map.get(address);
                    if (registerResult == null || registerResult.getStatus() != 1) {
                        mConfigSimCardNewView.setValueResult(false, address);
                        Logger2.info(TAG, "send " + address + "failure！");
                    } else {
                        mConfigSimCardNewView.setValueResult(true, address);
                        Logger2.info(TAG, "send " + address + "success！");
                    }
                }
            });
    }

    @Override
    public void readPINCheckStatus() {
        Logger2.info(TAG, "readPINCheckTimes");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35266, 1));
        ConnectServiceUtil.readRegister(registerRequests,
            new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    RegisterResult registerResult = map.get(35266);
                    if (registerResult != null && registerResult.getStatus() == 1) {
                        int pinCheckStatus = ByteUtils.bytesToInt(registerResult.getResponseBytes());
                        if (pinCheckStatus == 0) {
                            readSIMCardStatus();
                        } else {
                            readPINCheckStatus();
                        }
                    } else {
                        Logger2.debug(TAG, "readPINCheckStatus fail!");
                    }
                }
            });
    }

    @Override
    public void readPINInputTimes() {
        Logger2.info(TAG, "readPINInputTimes");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35265, 1));
        ConnectServiceUtil.readRegister(registerRequests,
            new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    RegisterResult registerResult = map.get(35265);
                    if (registerResult != null && registerResult.getStatus() == 1) {
                        int inputTime = ByteUtils.bytesToInt(registerResult.getResponseBytes());
                        ConfigSimCardNewEntity entity = new ConfigSimCardNewEntity();
                        entity.setReadPINInputTimes(inputTime);
                        mConfigSimCardNewView.judgePINInputTimes(entity);
                    } else {
                        Logger2.debug(TAG, "readPINInputTimes fail!");
                    }
                }
            });
    }


    /**
     * initDongleData
     */
    @Override
    public void readDongleInfo() {
        // All five blocks go out in one readRegister call and are decoded independently in the
        // callback. A failed block only logs and leaves its entity fields at their defaults, and
        // the view still receives the entity at the end even when every block failed.
        Logger2.info(TAG, "Init Dongle Data");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(43430, 2));
        registerRequests.add(new RegisterRequest(43500, 64));
        registerRequests.add(new RegisterRequest(30301, 2));
        registerRequests.add(new RegisterRequest(35102, 2));
        registerRequests.add(new RegisterRequest(35264, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                ConfigSimCardNewEntity dongleInfo = new ConfigSimCardNewEntity();
                RegisterResult netModeResult = map.get(43430);
                if (netModeResult != null && 1 == netModeResult.getStatus()) {
                    // Block 43430 spans two registers and comes back as 4 bytes: bytes 0-1 become
                    // the net mode and bytes 2-3 the APN mode, each decoded with bytesToInt.
                    byte[] networkModeBytes = new byte[2];
                    System.arraycopy(netModeResult.getResponseBytes(), 0, networkModeBytes, 0, 2);
                    int networkMode = ByteUtils.bytesToInt(networkModeBytes);
                    Logger2.debug(TAG, "networkMode" + networkMode);
                    dongleInfo.setNet_Mode(networkMode);
                    byte[] g4NetModeBytes = new byte[2];
                    System.arraycopy(netModeResult.getResponseBytes(), 2, g4NetModeBytes, 0, 2);
                    int g4NetMode = ByteUtils.bytesToInt(g4NetModeBytes);
                    Logger2.debug(TAG, "g4NetMode" + g4NetMode);
                    dongleInfo.setApn_Mode(g4NetMode);
                } else {
                    Logger2.info(TAG, "Init netmode 43430 error");
                }
                RegisterResult apnInfoResult = map.get(43500);
                if (apnInfoResult == null || 1 != apnInfoResult.getStatus()) {
                    Logger2.info(TAG, "Init apnInfo 43500 error");
                } else {
                    // The 64 registers at 43500 come back as 128 bytes, sliced into four 32-byte
                    // text fields at offsets 0, 32, 64 and 96, in the order point, number,
                    // account, password.
                    byte[] simPointBytes = new byte[32];
                    System.arraycopy(apnInfoResult.getResponseBytes(), 0, simPointBytes, 0, 32);
                    dongleInfo.setSimPoint(readStringData(simPointBytes));
                    byte[] simNumBytes = new byte[32];
                    System.arraycopy(apnInfoResult.getResponseBytes(), 32, simNumBytes, 0,
                        32);
                    dongleInfo.setSimNum(readStringData(simNumBytes));
                    byte[] simAccountBytes = new byte[32];
                    System.arraycopy(apnInfoResult.getResponseBytes(), 64, simAccountBytes,
                        0, 32);
                    dongleInfo.setSimAccount(readStringData(simAccountBytes));
                    byte[] simPwdBytes = new byte[32];
                    System.arraycopy(apnInfoResult.getResponseBytes(), 96, simPwdBytes, 0,
                        32);
                    dongleInfo.setSimPwd(readStringData(simPwdBytes));
                }

                RegisterResult paramMaskResult = map.get(30301);
                if (paramMaskResult == null || 1 != paramMaskResult.getStatus()) {
                    Logger2.info(TAG, "Init paramMask 30301 error");
                } else {
                    byte[] netModeMaskBytes = new byte[2];
                    System.arraycopy(paramMaskResult.getResponseBytes(), 0, netModeMaskBytes, 0, 2);
                    int netModeMask = ByteUtils.bytesToInt(netModeMaskBytes);
                    // Bit 15 of the first word sets the show-network-mode flag; for example, a
                    // mask of 0x8001 gives (0x8001 >> 15) & 1 = 1, so true, while 0x7FFF gives 0,
                    // so false.
                    boolean isShowNetMode =
                        1 == ((netModeMask >> 15) & 1);
                    dongleInfo.setNetModeMask(netModeMask);
                    dongleInfo.setShowNetworkMode(isShowNetMode);

                    byte[] apnModeMaskBytes = new byte[2];
                    System.arraycopy(paramMaskResult.getResponseBytes(), 2, apnModeMaskBytes, 0, 2);
                    int params2Mask = ByteUtils.bytesToInt(apnModeMaskBytes);
                    // In the second word, bit 0 sets the APN-mode flag and bit 9 the PIN-number
                    // flag. Since >> binds tighter than &, the later expression is (mask >> 9) &
                    // 1, so 0x0201 sets both flags.
                    boolean isShowApnMode =
                        1 == (params2Mask & 1);
                    boolean isShowPinNum =
                        1 == (params2Mask >> 9 & 1);
                    dongleInfo.setShowApnworkMode(isShowApnMode);
                    dongleInfo.setShowPinNum(isShowPinNum);
                    // The raw masks are stored next to the derived flags, so the view can test
                    // other bits itself.
                    dongleInfo.setApnModeMask(params2Mask);

                }

                RegisterResult connectResult = map.get(35102);
                if (connectResult == null || 1 != connectResult.getStatus()) {
                    Logger2.info(TAG, "Init connectResult 35102 error");
                } else {
                    // The two registers at 35102 are stored as their hex string, not as a number,
                    // in the server IP field.
                    dongleInfo.setServerIP(ByteUtils.bytesToHexString(connectResult.getResponseBytes()));
                }

                RegisterResult dongleStrengthResult = map.get(35264);
                if (dongleStrengthResult == null || 1 != dongleStrengthResult.getStatus()) {
                    Logger2.info(TAG, "Init dongleStrengthResult 35264 error");
                } else {
                    // The single register at 35264 is stored as an int in the 4G strength field.
                    dongleInfo.setStrength4G(ByteUtils.bytesToInt(dongleStrengthResult.getResponseBytes()));
                }
                Logger2.warn(TAG, "managementConfigConnEntity Dongle:" + dongleInfo.toString());
                mConfigSimCardNewView.readInitDongleResult(dongleInfo);
            }
        });
    }

    /**
     * Decodes a fixed-width field as ASCII and trims it. String.trim strips every leading and
     * trailing char at or below a space, NUL padding included, so a zero-filled 32-byte field
     * becomes empty. Any decoding exception also yields an empty string.
     */
    private String readStringData(byte[] readData) {
        String result = "";
        try {
            result = new String(readData, "ascii").trim();
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * readSIMCardStatus
     */
    public void readSIMCardStatus() {
        // Called by readPINCheckStatus once the check reads 0, and also public. Reads register
        // 35249 and passes its value to the view's setPINStatus inside a new entity; a failed read
        // only logs.
        Logger2.info(TAG, "readSIMCardStatus");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35249, 1));
        ConnectServiceUtil.readRegister(registerRequests,
            new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    RegisterResult registerResult = map.get(35249);
                    if (registerResult != null && registerResult.getStatus() == 1) {
                        int readSimCardStatus = ByteUtils.bytesToInt(registerResult.getResponseBytes());
                        ConfigSimCardNewEntity entity = new ConfigSimCardNewEntity();
                        entity.setReadSimCardStatus(readSimCardStatus);
                        mConfigSimCardNewView.setPINStatus(entity);
                    } else {
                        Logger2.debug(TAG, "readSIMCardStatus fail!");
                    }
                }
            });
    }
}

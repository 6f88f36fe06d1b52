/*
 * Reads and writes a device's own Wi-Fi settings held in registers: the SSID, gateway and subnet
 * mask, and the tx mode and tx choose values. Requests go out through ConnectServiceUtil, and
 * results come back in MapListener callbacks that update the SelfWifiInterface view, close its
 * progress dialog and show toasts. The tx registers 43380 and 43381 are parsed in one place,
 * handTxData, which serves both the full read and the re-read that follows each tx write.
 * Throughout, a RegisterResult status of 1 is taken as success.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

import android.content.Context;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.SelfWifiEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.SelfWifiInterface;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;

public class SelfWifiPresenterImpl implements SelfWifiPresenter{

    private final static String TAG = "SelfWifiPresenterImpl";
    /**
     * View that receives the parsed entities, the toasts and the progress-dialog closes from every
     * callback.
     */
    private SelfWifiInterface mSelfWifiInterface;
    private Context mContext;

    public SelfWifiPresenterImpl(SelfWifiInterface selfWifiInterface,Context context){
        this.mSelfWifiInterface = selfWifiInterface;
        this.mContext = context;
    }

    /**
     * Reads three blocks in one call: 16 SSID registers from 43238, 4 registers from 43287 holding
     * gateway and subnet mask, and 2 registers from 43380 holding tx mode and tx choose.
     */
    @Override
    public void readWifiInfo() {
        Logger2.info(TAG, "readWifiInfo");
        ArrayList<RegisterRequest> registerRequestList = new ArrayList<>();

        RegisterRequest ssidRequest = new RegisterRequest(43238, 16);
        registerRequestList.add(ssidRequest);

        RegisterRequest gateWayRequest = new RegisterRequest(43287, 4);
        registerRequestList.add(gateWayRequest);

        RegisterRequest txmodeRequest = new RegisterRequest(43380, 2);
        registerRequestList.add(txmodeRequest);

        ConnectServiceUtil.readRegister(registerRequestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> integerRegisterResultAbstractMap) {
                SelfWifiEntity entity = new SelfWifiEntity();
                // Records failures of the first two blocks. handTxData then adds the result of the
                // tx block and shows a single read-failed toast covering all of them.
                boolean error = false;
                mSelfWifiInterface.closeProDialog();
                RegisterResult ssidResult = integerRegisterResultAbstractMap.get(43238);
                if(ssidResult != null && 1 == ssidResult.getStatus()){
                    entity.setSsid(ssidData(ssidResult));
                }else {
                    error = true;
                    Logger2.info(TAG, "Init ssidResult 43238 error");
                }

                RegisterResult gateWayResult = integerRegisterResultAbstractMap.get(43287);
                if(gateWayResult != null && 1 == gateWayResult.getStatus()){
                    // The gateway comes from response bytes 0-3 and the subnet mask from bytes
                    // 4-7, each turned into one int.
                    byte[] gateWayData = new byte[4];
                    System.arraycopy(gateWayResult.getResponseBytes(), 0, gateWayData, 0, 4);
                    entity.setGateWay(ByteUtils.bytesToInt(gateWayData));

                    byte[] subnetData = new byte[4];
                    System.arraycopy(gateWayResult.getResponseBytes(), 4, subnetData, 0, 4);
                    entity.setSubnetMask(ByteUtils.bytesToInt(subnetData));
                }else {
                    error = true;
                    Logger2.info(TAG, "Init gateWayResult gateWayResult error");
                }

                // The layout is updated even after a partial failure, and fields of any failed
                // block keep the values the new entity was created with.
                mSelfWifiInterface.updateSelfWifiInfoLayout(entity);
                handTxData(integerRegisterResultAbstractMap, error, entity);
            }
        });
    }

    /**
     * Writes the tx mode to the single register 43380, then re-reads both tx registers whatever
     * the outcome, so the view shows the values now on the device.
     */
    @Override
    public void sendTxmodeValue(final int txmode) {
        Logger2.info(TAG, "sendTxmodeValue");
        ArrayList<RegisterRequest> registerRequestList = new ArrayList<>();
        RegisterRequest chooseRequest = new RegisterRequest(43380, 1, txmode);
        registerRequestList.add(chooseRequest);
        ConnectServiceUtil.writeRegister(registerRequestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> integerRegisterResultAbstractMap) {
                RegisterResult txmodeResult = integerRegisterResultAbstractMap.get(43380);
                if(txmodeResult != null && txmodeResult.getStatus() == 1) {
                    mSelfWifiInterface.showShortToast(R.string.setting_success);
                }else {
                    Logger2.debug(TAG, "sendTxmodeValue fail!");
                    mSelfWifiInterface.showShortToast(R.string.tianxian_mode_write_err);
                }
                readTxInfo();
            }
        });
    }

    /**
     * Follows the same write-then-re-read flow as sendTxmodeValue, for the tx choose register
     * 43381.
     */
    @Override
    public void sendTxChooseValue(final int chooseValue) {
        Logger2.info(TAG, "sendTxChooseValue");
        ArrayList<RegisterRequest> registerRequestList = new ArrayList<>();
        RegisterRequest chooseRequest = new RegisterRequest(43381, 1, chooseValue);
        registerRequestList.add(chooseRequest);
        ConnectServiceUtil.writeRegister(registerRequestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> integerRegisterResultAbstractMap) {
                RegisterResult chooseResult = integerRegisterResultAbstractMap.get(43381);
                if(chooseResult != null && chooseResult.getStatus() == 1) {
                    mSelfWifiInterface.showShortToast(R.string.setting_success);
                }else {
                    Logger2.debug(TAG, "sendTxChooseValue fail!");
                    mSelfWifiInterface.showShortToast(R.string.tianxian_choose_write_err);
                }
                readTxInfo();
            }
        });
    }

    /**
     * Writes the SSID, encoded in the platform default charset, to 32 registers from 43254. It
     * then writes the caller-built datas block from 43287 at one register per two bytes; for
     * example, 8 bytes of gateway and subnet mask give a count of 4.
     */
    @Override
    public void sendWifiInfo(String wifiName, ByteBuilder datas) {
        Logger2.info(TAG, "sendWifiInfo");
        ArrayList<RegisterRequest> registerRequestList = new ArrayList<>();

        RegisterRequest ssidRequest = new RegisterRequest(43254, 32, wifiName.getBytes(Charset.defaultCharset()));
        registerRequestList.add(ssidRequest);

        RegisterRequest gateWayRequest = new RegisterRequest(43287, datas.size()/2, datas.toByteArray());
        registerRequestList.add(gateWayRequest);

        ConnectServiceUtil.writeRegister(registerRequestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> integerRegisterResultAbstractMap) {
                mSelfWifiInterface.closeProDialog();
                RegisterResult ssidResult = integerRegisterResultAbstractMap.get(43254);
                RegisterResult gateWayResult = integerRegisterResultAbstractMap.get(43287);
                mSelfWifiInterface.closeProDialog();
                // The SSID write decides success. If it worked, the view is told even when the
                // gateway write failed, and that failure only adds a setting_failed toast; a
                // failed SSID write shows setting_failed alone.
                if(ssidResult != null && ssidResult.getStatus() == 1) {
                    mSelfWifiInterface.handSendDataSuccess();
                    if(gateWayResult == null || gateWayResult.getStatus() != 1) {
                        mSelfWifiInterface.showShortToast(R.string.setting_failed);
                    }
                }else{
                    Logger2.debug(TAG, "sendWifiInfo fail");
                    mSelfWifiInterface.showShortToast(R.string.setting_failed);
                }
            }
        });
    }

    /**
     * Decodes the SSID bytes as ASCII and trims them, which drops characters up to U+0020 at both
     * ends, including NUL padding. On any exception it logs and returns null, and readWifiInfo
     * then stores null as the SSID.
     */
    private String ssidData(RegisterResult ssidResult){
        String ssidData = null;
        try {
            byte[] datas = ssidResult.getResponseBytes();
            String str = new String(datas, "ascii");
            ssidData = str.trim();
        } catch (Exception e) {
            Logger2.error(TAG, "SELF_WIFI_SSID_READ error",e);
        }
        return ssidData;
    }

    /**
     * Re-reads both tx registers after a write. It passes error as false and a fresh entity, so
     * only the tx fields are set, and a read-failed toast appears only when this read itself
     * fails.
     */
    private void readTxInfo(){
        Logger2.info(TAG, "readTxInfo");
        ArrayList<RegisterRequest> registerRequestList = new ArrayList<>();
        RegisterRequest txmodeRequest = new RegisterRequest(43380, 2);
        registerRequestList.add(txmodeRequest);

        ConnectServiceUtil.readRegister(registerRequestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> integerRegisterResultAbstractMap) {
                handTxData(integerRegisterResultAbstractMap, false, new SelfWifiEntity());
            }
        });
    }

    /**
     * Parses tx mode from bytes 0-1 and tx choose from bytes 2-3, each as a short, and updates the
     * tx layout only when that read succeeded.
     */
    private void handTxData(AbstractMap<Integer, RegisterResult> integerRegisterResultAbstractMap, boolean error, SelfWifiEntity entity){
        this.mSelfWifiInterface.closeProDialog();
        RegisterResult txmodeResult = integerRegisterResultAbstractMap.get(43380);
        if(txmodeResult != null && 1 == txmodeResult.getStatus()){
            byte[] data1 = new byte[2];
            System.arraycopy(txmodeResult.getResponseBytes(), 0, data1, 0, 2);
            entity.setTxmode(ByteUtils.bytesToShort(data1));

            byte[] data2 = new byte[2];
            System.arraycopy(txmodeResult.getResponseBytes(), 2, data2, 0, 2);
            entity.setTxchoose(ByteUtils.bytesToShort(data2));
            mSelfWifiInterface.updateTxLayout(entity);
        }else {
            // error is a copy of the parameter, so setting it here only decides the toast below.
            error = true;
            Logger2.info(TAG, "Init txmodeResult 43380 error");
        }
        if(error){
            mSelfWifiInterface.showShortToast(R.string.fh_read_data_failed);
        }
    }
}

/*
 * Reads and writes the RS485 settings of a connected device through holding registers, then passes
 * the outcome to the view. It handles two register layouts. In the split layout the protocol sits
 * at 43018 and address, baud rate and check type sit in three registers from 43034. In the general
 * layout all four values sit in four consecutive registers from 43018. Each call builds a
 * RegisterRequest list, hands it to ConnectServiceUtil, and handles the per-register results in an
 * asynchronous MapListener callback; reads fill an RS485ConfigNewEntity for readRS485InfoResult,
 * and writes report through submitResult plus a toast chosen from the failed registers.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

import android.content.Context;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.RS485ConfigNewEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.RS485ConfigNewView;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * RS485配置
 */

public class RS485ConfigNewPresenterImpl implements RS485ConfigNewPresenter {

    private static final String TAG = "RS485ConfigNewPresenterImpl";

    /**
     * View that receives read results and write outcomes; every callback below calls into it.
     */
    private RS485ConfigNewView rs485ConfigNewView;

    /**
     * Used in the write callbacks to load strings and show toasts.
     */
    private Context mContext;

    public RS485ConfigNewPresenterImpl(RS485ConfigNewView rs485ConfigNewView,Context context) {
        this.rs485ConfigNewView = rs485ConfigNewView;
        this.mContext = context;
    }

    /**
     * Reads the split layout in one call: one register at 43018 and three at 43034. The
     * three-register result is six bytes, with address at offsets 0-1, baud rate at 2-3 and check
     * at 4-5.
     */
    @Override
    public void readRS485Info() {

        //the request register list for 485 info
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        //外围设备的协议
        RegisterRequest registerProtocol = new RegisterRequest(43018, 1);
        registerRequests.add(registerProtocol);
        //地址、波特率和校验
        RegisterRequest registerCommunication = new RegisterRequest(43034, 3);
        registerRequests.add(registerCommunication);
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RS485ConfigNewEntity rs485Info = new RS485ConfigNewEntity();
                //1、外围设备的协议
                RegisterResult protocolResult = map.get(43018);
                // A status of 1 marks a successful register. A failed protocol read is only logged
                // and the method carries on, so the protocol keeps the value the new entity was
                // created with.
                if( protocolResult != null && protocolResult.getStatus() == 1) {
                    rs485Info.setProtocolPosition(ByteUtils.bytesToInt(protocolResult.getResponseBytes()));
                }else{
                    Logger2.debug(TAG, "readRS485Info fail!");
                }
                //2、通信设置的值
                RegisterResult communicationResult = map.get(43034);
                // Without address, rate and check nothing more can be parsed, so the entity is
                // reported as a failed read and the callback stops; it may already hold the
                // protocol read above.
                if (communicationResult == null || communicationResult.getStatus() != 1) {
                    Logger2.debug(TAG, "readRS485Info fail!");
                    reportReadFailed(rs485Info);
                    return;
                }
                //第一个值是地址
                byte[] datasAddress = new byte[2];
                System.arraycopy(communicationResult.getResponseBytes(), 0, datasAddress, 0, 2);
                rs485Info.setAddressPosition(ByteUtils.bytesToInt(datasAddress));
                //第二个值是波特率
                byte[] datasRate = new byte[2];
                System.arraycopy(communicationResult.getResponseBytes(), 2, datasRate, 0, 2);
                rs485Info.setRatePosition(ByteUtils.bytesToInt(datasRate));
                //将地址与波特率显示
                rs485ConfigNewView.readRS485InfoResult(rs485Info);

                //3、外围设备的校验
                byte[] datasCheck = new byte[2];
                System.arraycopy(communicationResult.getResponseBytes(), 4, datasCheck, 0, 2);
                rs485Info.setCheckPosition(ByteUtils.bytesToInt(datasCheck));

                rs485ConfigNewView.readRS485InfoResult(rs485Info);
            }
        });
    }

    /**
     * Writes the split layout. The protocol value goes to 43018 as a single register, while
     * address, rate and check are packed in that order into one three-register write from 43034;
     * the error handling below relies on that order, mapping 43034 to address, 43035 to baud rate
     * and 43036 to check type.
     */
    @Override
    public void writeRS485Info(final int position, int rate, int check, int address) {

        //the request register list for protocol
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        //外围设备的协议
        RegisterRequest registerProtocol = new RegisterRequest(43018, 1, position);
        registerRequests.add(registerProtocol);
        //地址、波特率和校验
        ByteBuilder communicationSettings = new ByteBuilder();
        // The append order sets the register order, so swapping these lines would put the baud
        // rate into the address register.
        communicationSettings.append(ByteUtils.toBytes(address));
        communicationSettings.append(ByteUtils.toBytes(rate));
        communicationSettings.append(ByteUtils.toBytes(check));
        RegisterRequest registerCommunication = new RegisterRequest(43034, 3, communicationSettings.toByteArray());
        registerRequests.add(registerCommunication);

        ConnectServiceUtil.writeRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                // The else branch treats statusErrors as the addresses of the failed registers,
                // filled in by checkResultsAllOk.
                ArrayList<Integer> statusErrors = new ArrayList<>();
                if (SolarUtils.checkResultsAllOk(map, statusErrors)) {
                    rs485ConfigNewView.submitResult(true, 43018);
                } else {
                    rs485ConfigNewView.submitResult(false, 43018);
                    //a single failed register gets its own hint
                    if (statusErrors.contains(43018) && statusErrors.size() == 1) {
                        String str = null;
                        //hint that the protocol is only supported in the U.S. or Korea.
                        if (position == 2) {
                            str = mContext.getString(R.string.sunsepc_only_us);
                        } else if (position == 3) {
                            str = mContext.getString(R.string.avm_only_korea);
                        }
                        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
                    }else if (statusErrors.contains(43034) && statusErrors.size() == 1) {
                        Toast.makeText(mContext, R.string.fh_write_address_fail, Toast.LENGTH_SHORT)
                                .show();
                    }else if (statusErrors.contains(43035) && statusErrors.size() == 1) {
                        Toast.makeText(mContext, R.string.fh_write_baud_rate_fail, Toast.LENGTH_SHORT)
                                .show();
                    }else if (statusErrors.contains(43036) && statusErrors.size() == 1) {
                        Toast.makeText(mContext, R.string.fh_write_check_type_fail, Toast.LENGTH_SHORT)
                                .show();
                    }else {
                        Toast.makeText(mContext, R.string.setting_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Writes the general layout as one block from 43018, packed as protocol, address, baud rate
     * and check. These are the same offsets readRS485GeneralInfo reads back.
     */
    @Override
    public void writeRS485GeneralInfo(final int position, int rate, int check, int address) {
        //the request register list for 485
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        //通用的数据存放
        ByteBuilder intellectSettings = new ByteBuilder();
        //协议
        intellectSettings.append(ByteUtils.toBytes(position));
        //地址
        intellectSettings.append(ByteUtils.toBytes(address));
        //波特率
        intellectSettings.append(ByteUtils.toBytes(rate));
        //校验
        intellectSettings.append(ByteUtils.toBytes(check));
        // This is four registers from 43018, so a single failure below maps 43019 to address,
        // 43020 to baud rate and 43021 to check type.
        RegisterRequest registerIntellect = new RegisterRequest(43018, 4, intellectSettings.toByteArray());
        registerRequests.add(registerIntellect);

        ConnectServiceUtil.writeRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                ArrayList<Integer> statusErrors = new ArrayList<>();
                if (SolarUtils.checkResultsAllOk(map, statusErrors)) {
                    rs485ConfigNewView.submitResult(true, 43018);
                } else {
                    rs485ConfigNewView.submitResult(false, 43018);
                    //a single failed register gets its own hint
                    if (statusErrors.contains(43018) && statusErrors.size() == 1) {
                        String str = null;
                        //hint that the protocol is only supported in the U.S. or Korea.
                        if (position == 2) {
                            str = mContext.getString(R.string.sunsepc_only_us);
                        } else if (position == 3) {
                            str = mContext.getString(R.string.avm_only_korea);
                        }
                        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
                    } else if (statusErrors.contains(43019) && statusErrors.size() == 1) {
                        Toast.makeText(mContext, R.string.fh_write_address_fail, Toast.LENGTH_SHORT)
                                .show();
                    } else if (statusErrors.contains(43020) && statusErrors.size() == 1) {
                        Toast.makeText(mContext, R.string.fh_write_baud_rate_fail, Toast.LENGTH_SHORT)
                                .show();
                    } else if (statusErrors.contains(43021) && statusErrors.size() == 1) {
                        Toast.makeText(mContext, R.string.fh_write_check_type_fail, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(mContext, R.string.setting_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Out-of-range positions make the view report the failed read.
     */
    private void reportReadFailed(RS485ConfigNewEntity rs485Info) {
        // Protocol and address are left untouched, so a protocol value read before the failure
        // still reaches the view.
        rs485Info.setRatePosition(-1);
        rs485Info.setCheckPosition(-1);
        rs485ConfigNewView.readRS485InfoResult(rs485Info);
    }

    /**
     * Reads the general layout with one four-register request and splits the eight response bytes
     * into two-byte values: protocol at offsets 0-1, address at 2-3, baud rate at 4-5 and check at
     * 6-7.
     */
    @Override
    public void readRS485GeneralInfo() {
        //getting the values of 485
        ArrayList<RegisterRequest> registerGeneralRequests = new ArrayList<>();
        //reads protocol, address, baud rate and check in one request
        RegisterRequest registerGeneral = new RegisterRequest(43018, 4);
        registerGeneralRequests.add(registerGeneral);

        ConnectServiceUtil.readRegister(registerGeneralRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RS485ConfigNewEntity rs485Info = new RS485ConfigNewEntity();

                //1、外围设备的协议
                RegisterResult generalResult = map.get(43018);
                // A failure of this single block means none of the four values is known, so the
                // failed read is reported and parsing is skipped.
                if (generalResult == null || generalResult.getStatus() != 1) {
                    Logger2.debug(TAG, "readRS485GeneralInfo fail!");
                    reportReadFailed(rs485Info);
                    return;
                }

                byte[] data1 = new byte[2];
                System.arraycopy(generalResult.getResponseBytes(), 0, data1, 0, 2);
                rs485Info.setProtocolPosition(ByteUtils.bytesToInt(data1));

                byte[] data2 = new byte[2];
                System.arraycopy(generalResult.getResponseBytes(), 2, data2, 0, 2);
                rs485Info.setAddressPosition(ByteUtils.bytesToInt(data2));

                byte[] data3 = new byte[2];
                System.arraycopy(generalResult.getResponseBytes(), 4, data3, 0, 2);
                rs485Info.setRatePosition(ByteUtils.bytesToInt(data3));

                byte[] data4 = new byte[2];
                System.arraycopy(generalResult.getResponseBytes(), 6, data4, 0, 2);
                rs485Info.setCheckPosition(ByteUtils.bytesToInt(data4));

                // Unlike the split read, this updates the view only once, after all four values
                // are set.
                rs485ConfigNewView.readRS485InfoResult(rs485Info);
            }
        });
    }

}

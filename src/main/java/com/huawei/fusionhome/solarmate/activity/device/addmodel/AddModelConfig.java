/*
 * Reads battery, meter, power-control and control-mode registers over an existing socket and sends
 * them out together as one local broadcast. startCommand posts a task to the InfoRequestManager
 * handler, which runs createCmd and then postResult. postResult calls readDBType, readCNType,
 * readPData and readControlMode in that order, and each of these issues RegisterRequest reads one
 * after another. The results travel as extras on a READ_MODEL_CONFIG_CN_DB broadcast. If anything
 * throws, postResultErr sends the same action with no extras. Afterwards obtainDbCnType hands the
 * status values cached in fields by readDBType and readCNType to new settings fragments.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;

public class AddModelConfig{
    public static final String TAG = "AddModelConfig";
    /**
     * Values cached by the last read. dbMode holds register 47004, dbType holds the meter
     * connection status from 37100 and dbRealType holds the meter model name. cnType holds the
     * battery status from 37000, not the type name that readCNType returns.
     */
    private String dbMode ,dbType ,dbRealType ,cnType;

    private Context context;//上下文
    private RegisterAddress registerAddress;
    private Socket socket;
    private TcpHeadCommand headCommand;

    private CNSettingsFragment cnSettingsFragment;
    private DBSettingsFragment dbSettingsFragment;


    /**
     * Leaves context, socket and headCommand null, yet every register read and the final broadcast
     * use them.
     */
    public AddModelConfig() {
        registerAddress = RegisterAddress.getInstance();
    }

    public AddModelConfig(ConnectService context, Socket socket, TcpHeadCommand headCommand) {
        registerAddress = RegisterAddress.getInstance();
        this.context = context;
        this.socket = socket;
        this.headCommand = headCommand;
    }

    /**
     * 创建命令（连续创建多个）
     */
    private void createCmd() {
        postResult();
    }


    /**
     * 开始命令执行
     */
    public void startCommand() {
        // The reads run on this handler's thread, in the order postResult sets.
        Handler mHandler = InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler();
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    createCmd();
                } catch (Exception e) {
                    // Any exception from the read chain ends in the empty error broadcast, so
                    // receivers always get the action once per startCommand.
                    Logger2.warn(TAG, " postResultErr() msg = " + e.getMessage(), e);
                    postResultErr();
                }
            }
        });
    }

    /**
     * 通用读取析方法
     */
    private String sendCommand(SignalPoint signalPoint) {
        String res = "";
        // The point's max value serves both as the register count and as the decoding switch, and
        // its min value is the start address.
        int type = signalPoint.getMaxValue();
        ReadCommand readCommand = new ReadCommand(signalPoint.getMinValue(),type,"readCommand");
        RegisterRequest request1 = new RegisterRequest(context,socket,readCommand,headCommand,-1111);
        request1.execute();
        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request1.getResponse();
        // A failed read is logged, and the method returns "" rather than null.
        if (response == null || !response.isResolveOk()) {
            SolarUtils.logReadWrite(TAG, true, signalPoint.getName(), "", false);
        } else {
            // One register is read as an unsigned short and two as a long, and both are divided by
            // the point's getType() value. Any other count is decoded as text in the platform
            // default charset.
            if (type == 1) {
                res = String.valueOf(ByteUtils.bytesToUnsignedShort(response.getValue()) / signalPoint.getType());
            } else if (type == 2) {
                res = String.valueOf(ByteUtils.bytesToLong(response.getValue()) / signalPoint.getType());
            } else {
                res = new String(response.getValue(), Charset.defaultCharset());
            }
        }

        return res;
    }

    private String[] readCNType() {
        // This local shadows the cnType field; the field is set further down from register 37000
        // instead.
        String cnType ="";//补充电池型号;
        //电池型号
        ReadCommand readCommand = new ReadCommand(registerAddress.getBatType().getMinValue(), 1, "readCommand");
        RegisterRequest request1 = new RegisterRequest(context, socket, readCommand, headCommand, -1);
        request1.execute();
        Response response1 = request1.getResponse();
        if (response1 != null && response1.isResolveOk()) {
            byte[] values = ((ReadSingleRegisterResponse)response1).getValue();
            //整形
            short type = ByteUtils.bytesToShort(values);
            // getBatteryType maps only code 1 to a name. Every other code, and a failed read,
            // leaves "" here.
            cnType = getBatteryType(type);

            Logger2.debug(TAG, "CN type:" + type + ":" + cnType);
        }

        //补充电池版本
        String batteryVersion = null;
        // Ten registers are read as a string starting at 37026; on failure batteryVersion stays
        // null and goes into the array as null.
        ReadCommand readCommand1 = new ReadCommand(37026, 10, "readCommand");
        RegisterRequest request2 = new RegisterRequest(context, socket, readCommand1, headCommand, -1);
        request2.execute();
        ReadSingleRegisterResponse response2 = (ReadSingleRegisterResponse) request2.getResponse();
        if (response2 != null && response2.isResolveOk()) {
            batteryVersion = response2.getValueString();
            Logger2.debug(TAG, "battery version:" + batteryVersion);
        }

        //工作模式
        String battery_type ="";
        ReadCommand readCommand34 = new ReadCommand(registerAddress.getBatWorkType().getMinValue(), 1, "readCommand");
        RegisterRequest request34 = new RegisterRequest(context, socket, readCommand34, headCommand, -1);
        request34.execute();
        Response response34 = request34.getResponse();
        if (response34 != null && response34.isResolveOk()) {
            battery_type += ByteUtils.bytesToShort(((ReadSingleRegisterResponse) response34).getValue());
        }
        Logger2.debug(TAG, "workType:" + battery_type);

        //电池地址
        String addrTwo  ="";
        ReadCommand readCommand2 = new ReadCommand(registerAddress.getBatAddr().getMinValue(), 1, "readCommand");
        RegisterRequest request4 = new RegisterRequest(context, socket, readCommand2, headCommand, -1);
        request4.execute();
        Response info = request4.getResponse();
        if (info != null && info.isResolveOk()) {
            addrTwo = String.valueOf(ByteUtils.bytesToShort(((ReadSingleRegisterResponse) info).getValue()));
        }

        //补充大电池状态
        String cNstatus ="";
        ReadCommand readCommand3 = new ReadCommand(37000, 1, "readCommand");
        RegisterRequest request3 = new RegisterRequest(context, socket, readCommand3, headCommand, -1);
        request3.execute();
        Response response3 = request3.getResponse();
        if (response3 != null && response3.isResolveOk()) {
            cNstatus = String.valueOf(ByteUtils.bytesToShort(((ReadSingleRegisterResponse) response3).getValue()));
            // The status string is cached for obtainDbCnType, which runs after the broadcast.
            this.cnType = cNstatus;
            Logger2.debug(TAG, "cnStatus =" + cNstatus);
        }


        // Each of these four reads yields "" on failure (see sendCommand), so the array slots are
        // never null.
        String chargeMaxDis = sendCommand(registerAddress.getSignal(100));
        Logger2.debug(TAG, "Maximum discharge power:" + chargeMaxDis);

        String chargeMaxChargePower = sendCommand(registerAddress.getSignal(101));
        Logger2.debug(TAG, "Maximum charging power:" + chargeMaxChargePower);

        String stopCharge = sendCommand(registerAddress.getSignal(117));
        Logger2.debug(TAG, "Charging cutoff capacity:" + stopCharge);

        String stopDischarge = sendCommand(registerAddress.getSignal(118));
        Logger2.debug(TAG, "Discharge cutoff capacity:" + stopDischarge);

        // Since the type is either "" or "LG-RESU", a single-element array means the type was
        // unknown or unread. All the reads above still happen. In the nine-element array, maximum
        // charging power comes before maximum discharge power, the reverse of the read order.
        if(cnType.length()<3){
            return new String[]{cnType};
        }else {
            return new String[]{cnType, addrTwo, chargeMaxChargePower, chargeMaxDis, stopCharge, stopDischarge, battery_type, batteryVersion, cNstatus};
        }
    }

    /**
     * 读电表
     */
    private String[] readDBType() {
        //电表类型
        String name = "";
        // Stays 0 if the type read fails, and then the logged type is 0.
        short type = 0;
        ReadCommand readCommand5 = new ReadCommand(registerAddress.getAmmeterType().getMinValue(), 1, "readCommand");
        RegisterRequest request5 = new RegisterRequest(context, socket, readCommand5, headCommand, 87);
        request5.execute();
        Response response5 = request5.getResponse();
        if (response5 != null && response5.isResolveOk()) {

            byte[] meterType = ((ReadSingleRegisterResponse) response5).getValue();
            type = ByteUtils.bytesToShort(meterType);
            // The name comes from the meter model table and may be empty or null for unknown
            // codes; the length check at the end copes with null.
            name = com.huawei.fusionhome.solarmate.utils.MeterModel.getRawNameByCode(type);


        }
        // Written even when the read fails, so it may hold "".
        dbRealType = name;
        Logger2.debug(TAG, "Meter type:" + type + ":" + name);

        //电表地址
        String meterAddr = "";
        ReadCommand readCommand6 = new ReadCommand(registerAddress.getAmmeterAddr().getMinValue(), 1, "readCommand");
        RegisterRequest request6 = new RegisterRequest(context, socket, readCommand6, headCommand, 89);
        request6.execute();
        Response response6 = request6.getResponse();
        if (response6 != null && response6.isResolveOk()) {
            byte[] data6 = response6.getReceiveMsg();
            // These reads skip the first 9 bytes of the raw reply and take a short from what
            // follows, unlike the type read above, which uses getValue().
            byte[] retData6 = Arrays.copyOfRange(data6, 9, data6.length);
            meterAddr += ByteUtils.bytesToShort(retData6);
        }
        Logger2.debug(TAG, "Meter address:" + meterAddr);

        //电表连接
        String meterLogin = "";
        ReadCommand readCommand7 = new ReadCommand(37100, 1, "readCommand");
        RegisterRequest request7 = new RegisterRequest(context, socket, readCommand7, headCommand, 171);
        request7.execute();
        Response response7 = request7.getResponse();
        if (response7 != null && response7.isResolveOk()) {
            byte[] data7 = response7.getReceiveMsg();
            byte[] retData7 = Arrays.copyOfRange(data7, 9, data7.length);
            meterLogin += ByteUtils.bytesToShort(retData7);
        }

        // Cached for obtainDbCnType; "" when the read fails.
        this.dbType = meterLogin;
        Logger2.debug(TAG, "Meter status:" + meterLogin);

        //电网结线模式状态
        String gridModeStatus = "";
        ReadCommand readCommand9 = new ReadCommand(47004, 1, "readCommand");
        RegisterRequest request9 = new RegisterRequest(context, socket, readCommand9, headCommand, 171);
        request9.execute();
        Response response9 = request9.getResponse();
        if (response9 != null && response9.isResolveOk()) {
            byte[] data9 = response9.getReceiveMsg();
            byte[] retData9 = Arrays.copyOfRange(data9, 9, data9.length);
            gridModeStatus += ByteUtils.bytesToShort(retData9);
        }

        // Register 47004 is read again by readControlMode, which decodes it the same way.
        this.dbMode = gridModeStatus;
        Logger2.debug(TAG, "Electricity meter grid connection mode:" + gridModeStatus);

        // Only a name longer than 3 characters gets address, connection and grid-mode values.
        // Otherwise the array holds just the name, which may be "" or null.
        if (name != null && name.length() > 3) {
            return new String[]{name, meterAddr, meterLogin ,gridModeStatus};
        } else {
            return new String[]{name};
        }

    }

    /**
     * 读取功率控制相关参数
     */
    private int[] readPData(){
        // Each parameter is two registers wide with divisor 1, and a failed read yields 0 in its
        // slot.
        int powFac = readRegister(30075,2,1);
        int s9k1 = readRegister(37007,2,1);
        int s9k2 = readRegister(37009,2,1);
        int enableFixP = readRegister(37046,2,1 );
        int enableFixQ = readRegister(37048,2,1);
        return new int[]{powFac,s9k1,s9k2,enableFixP,enableFixQ};
    }

    /**
     * 读取寄存器值并除以divisor，失败返回0
     */
    private int readRegister(int registerAddr, int n, int divisor){
        // A result of 0 cannot be told apart from a register that really holds 0. The divisor must
        // be nonzero or the division throws.
        ReadCommand readCommand1 = new ReadCommand(registerAddr, n, "readCommand");
        RegisterRequest request1 = new RegisterRequest(context, socket, readCommand1, headCommand, -1);
        request1.execute();
        Response response1 = request1.getResponse();
        if (response1 == null || !response1.isResolveOk()) {
        } else {
            byte[] retData = response1.getReceiveMsg();
            // Like the meter reads, this drops the 9-byte head of the raw reply before decoding an
            // int.
            byte[] retData1 = Arrays.copyOfRange(retData, 9, retData.length);
            return ByteUtils.bytesToInt(retData1) / divisor;
        }
        return 0;
    }

    private void postResult(){
        // The meter read must come before the battery read, and both must finish before
        // obtainDbCnType, which uses the fields they set.
        String[] dbResult = readDBType();
        String[] cnResult = readCNType();
        int[] pData =  readPData();
        int controlMode = readControlMode();
        Intent intent = new Intent("READ_MODEL_CONFIG_CN_DB");
        intent.putExtra(READ_CN, cnResult);
        intent.putExtra(READ_DB, dbResult);
        intent.putExtra(READ_PDATA,pData);
        intent.putExtra(READ_CONTROL_MODE,controlMode);
        // Broadcast first, then the fragments are built from the cached dbType and cnType.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // 获取数据。
        obtainDbCnType();

    }

    /**
     * Extra keys under which receivers of READ_MODEL_CONFIG_CN_DB find the result arrays and the
     * control mode.
     */
    public static final String READ_DB = "read_db";

    public static final String READ_CN = "read_cn";
    public static final String READ_PDATA = "read_pdata";
    public static final String READ_CONTROL_MODE = "READ_CONTROL_MODE";
    /**
     *  读取控制模式
     */
    private int readControlMode(){
        // -1 is returned when the read fails.
        short controlMode = -1;
        ReadCommand readCommand1 = new ReadCommand(47004, 1, "readCommand");
        RegisterRequest request1 = new RegisterRequest(context, socket, readCommand1, headCommand, 89);
        request1.execute();
        Response response1 = request1.getResponse();
        if (response1 != null && response1.isResolveOk()) {
            byte[] retData1 = response1.getReceiveMsg();
            byte[] retData11 = Arrays.copyOfRange(retData1, 9, retData1.length);
            controlMode= ByteUtils.bytesToShort(retData11);
        }
        Logger2.debug("AddModelConfig","value = "+controlMode);

        return controlMode;
    }

    /**
     * 读取失败参数丢空，在ui层同意处理。
     */
    private void postResultErr(){
        // With no extras, a receiver's getStringArrayExtra calls return null, and the UI must
        // treat that as failure.
        Intent intent = new Intent("READ_MODEL_CONFIG_CN_DB");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }


    /**
     * 创建电池和电表设置fragment，并传入读取到的状态。
     */
    private void obtainDbCnType(){
        // A fresh pair of fragments is made on every successful run; only cnType and dbType are
        // passed in.
        dbSettingsFragment = new DBSettingsFragment();
        cnSettingsFragment = new CNSettingsFragment();
        cnSettingsFragment.dbCnType(cnType);
        dbSettingsFragment.dbCnType(dbType);
    }

    /**
     * 电池类型
     */
    private String getBatteryType( int type){
        String typeName ="";
        // Only code 1 has a name; 0 and all other codes give "".
        switch(type){
            case 0:
                break;
            case 1:
                typeName ="LG-RESU";
                break;
            default:
                break;

        }
        return typeName;
    }
}

/*
 * Reads four grid settings from the device one register at a time and writes each value, or a
 * failure, to the read/write log. The grid code is read first and gates the rest: if it fails, the
 * other three reads are not attempted. A failed voltage, frequency or input-type read is logged
 * and the next read still runs. startAsync runs this on the shared info-request handler and turns
 * any exception into an err_ broadcast.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;

public class PowerArgsSettingTask {
    private double longitude = -1;
    // 纬度
    private double latitude = -1;
    // 逆变器时间
    private int deviceTime = -1;
    // 反孤岛保护
    private int protect = -1;
    // 输入方式
    private int inputType = -1;
    private int powerVoltage = -1;
    // 频率
    private int powerFrequency = -1;
    // 时区
    private int timeZone = -1;
    // 夏令时
    private int summerTime = -1;
    private int reserved = -1;
    private Context context;
    private TcpHeadCommand connection;
    private Socket socket;
    /**
     * Fetched once when the task is built; each read uses a signal's minimum value as its register
     * address.
     */
    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    public PowerArgsSettingTask(Context ctx, TcpHeadCommand conn, Socket sock) {
        context = ctx;
        connection = conn;
        socket = sock;
    }

    private void readPowerArgs() {
        /**
         * 电网标准码
         */
        ReadCommand command1 = new ReadCommand(registerAddress.getGridCode().getMinValue(), 1,
                "readCommand");
        RegisterRequest request1 = new RegisterRequest(this.context, this.socket, command1,
                this.connection, 85);
        request1.execute();
        Response response1 = request1.getResponse();
        if (response1 != null && response1.isResolveOk()) {
            // The response is cast to ReadSingleRegisterResponse; if it is another type, the
            // ClassCastException reaches startAsync's catch.
            Logger2.debug("PowerArgsSetting", "ModbusUtil.regToUnsignedShort(((ReadSingleRegisterResponse) response).getValue()) :" + ByteUtils.bytesToUnsignedShort(((ReadSingleRegisterResponse) response1).getValue()));
            // The grid code is decoded as an unsigned short and looked up by id in the app
            // database so its name can be logged; a lookup that returns null makes getName throw,
            // which also ends in the err_ broadcast.
            SolarUtils.logReadWrite("PowerArgsSetting", true, "电网标准码", AppDatabaseImpl.getInstance().queryWorldById(ByteUtils.bytesToUnsignedShort(((ReadSingleRegisterResponse) response1).getValue())).getName(),true);
        } else {
            SolarUtils.logReadWrite("PowerArgsSetting", true, "电网标准码", "", false);
            // Returning here is what skips the remaining three reads.
            return;
        }

        /**
         * 电压
         */
        ReadCommand command2 = new ReadCommand(registerAddress.getvLevel().getMinValue(), 1,
                "readCommand");
        RegisterRequest request2 = new RegisterRequest(this.context, this.socket, command2,
                this.connection, 25);
        request2.execute();
        Response response2 = request2.getResponse();
        if (response2 != null && response2.isResolveOk()) {
            // Voltage and frequency are decoded as signed shorts, so a register above 32767 is
            // logged as negative; for example, bytes FF FF give -1.
            SolarUtils.logReadWrite("PowerArgsSetting", true, "电压", String.valueOf(ByteUtils.bytesToShort(((ReadSingleRegisterResponse) response2).getValue())), true);
        } else {
            SolarUtils.logReadWrite("PowerArgsSetting",  true, "电压", "", false);
        }

        /**
         * 频率
         */
        ReadCommand command3 = new ReadCommand(registerAddress.getFrequencyLevel().getMinValue(), 1,
                "readCommand");
        RegisterRequest request3 = new RegisterRequest(this.context, this.socket, command3,
                this.connection, 27);
        request3.execute();
        Response response3 = request3.getResponse();
        if (response3 != null && response3.isResolveOk()) {
            SolarUtils.logReadWrite("PowerArgsSetting", true, "频率", String.valueOf(ByteUtils.bytesToShort(((ReadSingleRegisterResponse) response3).getValue())), true);
        } else {
            SolarUtils.logReadWrite("PowerArgsSetting", true, "频率", "", false);
        }

        /**
         * 输入方式
         */
        ReadCommand command4 = new ReadCommand(registerAddress.getOutputMode().getMinValue(), 1,
                "readCommand");
        RegisterRequest request4 = new RegisterRequest(this.context, this.socket, command4,
                this.connection, 29);
        request4.execute();
        Response response4 = request4.getResponse();
        if (response4 != null && response4.isResolveOk()) {
            // Input type is decoded as unsigned, unlike voltage and frequency.
            SolarUtils.logReadWrite("PowerArgsSetting", true, "输入方式", String.valueOf(ByteUtils.bytesToUnsignedShort(((ReadSingleRegisterResponse) response4).getValue())), true);
        } else {
            SolarUtils.logReadWrite("PowerArgsSetting", true, "输入方式", "", false);
        }
    }

    /**
     * Returns immediately; the reads run later on the handler, one after another.
     */
    public void startAsync() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                // Any exception stops the remaining reads, and only the err_ intent is broadcast.
                try {
                    readPowerArgs();
                } catch (Exception e) {
                    Intent intent = new Intent("err_");
                    Logger2.debug("PowerArgsSetting", "send err :" + intent);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "PowerArgsSetting" + "{" + "powerV=" + powerVoltage + ", powerHz="
                + powerFrequency + ", inputType=" + inputType + ", deviceTime=" + deviceTime + ", protect="
                + protect + ", timeZone=" + timeZone + ", summerTime=" + summerTime + ", longitude="
                + longitude + ", latitude=" + latitude + "}";
    }
}

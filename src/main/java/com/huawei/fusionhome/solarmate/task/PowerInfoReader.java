/*
 * Sends a start command, then reads four power values over one socket and logs each one. submit
 * posts readPowerInfo to the InfoRequestManager handler. That method runs the start request first,
 * then reads signal 54, the value-power point, the daily yield and the total yield in that order,
 * all on the shared socket and channel. Each read is checked on its own, and a failure only marks
 * that read as failed in the log. Nothing is returned or broadcast; results go only to the logs
 * and CrashHandler.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.util.Log;

import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.protocol.command.FileUploadStartCommand;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command2.SingleValueData;
import com.huawei.fusionhome.solarmate.filetransfer.FileUploadStartRequest;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;

public class PowerInfoReader {
    private Context context;
    private TcpHeadCommand channel;
    private Socket socket;
    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    public PowerInfoReader(Context context, TcpHeadCommand channel, Socket socket) {
        this.context = context;
        this.channel = channel;
        this.socket = socket;
    }

    public void readPowerInfo() {
        // The start command is built from SingleValueData(17, 4, 0) together with code 0xA1 below.
        SingleValueData valueData = new SingleValueData(17, 4, 0);
        FileUploadStartCommand starCMD =
                new FileUploadStartCommand("FileUploadStartCommand", 0xA1, valueData);
        FileUploadStartRequest startReq =
                new FileUploadStartRequest(context, socket, starCMD, channel, (byte) 0xF6);

        // Runs before every read. Its response is never checked, so the reads go ahead whatever it
        // returns.
        startReq.execute();

        SignalPoint point = registerAddress.getSignal(54);
        // Set only on a successful read, and used only for the division that follows it.
        int valpower = 0;
        Log.i("ReadPowerInfo", "registerAddress.getValPower()." + "读额定功率( :" + point.getMinValue());
        ReadCommand valCommand = new ReadCommand(point.getMinValue(),
                point.getMaxValue(), "readCommand");
        RegisterRequest valRegisterRequest = new RegisterRequest(context,
                socket, valCommand, channel, (byte) 0x67);
        valRegisterRequest.execute();
        ReadSingleRegisterResponse valResponse = (ReadSingleRegisterResponse) valRegisterRequest.getResponse();
        // Signal 54 takes its divisor from the point's own type field, so raw 5000 with type 1000
        // logs 5.0. The division is in float, so a type of 0 gives Infinity instead of throwing.
        // The log label is the point's own name.
        if (valResponse != null && valResponse.isResolveOk()) {
            int unit = RegisterAddress.getInstance()
                    .getSignal(54)
                    .getType();
            valpower = ByteUtils.toInt(valResponse.getValue());
            float f = (float) valpower / unit;

            SolarUtils.logReadWrite("ReadPowerInfo", true, point.getName(),
                    String.valueOf(f), true);
        } else {
            SolarUtils.logReadWrite("ReadPowerInfo", true, point.getName(), null, false);
        }

        Log.i("ReadPowerInfo", "registerAddress.getValPower().getRegisterAddr( :" + registerAddress.getValPower().getMinValue());
        ReadCommand command = new ReadCommand(registerAddress.getValPower().getMinValue(),
                registerAddress.getValPower().getMaxValue(), "readCommand");

        RegisterRequest request = new RegisterRequest(context, socket,
                command, channel, (byte) 0x51);

        request.execute();
        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();


        // Same scaling as signal 54, but the divisor comes from getValPower's type, and the value
        // is logged under the active power label.
        if (response != null && response.isResolveOk()) {
            int unit = RegisterAddress.getInstance()
                    .getValPower()
                    .getType();
            int power = ByteUtils.toInt(response.getValue());
            float f = (float) power / unit;

            SolarUtils.logReadWrite("ReadPowerInfo", true, "有功功率",
                    String.valueOf(f), true);

        } else {
            SolarUtils.logReadWrite("ReadPowerInfo", true, "有功功率", null, false);
        }



        ReadCommand dayPower = new ReadCommand(
                registerAddress.getDayPower().getMinValue(),
                registerAddress.getDayPower().getMaxValue(), "readCommand");
        RegisterRequest dayPowerRequest = new RegisterRequest(context, socket,
                dayPower, channel, (byte) 0x52);
        dayPowerRequest.execute();
        ReadSingleRegisterResponse dayResponse = (ReadSingleRegisterResponse) dayPowerRequest.getResponse();
        // The daily and total yields both use formatScaled with a factor of 100 instead of a
        // type-based divisor.
        if (dayResponse != null && dayResponse.isResolveOk()) {

            SolarUtils.logReadWrite("ReadPowerInfo", true, "日发电量",
                    SolarUtils.formatScaled(                                                                                ByteUtils.toInt(dayResponse.getValue())
                            , 100), true);
        } else {
            SolarUtils.logReadWrite("ReadPowerInfo", true, "日发电量", null, false);
        }

        ReadCommand allPowerGen = new ReadCommand(
                registerAddress.getAllPowerGen().getMinValue(),
                registerAddress.getAllPowerGen().getMaxValue(), "readCommand");
        RegisterRequest allPowerReqeuest = new RegisterRequest(context, socket,
                allPowerGen, channel, (byte) 0x53);
        allPowerReqeuest.execute();


        ReadSingleRegisterResponse allPowerResponse = (ReadSingleRegisterResponse) allPowerReqeuest.getResponse();
        if (allPowerResponse != null && allPowerResponse.isResolveOk()) {

            SolarUtils.logReadWrite("ReadPowerInfo", true, "总发电量",
                    SolarUtils.formatScaled(                                                                                ByteUtils.toInt(allPowerResponse.getValue())
                            , 100), true);
        } else {
            SolarUtils.logReadWrite("ReadPowerInfo", true, "总发电量", null, false);
        }
        // The total-yield address range is written to both the platform log and
        // CrashHandler.writeData after the read, whether or not the read succeeded.
        Log.i("ReadPowerInfo", "读取总发电量:" + registerAddress.getAllPowerGen().getMinValue() + ":" + registerAddress.getAllPowerGen().getMaxValue());
        CrashHandler.writeData("读取总发电量:" + registerAddress.getAllPowerGen().getMinValue() + ":" + registerAddress.getAllPowerGen().getMaxValue());
    }

    /**
     * Returns at once; the whole sequence runs later on the handler.
     */
    public void submit() {
        InfoRequestManager.getInfoRequestManagerInstance()
                .getInfoRequestHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        readPowerInfo();
                    }
                });
    }
}

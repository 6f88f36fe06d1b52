/*
 * Reads three energy values over one socket and only logs them; nothing is broadcast or returned.
 * submit posts readPowerValues to the InfoRequestManager handler, which issues the reads one after
 * another on the shared socket and channel. A failed read is logged as failed and does not stop
 * the next read.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;

public class OnlyPowerInfoReader {
    private Context context;
    private TcpHeadCommand channel;
    private Socket socket;
    /**
     * Source of the signal points. Each point's min value is passed as the register address and
     * its max value as the register count.
     */
    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    public OnlyPowerInfoReader(Context context,
                               TcpHeadCommand channel,
                               Socket socket) {
        this.context = context;
        this.channel = channel;
        this.socket = socket;
    }

    public void readPowerValues() {
        // Signal 90 is the value logged under the current-hour yield label.
        SignalPoint energy = registerAddress.getSignal(90);
        ReadCommand energyCommand = new ReadCommand(energy.getMinValue(),
                energy.getMaxValue(), "readCommand");
        RegisterRequest energyRequest = new RegisterRequest(context, socket,
                energyCommand, channel, (byte) 0x7C);
        energyRequest.execute();
        ReadSingleRegisterResponse energyResponse = (ReadSingleRegisterResponse) energyRequest.getResponse();
        if (energyResponse != null && energyResponse.isResolveOk()) {
            // The raw integer is divided by 100 in float arithmetic, so 12345 becomes 123.45.
            float f = ByteUtils.toInt(energyResponse.getValue())
                    / 100.0f;
            SolarUtils.logReadWrite("ReadOnlyPowerInfo", true, "当前小时发电量",
                    String.valueOf(f), true);
        } else {
            SolarUtils.logReadWrite("ReadOnlyPowerInfo", true, "当前小时发电量", null, false);
        }
        ReadCommand dayPower = new ReadCommand(
                registerAddress.getDayPower().getMinValue(),
                registerAddress.getDayPower().getMaxValue(), "readCommand");
        RegisterRequest dayPowerRequest = new RegisterRequest(context, socket,
                dayPower, channel, (byte) 0x52);
        dayPowerRequest.execute();
        ReadSingleRegisterResponse dayPowerResponse = (ReadSingleRegisterResponse) dayPowerRequest.getResponse();
        // This value is logged through formatScaled with a factor of 100 rather than a float
        // division, so its text format is whatever that helper produces.
        if (dayPowerResponse != null && dayPowerResponse.isResolveOk()) {
            SolarUtils.logReadWrite("ReadOnlyPowerInfo", true, "日发电量",
                    SolarUtils.formatScaled(                            ByteUtils.toInt(dayPowerResponse.getValue())
                            , 100), true);
        } else {
            SolarUtils.logReadWrite("ReadOnlyPowerInfo", true, "日发电量", null, false);
        }
        ReadCommand allPowerGen = new ReadCommand(
                registerAddress.getAllPowerGen().getMinValue(),
                registerAddress.getAllPowerGen().getMaxValue(), "readCommand");
        RegisterRequest readRequest = new RegisterRequest(context, socket,
                allPowerGen, channel, (byte) 0x53);
        readRequest.execute();
        ReadSingleRegisterResponse allPowerResponse = (ReadSingleRegisterResponse) readRequest.getResponse();
        // Uses the same decoding as the daily value. On failure, the value passed to the log is
        // null and the success flag is false.
        if (allPowerResponse != null && allPowerResponse.isResolveOk()) {
            SolarUtils.logReadWrite("ReadOnlyPowerInfo", true, "总发电量",
                    SolarUtils.formatScaled(
                            ByteUtils.toInt(allPowerResponse.getValue()), 100), true);
        } else {
        	SolarUtils.logReadWrite("ReadOnlyPowerInfo", true, "总发电量", null, false);
        }
    }

    /**
     * The reads start when the handler runs the posted task, not during this call.
     */
    public void submit() {
        InfoRequestManager.getInfoRequestManagerInstance()
                .getInfoRequestHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        readPowerValues();
                    }
                });
    }
}

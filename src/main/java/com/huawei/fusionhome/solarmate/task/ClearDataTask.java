/*
 * Sends two clear commands to the device on the shared request handler and broadcasts their
 * outcome. startClearData posts clearData, which writes 0 to the register taken from the min value
 * of the clear-history entry, then to the one from the clear-warning entry. Each outcome is
 * logged, and a three-element boolean array is broadcast at the end. The second write is attempted
 * even when the first fails.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;

/*
* 清除数据
*
*/
public class ClearDataTask {
    private Context context;

    private Socket socket;

    private TcpHeadCommand headCommand;

    /**
     * Slot 0 is set to true at the start of every run, slot 1 holds the history write's outcome
     * and slot 2 the alarm write's. The same array instance is rewritten on each run.
     */
    private boolean[] writeResults = new boolean[3];

    RegisterAddress registerAddress = RegisterAddress.getInstance();

    public ClearDataTask(Context context, TcpHeadCommand headCommand, Socket socket) {
        this.context = context;
        this.headCommand = headCommand;
        this.socket = socket;
    }

    public void clearData() {
        // 默认清除成功
        writeResults[0] = true;

        // 清除历史发电量
        WriteCommand hisEnergyCommand = new WriteCommand(registerAddress.getClearHistoryWarn().getMinValue(), 0, "writeCommand");
        RegisterRequest hisEnergyRequest = new RegisterRequest(context, socket, hisEnergyCommand, headCommand, 0x3E);
        hisEnergyRequest.execute();
        Response hisEnergyResponse = hisEnergyRequest.getResponse();

        // A missing response and one that did not resolve both count as failure.
        if (hisEnergyResponse != null && hisEnergyResponse.isResolveOk()) {
            writeResults[1] = true;
        } else {
            Logger2.error("ClearData", "write history power CMD error");
            writeResults[1] = false;
        }

        SolarUtils.logReadWrite("ClearData", false, "\u6e05\u9664\u5386\u53f2\u53d1\u7535\u91cf", "0", writeResults[1]);

        // 清除告警数据
        WriteCommand alarmCommand = new WriteCommand(registerAddress.getClearWarn().getMinValue(), 0, "writeCommand");
        RegisterRequest alarmRequest = new RegisterRequest(context, socket, alarmCommand, headCommand, 0x3F);
        alarmRequest.execute();
        Response alarmResponse = alarmRequest.getResponse();

        // Same rule as the history write: null or unresolved means false.
        if (alarmResponse != null && alarmResponse.isResolveOk()) {
            writeResults[2] = true;
        } else {
            Logger2.error("ClearData", "write alarm record CMD error");
            writeResults[2] = false;
        }

        SolarUtils.logReadWrite("ClearData", false, "\u6e05\u9664\u544a\u8b66\u8bb0\u5f55", "0", writeResults[2]);

        // 发送广播返回操作结果
        Intent clearDataResonse = new Intent("clear_data_response");
        // Receivers read the outcome from this array. For example, {true, true, false} means the
        // history clear succeeded and the alarm clear did not.
        clearDataResonse.putExtra("clear_data_result", writeResults);
        LocalBroadcastManager.getInstance(context).sendBroadcast(clearDataResonse);
    }

    /**
     * Returns at once, because clearData runs later on the handler thread, so callers learn the
     * result only through the "clear_data_response" broadcast.
     */
    public void startClearData() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                clearData();
            }
        });
    }
}

/*
 * Reads three configuration registers in a chain: a storage work mode, then a meter type, then a
 * meter address. start queues readDbInfo on the info-request handler. Each read runs only if the
 * previous one resolved, so the first failure ends the chain with a failure log for that step. The
 * results are only logged, never stored or broadcast.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.os.Handler;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;

public class DbInfoReader {

    private Context context;

    private TcpHeadCommand transport;
    private Socket socket;

    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    public DbInfoReader(Context context, TcpHeadCommand transport, Socket socket) {
        this.context = context;
        this.transport = transport;
        this.socket = socket;
    }

    @SuppressWarnings("rawtypes")
    private void readDbInfo() {
        ReadCommand command = new ReadCommand(
                registerAddress.getBatWorkType().getMinValue(),
                1,
                "readCommand");

        // Uses the same work-mode point and request code 91 as the third read in CnInfoReader.
        RegisterRequest request = new RegisterRequest(context, socket, command, transport, 91);
        request.execute();

        Response result = request.getResponse();
        if (result != null && result.isResolveOk()) {
            ReadSingleRegisterResponse singleRegisterResponse = (ReadSingleRegisterResponse) result;
            SolarUtils.logReadWrite("ReadDBInfo", true,
                    "储能工作模式", String.valueOf(ByteUtils.bytesToShort(singleRegisterResponse.getValue())), true);

            command = new ReadCommand(
                    registerAddress.getAmmeterType().getMinValue(),
                    1,
                    "readCommand");

            request = new RegisterRequest(context, socket, command, transport, 87);
            request.execute();

            result = request.getResponse();

            // The meter address is read only when both the work-mode and meter-type reads
            // resolved.
            if (result != null && result.isResolveOk()) {
                singleRegisterResponse = (ReadSingleRegisterResponse) result;
                SolarUtils.logReadWrite("ReadDBInfo", true,
                        "电表类型", String.valueOf(ByteUtils.bytesToShort(singleRegisterResponse.getValue())), true);

                command = new ReadCommand(
                        registerAddress.getAmmeterAddr().getMinValue(),
                        1,
                        "readCommand");

                request = new RegisterRequest(context, socket, command, transport, 89);
                request.execute();

                result = request.getResponse();

                if (result != null && result.isResolveOk()) {
                    singleRegisterResponse = (ReadSingleRegisterResponse) result;
                    SolarUtils.logReadWrite("ReadDBInfo", true,
                            "电表地址", String.valueOf(ByteUtils.bytesToShort(singleRegisterResponse.getValue())), true);
                } else {
                    // Failure logs in this file pass null as the value, unlike the empty string
                    // used by CnInfoReader.
                    SolarUtils.logReadWrite("ReadDBInfo", true, "电表地址", null, false);
                }
            } else {
                SolarUtils.logReadWrite("ReadDBInfo", true, "电表类型", null, false);
            }

        } else {
            SolarUtils.logReadWrite("ReadDBInfo", true, "储能工作模式", null, false);
        }
    }

    /**
     * The reads run later on the handler thread, so start returns before any register has been
     * read.
     */
    public void start() {
        InfoRequestManager infoRequestManager = InfoRequestManager.getInfoRequestManagerInstance();
        Handler infoRequestHandler = infoRequestManager.getInfoRequestHandler();

        infoRequestHandler.post(new Runnable() {

            @Override
            public void run() {
                readDbInfo();
            }
        });
    }
}

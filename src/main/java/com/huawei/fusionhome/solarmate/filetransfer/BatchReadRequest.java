/*
 * Sends seven fixed read commands to the device over the shared socket, one after another. Each
 * read is wrapped in its own RegisterRequest with its own request type and is executed before the
 * next is built, so the exchanges never overlap on the stream. This class keeps no results of its
 * own and ignores what each execute produces.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import android.content.Context;

import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;

import java.net.Socket;

public class BatchReadRequest extends Request {
    Socket readSocket;

    public BatchReadRequest(Context context, Socket socket,
                            TcpHeadCommand requestContext, int requestType) {
        super(context, socket, requestContext, requestType);
        readSocket = socket;
    }

    @Override
    public void execute() {
        // The order is fixed. A failing read does not stop the ones after it, because nothing here
        // checks each outcome.
        new RegisterRequest(context, socket,
                new ReadCommand(37019, 2, "readCommand"),
                requestContext, 148)
                .execute();
        new RegisterRequest(context, socket,
                new ReadCommand(42000, 1, "readCommand"),
                requestContext, 147).execute();
        new RegisterRequest(context, socket,
                new ReadCommand(45008, 2, "readCommand"),
                requestContext, 145).execute();
        new RegisterRequest(context, socket,
                new ReadCommand(43067, 30, "readCommand"),
                requestContext, 167).execute();
        new RegisterRequest(context, socket,
                new ReadCommand(43097, 1, "readCommand"),
                requestContext, 168).execute();
        new RegisterRequest(context, socket,
                new ReadCommand(30050, 15, "readCommand"),
                requestContext, 141).execute();
        new RegisterRequest(context, socket,
                new ReadCommand(32089, 1, "readCommand"),
                requestContext, 19).execute();
    }
}

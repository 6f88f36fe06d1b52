/*
 * Reads identity data from a device over an already-open socket, stores it in shared preferences,
 * and then sends a local broadcast with action "104". start queues readAboutInfo on the
 * info-request handler. readAboutInfo first calls readAsciiResponse for a text name, then reads
 * the four signal points listed in signalCodes, then one frequency register, and finally writes
 * everything to preferences. Each request is a ReadCommand wrapped in a RegisterRequest on the
 * shared socket and transport, and its response is read right after execute returns.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.InverterType;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AboutInfoReader {

    private Context context;

    private TcpHeadCommand transport;
    private Socket socket;

    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    /**
     * Order matters here. The first code's point is decoded as a numeric type code and looked up
     * in the database, and the next three results are saved as about_sn, about_pn and about_ware,
     * in that order.
     */
    int[] signalCodes = {55, 56, 57, 58};

    public AboutInfoReader(Context context, TcpHeadCommand transport, Socket socket) {
        this.context = context;
        this.transport = transport;
        this.socket = socket;
    }

    /**
     * Reads 15 registers starting at 30000 and decodes the received message from byte offset 9 to
     * its end as trimmed ASCII. It returns null when there is no response or it did not resolve.
     * It also returns null when decoding throws, for example on a message shorter than 9 bytes,
     * because the empty catch swallows the error.
     */
    private String readAsciiResponse() {
        String dspVersion = null;
        ReadCommand command = new ReadCommand(30000, 15, "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, command, transport, -1);
        request.execute();

        @SuppressWarnings("rawtypes")
        Response response = request.getResponse();
        if (response != null && response.isResolveOk()) {
            byte[] res = response.getReceiveMsg();
            try {
                dspVersion = new String(Arrays.copyOfRange(res, 9, res.length), "ascii").trim();
            } catch (Exception e) {
            }
        }
        return dspVersion;
    }

    private void readAboutInfo() {
        // Each pass of the loop below appends exactly one entry on either branch. So entry
        // resultCode is the one just added, and indexes 0 to 3 line up with the order of
        // signalCodes.
        List<String> aboutInfo = new ArrayList<String>(4);

        String dspVersion = readAsciiResponse();
        // Stays -1 when the first point's read fails, and that -1 is still stored as
        // about_invType_code.
        short about_code = -1;
        // resultCode starts at 0, so the first point goes through the inverter type lookup below
        int modifiedFactor = 0;
        int resultCode = 0;
        for (SignalPoint point : registerAddress.getSignalArray(signalCodes)) {
            // The point's min value goes in as the start register and its max value as the count,
            // the same way broadcastSignal in CnInfoReader names it count.
            ReadCommand command = new ReadCommand(
                    point.getMinValue(),
                    point.getMaxValue(),
                    "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, command, transport, -53);
            request.execute();

            ReadSingleRegisterResponse result = (ReadSingleRegisterResponse) request.getResponse();
            if (result != null) {
                Logger2.debug("ReadAboutInfo",
                        " read resiger :" + ByteUtils.bytesToHexString(result.getReceiveMsg())
                                + ":" + point.getMaxValue());
            }

            if (result != null && result.isResolveOk()) {
                ReadSingleRegisterResponse singleRegisterResponse = result;
                String about_info;
                if (resultCode == modifiedFactor) {
                    // The first register is taken as a signed short and used as a key into the
                    // local database. When no row matches, an empty string keeps the list aligned.
                    about_code = ByteUtils.bytesToShort(singleRegisterResponse.getValue());
                    InverterType inverterTypeValue = AppDatabaseImpl.getInstance()
                            .queryStationById(about_code);
                    if (inverterTypeValue == null) {
                        aboutInfo.add("");
                    } else {
                        about_info = inverterTypeValue.getType();
                        aboutInfo.add(about_info);
                    }
                } else {
                    // Later points are text, decoded with the platform default charset and
                    // trimmed.
                    about_info = new String(singleRegisterResponse.getValue(),
                            Charset.defaultCharset()).trim();
                    aboutInfo.add(about_info);
                }
                SolarUtils.logReadWrite("ReadAboutInfo", true, point.getName(), aboutInfo.get(resultCode), true);
                resultCode++;
            } else {
                // A failed or unresolved read still adds an empty entry, so the get(1) to get(3)
                // calls below see the same positions.
                aboutInfo.add("");
                SolarUtils.logReadWrite("ReadAboutInfo", true, point.getName(), aboutInfo.get(resultCode), false);
                resultCode++;
            }
        }

        // Stays 0 if the read fails or throws. The bytes are read as unsigned, so a raw 0xFFFF
        // becomes 65535 rather than -1.
        int about_hz = 0;
        try {
            ReadCommand command = new ReadCommand(42003, 1, "readCommand");

            RegisterRequest request = new RegisterRequest(context, socket, command, transport, -53);
            request.execute();

            ReadSingleRegisterResponse result = (ReadSingleRegisterResponse) request.getResponse();

            if (result != null && result.isResolveOk()) {
                ReadSingleRegisterResponse signalValue = result;
                about_hz = ByteUtils.bytesToUnsignedShort(signalValue.getValue());
            }
        } catch (Exception e) {
            Logger2.error("ReadAboutInfo", "err in hz:", e);
        }

        try {

            Logger2.debug("ReadAboutInfo", "about_code:" + about_code);
            Logger2.debug("ReadAboutInfo", "about_hz :" + about_hz);

            Logger2.debug("ReadAboutInfo", "readAbout Info :" + aboutInfo);
            Logger2.debug("ReadAboutInfo", "readAbout name :" + dspVersion);

            // If the signal array held fewer than four points, one of these get calls throws, the
            // catch below logs it, and the remaining keys are left unwritten.
            PreferencesUtils.getInstance().putString2("about_invType", aboutInfo.get(0));
            PreferencesUtils.getInstance().putString2("about_invType_name", dspVersion);
            PreferencesUtils.getInstance().putInt2("about_hz", about_hz);
            PreferencesUtils.getInstance().putInt2("about_invType_code", about_code);

            PreferencesUtils.getInstance().putString2("about_sn", aboutInfo.get(1));
            PreferencesUtils.getInstance().putString2("about_pn", aboutInfo.get(2));
            PreferencesUtils.getInstance().putString2("about_ware", aboutInfo.get(3));

            Logger2.debug("ReadAboutInfo", "about_pn：" + aboutInfo.get(2));

        } catch (Exception e) {
            Logger2.error("ReadAboutInfo", "createReadCmd", e);
        }
        // This is sent after the preference writes whether or not any read succeeded, so receiving
        // it does not mean the reads worked; the stored values are already in place by then.
        Intent intent = new Intent("104");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs the reads on the handler from InfoRequestManager, not on the caller's thread. A Handler
     * runs its posted runnables one at a time on its looper, so reads queued there do not overlap.
     */
    public void start() {
        InfoRequestManager infoRequestManager = InfoRequestManager.getInfoRequestManagerInstance();
        Handler infoRequestHandler = infoRequestManager.getInfoRequestHandler();

        infoRequestHandler.post(new Runnable() {

            @Override
            public void run() {
                readAboutInfo();
            }
        });
    }
}

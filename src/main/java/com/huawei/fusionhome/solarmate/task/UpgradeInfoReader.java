/*
 * Reads version and upgrade-related registers from a device over an existing socket and publishes
 * them, all on the shared info-request handler thread. Unless the access type is 2 or 3,
 * readVersions first gathers a register count, DCDC and BMP version strings, an optimizer version
 * from a file-upload exchange and a PLC version, and broadcasts them under action "104". A failure
 * there sends an "NA" broadcast and ends the run. Otherwise it then reads and logs an MCU version
 * and stores the delay-upgrade flag in preferences. Every request is sent and answered in sequence
 * on the same socket and header command.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileParser;
import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.FileUploadStartCommand;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.FileUploadRequest2;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Arrays;

public class UpgradeInfoReader {

    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    private Context context;
    private TcpHeadCommand headCommand;
    private Socket socket;

    public UpgradeInfoReader(Context context, TcpHeadCommand headCommand, Socket socket) {
        this.context = context;
        this.headCommand = headCommand;
        this.socket = socket;
    }

    /**
     * Reads one register at 30070 and puts its integer value in the intent, then runs the
     * DCDC/BMP, optimizer and PLC reads in that order, all as string extras of one intent. If the
     * first read returns no response, getReceiveMsg throws here, and readVersions turns that into
     * the NA broadcast.
     */
    private void broadcastUpgradeInfo() {
        ReadCommand readCommand = new ReadCommand(30070, 1, "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, readCommand, headCommand, -53);
        request.execute();
        byte[] byteValue = request.getResponse().getReceiveMsg();
        // The first nine bytes of the received message are skipped and the rest is read as an int.
        int pvCount = ByteUtils.bytesToInt(Arrays.copyOfRange(byteValue, 9, byteValue.length));

        Intent intent = new Intent(String.valueOf(104));
        intent.putExtra("ReadUpgradeInfo", pvCount + "");
        String[] dcdcBmpVersion = readDcdcBmpVersions();
        intent.putExtra("ReadUpgradeInfo0", dcdcBmpVersion[0]);
        intent.putExtra("ReadUpgradeInfo1", dcdcBmpVersion[1]);
        // ReadUpgradeInfo2 can be an empty string, null, "VersionCodeUnLike" or a version code,
        // depending on the path taken in readOptimizerVersion.
        intent.putExtra("ReadUpgradeInfo2", readOptimizerVersion());
        intent.putExtra("ReadUpgradeInfo3", readPlcVersion());

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //读取PLC模块版本号
    private String readPlcVersion() {
        // Reads 15 registers and decodes the bytes after the first nine as ASCII. trim also strips
        // trailing NUL padding, because it removes every character up to and including the space.
        // A missing response gives an empty string.
        ReadCommand readCommand = new ReadCommand(31115, 15, "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, readCommand, headCommand, -53);
        request.execute();
        if (request.getResponse() == null) {
            return "";
        }
        byte[] byteValue = request.getResponse().getReceiveMsg();
        String dcdcVersion;
        try {
            dcdcVersion = new String(Arrays.copyOfRange(byteValue, 9, byteValue.length), "ASCII").trim();
        } catch (UnsupportedEncodingException e) {
            dcdcVersion = "";
            Logger2.error("ReadUpgradeInfo", "Failed to get plc version:", e);
        }

        return dcdcVersion;
    }

    //读取优化器版本号
    private String readOptimizerVersion() {
        // -1 marks that the count register at 37201 could not be read, which makes the method
        // return an empty string. A count of zero still goes on to the file exchange.
        int contrNum = -1;
        ReadCommand readCommand = new ReadCommand(37201, 1, "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, readCommand, headCommand, -53);
        request.execute();
        if (request.getResponse() != null && request.getResponse().isResolveOk()) {
            byte[] byteValue = request.getResponse().getReceiveMsg();
            Logger2.debug("ReadUpgradeInfo", "Failed to get plc version:" + Arrays.toString(byteValue));
            contrNum = ByteUtils.bytesToInt(Arrays.copyOfRange(byteValue, 9, byteValue.length));
        }

        String dcdcVersion;

        if (contrNum < 0) {
            dcdcVersion = "";
            return dcdcVersion;
        } else {
            try {
                SolarApplication.getInstance().setStop(false);
                Logger2.debug("ReadUpgradeInfo", "ReadOptimizerVersion");
                // The optimizer version comes from a file fetched with a file-upload start command
                // built with 0x45, whose data OptimizerFileParser turns into PLC items.
                FileUploadStartCommand fileUploadStartCommand = new FileUploadStartCommand("FileUploadStartCommand", 0x45, null);
                FileUploadRequest2 fileUploadRequest2 = new FileUploadRequest2(context, socket, fileUploadStartCommand, headCommand, -0x01);
                fileUploadRequest2.execute();

                if (fileUploadRequest2.response != null && fileUploadRequest2.response.isResolveOk()) {
                    byte[] data = fileUploadRequest2.response.getData();
                    OptimizerFileData da = OptimizerFileParser.wrapData(data);
                    dcdcVersion = "";
                    // The first item's version code becomes the reference, and any item that
                    // differs ends the method with "VersionCodeUnLike". For codes A, A, B the
                    // third item returns that marker, while A, A, A returns A.
                    if (da.mItems != null && da.mItems.size() != 0) {
                        for (OptimizerFileData.PLCItem item : da.mItems) {
                            if (TextUtils.isEmpty(dcdcVersion)) {
                                dcdcVersion = item.mVersionCode;
                            }
                            if (!dcdcVersion.equals(item.mVersionCode)) {
                                return "VersionCodeUnLike";
                            }
                        }

                        Logger2.debug("ReadUpgradeInfo", "da.mItems :" + da.mItems.get(0).mVersionCode);
                        return da.mItems.get(0).mVersionCode;

                    }
                }

            } catch (Exception e) {
                Logger2.warn("ReadUpgradeInfo", " msg = " + e.getMessage(), e);
            }

        }

        // Reached when the exchange fails, its response does not resolve, the parsed list is empty
        // or an exception is caught. In those cases callers see null rather than the empty string
        // used for an unreadable count.
        return null;
    }

    //DCDC Version 37026-37035;BMP Version 37036-37045
    private String[] readDcdcBmpVersions() {
        // The two reads are independent. Each result starts as an empty string and stays empty if
        // its response is missing, unresolved or fails to decode, so one version can be present
        // while the other is empty.
        ReadCommand readCommand = new ReadCommand(37026, 10, "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, readCommand, headCommand, -53);
        request.execute();

        String dcdcVersion = "";
        try {
            if (request.getResponse() != null && request.getResponse().isResolveOk()) {
                byte[] bmpBytes = request.getResponse().getReceiveMsg();
                byte[] value = Arrays.copyOfRange(bmpBytes, 9, bmpBytes.length);
                dcdcVersion = new String(value, "ASCII").trim();
            }

        } catch (Exception e) {
            Logger2.warn("ReadUpgradeInfo", " msg = " + e.getMessage(), e);
        }

        ReadCommand readBmpVersionCommand = new ReadCommand(37036, 10, "readCommand");
        RegisterRequest bmpRequest = new RegisterRequest(context, socket, readBmpVersionCommand, headCommand, -53);
        bmpRequest.execute();

        String bmpVersion = "";

        try {
            if (bmpRequest.getResponse() != null && bmpRequest.getResponse().isResolveOk()) {
                byte[] bmpBytes = bmpRequest.getResponse().getReceiveMsg();
                byte[] value = Arrays.copyOfRange(bmpBytes, 9, bmpBytes.length);
                bmpVersion = new String(value, "ASCII").trim();
            }

        } catch (Exception e) {
            Logger2.warn("ReadUpgradeInfo", " msg = " + e.getMessage(), e);
        }

        Logger2.debug("ReadUpgradeInfo", "--dcdc:" + dcdcVersion + " --- bmp" + bmpVersion);

        // Index 0 is the DCDC version and index 1 the BMP version, matching the ReadUpgradeInfo0
        // and ReadUpgradeInfo1 extras.
        return new String[]{dcdcVersion, bmpVersion};
    }

    private void readVersions() {
        String version = "";
        //接入类型为2或3时不读取并广播升级信息
        if (SolarUtils.getAccessType() != 2
                && SolarUtils.getAccessType() != 3) {
            // Any exception while gathering the upgrade info sends a broadcast with "NA" in
            // ReadUpgradeInfo, ReadUpgradeInfo0 and ReadUpgradeInfo1 only, then returns. The MCU
            // version and delay-upgrade reads are therefore skipped for this run.
            try {
                broadcastUpgradeInfo();
            } catch (Exception e) {
                Intent intent = new Intent(String.valueOf(104));
                intent.putExtra("ReadUpgradeInfo", "NA");
                intent.putExtra("ReadUpgradeInfo0", "NA");
                intent.putExtra("ReadUpgradeInfo1", "NA");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return;
            }
        }

        ReadCommand readCommand = new ReadCommand(registerAddress.getMcu1Ver().getMinValue(), registerAddress.getMcu1Ver().getMaxValue(), "readCommand");
        // The version stays empty when the response is missing, unresolved or carries no value.
        // isValidResponse is set whenever the response resolves, even if its value is null.
        boolean isValidResponse = false;
        RegisterRequest request = new RegisterRequest(context, socket, readCommand, headCommand, 0x49);
        request.execute();
        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();
        String logItem = registerAddress.getMcu1Ver().getName();
        if (response != null && response.isResolveOk()) {
            byte[] value = response.getValue();
            if (value != null) {
                try {
                    version = new String(value, "ascii");
                } catch (Exception e) {
                    Logger2.error("ReadUpgradeInfo", "exception", e);
                }
            }
            isValidResponse = true;
        }

        Logger2.debug("ReadUpgradeInfo", "version :" + version.trim());

        SolarUtils.logReadWrite("ReadUpgradeInfo", true, logItem, version, isValidResponse);

        //读取延时升级
        ReadCommand delayReadCommand = new ReadCommand(registerAddress.getDelayUpgrade().getMinValue(), 1, "readCommand");
        RegisterRequest delayRequest = new RegisterRequest(context, socket, delayReadCommand, headCommand, -1);
        delayRequest.execute();
        ReadSingleRegisterResponse delayResponse = (ReadSingleRegisterResponse) delayRequest.getResponse();
        String delayItem = registerAddress.getDelayUpgrade().getName();
        // A flag is stored only from a resolved, non-empty value. Otherwise 1 is written to the
        // upgrade_falg preference as the default and the read is logged as failed.
        if (delayResponse != null && delayResponse.isResolveOk() && delayResponse.getValue() != null
                && delayResponse.getValue().length > 0) {
            int flag = ByteUtils.bytesToInt(delayResponse.getValue());
            SolarUtils.logReadWrite("ReadUpgradeInfo", true, delayItem, flag + "", true);
            PreferencesUtils.getInstance().putInt2("upgrade_falg", flag);
        } else {
            SolarUtils.logReadWrite("ReadUpgradeInfo", true, delayItem, "", false);
            PreferencesUtils.getInstance().putInt2("upgrade_falg", 1);
        }
    }

    public void start() {
        Handler mHandler = InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Exceptions that escape readVersions, such as from the MCU or delay reads, are
                // logged here so they do not propagate out of the posted task. No broadcast is
                // sent for them.
                try {
                    readVersions();
                } catch (Exception e) {
                    Logger2.warn("ReadUpgradeInfo", " msg = " + e.getMessage(), e);
                }
            }
        });
    }
}

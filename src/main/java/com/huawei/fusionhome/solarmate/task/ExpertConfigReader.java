/*
 * Loads the list of signal points for one expert configuration page, then reads each point's
 * registers over the socket on the info request handler thread and turns every reply into a string
 * in a shared results list. loadConfig must run before startRead. It picks the string array of
 * point names for the page type, looks the points up in the database and resets the results. After
 * the loop, some page types read extra registers to patch fixed entries or to add power, voltage
 * and frequency limits. The list is then broadcast locally under an action equal to the page type.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the registers of one expert configuration page and broadcasts the values.
 */
public class ExpertConfigReader {

    private Context context;

    private Socket socket;

    private TcpHeadCommand session;

    /**
     * Points of the current page, in the order of the resource name array; results gains one entry
     * per point, so entry indexes match point positions unless a stop cuts the loop short.
     */
    private List<SignalPoint> signals;

    /**
     * Page type given to loadConfig; it selects the extra reads after the loop and is also the
     * broadcast action.
     */
    private String configType;

    /**
     * Created once and cleared by every loadConfig, so the same list object is reused across pages
     * and handed to both the broadcast and the callback.
     */
    private ArrayList<String> results;

    private ReadCallback callback;

    /**
     * Runs the callback on the application handler rather than on the reading thread; without a
     * callback the results are only broadcast.
     */
    public void postResults(final ArrayList<String> results) {
        if (callback == null) {
            return;
        }
        SolarApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(results);
            }
        });
    }

    /**
     * Receiver for the read values of pages other than readGrid, called on the application
     * handler.
     */
    public interface ReadCallback {
        void onResult(ArrayList<String> results);
    }


    /**
     * Only stores the socket and session; nothing is read until loadConfig and startRead are
     * called.
     */
    public ExpertConfigReader(Context ctx, Socket socket, TcpHeadCommand session) {
        this.context = ctx;
        this.socket = socket;
        this.session = session;
    }

    public void loadConfig(String type) {
        if (this.results == null) {
            this.results = new ArrayList<>();
        }
        // Signals are cleared rather than set to null. After one page has loaded, an unknown type
        // leaves an empty list and startRead still broadcasts an empty result list. Before any
        // page has loaded, an unknown type leaves signals null and startRead returns without
        // broadcasting.
        if (this.signals != null) {
            this.signals.clear();
        }
        results.clear();

        this.configType = type;
        String[] names = null;

        switch (type) {
            case "readGrid":
                names = context.getResources().getStringArray(R.array.expert_config_grid_db);
                break;
            case "readProtect":
                names = context.getResources().getStringArray(R.array.expert_config_protect_db);
                break;
            case "readFeature":
                names = context.getResources().getStringArray(R.array.expert_config_feature_db);
                break;
            case "readPower":
                names = context.getResources().getStringArray(R.array.expert_config_power_db);
                break;
            case "readTime":
                names = context.getResources().getStringArray(R.array.expert_config_time_db);
                break;
            case "readForcePower":
                names = context.getResources().getStringArray(R.array.force_power_single_db);
                break;
            // Both time type names share one name array.
            case "invert_time":
            case "invert_time_1":
                names = context.getResources().getStringArray(R.array.invert_time_db);
                break;
        }

        // A type matching no case keeps names null, so the database is not queried.
        if (null != names) {
            this.signals = AppDatabaseImpl.getInstance().queryItemsByNames(names);
        }

    }

    /**
     * Reads ten registers starting at 42902. Only when the reply resolves does it broadcast the
     * whole response object as the RESPONSE extra under readOffsetSum; a failed read sends
     * nothing.
     */
    private void readTimeBroadcast() {
        ReadCommand cmd = new ReadCommand(42902, 10, "readCommand");
        RegisterRequest request = new RegisterRequest(context, socket, cmd, session, -1);
        request.execute();
        if (request != null && request.getResponse() != null && request.getResponse().isResolveOk()) {
            Intent intent = new Intent("readOffsetSum");
            intent.putExtra("RESPONSE", request.getResponse());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Runs on the info request handler thread and blocks on each register request in turn.
     */
    private void readConfigItems() {
        if (null == signals) {
            return;
        }

        // The time page sends its extra broadcast before any point is read.
        if ("readTime".equals(configType)) {
            readTimeBroadcast();
        }

        for (SignalPoint item : signals) {
            // A null point still adds "0" so later entries keep their index.
            if (item == null) {
                results.add("0");
                continue;
            }


            // The stop flag ends the loop and leaves fewer results than points; the code after the
            // loop still runs and broadcasts the partial list.
            if (SolarApplication.getInstance().isStop()) {
                Logger2.info("ExpertConfigRead", "Exit the expert configuration read page");
                break;
            }
            // The point's min and max values take the two numeric places where readTimeBroadcast
            // passes 42902 and 10.
            ReadCommand cmd = new ReadCommand(item.getMinValue(), item.getMaxValue(), "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, cmd, session, -11);
            request.execute();
            ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) request.getResponse();
            if (response != null && response.isResolveOk()) {
                byte[] value = response.getValue();
                Logger2.info("ExpertConfigRead", "power type: succ" + configType + ":" + item.getName() + ":" + item.getCode() + ":" + item.getType());
                // A resolved reply with no value adds an empty string and skips the read/write log
                // for this point.
                if (value == null) {
                    results.add("");
                    continue;
                } else {
                    parseValue(item, response, value);
                }
            } else {
                // A failed or unresolved read adds "0", the same placeholder used for a null
                // point.
                Logger2.info("ExpertConfigRead", "power type: fail" + configType + ":" + item.getName());
                results.add("0");
            }

            // The last entry is the one added for this point in this iteration. An empty entry is
            // logged as a failed read; anything else, including the "0" placeholder, is logged as
            // a success.
            String result = results.get(results.size() - 1);
            if (TextUtils.isEmpty(result)) {
                SolarUtils.logReadWrite("ExpertConfigRead", true, item.getName(), result, false);
            } else {
                SolarUtils.logReadWrite("ExpertConfigRead", true, item.getName(), result, true);
            }
        }


        // Read the maximum and minimum values and log them
        if ("readPower".equals(configType)) {
            // Only logs. The value is divided by 1000 with integer division, so 230500 logs as
            // 230, and nothing is added to results.
            ReadCommand cmd = new ReadCommand(30077, 2, "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, cmd, session, -11);
            request.execute();


            // A missing response only skips the log line.
            if (request.getResponse() != null && request.getResponse().isResolveOk()) {
                int data = ByteUtils.frameToInt(request.getResponse().getReceiveMsg());
                Logger2.info("ExpertConfigRead", "max :" + data / 1000);
            }


            RegisterRequest request1 = new RegisterRequest(context, socket, cmd, session, -11);
            request1.execute();
            if (request1.getResponse() != null && request1.getResponse().isResolveOk()) {
                int data1 = ByteUtils.frameToInt(request1.getResponse().getReceiveMsg());
                Logger2.info("ExpertConfigRead", "min :" + data1 / 1000);
            }


        }


        // Overwrites entries 29 and 30 when the feature page yielded enough entries to hold them.
        if ("readFeature".equals(configType) && DeviceConfig.isSessionActive()) {
            ReadCommand cmd = new ReadCommand(43408, 1, "readCommand");
            RegisterRequest request = new RegisterRequest(context, socket, cmd, session, -11);
            request.execute();

            Response response = request.getResponse();
            if (response != null && response.isResolveOk() && results.size() > 29) {
                byte[] result = response.getReceiveMsg();
                // The register value starts at byte 9 of the received frame. Those bytes are read
                // as an unsigned short and divided by 10, so a raw 235 becomes "23.5".
                byte[] values = Arrays.copyOfRange(result, 9, result.length);
                int res = ByteUtils.bytesToUnsignedShort(values);
                Logger2.info("ExpertConfigRead", "power type: succ" + configType + ":" + "Voltage rise suppression reactive power adjustment point Replace with [Japan JET certification] Voltage rise suppression reactive power control set  value:" + res);
                results.set(29, "" + ((double) res / 10));
            }


            ReadCommand cmd1 = new ReadCommand(43409, 1, "readCommand");
            RegisterRequest request1 = new RegisterRequest(context, socket, cmd1, session, -11);
            request1.execute();

            Response response1 = request1.getResponse();
            // If this read fails or the list is too short, entry 30 keeps what the loop produced.
            if (response1 != null && response1.isResolveOk() && results.size() > 30) {
                byte[] result1 = response1.getReceiveMsg();
                byte[] values1 = Arrays.copyOfRange(result1, 9, result1.length);
                int res1 = ByteUtils.bytesToUnsignedShort(values1);
                Logger2.info("ExpertConfigRead", "power type: succ" + configType + ":" + "Voltage rise suppression active derating point Replace with [Japan JET certification] Voltage rise suppression active control set value:" + res1);
                results.set(30, "" + ((double) res1 / 10));
            }
        }

        //Grid failure and recovery of the grid time
        Logger2.info("ExpertConfigRead", "power type: succ" + configType + " result:" + results);

        // The grid page is the only one that adds limit extras and the only one that skips the
        // callback.
        if ("readGrid".equals(configType)) {
            if (DeviceConfig.isSessionActive()) {
                ReadCommand cmd = new ReadCommand(43407, 1, "readCommand");
                RegisterRequest request = new RegisterRequest(context, socket, cmd, session, -11);
                request.execute();
                Response response = request.getResponse();
                if (response != null && response.isResolveOk()) {
                    byte[] result = response.getReceiveMsg();
                    // Requiring ten bytes guarantees at least one byte remains after offset 9 to
                    // decode.
                    if (result != null && result.length >= 10 && results.size() > 5) {
                        byte[] values = Arrays.copyOfRange(result, 9, result.length);
                        int res = ByteUtils.bytesToUnsignedShort(values);
                        Logger2.info("ExpertConfigRead", "power type: succ" + configType + ":" + "Grid failure recovery grid time replaced with [Japan JET certification] restart time after grid failure value:" + res);
                        // Entry 5 is replaced with the raw, unscaled value when the grid page
                        // yielded at least six entries.
                        results.set(5, "" + res);
                    }
                }
            }

            // The intent is built before readLimits so the limit extras travel with the result
            // list in one broadcast.
            Intent intent = new Intent(configType);
            intent.putStringArrayListExtra("readExpertResult", results);
            readLimits(intent);
            Logger2.info("ExpertConfigRead", "power type: succ" + configType + " result:" + results);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } else {
            Intent intent = new Intent(configType);
            intent.putStringArrayListExtra("readExpertResult", results);
            Logger2.info("ExpertConfigRead", "power type: succ" + configType + " result:" + results);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // The same list object is also delivered to the callback, if one is set.
            postResults(results);
        }
    }

    /**
     * Appends exactly one entry per call. Two-byte values are read unsigned when the point code
     * starts with U and signed otherwise; four-byte values are read as an int; other lengths up to
     * four leave v at 0. Values longer than four bytes are taken as UTF-8 text and trimmed.
     * Numbers are divided by the point type: for bytes FF 38 and a non-U code, v is -200, giving
     * "-200" for type 1 and "-20.0" for type 10.
     */
    private void parseValue(SignalPoint item, ReadSingleRegisterResponse response, byte[] value) {
        int v = 0;
        if (value.length == 2) {
            if (item.getCode() != null && item.getCode().startsWith("U")) {
                v = ByteUtils.bytesToUnsignedShort(response.getValue());
            } else {
                v = ByteUtils.bytesToShort(response.getValue());
            }
        } else if (value.length == 4) {
            v = ByteUtils.bytesToInt(response.getValue());
        }

        Logger2.info("ExpertConfigRead", "value :" + v);

        if (value.length > 4) {
            results.add(new String(response.getValue(), Charset.forName("UTF-8")).trim());
        } else {
            // Type 1 keeps integer division so the entry has no decimal part.
            if (item.getType() == 1) {
                results.add(String.valueOf(v / item.getType()));
            } else {
                results.add(String.valueOf(v * 1.0f / item.getType()));
            }
        }

    }

    /**
     * Reads four more points one after another and adds them as int extras to the grid intent; any
     * point that fails to resolve is sent as 0. Pmax and Smax come from signals 52 and 53 of
     * RegisterAddress and are decoded as four-byte ints. The voltage and frequency levels are
     * decoded as signed shorts.
     */
    private void readLimits(Intent intent) {
        Logger2.info("ExpertConfigRead", "read Pmax");
        SignalPoint pmaxPoint = RegisterAddress.getInstance().getSignal(52);
        ReadCommand cmd = new ReadCommand(pmaxPoint.getMinValue(), pmaxPoint.getMaxValue(), "readCommand");
        RegisterRequest pmaxRequest = new RegisterRequest(context, socket, cmd, session, -11);
        pmaxRequest.execute();
        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) pmaxRequest.getResponse();
        int pmax = 0;
        if (response != null && response.isResolveOk()) {
            pmax = ByteUtils.bytesToInt(response.getValue());
            SolarUtils.logReadWrite("ExpertConfigRead", true, "Pmax", pmax + "", true);
        } else {
            SolarUtils.logReadWrite("ExpertConfigRead", true, "Pmax", "", false);
        }


        Logger2.info("ExpertConfigRead", "read Smax");
        SignalPoint smaxPoint = RegisterAddress.getInstance().getSignal(53);
        ReadCommand cmd2 = new ReadCommand(smaxPoint.getMinValue(), smaxPoint.getMaxValue(), "readCommand");
        RegisterRequest smaxRequest = new RegisterRequest(context, socket, cmd2, session, -11);
        smaxRequest.execute();
        ReadSingleRegisterResponse response2 = (ReadSingleRegisterResponse) smaxRequest.getResponse();
        int smax = 0;
        if (response2 != null && response2.isResolveOk()) {
            smax = ByteUtils.bytesToInt(response2.getValue());
            SolarUtils.logReadWrite("ExpertConfigRead", true, "Smax", smax + "", true);
        } else {
            SolarUtils.logReadWrite("ExpertConfigRead", true, "Smax", "", false);
        }


        Logger2.info("ExpertConfigRead", "Read voltage");
        SignalPoint vLevel = RegisterAddress.getInstance().getvLevel();
        ReadCommand vCommand = new ReadCommand(vLevel.getMinValue(), vLevel.getMaxValue(), "readCommand");
        RegisterRequest vRequest = new RegisterRequest(context, socket, vCommand, session, -11);
        vRequest.execute();
        ReadSingleRegisterResponse vResponse = (ReadSingleRegisterResponse) vRequest.getResponse();
        int v = 0;
        if (vResponse != null && vResponse.isResolveOk()) {
            v = ByteUtils.bytesToShort(vResponse.getValue());
            SolarUtils.logReadWrite("ExpertConfigRead", true, "电压", v + "", true);
        } else {
            SolarUtils.logReadWrite("ExpertConfigRead", true, "电压", "", false);
        }

        Logger2.info("ExpertConfigRead", "Reading frequency");
        SignalPoint frequencyLevel = RegisterAddress.getInstance().getFrequencyLevel();
        ReadCommand fCommand = new ReadCommand(frequencyLevel.getMinValue(), frequencyLevel.getMaxValue(), "readCommand");
        RegisterRequest fRequest = new RegisterRequest(context, socket, fCommand, session, -11);
        fRequest.execute();
        ReadSingleRegisterResponse fResponse = (ReadSingleRegisterResponse) fRequest.getResponse();
        int f = 0;
        if (fResponse != null && fResponse.isResolveOk()) {
            f = ByteUtils.bytesToShort(fResponse.getValue());
            SolarUtils.logReadWrite("ExpertConfigRead", true, "频率", f + "", true);
        } else {
            SolarUtils.logReadWrite("ExpertConfigRead", true, "频率", "", false);
        }


        intent.putExtra("pMax", pmax);
        intent.putExtra("sMax", smax);
        intent.putExtra("vLevel", v);
        intent.putExtra("fLevel", f);


    }

    /**
     * Posts the read to the info request handler so socket I/O leaves the calling thread;
     * loadConfig must have run first, or nothing is read.
     */
    public void startRead() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                readConfigItems();
            }
        });
    }


}

/*
 * Fetches statistics records from the device for one time unit and broadcasts them as a list. It
 * first reads the device clock through a RegisterRequest and refreshes the power ratio from
 * another register read. It then either keeps the period already set in the query command, when
 * its enabled flag is on, or derives a day, month, year or multi-year window. It sends the query,
 * and while replies report more data it increments the command's device id and queries again,
 * collecting replies whose data type matches. Failures broadcast the request type with errorMsg
 * false, and each query is resent up to six times in sendCountCommand.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.PropertyQueryCommand;
import com.huawei.fusionhome.solarmate.protocol.command.PropertyQueryCommand.QueryItem;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataListResponse;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SequenceGenerator;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class PropertyRequest extends Request {
    /**
     * Holds the clock value parsed from the 40000 read. With the override on, it holds the
     * local-millis form of the preset start instead. It is copied into each reply's endTime.
     */
    private long deviceTime;
    /**
     * Selects the derived window and is passed to parseData for every reply.
     */
    private QueryItem statType;
    /**
     * The caller's query command is mutated in place: its period and device id are rewritten here,
     * so a reused command carries the last values.
     */
    private PropertyQueryCommand countParams;
    /**
     * Copy of countParams.enabled taken after the clock read. It is also stamped on each reply as
     * complete.
     */
    private boolean timeOverride = false;
    public PropertyRequest(Context context, Socket socket,
                           TcpHeadCommand requestContext, int requestType,
                           PropertyQueryCommand command, QueryItem type) {
        super(context, socket, requestContext, requestType);
        this.countParams = command;
        statType = type;
    }

    @Override
    public void execute() {
        try {
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            if (os == null || is == null || requestContext == null) {
                return;
            }
            List<PropertyDataResponse> items = new ArrayList<PropertyDataResponse>();
            int reqType = -1;
            // Taken before the register reads but set into requestContext only just before the
            // first query.
            int seqNumber = SequenceGenerator.getInstance().nextSequence();
            ReadCommand command40000 = new ReadCommand(40000, 2, "readCommand");
            RegisterRequest commantReq40000 = new RegisterRequest(context, socket, command40000, requestContext, reqType);
            commantReq40000.execute();

            // Runs whether or not the clock read succeeded, and its own failure is ignored.
            readYearPower();
            if (commantReq40000 == null || commantReq40000.getResponse() == null
                    || !commantReq40000.getResponse().isResolveOk()) {
                sendFailure();
                return;
            }
            byte[] timearr = (commantReq40000.getResponse().getReceiveMsg());
            // The first 9 reply bytes are skipped, and the rest form the clock value.
            deviceTime = ByteUtils.bytesToLong(Arrays.copyOfRange(timearr, 9, timearr.length));
            timeOverride = countParams.enabled;
            Logger2.debug("PropertyRequest","command:starxxt time :" + countParams.getPeriodStart());
            CrashHandler.writeData("command:starxxt time :" + countParams.getPeriodStart());
            if (timeOverride) {
                // With the override, the period in the command is kept as given.
                deviceTime = SolarUtils.toLocalMillis(countParams.getPeriodStart() * 1000l);
                CrashHandler.writeData("command:starxxt timemCurrentTime :" + deviceTime);
            } else {
                // The window is derived from the device clock. HOUR_POWER gives that day,
                // DAY_POWER that month, and MONTH_POWER that year. Any other type leaves the
                // command's period unchanged.
                long curTime = SolarUtils.toLocalMillis(deviceTime * 1000l);
                if (statType == QueryItem.HOUR_POWER) {
                    // 1天的起始-结束
                    countParams.setPeriodStart(SolarUtils.getDayStartEpoch(curTime));
                    countParams.setPeriodEnd(SolarUtils.getDayEndEpoch(curTime));
                } else if (statType == QueryItem.DAY_POWER) {
                    countParams.setPeriodStart(SolarUtils.getMonthStartEpochOf(curTime));
                    countParams.setPeriodEnd(SolarUtils.getMonthEndEpochOf(curTime));
                } else if (statType == QueryItem.MONTH_POWER) {
                    // 1年的起始-结束
                    countParams.setPeriodStart(SolarUtils.getYearStartEpochOf(curTime));
                    countParams.setPeriodEnd(SolarUtils.getYearEndEpochOf(curTime));
                } else if (statType == QueryItem.YEAR_POWER) {
                    // This window uses the phone clock, not the device time. It runs from January
                    // 1 of the year 23 before the current one up to now, spanning 24 calendar
                    // years. Calendar.set leaves the current milliseconds in place, and the
                    // division by 1000 drops them.
                    int startYear = SolarUtils.getCurrentYear() - 23;
                    Calendar cadlendar = Calendar.getInstance();
                    cadlendar.set(startYear, Calendar.JANUARY, 1, 0, 0, 0);
                    cadlendar.getTime().getTime();
                    long startTime = cadlendar.getTime().getTime() / 1000;
                    // 计算截至时间
                    long gettimeEnd = System.currentTimeMillis();
                    int endlTime = (int) (gettimeEnd / 1000);
                    countParams.setPeriodStart((int) startTime);
                    countParams.setPeriodEnd(endlTime);
                }
            }
            Log.i("PropertyRequest", "count data : start time " + countParams.getPeriodStart() + ":" +
                    SolarUtils.formatDate(countParams.getPeriodStart() * 1000l));
            Log.i("PropertyRequest", "count data : end time " + countParams.getPeriodEnd() + ":" +
                    SolarUtils.formatDate(countParams.getPeriodEnd() * 1000l));
            Log.i("PropertyRequest", "count data : unit " + statType + ":" + timeOverride);
            CrashHandler.writeData("start time :" + countParams.getPeriodStart() + ":" + countParams.getPeriodStart() +
                    ":" + SolarUtils.formatDate(countParams.getPeriodStart() * 1000l));
            CrashHandler.writeData("end time :" + countParams.getPeriodEnd() + ":" + countParams.getPeriodEnd() +
                    ":" + SolarUtils.formatDate(countParams.getPeriodEnd() * 1000l));
            CrashHandler.writeData("count data unit :" + statType);
            CrashHandler.writeData("count data type :" + timeOverride);
            requestContext.setFlag(seqNumber);
            PropertyDataResponse response = (PropertyDataResponse) sendCommand(os, is, countParams, 0);
            response.baseTime = countParams.getPeriodEnd();
            response.timestamp = countParams.getPeriodStart();
            if (response != null) {
                if (!response.isResolveOk() || countParams == null) {
                    sendFailure();
                } else {
                    // The first reply must carry the data type equal to the queried device id, or
                    // the whole request fails.
                    if (response.getDataType() != countParams.getDeviceId()) {
                        sendFailure();
                    } else {
                        items.add(response);
                        // The loop condition reads hasMore from the latest reply, even one that
                        // failed or was dropped. Starting at id N with replies N and N+1, where
                        // only N+1 has hasMore false, two items are collected. A stopped
                        // application ends the loop early.
                        while (response.isHasMore() && !SolarApplication.getInstance().isStop()) {
                            countParams.setDeviceId(countParams.getDeviceId() + 1);
                            int countDataSeq  = SequenceGenerator.getInstance().nextSequence();
                            requestContext.setFlag(countDataSeq);
                            response = (PropertyDataResponse) sendCommand(os, is, countParams, 0);
                            if (response != null && response.isResolveOk()) {
                                if (response.getDataType() == countParams.getDeviceId()) {
                                    items.add(response);
                                }
                            }
                        }
                        // The list, possibly partial after a stop, is broadcast through the
                        // overridden broadcastResult.
                        PropertyDataListResponse mResponse = new PropertyDataListResponse(items);
                        broadcastResult(mResponse);
                    }
                }
            } else {
                sendFailure();
            }
        } catch (Exception e) {
            Logger2.error("PropertyRequest", "run", e);
            sendFailure();
        }

    }

    /**
     * Reads a two-register value, skips the first 9 reply bytes, and divides the rest by 100
     * before storing it as the power ratio. For example, a raw 12345 becomes 123.45. On any failed
     * read it returns early and leaves DeviceConfig unchanged.
     */
    private void readYearPower() {
        ReadCommand yearPowerCommand = new ReadCommand(32118, 2, "readCommand");
        RegisterRequest yearPowerRequest = new RegisterRequest(context, socket, yearPowerCommand, requestContext,-1);
        yearPowerRequest.execute();
        if (yearPowerRequest == null || yearPowerRequest.getResponse() == null
                || !yearPowerRequest.getResponse().isResolveOk()) {
            return;
        }
        byte[] data =yearPowerRequest.getResponse().getReceiveMsg();
        long gridYearPower = ByteUtils.bytesToLong(Arrays.copyOfRange(data, 9, data.length));
        float yearPower = gridYearPower / 100f;
        DeviceConfig.setPowerRatio(yearPower);
        Logger2.debug("PropertyRequest", "yearpower"+yearPower);
    }



    @Override
    public void broadcastResult(Response response) {
        Intent intent = new Intent(String.valueOf(requestType));
        intent.putExtra("startTime", countParams.getPeriodStart());
        intent.putExtra("endTime", countParams.getPeriodEnd());
        intent.putExtra("RESPONSE", response);
        intent.putExtra("REQ_TYPE", requestType);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(intent);
    }

    /**
     * The failure intent has no RESPONSE extra, and receivers recognise it by errorMsg being
     * false.
     */
    private void sendFailure() {
        Intent intent = new Intent(String.valueOf(requestType));
        intent.putExtra("errorMsg", false);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(intent);
    }

    private Response sendCommand(OutputStream os, InputStream is, BaseCommand command, int count)
            throws IOException {
        return sendCountCommand(os, is, command, count);
    }

    /**
     * Each attempt builds a fresh PropertyDataResponse stamped with the period end, period start,
     * deviceTime and override flag, then parses the sent and received frames with statType. A
     * failed parse recurses while count is below 6. Starting from 0, up to seven sends are made,
     * and the last failed response is returned rather than null.
     */
    private PropertyDataResponse sendCountCommand(OutputStream os, InputStream is, BaseCommand command,
                                                  int count) throws IOException {
        byte[] data = buildRequest(command);

        if (SolarUtils.isLogComplete()) {
            Logger2.info("PropertyRequest", "send data == " + ByteUtils.formatBytes(data));
        }
        os.write(data);
        os.flush();

        byte[] buffer = readFrame(is);
        if (SolarUtils.isLogComplete()) {
            Logger2.info("PropertyRequest", "receive data == " + ByteUtils.formatBytes(buffer));
        }

        PropertyDataResponse response = new PropertyDataResponse();
        response.baseTime = countParams.getPeriodEnd();
        response.timestamp = countParams.getPeriodStart();
        response.endTime = deviceTime;
        response.complete = timeOverride;
        response.parseData(data, buffer, statType);
        if (response.isResolveOk()) {
            return response;
        } else if (count < 6) {
            return sendCountCommand(os, is, command, (count + 1));
        } else {
            return response;
        }
    }
}

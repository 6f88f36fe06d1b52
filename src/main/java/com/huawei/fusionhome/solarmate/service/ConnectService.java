/*
 * Runs an Android foreground service that turns start intents and bound-client calls into device
 * requests over the socket held by a SocketHolder. Each start intent carries an integer TAG.
 * onStartCommand maps each known tag to a register read or write, a file transfer, a challenge
 * step or a task object, all built around a fresh TcpHeadCommand. The result is either posted
 * through CommandRunnable to the InfoRequestManager handler or started directly. Bound clients
 * reach the instance through LocalBinder and must supply the socket with setSocketClient before
 * commands can reach the device. A static last-command time, a one-shot flag and handler message 4
 * together track ten minutes of idleness, after which a local "ten_min_timeout" broadcast is sent.
 */
package com.huawei.fusionhome.solarmate.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.AddModelConfig;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.WriteDBCNCommand;
import com.huawei.fusionhome.solarmate.activity.device.ips_check.IPSDataConfig;
import com.huawei.fusionhome.solarmate.activity.device.ips_check.IPSSwitchConfig;
import com.huawei.fusionhome.solarmate.activity.device.ips_check.IpsProtectedDataConfig;
import com.huawei.fusionhome.solarmate.activity.log.OptimizerUploadConfig;
import com.huawei.fusionhome.solarmate.activity.log.PLCUploadConfig;
import com.huawei.fusionhome.solarmate.activity.wifi.plcsettings.PLCSettingsConfig;
import com.huawei.fusionhome.solarmate.activity.wifi.quickshutdown.QuickShutdownConfig;
import com.huawei.fusionhome.solarmate.activity.wifi.sim_detail.Sim4GConfig;
import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.link.socket.SocketHolder;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.FileEntry;
import com.huawei.fusionhome.solarmate.entity.PropertyQueryItem;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.protocol.command.FileUpLoadStopCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FileUploadStartCommand;
import com.huawei.fusionhome.solarmate.protocol.command.FirstChallengeRequestCommand;
import com.huawei.fusionhome.solarmate.protocol.command.PropertyQueryCommand;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.SecondChallengeRequestCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteMultipleCommand;
import com.huawei.fusionhome.solarmate.protocol.command2.CustomData;
import com.huawei.fusionhome.solarmate.protocol.command2.IntArrayData;
import com.huawei.fusionhome.solarmate.protocol.command2.ParamCustomData;
import com.huawei.fusionhome.solarmate.protocol.command2.SingleValueData;
import com.huawei.fusionhome.solarmate.filetransfer.BatchReadRequest;
import com.huawei.fusionhome.solarmate.filetransfer.FileLoadRequest;
import com.huawei.fusionhome.solarmate.filetransfer.FileUploadRequest;
import com.huawei.fusionhome.solarmate.filetransfer.FileUploadRequest2;
import com.huawei.fusionhome.solarmate.filetransfer.FirstChallengeRequest;
import com.huawei.fusionhome.solarmate.filetransfer.PropertyRequest;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.filetransfer.Request;
import com.huawei.fusionhome.solarmate.filetransfer.SecondChallengeRequest;
import com.huawei.fusionhome.solarmate.task.AboutInfoReader;
import com.huawei.fusionhome.solarmate.task.CertificateConfigurator;
import com.huawei.fusionhome.solarmate.task.ClearDataTask;
import com.huawei.fusionhome.solarmate.task.CnInfoReader;
import com.huawei.fusionhome.solarmate.task.DbInfoReader;
import com.huawei.fusionhome.solarmate.task.DbStatusConfig;
import com.huawei.fusionhome.solarmate.task.DeviceStatusReader;
import com.huawei.fusionhome.solarmate.task.DongleInfoReader;
import com.huawei.fusionhome.solarmate.task.ExpertConfigReader;
import com.huawei.fusionhome.solarmate.task.ExpertConfigWriter;
import com.huawei.fusionhome.solarmate.task.FileUploadTask;
import com.huawei.fusionhome.solarmate.task.MultiRegisterReader;
import com.huawei.fusionhome.solarmate.task.OnlyPowerInfoReader;
import com.huawei.fusionhome.solarmate.task.PowerArgsSettingTask;
import com.huawei.fusionhome.solarmate.task.PowerGenReader;
import com.huawei.fusionhome.solarmate.task.PowerInfoReader;
import com.huawei.fusionhome.solarmate.task.Read4GInfoTask;
import com.huawei.fusionhome.solarmate.task.RegisterWriter;
import com.huawei.fusionhome.solarmate.task.SerialNumberReader;
import com.huawei.fusionhome.solarmate.task.SingleCommandReader;
import com.huawei.fusionhome.solarmate.task.SingleCommonReader;
import com.huawei.fusionhome.solarmate.task.SocketChecker;
import com.huawei.fusionhome.solarmate.task.UpgradeInfoReader;
import com.huawei.fusionhome.solarmate.task.WriteMultiRegisterTask;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SequenceGenerator;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The callback-based methods (uploadFile, both relink methods, readRegister, writeRegister) each
 * check that socketClient and its socket are non-null before touching the connection, and answer
 * the callback at once when they are not.
 */
public class ConnectService extends Service {
    protected boolean destroyed = false; //服务实例是否被销毁
    protected boolean running = true; //服务是否在运行
    /**
     * Singleton table of SignalPoint entries looked up by numeric id in onStartCommand. A point's
     * min value is used as the register address, and its max value as either the register count or
     * the value to write, depending on the tag.
     */
    RegisterAddress registerAddress = RegisterAddress.getInstance();
    /**
     * Milliseconds since boot (elapsedRealtimeNanos divided by 1,000,000) of the last command.
     * Being static, it is shared by every instance; 0 means nothing has been recorded since
     * onCreate, and checkIdleTimeout treats 0 as a first call.
     */
    public static long lastCommandTime = 0;
    /**
     * One-shot extension: when set, the next timeout message clears it and waits another ten
     * minutes instead of broadcasting.
     */
    private static boolean tenMinTimeout;
    /**
     * Assigned to the service itself in onCreate and null until then, so broadcasts and task
     * constructors that use it rely on onCreate having run.
     */
    private Context context;
    /**
     * Uses the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs the service. Message id 4 is the only one used, and the rescheduling paths remove
     * pending 4s before posting a new one.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Logger2.debug("BaseCommandService", "timeHandler,ten_min_timeout," + tenMinTimeout);
            // Example: a timer posted at t=0 fires at t=600000. If checkIdleTimeout ran at
            // t=300000, the flag is true, so it is cleared and the message is re-posted for
            // t=1200000. The broadcast is sent at that point only if nothing sets the flag again.
            if (tenMinTimeout) {
                tenMinTimeout = false;
                timeoutHandler.sendEmptyMessageDelayed(4, 10 * 60 * 1000);
            } else {
                // Tells listeners through LocalBroadcastManager that ten minutes passed without an
                // extension. Nothing re-posts the timer on this branch, so the next countdown
                // starts only at the next reset.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ten_min_timeout"));
            }
        }
    };
    /**
     * Connection holder supplied by a bound client. setSocketClient is the only place it is
     * assigned, so until then every command takes its no-socket path.
     */
    private SocketHolder socketClient;

    /**
     * Static, so callers need no service instance. The first call only records the current time. A
     * later call within ten minutes of the recorded time arms the one-shot extension and moves the
     * time forward. After a longer gap nothing changes, so the pending message broadcasts as
     * usual. Example: last 1,000,000 ms, now 1,400,000 ms gives a diff of 400,000, which is at
     * most 600,000, so the flag is set and the last time becomes 1,400,000.
     */
    public static void checkIdleTimeout() {
        if (lastCommandTime == 0) {
            lastCommandTime = android.os.SystemClock.elapsedRealtimeNanos() / 1000000;
        } else {
            long currentTime = android.os.SystemClock.elapsedRealtimeNanos() / 1000000;
            long timediff = currentTime - lastCommandTime;
            if (timediff <= 10 * 60 * 1000) {
                tenMinTimeout = true;
                lastCommandTime = android.os.SystemClock.elapsedRealtimeNanos() / 1000000;
            }
        }
    }

    /**
     * Overwrites the shared timestamp without touching the handler. onCreate passes 0 so that the
     * next onStartCommand or checkIdleTimeout treats the session as new.
     */
    public static void setLastCommandTime(long time) {
        lastCommandTime = time;
    }

    /**
     * Without a live socket the listener gets null at once and nothing is sent. Otherwise the idle
     * timer restarts and a FileUploadTask starts with a new (7, 0) header, the start command for
     * the given type and custom data, and the retry count. The real result reaches valueListener
     * from that task.
     */
    public void uploadFile(int type, CustomData customData, final CallbackDispatcher.ValueListener valueListener, int retryTime) {
        Logger2.debug("BaseCommandService", "uploadFile");
        if (socketClient == null || socketClient.getSocket() == null) {
            valueListener.onValue(null);
            return;
        }
        resetIdleTimer();
        TcpHeadCommand tcpHeadCommand = new TcpHeadCommand(7, 0);
        FileUploadStartCommand fileUploadStartCommand = new FileUploadStartCommand("FileUploadStartCommand", type, customData);
        FileUploadTask task = new FileUploadTask(context, socketClient.getSocket(), tcpHeadCommand, fileUploadStartCommand, valueListener, retryTime);
        task.start();
    }

    /**
     * 重连登陆。
     */
    public void relinkLogin(final CallbackDispatcher.ErrorListener callback) {
        // Adapts the ErrorListener to the ProgressListener that RelinkManager expects. Each
        // progress value is forwarded as onError(progress) and completion as onCancel(). With no
        // socket, onError(0) is reported straight away. This variant always asks RelinkManager to
        // reset the sequence.
        Logger2.debug("BaseCommandService", "Relink login");
        if (socketClient == null || socketClient.getSocket() == null) {
            callback.onError(0);
            return;
        }
        resetIdleTimer();
        RelinkManager mgr = new RelinkManager(context, socketClient, new CallbackDispatcher.ProgressListener() {
            @Override
            public void onProgress(int total, int progress) {
                callback.onError(progress);
            }

            @Override
            public void onFinish() {
                callback.onCancel();
            }
        });
        mgr.startRelink(true);
    }

    public void relinkLoginWithCallback(boolean isResetSequence, CallbackDispatcher.ProgressListener callback) {
        // Same flow as relinkLogin, but the caller's ProgressListener goes to RelinkManager
        // unchanged and the caller chooses whether the sequence is reset. A missing socket is
        // signalled as onProgress(0, 0).
        Logger2.debug("BaseCommandService", "Relink login");
        if (socketClient == null || socketClient.getSocket() == null) {
            callback.onProgress(0, 0);
            return;
        }
        resetIdleTimer();
        RelinkManager mgr = new RelinkManager(context, socketClient, callback);
        mgr.startRelink(isResetSequence);
    }

    /**
     * Must be called before any command can reach the device. Passing null puts the service back
     * on its no-socket behaviour.
     */
    public void setSocketClient(SocketHolder socketClient) {
        this.socketClient = socketClient;
    }

    /**
     * 批量读取寄存器。
     */
    public void readRegister(List<com.huawei.fusionhome.solarmate.entity.RegisterRequest> requests, CallbackDispatcher.MapListener callback) {
        // When there is no socket, or the list is null or empty, the callback gets a synthetic map
        // synchronously on the caller's thread, with status 0 for each request. Otherwise
        // MultiRegisterReader is posted to its handler and the real map arrives later.
        Logger2.debug("BaseCommandService", "readRegister");
        if (socketClient == null || socketClient.getSocket() == null) {
            callback.onMap(buildResultMap(requests));
            return;
        }
        if (requests == null || requests.size() < 1) {
            callback.onMap(buildResultMap(requests));
            return;
        }
        resetIdleTimer();
        MultiRegisterReader reader = new MultiRegisterReader(context, socketClient.getSocket(), requests, callback);
        reader.postToHandler();
    }

    /**
     * 写寄存器。
     */
    public void writeRegister(List<com.huawei.fusionhome.solarmate.entity.RegisterRequest> requests, CallbackDispatcher.MapListener callback) {
        // Mirrors readRegister, including the synchronous status-0 map on no socket or empty
        // input, but posts a WriteMultiRegisterTask instead.
        Logger2.debug("BaseCommandService", "writeRegister");
        if (socketClient == null || socketClient.getSocket() == null) {
            callback.onMap(buildResultMap(requests));
            return;
        }
        if (requests == null || requests.size() < 1) {
            callback.onMap(buildResultMap(requests));
            return;
        }
        resetIdleTimer();
        WriteMultiRegisterTask task = new WriteMultiRegisterTask(context, socketClient.getSocket(), requests, callback);
        task.postToHandler();
    }

    /**
     * Builds the fallback result for readRegister and writeRegister: one RegisterResult per
     * request, with status 0 and no response bytes, keyed by register address. A null list gives
     * an empty map. Two requests at the same address leave one entry, the later one, because put
     * overwrites.
     */
    private HashMap<Integer, RegisterResult> buildResultMap(List<com.huawei.fusionhome.solarmate.entity.RegisterRequest> requests) {
        HashMap<Integer, RegisterResult> resultMap = new HashMap<>();
        if (requests == null) {
            return resultMap;
        }
        for (com.huawei.fusionhome.solarmate.entity.RegisterRequest request : requests) {
            RegisterResult result = new RegisterResult(request);
            result.setStatus(0);
            result.setResponseBytes(null);
            resultMap.put(request.getRegisterAddress(), result);
        }
        return resultMap;
    }


    /**
     * Restarts the ten-minute countdown: any pending message 4 is dropped, a new one is posted
     * 600,000 ms ahead, and the shared timestamp is set to now. Each callback-based command calls
     * this, so activity postpones the ten_min_timeout broadcast.
     */
    public void resetIdleTimer() {
        timeoutHandler.removeMessages(4);
        timeoutHandler.sendEmptyMessageDelayed(4, 10 * 60 * 1000);
        lastCommandTime = android.os.SystemClock.elapsedRealtimeNanos() / 1000000;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Demo users get no device traffic: the intent is ignored and the default start result is
        // returned.
        if (SolarUtils.isDemoUser()) {
            return super.onStartCommand(intent, flags, startId);
        }
        // A null intent has no tag to dispatch, so only the default result is returned and the
        // idle timer is left as it was.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }
        // Only logs a gap of more than ten minutes; a first command just records the time. The try
        // block below restarts the timer unconditionally in every case.
        if (lastCommandTime != 0) {
            long currentTime = android.os.SystemClock.elapsedRealtimeNanos() / 1000000;
            long preTime = lastCommandTime;
            Logger2.debug("BaseCommandService", "SystemClock:" + currentTime + ",preTime:" + preTime);
            long timediff = (currentTime - preTime);
            if (timediff > 10 * 60 * 1000) {
                Logger2.info("BaseCommandService", "More than 10 minutes, invalid");
            } else {
                timeoutHandler.removeMessages(4);
            }
        } else {
            lastCommandTime = android.os.SystemClock.elapsedRealtimeNanos() / 1000000;
        }
        try {
            // Every intent that gets past the demo and null checks restarts the countdown, even
            // one with an unknown tag or no socket.
            timeoutHandler.removeMessages(4);
            timeoutHandler.sendEmptyMessageDelayed(4, 10 * 60 * 1000);
            lastCommandTime = android.os.SystemClock.elapsedRealtimeNanos() / 1000000;
            // One header per intent, shared by whatever request this tag builds. Tags 1116 and
            // 1126 set its flag to a new sequence number before use.
            TcpHeadCommand tcpHeadCommand = new TcpHeadCommand(7, 0);
            // A missing TAG yields Integer.MIN_VALUE, which matches no case and falls to default.
            int tag = intent.getIntExtra("TAG", Integer.MIN_VALUE);
            // The no-socket broadcast goes out before the switch, so listeners hear of it for any
            // tag. Tag 1052 is left out because its own case sends socket_check_error instead. The
            // switch still runs, and most cases re-check the socket and do nothing.
            if ((socketClient == null || socketClient.getSocket() == null) && tag != 1052) {
                Logger2.info("BaseCommandService", "GlobalConstants.ACTION_SOCKET_IS_NULL tag:" + tag);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_SOCKET_IS_NULL"));
            }
            switch (tag) {
                // Reads REGISTER_NUM registers starting at ADDR_OFFSET; both extras must be
                // present. The "value" extra (default 1) is passed to RegisterRequest as its
                // request code. Example: ADDR_OFFSET 100 with REGISTER_NUM 2 builds a read of two
                // registers starting at 100.
                case 2: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int registerNum = intent.getIntExtra("REGISTER_NUM", Integer.MIN_VALUE);
                        int registerAddr = intent.getIntExtra("ADDR_OFFSET", Integer.MIN_VALUE);
                        int signalId = intent.getIntExtra("value", 1);
                        if (registerAddr != Integer.MIN_VALUE && registerNum != Integer.MIN_VALUE) {
                            ReadCommand readCommand = new ReadCommand(registerAddr, registerNum, "readCommand");
                            RegisterRequest soltRead = new RegisterRequest(this, socketClient.getSocket(), readCommand, tcpHeadCommand, signalId);
                            // The request is not executed here. It is wrapped in CommandRunnable
                            // and posted to the handler from InfoRequestManager, which calls
                            // execute() when it runs the task.
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(soltRead));
                        }
                    }
                    break;
                }
                // Writes one value to one register; both extras must be present, and "value"
                // (default 2) is the request code. Integer.MIN_VALUE also serves as the missing
                // marker, so that value is never sent on this path.
                case 3: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int registerValue = intent.getIntExtra("REGISTER_VALUE", Integer.MIN_VALUE);
                        int registerAddr = intent.getIntExtra("ADDR_OFFSET", Integer.MIN_VALUE);
                        int signalId = intent.getIntExtra("value", 2);
                        if (registerAddr != Integer.MIN_VALUE && registerValue != Integer.MIN_VALUE) {
                            WriteCommand writeCommand = new WriteCommand(registerAddr, registerValue, "writeCommand");
                            RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), writeCommand, tcpHeadCommand, signalId);
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                        }
                    }
                    break;
                }
                // Generic file upload. FILE_TYPE and REQ_TYPE must both be present. CUSTOM_DATA
                // may be absent and is passed on as null. retry_times defaults to 5.
                case 6: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int type = intent.getIntExtra("FILE_TYPE", Integer.MIN_VALUE);
                        CustomData customData = (CustomData) intent.getSerializableExtra("CUSTOM_DATA");
                        int signalId = intent.getIntExtra("REQ_TYPE", Integer.MIN_VALUE);
                        if (type != Integer.MIN_VALUE && signalId != Integer.MIN_VALUE) {
                            FileUploadStartCommand fileUploadStartCommand = new FileUploadStartCommand("FileUploadStartCommand", type, customData);
                            int retryTime = intent.getIntExtra("retry_times", 5);
                            FileUploadRequest2 request = new FileUploadRequest2(this, socketClient.getSocket(), fileUploadStartCommand, tcpHeadCommand, signalId, retryTime);
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                        }
                    }
                    break;
                }
                // Sends the first challenge request with request code 16. Tag 19 sends the second
                // challenge request, built from AUTH_CODE.
                case 18: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        FirstChallengeRequestCommand firstChallengeRequestCommand = new FirstChallengeRequestCommand();
                        FirstChallengeRequest request = new FirstChallengeRequest(this, socketClient.getSocket(), firstChallengeRequestCommand, tcpHeadCommand, 16);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                }
                case 19: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        // The stored user name is read only to size the command. AUTH_CODE is
                        // passed to the command as read, and the request code is 17.
                        String authCode = intent.getStringExtra("AUTH_CODE");
                        String username = PreferencesUtils.getInstance().getString("USER_NAME");
                        // The first argument is 53 plus the byte length of the stored user name,
                        // e.g. 53 + 5 = 58 for a five-character ASCII name.
                        SecondChallengeRequestCommand secondChallengeRequestCommand = new SecondChallengeRequestCommand(53 + username.getBytes(Charset.defaultCharset()).length, "SecondChallengeRequestCommand", authCode);
                        SecondChallengeRequest request = new SecondChallengeRequest(this, socketClient.getSocket(), secondChallengeRequestCommand, tcpHeadCommand, 17);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                }
                // Starts an upload of file type 161 with fixed SingleValueData parameters, request
                // code 7 and retry_times (default 5). Tag 1117 sends the matching stop command for
                // type 161.
                case 23:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        SingleValueData singleValueData = new SingleValueData(0x0011, 4, 0x0000);
                        FileUploadStartCommand fileUploadStartCommand = new FileUploadStartCommand("FileUploadStartCommand", 161, singleValueData);
                        int retryTime = intent.getIntExtra("retry_times", 5);
                        FileUploadRequest2 request = new FileUploadRequest2(this, socketClient.getSocket(), fileUploadStartCommand, tcpHeadCommand, 7, retryTime);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                // History alarm query, always with file type 162 and request code 9. Query types
                // 0x0020 and 0x0021 send a start/end time pair, each defaulting to 0, as
                // IntArrayData. Any other value, including the default 0, sends SingleValueData
                // for 0x0023 instead. This path uses the FileUploadRequest2 constructor without a
                // retry count.
                case 24:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int alarmQueryType = intent.getIntExtra("alarmQuery", 0);
                        int[] time = new int[2];
                        Logger2.info("BaseCommandService", "query history alarm :" + alarmQueryType);
                        FileUploadStartCommand fileUploadStartCommand;
                        if (alarmQueryType == 0x0020 || alarmQueryType == 0x0021) {
                            time[0] = intent.getIntExtra("alarmQueryStartTime", 0);
                            time[1] = intent.getIntExtra("alarmQueryEndTime", 0);
                            IntArrayData intArrayData = new IntArrayData(alarmQueryType, 9, time);
                            Log.i("BaseCommandService", "query history alarm : time " + time[0] + ":" + time[1]);
                            fileUploadStartCommand = new FileUploadStartCommand("FileUploadStartCommand", 162, intArrayData);
                        } else {
                            SingleValueData singleValueData = new SingleValueData(0x0023, 4, 0x0000);
                            fileUploadStartCommand = new FileUploadStartCommand("FileUploadStartCommand", 162, singleValueData);
                        }

                        FileUploadRequest2 request = new FileUploadRequest2(this, socketClient.getSocket(), fileUploadStartCommand, tcpHeadCommand, 9);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                // Batch read posted through the request handler with request code 0.
                case 1008:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        BatchReadRequest request = new BatchReadRequest(context, socketClient.getSocket(), tcpHeadCommand, 0);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                // Tags 1009, 1010 and 1011 write 0 to the address held by signals 49, 48 and 51,
                // with request codes 20, 21 and 22 respectively.
                case 1009:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        WriteCommand writeCommand = new WriteCommand(registerAddress.getSignal(49).getMinValue(), 0, "writeCommand");
                        RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), writeCommand, tcpHeadCommand, 20);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                case 1010:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        WriteCommand writeCommand = new WriteCommand(registerAddress.getSignal(48).getMinValue(), 0, "writeCommand");
                        RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), writeCommand, tcpHeadCommand, 21);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                case 1011:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        WriteCommand writeCommand = new WriteCommand(registerAddress.getSignal(51).getMinValue(), 0, "writeCommand");
                        RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), writeCommand, tcpHeadCommand, 22);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                // ClearDataTask runs its own sequence through startClearData instead of going
                // through the request handler.
                case 1012:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        ClearDataTask task = new ClearDataTask(context, tcpHeadCommand, socketClient.getSocket());
                        task.startClearData();
                    }
                    break;
                // Property query. property_query must be present because its fields are read
                // without a null check; a missing one throws and is caught below. PROPERTY_UNIT
                // may be null, and REQ_TYPE defaults to -1.
                case 1013: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        PropertyQueryItem propertyQueryItem = (PropertyQueryItem) intent.getSerializableExtra("property_query");
                        PropertyQueryCommand.QueryItem unit = (PropertyQueryCommand.QueryItem) intent.getSerializableExtra("PROPERTY_UNIT");
                        boolean propertyFreshUserFragment = intent.getBooleanExtra("PowerGenerationForUserFragment", false);
                        PropertyQueryCommand propertyQueryCommand = new PropertyQueryCommand(propertyQueryItem.getFrameNum(), propertyQueryItem.getPropertyId(), propertyQueryItem.getStartTime(), propertyQueryItem.getEndTime(), propertyFreshUserFragment);

                        int requestCode = intent.getIntExtra("REQ_TYPE", -1);
                        PropertyRequest propertyRequest = new PropertyRequest(this, socketClient.getSocket(), tcpHeadCommand, requestCode, propertyQueryCommand, unit);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(propertyRequest));
                    }
                }
                break;
                // Writes a serialized list of values through RegisterWriter. A missing socket or
                // list ends the case through break, and REQ_TYPE defaults to 0.
                case 1026: {
                    if (socketClient == null || socketClient.getSocket() == null) {
                        break;

                    }
                    ArrayList values = (ArrayList) intent.getSerializableExtra("mapValues");
                    Logger2.debug("BaseCommandService", "write_serial :" + values);
                    if (values == null) {
                        break;

                    }
                    int val = intent.getIntExtra("REQ_TYPE", 0);
                    RegisterWriter registerWriter = new RegisterWriter(this, tcpHeadCommand, socketClient.getSocket(), values, val);
                    registerWriter.start();
                    break;
                }
                // Reads one register at signal 50's address with request code 66.
                case 1030: {
                    if (socketClient == null || socketClient.getSocket() == null) {
                        break;
                    }
                    ReadCommand readCommand = new ReadCommand(registerAddress.getSignal(50).getMinValue(), 1, "readCommand");
                    RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), readCommand,
                            tcpHeadCommand, 66);
                    InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    break;
                }
                case 1029: {
                    // Starts the router scan (0 written, as the router settings do); reply under 65.
                    if (socketClient != null && socketClient.getSocket() != null) {
                        WriteCommand writeCommand = new WriteCommand(registerAddress.getSignal(RegisterAddress.START_WIFI_SCAN).getMinValue(), 0, "writeCommand");
                        RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), writeCommand, tcpHeadCommand, 65);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                }
                case 1023:
                case 1055: {
                    // The router's signal strength (reply 55) or the 4G module's state (reply 130).
                    if (socketClient != null && socketClient.getSocket() != null) {
                        SignalPoint point = registerAddress.getSignal(tag == 1023 ? RegisterAddress.WIFI_STRENGTH : RegisterAddress.MODULE_4G_STATUS);
                        // Here the point's min value is the start address and its max value the
                        // register count. In tags 1050 and 1056 the max value is instead the value
                        // written.
                        ReadCommand readCommand = new ReadCommand(point.getMinValue(), point.getMaxValue(), "readCommand");
                        RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), readCommand, tcpHeadCommand, tag == 1023 ? 55 : 130);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                    break;
                }
                // The tags from here through 1042 hand the socket and header to a dedicated reader
                // or task that sends its own commands. Each is started by its own method: start,
                // startAsync, submit or startRead.
                case 1033:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        UpgradeInfoReader reader = new UpgradeInfoReader(context, tcpHeadCommand, socketClient.getSocket());
                        reader.start();
                    }
                    break;
                case 1035:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        // PowerArgsSettingTask receives the service itself while the readers
                        // around it receive context; after onCreate both refer to this same
                        // instance.
                        PowerArgsSettingTask task = new PowerArgsSettingTask(this, tcpHeadCommand, socketClient.getSocket());
                        task.startAsync();
                    }
                    break;
                case 1038:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        PowerInfoReader reader = new PowerInfoReader(context, tcpHeadCommand, socketClient.getSocket());
                        reader.submit();
                    }
                    break;
                case 1039:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        DeviceStatusReader reader = new DeviceStatusReader(context, tcpHeadCommand, socketClient.getSocket());
                        reader.startRead();
                    }
                    break;
                case 1041:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        new DbInfoReader(this, tcpHeadCommand, socketClient.getSocket()).start();
                    }
                    break;
                case 1042: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        CnInfoReader reader = new CnInfoReader(this, tcpHeadCommand, socketClient.getSocket());
                        reader.start();
                    }
                    break;
                }
                // Expert setting write. expert_addr and expert_num must be non-zero and
                // expert_value must be present, otherwise nothing is sent. expert_num is passed as
                // the mode and decides the payload shape.
                case 1044: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int expertAddr = intent.getIntExtra("expert_addr", 0);
                        int expertNum = intent.getIntExtra("expert_num", 0);
                        int expertValue = intent.getIntExtra("expert_value", Integer.MIN_VALUE);
                        byte[] bytes = intent.getByteArrayExtra("CUSTOM_DATA");
                        String expertName = intent.getStringExtra("expert_name");
                        ExpertConfigWriter writer = new ExpertConfigWriter(context, socketClient.getSocket(), tcpHeadCommand);
                        if (expertAddr != 0 && expertNum != 0 && expertValue != Integer.MIN_VALUE) {
                            writer.setAddress(expertAddr);
                            writer.setMode(expertNum);
                            writer.setExpertName(expertName);
                            // A mode of 1 writes expertValue as a single value; any other mode
                            // sends bytes.
                            if (expertNum == 1) {
                                writer.setValue(expertValue);
                            } else if (expertValue == -2) {
                                // -2 means the raw bytes from CUSTOM_DATA are written
                                writer.setData(bytes);
                            } else {
                                // Other modes send the value converted by ByteUtils.intToBytes.
                                // For example, expert_num 2 with expert_value 300 sends the bytes
                                // of 300.
                                writer.setData(ByteUtils.intToBytes(expertValue));
                            }
                            writer.start();
                        }
                    }
                }
                break;
                // Expert read of the named configuration. Without expert_read_type, the break
                // leaves the switch before any reader is built.
                case 1045: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        String readType = intent.getStringExtra("expert_read_type");
                        if (readType == null) {
                            break;
                        }
                        ExpertConfigReader reader = new ExpertConfigReader(context, socketClient.getSocket(), tcpHeadCommand);
                        reader.loadConfig(readType);
                        reader.startRead();
                    }
                }
                break;
                case 1047:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        OnlyPowerInfoReader reader = new OnlyPowerInfoReader(context, tcpHeadCommand, socketClient.getSocket());
                        reader.submit();
                    }
                    break;
                // Reads signals 110, 56 and 47 together through one SingleCommonReader under the
                // action read_register_info.
                case 1065:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        List<SignalPoint> signals = new ArrayList<>();
                        signals.add(RegisterAddress.getInstance().getSignal(110));
                        signals.add(RegisterAddress.getInstance().getSignal(56));
                        signals.add(RegisterAddress.getInstance().getSignal(47));
                        SingleCommonReader commonReader = new SingleCommonReader(context, tcpHeadCommand, socketClient.getSocket());
                        commonReader.setAction("read_register_info");
                        commonReader.setSignals(signals);
                        commonReader.start();
                    }
                    break;
                case 1048:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        AboutInfoReader reader = new AboutInfoReader(context, tcpHeadCommand, socketClient.getSocket());
                        reader.start();
                    }
                    break;
                // Writes signal 96's max value to its min address, with request code equal to the
                // tag. An unknown signal (null) sends nothing. Tag 1050 does the same with signal
                // 73.
                case 1056:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        SignalPoint signalPoint = RegisterAddress.getInstance().getSignal(96);
                        if (signalPoint != null) {
                            WriteCommand writeCommand = new WriteCommand(signalPoint.getMinValue(),
                                    signalPoint.getMaxValue(), "writeCommand");
                            RegisterRequest registerRequest = new RegisterRequest(context, socketClient.getSocket(), writeCommand
                                    , tcpHeadCommand, 1056);
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(registerRequest));
                        }
                    }
                    break;
                // PowerGenReader takes the "unit" extra, which defaults to -1.
                case 1051:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int writeValue = intent.getIntExtra("unit", -1);
                        PowerGenReader reader = new PowerGenReader(context, tcpHeadCommand, socketClient.getSocket(), writeValue);
                        reader.start();
                    }
                    break;
                case 1053:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        Read4GInfoTask task = new Read4GInfoTask(context, tcpHeadCommand, socketClient.getSocket());
                        task.startAsync();
                    }
                    break;
                // Socket check. This is the only case that reports a missing socket itself,
                // through socket_check_error, which is why it is excluded from the general
                // no-socket broadcast above.
                case 1052:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        SocketChecker checker = new SocketChecker(context, socketClient.getSocket());
                        checker.checkSocket();
                    } else {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("socket_check_error"));
                    }
                    break;
                case 1050:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        SignalPoint signalPoint = RegisterAddress.getInstance().getSignal(73);
                        if (signalPoint != null) {
                            WriteCommand writeCommand = new WriteCommand(signalPoint.getMinValue(),
                                    signalPoint.getMaxValue(), "writeCommand");
                            RegisterRequest registerRequest = new RegisterRequest(context, socketClient.getSocket(), writeCommand
                                    , tcpHeadCommand, 1050);
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(registerRequest));
                        }
                    }
                    break;
                // Unlike tags 1050 and 1056, this case passes the signal on without a null check.
                case 1057:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        SignalPoint signalPoint = RegisterAddress.getInstance().getSignal(102);
                        SingleCommandReader commonReader = new SingleCommandReader(context, tcpHeadCommand, socketClient.getSocket());
                        commonReader.setAction("checkRouterWifi");
                        commonReader.setSignal(signalPoint);
                        commonReader.submit();

                    }
                    break;
                // Reads one register at signal 44's address with request code 136.
                case 1059: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        ReadCommand readCommand = new ReadCommand(registerAddress.getSignal(44).getMinValue(), 1, "readCommand");
                        RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), readCommand, tcpHeadCommand, 136);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                }
                break;
                // startAddr and regNum default to -1, and REQ_TYPE is read as a String here,
                // unlike the int REQ_TYPE of other tags. All three must be present for
                // SerialNumberReader to be submitted.
                case 1061: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int startAddr = intent.getIntExtra("startAddr", -1);
                        int regNum = intent.getIntExtra("regNum", -1);
                        String reqType = intent.getStringExtra("REQ_TYPE");
                        if (startAddr != -1 && regNum != -1 && reqType != null) {
                            new SerialNumberReader(context, tcpHeadCommand, socketClient.getSocket(), startAddr, regNum, reqType).submit();
                        }
                    }
                }
                break;
                // Writes the "value" extra (default 0) to signal 108's address with request code
                // 1062. A null signal sends nothing.
                case 1062:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int writeValue = intent.getIntExtra("value", 0);
                        SignalPoint signalPoint = RegisterAddress.getInstance().getSignal(108);
                        if (signalPoint != null) {
                            WriteCommand writeCommand = new WriteCommand(signalPoint.getMinValue(), writeValue, "writeCommand");
                            RegisterRequest registerRequest = new RegisterRequest(context, socketClient.getSocket(), writeCommand
                                    , tcpHeadCommand, 1062);
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(registerRequest));
                        }

                    }
                    break;
                // Certificate setup from a serialized FileEntry list, with the key password from
                // file_key_psw set before startConfiguration.
                case 1063:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        List<FileEntry> filePaths = (List<FileEntry>) intent.getSerializableExtra("filePaths");
                        String password = intent.getStringExtra("file_key_psw");
                        CertificateConfigurator configurator = new CertificateConfigurator(context, socketClient.getSocket(), tcpHeadCommand, filePaths);
                        configurator.setKeyPassword(password);
                        configurator.startConfiguration();
                    }
                    break;
                // Accepted but only logged; nothing is sent.
                case 1064:
                    Logger2.info("BaseCommandService", "From file upload and file loading");
                    break;
                // Multi-register write of a text value. The start address and register count
                // arrive as decimal strings in extras "1070" and "1071", and the payload is the
                // UTF-8 bytes of "value". Example: "1070"="100", "1071"="2" and value "AB" give
                // address 100, count 2 and two payload bytes. expert_name (default 149) is the
                // request code.
                case 1069: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        String value = intent.getStringExtra("value");
                        String addressText = intent.getStringExtra("1070");
                        String countText = intent.getStringExtra("1071");
                        int expertType = intent.getIntExtra("expert_name", 149);
                        int tartAddress = Integer.parseInt(addressText);
                        int length = Integer.parseInt(countText);
                        Log.i("BaseCommandService", "retCode :" + expertType + " : " + tartAddress + ":" + length + ":" + value);
                        WriteMultipleCommand command = new WriteMultipleCommand(tartAddress, length, value.getBytes(Charset.forName("UTF-8")), "WriteMutilCommand");
                        RegisterRequest request1 = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, expertType);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request1));
                    }
                }
                break;
                // Uses the same address and count extras as tag 1069, but the payload is a long
                // from "value" converted by ByteUtils.longToBytes, and the request code is fixed
                // at 144.
                case 1072: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        long value = intent.getLongExtra("value", 0);
                        String addressText = intent.getStringExtra("1070");
                        String countText = intent.getStringExtra("1071");
                        int startAddress = Integer.parseInt(addressText);
                        int regNumber = Integer.parseInt(countText);
                        Log.i("BaseCommandService", "TAG_POWER_CHECK ---- :" + startAddress + ":" + regNumber + ":" + value + ":" + 144);
                        WriteMultipleCommand command = new WriteMultipleCommand(startAddress, regNumber, ByteUtils.longToBytes(value), "WriteMutilCommand");
                        RegisterRequest request1 = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, 144);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request1));
                    }
                }
                break;
                // Fixed read of two registers from 45008 with request code 145.
                case 1073: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        ReadCommand command = new ReadCommand(45008, 2, "readCommand");
                        RegisterRequest request1 = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, 145);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request1));
                    }
                }
                break;
                // ipsGetStatFlag (default false) is forwarded to startCommand.
                case 1079: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        boolean isGetStatic = intent.getBooleanExtra("ipsGetStatFlag", false);
                        IpsProtectedDataConfig ipsProtectedDataConfig = new IpsProtectedDataConfig(this, socketClient.getSocket(), tcpHeadCommand);
                        ipsProtectedDataConfig.startCommand(isGetStatic);
                    }
                }
                break;
                case 1080: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        IPSDataConfig ipsDataConfig = new IPSDataConfig(this, socketClient.getSocket(), tcpHeadCommand);
                        ipsDataConfig.startCommand();
                    }
                }
                break;
                // Tags 1081 to 1083 write the "value" extra (default 0) to fixed registers 55080,
                // 55081 and 55082, each with its own action string, through startIpsSwitch. These
                // cases call the helper without checking the socket first.
                case 1081: {
                    int writeValue = intent.getIntExtra("value", 0);
                    startIpsSwitch(tcpHeadCommand, 55080, writeValue, "ips_data_check");
                }
                break;
                case 1082: {
                    int writeValue = intent.getIntExtra("value", 0);
                    startIpsSwitch(tcpHeadCommand, 55081,
                            writeValue, "ips_external_singal_write");
                }
                break;
                case 1083: {
                    int writeValue = intent.getIntExtra("value", 0);
                    startIpsSwitch(tcpHeadCommand, 55082,
                            writeValue, "ips_local_command_write");
                }
                break;
                // Multi-register write where REGISTER_VALUE is used as the register count and
                // CUSTOM_DATA as the payload, neither checked for presence; the request code is 3.
                // Tag 1125 is the same but takes its request code from REQ_TYPE (default -1).
                case 1084: {
                    int registerValue = intent.getIntExtra("REGISTER_VALUE", Integer.MIN_VALUE);
                    int registerAddr = intent.getIntExtra("ADDR_OFFSET", Integer.MIN_VALUE);
                    byte[] bytes = intent.getByteArrayExtra("CUSTOM_DATA");
                    if (socketClient != null && socketClient.getSocket() != null) {
                        WriteMultipleCommand command = new WriteMultipleCommand(registerAddr, registerValue, bytes, "WriteMutilCommand");
                        RegisterRequest request1 = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, 3);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request1));
                    }
                }
                break;
                case 1088: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        AddModelConfig config = new AddModelConfig(this, socketClient.getSocket(), tcpHeadCommand);
                        config.startCommand();
                    }
                }
                break;
                // Tags 1089 and 1101 go to helpers that use the socket without a check at this
                // point.
                case 1089: {
                    writeDbcnCommand(intent, tcpHeadCommand);
                }
                break;
                case 1101: {
                    startPlcSettings(tcpHeadCommand);
                }
                break;
                // Writes 0 to register 45037 with request code 164.
                case 1104: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        WriteCommand writeCommand = new WriteCommand(45037, 0, "writeCommand");
                        RegisterRequest registerRequest = new RegisterRequest(this, socketClient.getSocket(), writeCommand
                                , tcpHeadCommand, 164);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(registerRequest));
                    }
                }
                break;
                case 1094: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        QuickShutdownConfig quickShutdownConfig = new QuickShutdownConfig(this, socketClient.getSocket(), tcpHeadCommand);
                        quickShutdownConfig.startCommand();
                    }
                }
                break;
                case 1095:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        // PLC logs (DC_PLC_* files); their class names are crossed with 1096's.
                        new OptimizerUploadConfig(this, socketClient.getSocket(), tcpHeadCommand).startCommand();
                    }
                    break;
                case 1096:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        // The optimizer log (OptimizerLog.txt, file 0x43).
                        new PLCUploadConfig(this, socketClient.getSocket(), tcpHeadCommand).startCommand();
                    }
                    break;
                // Upload like tag 6, but CUSTOM_DATA is cast to ParamCustomData. FILE_TYPE and
                // REQ_TYPE are required, and retry_times defaults to 5.
                case 1105: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int request = intent.getIntExtra("FILE_TYPE", Integer.MIN_VALUE);
                        ParamCustomData customData = (ParamCustomData) intent.getSerializableExtra("CUSTOM_DATA");
                        int requestCode = intent.getIntExtra("REQ_TYPE", Integer.MIN_VALUE);
                        int retryTime = intent.getIntExtra("retry_times", 5);
                        if (request != Integer.MIN_VALUE && requestCode != Integer.MIN_VALUE) {
                            FileUploadStartCommand fileUploadStartCommand = new FileUploadStartCommand("FileUploadStartCommand", request, customData);
                            FileUploadRequest2 fileUploadRequest = new FileUploadRequest2(this, socketClient.getSocket(), fileUploadStartCommand, tcpHeadCommand, requestCode, retryTime);
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(fileUploadRequest));
                        }
                    }
                }
                break;
                // Tags 1119 and 1120 read 21 registers from 55022 and 55001, with request codes
                // 178 and 179. Tag 1121 reads one register at 37207 with code 180.
                case 1119: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        ReadCommand command = new ReadCommand(55022, 21, "readCommand");
                        RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, 178);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                    }
                }
                break;
                case 1120: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        ReadCommand command = new ReadCommand(55001, 21, "readCommand");
                        RegisterRequest request1 = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, 179);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request1));
                    }
                }
                break;
                case 1121: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        ReadCommand command = new ReadCommand(37207, 1, "readCommand");
                        RegisterRequest request1 = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, 180);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request1));
                    }
                }
                break;
                // Single-register write like tag 3, but with the fixed request code 181.
                case 1122: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        int registerValue = intent.getIntExtra("REGISTER_VALUE", Integer.MIN_VALUE);
                        int registerAddr = intent.getIntExtra("ADDR_OFFSET", Integer.MIN_VALUE);
                        if (registerAddr != Integer.MIN_VALUE && registerValue != Integer.MIN_VALUE) {
                            WriteCommand command = new WriteCommand(registerAddr, registerValue, "writeCommand");
                            RegisterRequest request1 = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, 181);
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request1));
                        }
                    }
                }
                break;
                // Stops the upload of file type 161 that tag 23 starts; request code -10.
                case 1117: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        FileUpLoadStopCommand command = new FileUpLoadStopCommand(161, "FileUpLoadStopCommand");
                        FileUploadRequest request1 = new FileUploadRequest(this, socketClient.getSocket(), command, tcpHeadCommand, -10);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request1));
                    }
                }
                break;
                case 1125: {
                    int registerValue = intent.getIntExtra("REGISTER_VALUE", Integer.MIN_VALUE);
                    int registerAddr = intent.getIntExtra("ADDR_OFFSET", Integer.MIN_VALUE);
                    byte[] bytes = intent.getByteArrayExtra("CUSTOM_DATA");
                    int reqType = intent.getIntExtra("REQ_TYPE", -1);
                    if (socketClient != null && socketClient.getSocket() != null) {
                        WriteMultipleCommand command = new WriteMultipleCommand(registerAddr, registerValue, bytes, "WriteMutilCommand");
                        RegisterRequest request1 = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, reqType);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request1));
                    }

                }
                break;
                // Reads 30 registers from 43067 with request code 167. Only socketClient is
                // checked here, not its socket.
                case 1111: {
                    ReadCommand command = new ReadCommand(43067, 30, "readCommand");
                    if (socketClient == null) {
                        Logger2.info("BaseCommandService", "socketClient is null");
                        break;
                    }
                    RegisterRequest request = new RegisterRequest(this, socketClient.getSocket(), command, tcpHeadCommand, 167);
                    InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(request));
                }
                break;
                // isread (default true) chooses between reading register 43066 and writing
                // management_sys_protocol_type (default 1) to it. Both directions report under
                // request code 173.
                case 1113:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        boolean isRead = intent.getBooleanExtra("isread", true);
                        if (isRead) {
                            ReadCommand readCommand = new ReadCommand(43066, 1, "readCommand");
                            RegisterRequest readRequest = new RegisterRequest(this, socketClient.getSocket(), readCommand, tcpHeadCommand, 173);
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(readRequest));
                        } else {
                            int writeValue = intent.getIntExtra("management_sys_protocol_type", 1);
                            WriteCommand writeCommand = new WriteCommand(43066, writeValue, "writeCommand");
                            RegisterRequest writeRequest = new RegisterRequest(this, socketClient.getSocket(), writeCommand, tcpHeadCommand, 173);
                            InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(writeRequest));
                        }
                    }
                    break;
                // Tags 1076 to 1078 each read one register (51259, 55081, 55082) with the tag
                // itself as request code. They go through a helper that does not check the socket.
                case 1076:
                    sendReadCommand(tcpHeadCommand, 51259, 1, 1076);
                    break;
                case 1077:
                    sendReadCommand(tcpHeadCommand, 55081, 1, 1077);
                    break;
                case 1078:
                    sendReadCommand(tcpHeadCommand, 55082, 1, 1078);
                    break;
                // DongleInfoReader sends its own requests through requestDongleInfo, outside the
                // request handler.
                case 1146: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        DongleInfoReader reader = new DongleInfoReader(context, tcpHeadCommand, socketClient.getSocket());
                        reader.requestDongleInfo();
                    }
                }
                break;
                // Loads raw CUSTOM_DATA bytes with no file. The header flag is set to the next
                // sequence number first, then FileLoadRequest is created with (-1, 69) and
                // activation on. Tag 1126 does the same with (0x00be, 75).
                case 1116: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        byte[] bytes = intent.getByteArrayExtra("CUSTOM_DATA");
                        tcpHeadCommand.setFlag(SequenceGenerator.getInstance().nextSequence());
                        FileLoadRequest fileLoadTask = new FileLoadRequest(context, socketClient.getSocket(), tcpHeadCommand, -1, 69);
                        fileLoadTask.setActivate(true);
                        fileLoadTask.setFile(null);
                        fileLoadTask.setData(bytes);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(fileLoadTask));
                    }
                }
                break;
                case 1126: {
                    if (socketClient != null && socketClient.getSocket() != null) {
                        byte[] bytes = intent.getByteArrayExtra("CUSTOM_DATA");
                        tcpHeadCommand.setFlag(SequenceGenerator.getInstance().nextSequence());
                        FileLoadRequest fileLoadTask = new FileLoadRequest(context, socketClient.getSocket(), tcpHeadCommand, 0x00be, 75);
                        fileLoadTask.setActivate(true);
                        fileLoadTask.setFile(null);
                        fileLoadTask.setData(bytes);
                        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(fileLoadTask));
                    }
                }
                break;
                case 1086:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        // APN settings of the SIM card, answered as "read_sim_4g_in".
                        new Sim4GConfig(this, socketClient.getSocket(), tcpHeadCommand).startCommand();
                    }
                    break;
                case 1143:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        DbStatusConfig dbStatusConfig = new DbStatusConfig(this, socketClient.getSocket(), tcpHeadCommand);
                        dbStatusConfig.startCommand();
                    }
                    break;
                // Unknown tags, including a missing TAG, are ignored apart from the timer restart
                // and the possible no-socket broadcast above.
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions from any case are logged here, so the service still returns its normal
            // start result. Examples are a NumberFormatException from parseInt on a missing "1070"
            // extra, or a NullPointerException from an absent required extra.
            Logger2.warn("BaseCommandService", " msg = " + e.getMessage(), e);
        }

        // Every path returns the Service default start result, so the framework default decides
        // the restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts PLCSettingsConfig with the current header. socketClient must be non-null here because
     * the caller does not check it.
     */
    private void startPlcSettings(TcpHeadCommand tcpHeadCommand) {
        PLCSettingsConfig plcSettingsConfig = new PLCSettingsConfig(this, socketClient.getSocket(), tcpHeadCommand);
        plcSettingsConfig.startCommand();
    }

    /**
     * Parses the same "1070"/"1071" address and count strings as tag 1069. It hands them, the text
     * value and the expert_name request code (default 149) to WriteDBCNCommand through writeData
     * before startCommand runs. socketClient must be non-null here.
     */
    private void writeDbcnCommand(Intent intent, TcpHeadCommand tcpHeadCommand) {
        String value = intent.getStringExtra("value");
        String addressText = intent.getStringExtra("1070");
        String countText = intent.getStringExtra("1071");
        int startAddr = Integer.parseInt(addressText);
        int regNum = Integer.parseInt(countText);
        int expertType = intent.getIntExtra("expert_name", 149);
        WriteDBCNCommand dbcnWriteCommand = new WriteDBCNCommand(this, socketClient.getSocket(), tcpHeadCommand);
        dbcnWriteCommand.writeData(startAddr, regNum, value, expertType);
        dbcnWriteCommand.startCommand();
    }

    /**
     * Builds one IPSSwitchConfig for a single register write and hands the action string over with
     * it. socketClient must be non-null here.
     */
    private void startIpsSwitch(TcpHeadCommand tcpHeadCommand, int registerAddr, int writeValue, String action) {
        IPSSwitchConfig ipsSwitchConfig = new IPSSwitchConfig(this, socketClient.getSocket(), tcpHeadCommand, registerAddr, writeValue, action);
        ipsSwitchConfig.startCommand();
    }

    /**
     * Shared by tags 1076 to 1078: a read of registerNum registers, posted through CommandRunnable
     * like the inline cases.
     */
    private void sendReadCommand(TcpHeadCommand tcpHeadCommand, int registerAddr, int registerNum, int requestCode) {
        ReadCommand readCommand = new ReadCommand(registerAddr, registerNum, "readCommand");
        RegisterRequest registerRequest = new RegisterRequest(this, socketClient.getSocket(), readCommand, tcpHeadCommand, requestCode);
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new CommandRunnable(registerRequest));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        // Also resets the static idle state, because lastCommandTime and tenMinTimeout outlive any
        // earlier instance of the service.
        super.onCreate();
        // startForeground needs a non-zero notification id; 1 is used here with an empty
        // Notification. From API 26 the notification must name a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("connect_service",
                    "Inverter connection", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            startForeground(1, new Notification.Builder(this, "connect_service").build());
        } else {
            startForeground(1, new Notification());
        }
        // context must be set before any command or timeout broadcast uses it.
        context = this;
        setLastCommandTime(0);
        tenMinTimeout = false;
    }

    @Override
    public void onDestroy() {
        // Removing message 4 means no ten_min_timeout broadcast fires after destruction. The link
        // monitor singleton is stopped before the superclass teardown.
        Logger2.info("BaseCommandService", "Relink Automatic build service stop");
        destroyed = true;
        running = false;
        timeoutHandler.removeMessages(4);
        LinkMonitor.getInstance().stop();
        super.onDestroy();
    }


    /**
     * Adapts a Request to Runnable so it can be posted to the request handler. execute() runs when
     * the handler runs the posted task, not during onStartCommand.
     */
    static class CommandRunnable implements Runnable {

        private Request command;

        public CommandRunnable(Request request) {
            command = request;
        }

        @Override
        public void run() {
            command.execute();
        }
    }

    /**
     * Gives bound clients in the same process direct access to the service object.
     */
    public class LocalBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }
}

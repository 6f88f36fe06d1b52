/*
 * Pulls one of four log kinds from a connected device or from the app's own files, saves them to a
 * temporary folder, zips them into the log folder and reports back through the caller's Handler.
 * downLoadLog picks a path by type code. Each path runs asynchronously through transfer callbacks
 * or worker threads, and ends in zipLogFile or upAPPlog, or in a failure message. The Handler
 * receives what 0 with an Integer percent in obj for progress, what 2 when the archive is done and
 * what 3 on failure. The uploader fields are shared with clearFile, which cancels whatever
 * transfer they still hold.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.filetransfer.upload.FileCallback;
import com.huawei.filetransfer.upload.FileInfo;
import com.huawei.filetransfer.upload.FileItem;
import com.huawei.filetransfer.upload.FileListUploader;
import com.huawei.filetransfer.upload.TransferTask;
import com.huawei.filetransfer.upload.UploadListener;
import com.huawei.upload.FileUploader;
import com.huawei.property.ParameterItem;
import com.huawei.diagnose.log.LogEntry;
import com.huawei.diagnose.log.LogFileWriter;
import com.huawei.diagnose.log.LogQuery;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.BatteryLogExporter;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.ErrorToast;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.ModbusHelper;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ZipCompressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the battery exporter's listener so that parsing progress and completion of the
 * battery log flow into the same Handler messages and zip step as the other log kinds.
 */
public class LogDownLoad implements BatteryLogExporter.ExportListener{
    public static final String TAG = "LogDownLoad";

    //log类型
    private static final int INVERT_LOG = 0;
    private static final int BATTERY_LOG = 1;
    private static final int APP_LOG = 2;
    private static final int OPT_LOG = 3;
    //日志返回类型
    private static final int LOG_PROGRESS = 0;
    /**
     * Together with LOG_PROGRESS these are the Message.what values sent to mHandler; only progress
     * messages carry a payload, an Integer percent in obj.
     */
    private static final int LOG_FINISHIED = 2;
    private static final int LOG_FAILLED = 3;

    private static final String OPT_LOG_NAME = "optimizer_log";
    private static final String BATTERY_LOG_NAME = "battery_log";
    private static final String INVERT_LOG_NAME = "inverter_log";

    /**
     * Register addresses for the register-driven optimizer export: the first is written to start
     * it, and the second is polled for a progress value read as text.
     */
    private static final int SIG_ID_OPT_EXPORT = 0xB825;
    private static final int SIG_ID_OPT_EXPORT_PROGRESS = 0x9154;

    /**
     * Also serves as a one-shot guard: fetchLogs clears it on the first result so that a repeated
     * callback does nothing.
     */
    private LogFileWriter mLogManager; // 日志管理对象
    private TransferTask mFileUpload;
    private Handler mHandler;
    /**
     * Opened and closed within a single writeToFile call, and null between calls.
     */
    private FileOutputStream fileOutputStream;

    //日志缓存
    private String mLogPath = LogActionNewActivity.LOG_PATH_TEMP; //log存放路径

    private Context context;
    private BatteryLogExporter batteryLogParse;
    /**
     * Held so that clearFile can cancel the inverter transfer; onComplete cancels and clears it
     * once its files are written.
     */
    private FileListUploader mLogListUploadUtil;

    /**
     * The battery exporter is created here with this object as its listener, so its callbacks
     * reach the same mHandler.
     */
    public LogDownLoad(Context context, Handler handler){
        this.context = context;
        this.mHandler = handler;
        batteryLogParse = new BatteryLogExporter(context);
        batteryLogParse.setListener(this);
    }

    //开始下载log
    public void downLoadLog(final int logType){
        // An unknown type code starts nothing, so the caller receives no message at all.
        switch (logType){
            case INVERT_LOG:
                loadInvertLog();
                break;
            case BATTERY_LOG:
                loadBatteryLog();
                break;
            case APP_LOG:
                copyAPPLog();
                break;
            case OPT_LOG:
                loadOptimizerLogAll();
                break;
            default:
                break;
        }
    }

    /*************************************逆变器日志**********************************************/
    //1 查询列表
    private void loadInvertLog() {
        Logger2.info(TAG, "loadInvertLog");
        // The shared writer is given the application's handler and protocol before the query
        // starts, and the query's callbacks run against them.
        mLogManager = LogFileWriter.getInstance();
        mLogManager.setHandler(SolarApplication.getInstance().getHandler());
        mLogManager.setConfig(SolarApplication.getInstance().getModbusProtocol());
        mLogManager.query(new LogQuery(SolarApplication.getInstance().getHandler()) {
            @Override
            public int onQueryFailed(int error) {
                mHandler.sendEmptyMessage(LOG_FAILLED);
                return 0;
            }

            @Override
            public int getLogCount() {
                return 0;
            }

            @Override
            public int fetchLogs(List<LogEntry> list) {

                Logger2.info(TAG, "loadInvertLog procOnSuccess");
                // Because mLogManager is set to null right after this check, a second fetchLogs
                // for the same query returns early instead of starting a second download.
                if(mLogManager == null){
                    Logger2.info(TAG, "loadInvertLog procOnSuccess return");
                    return 0;
                }
                mLogManager = null;
                List<LogEntry> uploadList = removeUnusedFileLog(list);
                for (LogEntry logEntry : uploadList) {
                    Logger2.info("", String.format("startLoadLog Log type:0x%02X, name: %s", logEntry.getId(), logEntry.getName()));
                }
                // If the screen has gone away, the filtered list is dropped and no message is
                // sent.
                if (LogActionNewActivity.mActivityDestoried) {
                    return 0;
                }
                downLoadFileList(uploadList);
                return 0;
            }
        });
    }

    //2 下载列表
    void downLoadFileList(List<LogEntry> list) {
        // Turns each LogEntry into a FileInfo that keeps its id and name and has size 0, then
        // transfers the whole list in one upload whose progress is forwarded unchanged.
        Logger2.info(TAG, "downLoadFileList");
        SolarApplication app = SolarApplication.getInstance();
        mLogListUploadUtil = new FileListUploader(app.getHandler(),app.getModbusProtocol());

        List<FileInfo> fileList = new ArrayList<>();
        for (LogEntry entry : list) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setType(entry.getId());
            fileInfo.setName(entry.getName());
            fileInfo.setSize(0);
            fileList.add(fileInfo);
        }
        mLogListUploadUtil.upload(fileList, new UploadListener(SolarApplication.getInstance().getHandler()) {
            @Override
            public int onError(int error) {
                mHandler.sendEmptyMessage(LOG_FAILLED);
                return 0;
            }

            @Override
            public int onProgress(int uploadRate) {
                sendUpdateProgress(uploadRate,LOG_PROGRESS);
                return 0;
            }

            @Override
            public int onComplete(List<FileItem> fileList) {
                Logger2.info(TAG, "downLoadFileList procOnSuccess");
                // The field is cleared at the end of this callback, so a repeated onComplete skips
                // both the writing and the zipping.
                if(mLogListUploadUtil == null){
                    Logger2.info(TAG, "downLoadFileList procOnSuccess return");
                    return 0;
                }
                /*******************写文件*******************/
                boolean isWriteSuc = false;
                for (FileItem log : fileList) {
                    // Only items with errorCode 0 are written, and each is written in one call
                    // under its own name in the temp log directory.
                    if (log.getErrorCode() != 0) {
                        continue;
                    }
                    FileInfo info = log.getInfo();
                    int ret = LogFileWriter.writeFile(log.getData(), DeviceConfig.tempLogDir, info.getName());
                    if (ret == 0) {
                        isWriteSuc = true;
                        Logger2.info(TAG, "downLoadFileList write ok:"+info.getName());
                    } else {
                        Logger2.info(TAG, "downLoadFileList write fail:"+info.getName());
                    }
                }
                // The uploader is cancelled and released before zipping, so a later clearFile
                // finds nothing to cancel here.
                if(mLogListUploadUtil != null){
                    mLogListUploadUtil.cancel();
                    mLogListUploadUtil = null;
                }
                // One written file is enough to zip the whole temp folder as inverter_log, and
                // items that failed are just absent from the archive.
                if (isWriteSuc) {
                    zipLogFile(INVERT_LOG_NAME);
                } else {
                    mHandler.sendEmptyMessage(LOG_FAILLED);
                }

                return 0;
            }
        });
    }

    // 过滤掉电池以及优化器文件
    private List<LogEntry> removeUnusedFileLog(List<LogEntry> list) {
        List<LogEntry> result = new ArrayList<LogEntry>();

        // 当电池&优化器
        if ((LogActionNewActivity.mPlcStatus > 0 && LogActionNewActivity.mOPtStatus > 0)
                || LogActionNewActivity.plcOnline) {
            result.addAll(list);
            return result;
        }

        for (LogEntry item : list) {
            int type = item.getId();

            // Otherwise only ids 0x3A and 0x41 are dropped, so entries with ids 0x3A, 0x10 and
            // 0x41 leave just 0x10.
            if ((type == 0x3A) ||   // 主控日志，电池日志
                    (type == 0x41)) {   // 优化器
                continue;
            }
            result.add(item);
        }

        return result;
    }

    /*************************************电池日志**********************************************/
    private void loadBatteryLog() {
        // Kept in mFileUpload so that clearFile can cancel it; a single file of type 0x46 is
        // requested with size 0.
        mFileUpload = new FileUploader(mHandler);
        mFileUpload.deliver(SolarApplication.getInstance().getModbusProtocol());
        FileInfo fileInfo = new FileInfo();
        fileInfo.setSize(0);
        fileInfo.setType(0x46);
        mFileUpload.start(fileInfo, new FileCallback(mHandler) {
            @Override
            public void onFailure(int error) {
                Logger2.info(TAG, "battery download fail! " + error);
                mHandler.sendEmptyMessage(LOG_FAILLED);
            }

            // Transfer progress is not forwarded; the battery path reports progress only from the
            // exporter, through sendBatteryProgress.
            @Override
            public void onProgress(int progress, int current, int total) {

            }

            @Override
            public void onSuccess(byte[] fileData) {
                // The raw bytes are saved as battery.emap in the temp folder and then parsed;
                // zipping waits until batteryLogFinished is called.
                writeToFile(fileData, "battery.emap");
                batteryLogParse.parseResponse(fileData);
            }
        });
    }

    /**
     * Creates the temp folder and the file if they are missing, then replaces the file's content
     * with fileData, because FileOutputStream opens without append. Null or empty data still
     * leaves an empty file. Errors are only logged and the method returns normally either way. The
     * stream is closed and nulled in finally, so each call stands alone.
     */
    public void writeToFile(byte[] fileData, String fileName) {

        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        try {
            if (fileOutputStream == null) {
                String dir = DeviceConfig.tempLogDir;
                File file = new File(dir);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        Logger2.info(TAG, "create file fail");
                    }
                }
                file = new File(file, fileName);
                if (!file.exists()) {
                    try {
                        if (!file.createNewFile()) {
                            Logger2.info(TAG, "create file fail");
                        }
                    } catch (IOException e) {
                        Logger2.logException("writeToFile", "writeToFile", e);
                    }
                }
                fileOutputStream = new FileOutputStream(file);
            }
            if (fileData != null && fileData.length > 0) {
                fileOutputStream.write(fileData, 0, fileData.length);
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            Logger2.logException("writeToFile", "writeToFile catch", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    fileOutputStream = null;
                } catch (IOException e) {
                    Logger2.logException("closeFileOutput", "closeFileOutput error", e);
                }
            }
        }

    }

    /*************************************APP日志**********************************************/
    /**
     * 拷贝最近一个月的数据
     */
    public void copyAPPLog() {
        // Copies app .txt logs newer than the one-month cutoff into LOG_PATH_APP_LOG_TEMP on a
        // worker thread and reports up to 80 percent. It then hands off to upAPPlog, which reports
        // 100 on success.
        Logger2.info(TAG, "upCompressAPPLog");
        Thread copyDefaultFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> listFile = SolarUtils.listFiles(LogActionNewActivity.LOG_PATH_APP_LOG, "txt", false);
                try {
                    int lastMonth = getLastMouth();
                    // With no files, progress jumps to 80 and the temp folder is zipped as it
                    // stands.
                    if (listFile == null || listFile.isEmpty()) {
                        sendUpdateProgress((int)((float)80),LOG_PROGRESS);
                        upAPPlog();
                        return;
                    }
                    int size = listFile.size();
                    for (int i = 0; i < size; i++) {
                        // Leaving here sends no message, so the caller sees neither finish nor
                        // failure.
                        if (LogActionNewActivity.mActivityDestoried) {
                            return;
                        }
                        File mFile = new File(listFile.get(i));
                        String fileNameStr = mFile.getName();//文件名
                        // Names without an underscore are not copied, but at the last index the
                        // zip still starts, so reaching the end leads to upAPPlog whatever the
                        // last file is.
                        if (!fileNameStr.contains("_")) {
                            if (i == size - 1) {
                                sendUpdateProgress((int) (0.8 * (float) 100),LOG_PROGRESS);
                                upAPPlog();
                            }
                            continue;
                        }
                        String yearMonth = fileNameStr.split("_")[0];
                        // The text before the first underscore must be numeric in yyyyMMdd form to
                        // compare with getLastMouth. A non-numeric prefix throws, and the outer
                        // catch ends the whole loop without zipping and reports failure.
                        if (Integer.parseInt(yearMonth) > lastMonth) {
                            // Only a prefix strictly greater than the cutoff is copied; one equal
                            // to it is treated as old.
                            Logger2.info("-----------AS", "----3");
                            Logger2.copyFile(listFile.get(i), LogActionNewActivity.LOG_PATH_APP_LOG_TEMP + File.separator + fileNameStr, true);
                            if (i < size - 1) {
                                // Division comes first: with 3 files, i = 1 gives 100 / 3 * 1 =
                                // 33, reported as (int)(0.8 * 33) = 26.
                                int progress = 100 / size * i;
                                sendUpdateProgress((int) (0.8 * progress),LOG_PROGRESS);
                            } else {
                                sendUpdateProgress((int) (0.8 * (float) 100),LOG_PROGRESS);
                                upAPPlog();
                            }
                        } else {
                            // Old files are not copied but move the progress forward the same way,
                            // and the last index still starts the zip.
                            if (i < size - 1) {
                                int progress = 100 / size * i;
                                sendUpdateProgress((int) (0.8 * progress),LOG_PROGRESS);
                            } else {
                                sendUpdateProgress((int) (0.8 * (float) 100),LOG_PROGRESS);
                                upAPPlog();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.debug(TAG, "upCompressAPPLog exception");
                    mHandler.sendEmptyMessage(LOG_FAILLED);
                }
            }
        });
        copyDefaultFileThread.start();
    }

    private void upAPPlog() {
        // Zips LOG_PATH_APP_LOG_TEMP into mLogPath under the name app_log on a new thread.
        ZipCompressor compressor = new ZipCompressor(mLogPath, "app_log", new File(LogActionNewActivity.LOG_PATH_APP_LOG_TEMP), new ZipCompressor.ZipCallback() {

            @Override
            public void onSuccess(String path) {
                sendUpdateProgress(100,LOG_PROGRESS);
                SolarUtils.deleteRecursively(LogActionNewActivity.LOG_PATH_APP_LOG_TEMP);
                // The finish message is sent 100 ms later, after the 100 percent update and the
                // deletion of the temp copies.
                mHandler.sendEmptyMessageDelayed(LOG_FINISHIED, 100);
            }

            @Override
            public void onFailure() {
                // On failure the temp copies are left in LOG_PATH_APP_LOG_TEMP.
                mHandler.sendEmptyMessage(LOG_FAILLED);
                Logger2.info(TAG, "APP日志下载成功,压缩失败:" + mLogPath);
            }
        });
        new Thread(compressor).start();
    }

    /**
     * Builds the date one calendar month before now and strips the dashes into an eight-digit
     * yyyyMMdd number, the same form as the file-name prefixes. If parsing fails it returns 0, and
     * then every numeric prefix above zero counts as recent.
     */
    private int getLastMouth() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar time = Calendar.getInstance();
        time.setTime(new Date());
        time.add(Calendar.MONTH, -1);
        String start = format.format(time.getTime());
        int month = 0;
        try {
            month = Integer.parseInt(start.replace("-", ""));
        } catch (Exception e) {
            Logger2.logException("Tag", "getLastMouth", e);
        }
        return month;
    }

    /***************************************优化器日志*****************************************/
    private void loadOptimizerLogAll(){
        // Devices matching isSmallThreeStrict fetch the optimizer file directly; others first
        // start an export through a register write and poll its progress until it reaches 100.
        if (MachineRecognitionUtils.isSmallThreeStrict()) {
            startLoadOptimizerLog();
        }else {
            loadOptimizerLog();
        }
    }
    private void loadOptimizerLog() {

        ArrayList<RegisterRequest> requests = new ArrayList<>();
        // Writing 0 to the export register asks the device to prepare the optimizer log. Its
        // progress is then read from SIG_ID_OPT_EXPORT_PROGRESS.
        RegisterRequest request1 = new RegisterRequest(SIG_ID_OPT_EXPORT, 1, 0);
        requests.add(request1);

        ConnectServiceUtil.writeRegister(requests, new CallbackDispatcher.MapListener() {

            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> resultMap) {

                // A non-empty response byte array counts as accepted and starts polling. Otherwise
                // the response code and length are passed to ErrorToast, narrowed to bytes, and
                // failure is reported.
                byte[] value = resultMap.get(SIG_ID_OPT_EXPORT).getResponseBytes();
                if (value != null && value.length > 0) {
                    Logger2.info(TAG, "setPlcLogValue success");

                    // 获取导出进度
                    getOptExportProgress();
                } else {
                    ErrorToast.showErrCode((byte) resultMap.get(SIG_ID_OPT_EXPORT).getResponseCode(),
                            (byte) resultMap.get(SIG_ID_OPT_EXPORT).getResponseLength());
                    mHandler.sendEmptyMessage(LOG_FAILLED);
                }
            }
        });
    }
    /**
     * Transfers the file of type 0x43 through a new FileUploader, stored in mFileUpload so that
     * clearFile can cancel it.
     */
    private void startLoadOptimizerLog(){
        Logger2.info(TAG, "startLoadOptimizerLog");
        mFileUpload = new FileUploader(mHandler);
        mFileUpload.deliver(SolarApplication.getInstance().getModbusProtocol());
        FileInfo fileInfo = new FileInfo();
        fileInfo.setSize(0);
        fileInfo.setType(0x43);
        mFileUpload.start(fileInfo, new FileCallback(mHandler) {
            @Override
            public void onFailure(int error) {
                Logger2.info(TAG, "optimizer download procOnError");
                // Besides the failure message, a short toast is shown with the check_opt_access
                // string.
                Toast.makeText(context, R.string.check_opt_access, Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessage(LOG_FAILLED);
            }

            @Override
            public void onProgress(int progress, int current, int total) {

            }

            @Override
            public void onSuccess(byte[] fileData) {

                // The whole payload is written to OptimizerLog.txt; a return of 0 means it was
                // written, and the temp folder is then zipped as optimizer_log.
                int ret = LogFileWriter.writeFile(fileData, DeviceConfig.tempLogDir, "OptimizerLog.txt");
                if (ret == 0) {
                    zipLogFile(OPT_LOG_NAME);
                } else {
                    mHandler.sendEmptyMessage(LOG_FAILLED);
                }
            }
        });
    }
    /**
     * Reads the progress register once per call and compares its value as text.
     */
    private void getOptExportProgress() {
        Logger2.info(TAG, "getOptExportProgress");
        List<Integer> addrList = new ArrayList<>();
        addrList.add(SIG_ID_OPT_EXPORT_PROGRESS);
        ModbusHelper.readRegisterMap(addrList, new ModbusHelper.RegisterMapCallback() {
            @Override
            public void onRegisterMap(AbstractMap<Integer, ParameterItem> info) {

                ParameterItem plcProgressSig = info.get(SIG_ID_OPT_EXPORT_PROGRESS);
                // Once the screen is gone, polling stops without sending a message.
                if (LogActionNewActivity.mActivityDestoried)
                    return;
                if (plcProgressSig != null && !TextUtils.isEmpty(plcProgressSig.toString())) {
                    // Only the exact text "100" ends polling and starts the file transfer. Any
                    // other value is parsed with Integer.parseInt as a percent and read again
                    // after 3000 ms through timeHandle.
                    if (plcProgressSig.toString().equals("100")) {
                        Logger2.info(TAG, "OptProgress :" + plcProgressSig.toString());
                        sendUpdateProgress(Integer.parseInt(plcProgressSig.toString()),LOG_PROGRESS);
                        startLoadOptimizerLog();
                    } else {
                        sendUpdateProgress(Integer.parseInt(plcProgressSig.toString()),LOG_PROGRESS);
                        // 轮询获取Optimizer日志导出进度
                        timeHandle.sendEmptyMessageDelayed(LOG_PROGRESS, 3000);
                    }
                } else {
                    // A missing or empty value ends the export as failed.
                    mHandler.sendEmptyMessage(LOG_FAILLED);
                }
            }
        });

    }
    //延时获取opt日志进度
    private Handler timeHandle = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            getOptExportProgress();
        }
    };
    /******************************************清楚文件**********************************************/
    public void clearFile() {
        LogActionNewActivity.setmActivityDestoried(false);
        if(mFileUpload != null){
            mFileUpload.cancel();
        }
        if(mLogListUploadUtil != null){
            mLogListUploadUtil.cancel();
        }
    }
    /**********************************压缩************************************************/
    /**
     * 压缩日志文件
     */
    public void zipLogFile(final String fileDirName) {
        Logger2.info(TAG, "zipLogFile:" + fileDirName);
        ZipCompressor compressor = new ZipCompressor(mLogPath, fileDirName, new File(DeviceConfig.tempLogDir), new ZipCompressor.ZipCallback() {
            @Override
            public void onSuccess(String path) {
                SolarUtils.deleteRecursively(DeviceConfig.tempLogDir);
                mHandler.sendEmptyMessage(LOG_FINISHIED);
            }

            @Override
            public void onFailure() {
                SolarUtils.deleteRecursively(DeviceConfig.tempLogDir);
                mHandler.sendEmptyMessage(LOG_FAILLED);
            }
        });
        new Thread(compressor).start();
    }
    /**********************************battery解析***********************/
    private void sendUpdateProgress(int uploadRate,int callBackCode){
        // Boxes the value as an Integer in obj; in this class it is called only with LOG_PROGRESS.
        android.os.Message message = new android.os.Message();
        message.what = callBackCode;
        message.obj = uploadRate;
        mHandler.sendMessage(message);
    }

    @Override
    public void sendBatteryProgress(int progress) {
        // Progress from battery parsing is forwarded unchanged.
        sendUpdateProgress(progress,LOG_PROGRESS);
    }

    @Override
    public void batteryLogFinished() {
        // Called by the exporter when parsing ends; the temp folder, which holds battery.emap, is
        // then zipped as battery_log.
        zipLogFile(BATTERY_LOG_NAME);
    }
}

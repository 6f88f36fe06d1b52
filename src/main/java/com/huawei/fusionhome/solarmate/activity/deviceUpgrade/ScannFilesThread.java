/*
 * Walks a directory tree and reports upgrade files to a Handler: a what-1 message carrying a
 * FileInfo for each target file name not yet reported, then an empty message 0 when the walk ends
 * or is stopped. The root is first scanned for files only. Reaching its last entry flips
 * firstCome, and the root is scanned again, this time descending into subfolders. All recursive
 * calls share the counters, firstCome and the name list.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade;

import android.os.Handler;
import android.os.Message;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.solarmate.entity.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScannFilesThread extends Thread {

    private static final String TAG = "ScannFilesThread";

    /**
     * Counts entries across every call and is never reset, so it equals the root's entry count
     * only at the end of the first pass.
     */
    int i = 0;

    int j = 0;

    /**
     * True only during the first pass over the root, while subfolders are skipped.
     */
    boolean firstCome = true;

    /**
     * Names of files already reported. Matching is by name alone, so same-named files in two
     * folders are reported once.
     */
    ArrayList<String> name = new ArrayList<String>();

    /**
     * Set by stopThread from another thread, and read at the start of each call and after each
     * entry.
     */
    private volatile boolean mStop;

    private UpgradeType mUpgradeController;

    private Handler mHandler;

    private String mPath;

    public ScannFilesThread(String path, Handler handler, UpgradeType mUpgradeController) {
        this.mPath = path;
        this.mHandler = handler;
        this.mUpgradeController = mUpgradeController;
    }

    /**
     * @Function: stopThread
     * @Description: 函数功能描述:停止线程
     */
    public void stopThread() {
        mStop = true;

    }

    /**
     * @Function: run
     * @Description: 函数功能描述:扫描目录后发送结束消息
     * @see Thread#run()
     */
    @Override
    public void run() {
        getFile(new File(mPath));
        // Sent after getFile returns, including when the walk was stopped.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * @Title: getFile
     * @Description: 函数功能描述:找到目标文件
     */
    public List<Map<String, Object>> getFile(File aboveFile) {

        List<Map<String, Object>> actulist = new ArrayList<Map<String, Object>>();
        if (aboveFile == null) {
            return null;
        }
        File[] subFiles = aboveFile.listFiles();
        j++;
        if (mStop) {
            return null;
        }
        if (aboveFile.canRead()) {
            if (subFiles != null && subFiles.length > 0) {
                // Lists the folder again; subFiles serves only for the emptiness check and the
                // entry count.
                for (File var : aboveFile.listFiles()) {
                    i++;
                    if (var.isHidden())// 文件隐藏
                    {
                        if (i == subFiles.length && firstCome) {
                            Logger2.info(TAG, "aboveFile.isHidden():" + var.getName());
                            firstCome = false;
                            getFile(aboveFile);
                        }
                    } else {
                        if (var.isDirectory()) // 判断是文件还是文件夹
                        {
                            // Example: the root has three entries and the last is a folder. When i
                            // reaches 3 the root is rescanned, and on return firstCome is false,
                            // so this folder is descended too.
                            if (i == subFiles.length && firstCome) {
                                firstCome = false;
                                getFile(aboveFile);
                            }

                            if (firstCome || var.getName().indexOf("picture") != -1) {
                                continue;
                            }
                            // Recursion merges each subfolder's visible file paths into this
                            // call's list.
                            List<Map<String, Object>> subFile = getFile(var);// 递归遍历
                            // // 当前存在的非隐藏文件夹
                            if (subFile != null && subFile.size() > 0) {
                                actulist.addAll(subFile);
                            }

                        } else
                        {
                            // Every visible file's path is collected, target or not; only target
                            // files go on to be reported.
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("text_content", var.getParent() + "/" + var.getName());
                            actulist.add(map);
                            String thename = var.getName();
                            boolean canGo = mUpgradeController.isTargetUpgradeFile(var);
                            if (canGo) {
                                boolean containName = false;
                                // 跳过已上报过的同名文件
                                if (name != null && name.size() > 0) {
                                    try {
                                        for (String scame : name) {
                                            if (scame.equals(thename)) {
                                                containName = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger2.logException(TAG, "Iterator name Exception", e);
                                    }

                                }

                                if (containName) {
                                    // 文件已存在继续获取下一个
                                    continue;
                                }
                                if (name != null) {
                                    name.add(thename);
                                }
                                FileInfo fileInfo = new FileInfo();
                                fileInfo.file = var;
                                Message msg = Message.obtain();
                                msg.obj = fileInfo;
                                msg.what = 1;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }

                    // Triggers the rescan when the root's last entry is a file.
                    if (i == subFiles.length && firstCome) {
                        firstCome = false;
                        getFile(aboveFile);
                    }
                    if (mStop) {
                        break;
                    }
                }
            }
        }
        return actulist;
    }

}

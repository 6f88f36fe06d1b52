/*
 * Checks whether newer upgrade packages exist by comparing a version list parsed from an XML asset
 * bundled with the app against one parsed from invert.xml on external storage, then offers a
 * download prompt. getVersionInfo starts a run: a background thread pings a host while a
 * main-looper Handler waits 8 seconds for a timeout message, and claimPingResult lets only one of
 * the two act on the outcome. On failure, the bundled list is loaded as a fallback. When message 3
 * is handled, both files are parsed and the higher-numbered one becomes the reference. Entries
 * newer than the bundled ones are filtered, by area when one is known, and messages 2 or 5 decide
 * whether the prompt appears. Versions, the upgrade list and the tip list are static, so they are
 * shared across instances and read through static getters and shouldShowUpgradeTip.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.wifi.VersionInfoActionActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Per-instance state covers one check run: context, area, dialogs and the two parsed maps. Results
 * that other screens read live in static fields. Every message handled by handler runs on the main
 * thread.
 */
public class VersionUpgradeChecker {
    /**
     * Version string of the reference XML after message 3. It is replaced by localVersion when the
     * bundled XML carries the higher number.
     */
    private static String invertVersion;
    private static String localVersion;
    /**
     * Holds what UpgradeVersionInfo.getUpgradeDir returns after a parse, and is forwarded to
     * VersionInfoActionActivity under the key UpgradePackageSize.
     */
    private static String upgradePackageSize;
    /**
     * One-shot guard that showUpgradeDialog clears, so the prompt appears at most once until
     * setIfDialogShow(true) is called.
     */
    private static boolean ifDialogShow = true;
    /**
     * Cleared once a ping outcome is handled. While it is false, the ping thread skips its
     * handling even when it wins claimPingResult. The timeout in case 6 does not check it.
     */
    private static boolean ifExecutePing = true;
    private Dialog waitDialog;
    String fusionHomeDir = CommonUtils.getExternalStoragePath()+File.separator+"FusionHome" + File.separator;
    private String areaName; // 搜索得到的地理位置：中国、欧洲、日本
    /**
     * Static map shared by all instances. setUpgradeList refills this same object instead of
     * replacing it, so a reference obtained from getUpgradeList keeps seeing later content.
     */
    private static HashMap<String, UpgradeVersionInfo> upgradeList = new HashMap<>();
    private HashMap<String, UpgradeVersionInfo> currentVersionList = new HashMap<>();// 存放筛选出来的升级版本列表
    private static HashMap<String, UpgradeVersionInfo> needUpgradeTempList =
            new HashMap<>(); // 存放筛选出来的升级版本列表
    /**
     * Result of the last filter run in message 3. getVersionInfo returns it, and the download
     * click serializes it into the intent bundle.
     */
    private static HashMap<String, UpgradeVersionInfo> needUpgradeTipList = new HashMap<>();
    private AlertDialog progressDialog;
    private AlertDialogBuilder updateDialog = null;
    /**
     * Written by the ping thread and by the timeout case. It only selects the failure branch and
     * feeds the log.
     */
    private boolean pingSuccess;
    private boolean networkRequested;
    /**
     * getVersionInfo resets this to false. claimPingResult then sets it, so only the first of the
     * ping thread and the timeout message acts on the result.
     */
    private volatile boolean pingResultHandled;

    /**
     * Bound to the main looper, so dialogs and toasts shown here run on the UI thread. Codes used:
     * 3 parses both XML files, 1 reports no network, 2 and 5 decide on the prompt, and 6 is the
     * ping timeout.
     */
    Handler handler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Logger2.info("parseXMLPackUtils", "myHandler msg.what:" + msg.what);
                    switch (msg.what) {
                        // 解析本地升级包信息;
                        case 3:
                            try {
                                // The bundled asset is parsed first. Its stream is closed in
                                // finally even if parsing throws, and the exception then reaches
                                // the outer catch, which logs it and abandons the rest of this
                                // case.
                                InputStream ins = context.getAssets().open("local.xml");
                                try {
                                    demoVersionList = new UpgradeInfoXmlParser(ins).parseUpgradeInfo();
                                } finally {
                                    closeQuietly(ins);
                                }
                                // 本地包番号;
                                localVersion = UpgradeVersionInfo.getXmlVersion();
                                // Both versions come from the same static getter, read once after
                                // each parse. Keep each read directly after its own parse so that
                                // localVersion and invertVersion describe their own files.
                                VersionUpgradeChecker.setLocalVersion(localVersion);
                                VersionUpgradeChecker.setUpgradePackageSize(UpgradeVersionInfo.getUpgradeDir());
                                Logger2.info(
                                        "parseXMLPackUtils", UpgradeVersionInfo.getXmlVersion() + ": versionInfoDemoList :" + demoVersionList
                                                .size());
                                // 遍历本地demo包
                                if (demoVersionList != null) {
                                    for (Map.Entry<String, UpgradeVersionInfo> upgradeVersionInfo : demoVersionList
                                            .entrySet()) {
                                        Logger2.info(
                                                "parseXMLPackUtils", "parse getInvList XML:" + upgradeVersionInfo.getValue()
                                                        .getDirName() + "," + upgradeVersionInfo.getValue().getNewVersion()
                                                        + "," + upgradeVersionInfo.getValue().getFileName() + ","
                                                        + upgradeVersionInfo.getValue().getFileHash() + ","
                                                        + upgradeVersionInfo.getValue().getSupportUrl() + ","
                                                        + upgradeVersionInfo.getValue().getFileList() + ","
                                                        + upgradeVersionInfo.getValue().getBlackList()
                                        );
                                    }
                                }
                                // A missing invert.xml throws FileNotFoundException, which is an
                                // IOException. The case then stops at the outer catch, so neither
                                // message 2 nor 5 is sent and closeDialog is not reached.
                                FileInputStream invertXMLins = new FileInputStream(invertXmlPath);
                                Logger2.info("parseXMLPackUtils", "start to parse verisonInfoInverterList");
                                try {
                                    inverterVersionList = new UpgradeInfoXmlParser(invertXMLins).parseUpgradeInfo();
                                } finally {
                                    closeQuietly(invertXMLins);
                                }

                                // 逆变器包番号;
                                invertVersion = UpgradeVersionInfo.getXmlVersion();
                                // Example: local version 5 and reference version 3 take the else
                                // branch, so invertVersion becomes "5" and the reference map is
                                // replaced by the bundled entries. With 3 and 5 the other way
                                // round, the parsed reference stays and the package size is
                                // re-read after the second parse.
                                int versionNumInvert = MachineRecognitionUtils.parseIntOrZero(invertVersion);
                                int versionNumDemo = MachineRecognitionUtils.parseIntOrZero(localVersion);
                                if (versionNumDemo <= versionNumInvert) {
                                    VersionUpgradeChecker.setUpgradePackageSize(UpgradeVersionInfo.getUpgradeDir());
                                } else {
                                    Logger2.info("parseXMLPackUtils", " use local xml version info");
                                    // 如果本地XML版本高于从逆变器获取的版本，则使用本地包的XML版本信息
                                    invertVersion = localVersion;
                                    // clear followed by putAll keeps the same map object. Both
                                    // maps then hold identical entries, so no entry is strictly
                                    // newer and the filter below returns an empty tip list.
                                    inverterVersionList.clear();
                                    inverterVersionList.putAll(demoVersionList);
                                }
                                // Publishes the chosen reference list by copying it into the
                                // static upgrade map.
                                VersionUpgradeChecker.setUpgradeList(inverterVersionList);
                                VersionUpgradeChecker.setInvertVersion(invertVersion);

                                // 遍历逆变器包
                                for (Map.Entry<String, UpgradeVersionInfo> upgradeVersionInfo : inverterVersionList
                                        .entrySet()) {
                                    Logger2.info(
                                            "parseXMLPackUtils", "parse verisonInfoInverterList XML:" + upgradeVersionInfo.getValue()
                                                    .getDirName() + "," + upgradeVersionInfo.getValue().getNewVersion() + ","
                                                    + upgradeVersionInfo.getValue().getFileName() + ","
                                                    + upgradeVersionInfo.getValue().getFileHash() + ","
                                                    + upgradeVersionInfo.getValue().getSupportUrl() + ","
                                                    + upgradeVersionInfo.getValue().getFileList() + ","
                                                    + upgradeVersionInfo.getValue().getBlackList() + ","
                                                    + upgradeVersionInfo.getValue().getRule()
                                    );
                                }
                                Logger2.info("parseXMLPackUtils", UpgradeVersionInfo.getXmlVersion() + ": verisonInfoInverterList :"
                                        + inverterVersionList);
                                // mAreaName不为null，则需要筛选
                                Logger2.info("parseXMLPackUtils", "mAreaName : " + areaName);
                                // A null or empty area takes the unfiltered path. Any other name
                                // goes to filterUpgradeByArea, where names it does not recognize
                                // are matched against Europe.
                                if (areaName != null && !areaName.equals("")) {
                                    Logger2.info("parseXMLPackUtils", "have been located");
                                    // The bundled list is passed as the first map and the
                                    // reference list as the second. The result therefore holds
                                    // reference entries whose version exceeds the bundled entry
                                    // with the same directory name.
                                    needUpgradeTipList =
                                            filterUpgradeByArea(demoVersionList, inverterVersionList, areaName);
                                } else {
                                    // 没有定位时，不需要筛选，只需要选择需要显示的升级列表
                                    Logger2.info("parseXMLPackUtils", "have not been lcoated");
                                    needUpgradeTipList =
                                            filterUpgradeWithoutArea(demoVersionList, inverterVersionList);
                                }
                                // After this assignment, the temp list and the tip list are the
                                // same map object, not copies.
                                needUpgradeTempList = needUpgradeTipList;
                                Logger2.info("parseXMLPackUtils",
                                        networkRequested + ": needUpgradeTempList :" + needUpgradeTempList.toString()
                                );
                                VersionUpgradeChecker.setNeedUpgradeTempList(needUpgradeTempList);
                                // networkRequested picks the follow-up. Message 2 shows the prompt
                                // only if shouldShowUpgradeTip agrees. Message 5 does the same,
                                // but otherwise closes the progress dialog and shows a no-upgrade
                                // toast.
                                if (networkRequested) {
                                    handler.sendEmptyMessage(2);
                                } else {
                                    handler.sendEmptyMessage(5);
                                }
                                closeDialog();
                            } catch (IOException e) {
                                Logger2.logException("parseXMLPackUtils", "MSG_START_TO_PARSE_XML IOException", e);
                            } catch (XmlPullParserException e) {
                                Logger2.logException(
                                        "parseXMLPackUtils", "MSG_START_TO_PARSE_XML XmlPullParserException", e);
                            }
                            break;
                        // 连接不上外网
                        case 1:
                            Logger2.info("parseXMLPackUtils", "MSG_NETWORK NOCONNECT");
                            closeProgressDialog();
                            DialogUtil.showErrorMsgRedButton(
                                    context,
                                    context.getString(R.string.tip_title),
                                    context.getString(R.string.fh_upgrade_pack_no_network_tip),
                                    context.getString(R.string.make_sure),
                                    true,
                                    null
                            );
                            break;
                        // WIFI侧获取版本信息后提示升级
                        case 2:
                            // Stays silent when no tip is due, unlike case 5.
                            if (shouldShowUpgradeTip()) {
                                Logger2.info("parseXMLPackUtils", "MSG_GET_VERSION_INFO_WIFI");
                                showUpgradeDialog();
                            }
                            break;
                        // 判断识别侧是否超时;
                        case 6:
                            Logger2.info("parseXMLPackUtils", "MSG_TIMEOUT_IDENTIFY");
                            // If the ping thread already claimed the result, a late timeout does
                            // nothing. Otherwise the ping counts as failed and the same fallback
                            // as the thread's failure branch runs.
                            if (!claimPingResult()) {
                                break;
                            }
                            pingSuccess = false;
                            // Clearing the static flag also makes the ping threads of later
                            // getVersionInfo calls skip their handling until
                            // setIfExecutePing(true) is called.
                            ifExecutePing = false;
                            loadLocalVersionInfo(context);
                            if (!networkRequested) {
                                handler.sendEmptyMessage(1);
                            }
                            closeDialog();
                            break;
                        // 工具侧获取版本信息后提示升级，否则提示无升级
                        case 5:
                            if (shouldShowUpgradeTip()) {
                                Logger2.info("parseXMLPackUtils", "MSG_GET_VERSION_INFO_TOOL");
                                showUpgradeDialog();
                            } else {
                                closeProgressDialog();
                                // Reached when the tool-side check finds nothing to offer,
                                // including the case where the tip list is non-empty but the
                                // version comparisons fail.
                                Toast.makeText(context, R.string.fh_have_no_upgrade_tip, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    String localXmlPath = Environment.getExternalStorageDirectory().getPath()+
            File.separator + "FusionHome" + File.separator + "local.xml";
    String invertXmlPath = Environment.getExternalStorageDirectory().getPath()+
            File.separator + "FusionHome" + File.separator + "invert.xml";
    HashMap<String, UpgradeVersionInfo> demoVersionList = new HashMap<>();
    HashMap<String, UpgradeVersionInfo> inverterVersionList = new HashMap<>();

    public static String getInvertVersion() {
        return invertVersion;
    }

    public static synchronized void setInvertVersion(String invertVersion) {
        VersionUpgradeChecker.invertVersion = invertVersion;
    }

    public static String getLocalVersion() {
        return localVersion;
    }

    public static synchronized void setLocalVersion(String localVersion) {
        VersionUpgradeChecker.localVersion = localVersion;
    }

    public static String getUpgradePackageSize() {
        return upgradePackageSize;
    }

    public static synchronized void setUpgradePackageSize(String upgradePackageSize) {
        VersionUpgradeChecker.upgradePackageSize = upgradePackageSize;
    }

    private Context context;

    /**
     * The context must be a GateActivity because closeDialog casts it. getVersionInfo may replace
     * it on each call.
     */
    public VersionUpgradeChecker(Context context) {
        this.context = context;
    }

    public static HashMap<String, UpgradeVersionInfo> getUpgradeList() {
        return upgradeList;
    }

    /**
     * Clears and refills the static map in place. Passing the map returned by getUpgradeList would
     * empty it before the copy, leaving it empty.
     */
    public static void setUpgradeList(HashMap<String, UpgradeVersionInfo> upgradeList) {
        VersionUpgradeChecker.upgradeList.clear();
        VersionUpgradeChecker.upgradeList.putAll(upgradeList);
    }

    public static synchronized void setIfDialogShow(boolean ifShowDialog) {
        VersionUpgradeChecker.ifDialogShow = ifShowDialog;
    }

    /** 弹出提示升级对话框。 */
    private void showUpgradeDialog() {
        // The progress dialog is dismissed first, even when the guard below skips the prompt.
        closeProgressDialog();
        Logger2.info("parseXMLPackUtils", "ifDialogShow :" + ifDialogShow);
        // The flag is cleared before the dialog is built, so a second call in the same session
        // shows nothing.
        if (ifDialogShow) {
            ifDialogShow = false;
            updateDialog = DialogUtil.createTwoButtonDialogIfContext(
                    context,
                    context.getString(R.string.tip_title),
                    context.getString(R.string.fh_upgrade_pack_update_tip),
                    context.getString(R.string.download),
                    context.getString(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.dismiss();
                            Intent intent = new Intent(context, VersionInfoActionActivity.class);
                            Bundle bundle = new Bundle();
                            // The static tip list is read at click time, so a check that finished
                            // after the dialog opened changes what is sent.
                            bundle.putSerializable("needUpgradeTipList", needUpgradeTipList);
                            bundle.putString("UpgradePackageSize", VersionUpgradeChecker.getUpgradePackageSize());
                            // The version is sent as a decimal string under the same name that
                            // shouldShowUpgradeTip reads from preferences. It is the value the
                            // stored number is compared against.
                            bundle.putString(
                                    "ifHasBeenShowDialogXmlVersionInvert",
                                    "" + MachineRecognitionUtils.parseIntOrZero(VersionUpgradeChecker.getInvertVersion())
                            );
                            intent.putExtra("needUpgradeTipBundle", bundle);
                            // Starts a copy of the prepared intent, which carries the same extras.
                            context.startActivity(new Intent(intent));
                        }
                    }
            );
        }

        return;
    }

    /**
     * Fallback used when the ping fails or times out. It parses the bundled asset, then publishes
     * it as the upgrade list along with the package size. Unlike message 3, it leaves
     * localVersion, invertVersion and the tip list untouched.
     */
    private void loadLocalVersionInfo(final Context context) {
        Logger2.info("parseXMLPackUtils", "network is not connnect!");
        InputStream ins = null;
        try {
            // If opening fails, ins stays null and the parser below is still constructed with it.
            // Any resulting failure is caught there.
            ins = context.getAssets().open("local.xml");
        } catch (IOException e) {
            Logger2.logException("parseXMLPackUtils", "IOException", e);
        }
        try {
            demoVersionList = new UpgradeInfoXmlParser(ins).parseUpgradeInfo();
        } catch (Throwable e) {
            Logger2.info("parseXMLPackUtils", "Throwable :" + e);
        } finally {
            closeQuietly(ins);
        }
        Logger2.info("parseXMLPackUtils", "versionInfoDemoList :" + demoVersionList.size());
        VersionUpgradeChecker.setUpgradePackageSize(UpgradeVersionInfo.getUpgradeDir());
        VersionUpgradeChecker.setUpgradeList(demoVersionList);
    }

    /**
     * Closes without throwing and logs instead, so a close failure inside a finally block cannot
     * replace the exception that parsing raised.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger2.logException("parseXMLPackUtils", "close IOException", e);
            }
        }
    }

    /**
     * Synchronized test-and-set: the first caller after getVersionInfo resets the flag gets true,
     * and every later caller in that run gets false.
     */
    private synchronized boolean claimPingResult() {
        if (pingResultHandled) {
            return false;
        }
        pingResultHandled = true;
        return true;
    }

    /**
     * Stores the given reference rather than copying it, unlike setUpgradeList.
     */
    public static synchronized void setNeedUpgradeTempList(HashMap<String, UpgradeVersionInfo> needUpgradeList) {
        VersionUpgradeChecker.needUpgradeTempList = needUpgradeList;
    }

    public static synchronized void setIfExecutePing(boolean ifPing) {
        VersionUpgradeChecker.ifExecutePing = ifPing;
    }

    /**
     * Returns the static tip list as it stands at call time. The ping and any parsing happen
     * asynchronously, so the returned map reflects an earlier run, or the initial empty map before
     * message 3 has ever completed.
     */
    public HashMap<String, UpgradeVersionInfo> getVersionInfo(
            String areaName, final Context context, final boolean networkRequested
    ) {
        this.context = context;
        this.areaName = areaName;
        this.networkRequested = networkRequested;
        Logger2.info("parseXMLPackUtils", "isIfNetWorkConnected getVersionInfo method in :" + context);
        if (networkRequested) {
            // The wait dialog appears only for user-requested checks, but closeDialog is attempted
            // either way.
            showDialog();
        }
        // The flag is reset before the timeout is posted, so a timeout from this run can still
        // claim the result.
        pingResultHandled = false;
        // If the ping has not finished within 8000 ms, message 6 takes the failure path.
        handler.sendEmptyMessageDelayed(6, 8000L);
        new Thread() {
            @Override
            public void run() {
                // pingHost blocks this worker thread. removeMessages(6) then cancels a timeout not
                // yet delivered, and claimPingResult covers one that is already being handled.
                pingSuccess = HttpsUtils.pingHost();
                handler.removeMessages(6);
                Logger2.info("parseXMLPackUtils", "ifExecutePing : " + ifExecutePing);
                // The claim is evaluated first, so it is consumed even when ifExecutePing is false
                // and the handling is skipped.
                if (claimPingResult() && ifExecutePing) {
                    ifExecutePing = false;
                    Logger2.info("parseXMLPackUtils", "getVersionInfo pingResult :" + pingSuccess);
                    // On success nothing is loaded here; network availability is only logged.
                    if (pingSuccess) {
                        Logger2.info(
                                "parseXMLPackUtils", "network is in usable :" + HttpsUtils.isNetworkAvailable(context)
                        );
                    } else {
                        loadLocalVersionInfo(context);
                        // This reads the instance field, which a later getVersionInfo call may
                        // have overwritten, rather than the final parameter.
                        if (!VersionUpgradeChecker.this.networkRequested) {
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
                // closeDialog runs whether or not this thread handled the result.
                closeDialog();
            }
        }.start(); // 启动新线程

        return needUpgradeTipList;
    }

    /**
     * 过滤升级列表筛选出大于当前版本且地区匹配的升级版本
     *
     * @param areaName 现在的地区(中国,日本,欧洲,美国)
     * @return 过滤后的版本号
     */
    private HashMap<String, UpgradeVersionInfo> filterUpgradeByArea(
            HashMap<String, UpgradeVersionInfo> verisonInfoInverterList,
            HashMap<String, UpgradeVersionInfo> versionInfoDemoList,
            String areaName
    ) {
        // needUpgradeList is the returned map and is never null. currentInfoList keeps only the
        // newer entries whose update mode names the area.
        HashMap<String, UpgradeVersionInfo> needUpgradeList = new HashMap<>();
        HashMap<String, UpgradeVersionInfo> currentInfoList = new HashMap<>();
        currentVersionList.clear();

        // 遍历升级列表
        Iterator<HashMap.Entry<String, UpgradeVersionInfo>> verisonInfoInverterListIt =
                verisonInfoInverterList.entrySet().iterator();
        // Pairs every entry of the first map with every entry of the second by directory name,
        // which takes size1 × size2 comparisons. Entries of the second map with no namesake in the
        // first are dropped.
        while (verisonInfoInverterListIt.hasNext()) {
            HashMap.Entry<String, UpgradeVersionInfo> i = verisonInfoInverterListIt.next();
            Iterator<HashMap.Entry<String, UpgradeVersionInfo>> versionInfoDemoListIt =
                    versionInfoDemoList.entrySet().iterator();

            while (versionInfoDemoListIt.hasNext()) {
                HashMap.Entry<String, UpgradeVersionInfo> j = versionInfoDemoListIt.next();
                if (i.getValue().getDirName().equals(j.getValue().getDirName())) {
                    Logger2.info(
                            "parseXMLPackUtils", i.getValue().getNewVersion() + ":ifNeedUpgrade verisonInfoInverterList versionInfoDemoList:"
                                    + j.getValue().getNewVersion()
                    );
                    Logger2.info(
                            "parseXMLPackUtils", j.getValue().getDirName() + ":verisonInfoInverterList versionInfoDemoList:"
                                    + i.getValue().getDirName()
                    );
                    // A null version on either side skips the pair instead of treating it as
                    // newer. Example: if parseSpcVersion yields 100 for the first map's entry "A"
                    // and 120 for the second's, the second map's "A" is kept.
                    if (null != i.getValue().getNewVersion() && null != j.getValue().getNewVersion()) {
                        // 如果升级列表的版本号大于本地版本号，则加入毕竟升级列表（筛选版本等级）
                        if (MachineRecognitionUtils.parseSpcVersion(i.getValue().getNewVersion())
                                < MachineRecognitionUtils.parseSpcVersion(j.getValue().getNewVersion())) {
                            // currentVersionList is an instance field that this method clears
                            // before filling it.
                            currentVersionList.put(j.getValue().getDirName(), j.getValue());
                        }
                    }
                }
            }
        }
        Logger2.info("parseXMLPackUtils", "currentVersionInfoList" + currentVersionList.size());
        // 遍历需要升级的列表(根据地区筛选)
        if (null != currentVersionList && currentVersionList.size() > 0) {
            Iterator<HashMap.Entry<String, UpgradeVersionInfo>> currentVersionInfoListIt =
                    currentVersionList.entrySet()
                            .iterator();
            while (currentVersionInfoListIt.hasNext()) {
                HashMap.Entry<String, UpgradeVersionInfo> i = currentVersionInfoListIt.next();
                Logger2.info("parseXMLPackUtils", "currentVersionInfoList.get(i).getDirname()" + i.getValue().getDirName());
                // Area mapping: "China" needs "China" in the update mode, "Japan" needs "Japan",
                // both spellings of the United States need "America", and every other name needs
                // "Europe".
                if ("China".equals(areaName)) {
                    if (i.getValue().getUpdateMode().indexOf("China") != -1) {
                        currentInfoList.put(i.getValue().getDirName(), i.getValue());
                        Logger2.info(
                                "parseXMLPackUtils", "currentVersionInfoList China :" + i.getValue().getDirName());
                    }
                } else if ("Japan".equals(areaName)) {
                    if (i.getValue().getUpdateMode().indexOf("Japan") != -1) {
                        currentInfoList.put(i.getValue().getDirName(), i.getValue());
                        Logger2.info(
                                "parseXMLPackUtils", "currentVersionInfoList Japan :" + i.getValue().getDirName());
                    }
                } else if ("United States".equals(areaName) || "United States of America".equals(areaName)) {
                    // Matching is by substring, so any update mode containing "America" qualifies.
                    if (i.getValue().getUpdateMode().indexOf("America") != -1) {
                        currentInfoList.put(i.getValue().getDirName(), i.getValue());
                        Logger2.info("parseXMLPackUtils", "currentVersionInfoList USA :" + i.getValue().getDirName());
                    }
                } else {
                    // This fallback covers any area name not handled above, including areas
                    // outside Europe.
                    if (i.getValue().getUpdateMode().indexOf("Europe") != -1) {
                        currentInfoList.put(i.getValue().getDirName(), i.getValue());
                        Logger2.info(
                                "parseXMLPackUtils", "currentVersionInfoList Europe :" + i.getValue().getDirName());
                    }
                }
            }
            Logger2.info("parseXMLPackUtils", areaName + ": mAreaName currentInfoList :" + currentInfoList.size());
        }

        Logger2.info("parseXMLPackUtils", "currentInfoList   :" + currentInfoList.size());
        // Entries are copied under their directory name, so the result has the same keys as
        // currentInfoList.
        if (null != currentInfoList && currentInfoList.size() > 0) {
            needUpgradeList.clear();
            // 遍历筛选后的列表
            Iterator<HashMap.Entry<String, UpgradeVersionInfo>> currentInfoListIt = currentInfoList.entrySet().iterator();
            while (currentInfoListIt.hasNext()) {
                HashMap.Entry<String, UpgradeVersionInfo> i = currentInfoListIt.next();
                needUpgradeList.put(i.getValue().getDirName(), i.getValue());
            }
            Logger2.info("parseXMLPackUtils", "ifNeedUpgrade needUpgradeTipList :" + needUpgradeList.toString());
            Logger2.info("parseXMLPackUtils", "ifNeedUpgrade currentInfoList :" + currentInfoList.toString());
        }
        // Empty when no entry is newer or none fits the area.
        return needUpgradeList;
    }

    /**
     * 过滤升级列表筛选出大于当前版本的升级版本
     *
     * @return 过滤后的版本号
     */
    private HashMap<String, UpgradeVersionInfo> filterUpgradeWithoutArea(
            HashMap<String, UpgradeVersionInfo> verisonInfoInverterList,
            HashMap<String, UpgradeVersionInfo> versionInfoDemoList
    ) {
        // Same comparison as filterUpgradeByArea without the area step. Every newer entry from the
        // second map is returned.
        HashMap<String, UpgradeVersionInfo> needUpgradeList = new HashMap<>();
        currentVersionList.clear();

        // 遍历升级列表
        Iterator<HashMap.Entry<String, UpgradeVersionInfo>> verisonInfoInverterListIt =
                verisonInfoInverterList.entrySet().iterator();
        // For each directory name present in both maps, the second map's entry is kept only if its
        // parsed version is strictly greater. Equal versions are dropped.
        while (verisonInfoInverterListIt.hasNext()) {
            HashMap.Entry<String, UpgradeVersionInfo> i = verisonInfoInverterListIt.next();
            Iterator<HashMap.Entry<String, UpgradeVersionInfo>> versionInfoDemoListIt =
                    versionInfoDemoList.entrySet()
                            .iterator();
            while (versionInfoDemoListIt.hasNext()) {
                HashMap.Entry<String, UpgradeVersionInfo> j = versionInfoDemoListIt.next();
                if (i.getValue().getDirName().equals(j.getValue().getDirName())) {
                    Logger2.info(
                            "parseXMLPackUtils", i.getValue().getDirName() + ":verisonInfoInverterList versionInfoDemoList:"
                                    + j.getValue().getDirName()
                    );
                    Logger2.info(
                            "parseXMLPackUtils", "i.getValue().getNewVersion() :" + i.getValue().getNewVersion()
                                    + "j.getValue().getNewVersion() :" + j.getValue().getNewVersion()
                    );
                    // Pairs where either version is null are skipped, so they never reach the
                    // result.
                    if (null != i.getValue().getNewVersion() && null != j.getValue().getNewVersion()) {
                        // 如果升级列表的版本号大于当前版本号，则加入毕竟升级列表（筛选版本等级）
                        if (MachineRecognitionUtils.parseSpcVersion(i.getValue().getNewVersion())
                                < MachineRecognitionUtils.parseSpcVersion(j.getValue().getNewVersion())) {
                            currentVersionList.put(j.getValue().getDirName(), j.getValue());
                        }
                    }
                    Logger2.info("parseXMLPackUtils", "currentVersionInfoList" + currentVersionList.size());
                }
            }
        }
        Logger2.info("parseXMLPackUtils", "currentInfoList   :" + currentVersionList.size());
        // currentVersionList stays filled after return, so it holds the last run's newer entries
        // until the next filter clears it.
        if (null != currentVersionList && currentVersionList.size() > 0) {
            needUpgradeList.clear();
            // 遍历筛选后的列表
            Iterator<HashMap.Entry<String, UpgradeVersionInfo>> currentInfoListIt = currentVersionList.entrySet().iterator();
            while (currentInfoListIt.hasNext()) {
                HashMap.Entry<String, UpgradeVersionInfo> i = currentInfoListIt.next();
                Logger2.info(
                        "parseXMLPackUtils", "needUpgradeTipList add :" + i.getValue().toString()
                );
                needUpgradeList.put(i.getValue().getDirName(), i.getValue());
            }
            Logger2.info(
                    "parseXMLPackUtils", "ifNeedUpgradeWithNoLocation needUpgradeTipList :" + needUpgradeList.toString()
            );
            Logger2.info(
                    "parseXMLPackUtils", "ifNeedUpgradeWithNoLocation currentInfoList :" + currentVersionList.toString());
        }
        // Never null; it is empty when no entry in the second map is newer.
        return needUpgradeList;
    }

    public static boolean shouldShowUpgradeTip() {
        // Shows the tip only when the list is non-empty and the reference version exceeds both the
        // stored preference and the bundled version. Example: reference 7, stored 6, bundled 5
        // gives true. A stored 7 gives false, and so does a reference of 5 when bundled is also 5.
        int invertNum = MachineRecognitionUtils.parseIntOrZero(getInvertVersion());
        int deboNum = MachineRecognitionUtils.parseIntOrZero(getLocalVersion());
        int upgradeXmlVersionInvert = MachineRecognitionUtils.parseIntOrZero(
                PreferencesUtils.getInstance().getString("ifHasBeenShowDialogXmlVersionInvert")
        );
        Logger2.info(
                "parseXMLPackUtils", "needUpgradeTipList.size() ifHasBeenShowDialogXmlVersionDemo :" + needUpgradeTipList
                        .size() + ": ifHasBeenShowDialogXmlXmlVersionInvert :" + invertNum + ": versionNumInvertSP :"
                        + upgradeXmlVersionInvert + ": versionNumDemo :" + deboNum
        );
        if (needUpgradeTipList.size() > 0 && invertNum > upgradeXmlVersionInvert && invertNum > deboNum) {
            return true;
        }
        return false;
    }

    public void showProgressDialog(String title, Context context) {
        Logger2.info("parseXMLPackUtils", "show showProgressDialog:" + progressDialog + this);
        // Builds a new dialog on every call and overwrites progressDialog, so closeProgressDialog
        // only reaches the most recent one.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog2);
        builder.setView(LayoutInflater.from(context).inflate(R.layout.dialog_check_version_info, null));
        progressDialog = builder.create();
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        // Not cancelable by the user, so it stays open until closeProgressDialog runs, for example
        // from showUpgradeDialog or cases 1 and 5.
        progressDialog.setCancelable(false);
        if (null != progressDialog && progressDialog.isShowing()) {
            Logger2.info("parseXMLPackUtils", "progressDownLoadDialog != null && progressDownLoadDialog.isShowing()");
        }
    }

    /** 关闭进度对话框 */
    public void closeProgressDialog() {
        Logger2.info("parseXMLPackUtils", "close progressDBDialog dialog!");
        // Safe to call when no progress dialog was ever built or when it is already dismissed.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void dismissUpdateDialog() {
        // Dismisses the download prompt if it is still open. It does nothing before
        // showUpgradeDialog has built one.
        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        }
    }

    /** 关闭对话框 */
    private void closeDialog() {
        Logger2.info("parseXMLPackUtils", "parsexml in closeDialog");
        // The context must be a GateActivity for this cast. Dismissal is skipped once that
        // activity reports itself destroyed.
        if (context != null && !((GateActivity) context).getIsDestory()) {
            if (waitDialog != null) {
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        }
    }

    /** 显示对话框 */
    private void showDialog() {
        Logger2.info("parseXMLPackUtils", "parsexml in showDialog");
        // Created once per instance with the context current at that moment, then reused and
        // re-shown on later calls.
        if (waitDialog == null) {
            waitDialog = DialogUtil.showLoadingDialog(context);
        }
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
    }
}

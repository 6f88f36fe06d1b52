/*
 * Runs the start-page update check. getAppVer picks a host URL, saving it on first use, and passes
 * it to the update model. requestSuc parses a version response into VersionBean. isNewVersion then
 * picks a download entry by signer and compares versions. It tells the view to offer an optional
 * update (mode 0) or a forced one (mode 1), or to move on via jumpGateActivity. isNewVersion
 * stores downloadUrl, filePath and fileName; startDownload reads them on a worker thread to fetch
 * the APK, report progress and request installation, and setCancelDownLoad can stop it between
 * chunks.
 */
package com.huawei.fusionhome.solarmate.activity.start;

import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

public class UpdatePresenter extends BasePresenter<ILoadingView> {


    private static final String TAG = "UpdatePresenter";
    private String fileName;
    private String filePath;
    private String downloadUrl;
    /**
     * volatile so the download thread sees a value set from another thread by setCancelDownLoad.
     */
    private volatile boolean isCancel;
    /**
     * Full path of the APK being written; set on the download thread and passed to installApk.
     */
    private String downLoadFileName;
    UpdateModel mUpdateModel = new UpdateModel(this);

    /**
     * The stored url.txt in app-private storage wins over the argument. If the file exists, its
     * first line replaces hostUrl; otherwise hostUrl is written to create it, so the first URL
     * given is reused on every later call.
     */
    public void getAppVer(String hostUrl){

        FileOutputStream fos = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        FileInputStream fin = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            String fileNames = SolarApplication.getContext().getFilesDir().getPath() + File.separator + "url.txt";
            File file = new File(fileNames);
            if (file.exists()) {
                fin = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(fin, Charset.forName("UTF-8"));
                bufferedReader = new BufferedReader(inputStreamReader);
                // If the file is empty, readLine returns null and null is what reaches the model.
                hostUrl = bufferedReader.readLine();
                inputStreamReader.close();
                bufferedReader.close();
                fin.close();
            } else {
                fos = new FileOutputStream(file);
                outputStreamWriter = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
                bufferedWriter = new BufferedWriter(outputStreamWriter);
                bufferedWriter.write(hostUrl);
                bufferedWriter.close();
                outputStreamWriter.close();
                fos.close();
            }
        } catch (Exception e) {
            // On failure the URL held so far is still used: the argument, or the stored line if it
            // had already been read.
            Logger2.error(TAG, " msg = " + e.getMessage(), e);
        } finally {
            // Closes any stream left open when an exception skipped the explicit closes above.
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                Logger2.error(TAG, "InputStream IOException happened.");
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Logger2.error(TAG, "OutputStream IOException happened.");
            }
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                Logger2.error(TAG, "BufferedReader IOException happened.");
            }
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            } catch (IOException e) {
                Logger2.error(TAG, "BufferedWriter IOException happened.");
            }
        }
        mUpdateModel.getAppVer(hostUrl);
    }

    @Override
    public void requestSuc(String hostUrl) {
        super.requestSuc(hostUrl);
        Logger2.info("LoadActivity", "Start page：" + hostUrl);

        // Replaces the last two characters with a closing brace before parsing, e.g. "{\"a\":1,}"
        // loses ",}" and becomes "{\"a\":1}".
        hostUrl = hostUrl.substring(0, hostUrl.length() - 2) + "}";
        Gson gson = new Gson();
        try {
            // Any failure in this try block ends in jumpGateActivity. That covers parse errors, an
            // empty version list at get(0), and exceptions thrown inside isNewVersion, such as a
            // non-numeric segment reaching Integer.parseInt.
            VersionBean versionBean = gson.fromJson(hostUrl, VersionBean.class);
            if (versionBean.getAppLatestVersionInfo() != null) {
                isNewVersion(versionBean.getAppLatestVersionInfo().get(0));
            }else{
                mIView.jumpGateActivity();
                return;
            }
        } catch (Exception e) {
            mIView.jumpGateActivity();
            return;
        }
    }

    /**
     *
     * @param info  最新版本信息
     */
    private void isNewVersion(AppVersionInfo info) {
        String certsInfo = mIView.getCertsInfo();
        Logger2.info("LoadActivity", "Start page publisher：" + certsInfo);

        // At least two download entries are required; with one or none the update is skipped.
        if (info != null && info.getDownLoadUrl().size() > 1) {
            List<DownLoadInfo> list = info.getDownLoadUrl();
            String version;
            // When the signing certificate text from the view contains "Google Inc", the second
            // entry is used, otherwise the first.
            if (!TextUtils.isEmpty(certsInfo) && certsInfo.indexOf("Google Inc") != -1){
                downloadUrl = list.get(1).getUrl();
                version = list.get(1).getVersion();
            }else {
                downloadUrl = list.get(0).getUrl();
                version = list.get(0).getVersion();
            }
            if (!TextUtils.isEmpty(version)) {
                String cacheVersion = PreferencesUtils.getInstance().getString("");
                // An offered version equal to the cached one goes straight to jumpGateActivity
                // without comparing against the installed app.
                if(!TextUtils.isEmpty(cacheVersion) && TextUtils.equals(cacheVersion, version)) {
                    mIView.jumpGateActivity();
                    return;
                }
                String appVersion = SolarApplication.getVersionName();
                if (!TextUtils.isEmpty(appVersion) && !TextUtils.isEmpty(version)) {
                    // Only a strictly newer offered version proceeds, e.g. offered "2.1.10"
                    // against installed "2.1.9" compares 10 with 9 and is positive.
                    if (compareVersion(version, appVersion) > 0) {

                        // filePath and fileName are set only here, so startDownload relies on this
                        // branch having run.
                        filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "FusionHome" + File.separator + "Apk";
                        fileName = "FusionHome_" + version + ".apk";
                        //判断当前版本是否为强制更新版本
                        List<MustUpgradeVersion> mustUpgradeVersionList = info.getMustUpgradeVersionList();
                        if (mustUpgradeVersionList != null && mustUpgradeVersionList.size() > 0) {
                            String minVersion;
                            String maxVersion;
                            for (MustUpgradeVersion mustUpgradeVersion : mustUpgradeVersionList) {
                                minVersion = mustUpgradeVersion.getMinVersion();
                                maxVersion = mustUpgradeVersion.getMaxVersion();
                                minVersion = extractVN(minVersion);
                                maxVersion = extractVN(maxVersion);
                                // Only the last dot-separated segment of each version is compared.
                                // E.g. app "1.2.305" with range "1.2.300" to "1.2.310" gives 300
                                // <= 305 < 311, so the update is forced; the +1 makes maxVersion
                                // inclusive.
                                if (!TextUtils.isEmpty(minVersion) && !TextUtils.isEmpty(maxVersion) && Integer.parseInt(extractVN(appVersion))
                                        >= Integer.parseInt(minVersion)
                                        && Integer.parseInt(extractVN(appVersion)) <(Integer.parseInt(maxVersion) + 1)) {
                                    mIView.showUpdateMode(1, version);
                                    return;
                                }
                            }
                        }
                        // No range matched, or no range list was given, so the update is optional.
                        mIView.showUpdateMode(0, version);
                    } else {
                        mIView.jumpGateActivity();
                    }
                } else {
                    mIView.jumpGateActivity();
                }
            } else {
                mIView.jumpGateActivity();
            }
        } else {
            mIView.jumpGateActivity();
        }
    }

    /**
     * downloadUrl is set only by isNewVersion, so calling this before a newer version was found
     * leads to jumpGateActivity. Every view callback below runs on the worker thread, not the
     * caller's.
     */
    public void startDownload() {
        if (!detectSdcardIsExist() || TextUtils.isEmpty(downloadUrl)) {
            mIView.jumpGateActivity();
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                FileOutputStream output = null;
                InputStream is = null;
                HttpURLConnection conn = null;
                try {
                    File dir = new File(filePath);
                    // A failed mkdirs is only logged; the FileOutputStream below then throws and
                    // the catch moves on via jumpGateActivity.
                    if (!dir.exists() && !dir.mkdirs()) {
                        Logger2.debug(TAG, "MkDirs Failed during downloading apk.");
                    }
                    downLoadFileName = filePath + File.separator + fileName;
                    URL url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 20 seconds, and either timeout ends in
                    // the catch.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    is = conn.getInputStream();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输出流
                    output = new FileOutputStream(new File(downLoadFileName));
                    int total = 0;
                    // 读取缓冲区
                    byte[] buffer = new byte[2048];
                    int len = -1;
                    // 循环读取
                    while ((len = is.read(buffer)) != -1) {
                        // Checked once per chunk of up to 2048 bytes. On cancel it returns without
                        // installApk, and the finally block closes the connection and streams.
                        // isCancel changes only through setCancelDownLoad, so it must be set back
                        // to false before another download can finish.
                        if (isCancel){
                            mIView.onClickCancel();
                            return;
                        }
                        total += len;
                        output.write(buffer, 0, len);
                        output.flush();
                        // getContentLength gives -1 when the size is unknown, so progress then
                        // stays 0. The long cast keeps total * 100 from overflowing int past about
                        // 21 MB. E.g. 1,048,576 of 4,194,304 bytes gives 25.
                        int progress = length > 0 ? (int) ((long) total * 100 / length) : 0;
                        mIView.showDownLoadProgress(progress);
                    }
                    // Closed before installApk so the file is complete on disk; the second close
                    // in finally then does nothing.
                    output.close();
                    mIView.installApk(downLoadFileName);

                } catch (Exception e) {
                    Logger2.error(TAG, " msg = " + e.getMessage(), e);
                    mIView.jumpGateActivity();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        Logger2.error(TAG, " msg = " + e.getMessage(), e);
                    }
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                        Logger2.warn(TAG, " output close error ");
                    }
                }
            }
        }).start();
    }

    /**
     * 判断SD卡是否有效
     *
     * @return true 有效 ，false 无效
     */
    private static boolean detectSdcardIsExist() {
        // True only when external storage is mounted and its root exists, is writable and reports
        // some free space; the space is not checked against the APK size.
        String status = Environment.getExternalStorageState();
        File path = Environment.getExternalStorageDirectory();
        return Environment.MEDIA_MOUNTED.equals(status) && path.exists() && path.canWrite()
                && path.getFreeSpace() > 0;
    }

    /**
     * 设置是否取消下载
     *
     * @param cancelDownLoad
     */
    public void setCancelDownLoad(boolean cancelDownLoad) {
        isCancel = cancelDownLoad;
    }

    /**
     * Compares dot-separated segments left to right and returns the first non-zero result; callers
     * only test whether it is positive.
     */
    private static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing segments count as "0", so "1.2" equals "1.2.0".
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c;
            // Numeric when both segments parse as long, so "10" beats "9". Otherwise it falls back
            // to string order, e.g. "2a" against "2" is positive.
            try {
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Returns the part after the last dot, e.g. "1.2.305" gives "305". A string with no dot is
     * returned whole, and null or empty gives "", which makes the caller skip that range.
     */
    private String extractVN(String minVersion) {
        String[] strVersion;
        if (TextUtils.isEmpty(minVersion)){
            return "";
        }
        strVersion = minVersion.split("\\.");
        return strVersion[strVersion.length - 1];
    }
}

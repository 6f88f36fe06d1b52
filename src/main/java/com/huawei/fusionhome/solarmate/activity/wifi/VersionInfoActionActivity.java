/*
 * Lets the user download the device upgrade package offered by the launching intent, and tracks
 * its state in a list. onCreate reads the package map, the size text and the version string from
 * the intent bundle, and initData turns the first map entry into a list row, with an extra row at
 * index 0. Tapping the download button queues the chosen rows that are not finished, and
 * downloadFile fetches the head of that queue on a worker thread into DeviceUpgrade.zip, then
 * unzips and checks it. The worker reports start, progress, success and failure as messages to
 * mDownLoadHandler, which updates the shared row state, the adapter, the button and the dialogs on
 * the main thread.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.UpgradePackChecker;
import com.huawei.fusionhome.solarmate.utils.UpgradeVersionInfo;
import com.huawei.fusionhome.solarmate.utils.ZipUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VersionInfoActionActivity extends MateBaseActivity implements View.OnClickListener {


    private AlertDialogBuilder dialog;

    private ListView mListViewUpgrade;
    private ImageView mIvLeftTop;
    private LinearLayout mDownLoadBt;
    private TextView mCneterTitle;
    private TextView mDownLoadText;
    private ImageView mDownloadIcon;
    private String mDowmloadInfoName;
    private VersionUpdateAdapter mAdapterUpgradeAdapter;

    private ArrayList<VersionDownloadEntity> mVersionDownLoadList = new ArrayList<VersionDownloadEntity>();
    /**
     * Queue of rows picked by the last download click; downloadFile takes rows from its head.
     */
    private ArrayList<VersionDownloadEntity> mChooseDownLoadList;

    /**
     * Folder the download is written to; it ends with a separator, so file names are appended
     * directly.
     */
    private String xmlPathInverter ;
    /**
     * Row whose state the handler changes. initData puts this same object into the list, so
     * updates show in the ListView, and downloadFile reassigns it to the row being fetched.
     */
    private VersionDownloadEntity mCurrentDownLoadEntity = new VersionDownloadEntity();
    private StringBuilder mDownLoadStrBuilder;
    /**
     * Version string from the intent, saved to preferences only after a downloaded package passes
     * UpgradePackChecker.
     */
    private String xmlVersionInvert;
    /**
     * Size text shown in parentheses after the package name when it is not empty.
     */
    private String upradePackageSize;
    private Context mContext;

    /**
     * These codes serve both as Handler message ids and as row states: 0 not started, 1 in
     * progress, 2 done, 3 and 4 failure. Any row in state 1 blocks a new download.
     */
    private final int DOWNLOAD_STATUS_START = 0;
    private final int DOWNLOAD_STATUS_NOT_FIN = 1;
    private final int DOWNLOAD_STATUS_FIN = 2;
    private final int DOWNLOAD_STATUS_NOT_CONNECT = 3;
    private final int DOWNLOAD_STATUS_ERROR = 4;

    public VersionInfoActionActivity() {
        // Resolves to FusionHome/UpgradeDevice/ under the external storage root, and unZipPackage
        // expects DeviceUpgrade.zip in this same folder.
        xmlPathInverter= Environment.getExternalStorageDirectory().getPath() + File.separator
                + "FusionHome" + File.separator + "UpgradeDevice" + File.separator;
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there;
     * the worker thread only posts message ids and never touches views.
     */
    Handler mDownLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int status = msg.what;

            switch (status) {
                // Arrives 100 ms after downloadFile starts and marks the row as in progress, so
                // further clicks are ignored.
                case DOWNLOAD_STATUS_START:
                    mCurrentDownLoadEntity.setDownLoadStatus(DOWNLOAD_STATUS_NOT_FIN);
                    mAdapterUpgradeAdapter.notifyDataSetChanged();
                    break;
                // The worker has already stored the new progress on the row, so a redraw is
                // enough.
                case DOWNLOAD_STATUS_NOT_FIN:
                    mAdapterUpgradeAdapter.notifyDataSetChanged();
                    break;
                case DOWNLOAD_STATUS_FIN:
                    mCurrentDownLoadEntity.setDownLoadStatus(DOWNLOAD_STATUS_FIN);
                    mAdapterUpgradeAdapter.notifyDataSetChanged();
                    DialogUtil.showErrorMsgRedButton(context, getString(R.string.tip_title),
                            getString(R.string.fh_upgrade_package_success),
                            getString(R.string.make_sure), true, null);
                    break;
                // The pending start message is dropped first, because if it ran after a fast
                // failure it would put the row back into state 1 and every later click would be
                // ignored.
                case DOWNLOAD_STATUS_NOT_CONNECT:
                    mDownLoadHandler.removeMessages(DOWNLOAD_STATUS_START);
                    // The button is enabled again so the user can retry.
                    setDownloadEnable(true);
                    mCurrentDownLoadEntity.setDownLoadStatus(DOWNLOAD_STATUS_NOT_CONNECT);
                    mAdapterUpgradeAdapter.notifyDataSetChanged();
                    DialogUtil.showErrorMsgRedButton(context, getString(R.string.tip_title),
                            getString(R.string.fh_upgrade_pack_no_network_tip),
                            getString(R.string.make_sure), true, null);
                    break;
                // Same cleanup as the no-network case, but no dialog is shown.
                case DOWNLOAD_STATUS_ERROR:
                    mDownLoadHandler.removeMessages(DOWNLOAD_STATUS_START);
                    setDownloadEnable(true);
                    mCurrentDownLoadEntity.setDownLoadStatus(DOWNLOAD_STATUS_NOT_CONNECT);
                    mAdapterUpgradeAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_version);
        // Keeps the screen on while this activity is shown, including during a download.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext=this;
        // Starts empty, so a missing bundle makes initData return early and no adapter is built.
        HashMap<String, UpgradeVersionInfo> needUpgradeTipListString = new HashMap<>();
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getBundleExtra("needUpgradeTipBundle");
            //空指针校验
            if (null != bundle) {
                // If this cast or the bundle reads throw, the catch below leaves the map empty and
                // the version and size null.
                needUpgradeTipListString = (HashMap<String, UpgradeVersionInfo>) bundle.getSerializable("needUpgradeTipList");
                xmlVersionInvert = bundle.getString("ifHasBeenShowDialogXmlVersionInvert");
                upradePackageSize = bundle.getString("UpgradePackageSize");
            } else {
                Logger2.info(TAG, "NullPointerException happened to bundle-onCreat");
            }
        } catch (Exception e) {
            Logger2.error(TAG, "getBundleExtra error-onCreat ", e);
        }

        // The stored download marker is copied into mDownLoadStrBuilder and logged here.
        String downLoadStr = PreferencesUtils.getInstance().getString("ifhasBeenDownload");
        mDownLoadStrBuilder = new StringBuilder(downLoadStr);
        Logger2.info(TAG, "onCreate ifhasBeenDownload downLoadStr :" + downLoadStr);
        initView();
        initData(needUpgradeTipListString);
        initListener();
        // With nothing to upgrade this passes null, which leaves the list empty.
        mListViewUpgrade.setAdapter(mAdapterUpgradeAdapter);
        // no adapter is created when there is nothing to upgrade
        if (mAdapterUpgradeAdapter != null) {
            mAdapterUpgradeAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        mListViewUpgrade = (ListView) findViewById(R.id.upgrade_list);
        mIvLeftTop = (ImageView) findViewById(R.id.iv_arrow);
        mDownLoadBt = (LinearLayout) findViewById(R.id.down_load_bt);
        mCneterTitle = (TextView) findViewById(R.id.center_text);
        mCneterTitle.setText(R.string.fh_upgrade_pack_download);
        mDownloadIcon = (ImageView) findViewById(R.id.down_load_iv);
        mDownLoadText = (TextView) findViewById(R.id.down_load_txt);
    }

    private void initListener() {
        mIvLeftTop.setOnClickListener(this);
        mDownLoadBt.setOnClickListener(this);
    }


    /**
     * Only the first map entry becomes a row, because the check below is an if, not a loop;
     * HashMap order is unspecified, so with several entries any one of them may be picked.
     * Example: key "X" with size "12MB" gives a row named fh_upgrade_pack_name_all plus "(12MB)",
     * already chosen, in state 0.
     */
    private void initData(HashMap<String, UpgradeVersionInfo> needUpgradeTipListString) {
        if (null == needUpgradeTipListString || needUpgradeTipListString.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, UpgradeVersionInfo>> iterator = needUpgradeTipListString.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, UpgradeVersionInfo> next = iterator.next();
            mCurrentDownLoadEntity.setDownloadDirname(next.getKey());
            if (!TextUtils.isEmpty(upradePackageSize)) {
                mCurrentDownLoadEntity.setDownloadVersionName(getString(R.string.fh_upgrade_pack_name_all) + "(" + upradePackageSize + ")");
            } else {
                mCurrentDownLoadEntity.setDownloadVersionName(getString(R.string.fh_upgrade_pack_name_all));
            }
            mCurrentDownLoadEntity.setDownloadVersionUrl(next.getValue().getSupportUrl());
            Logger2.debug(TAG, "getSupportUrl :" + next.getValue().getSupportUrl());
            mCurrentDownLoadEntity.setDownLoadStatus(DOWNLOAD_STATUS_START);
            mCurrentDownLoadEntity.setIfChoose(true);
            // The list holds mCurrentDownLoadEntity itself, so status changes made by the handler
            // show up in this row.
            mVersionDownLoadList.add(mCurrentDownLoadEntity);
        }
        // A blank, chosen row goes to index 0. onClick skips index 0 when it builds the queue, so
        // this row is never downloaded.
        VersionDownloadEntity needUpgradeEntity = new VersionDownloadEntity();
        needUpgradeEntity.setIfChoose(true);
        mVersionDownLoadList.add(0, needUpgradeEntity);
        mAdapterUpgradeAdapter = new VersionUpdateAdapter(this, mVersionDownLoadList);
    }



    /**
     * When enabled, the text and icon use btn_red; when disabled, clicks are blocked and both are
     * tinted #FFB6C1.
     */
    private void setDownloadEnable(boolean isEnable) {
        if (isEnable) {
            mDownLoadBt.setEnabled(true);
            mDownLoadBt.setClickable(true);
            mDownLoadText.setTextColor(getResources().getColor(R.color.btn_red));
            mDownloadIcon.setColorFilter(getResources().getColor(R.color.btn_red));
        } else {
            mDownLoadBt.setEnabled(false);
            mDownLoadBt.setClickable(false);
            mDownLoadText.setTextColor(Color.parseColor("#FFB6C1"));
            mDownloadIcon.setColorFilter(Color.parseColor("#FFB6C1"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_arrow:
                finish();
                break;
            case R.id.down_load_bt:
                //如果点击的版本处于下载成功的状态，则禁用按钮
                if (mCurrentDownLoadEntity.getDownLoadStatus() == DOWNLOAD_STATUS_FIN) {
                    mDownLoadBt.setEnabled(false);
                    mDownLoadBt.setClickable(false);
                    return;
                }

                //如果点击的版本在下载中,则点击无效
                boolean isDownloading = false;
                // Any row in state 1 means a download is running, whichever row was tapped.
                for (int i = 0; i < mVersionDownLoadList.size(); i++) {
                    if (mVersionDownLoadList.get(i).getDownLoadStatus() == DOWNLOAD_STATUS_NOT_FIN) {
                        isDownloading = true;
                        break;
                    }
                }
                Logger2.info(TAG, "isDownloading:" + isDownloading);
                //正在下载中
                if (isDownloading) {
                    return;
                }

                //如果点击的是未下载或者下载失败的版本，则下载该版本
                mChooseDownLoadList = new ArrayList<>();
                for (int i = 0; i < mVersionDownLoadList.size(); i++) {
                    if (i != 0 && mVersionDownLoadList.get(i).isIfChoose() &&
                            mVersionDownLoadList.get(i).getDownLoadStatus() != DOWNLOAD_STATUS_FIN) {
                        mChooseDownLoadList.add(mVersionDownLoadList.get(i));
                    }
                }
                downloadFile();
                break;
        }
    }

    /**
     * Returns at once when the queue is empty. Otherwise it removes the head, disables the button,
     * schedules the start message and streams the file on a new thread, and every outcome reaches
     * the UI only through mDownLoadHandler.
     */
    private void downloadFile() {
        if (mChooseDownLoadList.size() == 0) {
            Logger2.debug("tag", "mChooseDownLoadList.size() == 0 return");
            return;
        }
        mCurrentDownLoadEntity = mChooseDownLoadList.get(0);
        mChooseDownLoadList.remove(0);
        String downLoadUrl = mCurrentDownLoadEntity.getDownloadVersionUrl();
        Logger2.debug(TAG, "downLoadUrl :" + downLoadUrl);
        setDownloadEnable(false);
        // The 100 ms delay means the failure handlers must remove this message if the worker fails
        // first.
        mDownLoadHandler.sendEmptyMessageDelayed(DOWNLOAD_STATUS_START, 100);
        new Thread() {
            @Override
            public void run() {
                super.run();
                Logger2.debug(TAG, "start to download");
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                String url = downLoadUrl;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    // Connecting and each read give up after 5 seconds, which raises
                    // SocketTimeoutException and leads to the no-network dialog.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    int errorCode = conn.getResponseCode();
                    // Any code other than 200, redirects included, counts as a failure; the
                    // finally block still disconnects.
                    if (errorCode != 200) {
                        Logger2.info(TAG, "download failed errorcode");
                        mDownLoadHandler.sendEmptyMessage(DOWNLOAD_STATUS_ERROR);
                        return;
                    }
                    bis = new BufferedInputStream(conn.getInputStream());

                    // Overwrites any earlier DeviceUpgrade.zip. If the folder does not exist,
                    // FileOutputStream throws and the generic catch reports an error.
                    File outputFile = new File(xmlPathInverter + "DeviceUpgrade.zip");
                    bos = new BufferedOutputStream(new FileOutputStream(outputFile));

                    // This is -1 when the server sends no length, which keeps progress at 0.
                    int fileSize = conn.getContentLength();
                    byte[] buffer = new byte[4096];
                    int currentFilePosition = 0;
                    int bytesRead = bis.read(buffer);
                    while (bytesRead != -1) {
                        currentFilePosition += bytesRead;
                        bos.write(buffer, 0, bytesRead);
                        bytesRead = bis.read(buffer);
                        bos.flush();
                        // The 100L makes the product a long, so large files do not overflow int.
                        // Example: 4096 of 8192 bytes gives 409600 / 8192 = 50.
                        int progress = fileSize > 0 ? (int) (currentFilePosition * 100L / fileSize) : 0;
                        Logger2.debug(TAG, bytesRead + "-length downloadFile progress-" + progress);
                        // Progress is stored on the row before the message is sent, so the redraw
                        // on the main thread reads the new value; one message goes out for each
                        // chunk of up to 4096 bytes.
                        mCurrentDownLoadEntity.setDownLoadVersionProgress(progress);
                        mDownLoadHandler.sendEmptyMessage(DOWNLOAD_STATUS_NOT_FIN);
                    }

                    Logger2.debug(TAG, "start to unzip the package");
                    //下载成功，解压包
                    unZipPackage();

                    //检测下载的文件能否正常使用，能使用则更新ifHasBeenShowDialogXmlVersionInvert
                    if (UpgradePackChecker.checkUpgradePack()) {
                        // The version is recorded only for a pack that passes the check, so a
                        // broken download does not mark it as fetched.
                        PreferencesUtils.getInstance().putString2("ifHasBeenShowDialogXmlVersionInvert", xmlVersionInvert);
                        Logger2.debug(TAG, "xmlVersionInvert :" + xmlVersionInvert);
                        mDownLoadHandler.sendEmptyMessage(DOWNLOAD_STATUS_FIN);
                    } else {
                        mDownLoadHandler.sendEmptyMessage(DOWNLOAD_STATUS_ERROR);
                    }
                    bos.close();
                    bis.close();
                    conn.disconnect();


                } catch (UnknownHostException e) {
                    Logger2.debug(TAG, "UnknownHostException");
                    mDownLoadHandler.sendEmptyMessage(DOWNLOAD_STATUS_NOT_CONNECT);
                } catch (SocketException e) {
                    Logger2.debug(TAG, "SocketException");
                    mDownLoadHandler.sendEmptyMessage(DOWNLOAD_STATUS_NOT_CONNECT);
                } catch (SocketTimeoutException e) {
                    Logger2.debug(TAG, "SocketTimeoutException");
                    mDownLoadHandler.sendEmptyMessage(DOWNLOAD_STATUS_NOT_CONNECT);
                } catch (Exception e) {
                    mDownLoadHandler.sendEmptyMessage(DOWNLOAD_STATUS_ERROR);
                    Logger2.error(TAG, "download failed Exception:", e);
                } finally {
                    try {
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException e) {
                        Logger2.debug(TAG, "IOException happened on OutputStream");
                    }
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                    } catch (IOException e) {
                        Logger2.debug(TAG, "IOException happened on InputStream");
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Copies the certificate asset into the app files folder, makes sure the Package folder exists
     * and extracts the zip into it. The copy and folder results are only logged, and extraction
     * runs whatever they are.
     */
    private void unZipPackage() {

        boolean crtFileCopy = SolarUtils.copyAsset(context,
                "Huawei Software Integrity Protection Root CA.der",
                context.getFilesDir().getPath()+File.separator+"Huawei Software Integrity Protection Root CA.der");

        String path = CommonUtils.getExternalStoragePath()+File.separator+"FusionHome"+File.separator+
                "UpgradeDevice"+File.separator+"Package"+File.separator;
        // This must name the same DeviceUpgrade.zip that the download wrote under xmlPathInverter.
        String zipFilePath = CommonUtils.getExternalStoragePath()+File.separator+"FusionHome"+File.separator+
                "UpgradeDevice"+File.separator+"DeviceUpgrade.zip";
        boolean result = MachineRecognitionUtils.ensureDirectory(path);
        ZipUtils.unzip(zipFilePath,path);
        Logger2.debug(TAG, "unzip upgradePath :"+"crtFileCopy:"+crtFileCopy+",isFolderExists:"+result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending handler messages are dropped so that no redraw or dialog runs for a destroyed
        // activity; a worker thread that is still running is not stopped.
        mDownLoadHandler.removeCallbacksAndMessages(null);
    }
}

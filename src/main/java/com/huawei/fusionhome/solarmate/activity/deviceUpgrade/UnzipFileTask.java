/*
 * Unpacks an upgrade package off the UI thread and reads the target software version from its
 * vercfg.xml. doInBackground empties the shared upgrade folder, unzips the package into it, parses
 * the XML and fills mTargetVInfos. onPostExecute then passes that list to the ParseResult callback
 * on the UI thread, unless the task was cancelled.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade;

import android.content.Context;
import android.os.AsyncTask;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command2.CustomData;
import com.huawei.fusionhome.solarmate.protocol.command2.UpdateChildData;
import com.huawei.fusionhome.solarmate.protocol.command2.UpdateHeadData;
import com.huawei.fusionhome.solarmate.utils.UpgradeXmlParser;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ZipUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnzipFileTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "UnzipFileTask";

    private Context mContext;
    private int mUpgradeType;
    private String mUpgradePath;
    ParseResult mParseResult;

    /**
     * Result handed to the callback: null when the XML yields no entries, one version for the
     * inverter type, and this initial empty list for every other type.
     */
    private List<String> mTargetVInfos = new ArrayList<>();

    public UnzipFileTask(Context mContext, int mUpgradeType, String mUpgradePath, ParseResult parseResult) {
        this.mContext = mContext;
        this.mUpgradeType = mUpgradeType;
        this.mUpgradePath = mUpgradePath;
        this.mParseResult = parseResult;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (isCancelled()) {
            return;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (isCancelled()) {
            return null;
        }
        Logger2.info(TAG, "getXmlVersionInfo path:" + mUpgradePath);
        String unZipFolder = UpgradeDeviceActivity.UPGRADE_FOLDER;
        // A failed delete is only logged; unzipping then writes into whatever the folder still
        // holds.
        boolean result = SolarUtils.deleteRecursively(unZipFolder);
        if (!result) {
            Logger2.info(TAG, "delete upgrade folder failed");
        }
        ZipUtils.unzip(mUpgradePath, unZipFolder);
        Logger2.info(TAG, "unZipFolder path :" + unZipFolder);
        // The folder path is joined to the file name with no separator, so it is expected to end
        // with one.
        UpgradeXmlParser xmlParser = UpgradeXmlParser.getInstance(unZipFolder + "vercfg.xml");
        List<CustomData> list = xmlParser.parseUpgradeXml();
        if (list != null && list.size() > 0) {

            // 构造当前升级类型的版本信息
            switch (mUpgradeType) {
                case UpgradeType.TPYE_UPGRADE_INVERT: {
                    Map<String, String> verMap = new HashMap<>();
                    // The first parsed entry is cast to UpdateHeadData, so the list must start
                    // with the header. Its version becomes the single target version.
                    verMap.put("softV", ((UpdateHeadData) list.get(0)).getVersion());
                    for (CustomData customData : list) {
                        // Child entries are added under their type names, but only softV is read
                        // afterwards.
                        if (customData instanceof UpdateChildData) {
                            UpdateChildData data = (UpdateChildData) customData;
                            verMap.put(data.getTypeName(), data.getVersionInfo());
                        }
                    }

                    String versionStr = verMap.get("softV");
                    Logger2.info(TAG, "versionStr softV : " + versionStr);
                    mTargetVInfos = new ArrayList<>();
                    mTargetVInfos.add(versionStr);
                    verMap.clear();
                    break;
                }
                default:
                    break;
            }
        } else {
            mTargetVInfos = null;
            Logger2.info(TAG, "getXmlVersionInfo failed");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (isCancelled()) {
            return;
        }
        mParseResult.onResult(mTargetVInfos);
    }

    public interface ParseResult{
        void onResult(List<String> list);
    }
}

/*
 * Battery upgrade screen: newInstance moves the DCDC and BMS version strings from the launching
 * Intent into the fragment arguments, and getContentView shows them. On resume it makes sure the
 * DCDC upgrade zips sit at the external storage root, copying them with AppUtils.copyFile when
 * absent. In a forced update (sUpdate) it copies only the pack for the configured capacity, and
 * forceUpdate shows dialog B for that pack. Candidate files are picked by name. Zip packs go
 * through the base class unpacking; other files are copied, and a vercfg.xml holding their name,
 * length and CRC is written beside them.
 */
package com.huawei.fusionhome.solarmate.activity.device.upgrade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.bean.UpgradeFileItem;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.log.core.AppLogger;
import com.huawei.fusionhome.solarmate.utils.AppUtils;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 描述：电池升级的实现，主要处理电池差异化升级的业务
 */

public class BatteryUpgradeFragment extends BaseUpgradeFragment {

    public static final String TAG = "BatteryUpgradeFragment";
    /**
     * Absolute path of the "7" DCDC pack at the external storage root; the "10" pack path is
     * rebuilt inline from the same pieces wherever it is needed.
     */
    private String dcdc_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RESU" + "7" + "H_DCDC_UPGRADE_PACK.ZIP";
    /**
     * Static, so it is shared by all instances: the last newInstance call sets it, and onResume
     * and forceUpdate read it.
     */
    public static boolean sUpdate;
    public static BatteryUpgradeFragment newInstance(Intent intent) {

        Bundle args = new Bundle();
        AppLogger.info(TAG, "battery upgrade fragment new instance!");
        String bmsversion = intent.getStringExtra("UpgradeDeviceActivitybms");
        // dcversion is not a local, so this writes a static field that keeps the last intent's
        // value after this call.
        dcversion = intent.getStringExtra("UpgradeDeviceActivitydc");
        // Defaults to false when the intent lacks the extra, which selects the copy-both path in
        // onResume.
        sUpdate = intent.getBooleanExtra("UpgradeDeviceActivityupdate",false);
        BatteryUpgradeFragment fragment = new BatteryUpgradeFragment();
        // These argument keys differ from the intent keys; getContentView reads them back under
        // these names.
        args.putString("BatteryUpgradeFragmentdc", dcversion);
        args.putString("BatteryUpgradeFragmentbms", bmsversion);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 设置电池的标签
     */
    @Override
    public String getUpgradeLabel(Context context) {
        return context.getString(R.string.battery_upgrading);
    }

    /**
     * 电池的差异化显示，dcdc和bms版本号的展示
     */
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.info(TAG, "create in battery upgrade fragment!");
        final View view = inflater.inflate(R.layout.device_upgrade_fragment_battery, null);
        // Arguments are null only when the fragment was built without newInstance; the version
        // views then keep the layout's text.
        if (getArguments() != null) {
            TextView dc_version_detail = (TextView) view.findViewById(R.id.dc_version_detail);
            dc_version_detail.setText(getArguments().getString("BatteryUpgradeFragmentdc"));
            TextView bms_version_detail = (TextView) view.findViewById(R.id.bms_version_detail);
            bms_version_detail.setText(getArguments().getString("BatteryUpgradeFragmentbms"));
        }
        return view;
    }

    /**
     * 电池特有的：判断根目录文件是否存在
     */
    @Override
    public void onResume() {
        // In a forced update only the pack that matches the capacity is copied; otherwise each of
        // the two packs is copied if it is missing. super.onResume runs after either branch.
        if(sUpdate){
            loadUpdateFile();
        }else {
            if (!AppUtils.isFileExists(dcdc_path)) {
                copyUpgradeZip("RESU" + "7" + "H_DCDC_UPGRADE_PACK.ZIP",dcdc_path);
            }
            if (!AppUtils.isFileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RESU" + "10" + "H_DCDC_UPGRADE_PACK.ZIP")) {
                copyUpgradeZip("RESU" + "10" + "H_DCDC_UPGRADE_PACK.ZIP",Environment.getExternalStorageDirectory().getAbsolutePath() + "/RESU" + "10" + "H_DCDC_UPGRADE_PACK.ZIP");
            }
        }
        super.onResume();
    }
    /**
     * Written only by loadUpdateFile, so it stays null unless a forced-update resume has run;
     * forceUpdate checks it first.
     */
    private String capacity;
    /**
     * Existence is checked before capacity is read. For example, capacity "10" with the 10 pack
     * absent copies only that pack, while a capacity other than "7" or "10" copies nothing.
     */
    private void loadUpdateFile(){
        boolean is7 = AppUtils.isFileExists(dcdc_path);
        boolean is10 = AppUtils.isFileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RESU" + "10" + "H_DCDC_UPGRADE_PACK.ZIP");
        capacity = AppConfig.getCnType();
       if (capacity == null){
            return;
        }
        if (capacity.equals("7")){
            if (!is7){
                copyUpgradeZip("RESU" + "7" + "H_DCDC_UPGRADE_PACK.ZIP",dcdc_path);
            }
        }else if (capacity.equals("10")){
            if (!is10){
                copyUpgradeZip("RESU" + "10" + "H_DCDC_UPGRADE_PACK.ZIP",Environment.getExternalStorageDirectory().getAbsolutePath() + "/RESU" + "10" + "H_DCDC_UPGRADE_PACK.ZIP");
            }
        }
    }
    private void copyUpgradeZip(String name,String path) {
        // The copy result is only logged; a failed copy does not stop onResume.
        boolean c = AppUtils.copyFile(getContext(), name, path);
        AppLogger.info(TAG, "copyUpgradeZip c = " + c);
    }

    @Override
    protected void forceUpdate(UpgradeFileItem item) {
        // While capacity is null this returns before super.forceUpdate, so the base class never
        // sees the item.
        if (capacity == null){
            return;
        }
        // With capacity "7", sUpdate true and an item named like the 7 pack, dialog B is shown. In
        // every non-null case the call then falls through to super.forceUpdate. The name check
        // omits the extension, so any name containing the stem matches.
        if(capacity.equals("7")&&sUpdate){
            if (item.file.getName().contains("RESU" + "7" + "H_DCDC_UPGRADE_PACK")) {
                showUpgradeDialogB(item);
            }
        }else if (capacity.equals("10")&&sUpdate){
            if (item.file.getName().contains("RESU" + "10" + "H_DCDC_UPGRADE_PACK")) {
                showUpgradeDialogB(item);
            }
        }
        super.forceUpdate(item);
    }

    /**
     *    需要对比原文件和存储同事进行升级的时候获得的文件，对于zip的升级文件可以直接走解压缩的方式进行升级（基类的方式），否则需要特殊处理
     * @param sourcePath  源文件路径
     * @param targetFolderPath  升级文件夹路径
     */
    @Override
    protected void writeUpgradeFile2Folder(String sourcePath, String targetFolderPath) {
        // Only the file name decides the route, not the file contents.
        String fileName = new File(sourcePath).getName();
        // The DCDC packs copied in onResume contain DCDC_UPGRADE, so they take this unpack route
        // even though they also carry the DCDC prefix.
        if (isZipUpgradeFile(fileName)) {
            AppLogger.info(TAG, "执行解压升级操作!");
            //如果是可以被正常解压的zip文件，则直接走解压把文件存入升级文件夹
            super.writeUpgradeFile2Folder(sourcePath, targetFolderPath);
        } else {
            //如果是不可以被直接解压的自定义格式的升级文件，则需要把文件拷贝，并且创建升级配置文件
            try {
                AppLogger.info(TAG, "执行自动打包升级文件升级!");
                writeUpradeBinFile(sourcePath, targetFolderPath);
            } catch (Exception e){
                AppLogger.error(TAG, " msg = " + e.getMessage(), e);
            }
        }
    }

    /**
     * 特殊文件的复制，并且生成自定义的配置文件（电池的升级）
     */
    private void writeUpradeBinFile(String sourcePath, String targetFolderPath) {
        // Flow: pick a config template from the path, read the file once for a CRC, read it again
        // and copy it under its own name into the target folder, then fill the template with name,
        // length and CRC and write it as vercfg.xml.
        FileInputStream localFileInputStream = null;
        FileOutputStream localFileOutputStream = null;
        try {
            File localFile = new File(sourcePath);
            // A missing source returns silently with nothing written.
            if (!localFile.exists()) {
                return;
            }
            String fileName = localFile.getName();
            String configFileName = null;
            // The whole sourcePath is tested, not just the name, so a folder name containing the
            // DCDC prefix also selects the DCDC template. Paths with neither prefix write nothing.
            if (sourcePath.indexOf("RESU") != -1) {
                configFileName = "vercfg_dcdc.xml";
            } else {
                if (sourcePath.indexOf("RSG") != -1) {
                    configFileName = "vercfg_bms.xml";
                } else {
                    AppLogger.info(TAG, "储能升级文件不合适:" + sourcePath);
                    return;
                }
            }
            localFileInputStream = new FileInputStream(localFile);
            // The buffer is sized from available() and filled by a single read; the -1 branch only
            // logs, and that happens only for an empty file.
            int localAvaliable = localFileInputStream.available();
            byte[] localByte = new byte[localAvaliable];
            if (-1 == localFileInputStream.read(localByte, 0, localAvaliable)) {
                AppLogger.info(TAG, "crc :Reading File Finished.");
            }
            // This CRC is what later goes into the CRCValue element.
            int crc = ByteUtils.calculateCrc(localByte);
            AppLogger.info(TAG, "crc :" + crc + ":" + localByte.length);
            localFileInputStream.close();
            // The stream is reopened so the copy reads the file again from its start.
            localFileInputStream = new FileInputStream(localFile);
            byte[] localFileByte = new byte[localFileInputStream.available()];
            if (-1 == localFileInputStream.read(localFileByte)) {
                AppLogger.info(TAG, "localFile :Reading File Finished.");
            }
            // Writing to the same name in the target folder overwrites any earlier copy there.
            localFileOutputStream = new FileOutputStream(targetFolderPath + File.separator + fileName);
            localFileOutputStream.write(localFileByte);
            localFileOutputStream.close();
            AppLogger.info(TAG, "localFile :" + localFileByte.length);
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            // Rejects any DOCTYPE in the template where the parser supports this feature.
            try {
                documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                AppLogger.info(TAG, "disallow-doctype-decl not supported");
            }
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            // The template comes from the app assets; the inner finally closes it even when
            // parsing fails.
            InputStream templateStream = getResources().getAssets().open(configFileName);
            Document document;
            try {
                document = documentBuilder.parse(templateStream);
            } finally {
                templateStream.close();
            }
            // Only the first element of each tag is filled. If a tag is absent, item(0) is null,
            // the outer catch logs the error, and the bin copy stays without a vercfg.xml.
            NodeList filePathNodeList = document.getElementsByTagName("FilePath");
            Node filePathNode = filePathNodeList.item(0);
            filePathNode.setTextContent(fileName);
            NodeList fileSizeNodeList = document.getElementsByTagName("FileLength");
            Node fileSizeNode = fileSizeNodeList.item(0);
            // The length comes from the file on disk, not the buffer; a 1024-byte file gives
            // "1024".
            fileSizeNode.setTextContent(localFile.length() + "");
            NodeList crcNodeList = document.getElementsByTagName("CRCValue");
            Node crcNode = crcNodeList.item(0);
            crcNode.setTextContent(crc + "");
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            DOMSource source = new DOMSource(document);
            // Always named vercfg.xml whichever template was used; append is false, so an existing
            // one is replaced.
            localFileOutputStream = new FileOutputStream(new File(targetFolderPath + File.separator + "vercfg.xml"), false);
            StreamResult result = new StreamResult(localFileOutputStream);
            transformer.transform(source, result);
            localFileOutputStream.close();
        } catch (Exception e) {
            AppLogger.error(TAG, " msg = " + e.getMessage(), e);
        } finally {
            // Closes whatever a failure left open; streams already closed on the normal path are
            // closed again here.
            if (localFileInputStream != null) {
                try {
                    localFileInputStream.close();
                } catch (IOException e) {
                    AppLogger.info(TAG, "InputStream Exception happened");
                }
            }
            if (localFileOutputStream != null) {
                try {
                    localFileOutputStream.close();
                } catch (IOException e) {
                    AppLogger.info(TAG, "OutputStream Exception happened");
                }
            }
        }
    }

    /**
     * dcdc和bms获得文件的子文件夹以及不是判断不是zip文件的文件升级（也可以生成文件夹的方式升级）
     */
    private boolean isSingleUpgradeFile(String filePath) {
        // Names containing either the DCDC or the BMS prefix count as single upgrade files.
        return filePath.indexOf("RESU") != -1 || filePath.indexOf("RSG") != -1;
    }
    /**
     * 可以直接解压zip升级文件，dcdc和bms获得文件的子文件夹
     */
    private boolean isZipUpgradeFile(String filePath) {
        // Substring tests on the name; a pack name can pass both this and isSingleUpgradeFile, and
        // writeUpgradeFile2Folder checks this one first.
        return filePath.indexOf("DCDC_UPGRADE") != -1
                || filePath.indexOf("BMS_UPGRADE") != -1;
    }

    /**
     * 满足升级的多种条件文件都认为可以升级
     */
    @Override
    protected boolean isTargetUpgradeFile(File file) {
        boolean result = false;
        // Null and directories are rejected; only the case-sensitive file name is tested.
        if (file != null && !file.isDirectory()) {
            String filePath = file.getName();
            if (isSingleUpgradeFile(filePath) || isZipUpgradeFile(filePath)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected String getExitLabel() {
        return getString(R.string.tip_break_cn_upgrade);
    }

    /**
     * 设置电池的标签
     */
    @Override
    protected String getLabel() {
        return getResources().getString(R.string.battery_upgrade_title);
    }

    @Override
    public boolean showExitDialog() {
        // Returns false for this screen.
        return false;
    }
}

/*
 * Validates a device upgrade package in two stages. First SignFileChecker checks the signature
 * over filelist.txt; then each package file is checked against the name and hash pairs that
 * filelist.txt lists. The second stage runs only if the first passes. The whole check passes only
 * when the number of hash-matched files equals the folder's entry count minus three. All state and
 * methods are static.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.util.Log;

import com.huawei.fusionhome.solarmate.common.SolarApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpgradePackChecker {
    private static String testSignatureDir = CommonUtils.getExternalStoragePath()
            + File.separator + "testSignature" + File.separator
            + "DeviceUpgrade" + File.separator + "DeviceUpgrade"
            + File.separator;

    private static String upgradePackageDir = CommonUtils.getExternalStoragePath()
            + File.separator + "FusionHome" + File.separator + "UpgradeDevice"
            + File.separator + "Package" + File.separator
            + "DeviceUpgrade" + File.separator;
    private static boolean signatureChecked;

    public static boolean checkUpgradePack() {
        // The file list is read only after its signature has been verified.
        boolean checkSignatureFile = SignFileChecker.verifySignFile();
        if (!checkSignatureFile) {
            Log.d("UpgradePackFileCheck", "signature file check wrong!");
            // The root CA file is removed on both outcomes, so it never stays in the app's files
            // after a signature check.
            deleteRootCaFile();
            return false;
        } else {
            Log.d("UpgradePackFileCheck", "signature file check ok!");
            deleteRootCaFile();
        }

        boolean checkFileList = checkFileList();
        if (!checkFileList) {
            Log.d("UpgradePackFileCheck", "upgradepack file check wrong!");
            return false;
        } else {
            Log.d("UpgradePackFileCheck", "upgradepack file check ok!");
        }

        return true;
    }

    /**
     * Deletes only an existing regular file; a failed delete is logged and not reported to the
     * caller.
     */
    public static void deleteRootCaFile() {
        String rootCaPath = SolarApplication.getContext().getFilesDir().getPath() + File.separator + "Huawei Software Integrity Protection Root CA.der";
        File file = new File(rootCaPath);
        if (file.exists() && file.isFile()){
            boolean deleted = file.delete();
            if (!deleted) {
                Log.e("UpgradePackFileCheck", "文件删除失败");
            }
            Log.d("UpgradePackFileCheck", "deleteCrtFile :" + deleted);
        }
    }

    private static boolean checkFileList() {
        String verifyFlist = CommonUtils.getExternalStoragePath()
                + File.separator + "FusionHome" + File.separator
                + "UpgradeDevice" + File.separator + "Package" + File.separator
                + "DeviceUpgrade" + File.separator + "filelist.txt";
        ArrayList<String> fileNameList = FileLineReader.readLinesFromFile(verifyFlist);
        Iterator<String> iterator = fileNameList.iterator();
        while (iterator.hasNext()) {
            Log.d("UpgradePackFileCheck", "checkFileList :" + iterator.next());
        }

        HashMap<String, String> map = new HashMap<>();
        // The first line is skipped, and from index 1 the lines are read in pairs of name then
        // hash. For example, lines [x, a.bin, h1, b.bin, h2] give {a.bin=h1, b.bin=h2}. A repeated
        // name keeps its last hash.
        for (int i = 1; i < fileNameList.size(); i = i + 2) {
            //key是filename，value是hash值
            map.put(fileNameList.get(i), fileNameList.get(i + 1));
        }

        return checkFilesInDir(new File(upgradePackageDir),
                map,
                0);
    }

    // Counts the files in dir whose hash matches the map, starting from num
    public static boolean checkFilesInDir(File dir,
                                          HashMap<String, String> map,
                                          int num) {
        // num seeds the match count, so a caller passing a non-zero start needs fewer matches to
        // reach the target.
        int i = num;
        // listFiles returns null when dir is not a directory or cannot be read, and that fails the
        // check.
        File files[] = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Each file is compared with every map entry. It is counted for the entry whose
                // key equals its name, provided FileShaChecker accepts the hash.
                Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();

                    if (file.getName().equals(entry.getKey())
                            && FileShaChecker.verifyFileSha(entry.getValue(), upgradePackageDir + file.getName())) {
                        i++;
                    }
                }
            }

            // filelist.txt and its .cms and .crl files are not counted
            Log.d("list", "getAllFiles list:" + (files.length - 3) + " upgrade file check count :" + i);
            // For example, a folder with five package files plus the three list files has eight
            // entries, so i must be exactly 5. One extra unlisted file raises the target to 6 and
            // fails the check.
            if (i == files.length - 3) {
                Log.d("UpgradePackFileCheck", "check result after check: ok");
            } else {
                Log.d("UpgradePackFileCheck", "check result after check: wrong");
                return false;
            }
        } else {
            Log.d("UpgradePackFileCheck", "files is null");
            return false;
        }

        return true;
    }
}

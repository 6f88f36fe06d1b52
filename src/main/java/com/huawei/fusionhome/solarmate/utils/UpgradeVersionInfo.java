/*
 * Holds the details of one available upgrade as plain fields with getters and setters: folder
 * name, version, file name and hash, support link, file list, and rule and mode strings. The XML
 * version and upgrade folder are static. Each of them holds one value shared by all instances, and
 * that value is not part of the serialized state.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.Serializable;
import java.util.List;

public class UpgradeVersionInfo implements Serializable {

    private String dirName;
    private String newVersion;
    private String fileName;
    private String fileHash;
    private String supportUrl;
    private List<String> fileList;
    private String fileSize;
    private static String xmlVersion = "";
    private boolean checked = false;
    private String rule;
    private String blackList;
    private String updateMode;
    private String mustUpgrade;
    private static String upgradeDir = "";

    public static String getUpgradeDir() {
        return upgradeDir;
    }

    /**
     * Replaces the single shared value for every instance.
     */
    public static void setUpgradeDir(String upgradeDir0) {
        upgradeDir = upgradeDir0;
    }

    public String getMustUpgrade() {
        return mustUpgrade;
    }

    public void setMustUpgrade(String mustUpgrade) {
        this.mustUpgrade = mustUpgrade;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(String updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * Both this getter and the setter below log the value at debug level on every call.
     */
    public static String getXmlVersion() {
        Logger2.debug("UpgradeVerisonInfo", "UpgradeVerisonInfo getXmlVersion :" + xmlVersion);
        return xmlVersion;
    }

    public static void setXmlVersion(String xmlVersion) {
        Logger2.debug("UpgradeVerisonInfo", "UpgradeVerisonInfo setXmlVersion :" + xmlVersion);
        UpgradeVersionInfo.xmlVersion = xmlVersion;
    }

    public String getBlackList() {
        return blackList;
    }

    public void setBlackList(String blackList) {
        this.blackList = blackList;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public List<String> getFileList() {
        return fileList;
    }

    public void setFileList(List<String> fileList) {
        this.fileList = fileList;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        // Lists only the folder name, support link, version, rule, black list and must-upgrade
        // values. File name, hash, list, size and update mode are left out.
        return "dirname :" + dirName + ",getSupportUrl:" + supportUrl + " , newVersion :" + newVersion + ",getRule :" + rule + ",blackList :" + blackList + ",mustUpgrade :" + mustUpgrade;
    }
}

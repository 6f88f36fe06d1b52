/*
 * Serializable holder for app version data parsed by Gson. It holds a version number and
 * description, download entries, and two version lists under the suggest and must upgrade
 * headings. Every field carries @Expose, so a Gson instance that excludes fields without that
 * annotation still reads and writes all five.
 */
package com.huawei.fusionhome.solarmate.activity.start;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class AppVersionInfo implements Serializable {

    /**
     * 版本相关信息bean
     */
    private static final long serialVersionUID = 953210451051360L;
    /**版本号*/
    @Expose
    private String versionNumber;
    /**版本描述信息*/
    @Expose
    private String versionUsage;
    /**版本下载信息*/
    @Expose
    private List<DownLoadInfo> downLoadUrl;
    /**建议升级版本信息*/
    @Expose
    private List<MustUpgradeVersion> suggestUpgradeVersionList;
    /**必须升级版本信息*/
    @Expose
    private List<MustUpgradeVersion> mustUpgradeVersionList;

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersionUsage() {
        return versionUsage;
    }

    public void setVersionUsage(String versionUsage) {
        this.versionUsage = versionUsage;
    }

    /**
     * Returns the stored list itself, so changes made by the caller affect this object; it is null
     * until set or parsed.
     */
    public List<DownLoadInfo> getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(List<DownLoadInfo> downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    /**
     * Uses the same MustUpgradeVersion element type as the must-upgrade list.
     */
    public List<MustUpgradeVersion> getSuggestUpgradeVersionList() {
        return suggestUpgradeVersionList;
    }

    public void setSuggestUpgradeVersionList(List<MustUpgradeVersion> suggestUpgradeVersionList) {
        this.suggestUpgradeVersionList = suggestUpgradeVersionList;
    }

    public List<MustUpgradeVersion> getMustUpgradeVersionList() {
        return mustUpgradeVersionList;
    }

    public void setMustUpgradeVersionList(List<MustUpgradeVersion> mustUpgradeVersionList) {
        this.mustUpgradeVersionList = mustUpgradeVersionList;
    }
}

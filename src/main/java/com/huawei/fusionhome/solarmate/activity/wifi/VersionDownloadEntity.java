package com.huawei.fusionhome.solarmate.activity.wifi;

/**
 * One upgrade package in the download list: its name, where it is downloaded from and the
 * folder it goes to, whether it is chosen, and its download state and progress (0 to 100).
 */
public class VersionDownloadEntity {
    private String downloadVersionName;
    private String downloadVersionUrl;
    private String downloadDirname;
    private int downLoadStatus;
    private int downLoadVersionProgress;
    private boolean ifChoose;

    public String getDownloadVersionName() {
        return downloadVersionName;
    }

    public void setDownloadVersionName(String downloadVersionName) {
        this.downloadVersionName = downloadVersionName;
    }

    public String getDownloadVersionUrl() {
        return downloadVersionUrl;
    }

    public void setDownloadVersionUrl(String downloadVersionUrl) {
        this.downloadVersionUrl = downloadVersionUrl;
    }

    public void setDownloadDirname(String downloadDirname) {
        this.downloadDirname = downloadDirname;
    }

    public int getDownLoadStatus() {
        return downLoadStatus;
    }

    public void setDownLoadStatus(int downLoadStatus) {
        this.downLoadStatus = downLoadStatus;
    }

    public int getDownLoadVersionProgress() {
        return downLoadVersionProgress;
    }

    public void setDownLoadVersionProgress(int downLoadVersionProgress) {
        this.downLoadVersionProgress = downLoadVersionProgress;
    }

    public boolean isIfChoose() {
        return ifChoose;
    }

    public void setIfChoose(boolean ifChoose) {
        this.ifChoose = ifChoose;
    }


}

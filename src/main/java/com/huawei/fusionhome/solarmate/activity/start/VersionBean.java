/*
 * Gson target for the update-check response parsed in UpdatePresenter.requestSuc. It holds an
 * interface version number and a list of latest-version entries, of which requestSuc reads only
 * the first.
 */
package com.huawei.fusionhome.solarmate.activity.start;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class VersionBean implements Serializable {
    private static final long serialVersionUID = 9278328438378L;

    private @Expose int interfaceVersion;

    /**
     * Null when the response lacks this field, which sends the user on via jumpGateActivity.
     */
    private @Expose
    List<AppVersionInfo> appLatestVersionInfo;

    public int getInterfaceVersion() {
        return interfaceVersion;
    }

    public void setInterfaceVersion(int interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    public List<AppVersionInfo> getAppLatestVersionInfo() {
        return appLatestVersionInfo;
    }

    public void setAppLatestVersionInfo(List<AppVersionInfo> appLatestVersionInfo) {
        this.appLatestVersionInfo = appLatestVersionInfo;
    }
}

package com.huawei.fusionhome.solarmate.activity.start;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One download entry of AppVersionInfo: where a version's package can be fetched.
 */
public class DownLoadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**下载地址*/
    private @Expose String url;
    /**版本号*/
    private @Expose String version;

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }
}

/*
 * Returns fixed build identification strings and logs them on one line under the Platform tag
 * through Logger2, which drops the line until a printer is set.
 */
package com.huawei.util.common;

import com.huawei.util.log.Logger2;

public class VersionInfo {

    public static void logVersion() {
        Logger2.info("Platform",
                "version name:" + "AppPlatform" + " " + getVersionName() + " buildTime:" + getBuildTime() + " gitNode:" + getGitNode());
    }

    public static String getVersionName() {
        return "GSE T300-D12 V100R001C00B008T";
    }

    public static String getBuildTime() {
        return "2019-10-24 18:02:40";
    }

    public static String getGitNode() {
        return "668da6ba5e17dff09516c31667d4a2e5d0976ded";
    }
}

/*
 * Gson-mapped version range; isNewVersion compares the last dot-separated segments of both bounds
 * to decide whether an update is forced.
 */
package com.huawei.fusionhome.solarmate.activity.start;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

class MustUpgradeVersion implements Serializable {
    private @Expose String minVersion;
    private @Expose String maxVersion;

    public String getMinVersion() {
        return minVersion;
    }


    public String getMaxVersion() {
        return maxVersion;
    }


}

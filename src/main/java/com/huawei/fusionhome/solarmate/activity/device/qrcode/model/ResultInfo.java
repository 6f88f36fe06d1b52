/*
 * Pairs an existence flag with a string, starting as false and an empty string; the setters store
 * values unchecked, so setSn can store null.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode.model;

public class ResultInfo {
    private boolean isExist = false;

    private String sn = "";

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}

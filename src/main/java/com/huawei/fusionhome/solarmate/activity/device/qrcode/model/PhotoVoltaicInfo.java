/*
 * Stores five int values, each starting at zero, through plain getters and setters that do no
 * checks, so any value, including a negative one, is kept as given. The nonlistCount field is read
 * and written by getNonListCount and setNonListCount.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode.model;

public class PhotoVoltaicInfo {

    private int position = 0;
    private int bindcount = 0;
    private int bp = 0;
    private int repeatCount = 0;
    private int nonlistCount = 0;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getBindcount() {
        return bindcount;
    }

    public void setBindcount(int bindcount) {
        this.bindcount = bindcount;
    }

    public int getBp() {
        return bp;
    }

    public void setBp(int bp) {
        this.bp = bp;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getNonListCount() {
        return nonlistCount;
    }

    public void setNonListCount(int nonlistCount) {
        this.nonlistCount = nonlistCount;
    }
}

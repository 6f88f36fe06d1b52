/*
 * Holds one row of device data: an int statusImg plus a name, a count and a status, all three kept
 * as strings; the constructor sets every field and no method changes them afterwards, so each row
 * is read only through its getters.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.model;

public class DeviceInfoEntity {
    private int statusImg;
    private String deviceName;
    private String deviceCount;
    private String deviceStatus;

    public DeviceInfoEntity(int statusImg , String deviceName, String deviceCount, String deviceStatus){
        this.statusImg = statusImg;
        this.deviceName = deviceName;
        this.deviceCount = deviceCount;
        this.deviceStatus = deviceStatus;
    }

    public int getStatusImg() {
        return statusImg;
    }

    public String getDeciveName() {
        return deviceName;
    }

    public String getDeviceCount() {
        return deviceCount;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }
}

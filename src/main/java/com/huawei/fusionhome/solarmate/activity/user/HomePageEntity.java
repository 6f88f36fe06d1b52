/*
 * Holds home-page device state: four flags for which communication modules are present, an FE
 * module status code and a network management status string. The presenter fills one shared
 * instance from register reads and passes it to the view. The flags default to false and the
 * string to empty, and a failed read leaves whatever value was there.
 */
package com.huawei.fusionhome.solarmate.activity.user;

/**
 * 主页上面显示设备在不在线的实体类
 *
 */
public class HomePageEntity
{
    /**
     * wifi是否存在
     */
    private boolean wifiExist = false;

    /**
     * 4G是否存在
     */
    private boolean fourGExist = false;

    /**
     * GPRS 是否存在
     */
    private boolean gprsExist = false;

    /**
     * FE 模块是否存在
     */
    private boolean feDongleExist = false;

    /**
     * FE 模块状态
     */
    private int feDongleStatus;

    /**
     * 网络管理状态
     */
    private String netWorkManagementStatus = "";

    public String getNetWorkManagementStatus() {
        return netWorkManagementStatus;
    }

    public void setNetWorkManagementStatus(String netWorkManagementStatus) {
        this.netWorkManagementStatus = netWorkManagementStatus;
    }

    public boolean isWifiExist()
    {
        return wifiExist;
    }

    public void setWifiExist(final boolean wifiExist)
    {
        this.wifiExist = wifiExist;
    }

    public boolean isFourGExist()
    {
        return fourGExist;
    }

    public void setFourGExist(final boolean fourGExist)
    {
        this.fourGExist = fourGExist;
    }

    public boolean isGprsExist()
    {
        return gprsExist;
    }

    public void setGprsExist(final boolean gprsExist)
    {
        this.gprsExist = gprsExist;
    }

    public boolean isFeDongleExist()
    {
        return feDongleExist;
    }

    public void setFeDongleExist(final boolean feDongleExist)
    {
        this.feDongleExist = feDongleExist;
    }

    public int getFeDongleStatus()
    {
        return feDongleStatus;
    }

    /**
     * Receives the short decoded from register 35126, widened to int.
     */
    public void setFeDongleStatus(final int feDongleStatus)
    {
        this.feDongleStatus = feDongleStatus;
    }
}

package com.huawei.fusionhome.solarmate.activity.user;

/**
 * Reads of the user home page; results go back to HomePageInterface.
 */
public interface HomePagePresenter
{
    void setHomePageEntity(HomePageEntity homePageEntity);

    void readIsDeviceExistInfo();

    void readFEDongleInitInfo();

    void readNetWorkManagementStatus();
}

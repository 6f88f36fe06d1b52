package com.huawei.fusionhome.solarmate.activity.user;

/**
 * View side of the user home page: HomePagePresenterlmp reports each read here.
 */
public interface HomePageInterface
{
    void displayFEDongleIcon(HomePageEntity homePageEntity);

    void readIsDeviceExistInfoResult(HomePageEntity homePageEntity);

    void displayNetWorkManagementStatusIcon(HomePageEntity homePageEntity);
}

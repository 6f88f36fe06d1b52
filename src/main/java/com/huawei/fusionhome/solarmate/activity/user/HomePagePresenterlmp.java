/*
 * Reads device registers through ConnectServiceUtil, copies the decoded values into a shared
 * HomePageEntity, then notifies the HomePageInterface. Each of the three read methods asks for one
 * register and handles the reply in a callback. A missing entry or a status other than 1 is only
 * logged, and the view is still notified with whatever the entity held. setHomePageEntity must be
 * called before any read, since the callbacks use homePageEntity without a null check.
 */
package com.huawei.fusionhome.solarmate.activity.user;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * 主页presenter
 *
 */
public class HomePagePresenterlmp implements HomePagePresenter
{
    private static final String TAG = "HomePagePresenterImp";

    private final HomePageInterface homePageInterface;

    /**
     * Null until setHomePageEntity; the same object is shared by all three reads.
     */
    private HomePageEntity homePageEntity;

    public HomePagePresenterlmp(final HomePageInterface homePageInterface)
    {
        this.homePageInterface = homePageInterface;
    }

    @Override
    public void setHomePageEntity(final HomePageEntity homePageEntity)
    {
        this.homePageEntity = homePageEntity;
    }

    /**
     * 初始化四个设备的状态信息
     */
    @Override
    public void readIsDeviceExistInfo()
    {
        Logger2.info(TAG, "Init ifDeviceExist Data");
        ArrayList<RegisterRequest> requestArrayList = new ArrayList<>();
        requestArrayList.add(new RegisterRequest(30209, 2));

        ConnectServiceUtil.readRegister(requestArrayList, new CallbackDispatcher.MapListener()
        {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map)
            {
                // The reply map is keyed by the requested address, so a missing key or a status
                // other than 1 leaves the flags unchanged.
                RegisterResult deviceExistResult = map.get(30209);
                if (deviceExistResult != null)
                {
                    if (1 == deviceExistResult.getStatus())
                    {
                        byte[] responseArray = deviceExistResult.getResponseBytes();
                        int isChildDeviceExist = ByteUtils.bytesToInt(responseArray);
                        Logger2.debug(TAG, "isChildDeviceExist" + isChildDeviceExist);
                        // Bits 9 to 12 of the decoded integer hold the four presence flags. For
                        // example, 0x0600 sets bits 9 and 10, giving WiFi and 4G true and GPRS and
                        // FE false.
                        boolean isWifiExist = ((isChildDeviceExist >> 9) & 1) != 0;
                        homePageEntity.setWifiExist(isWifiExist);

                        boolean isFourGExist = ((isChildDeviceExist >> 10) & 1) != 0;
                        homePageEntity.setFourGExist(isFourGExist);

                        boolean isGprsExist = ((isChildDeviceExist >> 11) & 1) != 0;
                        homePageEntity.setGprsExist(isGprsExist);

                        boolean isFEDongleExist = ((isChildDeviceExist >> 12) & 1) != 0;
                        homePageEntity.setFeDongleExist(isFEDongleExist);
                    }
                    else
                    {
                        Logger2.info(TAG, "Init childEquipOnline 30209 error");
                    }
                }
                else
                {
                    Logger2.info(TAG, "Init childEquipOnline 30209 error");
                }
                // HomePageEntity does not override toString, so this logs the default Object form.
                Logger2.warn(TAG, "OperatingTableEntity Init:" + homePageEntity.toString());
                // Reached on success and on both failure paths, so the view always gets a
                // callback.
                homePageInterface.readIsDeviceExistInfoResult(homePageEntity);
            }
        });
    }

    /**
     * 初始化FEDongle模块信息
     */
    @Override
    public void readFEDongleInitInfo()
    {
        Logger2.info(TAG, "readFEDongleInitInfo Data");
        ArrayList<RegisterRequest> requestArrayList = new ArrayList<>();
        requestArrayList.add(new RegisterRequest(35126, 1));

        ConnectServiceUtil.readRegister(requestArrayList, new CallbackDispatcher.MapListener()
        {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map)
            {
                RegisterResult status = map.get(35126);
                if (status != null)
                {
                    if (1 == status.getStatus())
                    {
                        byte[] Array = status.getResponseBytes();
                        // Decoded as a 16-bit value, matching the single register requested.
                        short feDongleStatus = ByteUtils.bytesToShort(Array);
                        Logger2.info(TAG, "readFEDongleInitInfo  status = " + feDongleStatus);
                        homePageEntity.setFeDongleStatus(feDongleStatus);
                    }
                    else
                    {
                        Logger2.info(TAG, "readFEDongleInitInfo 35126 error");
                    }
                }
                else
                {
                    Logger2.info(TAG, "readFEDongleInitInfo 35126 error");
                }
                // Called even when the read failed, with the previous status still in place.
                homePageInterface.displayFEDongleIcon(homePageEntity);
            }
        });
    }

    @Override
    public void readNetWorkManagementStatus() {
        Logger2.info(TAG, "Init NetWorkManagementStatus Data");
        ArrayList<RegisterRequest> requestArrayList = new ArrayList<>();
        requestArrayList.add(new RegisterRequest(35102, 2));

        ConnectServiceUtil.readRegister(requestArrayList, new CallbackDispatcher.MapListener()
        {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map)
            {
                RegisterResult status = map.get(35102);
                if (status != null)
                {
                    if (1 == status.getStatus())
                    {
                        byte[] responseArray = status.getResponseBytes();
                        // The two-register reply is decoded as text rather than as a number.
                        String netWorkManagementStatus = ByteUtils.bytesToString(responseArray);
                        Logger2.debug(TAG, "netWorkManagementStatus" + netWorkManagementStatus);
                        homePageEntity.setNetWorkManagementStatus(netWorkManagementStatus);
                    }
                    else
                    {
                        Logger2.info(TAG, "Init readNetWorkManagementStatusResult 35102 error");
                    }
                }
                else
                {
                    Logger2.info(TAG, "Init readNetWorkManagementStatusResult 35102 error");
                }
                // Like the other reads, the view is notified whether or not the value was updated.
                homePageInterface.displayNetWorkManagementStatusIcon(homePageEntity);
            }
        });
    }
}

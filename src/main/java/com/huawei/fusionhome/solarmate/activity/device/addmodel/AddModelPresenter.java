/*
 * Declares the operations the add-model page calls on its presenter: timer-driven reads, optimizer
 * search, location and upgrade reads, backup and safety-box changes, and stored meter and storage
 * data. getmIsDismissAutoSearchDialog returns AddModelPresenterImp.OptSearchResult, which ties
 * this contract to that class.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;
import android.widget.TextView;

import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;

import java.util.ArrayList;
import java.util.Map;

public interface AddModelPresenter {
    // 计时器读取参数
    public void procTimerReadEquipData();
    // 重置计时
    public void resetTimerCounter();
    // 移除handler信息
    public void removeDelayReadHandler();
    // 优化器位置信息读取。
    public void readOptData();
    // 搜索扫描的组件信息。
    public void scanOptimizerLocation();
    // 读取搜索组件状态。
    public void readOptSearchStatus();
    // 搜索组件状态
    AddModelPresenterImp.OptSearchResult getmIsDismissAutoSearchDialog();
    /**
     * Takes a Context and a list of OptimizerFileData.PLCItem entries to send.
     */
    public void sendMuaulOptData(Context context,ArrayList<OptimizerFileData.PLCItem> alPLCItem);
    public int optNumber(TextView optCountTextView);
    // 开启优化器定时器。
    public void startSearchOpt(int number, int isDataCommand);
    // 搜索的优化器kv值
    public Map<Integer,ArrayList<OptimizerFileData.PLCItem>> sortMapByKey(Map<Integer,ArrayList<OptimizerFileData.PLCItem>> locationMap);
    // 停止搜索组件
    public void stopScanOptRunnable();

    //发送取消扫描命令
    public void sendCancleScanOpt();

    //检测升级
    public void checkOptUpgrade();

    // 读取升级搜索状态。
    public void readLocationProgressClickSearchLayout(boolean isClickOpt);

    /**
     * Turns a list of PvRealTimeData into a list of PLCItem.
     */
    ArrayList<OptimizerFileData.PLCItem> writeDate(ArrayList<PvRealTimeData> pvRealTimeData1List );

    void addPlcRegister();

    void initDeviceInfo();

    void initDeviceInfoList();

    void deleteSafetyBox();

    boolean isSafetyBoxShow();

    void addBackup();

    boolean isBackupShow();

    void deleteBackup();

    void clickLayoutReadOptProgress(int reuslt);

    void readInitOptLocationProgress();// 读取更新状态

    void longClickSafetyBoxLayoutReadOptProgress(); // 长按更新

    // 获取温度，压力寄存器地址。
    int[] getRangeData();

    void deleteStoreMeter();

    void deleteStoreStorage();

    /**
     * These two return String arrays, without a fixed length stated in this contract.
     */
    String[] getStoreMeterData();

    String[] getStoreStorageData();

    boolean isStoreMeterShow();

    boolean isStoreStorageShow();
    //修改优化器名字
    void modifyOptName(String name, int firstLocation, OnModifyResultListener resultListener);

    boolean isInitOptimizerShow();
}

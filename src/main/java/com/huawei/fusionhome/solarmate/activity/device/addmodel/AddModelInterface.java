/*
 * Declares the callbacks a screen implements for the add-model page: search progress and dialogs,
 * optimizer display and editing, backup, safety box, and stored meter and storage names and
 * statuses. Only the contract is given; there is no implementation here, so each method's
 * behaviour depends on the implementing class.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.AlertDialog;

import java.util.ArrayList;

public interface AddModelInterface {
    /**
     * As an interface field this is implicitly public static final, and its value is 1.
     */
    public int TIMER_BASE_INTERVAL = 1;

    // 取消搜索失败。
    void searchCancleFail();

    void updateSearchProgress(int searchNum);

    // 发送获取数据命令。
    void sendGetRealTimeDataCommand(int index, int type);

    void searchCancleSuccess();

    // 显示设备信息
    void showOptimizer(boolean isShow);
    // 切换底部温度和pmax的点击状态
    void showOptEditLayout();
    // 清除底部温度和pmax的点击状态
    void clearOptLayout();
    // 搜索组件进度状态。
    void updateSearchStatus(int status);
    /**
     * Receives a list of OptimizerFileData.PLCItem entries to show.
     */
    void showXuanPeiView(ArrayList<OptimizerFileData.PLCItem> alPLCItem);
    void showManaulSearchLayoutUpdate(boolean isShow);
    // 搜索组件弹框的状态。
    void updateSearchDialogStatus(int status);
    // 刷新备电设备, 是否备电设备
    void refreshBackupStatus(boolean bConnected,int batMinSoc,boolean bQueryRet);
    void onAddOrDeleteBackupFail(boolean isAdd);

    //检查备电升级
    void onCheckBackupReuslt(boolean isSuccess);

    // 搜索优化器数量是否正确。
    AlertDialog getOptSearceNumberDialog();

    // 是否手动更新数据。
    boolean isManualEditOpt();
    // 显示优化器更新弹框。
    void showUpdateDialog(String msg);

    String getGetOptSearchStatus();
    // 批量导入 显示是否背景搜索。
    void setmIsBackgroundSearch(boolean mIsBackgroundSearch);

    /**
     * Takes an optimizer count and a progress value for the background-search dialog.
     */
    void showBackgroundSearchOptDialog(int optimizerNmuber,
                                              int upgradeProgress);
    /**
     * maxNumber is passed to the search dialog.
     */
    void showSearchDialog(int maxNumber);
    /**
     * 显示一个时间较短的提醒。
     * @param msg
     */
    void showShortToast(String msg);

    /**
     * 显示一个时间较短的提醒。
     * @param stringId
     */
    void showShortToast(int stringId);

    // 安全盒
    void refreshSafetyBox(boolean isSafetyBox);

    /**
     * position is an int index into the safety-box items.
     */
    void handleSafetyBoxOnClick(int position);

    void handleAddSafetyBoxOnClick();

    void refreshSafetyBoxStatus(int status);

    void setDeleteTagOnSafetyBox();

    void setDeleteMode(boolean isDeleteModel);

    void closeInitProgressDialog();

    void dismissSearchDialog();

    void closeProgressDialog();

    void showProgressDialog();

    /**
     * These four take a code or a status string for the stored meter and storage entries.
     */
    void refreshStoreStorageName(String code);

    void refreshStoreMeterName(String code);

    void refreshStoreStorageStatus(String status);

    void refreshStoreMeterStatus(String status);
}

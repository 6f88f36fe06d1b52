package com.huawei.fusionhome.solarmate.activity.start;

/**
 * Extends BaseIView, so the same presenter also drives its loading indicator and error messages
 * alongside the update, download and install steps.
 */
public interface ILoadingView extends BaseIView{
    /**
     * showUpdateMode
     *
     * @param updateType type
     * @param versionNo  versionNo
     * */
    void showUpdateMode(int updateType,String versionNo);

    /**
     * clickCancel
     * */
    void onClickCancel();

    /**
     * showDownLoadProgress
     * @param progress progress
     * */
    void showDownLoadProgress(int progress);

    /**
     * showInstallDialog
     * @param getCertsInfo certinfo
     * */
    void showInstallDialog(String getCertsInfo);

    /**
     * installApk
     * @param apkUrl apkUrl
     * */
    void installApk(String apkUrl);

    /**
     * 跳转activity
     * */
    void jumpGateActivity();

    /**
     * 获取证书信息
     * */
    String getCertsInfo();
}

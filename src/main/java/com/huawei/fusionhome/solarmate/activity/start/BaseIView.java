package com.huawei.fusionhome.solarmate.activity.start;

/**
 * View contract driven by BasePresenter. showMessage receives the error text passed to
 * requestError.
 */
public interface BaseIView {
    /**
     * 显示加载
     */
    void showLoading();

    /**
     * 隐藏加载
     */
    void hideLoading();

    /***
     * 错误提示
     * @param error 错误描述信息
     */
    void showMessage(String error);
}

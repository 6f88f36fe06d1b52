/*
 * Base presenter that binds a view and maps the request lifecycle onto it. It shows loading before
 * a request, hides it on success, and on failure hides it and shows the error text. attach must
 * run before any callback, since each callback dereferences mIView.
 */
package com.huawei.fusionhome.solarmate.activity.start;

public class BasePresenter<T extends BaseIView> implements RequestCallBack {

    public T mIView;

    /**
     * 绑定视图
     *
     * @param iview 视图
     */
    public void attach(T iview) {
        this.mIView = iview;
    }

    /**
     * 请求预处理
     */
    @Override
    public void requestBefore() {
        mIView.showLoading();
    }

    /**
     * 请求成功
     *
     * @param json 请求后数据
     */
    @Override
    public void requestSuc(String json) {
        mIView.hideLoading();

    }

    /**
     * 请求失败
     *
     * @param error 错误描述信息
     */
    @Override
    public void requestError(String error) {
        mIView.hideLoading();
        mIView.showMessage(error);
    }

}

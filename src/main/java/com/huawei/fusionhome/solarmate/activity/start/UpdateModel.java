/*
 * Relays a single request to the shared HttpsUtils client. getAppVer signals requestBefore, issues
 * the request, and forwards the response or the error text unchanged to the RequestCallBack.
 */
package com.huawei.fusionhome.solarmate.activity.start;

import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.utils.HttpsUtils;

/**
 * Interaction Layer
 *
 */
public class UpdateModel {
    HttpsUtils mHttpsUtils = HttpsUtils.getInstance();
    RequestCallBack callBack;

    /**
     * Construction method
     *
     * @param callBack implement
     */
    public UpdateModel(RequestCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * call getApp
     *
     * @param url url
     */
    public void getAppVer(String url) {
        // Fires synchronously, before the request is issued.
        callBack.requestBefore();
        mHttpsUtils.getRequest(SolarApplication.getContext(), url, new HttpsUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // Relayed as received, on whatever thread HttpsUtils delivers it.
                callBack.requestSuc(response);
            }

            @Override
            public void onError(String errorMsg) {
                callBack.requestError(errorMsg);
            }
        });
    }

    public void update(String s) {

    }

}

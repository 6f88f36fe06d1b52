/*
 * Runs a ShutdownCallback once ten minutes (10 * 60 * 1000 = 600000 ms) pass without a reset,
 * using message 0 on a Handler. reListener cancels the pending message and posts a new one, and
 * unListener cancels it.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.os.Handler;
import android.os.Message;

import com.huawei.fusionhome.solarmate.logging.Logger2;

public class ShutdownUtils {

    private Handler mInnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger2.debug("ShutdownUtils","mInnerHandler ten minutes ");
            if(null!=mCallback){
                mCallback.shutdown();
            }
        }
    };

    private ShutdownCallback mCallback;

    public void setCallBack(ShutdownCallback callback){
        mCallback = callback;
    }

    public void reListener(){
        mInnerHandler.removeMessages(0);
        mInnerHandler.sendEmptyMessageDelayed(0, 10 * 60 * 1000);  // 设定十分钟后的倒计时，去掉这条消息，重新发送一条倒计时消息，达到原计时的 刷新
    }

    public void startListener(){
        // Posts without removing first, so two calls queue two messages and the callback runs
        // twice.
        mInnerHandler.sendEmptyMessageDelayed(0, 10 * 60 * 1000);
    }

    public void unListener(){
        mInnerHandler.removeMessages(0);
    }

    interface ShutdownCallback {
        void shutdown();
    }
}

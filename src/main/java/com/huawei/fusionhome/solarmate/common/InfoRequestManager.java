/*
 * Gives callers one shared background Handler on a dedicated "infoRequest" HandlerThread, so
 * posted work runs off the calling thread in posting order. getInfoRequestManagerInstance builds
 * and starts it lazily, using double-checked locking on a volatile field.
 */
package com.huawei.fusionhome.solarmate.common;

import android.os.Handler;
import android.os.HandlerThread;

public class InfoRequestManager{
    private HandlerThread mHandlerThread;
    private Handler threadHandler;

    private static volatile InfoRequestManager instance = null;

    public InfoRequestManager() {

    }

    public static InfoRequestManager getInfoRequestManagerInstance(){
        if(instance == null){
            synchronized(InfoRequestManager.class){
                if(instance == null){
                    // The manager is fully initialised before it is published to instance, so
                    // other threads never see it with a null handler.
                    InfoRequestManager manager = new InfoRequestManager();
                    manager.init();
                    instance = manager;
                }
            }
        }
        return instance;
    }

    public void init(){
        mHandlerThread  = new HandlerThread("infoRequest");
        mHandlerThread.start();
        threadHandler = new Handler(mHandlerThread.getLooper());
    }

    public Handler getInfoRequestHandler(){
        return threadHandler;
    }


}

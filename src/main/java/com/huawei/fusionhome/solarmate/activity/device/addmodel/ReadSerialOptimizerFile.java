/*
 * Decides whether the optimizer data in file 0x45 must be downloaded again, by reading the
 * optimizer count from register 37202 and comparing it with the last count seen. The last count
 * and the downloaded bytes are static, so every instance in the process shares one cache. A call
 * to start stores the callback and retry flag, then reads the register. Its reply either hands
 * back the cached bytes or calls readPLC to download the file. Results go to mCallBack.onResult as
 * bytes with code 0, or as null with a code.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;

import com.huawei.property.ParameterItem;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.ModbusHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class ReadSerialOptimizerFile {
    private static final String TAG = ReadSerialOptimizerFile.class.getSimpleName();

    public void setmIsDestroy(boolean mIsDestroy) {
        this.mIsDestroy = mIsDestroy;
    }

    private boolean mIsDestroy;

    private ReadSerialOptResult mCallBack;

    /**
     * Starts at -1, so a first count that differs from -1 clears the cache and forces a download.
     */
    private static int mSerialOptimize = -1;

    /**
     * Shared cache of the last non-empty or empty file contents. It is cleared whenever the count
     * changes.
     */
    private static byte[] mItems;
    private Context mContext;
    private boolean mRetryflag;


    public ReadSerialOptimizerFile(Context context,boolean isDestroy) {
        mContext = context;
        mIsDestroy=isDestroy;
    }


    /**
     * Presetting the remembered count lets other code decide whether the next register read counts
     * as a change.
     */
    public static void setmSerialOptimize(int mSerialOptimize) {
        ReadSerialOptimizerFile.mSerialOptimize = mSerialOptimize;

    }


    /**
     * 读取0x45文件
     */
    private void readPLC() {
        Logger2.info(TAG, "readPLC 45 file");
        // 69 is the file number 0x45, and the retry flag is passed as 1 or 0. The reply is dropped
        // once the instance is marked destroyed.
        ConnectServiceUtil.uploadFile(69, null,mRetryflag?1:0, new CallbackDispatcher.ValueListener() {
            @Override
            public void onValue(RegisterResult v) {
                if (mIsDestroy) {
                    return;
                }
                if (v == null || v.getRequestBytes() == null) {
                    mCallBack.onResult(null, 0);
                } else {
                    Logger2.info(TAG, "readPLC 45 file success");
                    mItems = v.getRequestBytes();
                    // An empty byte array counts as a failure and is reported with the response
                    // code instead of 0.
                    if (mItems.length > 0) {
                        mCallBack.onResult(mItems, 0);
                    } else {
                        mCallBack.onResult(null, v.getResponseCode());
                    }

                }
            }
        });

    }


    /**
     * The callback must be set before the register read, because both the cached path and the
     * download path call it.
     */
    public void start(ReadSerialOptResult mCallBacks, boolean retryflag) {
        mCallBack = mCallBacks;
        mRetryflag = retryflag;
        readOpmtizerNumber();

    }

    private void readOpmtizerNumber() {
        Logger2.info(TAG, "readOpmtizerNumber");
        List<Integer> list = new ArrayList<>();
        list.add(37202);
        ModbusHelper.readRegisterMap(list,new ModbusHelper.RegisterMapCallback() {
            @Override
            public void onRegisterMap(AbstractMap<Integer, ParameterItem> as) {
                ParameterItem item = as.get(37202);
                // If the register is missing, the file is downloaded without updating the
                // remembered count.
                if (item == null) {
                    Logger2.info(TAG, "read opt number  is err!");
                    readPLC();
                    return;
                }
                short serialOptimize = item.readInt16();
                Logger2.info(TAG, mSerialOptimize + ":mSerialOptimize  serialOptimize :" + serialOptimize);

                // Example: the stored value is -1 and the register reads 12, so 12 is stored, the
                // cache is cleared and the file is downloaded. A later start that reads 12 again,
                // with the cache filled, returns the cache without a download.
                if (mSerialOptimize != serialOptimize) {
                    mSerialOptimize = serialOptimize;
                    mItems = null;
                    readPLC();
                } else {
                    if (mItems == null || mItems.length <= 0) {
                        readPLC();
                    } else {
                        mCallBack.onResult(mItems, 0);
                    }
                }
            }


        });
    }


}

package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.text.TextUtils;

import com.huawei.fusionhome.solarmate.logging.Logger2;

/**
 * CN数据处理工具类
 */


public class CNDataUtils {
    public static final String TAG = "CNDataUtils";


    /**
     * ： 判断CN是否存在.
     * @param data: data
     * @return true or false
     */

    public static boolean isCNExists(String[] data) {
        // A CN counts as present only if data[0] is non-empty. After removeCN nulls it, this
        // returns false.
        if(data == null ||data.length <= 0 || TextUtils.isEmpty(data[0])){
            return false;
        }
        Logger2.debug(TAG, "data[0] :"+data[0]);
        return true;
    }

    /**
     * 代码段目标：
     * 获取工作模式
     * @param data - CN数据
     * @return 工作模式
     */
    public static String getWorkType(String[] data) {
        // The work type is read only from a seven-entry array.
        if (data != null && data.length == 7) {
            return data[6];
        } else {
            return null;
        }
    }

    /**
     * 代码段目标：
     * 移除CN设备
     * @param data - CN数据
     */
    public static void removeCN(String[] data) {
        if (data != null && data.length > 0)
            data[0] = null;
    }

    /**
     * 代码段目标：
     * 获取CN设备地址
     * @param data - CN数据
     * @return CN设备地址
     */
    public static int getAddr(String[] data) {
        if (data == null) {
            return -9999;
        }
        if (data.length == 0) {
            return -9999;
        }
        // -9999 means missing or unparsable. A one-entry array also returns it, because reading
        // data[1] throws.
        try {
            return Integer.parseInt(data[1]);
        } catch (Exception e) {
            return -9999;
        }
    }

    /**
     * 代码段目标：
     * 获取CN状态
     * @param data - CN数据
     * @return CN状态
     */
    public static int getCnStatus(String[] data){
        if (data == null) {
            return -9999;
        }
        if (data.length == 0) {
            return -9999;
        }

        // Index 8 needs at least nine entries. Shorter arrays, including the seven-entry form,
        // return -9999.
        try {
            return Integer.parseInt(data[8]);
        }catch (Exception e){
            return -9999;
        }
    }

}

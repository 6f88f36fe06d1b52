/*
 * Hands zipFilePath and targetDirPath, with fixed numeric arguments, to a library call, and logs
 * the boolean it returns. The one exception type caught is logged instead of rethrown.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.logging.Logger2;

public class ZipUtils {
    public static void unzip(String zipFilePath,String targetDirPath){
        try {
            boolean result = com.huawei.secure.android.common.a.d.a(zipFilePath,targetDirPath, 200*1024*1024,1000, true);
            Logger2.error("ZipUtils","unzip result is : "+result);
        } catch (com.huawei.secure.android.common.a.c e) {
            Logger2.error("ZipUtils", "SecurityCommonException", e);
        }

    }
}

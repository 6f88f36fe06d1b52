/*
 * Maps a communication mode code to a display name; 0 and any unlisted code both give "NA", so 3
 * gives "4G" but 7 gives "NA".
 */
package com.huawei.fusionhome.solarmate.utils;

public class NetworkType {
    /*
        * 通信方式 0--无 1--GPRS 2--WLAN 3--4G 4--WLAN-FE
     */
    public static String getTypeName(int code){
        String typeName;
        switch (code) {
            case 0:
                typeName = "NA";
                break;
            case 1:
                typeName = "GPRS";
                break;
            case 2:
                typeName = "WLAN";
                break;
            case 3:
                typeName = "4G";
                break;
            case 4:
                typeName = "WLAN-FE";
                break;
            default:
                typeName = "NA";
                break;
        }
        return typeName;
    }
}

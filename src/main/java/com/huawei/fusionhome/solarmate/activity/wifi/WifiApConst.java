/*
 * Holds int codes for the Wi-Fi screens: connection results, screen states and operation or
 * message kinds.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

/**
 * WIFI界面Status的常量
 */
public class WifiApConst {

    public static final int WI_FI_CONNECT_ERROR = 0; // wifi 连接失败。
    public static final int WI_FI_CONNECT_SUCCESS = 2; // wifi 连接成功。

    /**
     * Values repeat across groups, e.g. SEARCH and WI_FI_CONNECT_SUCCESS are both 2, so a code has
     * meaning only within its own group.
     */
    public static final int CLOSE = 1; // 正在关闭
    public static final int SEARCH = 2; // 正在搜索
    public static final int CREATE = 3; // 正在创建
    public static final int NOTHING = 4; // 无意义

    public static final int  APWIFI_TIME_OUT = 8;
    // 操作
    public static final int AP_SCAN_RESULT = 1; // 扫描结果
    public static final int AP_CREATE_AP_SUCCESS = 3; // 创建成功
    public static final int AP_USER_CHANGED = 4;
    public static final int NETWORK_CHANGED = 5; // 网络变化
    public static final int AP_CONNECTTING = 6; // 正在连接网络
    public static final int AP_DIS_CONNECTTING = 7; // 正在断开网络
    public static final int ENABLE_WIFI_TIMEOUT = 9;
    public static final int CONNECT_WIFI_DEALY = 10;

}

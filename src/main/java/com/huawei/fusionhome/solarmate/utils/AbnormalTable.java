/*
 * Turns a numeric error code into a display string, mostly for the standard Modbus exception
 * codes, and holds a description and code pair for toString.
 */
package com.huawei.fusionhome.solarmate.utils;

/**
 *
 * Description: 异常码表
 *
 */

public class AbnormalTable {
    // 错误说明
    private String description;

    // 错误代码
    private int errorCode;

    @Override
    public String toString() {
        return "AbnormalTable [desp=" + description + ", errorCode=" + errorCode
                + "]";
    }

    /**
     * 获取错误代码的说明
     *
     * @param errorCode 错误代码
     * @return 错误说明
     */
    public static String describeError(int errorCode) {
        String str = "";
        // Only 1–6, 8, 10, 11 and 128 have entries; any other code, such as 0, 7, 9 or 12, falls
        // to the default text, so describeError(9) returns the same string as describeError(-1).
        // 128 maps to a hex prefix with nothing after it.
        switch (errorCode) {
            case 1: // 非法功能
                str = "0x01:非法功能";
                break;
            case 2: // 非法数据地址
                str = "0x02:非法数据地址";
                break;
            case 3: // 非法数据值
                str = "0x03:非法数据值";
                break;
            case 4: // 从节点设备故障
                str = "0x04:从节点设备故障";
                break;
            case 5: // 确认
                str = "0x05:确认";
                break;
            case 6: // 从设备忙
                str = "0x06:从设备忙";
                break;
            case 8: // 存储奇偶性差错
                str = "0x08:存储奇偶性差错";
                break;
            case 10: // (0x0A) 不可用网关路径
                str = "0x0A:不可用网关路径";
                break;
            case 11: // (0x0B) 网关目标设备响应失败
                str = "0x0B:网关目标设备响应失败";
                break;
            case 128:
                str = "0x80:";
                break;
            default:
                str = "无权限";
                break;
        }
        return str;
    }
}

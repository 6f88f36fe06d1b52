/*
 * Maps numeric Wi-Fi security codes 0 to 5, plus -1 for invalid, to constants that each carry a
 * display text.
 */
package com.huawei.fusionhome.solarmate.entity;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;

/**
 * The first constant reads its text from an app string resource when the enum class loads, so the
 * application context must exist before any constant is used.
 */
public enum EncryptionType {

    /**
     * 没有加密
     */
    NO_ENCRYPTION(0, SolarApplication.getContext().getString(R.string.new_wifidetail_not_password)),

    /**
     * wep open型加密
     */
    WEP_OPEN(1, "WEP_OPEN"),

    /**
     * wep shared型加密
     */
    WEP_SHARED(2, "WEP_SHARED"),

    /**
     * wpa 加密
     */
    WPA(3, "WPA"),

    /**
     * wpa2 加密
     */
    WPA2(4, "WPA2"),

    /**
     * 无效的
     */
    INVALID(-1, "Invalid"),

    /**
     * wpa/wpa2 加密
     */
    WPA_WPA2(5, "WPA/WPA2");

    private final long code;

    private final String description;

    EncryptionType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public long getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Scans values() in order and returns the first match, falling back to INVALID. fromCode(4)
     * gives WPA2, while fromCode(6) and fromCode(-1) both give INVALID.
     */
    public static EncryptionType fromCode(long code) {
        EncryptionType type = EncryptionType.INVALID;
        for (EncryptionType item : values()) {
            if (item.code == code) {
                type = item;
                break;
            }
        }
        return type;
    }
}

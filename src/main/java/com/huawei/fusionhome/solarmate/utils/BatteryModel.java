/*
 * Lists the supported battery models, each with a numeric code and a display name, and maps status
 * and mode numbers to localized text. NONE's name comes from resources, so SolarApplication's
 * context must be ready when this enum first loads, and refreshDisplayNames must run to pick up a
 * changed language.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;

import java.util.ArrayList;
import java.util.List;

public enum BatteryModel {
    NONE(SolarApplication.getContext().getString(R.string.none), 0),
    LG_RESU("LG-RESU", 1);

    /**
     * Left mutable so refreshDisplayNames can replace the resource-based name; lookups by name
     * compare against the current value.
     */
    public String displayName;
    public final int code;

    BatteryModel(String displayName, int code) {
        this.displayName = displayName;
        this.code = code;
    }

    public static void refreshDisplayNames() {
        NONE.displayName = SolarApplication.getContext().getString(R.string.none);
    }

    // 返回所有支持的 BatteryModel
    public static List<BatteryModel> getAllTypes() {
        List<BatteryModel> list = new ArrayList<>();
        list.add(NONE);
        list.add(LG_RESU);
        return list;
    }


    /**
     * Array order matches getAllTypes, so picker index i corresponds to getAllTypes().get(i).
     */
    public static String[] getDisplayNames() {
        List<BatteryModel> list = getAllTypes();
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).displayName;
        }
        return names;
    }

    /**
     * Exact, case-sensitive match against current names; no match, including a null argument,
     * gives -1.
     */
    public static int getCodeByName(String displayName) {
        for (BatteryModel model : values()) {
            if (model.displayName.equals(displayName)) {
                return model.code;
            }
        }
        return -1; // 未找到
    }

    public static String getDisplayNameByCode(int code) {
        for (BatteryModel model : values()) {
            if (model.code == code) {
                return model.displayName;
            }
        }
        return "";
    }


    public static String getStatusText(int batteryStatus) {
        switch (batteryStatus) {
            case 0:
                return SolarApplication.getContext().getString(R.string.offline);
            case 1:
                return SolarApplication.getContext().getString(R.string.wait);
            case 2:
                return SolarApplication.getContext().getString(R.string.running);
            case 3:
                return SolarApplication.getContext().getString(R.string.fault);
            default:
                return "NA";
        }
    }

    /**
     * The float is truncated toward zero before matching, so 2.9 selects case 2 and -0.5 selects
     * case 0; anything outside 0 to 4 gives "NA".
     */
    public static String getModeText(float batteryMode) {
        switch ((int) batteryMode) {
            case 0:
                return SolarApplication.getContext().getString(R.string.none);
            case 1:
                return SolarApplication.getContext().getString(R.string.force_ele);
            case 2:
                return SolarApplication.getContext().getString(R.string.ele_time_price);
            case 3:
                return SolarApplication.getContext().getString(R.string.fix_ele);
            case 4:
                return SolarApplication.getContext().getString(R.string.maxuseforyourself);
            default:
                return "NA";
        }

    }
}

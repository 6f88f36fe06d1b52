/*
 * Lists the supported electricity meter models, each with a numeric code and a display name, and
 * builds the lists a picker shows. Three names come from string resources, read when the enum
 * loads and again by refreshDisplayNames after a language change. getDisplayNames and
 * getCodeByName convert between picker entries and codes, while getRawNameByCode gives a name
 * without the localized NONE text.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

import java.util.ArrayList;
import java.util.List;

public enum MeterModel {
    NONE(SolarApplication.getContext().getString(R.string.none), 0),
    CHINT_DDSU666("CHINT-DDSU666", 1),
    CCS_WNC_3Y_400_MB("CCS-WNC-3Y-400-MB", 2),

    /**
     * No constant uses code 3, so getCodeByName never returns it and getDisplayNameByCode(3)
     * returns an empty string.
     */
    GAVAZZI_EM111_DIN_AV8_1_X_S1_X("GAVAZZI-EM111-DIN AV8 1 X S1 X", 4),
    GAVAZZI_EM340_DIN_AV2_3_X_S1_X("GAVAZZI-EM340-DIN AV2 3 X S1 X", 5),
    GAVAZZI_EM112_DIN_AV0_1_X_S1_X("GAVAZZI-EM112-DIN AV0 1 X S1 X", 6),
    CCS_WNC_3D_240_MB("CCS-WNC-3D-240-MB", 7),
    CHINT_DDSU666_H_SINGLE_PHASE(SolarApplication.getContext().getString(R.string.CHINT_DDSU666_H_Single_phase), 8),
    CHINT_DDSU666_H_THREE_PHASE(SolarApplication.getContext().getString(R.string.CHINT_DDSU666_H_Three_phase), 9);

    public String displayName;
    public final int code;

    MeterModel(String displayName, int code) {
        this.displayName = displayName;
        this.code = code;
    }

    public static void refreshDisplayNames() {
        NONE.displayName = SolarApplication.getContext().getString(R.string.none);
        CHINT_DDSU666_H_SINGLE_PHASE.displayName = SolarApplication.getContext().getString(R.string.CHINT_DDSU666_H_Single_phase);
        CHINT_DDSU666_H_THREE_PHASE.displayName = SolarApplication.getContext().getString(R.string.CHINT_DDSU666_H_Three_phase);
    }

    /**
     * Chooses the two-entry limited list when DeviceConfig.isInMSeries accepts the local model
     * string, otherwise the full nine-entry list.
     */
    public static List<MeterModel> getSelectableList() {
        String model = "";
        if (DeviceConfig.isInMSeries(model)) {
            return MeterModel.getLimitedTypes();
        }
        return MeterModel.getAllTypes();
    }
    /**
     * The array follows getSelectableList order, so an index chosen in a picker maps back to the
     * same position in that list.
     */
    public static String[] getDisplayNames() {
        List<MeterModel> list = getSelectableList();
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).displayName;
        }
        return names;
    }

    /**
     * Searches every constant, not only the selectable ones; an unmatched or null name returns -1.
     */
    public static int getCodeByName(String displayName) {
        for (MeterModel model : values()) {
            if (model.displayName.equals(displayName)) {
                return model.code;
            }
        }
        return -1; // 未找到
    }

    public static String getDisplayNameByCode(int code) {
        for (MeterModel model : values()) {
            if (model.code == code) {
                return model.displayName;
            }
        }
        return "";
    }

    // 返回所有支持的 MeterModel
    public static List<MeterModel> getAllTypes() {
        // Display order differs from declaration order: the two resource-named CHINT entries come
        // right after NONE, then the fixed-name models follow.
        ArrayList<MeterModel> list = new ArrayList<>();
        list.add(NONE);
        list.add(CHINT_DDSU666_H_SINGLE_PHASE);
        list.add(CHINT_DDSU666_H_THREE_PHASE);
        list.add(CHINT_DDSU666);
        list.add(GAVAZZI_EM111_DIN_AV8_1_X_S1_X);
        list.add(GAVAZZI_EM340_DIN_AV2_3_X_S1_X);
        list.add(GAVAZZI_EM112_DIN_AV0_1_X_S1_X);
        list.add(CCS_WNC_3Y_400_MB);
        list.add(CCS_WNC_3D_240_MB);
        return list;
    }

    public static List<MeterModel> getLimitedTypes() {
        ArrayList<MeterModel> list = new ArrayList<>();
        list.add(NONE);
        list.add(CHINT_DDSU666_H_THREE_PHASE);
        return list;
    }

    // 通过 code 获取型号名称
    public static String getRawNameByCode(int code) {
        String name;
        // Unlike getDisplayNameByCode, code 0 gives an empty string rather than the localized none
        // text, and codes 8 and 9 read their resources on every call; code 3 and unknown codes
        // also give an empty string.
        switch (code) {
            case 0:
                name = "";
                break;
            case 1:
                name = "CHINT-DDSU666";
                break;
            case 2:
                name = "CCS-WNC-3Y-400-MB";
                break;
            case 4:
                name = "GAVAZZI-EM111-DIN AV8 1 X S1 X";
                break;
            case 5:
                name = "GAVAZZI-EM340-DIN AV2 3 X S1 X";
                break;
            case 6:
                name = "GAVAZZI-EM112-DIN AV0 1 X S1 X";
                break;
            case 7:
                name = "CCS-WNC-3D-240-MB";
                break;
            case 8:
                name = SolarApplication.getContext().getString(R.string.CHINT_DDSU666_H_Single_phase);
                break;
            case 9:
                name = SolarApplication.getContext().getString(R.string.CHINT_DDSU666_H_Three_phase);
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    public static String getStatusText(int meterStatus) {
        // Only 0 and 1 have text; every other status returns "NA".
        switch (meterStatus) {
            case 0:
                return SolarApplication.getContext().getString(R.string.offline);
            case 1:
                return SolarApplication.getContext().getString(R.string.normal);
            default:
                return "NA";
        }
    }

}

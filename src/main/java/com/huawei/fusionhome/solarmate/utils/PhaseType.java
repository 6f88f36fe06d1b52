/*
 * Enumerates phase wiring types, each pairing a display label from the application's string
 * resources with a fixed integer code. getAvailableTypes picks the subset offered for the current
 * device series, and getAvailableLabels turns that subset into a label array for pickers.
 * fromLabel and fromCode convert between a shown label and its code. Labels are read once when the
 * class loads and stay mutable, so refreshLabels must run after the resources change or label
 * lookups miss.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

import java.util.ArrayList;
import java.util.List;

public enum PhaseType {

    SANSI(SolarApplication.getContext().getString(R.string.sansi), 0),
    SANSAN(SolarApplication.getContext().getString(R.string.sansan), 1),
    LN(SolarApplication.getContext().getString(R.string.single_phase), 2),
    L1L2N(SolarApplication.getContext().getString(R.string.split_phase), 3),
    L1L2(SolarApplication.getContext().getString(R.string.double_line), 4);

    /**
     * Not final, so refreshLabels can overwrite it in place.
     */
    public String label;
    public final int code;

    private PhaseType(String label, int code) {
        this.label = label;
        this.code = code;
    }

    public static void refreshLabels() {
        SANSI.label = SolarApplication.getContext().getString(R.string.sansi);
        SANSAN.label = SolarApplication.getContext().getString(R.string.sansan);
        LN.label = SolarApplication.getContext().getString(R.string.single_phase);
        L1L2N.label = SolarApplication.getContext().getString(R.string.split_phase);
        L1L2.label = SolarApplication.getContext().getString(R.string.double_line);
    }


    public static List<PhaseType> getAvailableTypes() {
        // The checks run in order and the first match wins: the US series, then the JP series,
        // then the M series, with the single-phase list as the fallback.
        if (DeviceConfig.isInUsSeries("")) {
            return getDoubleLineTypes();
        } else if (DeviceConfig.isInJpSeries("")) {
            return getSplitNeutralTypes();
        } else if (DeviceConfig.isInMSeries("")) {
            return getThreePhaseTypes();
        } else {
            return getSinglePhaseTypes();
        }
    }

    public static String[] getAvailableLabels() {
        List<PhaseType> phaseTypes = getAvailableTypes();
        String[] labels = new String[phaseTypes.size()];
        for(int i = 0; i < phaseTypes.size(); i ++) {
            labels[i] = phaseTypes.get(i).label;
        }
        return labels;
    }

    /**
     * Returns the code of the first type whose current label equals the text, or -1 when none
     * matches, for example a label captured before refreshLabels changed it.
     */
    public static int fromLabel(String label) {
        for(PhaseType type : values()) {
            if(type.label.equals(label)) {
                return type.code;
            }
        }
        return -1;
    }

    /**
     * Returns null for any code outside 0 to 4.
     */
    public static String fromCode(int code) {
        for (PhaseType phaseType : values()) {
            if (phaseType.code == code) {
                return phaseType.label;
            }
        }
        return null;
    }

    /**
     * L1L2 also appears in the single-phase list and L1L2N in the split-neutral list, so a code
     * alone does not show which list it came from.
     */
    public static List<PhaseType> getDoubleLineTypes() {
        List<PhaseType> list = new ArrayList<>();

        list.add(L1L2N);
        list.add(L1L2);
        return list;
    }

    public static List<PhaseType> getSplitNeutralTypes() {

        List<PhaseType> list = new ArrayList<>();
        list.add(L1L2N);
        return list;
    }

    public static List<PhaseType> getThreePhaseTypes() {
        List<PhaseType> list = new ArrayList<>();
        list.add(SANSI);
        list.add(SANSAN);
        return list;
    }

    public static List<PhaseType> getSinglePhaseTypes() {
        List<PhaseType> list = new ArrayList<>();
        list.add(LN);
        list.add(L1L2);
        return list;
    }
}

/*
 * Maps inverter status numbers to localized text and to status icon drawables. The two methods do
 * not share a mapping: 0 reads as idle in the text but gets status_other as its icon.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;

public class StatusUtils {

    public static String getInverterStatusText(int status) {
        switch (status) {
            case 0:
                return SolarApplication.getContext().getString(R.string.fh_idle);
            case 1:
                return SolarApplication.getContext().getString(R.string.inverter_status_5);
            case 2:
                return SolarApplication.getContext().getString(R.string.fh_off_grid);
            case 3:
                return SolarApplication.getContext().getString(R.string.guzhang);
            case 4:
                return SolarApplication.getContext().getString(R.string.offline);
            default:
                return "NA";
        }
    }

    public static int getStatusIconRes(int state) {
        // The offline icon is the starting value, kept by 2 and 4; 0 and any unlisted value
        // replace it with status_other, so state 0 gives status_other and state 4 gives
        // status_offline.
        int resId = R.drawable.status_offline;
        switch (state) {
            case 1:
                resId = R.drawable.status_online;
                break;
            case 2:
            case 4:
                break;
            case 3:
                resId = R.drawable.status_break_down;
                break;
            default:
                resId = R.drawable.status_other;
                break;
        }
        return resId;
    }
}

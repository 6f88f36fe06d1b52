/*
 * Turns raw device status words into localized text and indicator colours, with every string read
 * through the application context. getAlarmText reads an alarm bit field in one of two layouts
 * chosen by the sign bit. It joins the message for each set bit with newlines and falls back to
 * the none string. getStatusText and getOptimizerStatusText map single codes to strings, and
 * setStatusBackground colours a view from a PLCItem's status.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.content.Context;
import android.view.View;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.common.SolarApplication;

public class StatusTextUtils {

    /**
     * When the top bit is set, bits 0 to 3 of the upper half map to the bit0, bit4, bit6 and bit8
     * messages. Otherwise the lower 16 bits are read: bits 0 to 4 and 6 to 13 each map to the
     * same-numbered message, and bits 5, 14 and 15 are ignored.
     */
    public static String getAlarmText(int image) {
        String text = "";
        int status = 0;
        // An unsigned shift by 31 leaves only the sign bit, so this test is true for every
        // negative value.
        if (image >>> 31 == 1) {
            // The arithmetic shift sign-extends, but only the four low bits of the result are
            // tested, so only input bits 16 to 19 matter.
            status = image >> 16;
            // Example: 0x80030000 sets bits 0 and 1 here and yields the bit0 message, a newline,
            // then the bit4 message.
            if ((status & 1) >= 1) {
                text = joinLines("", SolarApplication.getContext().getString(R.string.alarm_bit0));
            }
            if ((status & 2) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit4));
            }
            if ((status & 4) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit6));
            }
            if ((status & 8) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit8));
            }
        } else {
            // Example: 0x0003 gives the bit0 and bit1 messages on two lines, while 0x0020 sets
            // only the ignored bit 5 and so yields the none string.
            status = image & 0xFFFF;
            if ((status & 1) >= 1) {
                text = joinLines("", SolarApplication.getContext().getString(R.string.alarm_bit0));
            }
            if ((status & 2) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit1));
            }
            if ((status & 4) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit2));
            }
            if ((status & 8) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit3));
            }
            if ((status & 16) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit4));
            }
            if ((status & 64) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit6));
            }
            if ((status & 128) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit7));
            }
            if ((status & 256) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit8));
            }
            if ((status & 512) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit9));
            }
            if ((status & 1024) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit10));
            }
            if ((status & 2048) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit11));
            }
            if ((status & 4096) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit12));
            }
            if ((status & 8192) >= 1) {
                text = joinLines(text, SolarApplication.getContext().getString(R.string.alarm_bit13));
            }
        }

        if (text.equals("")) {
            text = SolarApplication.getContext().getString(R.string.none);
        }
        return text;
    }

    /**
     * Adds a newline only between messages, so a single message has no trailing or leading
     * newline.
     */
    private static String joinLines(String origin, String adding) {
        if (origin.equals("")) {
            return adding;
        } else {
            return origin + "\n" + adding;
        }
    }

    /**
     * Codes 4, 1, 3, 12 and 0 each map to one string resource. Any other code yields an empty
     * string, not the none text.
     */
    public static String getStatusText(int image) {
        String text = "";
        switch (image) {
            case 4:
                text = SolarApplication.getContext().getString(R.string.yunxing);
                break;
            case 1:
                text = SolarApplication.getContext().getString(R.string.daiji);
                break;
            case 3:
                text = SolarApplication.getContext().getString(R.string.guzhang);
                break;
            case 12:
                text = SolarApplication.getContext().getString(R.string.guanji);
                break;
            case 0:
                text = SolarApplication.getContext().getString(R.string.offline);
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Codes 65280 to 65285 and 65294 map to specific messages. Every other code, including 65286
     * to 65293, falls back to the search-failed string, so the result is never empty.
     */
    public static String getOptimizerStatusText(int image) {
        String text = "";
        switch (image){
            case 65280:
                text = SolarApplication.getContext().getString(R.string.fh_update_optimizer_failed);
                break;
            case 65281:
                text = SolarApplication.getContext().getString(R.string.fh_plc_communication_error);
                break;
            case 65282:
                text = SolarApplication.getContext().getString(R.string.fh_inverter_no_input);
                break;
            case 65283:
                text = SolarApplication.getContext().getString(R.string.fh_internal_problem);
                break;
            case 65284:
                text = SolarApplication.getContext().getString(R.string.fh_over_limit);
                break;
            case 65285:
                text = SolarApplication.getContext().getString(R.string.fh_abnormal_count);
                break;
            case 65294:
                text = SolarApplication.getContext().getString(R.string.fh_wei_fen_chuan);
                break;
            default:
                text = SolarApplication.getContext().getString(R.string.fh_opt_search_status_fail);
                break;
        }
        return text;
    }

    /**
     * PLC data shows green only for status 1. Other data shows green for 4, 12 or 1, red for 3 and
     * gray for everything else, the same codes getStatusText names.
     */
    public static void setStatusBackground(View imageView0, OptimizerFileData.PLCItem curDevice, Context context) {
        int imageRes = curDevice.getStatu();
        if (curDevice.isPlcData) {
            if (imageRes == 1) {
                imageView0.setBackground(context.getResources().getDrawable(R.drawable.shape_circle_green));
            } else {
                imageView0.setBackground(context.getResources().getDrawable(R.drawable.shape_circle_gray));
            }
        } else {
            if (imageRes == 4 || imageRes == 12 || imageRes == 1) {
                imageView0.setBackground(context.getResources().getDrawable(R.drawable.shape_circle_green));
            } else if (imageRes == 3) {
                imageView0.setBackground(context.getResources().getDrawable(R.drawable.shape_circle_red));
            } else {
                imageView0.setBackground(context.getResources().getDrawable(R.drawable.shape_circle_gray));
            }
        }
    }
}

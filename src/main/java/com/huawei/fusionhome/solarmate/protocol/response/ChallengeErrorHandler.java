/*
 * Turns a second-challenge error code into a localised message, shows it as a toast, and clears
 * the cached device name and version. showError and isAuthError list the same eight authentication
 * codes, 14082 to 14089, so a change to that set must be made in both switches.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.DevMaintenanceActivity;
import com.huawei.fusionhome.solarmate.activity.device.PowerControlActivity;
import com.huawei.fusionhome.solarmate.activity.user.SettingIndexActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;

public class ChallengeErrorHandler {


    /**
     * Codes 14082 to 14089 give a password tip when DeviceConfig reports an alarm state and a
     * generic authentication error otherwise. 14090, 14118 and any other code each map to one
     * fixed string; for example, 14085 with no alarm shows auth_error.
     */
    public static void showError(Context context, int errorCode) {
        Logger2.info("SecondChallengeResponse", "The Second Challenge Error Code= " + errorCode);
        String desc = null;
        switch (errorCode) {
            case 14082:
            case 14083:
            case 14084:
            case 14085:
            case 14086:
            case 14087:
            case 14088:
            case 14089:
                if (DeviceConfig.isAlarm()) {
                    desc = context.getString(R.string.psw_error_tips);
                } else {
                    desc = context.getString(R.string.auth_error);
                }
                break;
            case 14090:
                desc = context.getString(R.string.auth_timeout);
                break;
            case 14118:
                desc = context.getString(R.string.auth_fix);
                break;
            default:
                desc = context.getString(R.string.new_authentication_failed);
		break;
        }
        if (desc == null) {
            return;
        }
        try {
            // A context that is not an Activity throws ClassCastException here, and the catch
            // shows a plain toast instead.
            Activity activity = (Activity) context;
            // Three screens provide their own makeToast; any other activity gets a standard short
            // toast.
            if (activity instanceof DevMaintenanceActivity) {
                ((DevMaintenanceActivity) activity).makeToast(desc);
            } else if (activity instanceof PowerControlActivity) {
                ((PowerControlActivity) activity).makeToast(desc);
            } else if (activity instanceof SettingIndexActivity) {
                ((SettingIndexActivity) activity).makeToast(desc);
            } else {
                Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger2.warn("TAG", " msg = " + e.getMessage(), e);
            Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
        }
        // The device name and version are cleared after the message is shown, on the fallback path
        // as well.
        DeviceConfig.setDeviceName("");
        DeviceConfig.setDeviceVersion("");
    }

    /**
     * True exactly for the eight codes that showError treats as authentication failures.
     */
    public static boolean isAuthError(int errorCode) {
        switch (errorCode) {
            case 14082:
            case 14083:
            case 14084:
            case 14085:
            case 14086:
            case 14087:
            case 14088:
            case 14089:
                return true;
            default:
		return false;
        }
    }
}

/*
 * Maps a numeric password-change result code to a localized message, logs it and shows it in a
 * short Android toast. The messages are read from string resources through the application context
 * when the enum first loads.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import android.content.Context;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;

public class PwdChangeNotifier {
    public static void showResult(Context context, int code) {
        Logger2.debug("ChangePwdResponse","result code= " + code + " :" +PwdChangeResult.messageOf(code));
        Toast.makeText(context, PwdChangeResult.messageOf(code), Toast.LENGTH_SHORT).show();
    }

public  enum PwdChangeResult {
    /**
     * Codes run 0 to 6 in declaration order, with 0 meaning success.
     */
    SUCCESS             (SolarApplication.getContext().getString(R.string.toast_pwd_success), 0),
    OLD_PSW_ERROR       (SolarApplication.getContext().getString(R.string.old_psw_e), 1),
    OLD_PSW_LEN_ERROR   (SolarApplication.getContext().getString(R.string.psw_length), 2),
    NEW_PSW_TOO_SIMPLE  (SolarApplication.getContext().getString(R.string.psw_complex_not), 3),
    SAME_PSW_AS_BEFORE  (SolarApplication.getContext().getString(R.string.psw_not_same), 4),
    THE_SAME_AS_USER_NAME  (SolarApplication.getContext().getString(R.string.user_psw), 5),
    PSW_INCORRECT_CHAR  (SolarApplication.getContext().getString(R.string.toast_pwd_faile), 6);
    private String message;
    private int code;

    PwdChangeResult(String message, int code){
        this.message = message;
        this.code    = code;
    }

    /**
     * Linear search over the seven entries. An unknown code returns null, and showResult passes
     * that on unchanged.
     */
    public static String messageOf(int code){
        for (PwdChangeResult result : PwdChangeResult.values()){
            if (result.getCode() == code){
                return result.message;
                   }
             }
                return null;
    }
    public int getCode() {
        return code;
    }
    }
}

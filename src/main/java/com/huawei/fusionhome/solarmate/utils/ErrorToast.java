/*
 * Turns device error codes into localized messages and shows them in one shared Toast.
 * getErrMessage reads the code from a received frame, and getErrCodeMessage and
 * getErrMessageByCode map it to a string resource. showErrCode posts the result to the application
 * handler, which updates the Toast. The Toast is static and is built by the first getInstance
 * call; every path that shows text, including the message getters, reaches getInstance first.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;

/**
 * 写操作提示
 */
public final class ErrorToast {
    private static final String TAG = "ax";

    /**
     * Reusing one Toast replaces the visible text instead of queueing a new toast for each
     * message.
     */
    protected static Toast toast;
    /**
     * Volatile so that the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile ErrorToast instance;

    /**
     * Uses the application context so the Toast does not keep the caller's activity alive.
     */
    private ErrorToast(Context context) {
        toast = Toast.makeText(context.getApplicationContext(), null,
                Toast.LENGTH_SHORT);
    }

    /**
     * The unsynchronized check avoids locking once the instance exists, and the second check
     * inside the lock stops two threads from both building it. The context matters only on the
     * first call.
     */
    public static ErrorToast getInstance(Context context) {
        if (instance == null) {
            synchronized (ErrorToast.class) {
                if (instance == null) {
                    instance = new ErrorToast(context);
                }
            }
        }
        return instance;
    }

    public void showText(int text) {
        toast.setText(text);
        toast.show();
    }

    /**
     * An empty message, as returned for code 0x05, shows nothing.
     */
    public static void showErrCode(byte errType,
                                   byte errCode) {
        Logger2.debug(TAG,
                "showErrCodeMsg() called with: " + "errType = ["
                        + errType + "], errCode = [" + errCode + "]");
        String errCodeMessage =
                getErrCodeMessage(errType,
                        errCode);
        showToast(errCodeMessage);
    }

    private static void showToast(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Posted to the application handler so the Toast is touched on that handler's thread
        // whichever thread reported the error.
        SolarApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    toast.setText(message);
                    toast.show();
                } catch (Exception e) {
                    Logger2.error(TAG,
                            e.getMessage());
                }
            }
        });
    }

    /**
     * 获取错误码
     */
    public static String getErrMessage(byte[] receiveMsg) {
        Logger2.debug(TAG,
                "getErrCodeMessage() called with: "
                        + "receiveMsg = ["
                        + receiveMsg + "]");
        Context context = SolarApplication.getContext();
        // Called for its side effect of creating the shared Toast, even though this method only
        // returns text.
        getInstance(
                context);
        // A frame shorter than 9 bytes cannot hold bytes 7 and 8, so a generic failure text is
        // returned. Otherwise byte 7 is taken as the type and byte 8 as the code, so a 9-byte
        // frame ending 0x01, 0x03 yields the 0x03 message.
        if (receiveMsg == null || receiveMsg.length < 9) {
            return context.getString(R.string.fh_operation_failed);
        }

        byte errCode = receiveMsg[8];
        byte errType = receiveMsg[7];
        return getErrCodeMessage(errType, errCode);
    }

    /**
     * 获取错误码
     */
    public static String getErrCodeMessage(byte errType,
                                            byte errCode) {
        Logger2.debug(TAG,
                "getErrCodeMessage() called with: "
                        + "errType = ["
                        + errType + "], errCode = [" + errCode + "]");
        Context context = SolarApplication.getContext();
        getInstance(context);
        return getErrMessageByCode(context, errCode);
    }

    /**
     * Any code without its own case falls to the generic failure text in default.
     */
    public static String getErrMessageByCode(Context context, byte errCode) {
        String message = "";
        switch (errCode) {
            // 0x01 shares the 0x02 text.
            case 0x01:
            case 0x02:
                message = context.getString(
                        R.string.fh_write_err_for_0x02);
                break;
            case 0x03:
                message = context.getString(
                        R.string.fh_write_err_for_0x03);
                break;
            case 0x04:
                message = context.getString(
                        R.string.fh_write_err_for_0x04);
                break;
            // Returns the empty string, which showToast treats as nothing to show.
            case 0x05:
                return message;
            case 0x06:
                message = context.getString(
                        R.string.fh_write_err_for_0x06);
                break;
            case 0x0A:
            case 0x0B:
            case 0x08:
                message = context.getString(
                        R.string.fh_operation_failed);
                break;
            // Java bytes are signed, so the byte 0x80 arrives as -128 and matches -0x80 here.
            case -0x80:
                message = context.getString(
                        R.string.fh_write_err_for_0x80);
                break;
            // 0x7C to 0x7F reuse the texts for 0x02, 0x03, 0x04 and 0x06, in that order.
            case 0x7C:
                message = context.getString(
                        R.string.fh_write_err_for_0x02);
                break;
            case 0x7D:
                message = context.getString(
                        R.string.fh_write_err_for_0x03);
                break;
            case 0x7E:
                message = context.getString(
                        R.string.fh_write_err_for_0x04);
                break;
            case 0x7F:
                message = context.getString(
                        R.string.fh_write_err_for_0x06);
                break;
            default:
                message = context.getString(
                        R.string.fh_operation_failed);
                break;
        }
        return message;
    }
}

/*
 * Static helpers that build and show the app's dialogs. Most helpers configure an
 * AlertDialogBuilder with a message, a title and one to three buttons; the rest inflate custom
 * layouts into a plain Dialog for meter images, parameter entry, passwords, login, names, 4G
 * settings, serial-number entry and help, plus a wrapper around a progress dialog. The builder
 * helpers fill in default button labels from string resources when the caller gives none, log and
 * swallow any exception, and return the builder, which is null if building failed. The entry
 * dialogs validate text in a TextWatcher as it is typed and record the verdict as the colour of a
 * tip view, and their confirm buttons read that colour back before calling the caller's listener.
 * Several static fields are shared by every dialog of a kind, so the most recently opened dialog's
 * settings apply to all of them.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.property.ParameterItem;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivityNew;
import com.huawei.fusionhome.solarmate.activity.PrivacyStatementActivity;
import com.huawei.fusionhome.solarmate.activity.device.ChangePwdActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.user.HomePageActivity;
import com.huawei.fusionhome.solarmate.activity.view.LoadingDialog;
import com.huawei.fusionhome.solarmate.activity.view.LinkProgressView;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static. The few static fields below are written by one dialog and read by its
 * listeners later, so they belong to whichever dialog set them last.
 */
public class DialogUtil {

    private static final String TAG = "DialogUtil";

    private static InputMethodManager inputMethodManager;

    private static Boolean dialogEnabled = true;

    /**
     * Passes false as the cancelable flag, so the message can only be closed with its make_sure
     * button.
     */
    public static void showErrorMsg(Context context, String msg) {
        showErrorMsgWithFlag(context, msg, false);
    }

    /**
     * The button label comes from the make_sure resource and the click listener is null. flag goes
     * to setCancelable. An exception thrown while building or showing, for example from a null
     * context, is logged and swallowed, so the caller cannot tell that no dialog appeared.
     */
    public static void showErrorMsgWithFlag(Context context, String msg, boolean flag) {
        try {
            new AlertDialogBuilder(context)
                    .build()
                    .setMessage(msg)
                    .setCancelable(flag)
                    .setNegativeButton(context.getResources().getString(R.string.make_sure), true, null)
                    .show();

        } catch (Exception e) {
            Logger2.error(TAG, "showErrorMsg", e);
        }
    }

    /**
     * The same as showErrorMsgWithFlag, except that the caller's listener is forwarded to the
     * single button instead of null.
     */
    public static void showErrorMsgWithClickFlag(Context context, String msg, boolean flag, View.OnClickListener onClickListener) {
        try {
            new AlertDialogBuilder(context)
                    .build()
                    .setMessage(msg)
                    .setCancelable(flag)
                    .setNegativeButton(context.getResources().getString(R.string.make_sure), true, onClickListener)
                    .show();

        } catch (Exception e) {
            Logger2.error(TAG, "showErrorMsg", e);
        }
    }

    /**
     * Shows a non-cancelable dialog with one positive button and returns the builder it used. A
     * null or empty button label falls back to make_sure. If anything throws before the
     * assignment, the method returns null, so callers must check for null before using the result.
     */
    public static AlertDialogBuilder createChooseDialog(Context context, String title, String message, String button,
                                                        View.OnClickListener onClickListener) {

        // Stays null when construction throws, and that null is what the caller receives.
        AlertDialogBuilder alertDialog = null;
        try {
            String confirmText = button;
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = context.getResources().getString(R.string.make_sure);
            }

            // A null or empty title skips setTitle entirely instead of setting an empty string, so
            // the builder keeps its default title area. This is the only difference between the
            // two branches.
            if (TextUtils.isEmpty(title)) {
                alertDialog = new AlertDialogBuilder(context).build();
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .show();
            } else {
                alertDialog = new AlertDialogBuilder(context)
                        .build()
                        .setTitle(title);
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .show();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "showChooseDialog", e);
        }
        return alertDialog;
    }

    /**
     * Builds the dialog but does not show it. The caller must call show on the returned builder.
     * Unlike the other error helpers, this one is cancelable.
     */
    public static AlertDialogBuilder createErrorDialog(Context context, String msg, View.OnClickListener onClickListener) {
        AlertDialogBuilder alertDialog = null;
        try {
            alertDialog = new AlertDialogBuilder(context)
                    .build()
                    .setMessage(msg)
                    .setCancelable(true)
                    .setNegativeButton(context.getResources().getString(R.string.make_sure), true, onClickListener);
        } catch (Exception e) {
            Logger2.error(TAG, "showErrorMsg", e);
        }
        return alertDialog;
    }

    /**
     * The dialog is never cancelable here. flag goes to setNegativeButton together with the
     * caller's label, which is used as given with no make_sure fallback.
     */
    public static void showErrorMsgWithButton(Context context, String msg, String button,
                                              boolean flag, View.OnClickListener onClickListener) {
        try {
            new AlertDialogBuilder(context)
                    .build()
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton(button, flag, onClickListener)
                    .show();

        } catch (Exception e) {
            Logger2.error(TAG, "showErrorMsgWithClick", e);
        }
    }

    /**
     * The same configuration as showErrorMsgWithButton, but the builder is returned unshown so the
     * caller can change it further before calling show.
     */
    public static AlertDialogBuilder createErrorMsgWithButton(
            Context context, String msg, String button,
            boolean flag, View.OnClickListener onClickListener) {

        AlertDialogBuilder alertDialog = null;

        try {
            alertDialog = new AlertDialogBuilder(context)
                    .build()
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton(button, flag, onClickListener);

        } catch (Exception e) {
            Logger2.error(TAG, "showErrorMsgWithClick", e);
        }
        return alertDialog;
    }

    /**
     * Adds a detail text below the message through setDetail. Like the other create helpers
     * without a show call, the dialog is not displayed until the caller shows the returned
     * builder.
     */
    public static AlertDialogBuilder createErrorDialogWithButton(
            Context context, String msg, String detail, String button,
            boolean flag, View.OnClickListener onClickListener) {
        AlertDialogBuilder alertDialog = null;
        try {
            alertDialog = new AlertDialogBuilder(context)
                    .build()
                    .setMessage(msg)
                    .setDetail(detail)
                    .setCancelable(false)
                    .setNegativeButton(button, flag, onClickListener);
        } catch (Exception e) {
            Logger2.error(TAG, "showErrorMsgWithClick", e);
        }

        return alertDialog;
    }

    /**
     * setTitle is called unconditionally, even with a null or empty title, unlike the helpers that
     * branch on TextUtils.isEmpty(title).
     */
    public static void showErrorMsgWithSecondButton(
            Context context, String title, String msg, String button,
            boolean flag, View.OnClickListener onClickListener) {
        try {
            new AlertDialogBuilder(context)
                    .build()
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton(button, flag, onClickListener)
                    .show();

        } catch (Exception e) {
            Logger2.error(TAG, "showErrorMsgWithClick", e);
        }
    }

    /**
     * A null context returns at once, without logging and without reaching the try block.
     */
    public static void showErrorMsgRedButton(
            Context context, String title, String msg, String button,
            boolean flag, View.OnClickListener onClickListener) {
        if (context == null) {
            return;
        }
        try {
            // The builder is kept in a local because setButtonColors is called on it again after
            // show. Both button colours are set to btn_red.
            AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context).build();
            alertDialogBuilder.setTitle(title).setStyle(2).setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton(button, flag, onClickListener).show();
            alertDialogBuilder.setButtonColors(context.getResources().getColor(R.color.btn_red),
                    context.getResources().getColor(R.color.btn_red));
        } catch (Exception e) {
            Logger2.error(TAG, "showErrorMsgWithClick", e);
        }
    }

    /**
     * Behaves like createChooseDialog but always calls setTitle, so an empty title does not take
     * the no-title path.
     */
    public static AlertDialogBuilder createSingleButtonDialog(Context context, String title, String message, String button,
                                                              View.OnClickListener onClickListener) {
        AlertDialogBuilder alertDialog = null;
        try {
            String confirmText = button;
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = context.getResources().getString(R.string.make_sure);
            }

            alertDialog = new AlertDialogBuilder(context)
                    .build()
                    .setTitle(title);
            alertDialog.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(confirmText, onClickListener)
                    .show();

        } catch (Exception e) {
            Logger2.error(TAG, "showChooseDialog", e);
        }
        return alertDialog;
    }

    /**
     * The positive button runs the caller's listener. The negative button gets true as its flag
     * and a null listener, so pressing cancel notifies the caller of nothing. Empty labels fall
     * back to make_sure and cancel.
     */
    public static AlertDialogBuilder createTwoButtonDialog(Context context, String title, String message, String button1,
                                                           String button2, View.OnClickListener onClickListener) {
        AlertDialogBuilder alertDialog = null;
        try {
            String confirmText = button1;
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = context.getResources().getString(R.string.make_sure);
            }

            String cancelText = button2;
            if (TextUtils.isEmpty(cancelText)) {
                cancelText = context.getResources().getString(R.string.cancel);
            }

            if (TextUtils.isEmpty(title)) {
                alertDialog = new AlertDialogBuilder(context).build();
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, true, null)
                        .show();
            } else {
                alertDialog = new AlertDialogBuilder(context)
                        .build()
                        .setTitle(title);
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, true, null)
                        .show();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "showChooseDialog", e);
        }
        return alertDialog;
    }


    /**
     * A null context returns null before any resource access, and nothing is logged. The two
     * branches differ by more than the title: only the titled branch applies setStyle(2) and
     * paints both buttons btn_red after show.
     */
    public static AlertDialogBuilder createTwoButtonDialogIfContext(Context context, String title, String message, String button1,
                                                                    String button2, View.OnClickListener onClickListener) {
        AlertDialogBuilder alertDialog = null;
        try {
            if (context == null) {
                return alertDialog;
            }
            String confirmText = button1;
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = context.getResources().getString(R.string.make_sure);
            }

            String cancelText = button2;
            if (TextUtils.isEmpty(cancelText)) {
                cancelText = context.getResources().getString(R.string.cancel);
            }

            if (TextUtils.isEmpty(title)) {
                alertDialog = new AlertDialogBuilder(context).build();
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, true, null)
                        .show();
            } else {
                alertDialog = new AlertDialogBuilder(context)
                        .build()
                        .setTitle(title);
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setStyle(2)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, true, null)
                        .show();
                // Runs after show on the same builder, as showErrorMsgRedButton does.
                alertDialog.setButtonColors(context.getResources().getColor(R.color.btn_red),
                        context.getResources().getColor(R.color.btn_red));
            }
        } catch (Exception e) {
            Logger2.error(TAG, "showChooseDialog", e);
        }
        return alertDialog;
    }

    /**
     * The negative button passes false as its flag and forwards onClickListener2, whereas
     * createTwoButtonDialog passes true with no listener. Both branches are otherwise identical
     * apart from setTitle.
     */
    public static AlertDialogBuilder createTwoButtonDialogWithCancel(Context context, String title, String message, String button1,
                                                                     String button2, View.OnClickListener onClickListener, View.OnClickListener onClickListener2) {
        AlertDialogBuilder alertDialog = null;
        try {
            String confirmText = button1;
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = context.getResources().getString(R.string.make_sure);
            }

            String cancelText = button2;
            if (TextUtils.isEmpty(cancelText)) {
                cancelText = context.getResources().getString(R.string.cancel);
            }

            if (TextUtils.isEmpty(title)) {
                alertDialog = new AlertDialogBuilder(context).build();
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, false, onClickListener2)
                        .show();
            } else {
                alertDialog = new AlertDialogBuilder(context)
                        .build()
                        .setTitle(title);
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, false, onClickListener2)
                        .show();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "showChooseDialog", e);
        }
        return alertDialog;
    }


    /**
     * Shows three buttons and couples each one to LinkMonitor's reconnect flag. The middle button
     * opens the network settings path and disables reconnecting. The positive button re-enables
     * reconnecting only while DeviceConfig reports a login. The cancel button does the same
     * re-enable check but does not call the caller's listener. The middle and positive buttons
     * both call the same onClickListener with the clicked view, so the caller tells them apart by
     * that view.
     */
    public static AlertDialogBuilder createNetworkSettingsDialog(Context context, String title, String message, String button1,
                                                                 String button2, final View.OnClickListener onClickListener, boolean startActivity) {
        AlertDialogBuilder alertDialog = null;
        try {
            String confirmText = button1;
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = context.getResources().getString(R.string.make_sure);
            }
            String cancelText = button2;
            if (TextUtils.isEmpty(cancelText)) {
                cancelText = context.getResources().getString(R.string.cancel);
            }

            // Choosing the builder first and then running one shared chain keeps the titled and
            // untitled dialogs configured identically.
            if (TextUtils.isEmpty(title)) {
                alertDialog = new AlertDialogBuilder(context).build();
            } else {
                alertDialog = new AlertDialogBuilder(context).build().setTitle(title);
            }
            alertDialog.setMessage(message)
                    .setMiddleButton(context.getString(R.string.go_network_settings), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The caller's listener runs before the reconnect flag is set to true,
                            // so the listener still sees the flag's previous value.
                            onClickListener.onClick(v);
                            Logger2.info(TAG, "showChooseDialog setDisableReconnect true");
                            LinkMonitor.getInstance().setReconnectDisabled(true);
                        }
                    })
                    .setCancelable(false)
                    .setPositiveButton(confirmText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickListener.onClick(v);
                            Logger2.info(TAG, "showChooseDialog ok setDisableReconnect false  isLogin:"
                                    + DeviceConfig.isLoggedIn());
                            // When no login is active, the flag is left as it was, for example
                            // still true if the middle button set it earlier.
                            if (DeviceConfig.isLoggedIn()) {
                                LinkMonitor.getInstance().setReconnectDisabled(false);
                            }
                        }
                    })
                    .setNegativeButton(cancelText, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only logs and updates the reconnect flag. The caller's
                            // onClickListener is not invoked on cancel.
                            Logger2.info(TAG, "showChooseDialog cancel setDisableReconnect false  isLogin:"
                                    + DeviceConfig.isLoggedIn());
                            if (DeviceConfig.isLoggedIn()) {
                                LinkMonitor.getInstance().setReconnectDisabled(false);
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {
            Logger2.error(TAG, "showChooseDialog", e);
        }
        return alertDialog;
    }

    /**
     * Shows a non-cancelable two-button dialog and returns nothing. The cancel listener is passed
     * with true as its flag. Empty labels fall back to make_sure and cancel.
     */
    public static void showTwoButtonDialog(Context context, String title, String msg, String button1,
                                           String button2, View.OnClickListener onClickListener,
                                           View.OnClickListener cancelOnClickLinstener) {
        try {
            String confirmText = button1;
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = context.getResources().getString(R.string.make_sure);
            }

            String cancelText = button2;
            if (TextUtils.isEmpty(cancelText)) {
                cancelText = context.getResources().getString(R.string.cancel);
            }

            if (TextUtils.isEmpty(title)) {
                new AlertDialogBuilder(context)
                        .build()
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, true, cancelOnClickLinstener)
                        .show();

            } else {
                new AlertDialogBuilder(context)
                        .build()
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, true, cancelOnClickLinstener)
                        .show();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "showChooseDialog", e);
        }
    }

    /**
     * Picks the image and subtitle for a known meter or battery model by comparing dbName in an
     * if-else chain, then shows the dialog with the title and model name. dbName must not be null,
     * because equals is called on it outside any try. For an unrecognised name the dialog is
     * returned with no content and never shown. Tapping a visible image opens PhotoImageActivity
     * with that image's drawable id in the "resimage" extra.
     */
    public static Dialog showImageDialog(Context context, String title, String dbName) {
        Logger2.debug(TAG, "showImageDialog() called with: context = [" + context + "], title = [" + title + "], dbName = [" + dbName + "]");
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = LayoutInflater.from(context).inflate(R.layout.image_dialog, null, false);
        TextView tv_title = (TextView) inflate.findViewById(R.id.title);
        TextView tv_db_name = (TextView) inflate.findViewById(R.id.db_name);
        TextView dbsm_name = (TextView) inflate.findViewById(R.id.dbsm_name);
        TextView tvIssue = (TextView) inflate.findViewById(R.id.tv_issue);
        Button confirm = (Button) inflate.findViewById(R.id.btn_confirm);
        ImageView ivDBType = (ImageView) inflate.findViewById(R.id.iv_db_type);
        ImageView iv_db_type2 = (ImageView) inflate.findViewById(R.id.iv_db_type2);
        View viewLine = inflate.findViewById(R.id.view_line);

        // Every matched branch overwrites this default, and an unmatched name returns before the
        // value is used.
        int resImage = R.drawable.ddsu666;
        // Only the branch that shows the second image assigns resimage2. Everywhere else it stays
        // 0 and the second image view is hidden, so its click handler cannot be reached.
        int resimage2 = 0;
        if (dbName.equals("CHINT-DDSU666")) {
            iv_db_type2.setVisibility(View.GONE);
            ivDBType.setImageResource(R.drawable.ddsu666);
            resImage = R.drawable.ddsu666;
            dbsm_name.setText(R.string.dbsm_name1);
        } else if (dbName.equals("GAVAZZI-EM111-DIN AV8 1 X S1 X")) {
            iv_db_type2.setVisibility(View.GONE);
            tvIssue.setVisibility(View.VISIBLE);
            ivDBType.setImageResource(R.drawable.em111);
            resImage = R.drawable.em111;
            dbsm_name.setText(R.string.fh_dbsm_name);
        } else if (dbName.equals("GAVAZZI-EM340-DIN AV2 3 X S1 X")) {
            iv_db_type2.setVisibility(View.GONE);
            tvIssue.setVisibility(View.VISIBLE);
            // Two branches choose an alternate drawable when DeviceConfig.isInMSeries("") returns
            // true. Only the drawable changes; the texts are the same.
            if (DeviceConfig.isInMSeries("")) {
                ivDBType.setImageResource(R.drawable.tp_em340);
                resImage = R.drawable.tp_em340;
            } else {
                ivDBType.setImageResource(R.drawable.em340);
                resImage = R.drawable.em340;
            }
            dbsm_name.setText(R.string.fh_dbsm_name);
        } else if (dbName.equals(context.getString(R.string.CHINT_DDSU666_H_Single_phase))) {
            iv_db_type2.setVisibility(View.GONE);
            ivDBType.setImageResource(R.drawable.ddsu666_h);
            resImage = R.drawable.ddsu666_h;
            dbsm_name.setText(R.string.dbsm_name1);
        } else if (dbName.equals(context.getString(R.string.CHINT_DDSU666_H_Three_phase))) {
            iv_db_type2.setVisibility(View.GONE);
            if (DeviceConfig.isInMSeries("")) {
                ivDBType.setImageResource(R.drawable.tp_dtsu666);
                resImage = R.drawable.tp_dtsu666;
            } else {
                ivDBType.setImageResource(R.drawable.dtsu666_h);
                resImage = R.drawable.dtsu666_h;
            }

            dbsm_name.setText(R.string.dbsm_name1);
        } else if (dbName.equals("GAVAZZI-EM112-DIN AV0 1 X S1 X")) {
            iv_db_type2.setVisibility(View.GONE);
            tvIssue.setVisibility(View.VISIBLE);
            ivDBType.setImageResource(R.drawable.em112);
            resImage = R.drawable.em112;
            dbsm_name.setText(R.string.fh_dbsm_name);
        } else if (dbName.equals("CCS-WNC-3Y-400-MB")) {
            iv_db_type2.setVisibility(View.GONE);
            ivDBType.setImageResource(R.drawable.wnc_3y_400_1);
            resImage = R.drawable.wnc_3y_400_1;
            dbsm_name.setText(R.string.dbsm_name2);
        } else if (dbName.equals("CCS-WNC-3D-240-MB")) {
            // The roles are reversed here: the second image is visible and the main one is hidden.
            // The main view still receives a drawable and a click handler, but it cannot be tapped
            // while it is gone.
            iv_db_type2.setVisibility(View.VISIBLE);
            resimage2 = R.drawable.wnc3d2401;
            iv_db_type2.setImageResource(R.drawable.wnc3d2401);
            ivDBType.setVisibility(View.GONE);
            ivDBType.setImageResource(R.drawable.wnc3d240);
            resImage = R.drawable.wnc3d240;
            dbsm_name.setText(R.string.dbsm_name3);
        } else if (dbName.equals("LG-RESU")) {
            iv_db_type2.setVisibility(View.GONE);
            // The drawable comes from ImageUtils, and both the subtitle and the divider line are
            // hidden, so only the image and the title texts remain.
            resImage = ImageUtils.getEnergyStorageDiagramIcon();
            ivDBType.setImageResource(resImage);
            dbsm_name.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        } else {
            return dialog;
        }
        // Reached only for a recognised name. Title and name are filled in before setContentView,
        // and tapping outside dismisses the dialog.
        tv_title.setText(title);
        tv_db_name.setText(dbName);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Copied into effectively final locals so the anonymous listeners can capture them.
        // resImage and resimage2 are reassigned above and therefore cannot be captured directly.
        int finalResimage = resimage2;
        iv_db_type2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoImageActivity.class);
                intent.putExtra("resimage", finalResimage);
                context.startActivity(intent);
            }
        });
        int finalResImage = resImage;
        ivDBType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoImageActivity.class);
                intent.putExtra("resimage", finalResImage);
                context.startActivity(intent);
            }
        });
        return dialog;
    }

    /**
     * Edits one ParameterItem value in the expert_edit layout. On every change, data type 14
     * strips characters other than letters, digits and . : / - and caps the length at the item's
     * byte length. Every other type is checked with checkAnyRange, painting the tip gray or red,
     * and has its decimals trimmed by prec. Sure rejects empty text or a red tip. Otherwise it
     * calls confirmListener with the dialog, the text and the range, then dismisses.
     */
    public static void showRangeEditDialog(final ParameterItem parameterItem, final Context context, final String range, String value, int prec, final ConfirmListener confirmListener) {

        final View inflate = LayoutInflater.from(context).inflate(R.layout.expert_edit, null);
        final TextView tv_sure = (TextView) inflate.findViewById(R.id.sure);
        final TextView tv_cancel = (TextView) inflate.findViewById(R.id.cancel);
        final TextView name = (TextView) inflate.findViewById(R.id.name);
        final TextView tv_range = (TextView) inflate.findViewById(R.id.tv_range);
        final TextView tv_range_toast = (TextView) inflate.findViewById(R.id.tv_range_toast);
        final EditText edit_value = (EditText) inflate.findViewById(R.id.edit_value);

        final String label = parameterItem.getLabel();
        final int dataType = parameterItem.getDataType();
        final int length = parameterItem.getByteLength();
        if (dataType == 14) {
            edit_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
        edit_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = edit_value.getText().toString();
                // Moves the cursor behind the last character on every change, because the code
                // below may replace the text.
                edit_value.setSelection(str.length());

                Logger2.debug(TAG, "onTextChange:" + s + ":" + start + ":" + before + ":" + count + ":" + label + ":" + range);
                // Matches any single character outside letters, digits and . : / -. Every match is
                // deleted by replaceAll below.
                Pattern p = Pattern.compile("[^a-zA-Z0-9.:/-]");
                // On this path no range check is made. The tip is hidden and its colour is not
                // changed, so Sure depends on the text being non-empty and on whatever colour the
                // tip already has.
                if (dataType == 14) {
                    tv_range_toast.setVisibility(View.INVISIBLE);
                    // setFilters replaces the field's whole filter array with a single limit of
                    // getByteLength characters. This runs on every change.
                    edit_value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});

                    if (!TextUtils.isEmpty(str)) {
                        Matcher m = p.matcher(str);
                        String s2 = m.replaceAll("");
                        s2 = s2.trim();
                        // setText here fires onTextChanged again. The nested call finds the text
                        // already clean, so it does not rewrite it and the recursion stops after
                        // one level.
                        if (!str.equals(s2)) {
                            Toast.makeText(context, context.getString(R.string.pleaseinputnumberor), Toast.LENGTH_SHORT).show();
                            edit_value.setText(s2);
                            CharSequence text2 = edit_value.getText();
                            Spannable spanText2 = (Spannable) text2;
                            Selection.setSelection(spanText2, s2.length());
                        }
                    }
                } else {
                    // The verdict is stored only as the tip colour. The Sure handler reads that
                    // colour back, so the two must use the same red resource.
                    if (parameterItem.checkAnyRange(s.toString())) {
                        tv_range_toast.setText(R.string.tip_input_correct_value);
                        tv_range_toast.setTextColor(context.getResources().getColor(R.color.common_light_gray));
                    } else {
                        tv_range_toast.setText(R.string.tip_input_valid_value);
                        tv_range_toast.setTextColor(context.getResources().getColor(R.color.red));
                    }

                    String str2 = s.toString();
                    // When prec is 1, the field becomes a signed integer input with no decimal
                    // flag, and the decimal trimming below is skipped.
                    if (prec == 1) {
                        edit_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } else if (str2.contains(".")) {
                        // len counts the dot as well: for "1.234", the substring ".234" gives 4.
                        // When len is greater than SolarUtils.countDigits(prec), the last
                        // character is removed.
                        int len = str2.substring(str2.indexOf('.'), str2.length()).length();
                        if (len > SolarUtils.countDigits(prec)) {
                            // Only one character is dropped here, but setText re-enters this
                            // method, so a pasted value with several extra decimals is cut one
                            // character per pass until it fits.
                            str2 = str2.substring(0, str2.length() - 1);
                            edit_value.setText(str2);
                            CharSequence text2 = edit_value.getText();
                            Spannable spanText2 = (Spannable) text2;
                            Selection.setSelection(spanText2, str2.length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // With no range, the range line is hidden. Otherwise the range is shown after the rang1
        // prefix.
        if (TextUtils.isEmpty(range)) {
            tv_range.setVisibility(View.GONE);
        } else {
            tv_range.setVisibility(View.VISIBLE);
            tv_range.setText(context.getString(R.string.rang1) + range);
        }
        name.setText(label);
        // The value is set after the watcher is attached, so a prefilled value is validated and
        // its tip coloured before the dialog appears.
        if (!TextUtils.isEmpty(value)) {
            edit_value.setText(value);
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog content has a fixed size of 280 by 190 dp, converted to pixels for the
        // current density.
        dialog.setContentView(inflate, new ViewGroup.LayoutParams(SolarUtils.dpToPixels(context, 280.0F), SolarUtils.dpToPixels(context, 190.0F)));

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = edit_value.getText().toString();
                // Reads back the colour the watcher painted last. A red tip means the most recent
                // check failed, and the value is refused with a toast while the dialog stays open.
                int color = tv_range_toast.getTextColors().getDefaultColor();
                boolean equals = color == context.getResources().getColor(R.color.red);
                if (TextUtils.isEmpty(string) || equals) {
                    Toast.makeText(context, R.string.tip_input_valid_value, Toast.LENGTH_SHORT).show();
                } else {
                    if (confirmListener != null) {
                        confirmListener.onConfirmed(dialog, edit_value.getText().toString(), range);
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Uses the same layout as showRangeEditDialog, but validates against a range string that is
     * parsed again on every change. Before the watcher is attached, the range may be replaced for
     * a few named parameters. The watcher then normalises the characters, limits the decimals
     * according to scale, and checks the value against either a union range or a single interval,
     * colouring the tip. Sure accepts only non-empty text whose tip is not red.
     */
    public static void showExpertEditDialog(final Context context, final String name, String range, String value, final int scale, final ConfirmListener confirmListener) {
        final View inflate = LayoutInflater.from(context).inflate(R.layout.expert_edit, null);
        final TextView tv_sure = (TextView) inflate.findViewById(R.id.sure);
        final TextView tv_cancel = (TextView) inflate.findViewById(R.id.cancel);
        final TextView tvName = (TextView) inflate.findViewById(R.id.name);
        final TextView tvRange = (TextView) inflate.findViewById(R.id.tv_range);
        final TextView tvRangeTip = (TextView) inflate.findViewById(R.id.tv_range_toast);
        final EditText editText = (EditText) inflate.findViewById(R.id.edit_value);

        String rangeStr = range;
        // The override blocks run in order, so a later matching block replaces an earlier one's
        // range. Each override includes the rang1 prefix itself.
        if ("绝缘阻抗保护点".equals(name) && DeviceConfig.isInMSeries("")) {
            rangeStr = context.getString(R.string.rang1) + "[0.033,1.500]";
        }
        if ("过频降额截止频率".equals(name)) {
            // An about_hz of 50 or 60 selects one of two ranges. Any other stored value leaves the
            // caller's range unchanged.
            int about_hz = PreferencesUtils.getInstance().getInt("about_hz");
            if (about_hz == 50) {
                // The opening parenthesis makes 40.00 itself invalid later, because the interval
                // check rejects a value equal to the lower bound whenever the range text contains
                // '('.
                rangeStr = context.getString(R.string.rang1) + "(40.00,60.00]";
            } else if (about_hz == 60) {
                rangeStr = context.getString(R.string.rang1) + "(48.00,72.00]";
            }
        }
        if ("过频降额触发频率".equals(name) || "过频降额退出频率".equals(name)) {
            int about_hz = PreferencesUtils.getInstance().getInt("about_hz");
            if (about_hz == 50) {
                rangeStr = context.getString(R.string.rang1) + "[40.00,60.00)";
            } else if (about_hz == 60) {
                rangeStr = context.getString(R.string.rang1) + "[48.00,72.00)";
            }
        }
        String[] arr = context.getResources().getStringArray(R.array.expert_config_grid_name);
        // name must not be null here, because equals is called on it. The comparison is with the
        // sixth entry of the expert_config_grid_name array.
        if (name.equals(arr[5])) {
            int country_code = PreferencesUtils.getInstance().getInt("country_code");
            // If the stored country code equals any listed value while no session is active, the
            // range becomes [150,900]. Every match writes the same string, so the loop does not
            // need to stop at the first hit.
            int[] arr3 = new int[]{37, 38, 64, 65, 66, 67, 72, 73, 146, 147};
            if (!DeviceConfig.isSessionActive()) {
                for (int anInt : arr3) {
                    if (country_code == anInt) {
                        rangeStr = context.getString(R.string.rang1) + "[150,900]";
                    }
                }
            }
            Logger2.debug(TAG, "stringname:" + name + ":" + country_code);
        }
        // A final copy of the chosen range, so the watcher and the Sure handler capture the value
        // after the overrides.
        final String range2 = rangeStr;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Starts true and is cleared only by the decimal-count test further down.
                boolean outOfMaxRange = true;
                Logger2.debug(TAG, "onTextChange:" + s + ":" + start + ":" + before + ":" + count + ":" + name + ":" + range2);
                Pattern p = Pattern.compile("[^a-zA-Z0-9.:/-]");
                String s1 = editText.getText().toString();
                // A full-width hyphen-minus is turned into an ASCII '-', and the method returns.
                // The setText call re-enters onTextChanged with the converted text, and that
                // nested call runs every remaining check.
                if (s1.contains("－")) {
                    String replace = s1.replace("－", "-");
                    editText.setText(replace);
                    CharSequence text = editText.getText();
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, replace.length());
                    return;
                }
                String[] arr2 = context.getResources().getStringArray(R.array.expert_config_time_name);
                // The field named arr2[5] keeps letters, digits and . : / - up to 30 characters.
                // Every other field keeps only digits, '.', '/' and '-'.
                if (name.equals(arr2[5])) {
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

                    if (!TextUtils.isEmpty(s1)) {
                        Matcher m = p.matcher(s1);
                        String s2 = m.replaceAll("");
                        s2 = s2.trim();
                        if (!s1.equals(s2)) {
                            Toast.makeText(context, context.getString(R.string.pleaseinputnumberor), Toast.LENGTH_SHORT).show();
                            editText.setText(s2);
                            CharSequence text2 = editText.getText();
                            Spannable spanText2 = (Spannable) text2;
                            Selection.setSelection(spanText2, s2.length());
                        }
                    }
                } else {
                    p = Pattern.compile("[^0-9./-]");
                    if (!TextUtils.isEmpty(s1)) {
                        Matcher m = p.matcher(s1);
                        String s2 = m.replaceAll("");
                        s2 = s2.trim();
                        // A value whose first remaining character is a dot is cleared completely,
                        // for example ".5" becomes empty. The nested change then runs the checks
                        // with empty text, which paints the tip red where a range applies.
                        if (s2.startsWith(".")) {
                            editText.setText("");
                            return;
                        }
                        if (!s1.equals(s2)) {
                            editText.setText(s2);
                            CharSequence text2 = editText.getText();
                            Spannable spanText2 = (Spannable) text2;
                            Selection.setSelection(spanText2, s2.length());
                        }
                    }
                }

                try {
                    int limit = 0;
                    // Maps scale to the number of decimals allowed: 10 gives 1, 100 gives 2 and
                    // 1000 gives 3. Any other scale, including 1, leaves limit at 0.
                    switch (scale) {
                        case 10:
                            limit = 1;
                            break;
                        case 100:
                            limit = 2;
                            break;
                        case 1000:
                            limit = 3;
                            break;
                    }
                    String value1 = s.toString();

                    // For a whole-number scale of 1, a dot is handled here and the method always
                    // returns. Four named parameters get a float range check with up to three
                    // decimals; every other field loses its fraction. The arr2[5] field and the
                    // eleccost field skip this branch.
                    if (value1.contains(".") && !name.equals(arr2[5]) && !name.equals(context.getString(R.string.eleccost)) && scale == 1) {
                        if (name.equals(context.getString(R.string.cn_force_power)) ||
                                name.equals(context.getString(R.string.maxchongdianlv)) ||
                                name.equals(context.getString(R.string.maxfangdianlv)) ||
                                name.equals(context.getString(R.string.sitepowerrate))) {
                            String s2 = editText.getText().toString();
                            // Checked only when the range contains ']'. The rang1 prefix is
                            // removed unless the text starts with a bracket, and then the square
                            // brackets are stripped. For example "[-1.000,1.000]" gives a minimum
                            // of -1 and a maximum of 1.
                            if (range2 != null && range2.indexOf("]") != -1) {
                                String pfRangeStr = range2;
                                if (!pfRangeStr.startsWith("[") && !pfRangeStr.startsWith("(")) {
                                    pfRangeStr = pfRangeStr.replace(context.getString(R.string.rang1), "");
                                }
                                pfRangeStr = pfRangeStr.replace("[", "");
                                pfRangeStr = pfRangeStr.replace("]", "");
                                String[] split2 = pfRangeStr.split(",");
                                if (split2.length == 2) {
                                    float minPF = Float.parseFloat(split2[0]);
                                    float maxPF = Float.parseFloat(split2[1]);
                                    Log.i(TAG, minPF + ":" + maxPF);
                                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

                                    if (!TextUtils.isEmpty(s2)) {
                                        try {
                                            float value2 = Float.parseFloat(s2);
                                            // value2 - minPF < 0 is the same test as value2 <
                                            // minPF, so both bounds are inclusive.
                                            if (value2 - minPF < 0 || value2 > maxPF) {
                                                tvRangeTip.setText(R.string.tip_input_valid_value);
                                                tvRangeTip.setTextColor(context.getResources().getColor(R.color.red));
                                            } else {
                                                tvRangeTip.setText(R.string.tip_input_correct_value);
                                                tvRangeTip.setTextColor(context.getResources().getColor(R.color.common_light_gray));
                                                String s4 = s2;
                                                // The decimals are trimmed only for an in-range
                                                // value. "0.9505" has four decimals and becomes
                                                // "0.950", and the nested change checks the result
                                                // again.
                                                String[] split4 = s4.split("\\.");
                                                if (split4.length > 1) {
                                                    s4 = split4[1];
                                                    if (s4.length() > 3) {
                                                        Logger2.debug(TAG, "s4.length()= " + s4.length());
                                                        s2 = s2.substring(0, s2.length() - 1);
                                                        editText.setText(s2);
                                                        CharSequence text3 = editText.getText();
                                                        Spannable spanText3 = (Spannable) text3;
                                                        Selection.setSelection(spanText3, s2.length());
                                                    }
                                                }

                                            }
                                        } catch (Exception e) {
                                            Logger2.error(TAG, "error in PF settings", e);
                                        }
                                    } else {
                                        tvRangeTip.setText(R.string.tip_input_valid_value);
                                        tvRangeTip.setTextColor(context.getResources().getColor(R.color.red));
                                    }
                                }
                            }
                        } else {
                            // integer-only field: drop the fractional part
                            String intPart = value1.replace(value1.substring(value1.indexOf('.')), "");
                            // For "12.5", the substring from the dot is ".5", and replace removes
                            // it, leaving "12". The nested change then sees text with no dot.
                            editText.setText(intPart);
                            editText.setSelection(intPart.length());
                        }
                        return;
                    }
                    // The decimal count is s.length() - 1 - indexOf('.'). For "3.1415" that is 6 -
                    // 1 - 1 = 4, which is more than a limit of 2, so the value is cut. Text
                    // without a dot, and the arr2[5] field, are never cut here.
                    if (s == null || !value1.contains(".") || name.equals(arr2[5]) || s != null && s.length() - 1 - value1.indexOf('.') <= limit) {
                        outOfMaxRange = false;
                    }
                    if (outOfMaxRange) {
                        // Keeps limit digits after the dot: "3.1415" with limit 2 has an end index
                        // of 1 + 2 + 1 = 4 and becomes "3.14". With limit 0 the dot stays, so
                        // "7.5" becomes "7.".
                        s = s.subSequence(0, value1.indexOf('.') + limit + 1);
                        editText.setText(s);
                        CharSequence text = editText.getText();
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, s.length());
                    }

                    // Read again after any cut above, so the range checks below see the text as it
                    // now stands.
                    String input = editText.getText().toString();
                    // A union range contains "]U[". After the prefix is removed, the text is split
                    // on 'U', and each half loses its first and last character before its two
                    // bounds are parsed. For example "[-1.000,-0.800]U[0.800,1.000]" gives minIn
                    // -1, maxIn -0.8, minOut 0.8 and maxOut 1.
                    if (range2 != null && (range2.indexOf("]U[") != -1)) {
                        String rangeStr = range2;
                        if (!rangeStr.startsWith("[") && !rangeStr.startsWith("(")) {
                            rangeStr = rangeStr.replace(context.getString(R.string.rang1), "");
                        }
                        String[] split = rangeStr.split("U");
                        if (split.length == 2) {
                            String[] rangeIn = split[0].split(",");
                            String[] rangeOut = split[1].split(",");
                            float minIn = Float.parseFloat(rangeIn[0].substring(1));
                            float maxIn = Float.parseFloat(rangeIn[1].substring(0, rangeIn[1].length() - 1));
                            float minOut = Float.parseFloat(rangeOut[0].substring(1));
                            float maxOut = Float.parseFloat(rangeOut[1].substring(0, rangeOut[1].length() - 1));
                            Log.i(TAG, minIn + ":" + maxIn + ":" + minOut + ":" + maxOut);
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

                            if (!TextUtils.isEmpty(input)) {
                                try {
                                    float value2 = Float.parseFloat(input);
                                    // Valid when the value is strictly above minIn and at most
                                    // maxIn, or anywhere inside [minOut, maxOut]. The string
                                    // comparison also rejects a value equal to minIn. The bracket
                                    // characters themselves are not consulted here.
                                    if (!("" + minIn).equals("" + value2) && value2 - minIn > 0 && value2 <= maxIn || value2 >= minOut && value2 <= maxOut) {
                                        tvRangeTip.setText(R.string.tip_input_correct_value);
                                        tvRangeTip.setTextColor(context.getResources().getColor(R.color.common_light_gray));
                                    } else {
                                        tvRangeTip.setText(R.string.tip_input_valid_value);
                                        tvRangeTip.setTextColor(context.getResources().getColor(R.color.red));
                                    }
                                } catch (Exception e) {
                                    Logger2.error(TAG, "error in PF settings", e);
                                }
                            } else {
                                tvRangeTip.setText(R.string.tip_input_valid_value);
                                tvRangeTip.setTextColor(context.getResources().getColor(R.color.red));
                            }

                            // Returns only when the text split into exactly two halves. Any other
                            // count falls through to the single-interval check.
                            return;
                        }
                    }
                    // Single interval: "[0,100)" splits into "[0" and "100)", giving start "0" and
                    // end "100". When the text has no comma, validation stops and the tip keeps
                    // its last colour.
                    if (range2 != null && range2.length() != 0) {
                        String rangeStr = range2;
                        if (!rangeStr.startsWith("[") && !rangeStr.startsWith("(")) {
                            rangeStr = rangeStr.replace(context.getString(R.string.rang1), "");
                        }
                        String[] splits = rangeStr.split(",");
                        if (splits == null || splits.length < 2) {
                            return;
                        }
                        Log.i(TAG, "range :" + range2);
                        rangeStr = splits[0];
                        String end = splits[1].substring(0, splits[1].length() - 1);
                        String start2 = rangeStr.substring(1);

                        boolean isNegative = false;
                        double p1 = Double.parseDouble(start2);
                        double p2 = Double.parseDouble(end);
                        // The length limit is the length of the upper bound's text, plus one when
                        // the lower bound is negative. For "[-50,100]" that is 3 + 1 = 4
                        // characters.
                        int maxLength = end.length();
                        if (start2 != null && start2.indexOf("-") != -1) {
                            isNegative = true;
                        }
                        if (isNegative) {
                            maxLength += 1;
                        }
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                        if (!TextUtils.isEmpty(input)) {
                            double value2 = Double.parseDouble(input);
                            Logger2.debug(TAG, "val :" + value2 + ":" + p1 + ":" + p2);
                            if (value2 < p1 || value2 > p2) {
                                tvRangeTip.setText(R.string.tip_input_valid_value);
                                tvRangeTip.setTextColor(context.getResources().getColor(R.color.red));
                            } else {
                                // Whether a bound is exclusive depends on whether the whole range
                                // text contains '(' or ')', not on which side it appears. For
                                // "(40.00,60.00]", a value of 40.00 is rejected and 60.00 is
                                // accepted.
                                if (range2.contains("(") && value2 == p1 || range2.contains(")") && value2 == p2) {
                                    tvRangeTip.setText(R.string.tip_input_valid_value);
                                    tvRangeTip.setTextColor(context.getResources().getColor(R.color.red));
                                } else {
                                    tvRangeTip.setText(R.string.tip_input_correct_value);
                                    tvRangeTip.setTextColor(context.getResources().getColor(R.color.common_light_gray));
                                }
                            }
                        } else {
                            tvRangeTip.setText(R.string.tip_input_valid_value);
                            tvRangeTip.setTextColor(context.getResources().getColor(R.color.red));
                        }
                        return;
                    } else if (name.equals(arr2[5])) {
                        return;
                    } else {
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "err in dialog util", e);
                    tvRangeTip.setText(R.string.tip_input_valid_value);
                    tvRangeTip.setTextColor(context.getResources().getColor(R.color.red));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // range2 is shown exactly as given. Unlike showRangeEditDialog, no rang1 prefix is added
        // here, which is why the overrides above include that prefix themselves.
        if (TextUtils.isEmpty(range2)) {
            tvRange.setVisibility(View.GONE);
        } else {
            tvRange.setVisibility(View.VISIBLE);
            tvRange.setText(range2);
        }

        // For the power_check parameter, the unit "(kWh)" is appended to the label shown. The name
        // used for matching is unchanged.
        if (context.getString(R.string.power_check).equals(name)) {
            tvName.setText(name + "(kWh)");
        } else {
            tvName.setText(name);
        }
        // The value is set after the watcher is attached, so a prefilled value is validated and
        // coloured as soon as it appears.
        if (!TextUtils.isEmpty(value)) {
            editText.setText(value);
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(inflate, new ViewGroup.LayoutParams(SolarUtils.dpToPixels(context, 280.0F), SolarUtils.dpToPixels(context, 190.0F)));

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = editText.getText().toString();
                int color = tvRangeTip.getTextColors().getDefaultColor();
                // Same rule as in showRangeEditDialog: a red tip or empty text shows a toast and
                // leaves the dialog open. On success, the listener receives range2, including any
                // override.
                boolean textColorError = color == context.getResources().getColor(R.color.red);
                if (!TextUtils.isEmpty(string) && !textColorError) {
                    if (confirmListener != null) {
                        confirmListener.onConfirmed(dialog, editText.getText().toString(), range2);
                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, R.string.tip_input_valid_value, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * context must be an Activity. The cast used for sizing throws after the dialog is already
     * shown if it is not. The Confirm button requires at least 8 characters; when it passes, the
     * dialog is dismissed before listener receives the text. listener must be non-null.
     */
    public static Dialog showPasswordDialog(final Context context, String title, final PasswordSubmitListener listener) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.view_editdialog_fushionhome, null);
        Button btn_pos = (Button) inflate.findViewById(R.id.btn_pos);
        Button btn_neg = (Button) inflate.findViewById(R.id.btn_neg);
        TextView txttitle = (TextView) inflate.findViewById(R.id.txt_title);
        txttitle.setText(title);
        final EditText et = (EditText) inflate.findViewById(R.id.txt_msg);
        final ImageView clear_psw = (ImageView) inflate.findViewById(R.id.clear_psw);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        // The width is 80% of the display width, so a 1080-pixel display gives 864 pixels. The
        // attributes are changed after show.
        params.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(params);

        btn_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = et.getText().toString();
                // Empty text and text shorter than 8 characters get the same toast, and the dialog
                // stays open.
                if (TextUtils.isEmpty(string) || string.length() < 8) {
                    Toast.makeText(context, R.string.tip_psw_length3, Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    listener.onPasswordSubmitted(string);
                }
            }
        });

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible exactly when the field has text. Tapping it empties
                // the field, and that change hides the icon again.
                String str = et.getText().toString();
                if (TextUtils.isEmpty(str)) {
                    clear_psw.setVisibility(View.GONE);
                } else {
                    clear_psw.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clear_psw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.setText("");
            }
        });


        return dialog;
    }

    /**
     * Asks for the name a configuration is saved under. An empty name is refused and the dialog
     * stays open; otherwise it closes before the callback gets the name.
     */
    public static Dialog showSaveNameDialog(final Context context, final SaveNameCallback callback) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.view_editdialog_fushionhome, null);
        ((TextView) inflate.findViewById(R.id.txt_title)).setText(R.string.pleaseaddname);
        // Reuses the password layout. The clear icon is hidden, and because no watcher is attached
        // here, it stays hidden.
        inflate.findViewById(R.id.clear_psw).setVisibility(View.GONE);
        final EditText et = (EditText) inflate.findViewById(R.id.txt_msg);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(false);
        inflate.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        inflate.findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a name of only spaces count as empty, and the callback receives
                // the trimmed name.
                String name = et.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(context, R.string.name_empty_tip, Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    callback.onSaveName(name);
                }
            }
        });
        // Unlike the password dialog, all listeners are wired before show, and no width is set, so
        // the window keeps its default size.
        dialog.show();
        return dialog;
    }

    public interface SaveNameCallback {
        void onSaveName(String name);
    }

    /**
     * context must be an Activity because of the sizing cast. A tap outside closes the dialog.
     * Connect dismisses it and then opens the system Wi-Fi settings screen.
     */
    public static Dialog showWifiErrorDialog(final Context context) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.view_wifii_error_dialog, null);
        Button btmConnect = (Button) inflate.findViewById(R.id.connect);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The width is 80% of the display width, applied after show as in showPasswordDialog.
        params.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(params);
        btmConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        return dialog;
    }

    /**
     * The four-argument showAsDropDown overload with a gravity exists only from API 19, which the
     * annotation declares.
     */
    @TargetApi(19)
    private static void showPopupAtAnchor(PopupWindow window, View view) {
        // Makes the popup focusable just before it is shown, overriding the setFocusable(false)
        // applied when createInverterChoicePopup built it.
        window.setFocusable(true);
        window.showAsDropDown(view, -5, 0, 5);
    }

    /**
     * Builds the login dialog. It restores the last user name, offers a popup to switch between
     * the two account names, and toggles password visibility. Login checks that both fields are
     * filled, that the password has 6 to 20 characters and that the name has at most 20. Demo
     * users are sent straight to an activity. Otherwise the name is saved, the password hash is
     * stored and listener.onConfirm runs. Login never dismisses the dialog; only the close icon
     * and the back key do, each followed by onCancel.
     */
    public static Dialog showLoginDialog(final Context context, final View.OnClickListener onClickListener, final LoginListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View inflate = LayoutInflater.from(context).inflate(R.layout.login_inverter, null, false);

        LinearLayout llLayout = (LinearLayout) inflate.findViewById(R.id.admin_layout);
        ImageView iv_close = (ImageView) inflate.findViewById(R.id.close_dialog);
        Button btn_login = (Button) inflate.findViewById(R.id.login_inverter);
        TextView tv_privacy = (TextView) inflate.findViewById(R.id.tv_privacy);
        // In the AAR build the privacy text is blanked and no click handler is attached. Otherwise
        // tapping it opens PrivacyStatementActivity.
        if (SolarApplication.isAarVersion) {
            tv_privacy.setText("");
        } else {
            tv_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, PrivacyStatementActivity.class));
                }
            });
        }

        // These views are held in locals for each login dialog built. The click handlers read
        // them, so each login dialog uses its own views when two are created.
        final TextView userNameView = (TextView) inflate.findViewById(R.id.login_name);
        final EditText passwordInput = (EditText) inflate.findViewById(R.id.login_psw);
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Any language code containing "fr" gets a smaller password hint size of 10.
        if (language.indexOf("fr") != -1) {
            LanguageUtil.setHintSize(10, passwordInput);
        }
        passwordInput.setHintTextColor(Color.parseColor("#929292"));

        // Reads the USER_NAME preferences file in mode 0 (private). The name saved by the last
        // successful login prefills the name field.
        SharedPreferences sp_username = context.getSharedPreferences("USER_NAME", 0);
        String username = sp_username.getString("USER_NAME", "");
        if (!TextUtils.isEmpty(username)) {
            userNameView.setText(username);
        }
        passwordInput.requestFocus();
        //为了防止password框出现复制粘贴功能
        passwordInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false from onCreateActionMode cancels the selection action mode, so
                // its menu never appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });


        ImageView iv_down = (ImageView) inflate.findViewById(R.id.down_list);

        // One popup is created for each dialog. Choosing an entry writes its text into this
        // dialog's name field.
        final PopupWindow pop = createInverterChoicePopup(context, new ItemSelectListener() {
            @Override
            public void onItemSelected(String item) {
                userNameView.setText(item);
            }
        });

        iv_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the whole admin row, not to the arrow icon. The arrow
                // points up while the popup is open and is reset in the dismiss listener. The
                // password field is cleared every time the list is opened.
                showPopupAtAnchor(pop, llLayout);
                iv_down.setImageResource(R.drawable.ic_arrow_top);
                passwordInput.setText("");

            }
        });
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                iv_down.setImageResource(R.drawable.ic_arrow_down);
            }
        });

        final ImageView eyeIcon = (ImageView) inflate.findViewById(R.id.look_eye);
        eyeIcon.setOnClickListener(new View.OnClickListener() {
            // Each dialog's eye listener keeps its own counter. At 0 the next tap shows the
            // password as plain text, and at 1 the next tap masks it again.
            int iSeleectF = 0;

            @Override
            public void onClick(View v) {
                if (iSeleectF == 0) {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    eyeIcon.setImageResource(R.drawable.eye_icon);
                    iSeleectF++;
                } else {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    eyeIcon.setImageResource(R.drawable.eye_close_icon);
                    iSeleectF = 0;
                }
                // Puts the cursor behind the last character after the input type is changed.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = userNameView.getText().toString();
                String password = passwordInput.getText().toString();
                // The checks run in order and stop at the first failure. A 5-character password
                // such as "abc12" passes the empty check and then gets the psw_length toast.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    Toast.makeText(context, R.string.user_psw_empty_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                int length = passwordInput.getText().length();
                if (length < 6 || length > 20) {
                    Toast.makeText(context, R.string.psw_length, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (userNameView.getText().length() > 20) {
                    Toast.makeText(context, R.string.user_length, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Demo users save nothing and onConfirm is never called. "installer", in any
                // letter case, opens OperatingTableActivityNew; any other name opens
                // HomePageActivity. The dialog stays open.
                if (SolarUtils.isDemoUser()) {
                    if ("installer".equalsIgnoreCase(username)) {
                        context.startActivity(new Intent(context, OperatingTableActivityNew.class));
                    } else {
                        context.startActivity(new Intent(context, HomePageActivity.class));
                    }
                    return;
                }

                SharedPreferences sp_username = context.getSharedPreferences("USER_NAME", 0);
                SharedPreferences.Editor editor = sp_username.edit();
                editor.putString("USER_NAME", username);
                // commit writes synchronously before the hash is computed and the listener runs.
                editor.commit();
                PreferencesUtils.getInstance().putString2("USER_NAME", username);
                // Stored before onConfirm, so the listener can read it through getPasswordHash.
                // Each confirmed login overwrites the previous hash.
                passwordHash = hashWithSha256(password);
                if ("installer".equalsIgnoreCase(username)) {
                    DeviceConfig.setDeviceName(password);
                } else if ("user".equalsIgnoreCase(username)) {
                    DeviceConfig.setDeviceVersion(password);
                }
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // Reacts only to the back key's release with a repeat count of 0, so a held key triggers
        // it once. Returning false lets the default back handling still run afterwards.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    Logger2.error(TAG, "showLoginInverterDialog KEYCODE_BACK");

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
                return false;
            }
        });

        // The content is set after every view has been wired. Tapping outside does not close this
        // dialog.
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    private static String passwordHash;
    /**
     * Written by each showConfig4gDialog call and read by that dialog's watcher while the user
     * types. Opening a second 4G dialog therefore changes the character rule for an earlier one
     * still on screen.
     */
    private static boolean pinAlphanumeric = true;
    /**
     * Compiled again for each character checked. Only its latest value is ever used.
     */
    private static Pattern pinPattern;

    /**
     * With no range, the field takes up to 32 characters from letters, digits and a listed set of
     * symbols. With a range, it takes digits only, up to 8, and the range text is shown after the
     * editnumber prefix. pin masks the input. Sure passes the text and an empty range string to
     * the listener without dismissing, so the listener must close the dialog through the Dialog it
     * receives.
     */
    public static void showConfig4gDialog(final Context context, String name, final String range, String value, boolean pin, final ConfirmListener confirmListener) {

        final Dialog dialog = new Dialog(context);

        //  获得弹出对话框的View
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_config4g_new, null);
        //  获得布局中的一些控件
        final TextView tv_sure = (TextView) inflate.findViewById(R.id.sure);
        final TextView tv_cancel = (TextView) inflate.findViewById(R.id.cancel);
        final TextView tvName = (TextView) inflate.findViewById(R.id.name);
        final TextView tv_range = (TextView) inflate.findViewById(R.id.tv_range);
        final EditText edit_value = (EditText) inflate.findViewById(R.id.edit_value);
        edit_value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});    //   4G数传模块pin码可输入32字符

        if (range == null) {
            tv_range.setVisibility(View.GONE);
            pinAlphanumeric = true;
        } else {
            tv_range.setVisibility(View.VISIBLE);
            tv_range.setText(context.getString(R.string.editnumber) + range);
            // setFilters replaces the whole filter array, so this 8-character limit takes the
            // place of the 32-character one set above.
            edit_value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});    //   4G数传模块pin码字段名或者字符串长度限制
            pinAlphanumeric = false;
        }
        tvName.setText(name);
        if (pin) {
            edit_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // The watcher is attached further down, so a prefilled value is not checked against the
        // character rule.
        if (!TextUtils.isEmpty(value)) {
            edit_value.setText(value);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 将这个布局装载进去
        dialog.setContentView(inflate, new ViewGroup.LayoutParams(SolarUtils.dpToPixels(context, 280.0F), SolarUtils.dpToPixels(context, 163.0F)));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭该对话框
                dialog.dismiss();
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                // The listener is called with the dialog still showing and with an empty string as
                // the range argument.
                if (confirmListener != null) {
                    confirmListener.onConfirmed(dialog, edit_value.getText().toString(), "");
                }
            }
        });
        edit_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger2.debug(TAG, "beforeTextChanged:" + s.length());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinAlphanumeric) {
                    // true: only letters, digits and the listed special characters
                    String string = s.toString();

                    Logger2.debug(TAG, "truepin");
                    // Each character is tested on its own. On the first rejected character, the
                    // last character of the field is removed, not necessarily the rejected one.
                    // The setText call re-enters the watcher, which checks again. When typing at
                    // the end, the last character is the one just typed.
                    char[] chars = string.toCharArray();
                    for (int i = 0; i < chars.length; i++) {
                        String s1 = String.valueOf(chars[i]);

                        // The trailing '+' makes no difference for a one-character string, so
                        // matches() tests whether the character belongs to the set. A space, for
                        // example, does not, and is removed.
                        pinPattern = Pattern.compile("([a-zA-Z0-9]|[~!@#$%^&*()_+=./\\;':\"{}?><\\[\\]\\-])+");
                        boolean isNumber = pinPattern.matcher(s1).matches();
                        if (!isNumber) {
                            edit_value.setText(edit_value.getText().toString().substring(0, edit_value.getText().toString().length() - 1));
                            edit_value.setSelection(edit_value.getText().toString().length());
                            return;
                        }
                    }
                } else {
                    // false: digits only
                    String string = s.toString();

                    Logger2.debug(TAG, "falsepin");
                    char[] chars = string.toCharArray();
                    for (int i = 0; i < chars.length; i++) {
                        String s1 = String.valueOf(chars[i]);

                        // A match means the character is not a digit. In "12a", 'a' matches, so
                        // the field becomes "12".
                        pinPattern = Pattern.compile("[^0-9]");
                        boolean isNumber = pinPattern.matcher(s1).matches();
                        if (isNumber) {
                            edit_value.setText(edit_value.getText().toString().substring(0, edit_value.getText().toString().length() - 1));
                            edit_value.setSelection(edit_value.getText().toString().length());
                            return;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger2.debug(TAG, "onTextChanged:" + s.length());
            }
        });
    }

    /**
     * The returned helper is not shown yet. Call show on it before any of its view accessors.
     */
    public static ProgressDialogHelper createProgressDialogHelper(Context context) {
        return new ProgressDialogHelper(context);
    }

    /**
     * Builds a 190 by 65 dp popup listing the two account names. Each entry passes its own visible
     * text to itemSelectListener, which may be null, and then dismisses the popup. An empty
     * ColorDrawable background is set together with outside-touchable, and a tap outside closes
     * the popup.
     */
    public static PopupWindow createInverterChoicePopup(Context context, final ItemSelectListener itemSelectListener) {
        int width = SolarUtils.dpToPixels(context, 190.0F);
        int height = SolarUtils.dpToPixels(context, 65.0F);

        View view = LayoutInflater.from(context).inflate(R.layout.inverter_choosed, null, false);
        final TextView tvUser = (TextView) view.findViewById(R.id.user);
        final TextView tvInstaller = (TextView) view.findViewById(R.id.installer);
        final PopupWindow popupWindow = new PopupWindow(view, width, height);
        popupWindow.setOutsideTouchable(true);
        // Not focusable while it is only built. showPopupAtAnchor makes it focusable just before
        // showing it.
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        tvUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String item = tvUser.getText().toString();
                if (itemSelectListener != null) {
                    itemSelectListener.onItemSelected(item);
                }
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

            }
        });
        tvInstaller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String item = tvInstaller.getText().toString();
                if (itemSelectListener != null) {
                    itemSelectListener.onItemSelected(item);
                }
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

            }
        });

        return popupWindow;
    }

    /**
     * Static, so the checkbox state keeps its value from one call of showChangePasswordDialog to
     * the next.
     */
    private static boolean changePwdChecked;

    /**
     * Offers to dismiss or to go to ChangePwdActivity, whose dialog is then dismissed. The
     * checkbox flips changePwdChecked and writes the opposite boolean under CHANGE_PWD: checking
     * it stores false, and unchecking it stores true.
     */
    public static void showChangePasswordDialog(Context context) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.password_update_dialog, null);
        View tv1 = inflate.findViewById(R.id.dialog_spinner_new_tx1);
        View tv2 = inflate.findViewById(R.id.dialog_spinner_new_tx2);
        View llContent = inflate.findViewById(R.id.dialog_spinner_new_ll);
        final ImageView ivSelected = (ImageView) inflate.findViewById(R.id.dialog_iv);

        final Dialog dialog = new Dialog(context, R.style.custom_dialog2);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llContent.getLayoutParams();
        // The content row is two thirds of the display width, so a 1080-pixel display gives 720
        // pixels.
        layoutParams.width = width * 2 / 3;
        llContent.setLayoutParams(layoutParams);

        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started before the dialog is dismissed.
                context.startActivity(new Intent(context, ChangePwdActivity.class));
                dialog.dismiss();
            }
        });

        ivSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!changePwdChecked) {
                    changePwdChecked = true;
                    ivSelected.setBackgroundResource(R.drawable.check_box_select);
                    PreferencesUtils.getInstance().putBoolean2("CHANGE_PWD", Boolean.FALSE);
                } else {
                    changePwdChecked = false;
                    ivSelected.setBackgroundResource(R.drawable.check_box_normal);
                    PreferencesUtils.getInstance().putBoolean2("CHANGE_PWD", Boolean.TRUE);
                }
            }
        });
    }

    public static Dialog showLoadingDialog(Context context) {
        return createLoadingDialog(context, true);
    }

    /**
     * With needShow false, the LoadingDialog is returned unshown, and the caller shows it later.
     */
    public static Dialog createLoadingDialog(Context context, boolean needShow) {
        LoadingDialog loadingDialog = new LoadingDialog(context);
        if (needShow) {
            loadingDialog.show();
        }
        return loadingDialog;
    }

    /**
     * Title and cancelable are applied before the optional show, so they are in effect the first
     * time the dialog appears.
     */
    public static Dialog createLoadingDialogWithMessage(Context context, boolean needShow, String title, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        if (needShow) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Does nothing for null or already hidden dialogs, so it can be called more than once.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The same as createTwoButtonDialog, except that the cancel button forwards onClickListener1
     * instead of null. Empty labels fall back to make_sure and cancel, and a failure returns null.
     */
    public static AlertDialogBuilder createConfirmDialog(Context context, String title, String message, String button1, String button2, View.OnClickListener onClickListener, View.OnClickListener onClickListener1) {

        AlertDialogBuilder alertDialog = null;
        try {
            String confirmText = button1;
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = context.getResources().getString(R.string.make_sure);
            }
            String cancelText = button2;
            if (TextUtils.isEmpty(cancelText)) {
                cancelText = context.getResources().getString(R.string.cancel);
            }
            if (TextUtils.isEmpty(title)) {
                alertDialog = new AlertDialogBuilder(context).build();
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, true, onClickListener1)
                        .show();
            } else {
                alertDialog = new AlertDialogBuilder(context)
                        .build()
                        .setTitle(title);
                alertDialog.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirmText, onClickListener)
                        .setNegativeButton(cancelText, true, onClickListener1)
                        .show();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "showChooseDialog", e);
        }
        return alertDialog;
    }

    /**
     * Entry dialog for a serial number, a device name and an optional string index.
     * DeviceConfig.setAlarm(true) is called as soon as the dialog object exists, before anything
     * is shown. Confirm requires a non-empty serial number and, when an index is given, a value
     * from 1 to 30. It then passes the trimmed texts and the dialog to the listener without
     * dismissing, so the listener decides when to close.
     */
    public static void showScanSnDialog(OptimizerFileData.PLCItem item,
                                        final Context context,
                                        final DialogUtil.ScanSnListener scanSnListener, InputFilter[] restrictedChar) {
        final Dialog dialog = new Dialog(context, R.style.custom_dialog2);
        DeviceConfig.setAlarm(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View inflate = LayoutInflater.from(context).inflate(R.layout.scan_sn_dialog, null, false);
        LinearLayout llBg = (LinearLayout) inflate.findViewById(R.id.lLayout_bg);
        Button btn_can = (Button) inflate.findViewById(R.id.btn_can);
        Button btn_conf = (Button) inflate.findViewById(R.id.btn_conf);
        ImageView scan_sn = (ImageView) inflate.findViewById(R.id.scan_sn);
        final EditText et_input_sn = (EditText) inflate.findViewById(R.id.et_inputsn);
        EditText et_device_name = (EditText) inflate.findViewById(R.id.et_device_name);
        final EditText et_group_index = (EditText) inflate.findViewById(R.id.et_group_index);
        EditText textRestricted = (EditText) inflate.findViewById(R.id.text_restricted);
        et_device_name.setVisibility(View.VISIBLE);
        textRestricted.setVisibility(View.GONE);
        final EditText[] editName = {et_device_name};
        // With restrictedChar given, the plain name field is hidden and the filtered field is used
        // instead. The filters are applied to that second field only.
        if (null != restrictedChar) {
            et_device_name.setVisibility(View.GONE);
            textRestricted.setVisibility(View.VISIBLE);
            textRestricted.setFilters(restrictedChar);
            editName[0] = textRestricted;
        }
        // A given item prefills the fields. A null serial number or name leaves its field empty,
        // and an index of 0xFFFF leaves the index field empty.
        if (null != item) {
            if (null != item.mSN) {
                et_input_sn.setText(item.mSN);
            }
            if (null != item.mOptName) {
                editName[0].setText(item.mOptName);
            }
            if (item.mIndex != 0xFFFF) {
                et_group_index.setText(item.mIndex + "");
            }
        }
        // Whichever name field is visible is copied into a final local, so the confirm handler
        // reads the same field that was prefilled.
        final EditText nameText = editName[0];

        int width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llBg.getLayoutParams();
        // The dialog background is five sixths of the display width.
        layoutParams.width = width * 5 / 6;
        llBg.setLayoutParams(layoutParams);

        btn_can.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_conf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sn = et_input_sn.getText().toString().trim();
                String name = nameText.getText().toString().trim();
                String index = et_group_index.getText().toString().trim();
                if (TextUtils.isEmpty(sn)) {
                    Toast.makeText(context, R.string.please_input_sn,
                            Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(index) && (Integer.parseInt(index) < 1 || Integer.parseInt(index) > 30)) {
                    //组串索引输入范围为1-30
                    Toast.makeText(context, R.string.index_range,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (scanSnListener != null) {
                        scanSnListener.onSnConfirmed(sn, name, index, dialog);
                    }
                }
            }
        });
        scan_sn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanSnListener != null) {
                    // The serial-number field itself is handed to the listener, so scan results
                    // can be written straight into it.
                    scanSnListener.onScanRequested(et_input_sn);
                }
            }
        });

        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Help dialog with a title, an image, a message and up to two text buttons. A label that
     * equals "" hides its button, while a null label keeps the button visible. The click listeners
     * are attached as given and nothing dismisses the dialog on their behalf, so they must close
     * it through the returned Dialog. The content box is sized to 5/6 of the display width and 4/5
     * of its height.
     */
    public static Dialog showHelpDialog(Context context, String title, String msg, int imageId, final String txtBack, String txtContinue, View.OnClickListener onClickListenerBack, View.OnClickListener onClickListenerContinue) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.help_dialog, null, false);
        RelativeLayout rlHelpDialog = (RelativeLayout) view.findViewById(R.id.rl_help_dialog);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ImageView ivHoverContent = (ImageView) view.findViewById(R.id.iv_content);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        TextView tvContinue = (TextView) view.findViewById(R.id.tv_continue);

        tvTitle.setText(title);
        tvContent.setText(msg);
        ivHoverContent.setImageResource(imageId);
        tvBack.setText(txtBack);
        tvContinue.setText(txtContinue);
        if ("".equals(txtBack)) {
            tvBack.setVisibility(View.GONE);
        }
        if ("".equals(txtContinue)) {
            tvContinue.setVisibility(View.GONE);
        }

        tvBack.setOnClickListener(onClickListenerBack);
        tvContinue.setOnClickListener(onClickListenerContinue);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int heigth = wm.getDefaultDisplay().getHeight();
        // The cast requires the help layout's root box to sit in a FrameLayout. The size is
        // applied after setContentView and before show.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rlHelpDialog.getLayoutParams();
        layoutParams.width = width * 5 / 6;
        layoutParams.height = heigth * 4 / 5;
        rlHelpDialog.setLayoutParams(layoutParams);
        dialog.show();
        return dialog;
    }

    /**
     * The hash of the password last confirmed in the login dialog; null before any confirm.
     */
    public static String getPasswordHash() {
        return passwordHash;
    }

    /**
     * Returns null for a null password. Otherwise it delegates to HashUtil.hashString with the
     * algorithm name "SHA-256" and returns the text that method produces.
     */
    public static String hashWithSha256(String password) {
        if (password != null) {
            String hash = HashUtil.hashString(password, "SHA-256");
            return hash;
        }
        return null;
    }

    public interface ItemSelectListener {
        void onItemSelected(String str);
    }

    /**
     * onConfirm follows a login that passed validation outside demo mode. onCancel follows the
     * close icon or the back key.
     */
    public interface LoginListener {
        void onConfirm();

        void onCancel();
    }

    public interface PasswordSubmitListener {
        void onPasswordSubmitted(String password);
    }

    /**
     * range carries the effective range text from the two parameter-edit dialogs. The 4G dialog
     * always passes "".
     */
    public interface ConfirmListener {
        void onConfirmed(Dialog dialog, String result, String range);
    }

    /**
     * onSnConfirmed receives the trimmed serial number, name and index, with the dialog still
     * open. onScanRequested receives the serial-number field so that a scan can fill it.
     */
    public interface ScanSnListener {
        void onSnConfirmed(String sn, String name, String index, Dialog dialog);

        void onScanRequested(EditText pvSn);
    }

    /**
     * Wraps a non-cancelable AlertDialog built from the dialog_management_connect layout. Each
     * accessor looks up its view by id on every call instead of caching it.
     */
    public static class ProgressDialogHelper {
        private final android.app.AlertDialog alertDialog;

        public ProgressDialogHelper(Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog2);
            builder.setView(LayoutInflater.from(context).inflate(R.layout.dialog_management_connect, null))
                    .setCancelable(false);
            this.alertDialog = builder.create();
        }

        public void show() {
            this.alertDialog.show();
        }

        public void setProgress(int progress) {
            // AlertDialog.findViewById finds the inflated view only after the dialog has been
            // created by show(). Every accessor in this class that looks up a view must therefore
            // be called after show().
            LinkProgressView linkProgressView = (LinkProgressView) this.alertDialog.findViewById(R.id.progress);
            // removeTargetProgress is called on the view before the new value is set.
            linkProgressView.removeTargetProgress();
            linkProgressView.setProgress(progress);
        }

        public boolean isShowing() {
            return this.alertDialog.isShowing();
        }

        /**
         * Shows the progress bar; like the other accessors it needs show() first.
         */
        public void enableProgressBar() {
            this.alertDialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        public void setContent(String text) {
            ((TextView) this.alertDialog.findViewById(R.id.tv_contentOne)).setText(text);
        }

        public void animateProgress(int target, int deadlyMs) {
            ((LinkProgressView) this.alertDialog.findViewById(R.id.progress)).toProgressDeadly(target, deadlyMs);
        }

        /**
         * Shows the percentage label and updates it whenever the progress view reports a change.
         * The value is truncated, not rounded, so 42.9 shows "42%".
         */
        public void bindProgressListener() {
            final TextView textView = (TextView) this.alertDialog.findViewById(R.id.progress_tv);
            textView.setVisibility(View.VISIBLE);
            ((LinkProgressView) this.alertDialog.findViewById(R.id.progress)).setOnProgressChangeListener(new LinkProgressView.ProgressChangeListener() {
                @Override
                public void progressChange(double d) {
                    textView.setText(((int) d) + "%");
                }
            });
        }

        public void dismiss() {
            this.alertDialog.dismiss();
        }

        public void setTitle(String text) {
            ((TextView) this.alertDialog.findViewById(R.id.title_progress)).setText(text);
        }

        public void hideSecondLine() {
            ((TextView) this.alertDialog.findViewById(R.id.tv_contentTow)).setVisibility(View.GONE);
        }

        public void showSecondLine() {
            ((TextView) this.alertDialog.findViewById(R.id.tv_contentTow)).setVisibility(View.VISIBLE);
        }

        public void setSecondLineColor(int color) {
            ((TextView) this.alertDialog.findViewById(R.id.tv_contentTow)).setTextColor(color);
        }

        /**
         * Unlike setSecondLineColor, this method also makes the second line visible, so it shows
         * even after hideSecondLine.
         */
        public void setSecondLineText(String text) {
            TextView textView = (TextView) this.alertDialog.findViewById(R.id.tv_contentTow);
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }

        /**
         * The divider line and the button are made visible together, and the listener replaces any
         * earlier one on the button.
         */
        public void setBottomButton(String text, View.OnClickListener onClickListener) {
            Button button = (Button) this.alertDialog.findViewById(R.id.bt_bottom);
            this.alertDialog.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(onClickListener);
        }
    }
}

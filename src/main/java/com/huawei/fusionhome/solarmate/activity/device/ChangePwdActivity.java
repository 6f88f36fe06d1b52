/*
 * Lets a user change their login password: three password fields are filtered to letters and
 * digits as they are typed, and the commit button runs a chain of local checks. Only when those
 * pass is LoginManager.changePassword called, with the username shown in etUserName. A success
 * callback drops the current device link and returns to GateActivity; a failure callback shows
 * either the notifier's message for the error code or a generic toast. Screenshots are blocked
 * from onCreate until onDestroy, and text-selection menus are suppressed on the password fields.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.app.core.service.login.api.LoginCallback;
import com.huawei.app.core.service.login.api.LoginManager;
import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.PwdChangeNotifier;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePwdActivity extends MateBaseActivity {
    private static final String TAG = "ChangePwdActivity";

    private HashMap<String, String> pwds = new HashMap<>();

    private EditText etOldPwd, etNewPwd, etNewPwdConfirm;
    private TextView tvCommit, tvCancel;
    private TextView etUserName;
    private String newPwd;
    private InputMethodManager inputMethodManager;
    private String oldPwd;
    private Context mContext;
    private TextWatcher etWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail while
        // passwords are on screen; onDestroy clears it again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);// 禁止截屏
        setContentView(R.layout.activity_change_pwd);

        mContext = this;

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "Enter the modify password interface-onRusume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the modify password interface-onPause");
    }


    private void initView() {

        // One watcher is shared by all three password fields, and every call re-checks all three
        // fields, not only the one that changed.
        etWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

                String telRegex = "[^a-zA-Z0-9]";
                String oldPswdInput = etOldPwd.getText().toString();
                String newPswdInput = etNewPwd.getText().toString();
                String comfirmPswdInput = etNewPwdConfirm.getText().toString();
                Pattern p = Pattern.compile(telRegex);
                Matcher m1 = p.matcher(oldPswdInput);
                // Every character outside a-z, A-Z and 0-9 is stripped; for example, typing "ab#c"
                // yields "abc".
                String oldPswd = m1.replaceAll("").trim();
                Matcher m2 = p.matcher(newPswdInput);
                String newPswd = m2.replaceAll("").trim();
                Matcher m3 = p.matcher(comfirmPswdInput);
                String comfirmOdlPswdStr = m3.replaceAll("").trim();
                // When stripping changed a field, its text is replaced and the cursor moved to the
                // end. The setText call fires this watcher again, but the second pass finds
                // nothing to strip, so the rewrite does not loop.
                if (!oldPswdInput.equals(oldPswd)) {
                    Toast.makeText(context, getString(R.string.fh_password_limit), Toast.LENGTH_SHORT).show();
                    etOldPwd.setText(oldPswd);
                    etOldPwd.setSelection(oldPswd.length());
                }
                if (!newPswdInput.equals(newPswd)) {
                    Toast.makeText(context, getString(R.string.fh_password_limit), Toast.LENGTH_SHORT).show();
                    etNewPwd.setText(newPswd);
                    etNewPwd.setSelection(newPswd.length());

                }
                if (!comfirmPswdInput.equals(comfirmOdlPswdStr)) {
                    Toast.makeText(context, getString(R.string.fh_password_limit), Toast.LENGTH_SHORT).show();
                    etNewPwdConfirm.setText(comfirmOdlPswdStr);
                    etNewPwdConfirm.setSelection(comfirmOdlPswdStr.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        etOldPwd = (EditText) findViewById(R.id.et_old_pwd);
        etOldPwd.addTextChangedListener(etWatcher);
        // Returning false from onCreateActionMode cancels the selection action mode, so copy, cut
        // and paste menus never appear on the password fields.
        etOldPwd.setCustomSelectionActionModeCallback(new ChangePwdActionModeCallback());
        etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        etNewPwd.addTextChangedListener(etWatcher);
        etNewPwd.setCustomSelectionActionModeCallback(new ChangePwdActionModeCallback());
        etNewPwdConfirm = (EditText) findViewById(R.id.et_new_pwd_confirm);
        etNewPwdConfirm.addTextChangedListener(etWatcher);
        etNewPwdConfirm.setCustomSelectionActionModeCallback(new ChangePwdActionModeCallback());
        etUserName = (TextView) findViewById(R.id.et_user_name);
        // The username starts from the stored USER_NAME preference and can be replaced from the
        // drop-down popup below; whatever this view holds is the name sent with the change
        // request.
        etUserName.setText(PreferencesUtils.getInstance().getString("USER_NAME"));
        tvCommit = (TextView) findViewById(R.id.tv_commit);

        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in a fixed order, and the first failing one shows its toast and
                // stops: empty old, empty new, empty confirm, then new and confirm differing.
                if (TextUtils.isEmpty(etOldPwd.getText())) {
                    Toast.makeText(mContext, R.string.old_psw_cannot_empty,
                            Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etNewPwd.getText())) {
                    Toast.makeText(mContext, R.string.new_psw_cannot_empty,
                            Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etNewPwdConfirm.getText())) {
                    Toast.makeText(mContext, R.string.confirm_psw_cannot_empty,
                            Toast.LENGTH_SHORT).show();
                } else if (!etNewPwd.getText().toString()
                        .equals(etNewPwdConfirm.getText().toString())) {
                    Toast.makeText(mContext, R.string.changepsw_toast,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // oldPwd and newPwd are captured only after the empty and match checks pass.
                    // Both lengths must then be 6 to 20 inclusive, so an old password of 5
                    // characters or a new one of 21 stops here before any other rule.
                    oldPwd = etOldPwd.getText().toString();
                    newPwd = etNewPwd.getText().toString();
                    //旧密码新密码长度判断
                    if (oldPwd.length() < 6 || oldPwd.length() > 20
                            ||newPwd.length() < 6 || newPwd.length() > 20
                            ) {
                        Toast.makeText(context, R.string.psw_length,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //新旧密码相同判断
                    if (newPwd.equals(oldPwd)) {
                        Toast.makeText(mContext, R.string.same_pws,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //新旧密码不同字符判断
                    if (!SolarUtils.isSufficientlyDifferent(oldPwd, newPwd)) {
                        // Reached when SolarUtils.isSufficientlyDifferent judges the new password
                        // too close to the old one, a rule stricter than plain inequality.
                        Toast.makeText(mContext, R.string.two_char_diff,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A new password that passes every earlier check but fails
                    // SolarUtils.isStrongPassword shows the content-rule toast and sends nothing.
                    if (SolarUtils.isStrongPassword(newPwd)) {
                        // Demo users get the success toast and the return to GateActivity without
                        // any request to LoginManager.
                        if (SolarUtils.isDemoUser()) {
                            Toast.makeText(mContext, R.string.toast_pwd_success, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(ChangePwdActivity.this, GateActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("android.intent.action.ANSWER1", 1);
                            startActivity(intent);
                        } else {
                            setChangePwdCipherCommand();
                            // This runs right after the request is issued, not in its callback, so
                            // it happens before the change result is known.
                            DeviceConfig.setDeviceSerial(etNewPwd.getText().toString());
                        }
                    } else {
                        Toast.makeText(mContext, R.string.fh_password_contain, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        final ImageView downList = (ImageView) findViewById(R.id.down_list);
        final PopupWindow popupWindow = DialogUtil.createInverterChoicePopup(this, new DialogUtil.ItemSelectListener() {
            @Override
            public void onItemSelected(String name) {
                etUserName.setText(name);
            }
        });
        downList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow toggles the popup: a tap while it is showing dismisses it, otherwise
                // it opens 5 pixels below the username field.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAsDropDown(etUserName, 0, 5);
                }
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * Reads the oldPwd and newPwd fields that the commit handler fills in just before, so it is
     * only meaningful after that validation has passed.
     */
    private void setChangePwdCipherCommand() {
        Toast.makeText(mContext, R.string.toast_pwd_changing, Toast.LENGTH_SHORT).show();
        final String userName = etUserName.getText().toString();
        // The callback is built with InfoRequestManager's request handler; onSuccess leads to
        // procAuthSuccess and onFailureDetail to procAuthFail.
        LoginManager.getInstance().changePassword(userName, oldPwd, newPwd, new LoginCallback
                (InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler()) {

            @Override
            public void onSuccess(int errorCode) {
                procAuthSuccess();
            }

            @Override
            public void onFailureDetail(int responseCode, int errorCode) {
                Logger2.info(TAG, "Password change failed");
                procAuthFail(responseCode, errorCode);
            }
        });
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches not consumed by a child view reach the activity here; lifting the finger hides
        // the soft keyboard for the whole window.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            inputMethodManager.hideSoftInputFromWindow(getWindow()
                    .getDecorView().getWindowToken(), 0);


        } else {
            Logger2.error(TAG, "code cc");
        }
        return super.onTouchEvent(event);
    }

    /**
     * After a successful change the current link is dropped: reconnection is disabled, the cached
     * device name and version are blanked, LinkMonitor and the connection service are stopped, and
     * the user is sent back to GateActivity.
     */
    private void procAuthSuccess() {
        PwdChangeNotifier.showResult(mContext, 0);

        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", Boolean.FALSE);

        DeviceConfig.setDeviceName("");
        DeviceConfig.setDeviceVersion("");
        LinkMonitor.getInstance().stop();
        stopService(connectService);
        Intent intent = new Intent(ChangePwdActivity.this, GateActivity.class);
        // If GateActivity is already in the task, CLEAR_TOP with SINGLE_TOP reuses that instance
        // and removes the activities above it, this one included, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("android.intent.action.ANSWER1", 1);
        startActivity(intent);
    }

    private void procAuthFail(int responseCode, int errorCode) {
        // Only response code 196867 hands errorCode to PwdChangeNotifier for a specific message;
        // any other response code gets a generic exception toast.
        if (196867 == responseCode) {
            PwdChangeNotifier.showResult(mContext, errorCode);
        } else {
            Toast.makeText(mContext, R.string.toast_psw_exception, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every callback refuses to start or act, so the text-selection toolbar is never shown;
     * onDestroyActionMode has nothing to undo.
     */
    private static class ChangePwdActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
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
    }
}

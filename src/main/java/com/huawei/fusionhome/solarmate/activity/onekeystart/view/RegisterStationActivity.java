/*
 * Lets the user register a power station for the device identified by the serial number, IP and
 * registration code passed in through the launching Intent, either as a new account (email plus
 * password) or by linking to an existing email. The two choices only toggle which fields and hints
 * are visible, and later steps read that visibility and mode. Pressing register runs
 * checkStatus(), which copies the form into the mEmail/mPassword/mDeviceName fields. It then shows
 * a confirmation dialog whose click calls postData(), and postData() sends those fields over
 * HTTPS. A response code of "200" swaps the form for a success layout, and other known codes show
 * a matching toast.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivityNew;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.HttpsUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStationActivity extends Activity implements View.OnClickListener {
    private final String TAG = "RegisterStationActivity";

    private ImageView iv_new_user, iv_old_user;

    private TextView tv_new_user_hint, tv_old_user_hint;

    private EditText et_email, et_password, et_password_confirm, et_device_name;

    /**
     * Device address used as the host in postData(); it stays null if the Intent lacks the "ip"
     * extra, and register() then refuses to post.
     */
    String mNetIp;

    String mRegistrationCode;

    String mSn;

    /**
     * Filled by checkStatus() from the trimmed form text; postData() reads them, so they are only
     * current after a passing checkStatus().
     */
    private String mEmail, mPassword, mPasswordConfirm, mDeviceName;

    private enum UserType {
        NEW_USER, OLD_USER
    }

    /**
     * Starts as OLD_USER, and initView() calls updateUserView() right away, so the password fields
     * begin hidden.
     */
    private UserType mUser = UserType.OLD_USER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_station);

        initView();

        // getStringExtra returns null for a missing key, so any of these three may stay null; the
        // null check happens later, in register().
        try {
            mNetIp = getIntent().getStringExtra("ip");
            mRegistrationCode = getIntent().getStringExtra("registration_code");
            mSn = getIntent().getStringExtra("sn");
        } catch (Exception e) {
            Logger2.error(TAG, "getIntentException-onCreat", e);
        }
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.tv_head_right) {
            backToOperatingTable();
        } else if (viewId == R.id.register_button) {
            register();
        } else if (viewId == R.id.old_user) {
            // Changing mode only changes visibility; checkStatus() and postData() read the new
            // mode on the next register.
            mUser = UserType.OLD_USER;
            updateUserView();
        } else if (viewId == R.id.new_user) {
            mUser = UserType.NEW_USER;
            updateUserView();
        }
    }

    /**
     * Visibility here drives validation: checkStatus() checks the password fields only while they
     * are VISIBLE, i.e. in NEW_USER mode.
     */
    private void updateUserView() {
        if (mUser == UserType.OLD_USER) {
            et_password.setVisibility(View.GONE);
            et_password_confirm.setVisibility(View.GONE);
            iv_old_user.setVisibility(View.VISIBLE);
            tv_old_user_hint.setVisibility(View.VISIBLE);
            iv_new_user.setVisibility(View.GONE);
            tv_new_user_hint.setVisibility(View.GONE);
        } else {
            et_password.setVisibility(View.VISIBLE);
            et_password_confirm.setVisibility(View.VISIBLE);
            iv_old_user.setVisibility(View.GONE);
            tv_old_user_hint.setVisibility(View.GONE);
            iv_new_user.setVisibility(View.VISIBLE);
            tv_new_user_hint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the form fields, routes the two mode rows, the header "leave" text and the register
     * button to onClick(), and hides the header back arrow.
     */
    private void initView() {
        iv_new_user = findViewById(R.id.new_user_check);
        iv_old_user = findViewById(R.id.old_user_check);
        tv_new_user_hint = findViewById(R.id.new_user_hint);
        tv_old_user_hint = findViewById(R.id.old_user_hint);
        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_password);
        et_password_confirm = findViewById(R.id.et_password_confirm);
        et_device_name = findViewById(R.id.et_device_name);
        RelativeLayout new_user_btn = findViewById(R.id.new_user);
        new_user_btn.setOnClickListener(this);
        RelativeLayout old_user_btn = findViewById(R.id.old_user);
        old_user_btn.setOnClickListener(this);
        TextView mTitleTitle = findViewById(R.id.tv_head_mid);
        mTitleTitle.setText(R.string.fh_register_power_station);
        ImageView mTitleBase = findViewById(R.id.im_back_left);
        mTitleBase.setVisibility(View.GONE);
        TextView mHeadRight = findViewById(R.id.tv_head_right);
        mHeadRight.setText(R.string.fh_leave);
        mHeadRight.setOnClickListener(this);
        mHeadRight.setTextColor(Color.parseColor("#333333"));

        Button registerButton = findViewById(R.id.register_button);
        registerButton.setOnClickListener(this);
        updateUserView();
    }

    /**
     * Sends the fields saved by checkStatus() to port 27200 on the given IP. NEW_USER posts to
     * registerUser with an extra "pwd" entry, while OLD_USER posts to registerInverter without it.
     * Both send sn, registrationCode, deviceName and email.
     */
    private void postData(final String smartloggerSn, final String ip, final String code) {
        Map<String, String> param = new HashMap<>();
        param.put("sn", smartloggerSn);
        String url;
        if (mUser == UserType.NEW_USER) {
            url = "https://" + ip + ":27200/openApi/registerUser";
            param.put("pwd", mPassword);
        } else {
            url = "https://" + ip + ":27200/openApi/registerInverter";
        }
        Logger2.info(TAG, "device name：" + mDeviceName);
        param.put("registrationCode", code);
        param.put("deviceName", mDeviceName);
        param.put("email", mEmail);
        HttpsUtils.getInstance().postRequest(this, url, param, new HttpsUtils.HttpCallback() {
            @Override
            public void onSuccess(String body) {
                Logger2.error(TAG, body);
                try {
                    JSONObject jsonObject = new JSONObject(body);

                    // The response's "errorMsg" string is matched against the code strings below;
                    // a body without that key throws JSONException and is only logged.
                    String errorCode = jsonObject.getString("errorMsg");
                    switch (errorCode) {
                        case "307":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.openapi_interface_error), Toast.LENGTH_SHORT).show();
                            break;
                        // Only this code changes the screen; every other handled code leaves the
                        // form in place so the user can edit and retry.
                        case "200":
                            registerSuccess();
                            break;
                        case "400":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.error_sn_registercode), Toast.LENGTH_SHORT).show();
                            break;
                        case "401":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.device_suced), Toast.LENGTH_SHORT).show();
                            break;
                        case "402":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.sn_registercode_not_match), Toast.LENGTH_SHORT).show();
                            break;
                        case "403":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.device_used_other_user), Toast.LENGTH_SHORT).show();
                            break;
                        case "404":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.device_not_access_manager_system), Toast.LENGTH_SHORT).show();
                            break;
                        case "405":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                            break;
                        case "406":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.email_registered), Toast.LENGTH_SHORT).show();
                            break;
                        case "407":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.pwd_format), Toast.LENGTH_SHORT).show();
                            break;
                        case "408":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.device_desc_error), Toast.LENGTH_SHORT).show();
                            break;
                        case "409":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.ip_locked), Toast.LENGTH_SHORT).show();
                            break;
                        case "410":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.email_not_register), Toast.LENGTH_SHORT).show();
                            break;
                        case "411":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.user_not_permission), Toast.LENGTH_SHORT).show();
                            break;
                        case "412":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.invalid_company_name), Toast.LENGTH_SHORT).show();
                            break;
                        case "413":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.company_name_exist), Toast.LENGTH_SHORT).show();
                            break;
                        case "414":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.device_binded_power_station), Toast.LENGTH_SHORT).show();
                            break;
                        case "415":
                            Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.invalid_device_name), Toast.LENGTH_SHORT).show();
                            break;
                        // Unlisted codes are ignored with no message to the user.
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Logger2.warn(TAG, "RegisterStationActivity exception " + e.getMessage(), e);
                }
            }

            @Override
            public void onError(String errorMsg) {
                Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.check_net_status), Toast.LENGTH_SHORT).show();
                Logger2.info(TAG, "Connection failed message：" + " " + smartloggerSn + "," + code + "," + errorMsg);
            }
        });
    }


    /**
     * 注册成功
     */
    private void registerSuccess() {
        // Saves the email that was just registered under the "email" preference key; the form
        // layout is then hidden and the success layout shown in its place.
        PreferencesUtils.getInstance().putString2("email", mEmail);
        View mContentLayout = findViewById(R.id.content_layout);
        mContentLayout.setVisibility(View.GONE);

        View successLayout = findViewById(R.id.success_layout);
        successLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 返回一键启动的运维界面
     */
    private void backToOperatingTable() {
        // Resets the channel index to -1 and pops the activities tracked by ActivityManager
        // before returning.
        DeviceConfig.setChannelIndex(-1);
        ActivityManager.getActivityManager().popAllActivity();
        Intent intent = new Intent(RegisterStationActivity.this, OperatingTableActivityNew.class);
        //由activty启动activty的FLAG
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);/*一进一出的动画*/
        finish();
    }

    /**
     * 效验邮箱格式是否规范
     *
     * @param email Email
     * @return 是否为邮箱
     */
    private boolean isEmail(String email) {
        // Null or empty input fails before the regex, so an empty field gets the invalid-email
        // toast.
        if (email == null || "".equals(email)) {
            return false;
        }
        String check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);
        return matcher.matches();
    }


    /**
     * Checks run in a fixed order and stop at the first failure with one toast: email, password
     * length (under 8 fails), password match, then non-empty device name.
     */
    private boolean checkStatus() {
        mEmail = et_email.getText().toString().trim();
        mPassword = et_password.getText().toString().trim();
        mPasswordConfirm = et_password_confirm.getText().toString().trim();
        mDeviceName = et_device_name.getText().toString().trim();
        if (!isEmail(mEmail)) {
            Toast.makeText(this, getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Trimmed length is used, so "abc1234 " (7 characters after trimming) is rejected; in
        // OLD_USER mode the field is GONE and this check is skipped.
        if (et_password.getVisibility() == View.VISIBLE && mPassword.length() < 8) {
            Toast.makeText(this, getResources().getString(R.string.pwd_length_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (et_password_confirm.getVisibility() == View.VISIBLE && !mPassword.equals(mPasswordConfirm)) {
            Toast.makeText(this, getResources().getString(R.string.pwd_inconsistent), Toast.LENGTH_SHORT).show();
            return false;
        }
        // TextUtils.isEmpty treats an empty trimmed name as missing, so a name made only of spaces
        // is rejected too.
        if (TextUtils.isEmpty(mDeviceName)) {
            Toast.makeText(this, getResources().getString(R.string.fh_device_name_null), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Validation happens before the dialog, so the confirmation only appears for a valid form;
     * posting then waits for the dialog's button click.
     */
    private void register() {
        if (!checkStatus()) {
            return;
        }

        DialogUtil.showErrorMsgWithClickFlag(this, getResources().getString(R.string.check_phone_net), false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three Intent values must be present; if any is null nothing is sent and the
                // network-check toast is shown instead.
                if (mSn != null && mNetIp != null && mRegistrationCode != null) {
                    postData(mSn, mNetIp, mRegistrationCode);
                } else {
                    Toast.makeText(RegisterStationActivity.this, getResources().getString(R.string.check_net_status), Toast.LENGTH_SHORT).show();
                    Logger2.info(TAG, "sn,ip,Registration code, one is empty");
                }
            }
        });
    }
}

/*
 * A setup screen that collects an email and device description, plus a password and company name
 * for a new account, then registers the device with a management system over HTTPS at an IP passed
 * in the Intent. onCreate wires the views and reads the serial number, registration code and IP
 * from the Intent. It also prefills the email saved after an earlier success. The register button
 * and the bottom "next" entry both validate with checkStatus, show a network-check dialog, and
 * call register; a successful register leads to queryMSInfo and then to
 * ManagementSysRegisterActivity. The two mode buttons share a selected state that checkStatus and
 * the dialog listener read to decide which fields and endpoint apply.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.OneKeyStartOKActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.HttpsUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.QuitDialogHelper;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与NetEco交互的注册界面
 */
public class NetEcoRegisterSettingActivity extends Activity implements View.OnClickListener
{
    ///日志
    public static final String TAG = NetEcoRegisterSettingActivity.class.getName();
    // 上下文
    private Context mContext;

    //注册设备
    private String mRegisterCode;
    //设备序列号
    private String mSn;

    //网管界面的IP地址
    private String mNetIp;

    //电站的版本 (判断网管界面显示的)
    private String version;
    //APP的下载地址
    private String downLoadUrl;

    //头布局\底部布局
    private TextView mTvHeadLeft;
    private TextView mTvHeadMid;
    private TextView mTvHeadRight;
    /**
     * In the bottom row, left skips registration, middle goes back, and right runs the same
     * register flow as the register button.
     */
    private TextView mTvBottomLeft;
    private TextView mTvBottomMid;
    private TextView mTvBottomRight;
    //跳转到网络设置界面
    private TextView mTvSettinfNet;
    //已注册用户
    private Button mCbRegisteredUser;
    //新用户
    private Button mCbNotRegisterUser;
    //邮箱
    private EditText mEtMail;
    //密码
    private EditText mEtPwd;
    //确认密码
    private EditText mEtConfirmPwd;
    //电站描述
    private EditText mEtDeviceDesc;
    //公司名称
    private EditText mEtCompanyName;
    //注册按钮
    private Button mBtnRegister;
    //界面底端提示信息
    private TextView mTvTip0;
    /**
     * Tip 0 is always shown and its text changes with the mode; tip 1 is visible only in new-user
     * mode.
     */
    private TextView mTvTip1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 设置为没有标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置布局界面
        setContentView(R.layout.activity_neteco_register_setting);

        // 将activity保存到ActivityManager类中
        ActivityManager.getActivityManager().pushActivity(this);
        mContext = this;
        // Order matters: initView must run first, because initData writes the saved email into
        // mEtMail and initEvent attaches listeners to views found there; either one run earlier
        // would use null fields.
        initView();
        initData();
        initEvent();
    }

    /**
     * 查找控件,显示文字设置
     */
    private void  initView(){
        mTvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        mTvHeadLeft.setText(R.string.back);
        mTvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        mTvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        mTvHeadMid.setText(R.string.one_key_open);
        mTvHeadRight.setVisibility(View.GONE);
        // The step number and description views are kept as locals because they are set once here
        // and nothing else touches them.
        TextView mStepNum = (TextView)findViewById(R.id.tv_step_number_one_key_start);
        mStepNum.setText(R.string.next_step_num_six);
        TextView mTvStepDesc = (TextView)findViewById(R.id.tv_step_desc_one_key_start);
        mTvStepDesc.setText(R.string.setting_neteco_register);

        mTvSettinfNet = (TextView)findViewById(R.id.tv_setting_net);

        mCbRegisteredUser = (Button)findViewById(R.id.cb_registered_user);
        mCbNotRegisterUser = (Button) findViewById(R.id.cb_not_register_user);

        mEtMail = (EditText) findViewById(R.id.et_mail);
        mEtPwd = (EditText)findViewById(R.id.et_pwd);
        mEtConfirmPwd = (EditText)findViewById(R.id.et_confirm_pwd);
        mEtDeviceDesc = (EditText)findViewById(R.id.et_device_desc);
        mEtCompanyName = (EditText)findViewById(R.id.et_company_name);

        mBtnRegister = (Button)findViewById(R.id.btn_register);
        mTvTip0 = (TextView)findViewById(R.id.tv_tip0);
        mTvTip1 = (TextView)findViewById(R.id.tv_tip1);

        mTvBottomLeft = (TextView)findViewById(R.id.tv_bottm_left);
        mTvBottomMid = (TextView)findViewById(R.id.tv_bottom_mid);
        mTvBottomRight = (TextView)findViewById(R.id.tv_bottom_right);
        mTvBottomLeft.setText(R.string.ignore);
        mTvBottomMid.setText(R.string.last_step);
        mTvBottomRight.setText(R.string.next_step);

        // The screen starts in existing-account mode, with tip 1 hidden and tip 0 showing the
        // registered-user hint, which is the same state the cb_registered_user branch of onClick
        // sets.
        mCbRegisteredUser .setSelected(true);
        mCbNotRegisterUser.setSelected(false);
        mTvTip1.setVisibility(View.INVISIBLE);
        mTvTip0.setText(getResources().getString(R.string.registered_user_tip));
    }

    /**
     * 设置页面点击事件
     */
    private void initEvent(){
        // Every clickable view is routed to the single onClick below, which switches on the view
        // id.
        mTvHeadLeft.setOnClickListener(this);
        mTvSettinfNet.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mCbRegisteredUser.setOnClickListener(this);
        mCbNotRegisterUser.setOnClickListener(this);

        mTvBottomLeft.setOnClickListener(this);
        mTvBottomMid.setOnClickListener(this);
        mTvBottomRight.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData(){
        // queryMSInfo saves the email after a successful lookup, so a returning user sees the last
        // email used. The Intent extras give the serial number, registration code and management
        // system IP used to build request URLs. If the IP extra is absent, mNetIp stays null and
        // register and queryMSInfo stop with an IP error toast.
        String email = PreferencesUtils.getInstance().getString("email");
        mRegisterCode = getIntent().getStringExtra("registerInfo");
        mSn = getIntent().getStringExtra("sn");
        mNetIp = getIntent().getStringExtra("ip");
        // The saved value overwrites the field only when it is non-empty.
        if (!TextUtils.isEmpty(email)){
            mEtMail.setText(email);
        }
    }

    @Override
    public void onClick(View v) {
        // The head-left entry asks before quitting through the dialog helper, while the
        // bottom-middle entry simply finishes this activity.
        switch (v.getId()){
            case R.id.tv_head_left://退回上一步
                QuitDialogHelper.showQuitDialog(this);
                break;
            case R.id.tv_setting_net:
                //跳转到net设置界面
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.cb_registered_user:
                //已注册用户
                if (!mCbRegisteredUser.isSelected()){
                    mCbRegisteredUser.setSelected(true);
                    mCbNotRegisterUser.setSelected(false);
                    mTvTip1.setVisibility(View.INVISIBLE);
                    mTvTip0.setText(getResources().getString(R.string.registered_user_tip));
                    mEtPwd.setVisibility(View.GONE);
                    mEtConfirmPwd.setVisibility(View.GONE);
                    mEtCompanyName.setVisibility(View.GONE);
                }
                break;
            case R.id.cb_not_register_user:
                //注册帐户
                if (!mCbNotRegisterUser.isSelected()){
                    mCbNotRegisterUser.setSelected(true);
                    mCbRegisteredUser.setSelected(false);
                    mTvTip1.setVisibility(View.VISIBLE);
                    mTvTip0.setText(getResources().getString(R.string.new_register_user_tip0));
                    mTvTip1.setText(getResources().getString(R.string.new_register_user_tip1));
                    mEtPwd.setVisibility(View.VISIBLE);
                    mEtConfirmPwd.setVisibility(View.VISIBLE);
                    // version is set only by a successful queryMSInfo, so before that it is null
                    // and the company field is shown. Afterwards the field is hidden only when the
                    // returned version is non-empty and does not contain "PVMS". checkStatus
                    // requires a company name only while this field is visible.
                    if (!TextUtils.isEmpty(version) && !version.contains("PVMS")){
                        mEtCompanyName.setVisibility(View.GONE);
                    }else{
                        mEtCompanyName.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.btn_register:
                // Validation runs before the dialog, and on failure checkStatus has already shown
                // a toast. The listener given to the dialog picks register(true) when the new-user
                // button is selected, else register(false).
                if (checkStatus()) {
                    DialogUtil.showErrorMsgWithClickFlag(this, getResources().getString(R.string.check_phone_net), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCbNotRegisterUser.isSelected()) {
                                register(true);
                            } else {
                                register(false);
                            }
                        }
                    });
                }
                break;
            case R.id.tv_bottm_left://忽略
               // This skips registration entirely and opens the final screen without calling
               // register.
               startActivity(new Intent(this,OneKeyStartOKActivity.class));
                break;
            case R.id.tv_bottom_right://下一步
                // This is the same flow as btn_register: the "next" entry does not advance on its
                // own; it only starts registration.
                if (checkStatus()) {
                    DialogUtil.showErrorMsgWithClickFlag(this, getResources().getString(R.string.check_phone_net), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCbNotRegisterUser.isSelected()) {
                                register(true);
                            } else {
                                register(false);
                            }
                        }
                    });
                }

                break;
            case R.id.tv_bottom_mid://退回上一步
                finish();
                break;
            default:
                break;
        }

    }
    /**
     * 注册设备
     * @param status 有账户不需要注册 true 代表新账户 false 代表有账户传统注册
     */
    private void register(boolean status) {
        //首先如果从NetEco获得的IP地址有问题,直接提醒
        if(TextUtils.isEmpty(mNetIp) || !mNetIp.contains(".")){
            // The guard rejects null, empty, or any value without a dot before a request is built,
            // because the value is placed directly into the URL.
            Toast.makeText(this,getResources().getString(R.string.ip_get_error),Toast.LENGTH_SHORT).show();
            return;
        }
        //新建HASHMAP
        HashMap<String,String> parms = new HashMap<String,String>();
        //添加注册到网管需要的参数
        parms.put("sn",mSn);
        //注册识别码
        parms.put("registrationCode",mRegisterCode);
        //添加邮箱
        parms.put("email",mEtMail.getText().toString().trim());
        //添加设备描述
        parms.put("deviceName",mEtDeviceDesc.getText().toString().trim());
        // Both modes send sn, registrationCode, email and deviceName. Only the new-account mode
        // adds pwd and company and targets registerUser; the existing-account mode targets
        // registerInverter. Both use port 27200 on mNetIp. Typed values are trimmed before
        // sending.
        String api;
        //需要注册PVMS账户
        if (status){
            //添加密码
            parms.put("pwd",mEtPwd.getText().toString().trim());
            //添加公司名称
            parms.put("company",mEtCompanyName.getText().toString().trim());
            //添加通道地址
            api = "https://"+mNetIp+":27200/openApi/registerUser";
        }else{
            //添加通道地址
            api = "https://"+mNetIp+":27200/openApi/registerInverter";
        }
        //发起请求
        HttpsUtils.getInstance().postRequest(this, api, parms, new HttpsUtils.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The raw response body is written to the log at error level before parsing.
                Logger2.error(TAG,result);
                JSONObject jsObj = null;
                try {
                    jsObj = new JSONObject(result);
                    // getString throws JSONException when errorMsg is missing. The catch below
                    // then prints the trace and shows a general error message.
                    String re = jsObj.getString("errorMsg");
                    // Dispatch happens in two stages: the errorMsg text is first mapped to an
                    // index, then the index picks the toast. "200" maps to 0, "307" to 1, and
                    // "400" through "415" to 2 through 17 in order; for example "403" gives 5,
                    // which shows device_used_other_user. Any other code leaves index at -1, which
                    // matches no case and shows nothing. Adding a code therefore needs both a
                    // mapping here and a case below.
                    int index = -1;
                    switch (re) {
                        case "200":
                            index = 0;
                            break;
                        case "307":
                            index = 1;
                            break;
                        case "400":
                            index = 2;
                            break;
                        case "401":
                            index = 3;
                            break;
                        case "402":
                            index = 4;
                            break;
                        case "403":
                            index = 5;
                            break;
                        case "404":
                            index = 6;
                            break;
                        case "405":
                            index = 7;
                            break;
                        case "406":
                            index = 8;
                            break;
                        case "407":
                            index = 9;
                            break;
                        case "408":
                            index = 10;
                            break;
                        case "409":
                            index = 11;
                            break;
                        case "410":
                            index = 12;
                            break;
                        case "411":
                            index = 13;
                            break;
                        case "412":
                            index = 14;
                            break;
                        case "413":
                            index = 15;
                            break;
                        case "414":
                            index = 16;
                            break;
                        case "415":
                            index = 17;
                            break;

                        default:
                            break;
                    }
                    switch (index) {
                        case 0:
                            // status is register's captured parameter, so the success text
                            // reflects which endpoint was called. Only this case continues to
                            // queryMSInfo; every error code ends the flow with a toast.
                            if (status) {
                                Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.account_add_suc), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.device_add_suc), Toast.LENGTH_SHORT).show();
                            }
                            queryMSInfo();
                            break;
                        case 1:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.openapi_interface_error), Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.error_sn_registercode), Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.device_suced), Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.sn_registercode_not_match), Toast.LENGTH_SHORT).show();
                            break;
                        case 5:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.device_used_other_user), Toast.LENGTH_SHORT).show();
                            break;
                        case 6:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.device_not_access_manager_system), Toast.LENGTH_SHORT).show();
                            break;
                        case 7:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                            break;
                        case 8:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.email_registered), Toast.LENGTH_SHORT).show();
                            break;
                        case 9:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.pwd_format), Toast.LENGTH_SHORT).show();
                            break;
                        case 10:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.device_desc_error), Toast.LENGTH_SHORT).show();
                            break;
                        case 11:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.ip_locked), Toast.LENGTH_SHORT).show();
                            break;
                        case 12:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.email_not_register), Toast.LENGTH_SHORT).show();
                            break;
                        case 13:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.user_not_permission), Toast.LENGTH_SHORT).show();
                            break;
                        case 14:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.invalid_company_name), Toast.LENGTH_SHORT).show();
                            break;
                        case 15:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.company_name_exist), Toast.LENGTH_SHORT).show();
                            break;
                        case 16:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.device_binded_power_station), Toast.LENGTH_SHORT).show();
                            break;
                        case 17:
                            Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.invalid_device_name), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON, or that lacks errorMsg, lands here and gets the
                    // same interface-error toast as code "307".
                    Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.openapi_interface_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String result) {
                // On a transport failure, the serial, registration code, IP and message are logged
                // and the user is asked to check the network; no retry is made.
                Logger2.error(TAG,mSn+","+mRegisterCode+","+mNetIp+","+result);
                Toast.makeText(NetEcoRegisterSettingActivity.this,getResources().getString(R.string.check_net_status), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * 获得网管的管理界面的版本信息
     */
    private void queryMSInfo(){
        //如果从NetEco获得的IP地址有问题,直接提醒
        if(TextUtils.isEmpty(mNetIp) || !mNetIp.contains(".")){
            // This is the same guard as in register. queryMSInfo is only called from register's
            // success path, where the IP has already passed it.
            Toast.makeText(this,getResources().getString(R.string.ip_get_error),Toast.LENGTH_SHORT).show();
            return;
        }
        //新建HASHMAP
        HashMap<String,String> parms = new HashMap<String,String>();
        //添加查询网管的参数
        parms.put("sn",mSn);
        //注册识别码
        parms.put("registrationCode",mRegisterCode);
        //拼接通道地址
        String api = "https://"+mNetIp+":27200/openApi/queryMSInformation";
        //发起请求
        HttpsUtils.getInstance().postRequest(this, api, parms, new HttpsUtils.HttpCallback() {

            @Override
            public void onSuccess(String result) {

                JSONObject jsObj = null;
                try {
                    jsObj = new JSONObject(result);
                    // Only "200" and "404" are handled; any other errorMsg passes with no toast
                    // and no navigation.
                    String errMsg = jsObj.getString("errorMsg");
                    if (TextUtils.equals(errMsg,"200")){
                        // A missing version or android key throws JSONException and reaches the
                        // catch, so nothing is saved and no navigation happens. The email is saved
                        // only after both values are read.
                        version = jsObj.getString("version");
                        downLoadUrl = jsObj.getString("android");
                        //保存用户设置的邮箱
                        PreferencesUtils.getInstance().putString2("email",mEtMail.getText().toString().trim());
                        //跳转到管理系统注册界面
                        Intent intent = new Intent(NetEcoRegisterSettingActivity.this, ManagementSysRegisterActivity.class);
                        // The next screen receives this response's version and download URL plus
                        // the trimmed email. The version field also keeps the value, so a later
                        // switch to new-user mode uses it to decide whether the company field
                        // shows.
                        intent.putExtra("version",version);
                        intent.putExtra("email",mEtMail.getText().toString().trim());
                        intent.putExtra("downLoadUrl",downLoadUrl);
                        startActivity(intent);
                    }else if(TextUtils.equals(errMsg,"404")){
                        Toast.makeText(NetEcoRegisterSettingActivity.this,getResources().getString(R.string.check_error),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(NetEcoRegisterSettingActivity.this, getResources().getString(R.string.openapi_interface_error), Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void onError(String result) {
                // Unlike register's onError, a failure here is only logged and shows the user
                // nothing.
                Logger2.error(TAG,mSn+","+mRegisterCode+","+mNetIp+","+result);
            }
        });
    }
    // 检查输入是否有效
    private boolean checkStatus() {

        // Which branch runs depends on the selection flags set in initView and onClick; if neither
        // button were selected, the method would return true with no checks.
        if (mCbNotRegisterUser.isSelected()) {// 新用户选中
            if (TextUtils.isEmpty(mEtMail.getText().toString().trim())
                    || TextUtils.isEmpty(mEtPwd.getText().toString().trim())
                    || TextUtils.isEmpty(mEtConfirmPwd.getText().toString().trim())
                    || TextUtils.isEmpty(mEtDeviceDesc.getText().toString().trim())) {
                Toast.makeText(this,
                        getResources().getString(R.string.information_not_compele),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // The company name is required only while its field is visible, which onClick decides
            // from version.
            if (mEtCompanyName.getVisibility() == View.VISIBLE){
                String companyName = mEtCompanyName.getText().toString();
                if (TextUtils.isEmpty(companyName)){
                    Toast.makeText(this, getResources().getString(R.string.information_not_compele), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            if (isEmail(mEtMail.getText().toString().trim())) {
                Toast.makeText(this,
                        getResources().getString(R.string.email_error),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // The length check uses the untrimmed text with a minimum of 8 characters, so
            // "abc1234" (7) fails and "abc12345" passes, and spaces count toward the length.
            if (mEtPwd.getText().toString().length() < 8) {
                Toast.makeText(this,
                        getResources().getString(R.string.pwd_length_error),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // The two fields are compared untrimmed, so a trailing space in only one of them makes
            // them differ.
            if (!TextUtils.equals(mEtPwd.getText().toString(), mEtConfirmPwd.getText().toString())) {
                Toast.makeText(this,
                        getResources().getString(R.string.pwd_inconsistent),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (mCbRegisteredUser.isSelected()) {// 传统用户选中
            // Existing-account mode needs only the email and description, which matches the typed
            // values register(false) sends alongside the Intent values.
            if (TextUtils.isEmpty(mEtMail.getText().toString().trim())
                    || TextUtils.isEmpty(mEtDeviceDesc.getText().toString().trim())) {
                Toast.makeText(this,
                        getResources().getString(R.string.information_not_compele),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
    /*
     * 判断邮箱格式
     */
    private boolean isEmail(String strEmail) {
        // Null or empty input returns false without compiling the pattern; otherwise the result is
        // whether the whole string matches.
        if (strEmail != null && !"".equals(strEmail)) {
            Pattern pattern = Pattern.compile("^[a-z0-9A-Z]([-|\\\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\\\.)+[a-zA-Z]{2,}$");
            Matcher matcher = pattern.matcher(strEmail);
            return  matcher.matches();
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // HttpsUtils is asked to dismiss its loading display when the screen is destroyed, since a
        // request may still be pending.
        HttpsUtils.getInstance().dismissLoading();
    }
}

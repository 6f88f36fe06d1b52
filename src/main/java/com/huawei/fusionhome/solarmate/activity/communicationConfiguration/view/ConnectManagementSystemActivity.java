/*
 * Shows and edits the settings a device uses to reach a remote management system: domain, port,
 * SSL switch and, for one domain, a protocol type, next to the serial number, registration code
 * and connection state. onCreate builds the views, then readData asks
 * ConnectManagementSystemPresenterImpl for the stored values, and updateManaementSystemInfoLayout
 * fills the form from the returned entity. The connect button validates the input and hands
 * domain, port and SSL tag to the presenter. handWriteData and connectManagementSystemStatus
 * report the write and the connection outcome, after which the values are read again. The SSL
 * state lives in the switch ImageView's tag as SSL_NO or SSL_OK, and several helpers rewrite port,
 * protocol text and that tag whenever the domain changes, so their call order decides what the
 * user finally sees.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.ConnectManagementSystemEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.ConnectManagementSystemPresenterImpl;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.utils.DomainNameUtils;
import com.huawei.fusionhome.solarmate.activity.config.ManagerSSLFileActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.RecommendDomainIPDialog;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ViewHeightAnimator;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 连接管理系统界面
 */

public class ConnectManagementSystemActivity extends MateBaseActivity implements OnClickListener, ConnectManagementSystemInterface {
    /**
     * Tag used for every Logger2 call in this class.
     */
    private static final String TAG = "ConnectManagementSystemActivity";

    /**
     * Values stored as the tag of mIvSwitchSSLBt; clickConnect casts that tag to Integer and
     * passes it to the presenter as the encryption flag.
     */
    public static final int SSL_NO = 0;
    public static final int SSL_OK = 1;

    //默认值-1
    private int mHiddenViewMeasuredHeight = -1;
    /**
     * Collapsible detail panel; its natural height is captured once by the global layout listener
     * in initListener and reused as the open target by animateOpen.
     */
    private LinearLayout mLayoutInfoContainer;
    private ImageView mIvPull, mIvSwitchSSLBt, mDomainPullDownBt;
    private RelativeLayout mLayoutConnectFail;
    private RelativeLayout mLayoutConnectSuccess;
    private RelativeLayout mLayoutRemoteProtocol;
    private RelativeLayout mLayoutConnectDefault;
    private RelativeLayout mLayoutCertificateManagement;
    private TextView mTvSN;
    private TextView mTvPull;
    private TextView mTvRegistCode;
    private TextView mTvDomainName;
    private TextView mTvRemoteProtocol;
    private ScrollView mScrollView;

    private EditText mEtPort;

    //初始化ProtocolType的值为0
    private int mProtocolType = 0;
    /**
     * Filled in initData; positions matter, because ifDomainNameIsBr and judgeShowEncryptContain
     * compare against index 5 by position, and other comments here name domains by index.
     */
    private String[] mStrArrayDomain;
    /**
     * Index 0 holds the name for protocol type 1 and index 1 the name for type 2, so
     * updateProtocolTypeLayout subtracts one from the read type.
     */
    private ArrayList<String> mProtocolStrs;
    private Context mContext;
    /**
     * True only until the first global layout pass has stored the panel height.
     */
    private boolean mFiristIn = true;
    /**
     * Label-plus-name string built by setCountryEleCode; it stays null until a read returns a grid
     * code the database knows, and is passed to DeviceConfig.getDomainName and to the domain
     * chooser.
     */
    private String mGridcode;

    private InputMethodManager inputMethodManager;
    private ConnectManagementSystemPresenterImpl mConnectManagementSystemPresenterImpl;

    /**
     * Progress dialog shown while the device connects, separate from mProgressDialog, which covers
     * reads and writes.
     */
    private DialogUtil.ProgressDialogHelper mConnectDialog;
    /**
     * Set when a connection result arrives and cleared when the user dismisses the result dialog;
     * while true, updateDomainNameLayout skips the move-tip dialog so the follow-up read does not
     * stack it over the result.
     */
    private boolean isConnectManagementSystemResult = false;
    /**
     * Holds the move-tip dialog so its own button listener can dismiss it.
     */
    private AlertDialogBuilder dialog;
    /**
     * Row looked up by setCountryEleCode; null when the id matches no row.
     */
    private StationInfo mPowerGridCode;
    //添加变量判断dialog是否被弹窗。
    private boolean mChooseDialogShow = false;
    //上次点击连接的时间，用于忽略快速重复点击
    private long mItemClickTime;
    /**
     * Rebuilt on each showChooseDialog call; mChooseDialogShow keeps a second one from opening
     * while it is visible.
     */
    private RecommendDomainIPDialog myIpChooseDialog;
    /**
     * Loading dialog created lazily by showDialog and reused for every later read.
     */
    private Dialog mProgressDialog;

    /**
     * Wires views before listeners and runs initData before readData, so the domain array and
     * protocol list exist before the read result can arrive and be mapped onto them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info(TAG, "ConnectManagementSystemActivity onCreate");
        //删除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_management_sys_config);
        //绑定界面
        mContext = this;
        mConnectManagementSystemPresenterImpl = new ConnectManagementSystemPresenterImpl(this, this);

        initHeadView();
        initView();
        initListener();
        initData();
        //当界面跳转后滚动条默认在下方，直接将其滚到界面顶部
        mScrollView.smoothScrollTo(0, 0);
        // Starts the first read only after views, listeners and lists are ready; its result fills
        // the form.
        readData();
    }

    /**
     * 初始化标题栏
     */
    private void initHeadView() {
        // The left header text closes the screen and the right one starts a connection; both go
        // through onClick.
        TextView back = (TextView) findViewById(R.id.tv_head_left);
        back.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.tv_head_mid);
        title.setText(R.string.manage_sys_config);
        title.setMaxLines(2);
        // Left-aligns the title only if it already reports more than one line at this point.
        if (title.getLineCount() > 1) {
            title.setGravity(Gravity.LEFT);
        }

        // Connect action, throttled to one accepted tap per 800 ms in onClick.
        TextView connect = (TextView) findViewById(R.id.tv_head_right);
        connect.setText(R.string.connect_noing);
        connect.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * 初始化界面
     */
    private void initView() {
        //加密开关按钮
        mIvSwitchSSLBt = (ImageView) findViewById(R.id.entry_img);
        mDomainPullDownBt = (ImageView) findViewById(R.id.moreipchoose_img);
        //设备序列号
        mTvSN = (TextView) findViewById(R.id.tv_sn);
        //注册码
        mTvRegistCode = (TextView) findViewById(R.id.tv_code);
        //域名
        mTvDomainName = (TextView) findViewById(R.id.et_ip);
        //服务器联网失败界面
        mLayoutConnectFail = (RelativeLayout) findViewById(R.id.connectfailed);
        //服务器联网成功界面
        mLayoutConnectSuccess = (RelativeLayout) findViewById(R.id.connectsucess);
        //没有链接服务器或则已经断开使用默认界面
        mLayoutConnectDefault = (RelativeLayout) findViewById(R.id.connectDefault);
        //端口号
        mEtPort = (EditText) findViewById(R.id.et_management_sys_port);
        mScrollView = (ScrollView) findViewById(R.id.sv_content);
        mLayoutInfoContainer = (LinearLayout) findViewById(R.id.ll_wifi_detail);
        mIvPull = (ImageView) findViewById(R.id.iv_pull_Extra);
        mTvPull = (TextView) findViewById(R.id.tv_pull_Extra);
        //远程链接协议
        mLayoutRemoteProtocol = (RelativeLayout) findViewById(R.id.ll_protocol);
        //协议类型
        mTvRemoteProtocol = (TextView) findViewById(R.id.tv_protocol_list);
        //证书管理
        mLayoutCertificateManagement = (RelativeLayout) findViewById(R.id.file_manager);
        //根据机型显示对应图片
        ((ImageView) findViewById(R.id.iv_conn_default)).setImageResource(ImageUtils.getConnectionDiagramIcon());
        ((ImageView) findViewById(R.id.iv_conn_success)).setImageResource(ImageUtils.getConnectionDiagramIcon());
        ((ImageView) findViewById(R.id.iv_conn_failed)).setImageResource(ImageUtils.getConnectionDiagramIcon());
    }

    /**
     * 初始数据
     */
    private void initData() {
        /**
         * 初始化域名列表
         */
        mStrArrayDomain = new String[]{
                DomainNameUtils.EU_FUSIONSOLAR_HUAWEI_COM,
                DomainNameUtils.AU1_FUSIONSOLAR_HUAWEI_COM,
                DomainNameUtils.CN_FUSIONSOLAR_HUAWEI_COM,
                DomainNameUtils.HUAWEI_DEVICEDATAACQUISITION_COM,
                DomainNameUtils.INT1_FUSIONSOLAR_HUAWEI_COM,
                DomainNameUtils.BR1_FUSIONSOLAR_HUAWEI_COM
        };
         /*
        *protocol type array
        */
        mProtocolStrs = new ArrayList<>();
        mProtocolStrs.add("MODBUS");
        mProtocolStrs.add("Sunspec");

        inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard hidden when the window opens, even though the port field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * 读取管理系统连接信息
     */
    private void readData() {
        // The loading dialog stays up until updateManaementSystemInfoLayout calls closeDialog.
        showDialog();
        mConnectManagementSystemPresenterImpl.readConnectSystemInfo();
    }


    /**
     * 初始化按钮监听
     */
    private void initListener() {
        // All these views share onClick, which dispatches on the view id.
        mIvSwitchSSLBt.setOnClickListener(this);
        mDomainPullDownBt.setOnClickListener(this);
        mTvDomainName.setOnClickListener(this);
        mIvPull.setOnClickListener(this);
        mTvPull.setOnClickListener(this);
        mLayoutCertificateManagement.setOnClickListener(this);
        // Filters the port field as the user types: text that fails the regex loses its first
        // character, a value above 65535 or text that does not parse loses its last one. For
        // example "0123" becomes "123" and "65536" becomes "6553". Each setText here fires the
        // watcher again, so the text is filtered repeatedly until it passes, e.g. "0012" goes to
        // "012" and then "12".
        mEtPort.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {
                    try {
                        int port = Integer.parseInt(str);
                        // Accepts "0" or digits without a leading zero, so "007" is rejected while
                        // "7" and "0" pass.
                        String regex = "(0|[1-9][0-9]*)";
                        boolean isMatch = Pattern.matches(regex, str);
                        Logger2.debug(TAG, "isMatch :" + isMatch);
                        if (!isMatch) {
                            // Drops the first character: for "0123" the leading zero, for a parsed
                            // "-5" the sign.
                            mEtPort.setText(mEtPort.getText().toString().substring(1, mEtPort.getText().toString().length()));
                            mEtPort.setSelection(mEtPort.getText().toString().length());
                        } else {
                            // The regex cannot match a sign, so port is never negative in this
                            // branch; the upper bound is the TCP port limit.
                            if (isMatch && (port < 0 || port > 65535)) {
                                mEtPort.setText(mEtPort.getText().toString().substring(0, mEtPort.getText().toString().length() - 1));
                                mEtPort.setSelection(mEtPort.getText().toString().length());
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Text that Integer.parseInt rejects, such as a digit string beyond int
                        // range, lands here and loses its last character.
                        mEtPort.setText(mEtPort.getText().toString().substring(0, mEtPort.getText().toString().length() - 1));
                        mEtPort.setSelection(mEtPort.getText().toString().length());
                        return;
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Moves the cursor to the end after any trimming done in onTextChanged.
                String str = mEtPort.getText().toString();
                mEtPort.setSelection(str.length());
                if (!TextUtils.isEmpty(str)) {
                    int port = Integer.parseInt(str);
                    String regex = "(0|[1-9][0-9]*)";
                    boolean isMatch = Pattern.matches(regex, str);
                    Logger2.debug(TAG, "isMatch :" + isMatch);
                    // Only warns; the text itself is not changed here.
                    if (isMatch && (port < 0 || 65535 < port)) {
                        Toast.makeText(mContext, getString(R.string.port_range_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

            }
        });

        //初始化信息展开框，默认是关闭的
        mLayoutInfoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mFiristIn) {
                    mHiddenViewMeasuredHeight = mLayoutInfoContainer.getHeight();
                    mFiristIn = false;
                }
                mLayoutInfoContainer.setVisibility(View.GONE);
                mIvPull.setImageResource(R.drawable.extra_expand_all);
                mTvPull.setText(R.string.expand);
                mLayoutInfoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * 显示加载框
     */
    private void showDialog() {
        // Created once and reused, so repeated reads never stack loading dialogs.
        if (mProgressDialog == null) {
            mProgressDialog = DialogUtil.showLoadingDialog(mContext);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * 关闭加载框
     */
    private void closeDialog() {
        // Does nothing when no dialog was created or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    /**
     * 按钮监听
     *
     * @param v - view
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_head_left) {
            finish();

        } else if (i == R.id.tv_head_right) { // 连接服务器
            // Ignores a connect tap within 800 ms of the last accepted one; ignored taps do not
            // move mItemClickTime. For taps at 1000, 1500 and 1900 ms the second is dropped (500 <
            // 800) and the third passes (900 since 1000).
            if (System.currentTimeMillis() - mItemClickTime < 800) {
                Logger2.info(TAG, "click return");
                return;
            }
            mItemClickTime = System.currentTimeMillis();
            clickConnect();
        } else if (i == R.id.entry_img) {  // encrypt switch
            clickEncryptBt();
        } else if (i == R.id.file_manager) {
            // Opens certificate file management, whose row is visible only while the switch tag is
            // SSL_OK.
            Intent intent = new Intent(mContext, ManagerSSLFileActivity.class);
            startActivityForResult(intent, 1);
        } else if (i == R.id.et_ip || i == R.id.moreipchoose_img) {
            // Both the domain text and its arrow open the same chooser.
            showChooseDialog();
        } else if (i == R.id.iv_pull_Extra) {
            //如果相应框是关闭的则执行open操作，否则执行关闭操作
            if (mLayoutInfoContainer.getVisibility() == View.GONE) {
                animateOpen(mLayoutInfoContainer);
            } else {
                animateClose(mLayoutInfoContainer);
            }
        } else if (i == R.id.tv_pull_Extra) {
            //如果相应框是关闭的则执行open操作，否则执行关闭操作
            if (mLayoutInfoContainer.getVisibility() == View.GONE) {
                animateOpen(mLayoutInfoContainer);
            } else {
                animateClose(mLayoutInfoContainer);
            }
        }
    }

    /**
     * 检查输入的内容是否正确
     *
     * @return 结果是否正确：正确false，不正确true
     */
    private boolean checkValue() {
        // Returns true on the first error after showing a toast, so callers stop on true. Checks
        // run in order: empty fields, domain syntax via SolarUtils.isValidDomain, port range, then
        // byte length.
        String domain = mTvDomainName.getText().toString();
        String port = mEtPort.getText().toString();
        if (domain.isEmpty() || port.isEmpty()) {
            Toast.makeText(mContext, getString(R.string.mg_port_not_null), Toast.LENGTH_SHORT).show();
            return true;
        }

        if (!SolarUtils.isValidDomain(domain)) {
            Toast.makeText(mContext, getString(R.string.mg_not_com_zif), Toast.LENGTH_SHORT).show();
            return true;
        }

        // Parses only after the empty check, so "" never reaches parseInt.
        int portNum = Integer.parseInt(port);
        // For example "70000" fails here with the range toast.
        if (portNum < 0 || portNum > 65535) {
            Toast.makeText(mContext, getString(R.string.port_range_error), Toast.LENGTH_SHORT).show();
            return true;
        }

        // The limit is twice the register count (getMaxValue) and is compared with the domain's byte length in the
        // default charset, not its character count. For example, a max length of 32 allows 64
        // bytes.
        int domainLengthMax = RegisterAddress.getInstance().getRemoteServer().getMaxValue() * 2;
        // 判断输入域名字符串
        if (domain.getBytes(Charset.defaultCharset()).length > domainLengthMax) {
            Toast.makeText(ConnectManagementSystemActivity.this, getString(R.string.input_manage_ip_than_x_pre) + domainLengthMax + getString(R.string.input_manage_ip_than_x_after), Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    /**
     * 检查数据并连接服务器
     */
    private void clickConnect() {
        // check value
        if (checkValue()) {
            return;
        }

        // The index 3 domain needs a protocol other than "NA", which updateProtocolTypeLayout
        // shows for protocol type 0.
        String domainName = mTvDomainName.getText().toString();
        //远程链接域名未选择协议时提示用户
        if (domainName.equals(DomainNameUtils.HUAWEI_DEVICEDATAACQUISITION_COM)
                && TextUtils.equals(mTvRemoteProtocol.getText().toString(), "NA")) {
            Toast.makeText(ConnectManagementSystemActivity.this,
                    getResources().getString(R.string.invalide_protocol), Toast.LENGTH_SHORT).show();
            return;
        }
        // This loading dialog is closed by handWriteData.
        showDialog();
        // The port text has already passed checkValue, so it parses to 0..65535.
        int port = Integer.parseInt(mEtPort.getText().toString());

        // Only the index 3 domain also sends mProtocolType; every other domain goes through
        // sendData with domain, port and SSL tag.
        if (domainName.equals(DomainNameUtils.HUAWEI_DEVICEDATAACQUISITION_COM)) {
            mConnectManagementSystemPresenterImpl.sendDeviceDataacQuisitionData(mProtocolType, domainName, port,
                    (Integer) mIvSwitchSSLBt.getTag());
        } else {
            mConnectManagementSystemPresenterImpl.sendData(domainName, port, (Integer) mIvSwitchSSLBt.getTag());
        }

    }

    /**
     * 点击加密按钮
     */
    private void clickEncryptBt() {
        // When ifDomainNameIsBr is true the switch is locked on: every tap re-sets SSL_OK with the
        // no-check image instead of toggling. Otherwise off turns straight to on, while on asks
        // for confirmation first; a null tag does nothing.
        if (ifDomainNameIsBr()) {
            mIvSwitchSSLBt.setTag(SSL_OK);
            mIvSwitchSSLBt.setImageResource(R.drawable.switch_nocheck_fushionhome);
            mLayoutCertificateManagement.setVisibility(View.VISIBLE);
        } else if (mIvSwitchSSLBt.getTag() != null) {
            int isSel = (int) mIvSwitchSSLBt.getTag();
            if (isSel == SSL_NO) {
                setEntryptBtGray(false);
            } else if (isSel == SSL_OK) {
                showCloseEntryptDialog();
            }
        }
    }

    /**
     * set encrypt button status
     *
     * @param isSelected true turns encryption off, false turns it on
     */
    private void setEntryptBtGray(boolean isSelected) {
        // The one place both states are written as tag, image and certificate-row visibility
        // together, so the three stay in step.
        if (isSelected) {
            mIvSwitchSSLBt.setTag(SSL_NO);
            mIvSwitchSSLBt.setImageResource(R.drawable.switch_off_fushionhome);
            mLayoutCertificateManagement.setVisibility(View.GONE);
        } else {
            mIvSwitchSSLBt.setTag(SSL_OK);
            mIvSwitchSSLBt.setImageResource(R.drawable.switch_on_fushionhome);
            mLayoutCertificateManagement.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 点击选择地点
     */
    private void showChooseDialog() {
        // Guards against a second chooser while one is open; the dismiss listener below clears the
        // flag.
        if (mChooseDialogShow) {
            Logger2.info(TAG, "showChooseDialog return");
            return;
        } else {
            myIpChooseDialog = new RecommendDomainIPDialog(this, R.style.MyDialog);
        }
        // Prefills the chooser with the current trimmed domain and the grid-code label.
        myIpChooseDialog.setDialogData(mTvDomainName.getText().toString().trim(), mGridcode);
        myIpChooseDialog.getTextok().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String domainName = myIpChooseDialog.getEditip().getText().toString();
                // The index 0 domain closes the chooser and shows the move tip, then still falls
                // through to the validation below.
                if (DomainNameUtils.EU_FUSIONSOLAR_HUAWEI_COM.equals(domainName)) {
                    myIpChooseDialog.dismiss();
                    dialog = DialogUtil.createChooseDialog(mContext,
                            mContext.getResources().getString(R.string.hind_massage),
                            mContext.getResources().getString(R.string.fh_neteco_move_tip),
                            mContext.getResources().getString(R.string.make_sure),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
                // The index 5 domain closes the chooser and asks whether to turn encryption off
                // before the code below updates the fields.
                if (DomainNameUtils.BR1_FUSIONSOLAR_HUAWEI_COM.equals(domainName)) {
                    myIpChooseDialog.dismiss();
                    showCloseEntryptDialog();
                }
                boolean booan = SolarUtils.isValidDomain(domainName);
                if (booan) {
                    mTvDomainName.setText(domainName);
                    // Default port per domain: indexes 0, 1 and 5 get 27250, indexes 2 and 4 get
                    // the value from MachineRecognitionUtils.getModelCode, index 3 gets 55555 plus
                    // MODBUS; any other valid domain keeps the port the user typed.
                    if (domainName.equals(DomainNameUtils.EU_FUSIONSOLAR_HUAWEI_COM)
                            || domainName.equals(DomainNameUtils.AU1_FUSIONSOLAR_HUAWEI_COM)
                            || domainName.equals(DomainNameUtils.BR1_FUSIONSOLAR_HUAWEI_COM)) {
                        mEtPort.setText("27250");
                    } else if (domainName.equals(DomainNameUtils.INT1_FUSIONSOLAR_HUAWEI_COM)
                            || domainName.equals(DomainNameUtils.CN_FUSIONSOLAR_HUAWEI_COM)) {
                        mEtPort.setText(MachineRecognitionUtils.getModelCode());
                    } else if (domainName.equals(DomainNameUtils.HUAWEI_DEVICEDATAACQUISITION_COM)) {
                        mEtPort.setText("55555");
                        mTvRemoteProtocol.setText("MODBUS");
                    }

                    // Order matters: portAndTransListener locks or unlocks port and protocol,
                    // judgeShowEncryptContain then sets the SSL switch for the new domain, and
                    // showProtocol shows the protocol row only for index 3.
                    portAndTransListener(domainName);
                    judgeShowEncryptContain(domainName);
                    showProtocol();

                    //点击确定时需要保存，以防下次再次进入，需要默认显示本次选择内容
                    myIpChooseDialog.setSp();
                    myIpChooseDialog.dismiss();
                } else {
                    Toast.makeText(ConnectManagementSystemActivity.this, getResources().getString(R.string.please_input_right_address), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clearing the flag on every dismissal, including the ones above, lets the chooser open
        // again.
        myIpChooseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mChooseDialogShow = false;
            }
        });
        // Set just before show so a fast second tap returns early.
        mChooseDialogShow = true;
        myIpChooseDialog.show();
    }

    /**
     * @Desc： 关闭加密Dialog
     */
    private void showCloseEntryptDialog() {
        // The first listener turns encryption off and logs the choice; the second puts the switch
        // back to on.
        DialogUtil.createTwoButtonDialogWithCancel(mContext,
                getResources().getString(R.string.fh_turning_off_encrypt_tip),
                " ",
                null,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEntryptBtGray(true);
                        Logger2.info(TAG, "User confirms to turn off encrypted transmission!");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEntryptBtGray(false);
                    }
                });
    }


    /**
     * 显示toast
     *
     * @param resId - resId
     */
    @Override
    public void showShortToast(int resId) {
        // Resolves the id here so callers can pass a string resource.
        Toast.makeText(mContext, getResources().getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * 更新界面信息
     *
     * @param device - 界面数据
     * @param isFail - 读取是否失败
     */
    @Override
    public void updateManaementSystemInfoLayout(ConnectManagementSystemEntity device, boolean isFail) {
        // Closes the loading dialog opened by readData whether or not the read failed.
        closeDialog();
        if (!isFail) {
            mTvRegistCode.setText(device.getRegistCode());
            mTvSN.setText(device.getSerialNo());
            // A status ending in four ff bytes, in either case, shows the failure layout; any
            // other non-empty status shows the success layout and reads the detailed status; an
            // empty status leaves all three layouts as they are.
            if (!TextUtils.isEmpty(device.getConnectStatus())) {
                if (device.getConnectStatus().endsWith("ff ff ff ff") || device.getConnectStatus().endsWith("FF FF FF FF")) {
                    mLayoutConnectSuccess.setVisibility(View.GONE);
                    mLayoutConnectDefault.setVisibility(View.GONE);
                    mLayoutConnectFail.setVisibility(View.VISIBLE);

                } else {
                    mConnectManagementSystemPresenterImpl.readConnectStatusInfo();
                    mLayoutConnectSuccess.setVisibility(View.VISIBLE);
                    mLayoutConnectDefault.setVisibility(View.GONE);
                    mLayoutConnectFail.setVisibility(View.GONE);
                }

            }

            // Must run first: it sets mGridcode, which updateDomainNameLayout and ifDefaultPort
            // use when no domain is present. updateDomainNameLayout then puts the domain on
            // screen, and the later steps read it back from mTvDomainName.
            setCountryEleCode(device.getCountryEleCode());
            updateDomainNameLayout(device.getDomainName());
            updateProtocolTypeLayout(device.getProtocolType());
            // ifDefaultPort writes the fixed port for its domains; only for other domains,
            // including index 5, is the port read from the device shown. A stored index 5 domain
            // first gets 27250 from updateDomainNameLayout, then the device port replaces it.
            if (!ifDefaultPort()) {
                mEtPort.setText(String.valueOf(device.getPort()));
            }
            // Known domains other than index 5 keep the forced-on state judgeShowEncryptContain
            // just set; only the rest take the device's SSL value.
            if (!ifDomainNameIsBr()) {
                updateSSLEntryptLayout(device.getSslEntrypt());
            }
            showProtocol();
        } else {
            showShortToast(R.string.fh_read_data_failed);
        }
    }

    /**
     * Shows the protocol row only when the domain text equals index 3.
     */
    private void showProtocol() {
        if (mTvDomainName.getText() != null && mTvDomainName.getText().toString().equals(DomainNameUtils.HUAWEI_DEVICEDATAACQUISITION_COM)) {
            mLayoutRemoteProtocol.setVisibility(View.VISIBLE);
        } else {
            mLayoutRemoteProtocol.setVisibility(View.GONE);
        }
    }

    /**
     * 更新域名
     *
     * @param strIP - 域名值
     */
    private void updateDomainNameLayout(String strIP) {
        Logger2.debug(TAG, "strIP" + strIP);
        // An empty read value falls back to the default domain DeviceConfig returns for the
        // current grid label.
        if (TextUtils.isEmpty(strIP)) {
            strIP = DeviceConfig.getDomainName(mContext, mGridcode);
        }
        // Runs before setText so the port field's lock state matches the domain being shown.
        portAndTransListener(strIP);

        mTvDomainName.setText(strIP);
        // The tip is skipped while a connection result dialog is pending.
        if (DomainNameUtils.EU_FUSIONSOLAR_HUAWEI_COM.equals(mTvDomainName.getText().toString().trim()) && !isConnectManagementSystemResult) {
            dialog = DialogUtil.createChooseDialog(mContext,
                    mContext.getResources().getString(R.string.hind_massage),
                    mContext.getResources().getString(R.string.fh_neteco_move_tip),
                    mContext.getResources().getString(R.string.make_sure),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
        }
        // Same default-port table as the chooser: 27250, the model-code value, or 55555 with
        // MODBUS.
        if (strIP.equals(DomainNameUtils.EU_FUSIONSOLAR_HUAWEI_COM)
                || strIP.equals(DomainNameUtils.AU1_FUSIONSOLAR_HUAWEI_COM)
                || strIP.equals(DomainNameUtils.BR1_FUSIONSOLAR_HUAWEI_COM)) {
            mEtPort.setText("27250");
        } else if (strIP.equals(DomainNameUtils.INT1_FUSIONSOLAR_HUAWEI_COM)
                || strIP.equals(DomainNameUtils.CN_FUSIONSOLAR_HUAWEI_COM)) {
            mEtPort.setText(MachineRecognitionUtils.getModelCode());
        } else if (strIP.equals(DomainNameUtils.HUAWEI_DEVICEDATAACQUISITION_COM)) {
            mEtPort.setText("55555");
            mTvRemoteProtocol.setText("MODBUS");
        }

        // Last step, so the SSL switch reflects the domain just set.
        judgeShowEncryptContain(strIP);
    }

    /**
     * 判断当前域名是否为已知域名且不是BR域名
     *
     * @return true 为已知域名且不是BR域名，否则false
     */
    public boolean ifDomainNameIsBr() {
        // Returns true for a domain DeviceConfig knows other than index 5; callers use true to
        // force SSL on. An empty or custom domain returns false.
        String strIP = mTvDomainName.getText().toString().trim();
        if (DeviceConfig.isKnownDomain(strIP) && !strIP.equals(mStrArrayDomain[5])) {
            return true;
        }

        return false;
    }

    /**
     * 更新加密开关
     *
     * @param ssl - 开关值
     */
    private void updateSSLEntryptLayout(int ssl) {
        // The forced-on case wins over the read value, so those domains ignore the device's SSL
        // setting.
        if (ifDomainNameIsBr()) {
            mIvSwitchSSLBt.setTag(SSL_OK);
            mIvSwitchSSLBt.setImageResource(R.drawable.switch_nocheck_fushionhome);
            mLayoutCertificateManagement.setVisibility(View.VISIBLE);
            return;
        }
        // -1 leaves the switch as it is.
        if (ssl == -1) {
            return;
        }
        // Any value other than SSL_NO is shown as on.
        if (ssl == SSL_NO) {
            mIvSwitchSSLBt.setImageResource(R.drawable.switch_off_fushionhome);
            mIvSwitchSSLBt.setTag(SSL_NO);
            mLayoutCertificateManagement.setVisibility(View.GONE);
        } else {
            mIvSwitchSSLBt.setImageResource(R.drawable.switch_on_fushionhome);
            mIvSwitchSSLBt.setTag(SSL_OK);
            mLayoutCertificateManagement.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true and writes the fixed port when the domain (or, if the text is empty, the
     * DeviceConfig default for mGridcode) is index 0, 1, 2, 3 or 4; index 5 and custom domains
     * return false without touching the port.
     */
    private boolean ifDefaultPort() {
        String domainName = mTvDomainName.getText().toString().trim();
        if (TextUtils.isEmpty(domainName)) {
            domainName = DeviceConfig.getDomainName(mContext, mGridcode);
        }
        if (domainName.equals(DomainNameUtils.EU_FUSIONSOLAR_HUAWEI_COM)
                || domainName.equals(DomainNameUtils.AU1_FUSIONSOLAR_HUAWEI_COM)) {
            mEtPort.setText("27250");
            return true;
        } else if (domainName.equals(DomainNameUtils.INT1_FUSIONSOLAR_HUAWEI_COM)
                || domainName.equals(DomainNameUtils.CN_FUSIONSOLAR_HUAWEI_COM)) {
            mEtPort.setText(MachineRecognitionUtils.getModelCode());
            return true;
        } else if (domainName.equals(DomainNameUtils.HUAWEI_DEVICEDATAACQUISITION_COM)) {
            mEtPort.setText("55555");
            return true;
        }
        return false;
    }

    /**
     * True only when the trimmed domain text equals index 3.
     */
    private boolean ifDomainIsHw() {
        return mTvDomainName.getText() != null && mTvDomainName.getText().toString().trim()
                .equals(DomainNameUtils.HUAWEI_DEVICEDATAACQUISITION_COM);
    }

    //识别到远程域名时协议默认为MODBUS
    private void updateProtocolTypeLayout(int protocolType) {

        // For index 3 the protocol text is forced to MODBUS and mProtocolType is not updated from
        // the read value.
        if (ifDomainIsHw()) {
            Logger2.info(TAG, "mTvRemoteProtocol MODBUS ");
            mTvRemoteProtocol.setText("MODBUS");
            return;
        }

        // -1 leaves both the text and mProtocolType unchanged.
        if (protocolType == -1) {
            return;
        }
        Logger2.info(TAG, "[Remote access] protocol type mProtocolType = " + protocolType);
        mProtocolType = protocolType;
        // Type 0 shows "NA"; for a domain DeviceConfig does not know, type 1 shows "MODBUS" and
        // type 2 "Sunspec". For a known domain the text set earlier by portAndTransListener stays.
        if (protocolType == 0) {
            mTvRemoteProtocol.setText("NA");
        } else if (!DeviceConfig.isKnownDomain(mTvDomainName.getText().toString().trim())) {
            mTvRemoteProtocol.setText(mProtocolStrs.get(protocolType - 1));
        }
    }

    /**
     * Writes the given string into the server-address text view as it is.
     */
    @Override
    public void updateSeverIp(String severIp) {
        ((TextView) findViewById(R.id.tv_server_ip)).setText(severIp);
    }

    /**
     * 数据传输完成
     *
     * @param isFail - 结果
     */
    @Override
    public void handWriteData(boolean isFail) {
        // Closes the loading dialog opened in clickConnect; a successful write moves on to the
        // connect progress dialog, a failed one ends with a toast.
        closeDialog();
        Logger2.info(TAG, "handWriteData isFail :" + isFail);
        if (!isFail) {
            createConnectManagementSystemDialog();
        } else {
            Toast.makeText(ConnectManagementSystemActivity.this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ip地址转换
     *
     * @param ip - ip
     * @return 点分格式的ip字符串
     */
    @Override
    public String intToIp(int ip) {
        return (ip >> 24 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip & 0xff);
    }

    /**
     * 根据Domain设置port和Protocol type
     *
     * @param domainName 当前域名
     */
    private void portAndTransListener(String domainName) {
        Logger2.debug(TAG, "current domainName:" + domainName);
        // Known domains lock port and protocol: no focus, grey text, protocol fixed to MODBUS.
        // Other domains unlock both and move focus into the port field.
        if (DeviceConfig.isKnownDomain(domainName)) {
            Logger2.debug(TAG, "DefaultDomain true set port and trans unclicked.");
            mEtPort.setFocusable(false);
            mEtPort.setFocusableInTouchMode(false);
            mEtPort.setTextColor(getResources().getColor(R.color.color_gray));
            mTvRemoteProtocol.setText("MODBUS");
            mTvRemoteProtocol.setClickable(false);
            mTvRemoteProtocol.setTextColor(Color.GRAY);
        } else {
            Logger2.debug(TAG, "DefaultDomain false set port and trans clicked.");
            mEtPort.setFocusableInTouchMode(true);
            mEtPort.setFocusable(true);
            mEtPort.requestFocus();
            mEtPort.setTextColor(getResources().getColor(R.color.color_black));
            mTvRemoteProtocol.setClickable(true);
            mTvRemoteProtocol.setTextColor(Color.BLACK);
        }

    }

    /**
     * 选择域名时判断是否显示证书管理以及切换加密开关的状态
     *
     * @param domainName 当前域名
     */
    private void judgeShowEncryptContain(String domainName) {
        // An empty domain and index 5 both switch SSL off and hide certificate management.
        if (TextUtils.isEmpty(domainName)) {
            mIvSwitchSSLBt.setTag(SSL_NO);
            mIvSwitchSSLBt.setImageResource(R.drawable.switch_off_fushionhome);
            mLayoutCertificateManagement.setVisibility(View.GONE);
            return;
        } else {
            if (mStrArrayDomain[5].equals(domainName)) {
                mIvSwitchSSLBt.setTag(SSL_NO);
                mIvSwitchSSLBt.setImageResource(R.drawable.switch_off_fushionhome);
                mLayoutCertificateManagement.setVisibility(View.GONE);
                return;
            } else {
                // A match with any listed domain sets SSL_OK with the no-check image. Only on the
                // last pass without a match, that is for a custom domain, is a switch that is
                // already on redrawn with the normal on image; a custom domain with the switch off
                // is left unchanged.
                for (int i = 0; i < mStrArrayDomain.length; i++) {
                    if (TextUtils.equals(domainName, mStrArrayDomain[i])) {
                        mIvSwitchSSLBt.setTag(SSL_OK);
                        mIvSwitchSSLBt.setImageResource(R.drawable.switch_nocheck_fushionhome);
                        mLayoutCertificateManagement.setVisibility(View.VISIBLE);
                        return;
                    } else if (i == mStrArrayDomain.length - 1 && mIvSwitchSSLBt.getTag() != null
                            && (int) mIvSwitchSSLBt.getTag() == SSL_OK) {
                        mIvSwitchSSLBt.setImageResource(R.drawable.switch_on_fushionhome);
                        mLayoutCertificateManagement.setVisibility(View.VISIBLE);
                        return;
                    }
                }

            }
        }

    }

    /**
     * 触摸隐藏软键盘
     *
     * @param event 触摸事件
     * @return 父类处理结果
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reaches the activity only for touches no child view consumed; lifting the finger there
        // hides the soft keyboard, other actions only log.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } else {
            Logger2.error(TAG, "code cc");
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "onPause management system configuration page-onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "onDestroy management system configuration page-onDestroy");
    }

    /**
     * 点击输入框以外区域时清除输入框焦点
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a press outside the focused EditText's on-screen rectangle its focus is cleared; raw
        // coordinates are used because the rectangle is global, and the event is still dispatched
        // so the touched view receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view != null && (view instanceof EditText)) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                if (!rect.contains(x, y)) {
                    view.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 关闭view
     *
     * @param a - view
     */
    private void animateClose(final View a) {
        mIvPull.setImageResource(R.drawable.extra_expand_all);
        mTvPull.setText(R.string.expand);
        // Falls back to the current height when the first layout pass has not stored one.
        if (mHiddenViewMeasuredHeight == -1) {
            mHiddenViewMeasuredHeight = a.getHeight();
        }
        // Visibility turns GONE only when the height animation ends, so the panel visibly shrinks
        // first.
        ValueAnimator animator = ViewHeightAnimator.animateHeight(a, mHiddenViewMeasuredHeight, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                a.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * 打开view
     *
     * @param view - view
     */
    private void animateOpen(View view) {
        mIvPull.setImageResource(R.drawable.extra_roll_back);
        mTvPull.setText(R.string.pack_up);
        // Made visible before animating from 0 so the growth shows; the target is the height saved
        // in initListener.
        view.setVisibility(View.VISIBLE);
        ViewHeightAnimator.animateHeight(view, 0, mHiddenViewMeasuredHeight).start();
    }

    private void setCountryEleCode(int gridcode) {
        // -1 is mapped to id 0 before the database lookup.
        if (gridcode == -1) {
            gridcode = 0;
        }
        mPowerGridCode = AppDatabaseImpl.getInstance().queryWorldById(gridcode);
        // If no row matches, mGridcode keeps its earlier value.
        if (mPowerGridCode != null) {
            mGridcode = SolarUtils.getStationLabel(mPowerGridCode) + "-" + mPowerGridCode.getName();
        }
    }

    private void createConnectManagementSystemDialog() {
        // Created once and reused across connection attempts.
        if (mConnectDialog == null) {
            mConnectDialog = DialogUtil.createProgressDialogHelper(mContext);
        }
        mConnectDialog.show();
        mConnectDialog.showSecondLine();
        mConnectDialog.setContent(mContext.getResources().getString(R.string.fh_invert_connect_manager));
        mConnectDialog.setProgress(0);
        // Animates from 0 toward 100 with 40000 as the second argument;
        // connectManagementSystemStatus dismisses it when the result comes.
        mConnectDialog.animateProgress(100, 40000);
    }

    private void dismissConnectDialog() {
        if (mConnectDialog != null && mConnectDialog.isShowing()) {
            mConnectDialog.dismiss();
        }
    }

    @Override
    public void connectManagementSystemStatus(boolean isSuccess) {
        // Closes the progress dialog, shows a result dialog and re-reads the settings so status
        // and fields refresh. The flag set here keeps updateDomainNameLayout from showing the move
        // tip during that re-read; acknowledging the result dialog clears it.
        Logger2.info(TAG, "connectManagementSystemStatus isSuccess :" + isSuccess);
        dismissConnectDialog();
        isConnectManagementSystemResult = true;
        if (isSuccess) {
            showConnectSuccessDialog();
        } else {
            showConnectFailDialog();
        }
        readData();
    }

    @Override
    public void showConnectFailDialog() {
        showConnectManagementByDongleTipDialog(mContext.getResources().getString(R.string.fh_router_manage_failed2),
                mContext.getResources().getString(R.string.fh_router_manage_failed_tip));
    }

    private void showConnectSuccessDialog() {
        // Clearing the flag when the user acknowledges re-enables the move tip for later reads.
        DialogUtil.showErrorMsgWithClickFlag(context, getString(R.string.connect_success), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isConnectManagementSystemResult = false;
                    }
                });
    }

    private void showConnectManagementByDongleTipDialog(String dialogName, String resolveTip) {
        // The title view receives resolveTip and the tip view receives dialogName.
        Logger2.debug(TAG, "showConnectManagementByDongleTipDialog");
        AlertDialog dialog = createConnectDialog();
        TextView errorTitle = (TextView) dialog.findViewById(R.id.tv_title);
        TextView conResolve = (TextView) dialog.findViewById(R.id.resplve_tip1);
        conResolve.setText(dialogName);
        errorTitle.setText(resolveTip);
    }

    private AlertDialog createConnectDialog() {
        Builder builder = new Builder(mContext, R.style.MyDialog2);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_connect_wifi_fail, null);
        // Not cancelable, so it closes only through the tv_know button, which also clears
        // isConnectManagementSystemResult.
        builder.setView(view).setCancelable(false);
        final AlertDialog dialog = builder.create();
        // Shown before findViewById because an AlertDialog installs its content view only when
        // show creates it, so tv_know could not be found earlier.
        dialog.show();
        dialog.findViewById(R.id.tv_know).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                isConnectManagementSystemResult = false;
            }
        });
        return dialog;
    }

}

/*
 * Screen for the built-in Wi-Fi settings: password, gateway, subnet mask and two antenna options.
 * onCreate builds SelfWifiPresenterImpl and wires the views. It then shows a loading dialog and
 * asks the presenter to read the current values, which come back through updateSelfWifiInfoLayout
 * and updateTxLayout. The title's right button checks the input, then sends the password with the
 * gateway and mask bytes, and handSendDataSuccess leaves the page. Each antenna value is picked
 * from a popup list and sent at once after a confirm dialog. The extra-detail section is measured
 * once, collapsed, then opened or closed with a height animation.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.tcp.WifiLinkManager;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.SelfWifiEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.SelfWifiPresenterImpl;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ViewHeightAnimator;

public class SelfWifiActivity extends MateBaseActivity implements View.OnClickListener, SelfWifiInterface {

    public static final String TAG = "SelfWifiActivity";

    private EditText mEtWifiPsw;
    private EditText mEtWifiCfmPsw;
    private Context mContext;
    private InputMethodManager inputMethodManager;

    private EditText mEtSubNetMask;
    private EditText mEtGateWay;

    private TextView mEtSsid;

    private ImageView mIvGateWayClear;
    private ImageView mIvCfmPwdEye;
    private ImageView mIvSubNetMaskClear;
//    Tianxian
    private TextView mTvTxMode;
    private TextView mTvTxChoose;
    //选择天线模式和选择天线
    private RelativeLayout mLayoutTxChoose;
    private RelativeLayout mLayoutTxMode;
    /**
     * Both popups are rebuilt on every tap of their row in onClick, so these fields only hold the
     * most recent instance.
     */
    private PopupWindow mPopTxChoose;
    private PopupWindow mPopTxMode;
    /**
     * Created once in initData and reused; showProgressDialog and closeProDialog only toggle its
     * visibility.
     */
    private Dialog mProgressDialog;

    private SelfWifiPresenterImpl mSelfWifiPresenterImpl;

    private TextView mTvPull;
    private ImageView mIvPull;
    private LinearLayout mLayoutWifiDetailContainer;
    /**
     * -1 means the detail container has not been measured yet. The global layout listener sets it
     * to the container's full height, which animateOpen grows to and animateClose shrinks from.
     */
    private int mHiddenViewMeasuredHeight = -1;
    private ImageView mIvtopWifiImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info(TAG, "onCreate SelfWifiActivity");
        setContentView(R.layout.activity_wifi_detail);
        mContext = this;
        inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mSelfWifiPresenterImpl = new SelfWifiPresenterImpl(this, this);
        initTitle();
        initView();
        initListener();
        initData();
    }

    /**
     * Only the main password's eye toggle is wired here; the confirmation field's toggle is wired
     * in initListener.
     */
    private void initView() {
        mLayoutTxMode = findViewById(R.id.fl_tx_mode);
        mTvTxMode = findViewById(R.id.tv_tx_mode);
        mLayoutTxChoose = findViewById(R.id.fl_tx_choose);
        mTvTxChoose = findViewById(R.id.tv_tx_choose);
        mEtSsid = findViewById(R.id.wifi_name);
        ImageView mIvWifiPswEye = findViewById(R.id.iv_delete);
        mEtWifiPsw = findViewById(R.id.wifi_psw);
        //设置密码明暗文
        showOrCloseEditText(mIvWifiPswEye, mEtWifiPsw);
        mIvCfmPwdEye = findViewById(R.id.iv_delete_cfm);
        mEtWifiCfmPsw = findViewById(R.id.wifi_cfm_psw);
        mIvGateWayClear = findViewById(R.id.iv_delete2);
        mIvSubNetMaskClear = findViewById(R.id.iv_delete3);
        mEtGateWay = findViewById(R.id.et_ap_wangguan);
        mEtSubNetMask = findViewById(R.id.et_ap_yanma);
        mIvtopWifiImage = findViewById(R.id.iv_wifi_show);
        mLayoutWifiDetailContainer = findViewById(R.id.ll_wifi_detail);
        mIvPull = (ImageView) findViewById(R.id.iv_pull_Extra);
        mTvPull = (TextView) findViewById(R.id.tv_pull_Extra);
        mIvtopWifiImage.setImageResource(ImageUtils.getInverterWifiIcon());
    }

    /**
     * 设置密码明暗文
     *
     * @param mIvEye       查看密码眼睛
     * @param mEditTextPsw 编辑内容本体
     */
    private void showOrCloseEditText(ImageView mIvEye, EditText mEditTextPsw) {
        // The eye icon's tag holds the state: "close" means masked and "show" means plain. If the
        // tag starts as "close", the field is masked before any click. Each click flips the input
        // type, the icon and the tag together. Any tag other than "close" is treated as shown, so
        // the click masks the field.
        if (mIvEye.getTag().equals("close")) {
            mEditTextPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        mIvEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIvEye.getTag().equals("close")) {
                    mEditTextPsw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    mIvEye.setImageResource(R.drawable.eye_icon);
                    mIvEye.setTag("show");
                } else {
                    mEditTextPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mIvEye.setImageResource(R.drawable.eye_close_icon);
                    mIvEye.setTag("close");
                }
                // Puts the cursor back at the end of the text after the input type changes.
                Editable etable = mEditTextPsw.getText();
                Selection.setSelection(etable, etable.length());
            }
        });
    }

    //    输入框内容监听事件
    private void initListener() {
        mLayoutTxMode.setOnClickListener(this);
        mLayoutTxChoose.setOnClickListener(this);
        showOrCloseEditText(mIvCfmPwdEye, mEtWifiCfmPsw);
        mIvGateWayClear.setOnClickListener(this);
        mIvSubNetMaskClear.setOnClickListener(this);
        mIvPull.setOnClickListener(this);
        mTvPull.setOnClickListener(this);
        mEtGateWay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(mEtGateWay.getText().toString())) {
                    mIvGateWayClear.setVisibility(View.INVISIBLE);
                } else {
                    mIvGateWayClear.setVisibility(View.VISIBLE);
                }
            }
        });
        mEtSubNetMask.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(mEtSubNetMask.getText().toString())) {
                    mIvSubNetMaskClear.setVisibility(View.INVISIBLE);
                } else {
                    mIvSubNetMaskClear.setVisibility(View.VISIBLE);
                }
            }
        });
        // Runs once, after the first layout pass: it records the container's real height, hides
        // the container, then removes itself so later layouts do not overwrite the height or hide
        // the section again. For example, a container laid out at 300 px stores 300, and
        // animateOpen later grows it from 0 to 300.
        mLayoutWifiDetailContainer.getViewTreeObserver().addOnGlobalLayoutListener(new
                                                                                           ViewTreeObserver.OnGlobalLayoutListener() {
                                                                                               @Override
                                                                                               public void onGlobalLayout() {
                                                                                                   mHiddenViewMeasuredHeight = mLayoutWifiDetailContainer.getHeight();
                                                                                                   mLayoutWifiDetailContainer.setVisibility(View.GONE);
                                                                                                   mLayoutWifiDetailContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                                                               }
                                                                                           });
        //始终隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The loading dialog stays up until closeProDialog is called; the read result arrives later
     * through the update callbacks.
     */
    private void initData() {
        mProgressDialog = DialogUtil.showLoadingDialog(this);
        mSelfWifiPresenterImpl.readWifiInfo();
    }

    /**
     * An empty SSID leaves the name field unchanged. A gateway or mask of -1 means no value, and
     * that field is left unchanged too. Both are turned into text by SolarUtils.intToIpReversed.
     * If the gateway conversion throws, the error is logged and the mask is not filled.
     */
    @Override
    public void updateSelfWifiInfoLayout(SelfWifiEntity selfWifiEntity) {
        if (!TextUtils.isEmpty(selfWifiEntity.getSsid())) {
            mEtSsid.setText(selfWifiEntity.getSsid());
        }
        try {
            if (selfWifiEntity.getGateWay() != -1) {
                mEtGateWay.setText(SolarUtils.intToIpReversed(selfWifiEntity.getGateWay()));
            }
            if (selfWifiEntity.getSubnetMask() != -1) {
                mEtSubNetMask.setText(SolarUtils.intToIpReversed(selfWifiEntity.getSubnetMask()));
            }
        } catch (Exception e) {
            Logger2.error(TAG,e.getMessage());
        }
    }

    /**
     * -1 means the value is unknown and that row is left unchanged. Each value is an index into
     * its string array. Mode 0 hides the antenna choice row and any other mode shows it; for
     * example, mode 1 shows the row and displays tianxian_mode[1].
     */
    @Override
    public void updateTxLayout(SelfWifiEntity ent) {
        if (ent.getTxmode() != -1) {
            mTvTxMode.setText(""+getResources().getStringArray(R.array.tianxian_mode)[ent.getTxmode()]);
            if (ent.getTxmode() == 0){
                if(mLayoutTxChoose != null){
                    mLayoutTxChoose.setVisibility(View.GONE);
                }
            }else{
                mLayoutTxChoose.setVisibility(View.VISIBLE);
            }
        }
        if (ent.getTxchoose() != -1) {
            mTvTxChoose.setText(""+getResources().getStringArray(R.array.tianxian_choose)[ent.getTxchoose()]);
        }
    }

    @Override
    public void showShortToast(int strID) {
        Toast.makeText(context, getResources().getString(strID), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "onResume enters the built-in wifi configuration page-onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "onPause leaves the built-in wifi configuration page-onPause");
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        final TextView left = findViewById(R.id.left_text);
        final TextView center = findViewById(R.id.center_text);
        final TextView right = findViewById(R.id.right_text);
        right.setText(R.string.finish);
        if (SolarUtils.isAccessTypeSpecial()) {
            center.setText(getString(R.string.dongle_wifi_config));
        } else {
            center.setText(getString(R.string.new_wifidetail_zidai_wifi));
        }
        left.setOnClickListener(this);
        right.setOnClickListener(this);

        final ImageView ivArrow = findViewById(R.id.iv_arrow);
        ivArrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.left_text || id == R.id.iv_arrow) {
            finish();
        } else if (id == R.id.right_text) {
            // checkValue returns true when a check failed, after it has already shown the reason
            // as a toast, so nothing is sent.
            if (checkValue()) {
                Logger2.info(TAG, "check value return");
                return;
            }
            showProgressDialog();
            // The gateway bytes go first and the mask bytes second, each made by
            // SolarUtils.ipToBytes. The presenter receives them as one buffer beside the trimmed
            // password. The SSID and the confirmation are not sent.
            ByteBuilder byteBuilder = new ByteBuilder();
            byteBuilder.append(SolarUtils.ipToBytes(mEtGateWay.getText().toString().trim()));
            byteBuilder.append(SolarUtils.ipToBytes(mEtSubNetMask.getText().toString().trim()));
            mSelfWifiPresenterImpl.sendWifiInfo(mEtWifiPsw.getText().toString().trim(), byteBuilder);
        } else if (id == R.id.iv_delete2) {
            mEtGateWay.setText("");
        } else if (id == R.id.iv_delete3) {
            mEtSubNetMask.setText("");
        } else if (id == R.id.fl_tx_mode) {
            mPopTxMode = initPopData(getResources().getStringArray(R.array.tianxian_mode), (ImageView) findViewById(R.id.iv_dropdown), mLayoutTxMode);
            showArrowDireaciton(mPopTxMode, mLayoutTxMode);
        } else if (id == R.id.fl_tx_choose) {
            mPopTxChoose = initPopData(getResources().getStringArray(R.array.tianxian_choose), (ImageView) findViewById(R.id.iv_dropdown2), mLayoutTxChoose);
            showArrowDireaciton(mPopTxChoose, mLayoutTxChoose);
        } else if (id == R.id.iv_pull_Extra) {
            // The section counts as closed only when it is GONE, which animateClose sets when its
            // animation ends.
            if (mLayoutWifiDetailContainer.getVisibility() == View.GONE) {
                animateOpen(mLayoutWifiDetailContainer);
            } else {
                animateClose(mLayoutWifiDetailContainer);
            }
        } else if (id == R.id.tv_pull_Extra) {
            if (mLayoutWifiDetailContainer.getVisibility() == View.GONE) {
                animateOpen(mLayoutWifiDetailContainer);
            } else {
                animateClose(mLayoutWifiDetailContainer);
            }
        }
    }

    @Override
    public void handSendDataSuccess() {
        if (PreferencesUtils.getInstance().getInt("access_type") == 1) {
            DialogUtil.showErrorMsgWithButton(this, getString(R.string.fh_selfwifi_set_success_tip), getString(R.string.make_sure),
                    true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                backToHome();
                        }
                    });
        } else {
            Toast.makeText(this, R.string.new_wifidetail_wifi_success, Toast.LENGTH_SHORT).show();
            finish();
        }
        Logger2.debug(TAG, "System ready forget:" + mEtSsid.getText().toString());
        WifiLinkManager.getInstance().forgetNetwork(mEtSsid.getText().toString().trim());
    }

    //  检测用户输入及选择内容
    private boolean checkValue() {
        String strWifiPsw = mEtWifiPsw.getText().toString().trim();
        String strWifiCfm = mEtWifiCfmPsw.getText().toString().trim();
        if (TextUtils.isEmpty(strWifiPsw)) {
            Toast.makeText(mContext, R.string.psw_cannot_empty, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (strWifiCfm.isEmpty()) {
            Toast.makeText(mContext, R.string.cfm_pwd_nots_empty, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (strWifiPsw.length() < 8) {
            Toast.makeText(mContext, R.string.pwd_length_over_8, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (!strWifiPsw.equals(strWifiCfm)) {
            Toast.makeText(mContext, R.string.two_pwd_diff, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (!SolarUtils.isIpAddress(mEtGateWay.getText().toString().trim())) {
            Toast.makeText(mContext, R.string.wangguan_err, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (!SolarUtils.isIpAddress(mEtSubNetMask.getText().toString().trim())) {
            Toast.makeText(mContext, R.string.yanma_err, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void closeProDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showProgressDialog() {
        if (null != mProgressDialog && (!mProgressDialog.isShowing())) {
            mProgressDialog.show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        } else {
            Logger2.info(TAG, "error");
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "onDestroy SelfWifiActivity");
    }

    /*
    弹出选择框
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showArrowDireaciton(PopupWindow popupWindow, View v) {
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(v, -5, 0, 5);
    }

    /**
     * 勾选天线pop资源初始化
     */
    private PopupWindow initPopData(String str[], ImageView iv, RelativeLayout layout) {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_dialog_list_view, null, false);
        PopupWindow popupWindow = new PopupWindow(view, SolarUtils.dpToPixels(context, 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        // With a background drawable set, touches outside the popup can dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        ListView listView = view.findViewById(R.id.expert_list);
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.item_spinner_list, R.id.item_content, str));
        iv.setImageResource(R.drawable.ic_arrow_top);
        String title = "";
        if(R.id.fl_tx_mode == layout.getId()){
            title = getString(R.string.tianxian_mode);
        }else{
            title = getString(R.string.tianxian_choose);
        }
        // An effectively final copy, so the anonymous listener can capture it.
        String finaltitle = title;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DialogUtil.showTwoButtonDialog(context, "",
                        String.format(context.getString(R.string.confirm_modify), finaltitle
                        , parent.getItemAtPosition(position)),
                        "", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showProgressDialog();
                                if(R.id.fl_tx_mode == layout.getId()){
                                    mSelfWifiPresenterImpl.sendTxmodeValue(position);
                                }else{
                                    mSelfWifiPresenterImpl.sendTxChooseValue(position);
                                }
                                popupWindow.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                            }
                        });
            }
        });
        popupWindow.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        iv.setImageResource(R.drawable.ic_arrow_down);
                    }
                });
        return popupWindow;
    }

    /**
     * 动画折叠视图，隐藏
     *
     * @param ll 要折叠的视图
     */
    private void animateClose(View ll) {
        mIvPull.setImageResource(R.drawable.extra_expand_all);
        mTvPull.setText(R.string.expand);
        if (mHiddenViewMeasuredHeight == -1) {
            mHiddenViewMeasuredHeight = ll.getHeight();
        }
        ValueAnimator valueAnimator = ViewHeightAnimator.animateHeight(ll, mHiddenViewMeasuredHeight, 0);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ll.setVisibility(View.GONE);
            }
        });
        valueAnimator.start();
    }

    /**
     * 动画展开视图，显示
     *
     * @param ll 要展开的视图
     */
    private void animateOpen(View ll) {
        mIvPull.setImageResource(R.drawable.extra_roll_back);
        mTvPull.setText(R.string.pack_up);
        ll.setVisibility(View.VISIBLE);
        ViewHeightAnimator.animateHeight(ll, 0, mHiddenViewMeasuredHeight).start();
    }

}

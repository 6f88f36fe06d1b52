/*
 * Screen for viewing and changing a dongle's SIM settings: APN mode, APN name, number, user and
 * password, network mode and the SIM PIN. On creation it builds the views and asks the presenter
 * to read the dongle. The presenter calls back readInitDongleResult, which fills the fields and,
 * if a PIN is shown, requests the PIN status that setPINStatus then renders. Taps on fields open
 * an input dialog or a drop-down list, and the chosen value goes to the presenter with a fixed
 * numeric key. A successful write triggers a fresh dongle read, so the screen redraws from the
 * dongle's stored values. A progress dialog is shown before each request and closed by the
 * matching callback.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.ConfigSimCardNewEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.ConfigSimCardNewPresenter;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.ConfigSimCardNewPresenterImpl;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.ConfigSimCardNewView;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as the presenter's view, receiving the results of its reads and writes through the
 * ConfigSimCardNewView callbacks, and as the shared click listener for the editable fields and
 * both mode selectors.
 */
public class ConfigSimCardNewActivity extends MateBaseActivity implements OnClickListener, ConfigSimCardNewView {

    private static final String TAG = "ConfigSimCardNewActivity";
    private LinearLayout mLinear4g;// PIN area

    /**
     * context.
     */
    private Context mContext;

    private LinearLayout mLlAPNModel; // APN Mode
    private LinearLayout mLlNetMoel; // Net Work
    private TextView mTvAPNModel;
    private TextView mTvNetMode;
    private TextView mTvPinName;
    private TextView mTvApnPoint; // APN point
    private TextView mTvApnAccount; // APN account
    private TextView mTvApnPwd; // APN password
    private TextView mTvApnNum; // APN number
    private TextView mTvPinNum; // Pin
    /**
     * Spinner protocol list.
     */
    private PopupWindow mPopWindowProtocol;
    /**
     * Entries of the drop-down that is currently open. They are rebuilt on every open, and the
     * item click handler reads them by position.
     */
    private ArrayList<String> protocolStrs;

    /**
     * 0 : APN Mode , 1 : Net Mode.
     */
    private int modelType;

    private LinearLayout mLlAPN;
    private LinearLayout mLlAPNNum;
    private LinearLayout mLlAPNUser;
    private LinearLayout mLlAPNPwd;

    private ImageView mIvAPNMode;
    private ImageView mIvNetMode;


    /**
     * Using as Present control values.
     */
    private ConfigSimCardNewPresenter mPresenter;



    /**
     * request error dialog.
     */
    private AlertDialogBuilder myerro;


    private int[] mSend = { 0, 0, 0, 0, 0, 0 };

    /**
     * Last network mode value written. It stays unchanged when the selected text matches none of
     * the three mode strings, and starts at 0.
     */
    private int temp;


    /**
     * Set in settingValue when a PIN is submitted and cleared at the end of every setPINStatus
     * call, so only the first status read after a submission can show a result dialog.
     */
    private boolean isshowpintoast = false;//when you input pin after show toast tip
    /**
     * Set only by the successful-unlock branch of setPINStatus; once true, later PIN submissions
     * leave isshowpintoast false.
     */
    private boolean isUnLockSucess = false;//when unlock sucess will not show toast

    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, because every findViewById there would
        // otherwise return null.
        setContentView(R.layout.activity_sim_card4g);

        initViews();
        // initDatas runs last because it starts the first dongle read, and that read's callbacks
        // write into the views initViews has just looked up.
        initDatas();
    }

    /**
     * Init value and settings.
     */
    private void initDatas() {
        mContext = this;
        inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard hidden when the screen opens; values are typed in dialogs, not
        // in these fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//unshow keyboard

        // The presenter gets this activity as its view, so readDongleInfo answers through
        // readInitDongleResult.
        mPresenter = new ConfigSimCardNewPresenterImpl(this, mContext);
        mPresenter.readDongleInfo();

    }

    private void initViews() {
         /* initialize title */
        initTitle(this, getString(SolarUtils.getDongleType() == 1 ? R.string.gprs_menu : R.string.access_point_setting), null);

        mLinear4g = (LinearLayout) findViewById(R.id.linear4g);
        mLinear4g.setVisibility(View.VISIBLE);

        mLlAPNModel = (LinearLayout) findViewById(R.id.apn_mode);
        mLlNetMoel = (LinearLayout) findViewById(R.id.tv_mode);
        mTvNetMode = (TextView) findViewById(R.id.tv_NetMode);
        mTvNetMode.setOnClickListener(this);
        mTvPinName = (TextView) findViewById(R.id.pinName);
        mTvPinName.setOnClickListener(this);
        mTvAPNModel = (TextView) findViewById(R.id.tv_apn_mode);
        mTvAPNModel.setOnClickListener(this);

        mTvApnPoint = (TextView) findViewById(R.id.edit0);
        mTvApnNum = (TextView) findViewById(R.id.edit1);
        mTvApnAccount = (TextView) findViewById(R.id.edit2);
        mTvApnPwd = (TextView) findViewById(R.id.edit3);
        mTvPinNum = (TextView) findViewById(R.id.edit4);

        findViewById(R.id.edit0).setOnClickListener(this);
        findViewById(R.id.edit1).setOnClickListener(this);
        findViewById(R.id.edit2).setOnClickListener(this);
        findViewById(R.id.edit3).setOnClickListener(this);
        findViewById(R.id.edit4).setOnClickListener(this);


        // On devices whose manufacturer string contains "samsung", the APN number field accepts
        // only the characters allowed by NumericKeyListener.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        if (!manufacturer.equals("") && manufacturer.indexOf("samsung") != -1) {
            mTvApnNum.setKeyListener(new NumericKeyListener());
        }


        mLlAPN = (LinearLayout) findViewById(R.id.ll_apn_ap);
        mLlAPNNum = (LinearLayout) findViewById(R.id.ll_apn_num);
        mLlAPNUser = (LinearLayout) findViewById(R.id.ll_apn_usr);
        mLlAPNPwd = (LinearLayout) findViewById(R.id.ll_apn_pwd);
        mIvAPNMode = (ImageView) findViewById(R.id.iv_apn_mode);
        mIvNetMode = (ImageView) findViewById(R.id.iv_network_mode);
    }

    /**
     * set title .
     */
    public void initTitle(Activity activity, String string, OnClickListener onRight) {
        // The left header item closes the screen. The right one is hidden and still gets onRight,
        // which is null on this screen.
        TextView textLeft = (TextView) activity.findViewById(R.id.tv_head_left);
        TextView textMid = (TextView) activity.findViewById(R.id.tv_head_mid);
        TextView textRight = (TextView) activity.findViewById(R.id.tv_head_right);
        textRight.setVisibility(View.GONE);


        textLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        textMid.setText(string);
        textRight.setOnClickListener(onRight);
    }


    /**
     * when you chosen apn and netwrok supply data .
     */
    private void initModelData(ImageView ivArrow) {
        // init DATA
        if (modelType == 0) {
            // modelType chooses the list: 0 gives the first two APN mode strings, and anything
            // else gives the network modes.
            protocolStrs = new ArrayList<String>();
            String[] tianxianModel = getResources().getStringArray(R.array.tianxian_mode);
            protocolStrs.add(tianxianModel[0]);
            protocolStrs.add(tianxianModel[1]);
        } else {
            protocolStrs = new ArrayList<String>();
            // When the dongle type is 1, the network list offers only net_mode_2, and the same
            // check picks the screen title in initViews.
            if (SolarUtils.getDongleType() == 1) {
                protocolStrs.add(getString(R.string.net_mode_2));

            } else {
                protocolStrs.add(getString(R.string.net_mode_0));
                protocolStrs.add(getString(R.string.net_mode_1));
                protocolStrs.add(getString(R.string.net_mode_2));
            }
        }
        // A new 200 dp wide popup is created on each open, replacing the previous instance in
        // mPopWindowProtocol.
        View view = LayoutInflater.from(context).inflate(R.layout.pop_dialog_list_view, null, false);
        mPopWindowProtocol = new PopupWindow(view, SolarUtils.dpToPixels(context, 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindowProtocol.setOutsideTouchable(true);
        mPopWindowProtocol.setFocusable(false);
        mPopWindowProtocol.setBackgroundDrawable(new ColorDrawable());
        ListView listView = (ListView) view.findViewById(R.id.expert_list);
        listView.setAdapter(new ArrayAdapter<>(context,
                R.layout.item_spinner_list, R.id.item_content, protocolStrs));
        // The arrow points up while the list is open, and the dismiss listener below turns it back
        // down.
        ivArrow.setBackgroundResource(R.drawable.ic_arrow_top);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The popup is dismissed first, then modelType (still set from the tap that opened
                // it) decides which label is updated and which write is sent.
                mPopWindowProtocol.dismiss();

                if (modelType == 0) {
                    mTvAPNModel.setText(protocolStrs.get(i));
                    sendApnModeData();
                } else {
                    mTvNetMode.setText(protocolStrs.get(i));
                    sendNetModeData();
                }
            }
        });
        mPopWindowProtocol.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivArrow.setBackgroundResource(R.drawable.ic_arrow_down);
            }
        });
    }

    /**
     * update when change APN Mode .
     */
    private void sendApnModeData() {
        // The progress dialog is closed by setValueResult when the presenter answers the write.
        showProgressDialog();

        String string = mTvAPNModel.getText().toString();
        int value = 0;
        // Turns the label back into its index in tianxian_mode. Example: text equal to
        // tianxianModel[1] stops the loop at 1, so the APN rows are shown and writeModel(43431, 1)
        // is sent. If nothing matches, value ends at the array length and is only logged by
        // ifShowApnConfig. Empty text gives 0.
        if (!TextUtils.isEmpty(string)) {
            String[] tianxianModel = getResources().getStringArray(R.array.tianxian_mode);
            for (; value < tianxianModel.length; value++) {
                if (tianxianModel[value].equals(string)) {
                    break;
                }
            }
        }

        // The APN rows are toggled at once, before the write result arrives.
        ifShowApnConfig(value);

        mPresenter.writeModel(43431, value);
        Logger2.debug(TAG, "APNModeValue" + value);

    }

    /**
     * update when change Net Mode .
     */
    private void sendNetModeData() {
        showProgressDialog();

        // Maps the label to 0, 1 or 2 by comparing it with net_mode_0, net_mode_1 and net_mode_2,
        // then writes it with key 43430.
        String mode = ((TextView) findViewById(R.id.tv_NetMode)).getText().toString();
        if (!TextUtils.isEmpty(mode)) {
            mSend[4] = 3;
        }
        boolean automatic = mode.equals(getString(R.string.net_mode_0));
        boolean onlyxg = mode.equals(getString(R.string.net_mode_1));
        boolean only4g = mode.equals(getString(R.string.net_mode_2));

        if (automatic) {
            temp = 0;
        } else if (onlyxg) {
            temp = 1;
        } else if (only4g) {
            temp = 2;
        }
        mPresenter.writeModel(43430, temp);
    }


    /**
     * Only 1 shows the four APN rows and only 0 hides them; any other value leaves them as they
     * are.
     */
    private void ifShowApnConfig(int value) {
        if (value == 1) {
            procFloatSignal(View.VISIBLE);
        } else if (value == 0) {
            procFloatSignal(View.GONE);
        } else {
            Logger2.debug(TAG,"APNvalue"+ value);
        }
    }


    /**
     * set success callback interface .
     *
     * @param success is true.
     */
    @Override
    public void setValueResult(boolean success, int value) {
        // On success a fresh dongle read is started under a new progress dialog, so every field is
        // redrawn from the dongle. On failure only a toast is shown.
        closeProgressDialog();
        if (success) {
            showProgressDialog();
            mPresenter.readDongleInfo();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.new_gridparamsetting_setting_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.setting_f), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setPINStatus(ConfigSimCardNewEntity entity) {
        // This handler has two steps: the first shows a result dialog, mostly only right after a
        // PIN submission, and the second sets how the PIN field looks and responds, whatever the
        // flag.
        int itemnum = entity.getReadSimCardStatus();
        Logger2.debug(TAG, "isshowpintoast" + isshowpintoast);
        Logger2.info(TAG, "itemnum" + itemnum);
        // Status 0, 1, 2 or 65535 with the flag set shows the piniswrong dialog.
        if ((itemnum == 0 || itemnum == 1 || itemnum == 2) && isshowpintoast) {
            Logger2.info(TAG, "isshowpintoast" + isshowpintoast);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_black));
            showSingleButton(getString(R.string.piniswrong));


        } else if (itemnum == 65535 && isshowpintoast) {
            Logger2.info(TAG, "isshowpintoast" + isshowpintoast);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_black));
            showSingleButton(getString(R.string.piniswrong));

        } else if (itemnum == 257) {
            Logger2.info(TAG, "isshowpintoast" + isshowpintoast);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_black));
            /*clicking the PIN field reads the remaining PIN attempts*/
            mTvPinNum.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.readPINInputTimes();
                }
            });
            if (isshowpintoast) {
                showSingleButton(getString(R.string.piniswrong));
            }
        } else if (itemnum == 258 && isshowpintoast) {

            Logger2.info(TAG, "isshowpintoast" + isshowpintoast);
            mTvPinNum.setTextColor(Color.GRAY);
            PreferencesUtils.getInstance().putBoolean2("pukflag", true);
            PreferencesUtils.getInstance().putBoolean2("PINCor", true);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray));
            showSingleButton(getString(R.string.needpuk));

        } else if ((itemnum == 3 || itemnum == 4 || itemnum == 5 || itemnum == 6 || itemnum == 256) && isshowpintoast) {
            Logger2.info(TAG, "isshowpintoast" + isshowpintoast);
            isUnLockSucess = true;
            mTvPinNum.setTextColor(Color.GRAY);
            mTvPinNum.setOnClickListener(null);
            PreferencesUtils.getInstance().putBoolean2("PINCor", true);
            PreferencesUtils.getInstance().putBoolean2("PinTure", true);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray));
            showSingleButton(getString(R.string.simistrue));

        }

        // Cleared here so later reads that were not started by a submission, such as the one after
        // a successful write, stay silent.
        isshowpintoast = false;
        // For these statuses the PIN field is greyed out and its tap listener removed, so it
        // cannot be edited. Status 257 is left clickable.
        if ((itemnum == 0 || itemnum == 1 || itemnum == 2 || itemnum == 3 || itemnum == 4 || itemnum == 5 || itemnum == 6 || itemnum == 256 || itemnum == 65535)) {

            mTvPinNum.setTextColor(Color.GRAY);
            mTvPinNum.setOnClickListener(null);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray_background));
            mTvPinNum.setBackgroundColor(getResources().getColor(R.color.color_gray_background));
        } else if (itemnum == 258) {
            mTvPinNum.setTextColor(Color.GRAY);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray_background));
            mTvPinNum.setBackgroundColor(getResources().getColor(R.color.pin_uneidt_color));
            mTvPinNum.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeToast(getString(R.string.pukunlock));
                }
            });

        }

        // Closes the progress dialog opened before the dongle read or the PIN submission.
        closeProgressDialog();

    }

    private void showSingleButton(String s) {
        // The dialog is kept in myerro so its button can dismiss it. It cannot be cancelled with
        // back, and each call replaces the previous reference.
        myerro = DialogUtil.createErrorDialog(mContext, s, new OnClickListener() {
            @Override
            public void onClick(View v) {
                myerro.dismiss();
                myerro = null;
            }
        });
        myerro.setCancelable(false);
        myerro.show();
    }

    @Override
    public void judgePINInputTimes(ConfigSimCardNewEntity entity) {
        // A count of 0 makes the PIN field only toast is0read. A count above 0 lets a tap open the
        // PIN dialog with the count shown. A negative count leaves the field unchanged.
        final int pinTimes = entity.getReadPINInputTimes();

        if (pinTimes == 0) {
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray_background));
            mTvPinNum.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, R.string.is0read, Toast.LENGTH_SHORT).show();
                }
            });

        }
        if (pinTimes > 0) {
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_black));
            mTvPinNum.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String edit4 = ((TextView) findViewById(R.id.edit4)).getText().toString();
                    Logger2.info(TAG, "edit4 length" + edit4.length());
                    String inputStr = getString(R.string.access_point_pin);
                    // Passes the count as text to the input dialog and marks the input as a
                    // password.
                    settingValue(5, inputStr, edit4, pinTimes + "", true);
                }
            });
        }

    }


    /**
     * Obtain data from network connection result.
     *
     * @param entity dongle info
     */
    @Override
    public void readInitDongleResult(final ConfigSimCardNewEntity entity) {
        refreshDongleInfo(entity);
    }

    /**
     * init View .
     *
     * @param entity dongle info .
     */
    private void refreshDongleInfo(final ConfigSimCardNewEntity entity) {

        // The APN name, number and user fields are filled from the entity. The password field is
        // only set locally after a password write.
        mTvApnAccount.setText(entity.getSimAccount());
        mTvApnPoint.setText(entity.getSimPoint());
        mTvApnNum.setText(entity.getSimNum());
        mLlAPNModel.setVisibility(View.VISIBLE);
        /*show Apn point/num/user/pwd when Apn mode is 1*/
        if (entity.getApn_Mode() == 1) {
            displayApnMode(entity.getApn_Mode());
            procFloatSignal(View.VISIBLE);
        } else {
            displayApnMode(entity.getApn_Mode());
            procFloatSignal(View.GONE);
        }

        if (entity.isShowNetworkMode()) {
            displayNetMode(entity.getNet_Mode());
            mLlNetMoel.setVisibility(View.VISIBLE);
        } else {
            mLlNetMoel.setVisibility(View.GONE);
        }


        // When a PIN is shown, the progress dialog stays open until setPINStatus answers
        // readPINCheckStatus; otherwise it is closed here.
        if (entity.isShowPinNum()) {
            mLinear4g.setVisibility(View.VISIBLE);
            mPresenter.readPINCheckStatus();
        } else {
            mLinear4g.setVisibility(View.GONE);
            closeProgressDialog();
        }


        View view = findViewById(R.id.view_divide);
        // The divider is hidden only when both the network mode and the PIN sections are hidden.
        if (!entity.isShowNetworkMode() && !entity.isShowPinNum()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * display net mode.
     *
     * @param net_Mode net mode (0, 1, 2) .
     */
    private void displayNetMode(int net_Mode) {

        switch (net_Mode) {
            case 0:
                mTvNetMode.setText(getString(R.string.net_mode_0));
                break;

            case 1:
                mTvNetMode.setText(getString(R.string.net_mode_1));
                break;

            case 2:
                mTvNetMode.setText(getString(R.string.net_mode_2));
                break;
            // An unknown mode is logged and shown as net_mode_0.
            default:
                Logger2.info(TAG, "net mode: " + net_Mode);
                mTvNetMode.setText(getString(R.string.net_mode_0));
        }
    }

    /**
     * display apn mode.
     *
     * @param apn_mode apn mode (0, 1) .
     */
    private void displayApnMode(int apn_mode) {
        String[] tianxianArray = getResources().getStringArray(R.array.tianxian_mode);
        TextView mTvLink = (TextView) findViewById(R.id.tv_apn_mode);
        switch (apn_mode) {
            case 0:
                mTvLink.setText(tianxianArray[0]);
                procFloatSignal(View.GONE);
                break;
            case 1:
                mTvLink.setText(tianxianArray[1]);
                procFloatSignal(View.VISIBLE);
                break;
            // An unknown APN mode is logged and shown as the first entry, with the APN rows
            // hidden.
            default:
                Logger2.info(TAG, "apn mode: " + apn_mode);
                mTvLink.setText(tianxianArray[0]);
                procFloatSignal(View.GONE);
        }

    }

    /**
     * Shows or hides the four APN rows together, taking View.VISIBLE or View.GONE.
     */
    private void procFloatSignal(int hide) {
        mLlAPN.setVisibility(hide);
        mLlAPNNum.setVisibility(hide);
        mLlAPNUser.setVisibility(hide);
        mLlAPNPwd.setVisibility(hide);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View v) {
        // All four APN texts are read on every click, so the dialog opens with the field's current
        // value. A tap on the PIN field (edit4) that reaches this method falls to the default
        // case; PIN taps act only through the listeners that setPINStatus and judgePINInputTimes
        // install.
        final TextView edit0 = (TextView) findViewById(R.id.edit0);
        final String lname = edit0.getText().toString();
        final TextView edit1 = (TextView) findViewById(R.id.edit1);
        final String name = edit1.getText().toString();
        final TextView edit2 = (TextView) findViewById(R.id.edit2);
        final String username = edit2.getText().toString();
        final TextView edit3 = (TextView) findViewById(R.id.edit3);
        final String passwd = edit3.getText().toString();

        final String apn = getString(R.string.access_point_label);
        final String num_apn = getString(R.string.access_point_number);
        final String usr_apn = getString(R.string.access_point_user);
        final String pwd_apn = getString(R.string.access_point_pass);

        switch (v.getId()) {
            case R.id.edit0:
                settingValue(1, apn, lname, null, false);
                break;
            case R.id.edit1:
                settingValue(2, num_apn, name, null, false);
                break;
            case R.id.edit2:
                settingValue(3, usr_apn, username, null, false);
                break;
            case R.id.edit3:
                settingValue(4, pwd_apn, passwd, null, true);
                break;
            // modelType must be set before initModelData, because it picks the list and the item
            // handler reads it later.
            case R.id.tv_NetMode:
                modelType = 1;
                initModelData(mIvNetMode);
                showArrowDireaciton(findViewById(R.id.view2));
                break;
            case R.id.tv_apn_mode:
                modelType = 0;
                initModelData(mIvAPNMode);
                showArrowDireaciton(findViewById(R.id.view1));
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showArrowDireaciton(View v) {
        // Focus is set just before showing. The showAsDropDown overload with a gravity argument
        // needs API 19, which the annotation declares.
        mPopWindowProtocol.setFocusable(true);
        mPopWindowProtocol.showAsDropDown(v, -5, 0, 5);
    }

    /**
     * settings values.
     *
     * @param Setvalues which value to set (1 - 5) .
     */
    private void settingValue(final int Setvalues, String code, String inputValues, String aFloat, boolean isPwd) {
        // Password inputs are left out of the log.
        Logger2.debug(TAG, "settings values:" + code + ":" + (isPwd ? "" : inputValues));
        DialogUtil.showConfig4gDialog(mContext, code, aFloat, inputValues, isPwd, new DialogUtil.ConfirmListener() {

            @Override
            public void onConfirmed(Dialog dialog, String value, String name) {

                // Each field has its own key: 1 to 4 send the APN name, number, user and password
                // with length 16 to keys 43500, 43516, 43532 and 43548.
                if (Setvalues == 1) {
                    mPresenter.sendData(43500, value, 16);

                } else if (Setvalues == 2) {
                    mPresenter.sendData(43516, value, 16);


                } else if (Setvalues == 3) {

                    mPresenter.sendData(43532, value, 16);
                } else if (Setvalues == 4) {
                    mPresenter.sendData(43548, value, 16);
                    mTvApnPwd.setText(value);
                } else if (Setvalues == 5) {
                    // A PIN shorter than 4 or longer than 8 characters only shows a toast and
                    // returns. The dialog stays open and nothing is sent; for example, "12" is
                    // rejected.
                    if (value.length() < 4 || value.length() > 8) {
                        Toast.makeText(mContext, R.string.PinCode_length, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mPresenter.sendData(43568, value, 4);
                    Logger2.info(TAG, "isUnLockSucess" + isUnLockSucess);
                    // The flag is set only while no unlock has succeeded, so the delayed status
                    // read shows its result dialog at most until then.
                    if (isUnLockSucess) {
                        isshowpintoast = false;
                    } else {
                        isshowpintoast = true;
                    }
                    Logger2.info(TAG, "isshowpintoast" + isshowpintoast);
                    // The PIN status is read again 2000 ms after the write, and setPINStatus
                    // handles the answer.
                    mTvPinNum.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPresenter.readPINCheckStatus();

                        }
                    }, 2000);

                }

                // Every accepted value except an out-of-range PIN reaches here: the progress
                // dialog opens and the input dialog closes.
                showProgressDialog();
                dialog.dismiss();
            }
        });
    }

    /**
     * make toast.
     *
     * @param content is content .
     */
    public void makeToast(String content) {

        // Restyles the platform toast with white, centered text on the toast_back background.
        Toast toast = Toast.makeText(mContext, content, Toast.LENGTH_SHORT);
        View view = toast.getView();
        TextView message = (TextView) view.findViewById(android.R.id.message);
        message.setTextColor(getResources().getColor(R.color.color_white));
        message.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.toast_back);
        toast.setView(view);
        toast.show();
    }

    /**
     * touch screen to hide soft interface .
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting a finger anywhere the activity handles hides the soft keyboard. Other actions
        // are only logged, and the event is always passed to the superclass.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            inputMethodManager
                .hideSoftInputFromWindow(ConfigSimCardNewActivity.this.getWindow().getDecorView().getWindowToken(),
                    0);

        } else {
            Logger2.error(TAG, "code cc");

        }
        return super.onTouchEvent(event);
    }

    /**
     * Used only for the APN number field on the matching devices, where it limits typing to the
     * characters below.
     */
    private static class NumericKeyListener extends NumberKeyListener {
        @Override
        protected char[] getAcceptedChars() {//rule which permit input
            return "0123456789_-#*%".toCharArray();
        }

        @Override
        public int getInputType() {
            return 12288;
        }
    }
}

/*
 * Shows a device's RS485 port settings (protocol, baud rate, parity and communication address) and
 * writes user changes back through a presenter. onCreate reads two boolean intent extras, builds
 * the views, fills the option lists and asks the presenter for the current values, which come back
 * in readRS485InfoResult. The fields protocolType, rateType and checkType hold the shared
 * selection state; both the read callback and the dropdown popups write them. Commit first asks
 * RegisterReader whether a search is running, then validates the address and writes; submitResult
 * re-reads on success.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.RS485ConfigNewEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.RS485ConfigNewPresenter;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.RS485ConfigNewPresenterImpl;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.RS485ConfigNewView;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.ArrayList;

/**
 * 485口配置参数展示
 */
public class RS485ConfigNewActivity extends MateBaseActivity implements View.OnClickListener, RS485ConfigNewView {

    private static final String TAG = "RS485ConfigNewActivity";
    private TextView mTvBandList;
    private TextView mTvTypeCheck;
    private TextView mTvProtocol;
    private ArrayList<String> baudRateStrs;
    private ArrayList<String> checkStrs;
    private ArrayList<String> protocolStrs;
    private ImageView mIvCheck, mIvProtocol, mIvBaud;

    private EditText mEtStopIndex;
    private LinearLayout mComminicationAddressLayout; //通信地址配置
    private PopupWindow mPopWindowProtocol;
    /**
     * Tells the single popup item listener which field the click belongs to: 0 is protocol, 1 is
     * baud rate, 2 is parity.
     */
    private int mPopType;
    private TextView title;
    private TextView titleRight;
    private Context mContext;
    private Button mBtPortCommit;

    /**
     * protocolType is 1-based with 0 meaning "NA", while rateType and checkType are 0-based
     * indices into baudRateStrs and checkStrs.
     */
    private int protocolType;
    private int rateType;
    private int checkType;
    /**
     * Holds the integer address last shown from a read or last submitted.
     */
    private int addrssStr;

    /**
     * Either flag hides the address row; the second flag, together with the M-series check, picks
     * the readRS485Info/writeRS485Info path over the general one.
     */
    private boolean mIsTagCnTypeTip;
    private boolean mIsTagDbTypeTip;

    private RS485ConfigNewPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rs485_config);
        Intent tmpIntent = getIntent();
        if (tmpIntent != null) {
            // If reading the extras throws, both flags stay false, so the address row stays
            // visible and the general read/write path is used.
            try {
                mIsTagCnTypeTip = tmpIntent.getBooleanExtra("TagCnTypeTip", false);
                mIsTagDbTypeTip = tmpIntent.getBooleanExtra("TagDbTypeTip", false);
            }catch(Exception e) {
                Logger2.error(TAG,"mIsTagCnTypeTip Exception");
            }
        }

        Logger2.debug(TAG,"mIsTagCnTypeTip:" + mIsTagCnTypeTip + ",mIsTagDbTypeTip:" + mIsTagDbTypeTip);
        // initViews must run first: it uses the flags read above, and the read started in
        // initDatas reports into views it creates.
        initViews();
        initDatas();
    }

    /**
     * 初始化数据
     */
    private void initDatas() {

        // List order is part of the mapping: protocol value 1..3 maps to index 0..2, and baud and
        // parity values index these lists directly.
        protocolStrs = new ArrayList<>();
        protocolStrs.add("MODBUS");
        protocolStrs.add("Sunspec");
        protocolStrs.add("AVM");

        baudRateStrs = new ArrayList<>();
        baudRateStrs.add("4800");
        baudRateStrs.add("9600");
        baudRateStrs.add("19200");

        checkStrs = new ArrayList<>();
        checkStrs.add(this.getString(R.string.new_rs485config_not_checkout));
        checkStrs.add(this.getString(R.string.new_rs485config_odd_numbered));
        checkStrs.add(this.getString(R.string.new_rs485config_even_checkout));
        // mContext must be set before the presenter is built, because it is passed to it and used
        // later for toasts.
        mContext = this;
        mPresenter = new RS485ConfigNewPresenterImpl(this, mContext);
        // Closed again by readRS485InfoResult once the read reports back.
        showProgressDialog();
        if (mIsTagDbTypeTip && DeviceConfig.isInMSeries("")) {
            mPresenter.readRS485Info();
        } else {
            mPresenter.readRS485GeneralInfo();
        }
    }


    /**
     * 初始化控件
     */
    private void initViews() {
        mTvBandList = (TextView) findViewById(R.id.tv_baud_list);
        mTvTypeCheck = (TextView) findViewById(R.id.tv_type_check);

        mTvProtocol = (TextView) findViewById(R.id.tv_protocol_list);
        mEtStopIndex = (EditText) findViewById(R.id.stop_index);
        // The hinted range matches the 1..247 check in sendData.
        mEtStopIndex.setHint(this.getString(R.string.rang1) + "[1,247]");
        ImageView reBack = (ImageView) findViewById(R.id.iv_arrow);
        reBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.center_text);
        title.setText(R.string.new_rs485config_setting);
        titleRight = (TextView) findViewById(R.id.right_text);
        titleRight.setVisibility(View.GONE);

        mComminicationAddressLayout = (LinearLayout) findViewById(R.id.comminication_address_layout);
        // Even when hidden, mEtStopIndex is still filled by the read result, so sendData's address
        // check passes with the value read from the device.
        if(mIsTagCnTypeTip || mIsTagDbTypeTip) {
            mComminicationAddressLayout.setVisibility(View.GONE);
            findViewById(R.id.view_bottom).setVisibility(View.GONE);
        } else {
            mComminicationAddressLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.view_bottom).setVisibility(View.VISIBLE);
        }

        mTvProtocol.setOnClickListener(this);
        mTvTypeCheck.setOnClickListener(this);
        mTvBandList.setOnClickListener(this);
        mBtPortCommit = (Button) findViewById(R.id.port_commit);
        mBtPortCommit.setOnClickListener(this);

        mIvProtocol = (ImageView) findViewById(R.id.iv_protocol);
        mIvBaud = (ImageView) findViewById(R.id.iv_baud);
        mIvCheck = (ImageView) findViewById(R.id.iv_check);

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View v) {
        // Anchors differ per field (view1, view3, view2) so each dropdown opens under its own row;
        // note the parity branch sets mPopType 2 and baud sets 1.
        if (v.getId() == R.id.tv_protocol_list) {//协议选择点击
            mPopType = 0;
            initPopData(protocolStrs, mIvProtocol);
            showArrowDireaciton(findViewById(R.id.view1));

        } else if (v.getId() == R.id.tv_type_check) {//校验类型选择点击
            mPopType = 2;
            initPopData(checkStrs, mIvCheck);
            showArrowDireaciton(findViewById(R.id.view3));

        } else if (v.getId() == R.id.tv_baud_list) {//波特率选择点击
            mPopType = 1;
            initPopData(baudRateStrs, mIvBaud);
            showArrowDireaciton(findViewById(R.id.view2));
        } else if (v.getId() == R.id.port_commit) {//提交数据

            clickCommitReadOptProgress();
        }
    }

    //显示控件下拉框
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showArrowDireaciton(View v) {
        // The popup is built non-focusable in initPopData and made focusable only here, just
        // before it is shown.
        mPopWindowProtocol.setFocusable(true);
        // The four-argument showAsDropDown needs API 19, hence the KitKat annotation; offset x -5,
        // y 0, and gravity 5 is Gravity.RIGHT.
        mPopWindowProtocol.showAsDropDown(v, -5, 0, 5);
    }

    /**
     * 控件下拉数据加载
     */
    private void initPopData(final ArrayList<String> items, final ImageView v) {

        // A new PopupWindow is built on every click and replaces mPopWindowProtocol, so
        // showArrowDireaciton always shows the latest one.
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.pop_dialog_list_view, null, false);
        // Fixed width of 200 dp converted to pixels; height wraps the list.
        int weight = SolarUtils.dpToPixels(context, 200.0F);
        mPopWindowProtocol = new PopupWindow(contentView,
                weight, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindowProtocol.setOutsideTouchable(true);
        mPopWindowProtocol.setFocusable(false);
        mPopWindowProtocol.setBackgroundDrawable(new ColorDrawable());
        ListView lvList = (ListView) contentView.findViewById(R.id.expert_list);
        lvList.setAdapter(new ArrayAdapter<String>(context, R.layout.item_spinner_list, R.id.item_content, items));
        // The arrow points up while the list is open; the dismiss listener below turns it back
        // down for any way of closing.
        v.setBackgroundResource(R.drawable.ic_arrow_top);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: choosing "Sunspec" (position 1) sets protocolType 2, while choosing
                // "19200" (position 2) sets rateType 2 and parity position 1 sets checkType 1.
                if (mPopType == 0) {
                    protocolType = position + 1;
                    mTvProtocol.setText(items.get(position));
                } else if (mPopType == 1) {
                    rateType = position;
                    mTvBandList.setText(items.get(position));
                } else if (mPopType == 2) {
                    checkType = position;
                    mTvTypeCheck.setText(items.get(position));
                }
                mPopWindowProtocol.dismiss();
            }
        });
        mPopWindowProtocol.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                v.setBackgroundResource(R.drawable.ic_arrow_down);
            }
        });
    }

    @Override
    public void readRS485InfoResult(RS485ConfigNewEntity rs485Entity) {
        // Also ends the dialog kept open after a successful submit, since submitResult re-reads
        // instead of closing it.
        closeProgressDialog();
        //协议展示
        if (rs485Entity.getProtocolPosition() == 0) {
            mTvProtocol.setText("NA");
        } else {
            mTvProtocol.setText(protocolStrs.get(rs485Entity.getProtocolPosition() - 1));
        }
        // Stored even when 0, so committing without picking a protocol sends 0.
        protocolType = rs485Entity.getProtocolPosition();
        //波特率展示
        if (rs485Entity.getRatePosition() < 0 || rs485Entity.getRatePosition() >= baudRateStrs.size()) {
            Toast.makeText(getApplication(), getResources().getString(R.string.get_baud_failed), Toast.LENGTH_SHORT).show();
        } else {

            mTvBandList.setText(baudRateStrs.get(rs485Entity.getRatePosition()));
            rateType = rs485Entity.getRatePosition();
        }
        //校验展示
        if (rs485Entity.getCheckPosition() < 0 || rs485Entity.getCheckPosition() >= checkStrs.size()) {
            // Same handling as baud: on a bad value checkType is left unchanged.
            Toast.makeText(getApplication(), getResources().getString(R.string.get_check_failed), Toast.LENGTH_SHORT).show();
        } else {
            mTvTypeCheck.setText(checkStrs.get(rs485Entity.getCheckPosition()));
            checkType = rs485Entity.getCheckPosition();
        }

        // 通讯地址展示
        mEtStopIndex.setText(rs485Entity.getAddressPosition() + "");
        addrssStr = rs485Entity.getAddressPosition();
    }

    @Override
    public void submitResult(boolean isOK, int errCode) {
        // The button is restored for both outcomes, undoing the disabled state set in sendData.
        mBtPortCommit.setText(R.string.sbumit);
        mBtPortCommit.setClickable(true);
        if (isOK) {
            // Uses the same condition as initDatas and sendData so the re-read matches the path
            // that was written; the progress dialog stays until the read result arrives.
            if (mIsTagDbTypeTip && DeviceConfig.isInMSeries("")) {
                mPresenter.readRS485Info();
            } else {
                mPresenter.readRS485GeneralInfo();
            }
            Toast.makeText(mContext, mContext.getResources().getString(R.string.new_gridparamsetting_setting_success), Toast.LENGTH_SHORT).show();
        } else {
            // Only failure closes the dialog here, because success hands it on to the re-read.
            closeProgressDialog();
        }
    }

    /**
     * 提交前检查是否正在搜索
     */
    private void clickCommitReadOptProgress() {
        Logger2.info(TAG, "clickLayoutReadOptProgress");
        // Stays up until the callback either blocks the commit or submitResult/readRS485InfoResult
        // close it.
        showProgressDialog();

        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean res) {
                Logger2.debug(TAG, "isSearch:" + res);
                // true means a search is running, so the write is refused rather than sent during
                // it.
                if (res) {
                    closeProgressDialog();
                    Toast.makeText(context, context.getString(R.string.fh_opt_search_cannot_tip), Toast.LENGTH_SHORT).show();
                } else {
                    sendData();
                }
            }
        });
    }

    /**
     * 提交数据
     */

    private void sendData() {
        // After a read the protocol field holds "NA" or a name, so this only fails if no read
        // result ever filled it.
        if (TextUtils.isEmpty(mTvProtocol.getText().toString().trim())) {
            closeProgressDialog();
            Toast.makeText(context, getResources().getString(R.string.invalide_protocol), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mEtStopIndex.getText())) {
            closeProgressDialog();
            Toast.makeText(getApplication(), getResources().getString(R.string.new_toast_addr), Toast.LENGTH_SHORT).show();
            return;
        }
        int stopIndex;
        try {
            stopIndex = Integer.parseInt(mEtStopIndex.getText().toString());
        } catch (NumberFormatException e) {
            // 无法解析的地址按超出范围处理
            stopIndex = -1;
        }
        // Example: "12" passes, "300" or "0" fails, and text that cannot be parsed arrives here as
        // -1 and fails too.
        if (stopIndex < 1 || stopIndex > 247) {// 地址只能1-247
            closeProgressDialog();
            Toast.makeText(getApplication(), getResources().getString(R.string.addr_range_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled so the user cannot submit twice while a write is pending; submitResult
        // re-enables it.
        mBtPortCommit.setText(R.string.new_rs485config_commting);
        mBtPortCommit.setClickable(false);
        addrssStr = stopIndex;
        // The same condition as the read in initDatas, so values are written through the path they
        // were read from.
        if (mIsTagDbTypeTip && DeviceConfig.isInMSeries("")) {
            mPresenter.writeRS485Info(protocolType, rateType, checkType, addrssStr);
        } else {
            mPresenter.writeRS485GeneralInfo(protocolType, rateType, checkType, addrssStr);
        }
        Logger2.debug(TAG, "protocolType:" + protocolType + " , rateType:" + rateType + "  checkType:" +
                checkType + "  mEtStopIndex: " + addrssStr);
    }
}

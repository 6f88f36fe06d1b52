/*
 * Lets the user switch dongle address assignment between automatic and manual and edit the address
 * used by the current mode. initDatas reads the auto flag through the presenter, then
 * readAddressAutoStatus stores it in enableStatu, switches the layout and reads register 47414
 * (manual) or 47401 (auto). readAddress then fills the matching field and closes the progress
 * dialog. Writes go through writeValues for the switch or writeAddressValues for the edit dialog.
 * A successful write re-runs this read chain, while a failed one closes the dialog and shows a
 * toast. enableStatu is the shared state that decides which field a read fills.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.ConfigDongleNewPresenter;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.ConfigDongleNewPresenterImpl;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.ConfigDongleNewView;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.math.BigDecimal;
import java.util.List;

public class ConfigDongleNewActivity extends MateBaseActivity implements View.OnClickListener, ConfigDongleNewView {


    private static final String TAG = "ConfigDongleNewActivity";
    private String[] dongleDbName;
    private List<SignalPoint> dongleDbSys;
    private ImageView mIvTtitleLeft;
    private ImageView mIvDongleAutoAddressEnable;
    private LinearLayout mLlDongleAddressAutoStartAddrItem;
    private TextView mTvdongleAddressAutoStartAddr;
    private LinearLayout mLlDongleCommunicateAddressItem;
    private TextView mTvdongleCommunicateAddress;
    private Context mContext;
    /**
     * Holds the last auto flag read from the device: 0 means manual and 1 means auto. It is 0
     * until the first read returns, and only readAddressAutoStatus changes it, never the switch
     * click.
     */
    private int enableStatu;
    private ConfigDongleNewPresenter mPresenter;
    private View view2;
    private View view3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configdongle);
        mContext = this;
        initViews();
        initDatas();
    }


    private void initDatas() {
        dongleDbName = getResources().getStringArray(R.array.dongle_type);
        Logger2.warn(TAG, "dongle initData --" + System.currentTimeMillis());
        mPresenter = new ConfigDongleNewPresenterImpl(this,this.mContext);
        // The progress dialog stays up across the flag read and the address read, and readAddress
        // closes it.
        showProgressDialog();
        mPresenter.readDongleIsAuto();
    }



    private void initViews() {
        TextView mHeadCenterText = ((TextView) findViewById(R.id.center_text));
        mHeadCenterText.setText(this.mContext.getString(R.string.dongle_sys_config));
        mIvTtitleLeft = findViewById(R.id.iv_arrow);
        mIvTtitleLeft.setOnClickListener(this);
        mIvDongleAutoAddressEnable = findViewById(R.id.iv_dongle_auto_address_enable);
        mIvDongleAutoAddressEnable.setOnClickListener(this);
        mLlDongleAddressAutoStartAddrItem = findViewById(R.id.ll_dongle_address_auto_start_addr_item);
        view2 = findViewById(R.id.view2);
        mTvdongleAddressAutoStartAddr = findViewById(R.id.dongle_address_auto_start_addr_tv);
        mTvdongleAddressAutoStartAddr.setOnClickListener(this);
        mLlDongleCommunicateAddressItem = findViewById(R.id.ll_dongle_communicate_address_item);
        view3 = findViewById(R.id.view3);
        mTvdongleCommunicateAddress = findViewById(R.id.dongle_communicate_address_tv);
        mTvdongleCommunicateAddress.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.iv_arrow) {
            finish();

        } else if (vId == R.id.iv_dongle_auto_address_enable) {//自动分配使能
            // The value written is the opposite of the stored state. For example, enableStatu 0
            // writes 1 and shows the switch as on. The icon changes before the write, and
            // writeResult puts it back from enableStatu if the write fails.
            int isChecked = 0;
            if (enableStatu == 0) {
                mIvDongleAutoAddressEnable.setImageResource(R.drawable.switch_on_fushionhome);
                isChecked = 1;
            } else {
                mIvDongleAutoAddressEnable.setImageResource(R.drawable.switch_off_fushionhome);
            }
            showProgressDialog();
            //地址自动分配使能
            mPresenter.writeValues(47400, 1, isChecked);

        } else if (vId == R.id.dongle_address_auto_start_addr_tv) {//自动获取地址起始地址

            // Both address fields open the same edit dialog, differing only in the target
            // register: 47401 for the auto start address and 47414 for the manual address.
            showSetValueDialog(mTvdongleAddressAutoStartAddr.getText().toString(), 47401, mContext.getString(R.string.dongle_address_auto_start_addr));
        } else if (vId == R.id.dongle_communicate_address_tv) {
            showSetValueDialog(mTvdongleCommunicateAddress.getText().toString(), 47414, mContext.getString(R.string.dongle_communicate_address));
        }
    }

    @Override
    public void readAddressAutoStatus(int value) {
        // setLayoutByEnable uses its argument rather than the field, so setting enableStatu after
        // it does not change the layout.
        setLayoutByEnable(value);
        enableStatu = value;
        // A value other than 0 or 1 starts no address read, so readAddress is not reached for that
        // value.
        if (value == 0) {//手动配置
            mPresenter.readAddress(47414, 1);//读取设置dongle地址
        } else if (value == 1) {//自动配置
            mPresenter.readAddress(47401, 1);
        }
    }

    @Override
    public void readAddress(int value) {
        closeProgressDialog();
        // The field to fill is chosen by enableStatu, which readAddressAutoStatus set before it
        // started this read.
        if (enableStatu == 0) {//手动配置
            mTvdongleCommunicateAddress.setText(value + "");
        } else if (enableStatu == 1) {//自动配置
            mTvdongleAddressAutoStartAddr.setText(value + "");
        }
    }

    @Override
    public void writeResult(boolean result, int value) {
        // On success the progress dialog is left open, because the re-read chain ends in
        // readAddress, which closes it and refreshes enableStatu.
        if (result) {
            mPresenter.readDongleIsAuto();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.new_gridparamsetting_setting_success), Toast.LENGTH_SHORT).show();
        } else {
            closeProgressDialog();
            // Puts the switch icon back to the last confirmed state, undoing the change onClick
            // made before writing.
            setLayoutByEnable(enableStatu);
            Toast.makeText(mContext, mContext.getResources().getString(R.string.setting_f), Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void writeAddressResult(boolean result, int value) {
        // Follows the same success path as writeResult. No icon reset is needed on failure,
        // because an address write never touches the switch.
        if (result) {
            mPresenter.readDongleIsAuto();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.new_gridparamsetting_setting_success), Toast.LENGTH_SHORT).show();
        } else {
            closeProgressDialog();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.setting_f), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Only 1 selects the auto layout. Any other value, 2 for example, falls through to the manual
     * layout.
     */
    private void setLayoutByEnable(int value) {
        if (value == 1) {//自动配置
            mIvDongleAutoAddressEnable.setImageResource(R.drawable.switch_on_fushionhome);
            mLlDongleAddressAutoStartAddrItem.setVisibility(View.VISIBLE);
            mLlDongleCommunicateAddressItem.setVisibility(View.GONE);
            view2.setVisibility(View.VISIBLE);
            view3.setVisibility(View.GONE);
        } else {//手动配置
            mIvDongleAutoAddressEnable.setImageResource(R.drawable.switch_off_fushionhome);
            mLlDongleAddressAutoStartAddrItem.setVisibility(View.GONE);
            mLlDongleCommunicateAddressItem.setVisibility(View.VISIBLE);
            view2.setVisibility(View.GONE);
            view3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 参数设置弹框
     *
     * @param currentValue 当前显示的值
     * @param register     寄存器地址
     */
    private void showSetValueDialog(String currentValue, final int register, String title) {
        StringBuilder sb;
        sb = new StringBuilder();
        // Builds the range text ending in "[1,247]". The dialog shows it and hands it back as ran
        // for checkRangeValue to check the input against.
        sb.append(getString(R.string.rang1)).append("[").append(1).append(",").append(247).append("]");
        String ran = sb.toString();
        Logger2.debug(TAG, "settings values text:" + currentValue);
        DialogUtil.showExpertEditDialog(this.mContext, title, ran, currentValue, 1,
                new DialogUtil.ConfirmListener() {
                    @Override
                    public void onConfirmed(Dialog dialog, String value, String ran) {
                        BigDecimal bigDecimal;
                        Logger2.info(TAG, "settingValue :" + value + ",ran :" + ran);
                        // Return code 1 means illegal input and 2 means out of range. Both return
                        // before dismiss, so the dialog stays open for another try.
                        if (SolarUtils.checkRangeValue(context, value, ran) == 1) {

                            //非法输入
                            Toast.makeText(ConfigDongleNewActivity.this.mContext, R.string.illegal_value, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (SolarUtils.checkRangeValue(context, value, ran) == 2) {
                            //输入值不在范围之内
                            Toast.makeText(ConfigDongleNewActivity.this.mContext, R.string.value_not_in, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        dialog.dismiss();

                        // The input is rounded half up to a whole number. For example, "12.5"
                        // becomes 12.5f, then the BigDecimal "12.5", then 13, while "3" stays 3.
                        float temp = Float.parseFloat(value);
                        Logger2.info(TAG, "temp :" + temp);
                        bigDecimal = new BigDecimal(String.valueOf(temp * 1.0f));
                        temp = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        int resultValue = (int) temp;
                        Logger2.info(TAG, "temp :" + temp + ",real--" + resultValue);
                        showProgressDialog();
                        //下发
                        mPresenter.writeAddressValues(register, 1, resultValue);

                    }
                });
    }

}

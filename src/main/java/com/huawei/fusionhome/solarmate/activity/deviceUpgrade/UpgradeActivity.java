/*
 * Shows the installed versions of the inverter, battery (DC-DC and BMS), optimizer, PLC or safety
 * box and backup, and opens UpgradeDeviceActivity for the row tapped with an upgrade type and the
 * version text on screen. The presenter, built with this activity as its view, is asked for
 * versions on every onResume. It answers through setBasicVersion, which closes the progress
 * dialog, reads the optimizer search flag and fills or hides each row. While that flag is set, no
 * upgrade row or optimizer link opens, and the labels are greyed.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.OptimizerVersionActivity;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.model.DeviceUpgradeEntity;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.presenter.DeviceUpgradePresenter;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.presenter.DeviceUpgradePresenterImpl;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.view.IDeviceViewListener;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

/**
 * 设备升级入口页面，展示各部件版本并跳转到对应升级页面
 **/
public class UpgradeActivity extends MateBaseActivity implements OnClickListener, IDeviceViewListener {
    public final static String TAG = "UpgradeActivity";

    private TextView inverterVersion;

    private TextView tvInverterUpgrade;

    private TextView tvBatteryUpgrade;

    private TextView tvOptimizerUpgrade;

    private TextView mOptimizerVersionDetail;

    private TextView mDcVersionDetail;
    private TextView mBmsVersionDetail;
    private TextView mPlcVersionDetail;

    private TextView mBackupVersionDetail;

    private TextView tvPlcUpgrade;

    private LinearLayout mLBackupUpgradeInfo;

    private TextView mTvBackupUpgrade;
    private RelativeLayout mRBackupUpgrade;

    private RelativeLayout inverterUpgrade;

    private RelativeLayout yhqUpgrade;

    private RelativeLayout plcUpgrade;

    private RelativeLayout optimizerUpgrade;
    /**
     * Set from each loaded entity. While true, clicks only show a toast and the optimizer version
     * text is not refreshed.
     */
    private boolean mIsOptSearching = false;

    private DeviceUpgradePresenter deviceUpgradePresenter;

    /**
     * Created in the constructor so it exists before onCreate and onResume use it.
     */
    public UpgradeActivity() {
        deviceUpgradePresenter = new DeviceUpgradePresenterImpl(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_new);
        initView();
        HeadBarHelper.setHeadBar(this, null, true,
                getResources().getString(R.string.device_upgrade), null, false, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The head bar's back action just finishes this screen.
                        finish();
                    }
                }, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so versions reload after an upgrade page closes; the
        // dialog stays up until setBasicVersion.
        showProgressDialog();
        deviceUpgradePresenter.getVersion(this);
    }

    private void initView() {

        inverterVersion = findViewById(R.id.tv_inverter_version);
        inverterUpgrade = findViewById(R.id.upgrade_inverter);
        yhqUpgrade = findViewById(R.id.upgrade_yhq);
        plcUpgrade = findViewById(R.id.upgrade_plc);
        optimizerUpgrade = findViewById(R.id.upgrade_optimizer);
        mDcVersionDetail = findViewById(R.id.dc_version_detail);
        mBmsVersionDetail = findViewById(R.id.bms_version_detail);
        mPlcVersionDetail = findViewById(R.id.plc_version_detail);
        mOptimizerVersionDetail = findViewById(R.id.optimizer_version_detail);
        tvInverterUpgrade = findViewById(R.id.tv_inverter_upgrade);
        tvBatteryUpgrade = findViewById(R.id.tv_battery_upgrade);
        tvOptimizerUpgrade = findViewById(R.id.tv_optimizer_upgrade);
        tvPlcUpgrade = findViewById(R.id.tv_plc_upgrade);
        mBackupVersionDetail = findViewById(R.id.backup_version_detail);
        mLBackupUpgradeInfo = findViewById(R.id.ll_backup_show);
        mRBackupUpgrade = findViewById(R.id.upgrade_backup);
        mTvBackupUpgrade = findViewById(R.id.tv_backup_upgrade);

        mRBackupUpgrade.setOnClickListener(this);

        inverterUpgrade.setOnClickListener(this);
        yhqUpgrade.setOnClickListener(this);

        plcUpgrade.setOnClickListener(this);

        optimizerUpgrade.setOnClickListener(this);

        // Cleared so the battery extras are empty strings until versions load.
        mDcVersionDetail.setText("");
        mBmsVersionDetail.setText("");

        // Demo users see this fixed version until loaded versions replace it.
        if (SolarUtils.isDemoUser()) {
            inverterVersion.setText("HWV0001U");
        }

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Checked before any intent is built, so no row opens while the optimizer search flag is
        // set.
        if (mIsOptSearching) {
            Logger2.info(TAG, "onClick mIsOptSearching return");
            Toast.makeText(context, context.getString(R.string.fh_opt_search_upgrade_tip),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent1 = new Intent(this, UpgradeDeviceActivity.class);
        if (i == R.id.upgrade_inverter) {
            intent1.putExtra("upgrade_type", UpgradeType.TPYE_UPGRADE_INVERT);// 升级类型
            // Each VERSION extra carries whatever the row's TextView shows. For example, the
            // optimizer row passes the mismatch message text when its version was
            // VersionCodeUnLike.
            intent1.putExtra("VERSION", inverterVersion.getText().toString());
            startActivity(intent1);
        } else if (i == R.id.upgrade_yhq) {
            Intent intent = new Intent(this, UpgradeDeviceActivity.class);
            Logger2.info(TAG, "create in cn!");
            // The battery row passes its two versions under separate extras instead of VERSION.
            intent.putExtra("battery_dc", mDcVersionDetail.getText().toString());
            intent.putExtra("battery_bms", mBmsVersionDetail.getText().toString());
            intent.putExtra("upgrade_type", UpgradeType.TPYE_UPGRADE_BATTERY);// 升级类型
            startActivity(intent);
        } else if (i == R.id.upgrade_optimizer) {
            Intent intent3 = new Intent(this, UpgradeDeviceActivity.class);
            Logger2.info(TAG, "create in yhq!");
            intent3.putExtra("VERSION", mOptimizerVersionDetail.getText().toString());
            intent3.putExtra("upgrade_type", UpgradeType.TPYE_UPGRADE_OPT);// 升级类型
            startActivity(intent3);
        } else if (i == R.id.upgrade_plc) {
            Intent intent2 = new Intent(this, UpgradeDeviceActivity.class);
            Logger2.info(TAG, "create in plc!");
            intent2.putExtra("VERSION", mPlcVersionDetail.getText().toString());
            intent2.putExtra("upgrade_type", UpgradeType.TPYE_UPGRADE_PLC);// 升级类型
            startActivity(intent2);

        } else if (i == R.id.upgrade_backup) {//backup
            Intent intent4 = new Intent(this, UpgradeDeviceActivity.class);
            Logger2.info(TAG, "create in backup!");
            intent4.putExtra("VERSION", mBackupVersionDetail.getText().toString());
            intent4.putExtra("upgrade_type", UpgradeType.TYPE_UPGRADE_BACKUP);// 升级类型
            startActivity(intent4);
        }
    }

    @Override
    public void setBasicVersion(DeviceUpgradeEntity deviceUpgradeEntity) {
        closeProgressDialog();
        // The search flag is refreshed before setUpgradeInfo, so setOptimizerData sees the flag
        // from this load.
        readOptSearchingState(deviceUpgradeEntity);
        setUpgradeInfo(deviceUpgradeEntity);
    }

    /**
     * Stores the search flag and greys or restores the upgrade labels to match.
     */
    private void readOptSearchingState(DeviceUpgradeEntity entity) {
        // 优化器搜索状态
        mIsOptSearching = entity.isSearch();
        if (mIsOptSearching) {
            updateUpGradeLayoutStatus(true);
        } else {
            updateUpGradeLayoutStatus(false);
        }
    }

    /**
     * click true means a search is running, so the labels are greyed; false restores red.
     */
    private void updateUpGradeLayoutStatus(boolean click) {
        Logger2.info(TAG, "updateUpGradeLayoutStatus click :" + click);
        // 无搜索状态，正常显示
        if (!click) {
            tvInverterUpgrade.setTextColor(getResources().getColor(R.color.red));
            tvBatteryUpgrade.setTextColor(getResources().getColor(R.color.red));
            tvOptimizerUpgrade.setTextColor(getResources().getColor(R.color.red));
            tvPlcUpgrade.setTextColor(getResources().getColor(R.color.red));
            mTvBackupUpgrade.setTextColor(getResources().getColor(R.color.red));

        } else {
            // 搜索状态，置灰标志位
            tvInverterUpgrade.setTextColor(getResources().getColor(R.color.color_gray));
            tvBatteryUpgrade.setTextColor(getResources().getColor(R.color.color_gray));
            tvOptimizerUpgrade.setTextColor(getResources().getColor(R.color.color_gray));
            tvPlcUpgrade.setTextColor(getResources().getColor(R.color.color_gray));
            // The optimizer version text is greyed here, but it is recoloured only by
            // setOptimizerData, and only when a version is present and no search runs.
            mOptimizerVersionDetail.setTextColor(getResources().getColor(R.color.color_gray));
            mTvBackupUpgrade.setTextColor(getResources().getColor(R.color.color_gray));

        }
    }

    /**
     * Each section's visibility follows its entity flag, and its text is updated only when shown;
     * hidden rows keep their earlier text.
     */
    public void setUpgradeInfo(DeviceUpgradeEntity deviceUpgradeEntity) {
        inverterVersion.setText(deviceUpgradeEntity.getInverterVersion());
        if (deviceUpgradeEntity.isShowPLC()) {
            findViewById(R.id.ll_plc_show).setVisibility(View.VISIBLE);
            TextView tvLablePlctitile = findViewById(R.id.lable_plc_titile);
            // The same PLC row is titled as a PLC upgrade or a safety-box upgrade depending on
            // DeviceConfig.hasFlagsEBit5.
            if (DeviceConfig.hasFlagsEBit5()) {
                tvLablePlctitile.setText(context.getString(R.string.plc_upgrade));
            } else {
                tvLablePlctitile.setText(context.getString(R.string.safety_box_upgrade));
            }
            // This text is what the PLC row later passes as VERSION.
            mPlcVersionDetail.setText(deviceUpgradeEntity.getPlcVersion());
            Logger2.info(TAG, "PlcVersion:" + deviceUpgradeEntity.getPlcVersion());
        } else {
            findViewById(R.id.ll_plc_show).setVisibility(View.GONE);
        }
        if (deviceUpgradeEntity.isShowBackup()) {
            mLBackupUpgradeInfo.setVisibility(View.VISIBLE);
            mBackupVersionDetail.setText(deviceUpgradeEntity.getBackupVersion());
        } else {
            mLBackupUpgradeInfo.setVisibility(View.GONE);
        }
        if (deviceUpgradeEntity.isShowOPT()) {
            findViewById(R.id.ll_optimizer_show).setVisibility(View.VISIBLE);
            setOptimizerData(deviceUpgradeEntity);
        } else {
            findViewById(R.id.ll_optimizer_show).setVisibility(View.GONE);
        }
        if (deviceUpgradeEntity.isShowBattery()) {
            findViewById(R.id.lly_battery).setVisibility(View.VISIBLE);
            // These two texts become battery_dc and battery_bms when the battery row is tapped.
            mDcVersionDetail.setText(deviceUpgradeEntity.getDcdcVersion());
            mBmsVersionDetail.setText(deviceUpgradeEntity.getBmsVersion());
        } else {
            findViewById(R.id.lly_battery).setVisibility(View.GONE);
        }

    }

    private void setOptimizerData(DeviceUpgradeEntity entity) {
        // Skips the update when the version is empty or a search runs, keeping the text and the
        // grey colour set during search.
        if (!TextUtils.isEmpty(entity.getOptVersion()) && !mIsOptSearching) {
            // VersionCodeUnLike is compared as a marker, not shown as a version: the row displays
            // a mismatch message in red and becomes a link to OptimizerVersionActivity.
            if (entity.getOptVersion().equals("VersionCodeUnLike")) {
                mOptimizerVersionDetail.setText(R.string.optimizer_versioncode_unlike);
                mOptimizerVersionDetail.setTextColor(getResources().getColor(R.color.red));
                mOptimizerVersionDetail.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The flag is checked again at click time, because a later load may have
                        // set it after this listener was attached.
                        if (mIsOptSearching) {
                            Toast.makeText(context, context.getString(R.string.fh_opt_search_upgrade_tip),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent singleOpitizerIntent = new Intent(UpgradeActivity.this, OptimizerVersionActivity.class);
                        startActivity(singleOpitizerIntent);
                    }
                });
            } else {
                mOptimizerVersionDetail.setText(entity.getOptVersion());
                // A real version is shown in a dark text colour, replacing the grey or red from
                // earlier states.
                mOptimizerVersionDetail.setTextColor(Color.parseColor("#222222"));
            }

        }
    }

}

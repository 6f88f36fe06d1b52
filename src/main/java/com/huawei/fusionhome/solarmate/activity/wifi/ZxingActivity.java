/*
 * Hosts a barcode scan screen: a CaptureManager from the zxing-android-embedded library drives the
 * camera inside a DecoratedBarcodeView, and each activity lifecycle step is forwarded to it. A
 * button toggles the torch. isLightOn follows the torch through the view's callbacks, so onClick
 * decides the next action from the state last reported.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * 扫码界面
 */
public class ZxingActivity extends Activity implements View.OnClickListener, DecoratedBarcodeView.TorchListener {

    private CaptureManager captureManager; // 扫码管理类

    private DecoratedBarcodeView mDBV;      // 包含预览框，扫描框的View
    private ImageView mSwitchBtn; // 闪光灯开关按钮
    private TextView mText;         // 闪光灯开关文字提示
    private boolean isLightOn = false;      // 闪光灯是否打开

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_zxing_fushionhome);

        mDBV = (DecoratedBarcodeView)findViewById(R.id.dbv_custom);
        mSwitchBtn = (ImageView)findViewById(R.id.btn_switch);
        mText = (TextView)findViewById(R.id.tv_text);

        if (!hasFlash()) {  // 没有闪光灯时隐藏开关按钮
            mSwitchBtn.setVisibility(View.GONE);
        }
        mDBV.setTorchListener(this);
        mDBV.getStatusView().setGravity(Gravity.CENTER_HORIZONTAL); // 状态文字在扫描框水平居中
        mDBV.setStatusText(getString(R.string.qr_code_positon_tip));// 状态文字提示内容

        mSwitchBtn.setOnClickListener(this);    // 闪光灯开关事件

        // Created after the view is set up; initializeFromIntent reads scan options from the
        // launching intent and the saved state, and runs before decode starts scanning.
        captureManager = new CaptureManager(this, mDBV);
        captureManager.initializeFromIntent(getIntent(), bundle);
        captureManager.decode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding pause and resume lets the manager stop and restart the camera preview along
        // with the activity.
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Both save variants forward to the manager, so its state is kept whichever one the system
        // calls.
        captureManager.onSaveInstanceState(outState);
    }

    // 闪光灯打开回调方法
    @Override
    public void onTorchOn() {
        isLightOn = true;
    }

    // 闪光灯关闭回调方法
    @Override
    public void onTorchOff() {
        isLightOn = false;
    }

    // 按键事件先交给扫码View处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the scan view consumes stop here; any others fall through to the default handling,
        // such as back.
        return mDBV.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    // 检查手机是否有闪光灯
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_switch) {
            // The image and text switch at once, while isLightOn changes only when the torch
            // callback arrives.
            if (isLightOn) {
                mSwitchBtn.setImageResource(R.drawable.icon_off);
                mText.setText(R.string.open_light);
                mDBV.setTorchOff();
            } else {
                mSwitchBtn.setImageResource(R.drawable.icon_on);
                mText.setText(R.string.close_light);
                mDBV.setTorchOn();
            }
        }
    }
}

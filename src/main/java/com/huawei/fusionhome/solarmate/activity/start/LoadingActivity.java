/*
 * Runs the startup screen. On Android 6.0 and later it first asks for external storage permission,
 * then reads the issuer of the app's signing certificate, starts an update check through an
 * UpdatePresenter when on an external network, and copies bundled upgrade packages to external
 * storage. Startup ends in one of three ways: opening GateActivity and finishing, launching the
 * system installer and killing the process, or finishing on Back. Callbacks through the
 * ILoadingView methods post to mHandler: message 0 opens the gate screen and message 1 refreshes
 * the download progress dialog. The progress views exist only after showDialogDownLoad has run.
 */
package com.huawei.fusionhome.solarmate.activity.start;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.NetworkUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

/**
 * Load application startup logic
 *
 */
public class LoadingActivity extends Activity implements ILoadingView {
    public static final String TAG = "LoadingActivity";

    /**
     * load time: ms
     */
    private static final int LOAD_TIME = 0;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private int perssionRequestCode = 1;

    /**
     * Built as the activity is constructed on the main thread, so handleMessage runs there.
     * LOAD_TIME is 0, so it serves both as the message code for the jump and as its delay, and the
     * jump is queued with no wait.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == LOAD_TIME) {
                Logger2.info(TAG, "mHandler msg.what == 0");
                jumpToGateActivity();
            } else if (1 == msg.what) {
                // Sent by showDownLoadProgress. tvProgress and progressBar are assigned only in
                // showDialogDownLoad, which is why that sender checks updateDialog first.
                int progress = msg.getData().getInt("progress");
                // For example, a value of 42 shows "42%" and moves the bar to 42.
                tvProgress.setText(progress + "%");
                progressBar.setProgress(progress);
            }
        }
    };

    /**
     * Null until initAppVerson creates it on an external network.
     */
    private UpdatePresenter mPresenter;
    /**
     * Issuer name of the signing certificate, filled by initCerts and returned by getCertsInfo. It
     * stays null if reading the certificate fails.
     */
    private String mAokPrincipal;

    private ProgressBar progressBar;
    private TextView tvProgress;

    /**
     * Assigned by showDialogDownLoad. Being non-null lets progress messages through, and
     * onClickCancel dismisses it.
     */
    private Dialog updateDialog;
    private int updateMode;

    /**
     * refresh process when showDownLoadProgress
     *
     * @param progress process
     */

    @Override
    public void showDownLoadProgress(int progress) {
        if (updateDialog != null) {
            // Progress goes through the handler rather than touching the views here, so the view
            // update runs on the main thread's queue.
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("progress", progress);
            message.setData(bundle);
            message.what = 1;
            mHandler.sendMessage(message);
        }
    }

    /**
     * getCertsInfo
     *
     * @return result
     */
    @Override
    public String getCertsInfo() {
        return mAokPrincipal;
    }

    /**
     * jumpGateActivity
     */
    @Override
    public void jumpGateActivity() {
        jumpToGateActivity();
    }

    /**
     * installApk
     *
     * @param path SavePath
     */
    @Override
    public void installApk(String path) {
        // A null or empty path does nothing and leaves the screen open.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Ends this app's process as soon as the installer is launched, so nothing after this
            // line runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void showMessage(String msg) {
        // The message text is ignored, and startup simply continues to the gate screen.
        jumpToGateActivity();
    }


    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {


    }

    /**
     * en:Create View
     *
     * @param savedInstanceState save
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If another activity already sits below this one in the task, for example on a relaunch
        // while the app is running, this launch is dropped. The exception is when
        // SolarApplication.isAarVersion is set.
        if (!isTaskRoot() && !SolarApplication.isAarVersion) {
            finish();
            return;
        }

        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_loading);


        // Logs the daylight-saving and zone offsets in milliseconds, for example 3600000 and
        // 3600000 for a zone one hour ahead of UTC during summer time.
        Calendar cal = Calendar.getInstance();
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        int rawOffset = cal.get(Calendar.ZONE_OFFSET);
        Logger2.info(TAG, "SummerTime :" + dstOffset + "; TimeZone :" + rawOffset);
        Logger2.info(TAG, "Enter the LoadingActivity Interface --OnCreate");
        // The rest of startup continues either right away or after the permission answer arrives.
        initPerssion();

    }

    /**
     * jumpToGateActivity
     */
    private void jumpToGateActivity() {

        // These defaults survive only if reading the extras throws. A missing extra yields null
        // instead.
        String localToolsSSID = "";
        String localToolsPSW = "";

        // Get local tools wifi info
        Intent intent1 = getIntent();
        SafeIntent safeIntent = new SafeIntent(intent1);
        if (intent1 != null) {
            try {
                localToolsSSID = safeIntent.getStringExtra("localToolsSSID");
                localToolsPSW = safeIntent.getStringExtra("localToolsPSW");
            } catch (Exception e) {
                Logger2.error(TAG, "getStringExtraException");
            }
        }

        Intent localIntent = new Intent(this, GateActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing GateActivity in the task and
        // removes any activities above it, instead of stacking a new one.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        localIntent.putExtra("localToolsSSID", localToolsSSID);
        localIntent.putExtra("localToolsPSW", localToolsPSW);
        startActivity(localIntent);
        // Finishing keeps the loading screen out of the back stack.
        finish();

    }

    private void initPerssion() {
        // From Android 6.0 on, the remaining startup waits for onRequestPermissionsResult. Earlier
        // versions grant permissions at install time, so they go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                perssionRequestCode
            );
        } else {
            // The order matters. initCerts fills mAokPrincipal before initAppVerson starts the
            // presenter. The asset copy runs synchronously on the main thread, so it finishes
            // before any queued jump message is handled.
            initCerts();
            initAppVerson();
            copyUpgradePackageFromAssets();
        }
    }

    private void initCerts() {
        try {
            PackageInfo info = LoadingActivity.this.getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is read. Its bytes are parsed as an X.509 certificate to
            // obtain the issuer distinguished name.
            Signature signature = info.signatures[0];
            CertificateFactory certificateFactorys = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) certificateFactorys
                .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
            X500Principal x500Principal = certificate.getIssuerX500Principal();
            mAokPrincipal = x500Principal.toString();
        } catch (Exception e) {
            // Any failure here, such as a missing signature or a parse error, is only logged and
            // leaves mAokPrincipal null.
            Logger2.warn(TAG, "initCerts msg = " + e.getMessage(), e);
        }
    }

    private void initAppVerson() {
        // On a network that reaches the app server, ask it for the latest version first.
        if (NetworkUtils.isExternalNetwork(this)) {
            // No jump is queued on this path. Leaving the screen then depends on calls back
            // through the ILoadingView methods.
            mPresenter = new UpdatePresenter();
            mPresenter.attach(this);
            mPresenter.getAppVer("http://appserver.example/na/appversion");
            return;
        }
        // Off the external network, the gate screen is opened through the handler with no delay.
        Message msg = mHandler.obtainMessage(LOAD_TIME);
        // Send message
        mHandler.sendMessageDelayed(msg, LOAD_TIME);
    }

    /**
     * On every call this applies a default Configuration to the activity's Resources. Values read
     * through it therefore ignore user settings; for example, font scale is forced to 1.0.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * showUpdateMode
     *
     * @param mode    mode
     * @param version version
     */
    @Override
    public void showUpdateMode(int mode, String version) {
        updateMode = mode;
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_app_update, null);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.dialog_spinner_new_ll);
        final TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        final ImageView ivCheck = (ImageView) view.findViewById(R.id.iv_check);
        ivCheck.setSelected(false);
        TextView tvCheck = (TextView) view.findViewById(R.id.tv_check);
        RelativeLayout rlUpdate = (RelativeLayout) view.findViewById(R.id.rl_update);
        RelativeLayout rlLater = (RelativeLayout) view.findViewById(R.id.rl_later);
        // The optional mode shows the remind checkbox, its label and the later button. Any other
        // mode value hides them, leaving update or Back as the only ways out.
        if (mode == 0) {//optional update 0, otherwise forced update
            ivCheck.setVisibility(View.VISIBLE);
            tvCheck.setVisibility(View.VISIBLE);
            rlLater.setVisibility(View.VISIBLE);
            // update_tips is a format string whose placeholder receives the offered version.
            String systemLanguage = getResources().getString(R.string.update_tips);
            tvContent.setText(String.format(systemLanguage, version));
        } else {
            ivCheck.setVisibility(View.GONE);
            tvCheck.setVisibility(View.GONE);
            rlLater.setVisibility(View.GONE);
            tvContent.setText(R.string.update_enforce_tips);
        }
        final Dialog dialog = new Dialog(this, R.style.custom_dialog2);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The dialog content is two thirds of the screen width; for example, a 1080 px wide
        // display gives 720 px.
        int width = wm.getDefaultDisplay().getWidth();
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams(); //Obtain the current layout parameters (create the corresponding Width; height)
        linearParams.width = width * 2 / 3; // Current view width
        linearLayout.setLayoutParams(linearParams); //Set the width of the real implementation
        dialog.setContentView(view);
        // Outside touches are ignored. Back is caught by the key listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog and finishes the loading screen without opening the gate
                // screen.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                    return true;
                }
                return false;
            }
        });
        rlUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog must exist before the download starts, so that progress
                // messages find their views.
                dialog.dismiss();
                showDialogDownLoad();
                mPresenter.startDownload();
            }
        });
        rlLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Skipping the update continues to the gate screen and clears the stored
                // USER_NAME.
                Message msg = mHandler.obtainMessage(LOAD_TIME);
                // Send message
                mHandler.sendMessageDelayed(msg, LOAD_TIME);
                PreferencesUtils.getInstance().putString2("USER_NAME", "");
            }
        });
        ivCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the checkbox stores the offered version, and deselecting it clears the
                // stored value.
                if (ivCheck.isSelected()) {
                    ivCheck.setSelected(false);
                    PreferencesUtils.getInstance().putString2("", "");
                } else {
                    ivCheck.setSelected(true);
                    PreferencesUtils.getInstance().putString2("", version);
                }
            }
        });
        tvCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label toggles the same state as the checkbox icon, so tapping either has the
                // same effect.
                if (ivCheck.isSelected()) {
                    ivCheck.setSelected(false);
                    PreferencesUtils.getInstance().putString2("", "");
                } else {
                    ivCheck.setSelected(true);
                    PreferencesUtils.getInstance().putString2("", version);
                }
            }
        });


    }

    /**
     * Assigns tvProgress, progressBar and updateDialog, which the handler's progress message and
     * onClickCancel rely on.
     */
    private void showDialogDownLoad() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_app_update_progress, null);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_container);
        tvProgress = (TextView) view.findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        updateDialog = new Dialog(this, R.style.custom_dialog2);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams(); //Obtain the current layout parameters (create the corresponding Width; height)
        linearParams.width = width * 2 / 3; // Current view width
        linearLayout.setLayoutParams(linearParams); //Set the width of the real implementation
        updateDialog.setContentView(view);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
        // Not cancelable, so Back cannot close it. The cancel button below only forwards a request
        // to the presenter.
        updateDialog.setCancelable(false);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here. onClickCancel is the method that dismisses it.
                mPresenter.setCancelDownLoad(true);
            }
        });
    }

    @Override
    public void showInstallDialog(final String path) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_app_install, null);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.dialog_spinner_new_ll);
        final TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvContent.setText(R.string.install_apk_tips);
        RelativeLayout rlUpdate = (RelativeLayout) view.findViewById(R.id.rl_update);
        RelativeLayout rlLater = (RelativeLayout) view.findViewById(R.id.rl_later);

        final Dialog dialog = new Dialog(this, R.style.custom_dialog2);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams(); //Obtain the current layout parameters (create the corresponding Width; height)
        linearParams.width = width * 2 / 3; // Current view width
        linearLayout.setLayoutParams(linearParams); //Set the width of the real implementation
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        // Neither Back nor an outside touch closes it, so one of the two buttons has to be
        // pressed.
        dialog.setCancelable(false);
        dialog.show();
        rlUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same install-and-exit steps as installApk, but without its empty-path check.
                File file = new File(path);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        rlLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing later goes on to the gate screen and clears USER_NAME, like the other
                // skip paths.
                dialog.dismiss();
                Message msg = mHandler.obtainMessage(LOAD_TIME);
                // Send message
                mHandler.sendMessageDelayed(msg, LOAD_TIME);
                PreferencesUtils.getInstance().putString2("USER_NAME", "");
            }
        });

    }

    @Override
    public void onClickCancel() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        // <external storage>/FusionHome/Apk
        String path = Environment.getExternalStorageDirectory().getPath()
                + File.separator + "FusionHome" + File.separator
                + "Apk";
        File file = new File(path);
        // Only entries directly inside the Apk folder are deleted. A non-empty subfolder fails to
        // delete, and that failure is just logged.
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].delete()) {
                        continue;
                    }
                    Logger2.debug(TAG, "Delete file[" + i + "]failed.");
                }
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Consuming Back's key-up stops the default handling from finishing the loading screen.
        // Open dialogs handle Back themselves.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Logs each granted permission. A grantResults array shorter than permissions is
        // tolerated.
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults != null && grantResults.length > i) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Logger2.info(TAG, "onGranted: permissions :" + permissions[i]);
                    }
                }
            }
        }

        // Only the first result, WRITE_EXTERNAL_STORAGE, decides. If write is granted and read
        // denied, startup still resumes as on older systems. If write is denied, startup goes
        // straight to the gate screen and clears USER_NAME.
        if (perssionRequestCode == requestCode) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger2.info(TAG, "GET PERMISSION_GRANTED ");
                initCerts();
                initAppVerson();
                copyUpgradePackageFromAssets();
            } else {
                Logger2.info(TAG, "NOT GET PERMISSION_GRANTED");
                Message msg = mHandler.obtainMessage(LOAD_TIME);
                // Send message
                mHandler.sendMessageDelayed(msg, LOAD_TIME);
                PreferencesUtils.getInstance().putString2("USER_NAME", "");
            }
        }
    }

    private void copyUpgradePackageFromAssets() {
        //priority loading of the built-in upgrade packages
        Logger2.info(TAG, "Priority loading of the built-in upgrade package, isFolderExists:" + MachineRecognitionUtils
            .ensureDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FusionHome/UpgradeDevice/")
            + ",china :" + SolarUtils.copyAsset(this, "SUN2000LV100R001C00SPC114_package.zip",
            Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/FusionHome/UpgradeDevice/SUN2000LV100R001C00SPC114_package.zip")
            + ",japan :" + SolarUtils.copyAsset(this, "SUN2000LV100R001C12SPC107_package.zip",
            Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/FusionHome/UpgradeDevice/SUN2000LV100R001C12SPC107_package.zip")
            + ",us :" + SolarUtils.copyAsset(this, "SUN2000LV100R001C10SPC107_package.zip",
            Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/FusionHome/UpgradeDevice/SUN2000LV100R001C10SPC107_package.zip")
            + ",chinaChange :" + SolarUtils.copyAsset(this, "SUN2000LV100R001C00SPC330_package.zip",
            Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/FusionHome/UpgradeDevice/SUN2000LV100R001C00SPC330_package.zip")
            + ",threePhase :" + SolarUtils.copyAsset(this, "SUN2000MAV100R001C00SPC107_package.zip",
            Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/FusionHome/UpgradeDevice/SUN2000MAV100R001C00SPC107_package.zip")
            + ",optEu :" + SolarUtils.copyAsset(this, "SUN2000PV100R001C00SPC006_OPT_package.zip",
            Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/FusionHome/UpgradeDevice/SUN2000PV100R001C00SPC006_OPT_package.zip"));
    }

}

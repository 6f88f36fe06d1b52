/*
 * Lets the user pick up to three certificate files (a root .crt, a user .crt and a .key) through
 * the system file picker and hands them, with a password, to ConnectService for replacement. Each
 * pick button stores in nameTemp the label that should receive the result, then launches the
 * picker with a request code. onActivityResult checks the extension and stores the resolved path
 * as that label's tag. sendFile later gathers every tagged label into FileEntry objects and starts
 * the service. The outcome comes back as a local broadcast, which myReceiver turns into a success
 * or failure dialog; the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.FileEntry;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 替换安全证书界面
 *
 */
public class ManagerSSLFileActivity extends MateBaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to the picker decide which extension onActivityResult demands, so both
     * certificate buttons share REQUEST_CODE_CRT and only the key button uses REQUEST_CODE_KEY.
     */
    private final static int REQUEST_CODE_CRT = 1;
    private final static int REQUEST_CODE_KEY = 2;

    private Button rootFile;
    private Button userFile;
    private Button keyFile;
    private Button config;

    private TextView rootFileName;
    private TextView userFileName;
    private TextView keyFileName;
    /**
     * Points at the label (root, user or key) that the next picker result should fill; it is set
     * in onClick just before jumpToSd and read in onActivityResult.
     */
    private TextView nameTemp;
    private EditText psw;

    private Dialog progressDialog;

    private TextView tvHeadLeft;
    private TextView tvHeadMid;
    private TextView tvHeadRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_sslfile);
        rootFile = (Button) findViewById(R.id.root_file);
        rootFile.setOnClickListener(this);
        userFile = (Button) findViewById(R.id.user_file);
        userFile.setOnClickListener(this);
        keyFile = (Button) findViewById(R.id.key_file);
        keyFile.setOnClickListener(this);

        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadMid.setText(R.string.certify_replace);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setVisibility(View.GONE);

        rootFileName = (TextView) findViewById(R.id.root_value);
        userFileName = (TextView) findViewById(R.id.user_value);
        keyFileName = (TextView) findViewById(R.id.key_value);
        psw = (EditText) findViewById(R.id.key_psw);
        config = (Button) findViewById(R.id.config_file);
        config.setOnClickListener(this);
        // The loading dialog is built once here and reused; showDialog and closeDialog only toggle
        // it, and their isShowing checks make repeated calls harmless.
        progressDialog = DialogUtil.createLoadingDialog(context, false);
        // Registered before any send can happen, so the result broadcast from the service has a
        // listener.
        initReceiver();
        // Paired with setStop(true) in onDestroy, so the application flag is false exactly while
        // this screen exists.
        SolarApplication.getInstance().setStop(false);
    }

    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    private void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root_file:
                // The three pick cases differ only in the target label and the request code.
                nameTemp = rootFileName;
                jumpToSd(REQUEST_CODE_CRT);
                break;

            case R.id.user_file:
                nameTemp = userFileName;
                jumpToSd(REQUEST_CODE_CRT);
                break;

            case R.id.key_file:
                nameTemp = keyFileName;
                jumpToSd(REQUEST_CODE_KEY);
                break;

            case R.id.tv_head_left:
                finish();
                break;

            case R.id.config_file:
                // The replacement runs only after the user confirms this two-button dialog;
                // sendFile itself decides whether anything was chosen.
                DialogUtil.createTwoButtonDialog(this, "",
                        getString(R.string.sure_replace), "", "", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                sendFile();
                            }
                        });

                break;
        }
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "file_loader_result" action is handled, and its boolean extra defaults to
            // false, so a broadcast without "import_command_success" is shown as a failure.
            if ("file_loader_result".equals(action)) {
                boolean result = intent.getBooleanExtra("import_command_success", false);
                // The loading dialog opened by sendFile is closed first in both outcomes.
                closeDialog();
                if (result) {
                    // On success the dialog's button finishes the activity; on failure the screen
                    // stays open so the user can pick again.
                    DialogUtil.showErrorMsgWithButton(ManagerSSLFileActivity.this,
                            getString(R.string.replace_success),
                            getString(R.string.make_sure), true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ManagerSSLFileActivity.this.finish();
                                }
                            });
                } else {
                    DialogUtil.showErrorMsg(ManagerSSLFileActivity.this,
                            getString(R.string.replace_failed));
                }
            }

        }
    };

    private void initReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("file_loader_result");
        // Uses LocalBroadcastManager, so only broadcasts sent within this app's process reach
        // myReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(myReceiver, myIntentFilter);

    }


    /**
     * 跳转至系统文件管理浏览
     *
     * @param what 请求码
     */
    private void jumpToSd(int what) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, what);
        } catch (ActivityNotFoundException ex) {
            // Without an app to handle the intent, startActivityForResult throws, and the user is
            // told to install a file manager instead of the screen crashing.
            Toast.makeText(this, R.string.install_file_manage_app, Toast.LENGTH_SHORT) .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled picks leave the labels and their stored paths untouched.
        if (resultCode == RESULT_OK) {
            String realPath = SolarUtils.getFilePathFromUri(this, data.getData());
            // A null path means the picked content could not be mapped to a file path, so nothing
            // is stored and the user must choose again.
            if (null == realPath) {
                Toast.makeText(this, R.string.parse_fail_rechoose, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            File file = new File(realPath);
            String name = file.getName();
            // The check is a case-sensitive suffix match: for REQUEST_CODE_CRT, "ca.crt" passes
            // but "ca.CRT" or "ca.pem" is rejected; REQUEST_CODE_KEY likewise requires ".key".
            if (requestCode == REQUEST_CODE_CRT && !name.endsWith(".crt")) {
                Toast.makeText(this, R.string.fh_filetype_incorrect, Toast.LENGTH_SHORT) .show();
                return;
            } else if (requestCode == REQUEST_CODE_KEY && !name.endsWith(".key")) {
                Toast.makeText(this, R.string.fh_filetype_incorrect, Toast.LENGTH_SHORT) .show();
                return;
            }
            nameTemp.setText(file.getName());
            // The tag carries the full path for sendFile, while the text shows only the file name;
            // a later pick for the same slot overwrites both.
            nameTemp.setTag(realPath);
            Logger2.info(TAG,"3.1.00.005:B018-Replacement certificate:" + file.getName());

        }
    }

    /**
     * 安全证书文件替换，
     *
     */
    private void sendFile() {
        List<FileEntry> sendPaths = new ArrayList<FileEntry>();
        // Each slot with a stored path becomes one FileEntry paired with a fixed number for that
        // slot (114 root, 115 user, 116 key). Slots never picked are skipped, so any subset of one
        // to three files can be sent.
        if (rootFileName.getTag() != null) {
            FileEntry entry = new FileEntry((String) rootFileName.getTag(),
                    114);
            sendPaths.add(entry);
            Logger2.info(TAG,"3.1.00.005:B018-Replacement certificate choosed:" + rootFileName.getText().toString());
        }
        if (userFileName.getTag() != null) {
            FileEntry entry = new FileEntry((String) userFileName.getTag(),
                    115);
            sendPaths.add(entry);
            Logger2.info(TAG,"3.1.00.005:B018-Replacement certificate choosed:" + userFileName.getText().toString());
        }
        if (keyFileName.getTag() != null) {
            FileEntry entry = new FileEntry((String) keyFileName.getTag(),
                    116);
            sendPaths.add(entry);
            Logger2.info(TAG,"3.1.00.005:B018-Replacement certificate choosed:" + keyFileName.getText().toString());
        }
        // With no slot chosen, nothing is sent and the loading dialog is never shown.
        if (sendPaths.isEmpty()) {
            Toast.makeText(this, R.string.please_choose_certify, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog stays up until myReceiver gets the result broadcast.
        showDialog();
        // The password is read at send time and sent as typed, even when empty.
        String psword = psw.getText().toString();
        Intent intent = new Intent(this, ConnectService.class);
        // The service is started with command value 1063, the FileEntry list as a Serializable
        // extra and the password; the outcome arrives later through the "file_loader_result"
        // broadcast.
        intent.putExtra("TAG", 1063);
        intent.putExtra("filePaths", (Serializable)sendPaths);
        intent.putExtra("file_key_psw", psword);

        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Unregistering here drops the receiver, which holds this activity, once the screen is
        // destroyed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(myReceiver);
        SolarApplication.getInstance().setStop(true);
    }

}

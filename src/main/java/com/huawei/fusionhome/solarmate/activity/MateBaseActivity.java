/*
 * Base activity that watches the device link for every screen built on it. onCreate registers two
 * receivers, onResume points the shared LinkMonitor listener at this activity, and onPause and
 * onDestroy release what they hold. A lost link shows a loading dialog, and a restored link starts
 * a new login with stored credentials; its result either toasts success or shows the disconnect
 * alert, whose button returns to GateActivity. An idle timer restarted on every touch-down, and a
 * timeout broadcast, both end the session the same way. State lives in static DeviceConfig flags
 * and the static mDisConnFlag, so one activity's calls shape what the next resumed activity shows.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.util.log.Logger2;
import com.huawei.app.core.service.login.api.LoginCallback;
import com.huawei.app.core.service.login.api.LoginManager;
import com.huawei.app.download.broadcast.BroadcastDownloader;
import com.huawei.app.download.broadcast.FileSender;
import com.huawei.app.config.AppConfig;
import com.huawei.linkmonitor.LinkListener;
import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.LanguageUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements ShutdownUtils.ShutdownCallback so the ShutdownUtils instance created in onResume can
 * call shutdown() on this activity.
 */
public class MateBaseActivity extends FragmentActivity implements ShutdownUtils.ShutdownCallback {
    public static final String TAG = MateBaseActivity.class.getSimpleName();

    /**
     * Read once when the class is loaded, so a later change of the default locale is not reflected
     * in this value.
     */
    public static final String DEFAULT_LANGUAGE = Locale.getDefault().getLanguage();

    /**
     * Sentinel stored in reConnRetryCount after a final failure; being far above RECONN_RETRY_MAX,
     * later startReconn calls take the else branch and return at once until a successful login
     * resets the count to 0.
     */
    private static final int INVIALD_COUNT = 0xFFFF;

    /**
     * Delay in milliseconds before a START_RECONN message is delivered after a UDP or TCP error.
     */
    private static final int RECONN_TIME_INTERVAL = 3000;

    /**
     * startReconn keeps scheduling retries while the count is below this value; at or above it the
     * reconnection ends as failed.
     */
    private static final int RECONN_RETRY_MAX = 3;

    /**
     * Delay in milliseconds between a socket connecting and delivery of the START_AUTH message.
     */
    private static final int RECONN_AUTH_DELAY = 2000;

    protected Context context;

    protected Intent connectService;

    protected Dialog progressDialog;

    protected List<Object> inverterInfoList;

    protected ConnectionEventReceiver baseBroadcastReceiver;

    protected LocaleChangeReceiver systemIntentReceiver;

    protected AlertDialogBuilder alertConnDialog;

    /**
     * True between onResume and onPause; the disconnect toast, the success toast and the
     * disconnect alert are only shown while it is true.
     */
    protected boolean isResume = false;

    /**
     * When false, suppresses both the disconnect toast and the reconnect-success toast;
     * onAuthReconnSuccess sets it back to true.
     */
    private boolean showToast = true;

    private int reConnRetryCount = 0;

    /**
     * Separate loading dialog for the lost-link state, so closing the progress dialog does not
     * close this one.
     */
    protected Dialog reConnDialog = null;

    /**
     * Message codes for reconnHandler; endAuthReconnect removes START_RECONN so a finished
     * reconnection cancels a pending retry, and onPause and onDestroy drop both.
     */
    private static final int START_RECONN = 0;

    private static final int START_AUTH = 1;

    /**
     * shutdown
     */
    public ShutdownUtils mUtils;

    /**
     * Static and shared by every activity: set when LinkMonitor reports a disconnect and cleared
     * on reconnect, error or end of reconnection. If still set in onPause it becomes
     * DeviceConfig.setVisible(true), so the next resumed activity shows the alert.
     */
    private static boolean mDisConnFlag;

    /**
     * textView set text
     *
     * @param textView
     * @param text
     */
    protected void setText(TextView textView, String text) {
        // Null guard on both arguments; when either is null the view keeps its current text.
        if (textView == null || text == null) {
            return;
        }

        textView.setText(text);
    }

    /**
     * Ends the session: disables reconnect in preferences, stops link monitoring, cancels any
     * download or file send, clears the device name and visible flag, then opens GateActivity.
     * CLEAR_TOP with SINGLE_TOP finishes every activity above an existing GateActivity in the
     * task. The logged-in flag is cleared last.
     */
    public void backToHome() {
        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
        LinkMonitor.getInstance().stop();
        BroadcastDownloader.getInstance().cancel();
        FileSender.getInstance().cancel();
        DeviceConfig.setDeviceName("");
        DeviceConfig.setVisible(false);
        Intent intent = new Intent(this,
                GateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        DeviceConfig.setLoggedIn(false);
    }

    /**
     * Runs on every onResume, so the single LinkMonitor listener always targets the most recently
     * resumed activity. Disconnect shows the reconnect dialog, connect closes it and starts the
     * login, and error closes it, marks the link not enabled and shows the alert.
     */
    public static void regMonitorDelegate(final MateBaseActivity activity) {
        LinkMonitor.getInstance().setRetryParams(3, 10000);
        LinkMonitor.getInstance().setListener(new LinkListener(
                SolarApplication.getInstance().getHandler()) {
            @Override
            public void onDisconnected() {
                Logger2.info(TAG, "procOnProgress");
                mDisConnFlag = true;
                activity.showReconnDialog();
            }

            @Override
            public void onConnected() {
                Logger2.info(TAG, "procOnSuccess");
                DeviceConfig.setVisible(false);
                activity.closeReconnDialog();
                mDisConnFlag = false;
                activity.startAuthReconect();
            }

            @Override
            public void onError(int errCode) {
                DeviceConfig.setVisible(false);
                activity.closeReconnDialog();
                mDisConnFlag = false;
                DeviceConfig.setEnabled(false);
                Logger2.info(TAG, "Reconnect failed");
                activity.showAlertConnDialog();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        ActivityManager.getActivityManager().pushActivity(this);
        connectService = new Intent(this, ConnectService.class);
        inverterInfoList = new ArrayList<Object>();
        registerConnect();
    }

    private void registerConnect() {
        baseBroadcastReceiver = new ConnectionEventReceiver();
        IntentFilter baseFilter = new IntentFilter();
        // Actions with no case in ConnectionEventReceiver, such as "udp", "CONNECTED", "reconnect
        // error" and "18", reach its default branch and are ignored.
        baseFilter.addAction("COMMON_DISCONNECTED");
        baseFilter.addAction("udp");
        baseFilter.addAction("CONNECTED");
        baseFilter.addAction("reconnect error");
        baseFilter.addAction("ten_min_timeout");
        baseFilter.addAction("18");
        baseFilter.addAction("ACTION_SOCKET_IS_NULL");

        // Priority comes from a counter kept in preferences: each registration reads it, adds one
        // and writes it back, so a stored 4 gives this receiver priority 5 and stores 5, ranking
        // newer activities above older ones.
        int order = PreferencesUtils.getInstance().getInt(
                "order_broadcast_priority") + 1;
        baseFilter.setPriority(order);
        PreferencesUtils.getInstance().putInt2("order_broadcast_priority", order);
        LocalBroadcastManager.getInstance(context).registerReceiver(baseBroadcastReceiver, baseFilter);
        systemIntentReceiver = new LocaleChangeReceiver();
        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction("android.intent.action.LOCALE_CHANGED");
        // Locale changes arrive as system broadcasts, so this receiver is registered on the
        // activity rather than with LocalBroadcastManager; onDestroy must unregister each one
        // separately.
        registerReceiver(systemIntentReceiver, systemFilter);
    }

    /**
     * show progrssDialog
     */
    public void showProgressDialog() {
        Logger2.info(TAG, "showProgressDialog :" + progressDialog
                + this);
        // Created lazily and reused; if DialogUtil returns null nothing is shown. It is also
        // skipped when already visible, while finishing, or while the disconnect alert is up, so
        // the spinner never covers the alert.
        if (progressDialog == null) {
            progressDialog = DialogUtil.createLoadingDialog(context, false);

        }
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing() || isFinishing()) {
            return;
        }
        if (alertConnDialog != null && alertConnDialog.isShowing()) {
            Logger2.info(TAG, "showProgressDialog alertConnDialog.isShowing");
            return;
        }
        progressDialog.show();
    }

    /**
     * Builds the 12-byte packet head that ends with the local IPv4 address.
     */
    public byte[] getSendHead() {
        // Bytes 0 to 7 are fixed values set below, and bytes 8 to 11 are copied in the order
        // SolarUtils.ipToBytes returns them; that array must hold at least four bytes or the reads
        // below throw.
        byte[] headData = new byte[12];
        for (int i = 0; i < 4; i++) {
            headData[i] = 0x5A;
        }
        headData[4] = 0x00;
        headData[5] = 0x41;
        headData[6] = 0x3A;

        headData[7] = 0x04;

        byte[] localIpBytes = SolarUtils.ipToBytes(SolarUtils.getWifiIpAddress(this));

        headData[8] = localIpBytes[0];
        headData[9] = localIpBytes[1];
        headData[10] = localIpBytes[2];
        headData[11] = localIpBytes[3];
        return headData;
    }

    @Override
    public void shutdown() {
        // Called by ShutdownUtils; it does nothing when nobody is logged in, otherwise it shows
        // the timeout message whose button calls backToHome.
        if (!DeviceConfig.isLoggedIn()) {
            Logger2.info(TAG, "shutdown not login");
            return;
        }
        Logger2.info(TAG, "shutdown show disconnect " + this);
        DialogUtil.showErrorMsgWithButton(this,
                this.getString(R.string.ten_min_tip),
                this.getString(R.string.make_sure),
                true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        backToHome();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LanguageUtil.applyLanguage(this);
        // Set before the alert check below, because showAlertConnDialog only acts while the
        // activity is resumed.
        isResume = true;
        MateBaseActivity.regMonitorDelegate(this);
        // The alert is skipped only when the last reconnection succeeded (enabled) and onPause
        // left no pending disconnect (visible false); a failed login leaves enabled false, so
        // every later resume shows the alert again.
        if (DeviceConfig.isEnabled() && !DeviceConfig.isVisible()) {
            // nothing to do
        } else {
            Logger2.info(TAG, "onResume isReconnectOk: " + DeviceConfig.isEnabled()
                    + ",isReconnPause:" + DeviceConfig.isVisible());
            showAlertConnDialog();
        }
        // ShutdownUtils is created once per activity on its first resume, before resetTouchTimer,
        // so the timer is armed then; touches before that are ignored by the null check in
        // resetTouchTimer.
        if (null == mUtils) {
            mUtils = new ShutdownUtils();
            mUtils.setCallBack(this);
        }
        resetTouchTimer();
        PreferencesUtils.getInstance().putBoolean2("isAddDev", false);
    }

    /**
     * resetTouchTimer
     */
    public void resetTouchTimer() {
        // Runs on each touch-down and each resume, but only while logged in; it restarts the idle
        // listener so the shutdown callback moves further away.
        if(DeviceConfig.isLoggedIn() && (null != mUtils)) {
            Logger2.info(TAG, "resetTouchTimer");
            mUtils.reListener();
            ConnectServiceUtil.disconnect();
        }
    }

    /**
     * stopTouchTimer
     */
    public void stopTouchTimer() {
        if (null != mUtils) {
            Logger2.info(TAG, "stopTouchTimer");
            mUtils.unListener();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        // Pending START_RECONN and START_AUTH messages are dropped when the activity leaves the
        // foreground. A disconnect seen while on screen is passed on through
        // DeviceConfig.setVisible(true), so the next onResume shows the alert.
        reconnHandler.removeCallbacksAndMessages(null);
        if (mDisConnFlag) {
            Logger2.info(TAG, "onPause setIsReconnectPause");
            DeviceConfig.setVisible(true);
            mDisConnFlag = false;
        }
        if (alertConnDialog != null) {
            alertConnDialog.dismiss();
            // Nulled so the next showAlertConnDialog builds a new dialog for the then-current
            // activity with freshly loaded strings.
            alertConnDialog = null;
        }
        stopTouchTimer();
    }

    private void showAlertConnDialog() {
        // The reconnect spinner is closed first so it and the alert never show together.
        closeReconnDialog();
        if (alertConnDialog != null && alertConnDialog.isShowing()) {
            return;
        }

        // A status text containing "LogActionNewActivity" suppresses one alert; it is overwritten
        // with the string "null" so the next call goes ahead.
        if (DeviceConfig.getStatusText().indexOf("LogActionNewActivity") != -1) {
            DeviceConfig.setStatusText("null");
            return;
        }

        // The current activity name is only used for the log line.
        String currentActivity = ActivityManager.getActivityManager().getCurrentActivity().getLocalClassName();
        Logger2.info(TAG, "showAlertConnDialog currentActivity = " + currentActivity);
        if (isResume && isShowToast() &&
                DeviceConfig.getStatusText().indexOf("ImportCheckSelfActivity") == -1) {
            Toast.makeText(this, R.string.disconnect_inv_tips, Toast.LENGTH_SHORT).show();
        }
        try {
            if (isListenerOutnet() && isResume && alertConnDialog != null && !alertConnDialog.isShowing()) {
                alertConnDialog.dismiss();
            }

            // The dialog is only built and shown while resumed and while isListenerOutnet()
            // returns true, which subclasses can override to keep the alert off their screen. It
            // is built once and reused until onPause clears it, and any exception here is logged
            // and swallowed.
            if (isListenerOutnet() && isResume) {
                if (alertConnDialog == null) {
                    String disconnShowTip = Html.fromHtml(
                            getResources().getString(R.string.disconnect_tips)).toString();
                    String disconnReasons = Html.fromHtml(
                            getResources().getString(R.string.disconnect_hint)).toString();
                    alertConnDialog = DialogUtil.createErrorDialogWithButton(
                            this, disconnShowTip, disconnReasons, getString(R.string.make_sure),
                            true,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Logger2.info(TAG, "showAlertConnDialog click makeSure");
                                    // Dismissed before backToHome so the dialog does not stay
                                    // attached to this activity while GateActivity comes up.
                                    alertConnDialog.dismiss();
                                    backToHome();
                                }
                            });
                }
                alertConnDialog.show();
            }
        } catch (Exception e) {
            Logger2.logException(TAG, " msg = " + e.getMessage(), e);
        }
    }

    /**
     * to closeProgressDialog
     */
    public void closeProgressDialog() {
        Logger2.info(TAG, "close progress dialog!");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isShowToast() {
        return showToast;
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reconnHandler.removeCallbacksAndMessages(null);
        if (alertConnDialog != null) {
            alertConnDialog.dismiss();
        }
        closeProgressDialog();
        closeReconnDialog();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(baseBroadcastReceiver);
        unregisterReceiver(systemIntentReceiver);
        ActivityManager.getActivityManager().popActivity(this);
    }

    @Override
    public Resources getResources() {
        // Every resource lookup through this activity first applies a Configuration reset by
        // setToDefaults to the shared Resources object, so values such as fontScale are back at
        // their defaults when the Resources are returned.
        Resources resources = super.getResources(); // 获得res资源对象
        Configuration config = new Configuration(); // 获得设置对象
        config.setToDefaults(); // 清除设置
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Always passes true, so even a non-root activity sends the whole task to the back.
        return super.moveTaskToBack(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN resets the idle timer, so one gesture restarts it once rather than on
        // every move event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            resetTouchTimer();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Handles the local broadcasts registered in registerConnect; only ten_min_timeout and
     * ACTION_SOCKET_IS_NULL change anything, while COMMON_DISCONNECTED only logs.
     */
    private class ConnectionEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "COMMON_DISCONNECTED":
                    Logger2.info(TAG, "GlobalConstants.ACTION_COMMON_DISCONNECTED"
                            + DeviceConfig.isLXExceptionforScanData());
                    break;
                case "ten_min_timeout":
                    Logger2.info(TAG,
                            "ten_min_timeout :::" + DeviceConfig.isLoggedIn());
                    if (DeviceConfig.getStatusText().indexOf("UpgradeActivity") != -1) {
                        // On an upgrade screen the timeout is not acted on. Instead
                        // ConnectService's last command time is refreshed to elapsed realtime in
                        // milliseconds (7,000,000,000 ns divided by 1000 twice gives 7000), and
                        // the method returns.
                        ConnectService.setLastCommandTime(SystemClock.elapsedRealtimeNanos() / 1000 / 1000);
                        return;
                    }

                    if (!DeviceConfig.isLoggedIn()) {
                        Logger2.info(TAG, "!GlobalConstants.isLogin");
                        return;
                    }
                    DialogUtil.showErrorMsgWithButton(MateBaseActivity.this,
                            MateBaseActivity.this.getString(R.string.ten_min_tip),
                            MateBaseActivity.this.getString(R.string.make_sure), true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clears the login flag before backToHome, which clears it
                                    // again at its end.
                                    DeviceConfig.setLoggedIn(false);
                                    backToHome();
                                }
                            });
                    break;
                case "ACTION_SOCKET_IS_NULL":
                    showAlertConnDialog();
                    Logger2.info(TAG,
                            "GlobalConstants ACTION_SOCKET_IS_NULL showAlertConnDialog isLogin:" + DeviceConfig.isLoggedIn());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On a system locale change, returns to GateActivity with the same flags as backToHome but
     * without resetting session state.
     */
    private class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                Logger2.info(TAG, "Intent.ACTION_LOCALE_CHANGED");
                Intent newIntent = new Intent(MateBaseActivity.this,
                        GateActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(newIntent);
            }
        }
    }

    /**
     * Gate for building and showing the disconnect alert in showAlertConnDialog; it returns true
     * here.
     */
    protected boolean isListenerOutnet() {
        return true;
    }

    protected boolean forUpgradeListener() {
        return false;
    }

    /**
     * closeChildDialog.
     */
    protected void closeChildDialog() {

    }

    /*
     * obtain stepPre by the intent.
     * @param currStep Step
     * @return boolean
     */
    protected boolean isComeFromPreStep(int currStep) {
        // A missing extra reads as 0. The result is true only when currStep is exactly one more
        // than stepPre: currStep 3 with stepPre 2 gives true, and with stepPre 1 or 3 gives false.
        int step = getIntent().getIntExtra("stepPre", 0);
        if ((currStep - step) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * showReconnDialog
     */
    public void showReconnDialog() {
        // The progress dialog is closed first so the two loading dialogs are not stacked;
        // reConnDialog is created once and reused.
        closeProgressDialog();
        if (reConnDialog == null) {
            reConnDialog = DialogUtil.createLoadingDialog(context, false);
        }
        if (reConnDialog == null) {
            return;
        }
        if (reConnDialog.isShowing() || isFinishing()) {
            return;
        }
        Logger2.info(TAG, "show Reconn dialog :" + reConnDialog
                + this);
        reConnDialog.show();
    }

    /**
     * to closeReconnDialog
     */
    public void closeReconnDialog() {
        Logger2.info(TAG, "close Reconn dialog!");
        if (reConnDialog != null && reConnDialog.isShowing()) {
            reConnDialog.dismiss();
        }
    }

    /**
     * Common exit of a reconnection: it cancels a pending retry, clears the visible and disconnect
     * flags, and closes the spinner. Success marks the link enabled and resets the retry count,
     * while failure marks it not enabled and shows the alert.
     */
    private void endAuthReconnect(boolean result) {
        reconnHandler.removeMessages(START_RECONN);
        DeviceConfig.setVisible(false);
        closeReconnDialog();
        mDisConnFlag = false;
        if (result) {
            DeviceConfig.setEnabled(true);
            reConnRetryCount = 0;
            Logger2.info(TAG, "\u91CD\u8FDE\u6210\u529F");
        } else {
            DeviceConfig.setEnabled(false);
            Logger2.info(TAG, "Reconnect failed");
            showAlertConnDialog();
        }
    }

    private void startAuthReconect() {
        Logger2.info(TAG, "Relink startAuthReconn");
        String userName = PreferencesUtils.getInstance().getString("USER_NAME");
        // The password defaults to the device name and "installer" keeps it, while "user"
        // (compared ignoring case) uses the device version instead. The login callback runs on the
        // InfoRequestManager handler.
        String password = DeviceConfig.getDeviceName();
        AppConfig.setUserName(userName);
        if ("installer".equalsIgnoreCase(userName)) {
            password = DeviceConfig.getDeviceName();
        } else if ("user".equalsIgnoreCase(userName)) {
            password = DeviceConfig.getDeviceVersion();
        }
        LoginManager.getInstance().login(userName, password,
                new LoginCallback(InfoRequestManager.getInfoRequestManagerInstance()
                        .getInfoRequestHandler()) {
                    @Override
                    public void onSuccess(int code) {
                        Logger2.info(TAG,
                                "The Two Challenges is all Completed Successfully!");
                        onAuthReconnSuccess();
                    }

                    @Override
                    public void onFailureDetail(int earliestErrorCode, int retryTimes) {
                        // Error code 196866 ends the reconnection as failed; any other code passes
                        // true, which only logs and leaves flags and dialogs as they are.
                        if (196866 == earliestErrorCode) {
                            onAuthReconnFailed(false);
                        } else {
                            onAuthReconnFailed(true);
                        }
                        Logger2.debug(TAG,
                                "The Two Challenges is fail, " + earliestErrorCode + retryTimes);
                    }
                });
    }

    private void onAuthReconnSuccess() {
        if (isResume && showToast &&
                DeviceConfig.getStatusText().indexOf("ImportCheckSelfActivity") == -1) {
            Toast.makeText(context, R.string.recon_s, Toast.LENGTH_SHORT).show();
        }
        endAuthReconnect(true);
        // Restores the toast flag in case a caller switched it off for this one reconnection.
        setShowToast(true);
    }

    private void onAuthReconnFailed(boolean isNeedRetry) {
        if (isNeedRetry) {
            Logger2.info("MateBaseActivity", "onAuthReconnFailed isNeedRetry");
        } else {
            endAuthReconnect(false);
        }
    }

    private void startReconn() {
        // Below RECONN_RETRY_MAX, a START_RECONN message is scheduled after RECONN_TIME_INTERVAL,
        // replacing any pending one. At or above it, the reconnection ends as failed once and the
        // count becomes INVIALD_COUNT, so repeated errors do not show the alert again.
        if (reConnRetryCount < RECONN_RETRY_MAX) {
            Logger2.info(TAG,
                    "\u65AD\u94FE\u91CD\u8FDE\u6B21\u6570\uFF1A" + reConnRetryCount
                            + "class:" + this);
            reconnHandler.removeMessages(START_RECONN);
            reconnHandler.sendEmptyMessageDelayed(START_RECONN, RECONN_TIME_INTERVAL);
        } else {
            if (reConnRetryCount == INVIALD_COUNT) {
                return;
            }
            Logger2.info(TAG, "\u65AD\u94FE\u91CD\u8FDE\u8D85\u8FC7\u6B21\u6570\u5931\u8D25");
            endAuthReconnect(false);
            reConnRetryCount = INVIALD_COUNT;
        }
    }

    /**
     * connect error
     */
    public void onUdpError() {
        Logger2.info(TAG, "Relink onUdpError called");
        startReconn();
    }

    /**
     * connect success
     */
    public void onUdpSuccess() {
        Logger2.info(TAG, "Relink onUdpSuccess called");
    }

    /**
     * connect error
     */
    public void onTcpError() {
        startReconn();
        Logger2.info(TAG, "Relink onTcpError called");
    }

    /**
     * connect success
     */
    public void onSocketConnected() {
        Logger2.info(TAG, "Relink onSocketConnected called");
        // Any earlier START_AUTH is removed first, so several connect events within
        // RECONN_AUTH_DELAY yield one message.
        reconnHandler.removeMessages(START_AUTH);
        reconnHandler.sendEmptyMessageDelayed(START_AUTH, RECONN_AUTH_DELAY);
    }

    /**
     * connected
     */
    public void onDeviceHasBeenConnected() {
        Logger2.info(TAG, "Relink onDeviceHasBeenConnected called");
        // A device reported as already connected ends the reconnection as failed, which marks the
        // link not enabled and shows the alert.
        endAuthReconnect(false);
    }

    /**
     * Handler use to recon.
     */
    public Handler reconnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };
}

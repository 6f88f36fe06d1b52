/*
 * Finds inverters on the local network by UDP broadcast, lists them in a grid, and logs the user
 * in to the one they pick. A tap (or an automatic pick of the first directly reachable device)
 * opens a TCP link through LinkMonitor and then shows a login dialog. Confirming starts an auth
 * challenge, which is followed by a chain of register reads: basic registers, the first power-on
 * flag, safe mode and public information. handleStart then opens the next activity according to
 * the user name and the power-on flag. The handler created with the fragment schedules discovery
 * timeouts, read retries and a periodic rediscovery. isLoginStat keeps discovery and a new
 * connection from starting while another is in progress.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptimizerFile;
import com.huawei.fusionhome.solarmate.activity.user.HomePageActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.SubnetHelper;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.config.ServerConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.ChallengeErrorHandler;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.linkmonitor.LinkListener;
import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.register.client.RegisterClient;
import com.huawei.tcp.TcpClient;
import com.huawei.tcp.WifiLinkManager;
import com.huawei.inverter.udp.InverterFinder;
import com.huawei.inverter.udp.InverterInfo;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Both onResume and setUserVisibleHint(true) lead to handleOnResume, and both onPause and
 * setUserVisibleHint(false) lead to handleOnPause. The mIsOnCreated and mIsResumed flags make each
 * of these pairs do its work only once per transition.
 */
public class InvertersFragmentNew extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener {
    public static final int PAGE_INDEX = 1;
    /**
     * These are the Message.what values posted to the handler; its switch below dispatches on
     * them.
     */
    public static final int CONNECT_TCP = 1;
    public static final int CHECK_TIME_OUT = 2;
    public static final int GET_BASIC_REG = 3;
    public static final int DELAY_START_AUTH_CHALLENGE = 4;
    public static final int CHECK_SOCKET_MSG = 5;
    public static final int REFRESH_UDP = 6;
    public static final int REFRESH_UDP_DELAY = 7;
    private static final String TAG = "InvertersFragmentNew";
    private static final int START_AUTH_DELAY = 2000;
    private static final int GET_BASIC_REG_DELAY = 1 * 1000;         // Retry delay for the basic register read
    // UDP discovery overall timeout time 15 seconds
    private static final int UDP_DISCOVER_TIME_OUT = 15000;
    // Interval of the local looper messages
    private static final int UDP_DISCOVER_INTERVAL = 3000;
    /**
     * Period of the self-rescheduling REFRESH_UDP cycle. Each tick runs discovery again, but only
     * when no discovery or login is in progress.
     */
    private static final int UDP_DISCOVER_REFRESH_INTERVAL = 40000;
    /**
     * Cooldown after a pull-to-refresh. Until REFRESH_UDP_DELAY fires, another pull only stops the
     * spinner and does not search again.
     */
    private static final int UDP_REFRESH_DELAY_TIME = 3000;
    /**
     * Background thread whose looper backs mLooperUpd. It is started once in onActivityCreated and
     * quit in onDestroy.
     */
    private HandlerThread mLocalHandlerThread;
    private Handler mLooperUpd;
    private Intent connectService;
    /**
     * Shown when no inverter is found
     */
    private RelativeLayout layoutEmpty;
    private GridView inverterGrid;
    private Button btnStartUdp;
    private ProgressBar progress;
    private SwipeRefreshLayout swipeRefreshLayout;
    private InverterAdapter adapter;
    private TextView leftText;
    private Activity context;
    private Dialog progressDialog;
    private MsgBroadcastReceiver msgBroadcastReceiver;
    private Dialog loginDialog;
    private View mView;
    /**
     * Default role name. It is overwritten with the login dialog's name field before
     * handleFirstPowerOnFlag and handleStart branch on it.
     */
    private String loginUserName = "installer";
    private TextView rightText;
    /**
     * Allows one automatic connection to a directly reachable device per visible period.
     * handleUdpData clears it, and setUserVisibleHint(true) sets it again.
     */
    private boolean isFist = true;
    /**
     * Passed to ConnectServiceUtil.sendControl when the challenge starts. isAutoLogin sets it, and
     * showLoginDialog clears it, so a dialog-driven login always sends false.
     */
    public boolean isautomaticLogin = false;
    /**
     * Stays -1 until the power-on flag register is read, or is forced to 0 on the dongle path.
     * handleStart treats any value other than 0 or 1 as 1.
     */
    private int mIsFirstPowerOn = -1;
    /**
     * Set from the chosen device in startTcpConnect. The values 2 and 3 make
     * handleChallengeSuccess skip straight to getPublicInfo.
     */
    private byte accessType = 0;
    /**
     * SSID captured once in initView. The Wi-Fi receiver compares the live SSID against it to
     * detect a network switch.
     */
    private String currentSsid;
    /**
     * Set by the receiver when Wi-Fi goes off or the SSID differs from currentSsid. It selects the
     * wifi_change message in handleChallengeSocketError and is only ever set to true here.
     */
    private boolean mWifiChanged = false;
    /**
     * Hint shown when no inverter is connected
     */
    private TextView notConnText;
    /**
     * True while msgBroadcastReceiver is registered, so pause and destroy unregister it only when
     * needed.
     */
    private boolean regReceiverFlag;
    private boolean mIsResumed = false;
    /**
     * Makes onConnected act only once per startTcpConnect call. A later connect callback for the
     * same attempt returns early.
     */
    private boolean isSuccessed;
    /**
     * Cleared by handleStart while the next screen is opening and set again on resume, on login
     * failure, on dialog cancel or by the first-login dialog button. onItemClick ignores taps
     * while it is false.
     */
    private boolean canClickToLogin = true;
    /**
     * Working list filled during discovery. It is cleared each time discovery starts, deduplicated
     * by IP and port, and handed to the adapter, which sorts it in place and copies it.
     */
    private List<InverterInfo> inverterInfoList;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Logger2.info(TAG, "msg :" + msg.what);
            switch (msg.what) {
                case GET_BASIC_REG:
                    // Read the model ID and the grid subnet registers
                    getBasicReg();
                    break;
                // Posted 15 s after discovery starts. handleUdpData removes it on the first reply,
                // so it only fires when nothing answered, and it then shows the empty layout.
                case CHECK_TIME_OUT:
                    // Discovery timed out without finding a device
                    isLoginStat = false;
                    closeOptSearchProgress(true);
                    break;
                // Ends the pull-to-refresh cooldown started in onRefresh.
                case REFRESH_UDP_DELAY:
                    mRefreshUdpDelayFlag = true;
                    break;
                case REFRESH_UDP:
                    Logger2.info(TAG, "handler case REFRESH_UDP");
                    // The cycle re-arms itself before the login check, so ticks keep coming every
                    // 40 s even while discovery is skipped because a login is under way.
                    handler.removeMessages(REFRESH_UDP);
                    handler.sendEmptyMessageDelayed(REFRESH_UDP,
                            UDP_DISCOVER_REFRESH_INTERVAL);
                    // Not logged in to call the Refresh interface
                    if (!isLoginStat) {
                        startDiscoverInverter();
                    }
                    break;
                case CHECK_SOCKET_MSG:
                    // Ask ConnectService to check the TCP link
                    Logger2.info(TAG, "handler case CHECK_SOCKET_MSG");
                    sendCheckTcpMsg();
                    break;
                case DELAY_START_AUTH_CHALLENGE:
                    Logger2.info(TAG, "handler case DELAY_START_AUTH_CHALLENGE");
                    startAuthChallenge();
                    break;
            }
        }
    };

    /**
     * Set once the views and background thread exist. It stops onCreateView and onActivityCreated
     * from rebuilding them, and gates handleOnResume.
     */
    private boolean mIsOnCreated = false;
    /**
     * Shared retry counter. startAuthChallenge and startGetBasicReg reset it together with
     * retryMax, and handleGetBasicReg consumes it.
     */
    private int retryCount = 0;
    private int retryMax = 0;

    /**
     * The finder is given the fragment's handler; it reports through the onFound and onTimeout
     * callbacks supplied in startDiscoverInverter.
     */
    private InverterFinder mUdpFindInverter = new InverterFinder(handler);
    public InverterInfo mInverterInfo = null;
    /**
     * True while discovery or a TCP connection is in progress. It blocks a tapped device from
     * connecting and stops REFRESH_UDP from starting discovery again.
     */
    private boolean isLoginStat = false; // Determine whether to log on or not
    /**
     * Login ESN
     */
    private String mLoginEsn;
    /**
     * Runs on the background looper. Each message re-posts message 0 after UDP_DISCOVER_INTERVAL,
     * so once a message arrives it keeps ticking every 3 s until handleOnPause removes message 0
     * or the thread quits.
     */
    private class UdpRefreshHandler extends Handler {
        UdpRefreshHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger2.info(TAG, "send connection data!");
            mLooperUpd.removeMessages(0);
            mLooperUpd.sendEmptyMessageDelayed(0, UDP_DISCOVER_INTERVAL);
        }
    }

    /**
     * All three conditions must hold: not already resumed, views built, and page visible. For
     * example, if onResume fires while the page is hidden, nothing runs, and the later
     * setUserVisibleHint(true) performs the resume instead.
     */
    private void handleOnResume() {
        if (!mIsResumed && mIsOnCreated && getUserVisibleHint()) {
            DeviceConfig.setEnabled(true);
            DeviceConfig.setVisible(false);
            DeviceConfig.setStatusText("");
            mIsResumed = true;
            mRefreshUdpDelayFlag = true;
            Logger2.info(TAG, "handleOnResume");
            initReceiver();
            // Clears devices from the previous visit so that the grid starts empty before the new
            // discovery fills it.
            if (adapter != null &&  inverterInfoList !=null){
                inverterInfoList.clear();
                adapter.updateList(inverterInfoList);
            }
            initUdp();

        }
    }

    /**
     * Does nothing unless a resume ran first, so repeated pause signals are harmless.
     */
    private void handleOnPause() {
        if (!mIsResumed)
            return;
        mIsResumed = false;
        // Drops every pending message (timeout, retry, REFRESH_UDP and the rest), which stops the
        // periodic rediscovery until the next resume re-arms it.
        handler.removeCallbacksAndMessages(null);
        mLooperUpd.removeMessages(0);
        closeProgressDialog();
        layoutEmpty.setVisibility(View.GONE);
        try {
            Logger2.info(TAG, "handleOnPause");
            // initReceiver registered the same receiver with both the local manager and the
            // context, so both registrations are removed. Any exception is only logged.
            if (regReceiverFlag) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(msgBroadcastReceiver);
                context.unregisterReceiver(msgBroadcastReceiver);
                regReceiverFlag = false;
            }
        } catch (Exception e) {
            Logger2.warn(TAG, e.getMessage());
        }

        mUdpFindInverter.stop();
    }

    public void onPageSelected() {
    }


    /**
     * Resumes or pauses the page when its visibility changes.
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility hints can arrive before onActivityCreated has set context; in that case the
        // view and state are not ready yet.
        if (context == null) {
            return;
        }
        try {
            if (isVisibleToUser) {
                // Re-enables the one-time automatic connection each time the page becomes visible.
                isFist = true;
                handleOnResume();
            } else {
                handleOnPause();
            }
        } catch (Exception e) {
            Logger2.warn(TAG, e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        canClickToLogin = true;
        Logger2.info(TAG, "onResume");
        handleOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "onPause");
        handleOnPause();
    }
    /**
     * Tears down the objects created once in onActivityCreated and initView. It quits the
     * background looper and stops ConnectService.
     */
    @Override
    public void onDestroy() {
        Logger2.info(TAG, "onDestroy() called");
        super.onDestroy();
        mIsOnCreated = false;
        mLocalHandlerThread.quit();
        context.stopService(connectService);

        try {
            handler.removeCallbacksAndMessages(null);
            if (regReceiverFlag) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(msgBroadcastReceiver);
                context.unregisterReceiver(msgBroadcastReceiver);
                regReceiverFlag = false;
            }
        } catch (Exception e) {
            Logger2.warn(TAG, e.getMessage());
        }

    }
    /**
     * Asks ConnectService to check the TCP link.
     */
    private void sendCheckTcpMsg() {
        Intent intent = new Intent(context, ConnectService.class);
        // ConnectService reads the TAG extra to decide which command to run.
        intent.putExtra("TAG", 1052);
        context.startService(intent);
    }
    /**
     * Handles a failed auth challenge.
     */
    private void handleAuthChallengeLoginFail() {
        handleLoginFail(R.string.login_f);
        Logger2.info(TAG, "login fail check inverter mac err");
    }
    /**
     * Handles a MAC check failure reported by the challenge.
     */
    private void handleMacCheckError(int suberr) {
        // An auth error also clears the saved device name and version through handlePswError. Any
        // other sub-error ends the login silently, with strId 0, so no toast and no rediscovery.
        // ChallengeErrorHandler.showError reports the sub-error in both cases.
        if (ChallengeErrorHandler.isAuthError(suberr))
            handlePswError();
        else
            handleLoginFail(0);
        ChallengeErrorHandler.showError(context, suberr);
        Logger2.info(TAG, "login fail check app mac err" + suberr);
    }

    /**
     * Clears the saved credentials after a password error.
     */
    private void handlePswError() {
        // Resets only the progress dialog and the stored login state. The link and the login
        // dialog are left as they are.
        closeProgressDialog();
        DeviceConfig.setDeviceName("");
        DeviceConfig.setDeviceVersion("");
        DeviceConfig.setLoggedIn(false);
    }

    private void handleChallengeSocketError() {
        // A Wi-Fi switch seen at any earlier time turns a socket failure into the wifi_change
        // message instead of the generic connection failure.
        if (mWifiChanged) {
            handleLoginFail(R.string.wifi_change);
        } else {
            handleLoginFail(R.string.con_inv_f);
        }
    }

    public static InvertersFragmentNew newInstance() {
        Bundle args = new Bundle();
        InvertersFragmentNew fragment = new InvertersFragmentNew();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built only once and is then reused, so a re-created view keeps its listeners
        // and adapter.
        if (mIsOnCreated) {
            return mView;
        }
        mView = inflater.inflate(R.layout.activity_inverters, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs once per fragment instance, even if the activity is recreated around it.
        if (mIsOnCreated) {
            return;
        }

        mLocalHandlerThread = new HandlerThread("local_handler", Process.THREAD_PRIORITY_BACKGROUND);
        mLocalHandlerThread.start();
        // mLooperUpd must exist before any resume, because handleOnPause calls removeMessages on
        // it.
        mLooperUpd = new UdpRefreshHandler(mLocalHandlerThread.getLooper());
        Logger2.info(TAG, "onCreate in Invertersfragment!");
        // context is null until this point; setUserVisibleHint and setLayoutEmpty check for that.
        context = getActivity();
        initView();
        DeviceConfig.setConnected(false);
        mIsOnCreated = true;
    }

    /**
     * Binds the views, adapter and listeners. It must run after context is set, because the title
     * and the service intent use it.
     */
    private void initView() {
        leftText = (TextView) mView.findViewById(R.id.left_text);
        layoutEmpty = (RelativeLayout) mView.findViewById(R.id.layout_empty);
        notConnText = (TextView) mView.findViewById(R.id.tv_no_connect);
        btnStartUdp = (Button) mView.findViewById(R.id.btn_try_udp);
        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh);
        progress = (ProgressBar) mView.findViewById(R.id.progress);
        //Adding a refresh listening
        swipeRefreshLayout.setOnRefreshListener(this);
        btnStartUdp.setOnClickListener(this);
        rightText = (TextView) mView.findViewById(R.id.right_text);
        //Quit
        rightText.setText(R.string.quit);
        rightText.setOnClickListener(this);
        //You can use the adapter to set the gradview
        inverterGrid = (GridView) mView.findViewById(R.id.inverter_grid);
        adapter = new InverterAdapter();
        inverterGrid.setAdapter(adapter);
        inverterGrid.setOnItemClickListener(this);
        msgBroadcastReceiver = new MsgBroadcastReceiver();
      inverterInfoList = new ArrayList<>();
       connectService = new Intent(context, ConnectService.class);
      // initTitle looks up the title views in the host activity, not in this fragment's layout.
      initTitle(context, getString(R.string.new_invertersActivity_name), null, null);
        ActivityManager.getActivityManager().pushActivity(context);
        // This SSID becomes the reference the Wi-Fi receiver compares against for the rest of the
        // fragment's life.
        currentSsid = WifiLinkManager.getInstance().getSsid();

    }

    private void initUdp() {
        Logger2.info(TAG, "initUdp");
        // Find an underline
        startDiscoverInverter();
       }

    /**
     * The Wi-Fi actions are added both to the local filter and to a separate filter registered
     * with the context, so system Wi-Fi broadcasts reach the receiver as well. Of all the actions,
     * the receiver acts only on STATE_CHANGE.
     */
    private void initReceiver() {
        //intercommunication
        Logger2.info(TAG, "Registered InversFragment monitor");
        IntentFilter filter = new IntentFilter();
        filter.addAction("udp");
        filter.addAction("CONNECTED");
        filter.addAction("CONNECTED_FAILED");
        filter.addAction("socket_check_error");
        filter.addAction("socket_check_ok");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");

        regReceiverFlag = true;

        LocalBroadcastManager.getInstance(context).registerReceiver(msgBroadcastReceiver, filter);
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        context.registerReceiver(msgBroadcastReceiver, wifiFilter);
    }

    /**
     * With no ll listener, the back arrow finishes the host activity. Otherwise ll handles the
     * click.
     */
    public void initTitle(Activity mContext, String title,
                          final View.OnClickListener l, View.OnClickListener ll) {
        ImageView back = (ImageView) mContext.findViewById(R.id.iv_arrow);
        TextView subTitle = (TextView) mContext.findViewById(R.id.center_text);
        if (ll == null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.finish();
                }
            });
        } else {
            back.setOnClickListener(ll);
        }

        subTitle.setText(title);
    }

    /**
     * Records the device's access type and ESN, marks a login in progress, and starts LinkMonitor
     * connecting to the device's IP through TcpClient. The listener then either fails the login
     * and rediscovers, or shows the login dialog once.
     */
    private void startTcpConnect(InverterInfo info) {
        Logger2.info(TAG, "startTcpConnect() called with: info = ["+info+"]");
        isSuccessed = false;
        showProgressDialog();
        SolarUtils.setAccessType(info.getAccessType());
        accessType = (byte) info.getAccessType();
        LinkMonitor.setEsn(info.getEsn());
        isLoginStat = true;
        LinkMonitor.getInstance().setListener(new LinkListener(handler) {
            @Override
            public void onError(int rspCode) {
                // A failed connection restarts discovery at once instead of waiting the full 40 s.
                // handleLoginFail then restarts it again through initUdp.
                handler.removeMessages(REFRESH_UDP);
                handler.sendEmptyMessage(REFRESH_UDP);
                handleLoginFail(R.string.con_inv_f);
            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onConnected() {
                // The periodic rediscovery is cancelled so that a search does not interrupt the
                // login dialog. onCancel re-arms it.
                handler.removeMessages(REFRESH_UDP);
                if (isSuccessed) {
                    return;
                }
                isSuccessed = true;
                isLoginStat = false;
                closeProgressDialog();
                showLoginDialog();
            }
        });
        // TcpClient takes the device IP from the discovery reply, together with the fixed port and
        // third parameter shown.
        TcpClient.getInstance().setConnectParams(info.getIp(), 502, 10000);
        LinkMonitor.getInstance().startConnecting();
    }


    /**
     * Returns true only when the saved account name equals mLoginEsn and a saved device name
     * exists. After that, an empty device serial, or one equal to the saved name, gives true and
     * sets isautomaticLogin. A different serial clears the saved name and version and gives false.
     * Example: name "X", serial "X" gives true; serial "Y" clears both and gives false.
     */
    private boolean isAutoLogin() {
        String passWard = DeviceConfig.getAccountName();
        String oldDeviceName = DeviceConfig.getDeviceName();
        String newPassWard = DeviceConfig.getDeviceSerial();
        // Auto login only for the last logged-in device with saved credentials
        if (!passWard.equals(mLoginEsn) || "".equals(oldDeviceName)) {
            Logger2.info(TAG, "showLoginDialog()");
            return false;
        } else if (!"".equals(newPassWard)) {
            if (oldDeviceName.equals(newPassWard)) {
                Logger2.info(TAG, "passWard equals newPassWard");
                isautomaticLogin = true;
                return true;
            } else {
                Logger2.info(TAG, "passWard !equals newPassWard");
                DeviceConfig.setDeviceName("");
                DeviceConfig.setDeviceVersion("");
                return false;
            }
        } else {
            isautomaticLogin = true;
            return true;
        }
    }

    /**
     * The challenge result arrives through the listener: onFinish continues the login chain, while
     * onProgress carries an error pair that ends it.
     */
    private void authChallenge() {
        Logger2.info(TAG, "start auth challenge");
        showProgressDialog();
        ConnectServiceUtil.sendControl(isautomaticLogin, new CallbackDispatcher.ProgressListener() {
            @Override
            public void onFinish() {
                handleChallengeSuccess();
            }

            @Override
            public void onProgress(int err, int suberr) {
                isLoginStat = false;
                handleChallengeFail(err, suberr);
            }
        });
    }

    private void startAuthChallenge() {
        // The retry limit is reset here for the challenge, and startGetBasicReg later sets its own
        // limit.
        retryCount = 0;
        retryMax = 3;
        authChallenge();
    }

    private void handleChallengeSuccess() {
        DeviceConfig.setSecureFlag(true);
        Logger2.info(TAG, "The Two Challenges is all Completed Successfully!");
        // For access types 2 and 3, the basic register, power-on flag and safe-mode steps are
        // skipped. The power-on flag is taken as 0 and the public information is read at once.
        // allow_reconnect is stored as true on both paths.
        if (2 == accessType || 3 == accessType) {
            // Dongle access skips the basic register read
            if (loginDialog != null) {
                TextView nameText = (TextView) loginDialog.findViewById(R.id.login_name);
                loginUserName = nameText.getText().toString();
            }
            mIsFirstPowerOn = 0;
            getPublicInfo();
        } else {
            startGetBasicReg();
        }
        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", true);

    }

    private void handleChallengeFail(int err, int suberr) {
        Logger2.info(TAG, "Challenge is err:" + err + "suberr:" + suberr);
        // The first code fails the login with the generic message, and the second is a MAC check
        // error handled by sub-error. Any other code is treated as a socket failure.
        switch (err) {
            case 196864:
                handleAuthChallengeLoginFail();
                break;
            case 196865:
                handleMacCheckError(suberr);
                break;
            default:
                handleChallengeSocketError();
                break;
        }
    }


    /**
     * Allows up to two retries and posts the first read at once through the handler, so every
     * attempt runs from the handler's queue.
     */
    private void startGetBasicReg() {
        retryCount = 0;
        retryMax = 2;
        handler.removeMessages(GET_BASIC_REG);
        handler.sendEmptyMessageDelayed(GET_BASIC_REG, 0);
    }

    /**
     * Reads the model ID (one register at 30070) and the grid subnet (32 registers at 30219) in
     * one request. The result map is keyed by start address.
     */
    private void getBasicReg() {
        Logger2.info(TAG, "Device type id");
        ArrayList<RegisterRequest> requestList = new ArrayList<>();
        // Get the model ID
        requestList.add(new RegisterRequest(30070, 1));
        // Get grid subnet
        requestList.add(new RegisterRequest(30219, 32));
        ConnectServiceUtil.readRegister(requestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                handleGetBasicReg(results);
            }
        });
    }


    /**
     * The read succeeds only if both buffers came back. Each failure re-posts GET_BASIC_REG after
     * 1 s while retryCount++ < retryMax. With retryMax 2, failures at counts 0 and 1 retry and the
     * third failure fails the login, so there are at most three reads in total.
     */
    private void handleGetBasicReg(AbstractMap<Integer, RegisterResult> results) {
        // When the base register is successfully obtained, the power-on flag is read next, otherwise the
        // registers are read again.
        byte[] modelidBuffer = results.get(30070).getResponseBytes();
        byte[] gridSubnetBuffer = results.get(30219).getResponseBytes();
        if (modelidBuffer != null && gridSubnetBuffer != null) {
            try {
                // A parse error is only logged. The chain still moves on to the power-on flag, so
                // the login is not failed by bad data here.
                int modeid = ByteUtils.bytesToInt(modelidBuffer);
                DeviceConfig.setModelCode(modeid);
                List subnets = SolarUtils.bytesToShortList(gridSubnetBuffer);
                SubnetHelper.getInstance().setGridSubnet(subnets);
                Logger2.info(TAG, "Model ID acquisition:" + Integer.toString(modeid) + " Grid standard mask:" + subnets);
            } catch (Exception e) {
                Logger2.warn(TAG, e.getMessage());
            }
            readFirstPowerOnFlag();
            return;
        }
        if (retryCount++ < retryMax) {
            Logger2.info(TAG, "Base register acquisition failed：" + retryCount);
            handler.removeMessages(GET_BASIC_REG);
            handler.sendEmptyMessageDelayed(GET_BASIC_REG, GET_BASIC_REG_DELAY);
            return;
        } else {
            Logger2.info(TAG, "Base register acquisition failed, login failed");
            handleLoginFail(R.string.new_verification_failed);
            return;
        }
    }

    /**
     * Start to find UDP devices
     */
    private void startDiscoverInverter() {
        Logger2.info(TAG, "start send discover udp");
        isLoginStat = true;
        showOptSearchProgress();
        handler.removeMessages(CHECK_TIME_OUT);
        handler.sendEmptyMessageDelayed(CHECK_TIME_OUT, UDP_DISCOVER_TIME_OUT);
        inverterInfoList.clear();

        // Broadcasts on port 6600 to the configured broadcast address, with the count and interval
        // arguments shown. Replies come back as InverterInfo through the listener below.
        mUdpFindInverter.start(ServerConfig.getUdpBroadcastIp(), 6600, 3, 1000, null);
        mUdpFindInverter.startSearching(new InverterFinder.Listener() {
            @Override
            public void onFound(InverterInfo info) {
                handleUdpData(info);
            }

            @Override
            public void onTimeout() {
                closeOptSearchProgress(true);
            }
        });
        handler.removeMessages(REFRESH_UDP);
        handler.sendEmptyMessageDelayed(REFRESH_UDP, UDP_DISCOVER_REFRESH_INTERVAL);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Logger2.info(TAG, "onItemClick() called with: parent = [" + adapterView + "], view = [" + view + "], position = ["
                + i + "], id = [" + l + "]");
        if (progress.getVisibility() == View.VISIBLE) {
            return;
        }

        if (!canClickToLogin) {
            return;
        }

        InverterInfo info = (InverterInfo) adapterView.getAdapter().getItem(i);
        if (info == null) {
            Logger2.error(TAG, "InverterInfo Object is null");
            return;
        }

        if (info.isAllowAccess()) {
            if (!isLoginStat) {
                startTcpConnect(info);
            }
        } else {
            Toast.makeText(context, R.string.new_invertersActivity_toast, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_try_udp:
                startDiscoverInverter();
                break;
            case R.id.right_text:
                SolarUtils.buildQuitDialog(context).show();
                break;
            default:
                break;
        }
    }
    /**
     * SwipeRefreshLayout.OnRefreshListeners listener
     */
    private boolean mRefreshUdpDelayFlag = true;
    /**
     * Set on the first confirm in the login dialog. It is cleared by onCancel, or when
     * closeProgressDialog actually dismisses a showing dialog.
     */
    private boolean mMultiClickDelayFlag = false; // Mark whether the OnClick event is allowed to execute
    @Override
    public void onRefresh() {
        if (mRefreshUdpDelayFlag) {
            startDiscoverInverter();
            mRefreshUdpDelayFlag = false;
            handler.removeMessages(REFRESH_UDP_DELAY);
            handler.sendEmptyMessageDelayed(REFRESH_UDP_DELAY, UDP_REFRESH_DELAY_TIME);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * isRepeat stays true when no listed entry matches both IP and port, and only then is the new
     * entry added. If the scan throws, the error is logged and the entry can still be added.
     */
    private void handleInverterInfoData(InverterInfo inverterInfo) {
        boolean isRepeat = true;
        if (inverterInfoList != null && inverterInfo != null) {
            try {
                for (InverterInfo info : inverterInfoList
                        ) {
                   if (info != null && info.getIp().equals(inverterInfo.getIp()) && info.getPort().equals(inverterInfo.getPort())) {
                        isRepeat = false;
                        break;
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, "NullPointerException error", e);
            }
        }
        if (isRepeat && inverterInfoList != null) {
            inverterInfoList.add(inverterInfo);
        }
    }
    private void handleUdpData(InverterInfo inverterInfo) {
        handler.removeMessages(CHECK_TIME_OUT);
        // Replies are ignored once the host activity is gone or destroying, apart from clearing
        // the login flag.
        if (getActivity() != null && !((GateActivity) getActivity()).getIsDestory()) {
            // Close Loading
            closeOptSearchProgress(false);
            // Only the first allowed reply with access type 1 during a visible period connects by
            // itself. Later replies, and all other types, only update the grid.
            if (inverterInfo.getAccessType() == 1 && isFist && inverterInfo.isAllowAccess()) {
                isFist = false;
                startTcpConnect(inverterInfo);
            }
            isLoginStat = false;
            // The last reply's access type is stored, so with mixed devices the stored value
            // depends on the order of the replies.
            PreferencesUtils.getInstance().putInt2("access_type", inverterInfo.getAccessType());
            handleInverterInfoData(inverterInfo);
            // The adapter copies and sorts the list, so the grid is redrawn after each reply.
            adapter.updateList(inverterInfoList);
        } else {
            isLoginStat = false;
        }
    }


    /**
     * FLAG_SECURE is set before the resumed check. When the page is not resumed, the method
     * returns with the flag still set. A dialog that is already showing is kept, not replaced.
     */
    private void showLoginDialog() {
        Logger2.info(TAG, "showLoginDialog    mIsResumed = " + mIsResumed);
        // Block screenshots while the login dialog is shown
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        if (!mIsResumed) return;
        isautomaticLogin = false;
        if (loginDialog != null && loginDialog.isShowing()) return;
        loginDialog = DialogUtil.showLoginDialog(context, this,
                new DialogUtil.LoginListener() {

                    @Override
                    public void onConfirm() {
                        // Allow screenshots again
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.
                                FLAG_SECURE);

                        // Ignore repeated clicks until the flag is cleared again
                        if (mMultiClickDelayFlag) return;
                        else mMultiClickDelayFlag = true;

                        Logger2.info(TAG, "startLogin");
                        // When only one is found in the list, the landing uses the ESN of the device
                        if (adapter.getCount() == 1) {
                            DeviceConfig.setAccountName(
                                    ((InverterInfo) adapter.getItem(0)).getEsn().trim());
                            mLoginEsn = DeviceConfig.getAccountName();
                            PreferencesUtils.getInstance().putString2("inverter_esn", mLoginEsn);
                        } else {
                            if (LinkMonitor.getEsn() != null) {
                                DeviceConfig.setAccountName(LinkMonitor.getEsn().trim());
                                mLoginEsn = DeviceConfig.getAccountName();
                                PreferencesUtils.getInstance().putString2("inverter_esn", mLoginEsn);
                            }
                        }
                        startAuthChallenge();
                    }

                    @Override
                    public void onCancel() {
                        // Allow screenshots again
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.
                                FLAG_SECURE);
                        isLoginStat = false;
                        mMultiClickDelayFlag = false;
                        canClickToLogin = true;
                        Logger2.info(TAG, "closeLogin");
                        LinkMonitor.getInstance().stop();
                        // Resume the periodic UDP discovery
                        handler.sendEmptyMessageDelayed(REFRESH_UDP, UDP_DISCOVER_REFRESH_INTERVAL);
                    }
                });
    }

    /**
     * isLoginStat is reset only when a showing dialog is dismissed, or when dismissing throws an
     * IllegalArgumentException.
     */
    private void closeLoginDialog() {
        Logger2.info(TAG, "closeLoginDialog()  isLoginStat = " + isLoginStat);
        try {
            if (loginDialog != null) {
                if (loginDialog.isShowing()) {
                    isLoginStat = false;
                    loginDialog.dismiss();
                }
            }


        } catch (IllegalArgumentException e) {
            isLoginStat = false;
            Logger2.error(TAG, "closeLoginDialog  IllegalArgumentException", e);
        }

    }

    /**
     * Login failed, close the dialogs, stop the link and prompt the user
     *
     * @param strId Prompt user content
     */
    private void handleLoginFail(int strId) {
        isLoginStat = false;
        closeLoginDialog();
        closeProgressDialog();
        LinkMonitor.getInstance().stop();

        canClickToLogin = true;
        if (strId != 0) {
            Logger2.info(TAG, "handleLoginFail" + context.getResources().getText(strId).toString());
            Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
        }
        DeviceConfig.setDeviceName("");
        DeviceConfig.setDeviceVersion("");
        DeviceConfig.setLoggedIn(false);
        if (strId != 0) {
            initUdp();
        }
    }

    /**
     * Marks the device as logged in and closes both dialogs. Which screen opens next is decided by
     * handleStart.
     */
    private void handleLoginSuccess() {
        isLoginStat = false;
        DeviceConfig.setLoggedIn(true);
        DeviceConfig.setEnabled(true);
        DeviceConfig.setVisible(false);
        closeLoginDialog();
        closeProgressDialog();
    }

    /**
     * Displays the Loading UI for the device search phase
     */
    private void showOptSearchProgress() {
        progress.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
    }

    /**
     * Close the Loading UI for the search phase
     */
    private void closeOptSearchProgress(boolean isFind) {
        progress.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (isFind) {
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        setLayoutEmpty(isFind);
    }

    /**
     * The dialog is created once and then re-shown, so repeated calls never stack loading dialogs.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = DialogUtil.showLoadingDialog(context);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Close the loading
     */
    private void closeProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                mMultiClickDelayFlag = false;
            }
        }
    }

    /**
     * A successful read stores the flag and picks the next step from the name typed in the dialog.
     * "installer", in any case, goes through the safe-mode check, and any other name goes straight
     * to public information. An exception from parsing is only logged, and then the chain stops
     * there.
     */
    private void handleFirstPowerOnFlag(RegisterResult registerResult) {
        byte[] mIsFirstPowerOnBy = registerResult.getResponseBytes();
        // A failed read ends the login as a failure.
        if (mIsFirstPowerOnBy == null) {
            Logger2.info(TAG, "get first poweron flag" + "exp code" + registerResult.getResponseLength()
                    + "err code" + registerResult.getResponseCode());
            handleLoginFail(R.string.new_verification_failed);
            return;
        }
        try {
            mIsFirstPowerOn = ByteUtils.bytesToInt(mIsFirstPowerOnBy);
            if (loginDialog != null) {
                TextView nameText = (TextView) loginDialog.findViewById(R.id.login_name);
                loginUserName = nameText.getText().toString();
            }
            if ("installer".equalsIgnoreCase(loginUserName)) {
                // The installer checks the safe mode first
                readSafeMode();
            } else {
                // Other users read the public information directly
                getPublicInfo();
            }
            Logger2.info(TAG, "Model first power-on sign：" + mIsFirstPowerOn);
        } catch (Exception e) {
            Logger2.warn(TAG, e.getMessage());
        }

    }

    /**
     * Reads the device's first power-on flag after the basic registers
     */
    private void readFirstPowerOnFlag() {
        Logger2.info(TAG, "Get the first power-on sign");
        ArrayList<RegisterRequest> requestList = new ArrayList<>();
        requestList.add(new RegisterRequest(43359, 1));
        ConnectServiceUtil.readRegister(requestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                handleFirstPowerOnFlag(results.get(43359));
            }

        });
    }

    /**
     * Writes the server name into a 30-register field, together with the SSL switch and the port,
     * in one request. It logs each result and continues with readSafeMode even when the writes
     * fail.
     */
    private void writeManagementInfo(String serverName, int port, int ssl) {
        ArrayList<RegisterRequest> list = new ArrayList<>();
        // Server Register 30
        list.add(new RegisterRequest(43067, 30, serverName.getBytes(Charset
                .defaultCharset())));
        // Control whether SSL encryption is enabled 1
        list.add(new RegisterRequest(43098, 1, ByteUtils.shortToBytes(ssl)));
        // Port 1
        list.add(new RegisterRequest(43097, 1, ByteUtils.shortToBytes(port)));

        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                if (results.get(43067).getResponseBytes() == null) {
                    Logger2.info(TAG, "Network management server setup failed.");
                } else {
                    Logger2.info(TAG, "The network management server is set successfully.");
                }
                if (results.get(43098).getResponseBytes() == null) {
                    Logger2.info(TAG, "SSL encryption settings failed.");
                } else {
                    Logger2.info(TAG, "SSL encryption setting is successful.");
                }
                if (results.get(43097).getResponseBytes() == null) {
                    Logger2.info(TAG, "Network management server port setting failed.");
                } else {
                    Logger2.info(TAG, "The network management server port is set successfully.");
                }
                readSafeMode();
            }
        });
    }

    /**
     * A failed read does not stop the login; the chain moves on to public information. Only a
     * value equal to 23130 triggers writeSafeMode first.
     */
    private void handleSafeMode(RegisterResult registerResult) {
        byte[] mSafeModeBy = registerResult.getResponseBytes();
        if (mSafeModeBy == null) {
            Logger2.info(TAG, "get SafeMode" + "exp code" + registerResult.getResponseLength()
                    + "err code" + registerResult.getResponseCode());
            getPublicInfo();
            return;
        }
        short plcSafeMode = ByteUtils.bytesToShort(mSafeModeBy);
        Logger2.info(TAG, "plcSafeMode:" + plcSafeMode);
        if (23130 == plcSafeMode) {
            writeSafeMode();
        } else {
            getPublicInfo();
        }

    }

    /**
     * Reads the single register at 47156 that handleSafeMode checks.
     */
    private void readSafeMode() {
        Logger2.info(TAG, "Get safe mode");
        ArrayList<RegisterRequest> requestList = new ArrayList<RegisterRequest>();
        requestList.add(new RegisterRequest(47156, 1));
        ConnectServiceUtil.readRegister(requestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                handleSafeMode(results.get(47156));
            }
        });
    }

    /**
     * Set the value of PLC to be a safe mode
     */
    public void writeSafeMode() {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        // Set the safe mode
        requests.add(new RegisterRequest(47156, 1,
                ByteUtils.shortToBytes(42405)));
        ConnectServiceUtil.writeRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                if (results.get(47156).getResponseBytes() == null) {
                    Logger2.info(TAG, "Write writePlcModeresponse error");
                } else {
                    Logger2.info(TAG, "Write writePlcModeresponse success");
                }
                getPublicInfo();
            }
        });

    }

    /**
     * Final read of the login chain. It loads the sub-device mask, the feature words and the MPPT
     * and string counts into DeviceConfig. Each missing part is logged and skipped, and the chain
     * always continues to handleStart.
     */
    private void getPublicInfo() {
        Logger2.info(TAG, "Get public information");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        // Sub-device support mask and sub-device in-position flags
        requests.add(new RegisterRequest(30207, 2));
        // Signature registers
        requests.add(new RegisterRequest(30211, 8));

        // MPPT and string counts
        requests.add(new RegisterRequest(30071, 1));
        requests.add(new RegisterRequest(30072, 1));

        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                Logger2.error(TAG, "read public infomation.");
                // Sub-device mask supported by the device
                byte[] childDeviceMaskMsg = results.get(30207).getResponseBytes();
                // One 4-byte buffer is reused for every word. Each arraycopy fills all four bytes
                // before the value is read, so no stale bytes leak between words.
                byte[] result = new byte[4];
                if (childDeviceMaskMsg == null) {
                    Logger2.info(TAG, "Obtaining the sub-part mask supported by the current device and the " +
                            "sub-device " +
                            "in-position identification failed.");
                } else {
                    Logger2.info(TAG, "Get childDeviceMaskMsg:"
                            + results.get(30207).getRequest()
                            + ";result:" + ByteUtils.bytesToString(childDeviceMaskMsg));
                    // Takes the first four bytes of the two-register reply as the flags E word.
                    System.arraycopy(childDeviceMaskMsg, 0, result, 0, 4);
                    DeviceConfig.setFlagsE(ByteUtils.fourBytesToValue(result));
                }

                byte[] featureMsg = results.get(30211).getResponseBytes();
                if (featureMsg == null) {
                    Logger2.info(TAG, "Failed to get the signature");
                } else {
                    Logger2.info(TAG, "Get featureMsg:"
                            + results.get(30211).getRequest()
                            + ";result:" + ByteUtils.bytesToString(featureMsg));
                    // The 16 bytes are split into four words in order: bytes 0–3 go to A, 4–7 to
                    // B, 8–11 to C and 12–15 to D.
                    System.arraycopy(featureMsg, 0, result, 0, 4);
                    DeviceConfig.setFlagsA(ByteUtils.fourBytesToValue(result));
                    System.arraycopy(featureMsg, 4, result, 0, 4);
                    DeviceConfig.setFlagsB(ByteUtils.fourBytesToValue(result));
                    System.arraycopy(featureMsg, 8, result, 0, 4);
                    DeviceConfig.setFlagsC(ByteUtils.fourBytesToValue(result));
                    System.arraycopy(featureMsg, 12, result, 0, 4);
                    DeviceConfig.setFlagsD(ByteUtils.fourBytesToValue(result));
                }
                // Disable batch reads when the device does not support them
                boolean hasReadBatch = DeviceConfig.hasFlagsBBit4();
                Logger2.info(TAG, "support multi read :" + hasReadBatch);
                SolarApplication.getInstance().getModbusRegisterlReadWrite();
                RegisterClient.setBatchDisabled(!hasReadBatch);
                setMpptAndStringCount(results);
                Logger2.info(TAG, "Processing start");
                handleStart(mIsFirstPowerOn);


            }
        });
    }


    /**
     * Reads the MPPT and string counts from the results and writes them to DeviceConfig
     */
    private void setMpptAndStringCount(AbstractMap<Integer, RegisterResult> results) {
        byte[] mppt = results.get(30071).getResponseBytes();
        byte[] string = results.get(30072).getResponseBytes();
        if (mppt != null) {
            DeviceConfig.setMinCode(ByteUtils.bytesToInt(mppt));
        }
        if (string != null) {
            DeviceConfig.setMaxCode(ByteUtils.bytesToInt(string));
        }
    }

    /**
     * Example: "user" with flag 0 opens HomePageActivity. "user" with flag 1 fails silently and
     * shows a first-login dialog whose button re-enables taps. Any "installer" login that reaches
     * the role check opens OperatingTableActivityNew. Any other name fails the login.
     */
    private void handleStart(int isFisrtPower) {
        Logger2.info(TAG, "handleStart,result:" + isFisrtPower + ",loginUserName :"
                + loginUserName);
        // Taps stay blocked from here on. Only the paths that fail with a toast, or the
        // first-login dialog button, re-enable them before the next resume.
        canClickToLogin = false;
        handleLoginSuccess();
        if (loginUserName == null || loginUserName.isEmpty()) {
            handleLoginFail(R.string.new_verification_failed);
            return;
        }

        DeviceConfig.setLoaded(false);

        ReadSerialOptimizerFile.setmSerialOptimize(-1);

        // An unreadable flag such as -1 or 7 is coerced to 1, so an unknown state follows the
        // first power-on branch.
        if (isFisrtPower != 0
                && isFisrtPower != 1) {
            Logger2.info(TAG, "Get power-on status error, press power on first time");
            isFisrtPower = 1;
        }
        // Special access types with flag 0 go to OperatingTableActivityNew for every role, and the
        // typed name is passed along as an extra.
        if (SolarUtils.isAccessTypeSpecial() && isFisrtPower == 0) {
            Intent intent = new Intent(context, OperatingTableActivityNew.class);
            intent.putExtra("loginUserNameFromFragment", loginUserName);
            startActivity(intent);
            return;
        }

        if ("installer".equalsIgnoreCase(loginUserName)) {
            startActivity(new Intent(context,
                    OperatingTableActivityNew.class));
        } else if ("user".equalsIgnoreCase(loginUserName)) {
            if (isFisrtPower == 0) {
                startActivity(new Intent(context, HomePageActivity.class));
            } else if (isFisrtPower == 1) {
                handleLoginFail(0);
                DialogUtil.showErrorMsgWithSecondButton(context, getString(R.string
                                .login_f),
                        getString(R.string.first_login_tip),
                        getString(R.string.make_sure), true,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                canClickToLogin = true;
                            }
                        });
            }
        } else {
            handleLoginFail(R.string.new_verification_failed);
        }
    }

    /**
     * Shows or hides the empty layout with the matching hint
     **/
    private void setLayoutEmpty(boolean isEmpty) {
        if (context == null) return;
        if (DeviceConfig.isBootDone()) {
            notConnText.setText(context.getResources().getString(R.string
                    .tip_network_not_con_inv));
            notConnText.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            notConnText.setText(context.getResources().getString(R.string
                    .tip_not_con_inv));
            notConnText.setTextColor(context.getResources().getColor(R.color
                    .color_gray));
        }
        if (isEmpty) {
            layoutEmpty.setVisibility(View.VISIBLE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Holds its own copy of the device list. updateList replaces it wholesale and notifies the
     * grid.
     */
    private class InverterAdapter extends BaseAdapter {

        private List<InverterInfo> inverterList;

        /**
         * Parses the first nine characters of each ESN as an integer version and sorts the
         * caller's list in place by it, ascending. For example, "102345678AB" gives 102345678. A
         * short or non-numeric ESN aborts the whole sort, and the list is then copied in its
         * current order.
         */
        public void updateList(List<InverterInfo> list) {
            if (inverterList == null)
                inverterList = new ArrayList<>();
            inverterList.clear();
            try {
                for (InverterInfo inverterInfo : list) {
                    Logger2.info(TAG, "InverterInfo:" + inverterInfo);
                    inverterInfo.setVersion(Integer.parseInt(inverterInfo.getEsn().substring(0, 9)));
                }
                Collections.sort(list, new Comparator() {
                    @Override
                    public int compare(Object object1, Object object2) {
                        return compareByVersion((InverterInfo) object1, (InverterInfo) object2);
                    }

                    public int compareByVersion(InverterInfo object1, InverterInfo object2) {
                        return object1.getVersion() > object2.getVersion() ? 1
                                : (object1.getVersion() < object2.getVersion() ? -1 : 0);
                    }
                });
            } catch (Exception e) {
                Logger2.error(TAG, "InverterInfo:" + "Sort failed", e);
            }
            if (list != null) {
                inverterList.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero until the first updateList call creates the inner list.
            return inverterList == null ? 0 : inverterList.size();
        }

        @Override
        public Object getItem(int i) {
            // Throws if called before the first updateList, because the inner list is still null
            // then.
            return inverterList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled row through its ViewHolder. Access types 2 and 3 show the dongle
         * image, and the access flag switches which of the two status layouts is visible.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (null == view) {
                view = LayoutInflater.from(context).inflate(R.layout.inverter_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.nameText = (TextView) view.findViewById(R.id.inverter_name);
                viewHolder.numberText = (TextView) view.findViewById(R.id.inverter_no);
                viewHolder.accessibleLayout = (LinearLayout) view.findViewById(R.id.ll_accessable);
                viewHolder.inaccessibleLayout = (LinearLayout) view.findViewById(R.id.ll_not_accessable);
                viewHolder.deviceImage = (ImageView) view.findViewById(R.id.device_image);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            InverterInfo inverterInfo = inverterList.get(i);
            if (inverterInfo == null) {
                return view;
            }
            int accessType = inverterInfo.getAccessType();
            if (2 == accessType || 3 == accessType) {
                viewHolder.deviceImage.setImageResource(R.drawable.dongle);
            } else {
                viewHolder.deviceImage.setImageResource(R.drawable.inverter);
            }
            viewHolder.nameText.setText(inverterInfo.model);
            viewHolder.numberText.setText(inverterInfo.getEsn());
            if(inverterInfo.isAllowAccess()){
                viewHolder.accessibleLayout.setVisibility(View.VISIBLE);
                viewHolder.inaccessibleLayout.setVisibility(View.GONE);
            }else{
                viewHolder.accessibleLayout.setVisibility(View.GONE);
                viewHolder.inaccessibleLayout.setVisibility(View.VISIBLE);
            }
            return view;
        }

        class ViewHolder {
            public TextView nameText;
            public TextView numberText;
            public LinearLayout accessibleLayout;
            public LinearLayout inaccessibleLayout;
            private ImageView deviceImage;

        }
    }


    /**
     * Only STATE_CHANGE has an effect. It marks a Wi-Fi switch when Wi-Fi is off or the SSID
     * differs from the one captured in initView. The other actions are only logged.
     */
    private class MsgBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            Log.e("MsgBroadcastReceiver", "action:" + action);
            if (action == null) {
                Logger2.error(TAG, "response is null");
                return;
            }


            Logger2.info(TAG, "onReceive :" + action);
            switch (action) {
                // Wi-Fi switched
                case "android.net.wifi.STATE_CHANGE":
                    Logger2.info(TAG, "currentSsid,currentSsid:" + currentSsid + ",getSSID:" + WifiLinkManager.getInstance().getSsid());
                    if (WifiLinkManager.getInstance().isWifiEnabled()
                            && currentSsid.equals(WifiLinkManager.getInstance().getSsid())) {
                        break;
                    } else {
                        mWifiChanged = true;
                    }
                    break;
                case "android.net.wifi.WIFI_STATE_CHANGED":
                    Logger2.info(TAG, "Wifi switched (off or on)");
                    break;
                default:
            }
        }
    }
}

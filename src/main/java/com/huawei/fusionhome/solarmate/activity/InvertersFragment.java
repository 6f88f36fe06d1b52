/*
 * Lists devices found by broadcasting a fixed UDP header once a second and collecting the replies,
 * then walks the chosen device through a connect request, a two-step challenge and a login-flag
 * read before opening the page that fits the typed user name and that flag. Requests go to
 * ConnectService as Intents carrying a "TAG" code. Replies come back as broadcasts, which
 * MsgBroadcastReceiver sorts by action, each step starting the next: a tap sends TAG 1, a
 * confirmed login TAG 18, action "16" TAG 19, action "17" TAG 1020, and action "49" leads to
 * navigation. The main-thread handler owns the 1-second, 30-second and 60-second timers, while
 * UpdHandler on a background thread repeats the send. The receiver is registered on show or resume
 * and unregistered on hide, pause or destroy. In demo mode a fixed list replaces discovery and the
 * login just waits one second.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.OneKeyStartNewActivity;
import com.huawei.fusionhome.solarmate.activity.user.HomePageActivity;
import com.huawei.fusionhome.solarmate.activity.wifi.WifiUtils;
import com.huawei.fusionhome.solarmate.d.d.aa;
import com.huawei.fusionhome.solarmate.d.d.ad;
import com.huawei.fusionhome.solarmate.d.d.w;
import com.huawei.fusionhome.solarmate.g.j;
import com.huawei.fusionhome.solarmate.i.h;
import com.huawei.fusionhome.solarmate.i.i;
import com.huawei.fusionhome.solarmate.i.l;
import com.huawei.fusionhome.solarmate.i.o;
import com.huawei.fusionhome.solarmate.i.s;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the swipe-refresh, click and grid-item listener. Each of these routes restarts
 * discovery through sendUdp2 or starts a connect request.
 */
public class InvertersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "InvertersActivity";
    public static int PAGE_INDEX= 1;
    /**
     * Devices gathered in the current discovery round, with duplicates removed by handleUdpData.
     * It is cleared at the start of each round and copied into the adapter after each reply.
     */
    private List<j> inverterInfoList;
    private InverterAdapter adapter;
    /**
     * Replaced on every initUdp and used only from UpdHandler's background thread to send the
     * header. Its b() is called on hide, pause and destroy.
     */
    private com.huawei.fusionhome.solarmate.h.c.b sendControl;
    private TextView rightText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout layoutEmpty;
    private Button btnStartUdp;
    private GridView inverterGrid;

    /**
     * Built once in initView and then only shown or dismissed, so repeated discovery rounds reuse
     * the same dialog.
     */
    private Dialog udpDialog;
    private Activity context;
    /**
     * One Intent reused for every request to ConnectService. putExtra replaces the "TAG" value
     * each time, while the IP and PORT extras from the last tap stay attached for later requests.
     */
    private Intent connectService;
    private Dialog progressDialog;
    private String loginUserName;
    /**
     * 用于接收返回数据的广播
     */
    private MsgBroadcastReceiver msgBroadcastReceiver;
    /**
     * 异步消息ID
     */
    protected static final int SHOW_LOGIN = 0x00000004;
    protected static final int AUTO_UDP = 0x00000005;
    private static final int START_UDP = 0x00000006;
    private TextView leftText;
    private Dialog loginDialog;
    /**
     * wifi切换提示框
     */
    private com.huawei.fusionhome.solarmate.i.c wifiDialog;

    /**
     * 原连接的wifi名称
     */
    private String currentSsid;
    /**
     * 当前是否重连登录
     */
    private boolean showLogin;

    private View mView;

    /**
     * Same value as the literal 0 used with mLooperUpd elsewhere, so removeMessages(0) and
     * removeMessages(UPD_SEND_TAG) stop the same send loop.
     */
    private final int UPD_SEND_TAG = 0;
    /**
     * Cleared by onPause and read by onResume to decide whether to re-register the receiver and
     * reload.
     */
    private boolean mResume = false;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. Every delayed step in the flow is posted here, and hide, pause and destroy
     * cancel them all with removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            com.huawei.fusionhome.solarmate.h.a.a.a("InvertersActivity", "msg :" + msg.what);
            switch (msg.what) {
                // Posted one second after initUdp, after a login cancel and after an auth error,
                // so discovery restarts without blocking the receiver.
                case START_UDP:
                    sendUdp2();
                    break;
                case SHOW_LOGIN:
                    sendFirstChallengeRequest();
                    break;
                // Posted with zero delay from the "CONNECTED" broadcast, so the service request
                // runs after the receiver returns rather than inside it.
                case AUTO_UDP:
                    dissmissDialog();
                    Intent tcpIntent = new Intent(context, ConnectService.class);
                    tcpIntent.putExtra("TAG", 1052);
                    context.startService(tcpIntent);
                    break;

                // Repeating timer: after it sends TAG 1052 it posts itself again, so the request
                // recurs every 60 seconds until the messages are removed on hide, pause or
                // destroy.
                case 1:
                    com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "发送udp");
                    dissmissDialog();
                    Intent intent = new Intent(context, ConnectService.class);
                    intent.putExtra("TAG", 1052);
                    context.startService(intent);
                    handler.sendEmptyMessageDelayed(1, 60 * 1000);
                    break;
                // Discovery timeout posted 30 seconds after each sendUdp1. A "udp" reply removes
                // it, so it only fires when no device answered in time.
                case 2:
                    // Acts only while the discovery dialog or refresh spinner is still up, so a
                    // late timeout does not hide a list the user is already viewing.
                    if (udpDialog.isShowing() || swipeRefreshLayout.isRefreshing()) {
                        dissmissDialog();

                        // Stops UpdHandler's once-per-second resend before the empty layout with
                        // the retry button replaces the list.
                        mLooperUpd.removeMessages(0);
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        if (swipeRefreshLayout.getVisibility() == View.VISIBLE) {
                            swipeRefreshLayout.setVisibility(View.GONE);
                        }
                        if (layoutEmpty.getVisibility() == View.GONE) {
                            layoutEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 关闭登录对话框
     */
    private void closeLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    /**
     * 返回InvertersFragment的实例
     */
    public static InvertersFragment newInstance() {
        // An empty Bundle is attached, so getArguments() on this fragment is non-null even though
        // nothing reads it here.
        Bundle args = new Bundle();
        InvertersFragment fragment = new InvertersFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in mView because initView, called later from onActivityCreated, finds all the
        // fragment's views through it.
        mView = inflater.inflate(R.layout.activity_inverters, null);
        return  mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Background thread whose looper runs UpdHandler, so the repeated send never runs on the
        // main thread. It is quit in onDestroy.
        mLocalHandlerThread = new HandlerThread("local_handler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mLocalHandlerThread.start();
        // Must exist before any discovery path runs. sendUdp1, the handler's timeout and the
        // receiver all post to or clear it.
        mLooperUpd = new UpdHandler(mLocalHandlerThread.getLooper());
        com.huawei.fusionhome.solarmate.h.a.a.a("InvertersActivity", "onCreate in Invertersfragment!");
        context = getActivity();
        initView();
    }
    /**
     * 初始化view和变量
     */
    private void initView() {
        leftText = (TextView)mView.findViewById(R.id.left_text);

        layoutEmpty = (RelativeLayout) mView.findViewById(R.id.layout_empty);
        btnStartUdp = (Button) mView.findViewById(R.id.btn_try_udp);
        swipeRefreshLayout = (SwipeRefreshLayout) mView
                .findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        btnStartUdp.setOnClickListener(this);

        rightText = (TextView) mView.findViewById(R.id.right_text);
        rightText.setText(R.string.quit);
        rightText.setOnClickListener(this);
        inverterGrid = (GridView) mView.findViewById(R.id.inverter_grid);
        adapter = new InverterAdapter();
        inverterGrid.setAdapter(adapter);
        inverterGrid.setOnItemClickListener(this);
        msgBroadcastReceiver = new MsgBroadcastReceiver();
        // 不设置界面初始化后进行误操作，影响登录
        if (udpDialog == null) {
            // Existing instance is kept when the view is rebuilt, so only the first initView
            // creates the dialog.
            udpDialog = h.a(context, false);
        }
        inverterInfoList = new ArrayList<>();
        connectService = new Intent(context, ConnectService.class);
        initTitle(context, getString(R.string.new_invertersActivity_name), null, null);
        ActivityManager.getActivityManager().pushActivity(context);
        // SSID captured once here. The Wi-Fi state-change broadcast later compares the current
        // SSID against it.
        currentSsid = WifiUtils.getSSID();
        wifiDialog = h.b(context, getString(R.string.wifi_change));
    }

    /**
     * Udp主流程入口
     */
    private void initUdp() {
        sendControl = new com.huawei.fusionhome.solarmate.h.c.b("255.255.255.255",
                6600, context, "udp");
        // Starts the 60-second repeating TAG 1052 request handled by message 1.
        handler.sendEmptyMessageDelayed(1, 60 * 1000);
        if (!swipeRefreshLayout.isRefreshing()) {
            showDialog();
        }
        // The first send is delayed one second after the dialog is shown, through START_UDP and
        // then sendUdp2.
        handler.sendEmptyMessageDelayed(START_UDP, 1000);
    }

    private void initReceiver() {
        // Action strings must match the receiver's switch cases exactly. "16", "17" and "49" are
        // the challenge and login-flag replies, and the last two are the Wi-Fi system actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("udp");
        intentFilter.addAction("CONNECTED");
        // 第一次握手
        intentFilter.addAction("16");
        // 第二次握手
        intentFilter.addAction("17");
        intentFilter
                .addAction("CONNECTED_FAILED");
        // 获取上电表示
        intentFilter.addAction("49");
        intentFilter.addAction("authException");
        intentFilter.addAction("socket_check_error");
        intentFilter.addAction("socket_check_ok");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("first challenge auth error");
        intentFilter.addAction("second challenge auth error");

        // Registered with a broadcast permission, so Android delivers only broadcasts from senders
        // that hold that permission.
        context.registerReceiver(msgBroadcastReceiver, intentFilter, "com.pinnet.solar.permission.BROADCAST",
                null);
    }

    /**
     * 初始化标题
     *
     * @param context
     * @param titile
     * @param listener
     * @param listener1
     */
    public void initTitle(Activity context, String titile,
                          View.OnClickListener listener,
                          View.OnClickListener listener1) {
        // Looks the views up in the host activity's layout, not in mView, so the title bar belongs
        // to the activity.
        ImageView back = (ImageView) context.findViewById(R.id.iv_arrow);
        TextView centerText = (TextView) context
                .findViewById(R.id.center_text);
        // With no second listener, the back arrow finishes the whole host activity.
        if (listener1 == null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InvertersFragment.this.context.finish();
                }
            });
        } else {
            back.setOnClickListener(listener1);
        }
        centerText.setText(titile);
    }

    private void readData() {
        // When s.b() is true the grid is filled from getDemoData and no UDP is sent. Otherwise
        // initUdp starts real discovery.
        if (s.b()) {
            handleDemo();
        } else {
            initUdp();
        }
    }

    private void showDialog() {
        if (udpDialog != null && !udpDialog.isShowing()) {
            udpDialog.show();
        }
    }

    private void dissmissDialog() {
        h.a(udpDialog);
    }

    private void sendUdp2() {
        // The swipe gesture already shows its own spinner, so the blocking dialog appears only for
        // button- or timer-started rounds.
        if (!swipeRefreshLayout.isRefreshing()) {
            showDialog();
        }
        sendUdp1();
    }

    private void sendUdp1() {
        com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "尝试与逆变器建立连接");
        // Each round posts its own 30-second timeout (message 2). Only a "udp" reply, or a hide or
        // pause, removes it.
        handler.sendEmptyMessageDelayed(2, 30 * 1000);
        // Emptied first so handleUdpData rebuilds the list only from replies to this round.
        inverterInfoList.clear();
        // Removes any pending send before posting a new one, so at most one once-per-second loop
        // is active at a time.
        mLooperUpd.removeMessages(0);
        mLooperUpd.sendEmptyMessage(0);
    }

    private void handleDemo() {
        // Replaces the fragment's own item listener, so in demo mode a tap never sends the connect
        // request from onItemClick.
        inverterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                loginDialog = h.a(context, InvertersFragment.this,
                        new h.d() {
                            @Override
                            public void a() {
                                // Waits one second on a worker thread, then navigates from
                                // onPostExecute on the main thread.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        return runDemo(params);
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        finishDemo(aVoid);

                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progressDialog = h.b(context);
                                    }

                                    protected Void runDemo(Void... params) {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            com.huawei.fusionhome.solarmate.h.a.a.b("InvertersActivity", "demo");
                                        }

                                        return null;
                                    }

                                    // Called from onPostExecute, so it runs on the main thread
                                    // after the one-second wait and may touch dialogs and start
                                    // activities.
                                    protected void finishDemo(Void result) {
                                        super.onPostExecute(result);
                                        progressDialog.dismiss();
                                        loginDialog.dismiss();
                                        // The login dialog is dismissed, not released, so its
                                        // EditText still holds the typed name.
                                        EditText editText = (EditText) loginDialog.findViewById(R.id.login_name);
                                        loginUserName = editText.getText().toString();
                                        // demo 优先级
                                        o.a().a("order_broadcast_priority", -999);
                                        // Example: "Installer" tapping item 0 opens
                                        // OneKeyStartNewActivity, and tapping item 1 or 2 opens
                                        // OperatingTableActivity. Any other name, including an
                                        // empty one, opens HomePageActivity.
                                        if ("installer".equalsIgnoreCase(loginUserName)) {
                                            if (position == 0) {
                                                Intent oneKeyStartIntent = new Intent(context, OneKeyStartNewActivity.class);
                                                startActivity(oneKeyStartIntent);
                                            } else {
                                                Intent operatingIntent = new Intent(context, OperatingTableActivity.class);
                                                startActivity(operatingIntent);
                                            }
                                        } else {
                                            Intent homePageIntent = new Intent(context, HomePageActivity.class);
                                            startActivity(homePageIntent);
                                        }
                                    }
                                }.execute();
                            }

                            @Override
                            public void b() {
                                // do nothing
                            }
                        });
            }
        });
        List<j> demoInverterList = getDemoData();
        adapter.setData(demoInverterList);
    }


    private void sendFirstChallengeRequest() {
        Intent intent = new Intent(context, ConnectService.class);
        // TAG 18 starts the first challenge. Its reply arrives as action "16".
        intent.putExtra("TAG", 18);
        context.startService(intent);
        com.huawei.fusionhome.solarmate.h.a.a.a("InvertersActivity", "The first challenge request.");
    }

    private void sendSecondChallengeRequest(String authCode) {
        Intent intent = new Intent(context, ConnectService.class);
        // TAG 19 carries the code computed from the first reply. Its result arrives as action
        // "17".
        intent.putExtra("TAG", 19);
        intent.putExtra("AUTH_CODE",  authCode);
        context.startService(intent);
    }

    /**
     * 获取初始化数据
     */
    private List<j> getDemoData() {
        List<j> invertoriInfos = new ArrayList<>();
        // When o.a().c("demo_strict") is true, only one entry is added and its b field is left as
        // j initialises it. Otherwise three entries get b values that end in 0, 1 and 2.
        if (o.a().c("demo_strict")) {
            j inverterInfo = new j();
            inverterInfo.a = "";
            inverterInfo.b(inverterInfo.b);
            inverterInfo.a(true);
            invertoriInfos.add(inverterInfo);
        } else {
            for (int i = 0; i < 3; i++) {
                j inverterInfo = new j();
                inverterInfo.a = "";
                inverterInfo.b = "20102485492465" + String.valueOf(i);
                inverterInfo.b(inverterInfo.b);
                inverterInfo.a(true);
                invertoriInfos.add(inverterInfo);
            }
        }

        return invertoriInfos;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the adapter's own copy, so this is what is on screen, not
        // inverterInfoList. The list may contain null entries, which are only logged.
        j inverterInfo = (j) parent.getAdapter().getItem(position);
        if (inverterInfo == null) {
            com.huawei.fusionhome.solarmate.h.a.a.b(TAG, "InverterInfo Object is null");
            return;
        }
        // Only entries whose reply byte 8 was zero pass this check. Any other entry just shows the
        // toast.
        if (inverterInfo.c()) {
            /**
             * 如果新的点击事件又来了，要先将之前的服务停掉
             */
            if (connectService != null) {
                context.stopService(connectService);
            }
            /**
             * 开始连接
             */
            showDialog();
            String esn = inverterInfo.b();
            o.a().a("inverter_esn", esn);
            // Marks a login in progress. The "socket_check_ok" branch opens the login dialog only
            // while this is true, and hide, pause, destroy or a login cancel clear it.
            showLogin = true;
            // TAG 1 asks the service to connect using the device's reported IP and the fixed port
            // 502.
            connectService.putExtra("TAG", 1);
            connectService.putExtra("IP", inverterInfo.a());
            connectService.putExtra("PORT", 502);
            com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "建立与逆变器的TCP连接1");
            context.startService(connectService);
        } else {
            Toast.makeText(context,
                    R.string.new_invertersActivity_toast,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * onClick
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Both the retry button and a pull-down refresh lead to sendUdp2, which restarts
        // discovery.
        switch (v.getId()) {
            case R.id.btn_try_udp:
                sendUdp2();
                break;
            case R.id.right_text:
                s.d(context).b();
                break;
            default:
                break;
        }
    }

    /**
     * SwipeRefreshLayout下拉刷新事件
     */
    @Override
    public void onRefresh() {
        sendUdp2();
    }

    /**
     * viewpager切换到首页
     */
    public void onPageSelected() {
        // Clears the grid before the refresh, so old devices vanish immediately instead of staying
        // until the first new reply.
        adapter.setData(null);
        onRefresh();
    }

    /**
     * Holds its own copy of the list, so later changes to inverterInfoList appear only after the
     * next setData call.
     */
    private class InverterAdapter extends BaseAdapter {

        class ViewHolder {
            public TextView name;
            public TextView number;
            public LinearLayout accessible;
            public LinearLayout notAccessible;
        }

        private List<j> items;

        /**
         * Copies the given list, so the caller may keep changing it. Passing null empties the
         * grid.
         */
        public void setData(List<j> items) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 0 before the first setData, so getItem and getView are never reached with a
            // null list.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are reused, and the holder saves repeated findViewById lookups. Both
            // branches below set every field, so a recycled row shows no stale state.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.inverter_item, null, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.inverter_name);
                holder.number = (TextView) convertView.findViewById(R.id.inverter_no);
                holder.accessible = (LinearLayout) convertView.findViewById(R.id.ll_accessable);
                holder.notAccessible = (LinearLayout) convertView.findViewById(R.id.ll_not_accessable);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            j inverterInfo = items.get(position);
            if (inverterInfo != null) {
                holder.name.setText(inverterInfo.a);
                holder.number.setText(inverterInfo.b());
                // The accessibility flag set from reply byte 8 chooses which of the two row panels
                // is visible.
                if (inverterInfo.c()) {
                    holder.accessible.setVisibility(View.VISIBLE);
                    holder.notAccessible.setVisibility(View.GONE);
                } else {
                    holder.accessible.setVisibility(View.GONE);
                    holder.notAccessible.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * A reply is added only if no stored entry has equal a() and d() values. Repeated replies from
     * one device during the once-per-second loop therefore give a single row.
     */
    private void handleUdpData(j inverterInfo) {
        boolean addFlag = true;
        try {
            for (j t : inverterInfoList) {
                if (t != null && t.a().equals(inverterInfo.a()) && t.d().equals(inverterInfo.d())) {
                    addFlag = false;
                    break;
                }
            }
        } catch (Exception e) {
            com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "NullPointerException error", e);
        }

        if (addFlag) {
            inverterInfoList.add(inverterInfo);
        }
    }

    /**
     * 广播接收者
     */
    private class MsgBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // A null action is logged and ignored, and every other action is logged before the
            // switch.
            String response = intent.getAction();
            if (response == null) {
                com.huawei.fusionhome.solarmate.h.a.a.b(TAG, "response is null");
                return;
            } else {
                com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "recei :" + response);
            }
            switch (response) {
                case "udp":
                    // The first reply ends the round: it stops the send loop, cancels the
                    // 30-second timeout (message 2) and shows the list in place of the empty
                    // layout.
                    dissmissDialog();
                    /**
                     * 停止发送数据
                     */
                    mLooperUpd.removeMessages(0);
                    swipeRefreshLayout.setRefreshing(false);
                    handler.removeMessages(2);
                    layoutEmpty.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    // 更新UI，接受UDP连接
                    String ip = intent.getStringExtra("UDP-IP");
                    String port = intent.getStringExtra("UDP-PORT");
                    // 截取ESN号
                    byte[] data = intent.getByteArrayExtra("UDP-RECEIVE-DATA");
                    // Only packets of at least 30 bytes are parsed. Shorter ones are dropped after
                    // the UI has already switched to the list.
                    if (data == null || data.length < 30) {
                        com.huawei.fusionhome.solarmate.h.a.a.b(TAG, "UDP response data is too short");
                        break;
                    }
                    j inverterInfo = new j();
                    // 获取IP
                    inverterInfo.a(ip);
                    inverterInfo.c(port);
                    // 获取在线状态
                    if (data[8] == 0) {
                        inverterInfo.a(true);
                    } else {
                        com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "逆变器已有接入，不允许接入");
                        inverterInfo.a(false);
                    }
                    // 获取ESN号
                    try {
                        // Example: a 30-byte packet gives offset 9 and count 20, so bytes 9 to 28
                        // form the serial and trim() removes surrounding whitespace. If this
                        // throws, the entry keeps no serial but is still added.
                        inverterInfo.b((new String(data, 9, data.length - 10,
                                "ASCII")).trim());
                        com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "ESN:" + (new String(data, 9,
                                data.length - 10, "ASCII")).trim());
                    } catch (Exception e) {
                        com.huawei.fusionhome.solarmate.h.a.a.a("InvertersActivity", "MsgBroadcastReceiver udp", e);
                    }
                    // 获取逆变器接入TYPE
                    inverterInfo.a(data[29]);
                    o.a().a("access_type", data[29]);
                    handleUdpData(inverterInfo);
                    adapter.setData(inverterInfoList);
                    break;
                case "CONNECTED":
                    handler.sendEmptyMessageDelayed(AUTO_UDP, 0);

                    break;
                case "CONNECTED_FAILED":
                    dissmissDialog();
                    com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "连接逆变器失败！");
                    Toast.makeText(arg0, R.string.con_inv_f, Toast.LENGTH_SHORT).show();
                    break;
                case "15":
                    closeProgressDialog();
                    com.huawei.fusionhome.solarmate.d.d.c authorityResponse =
                            (com.huawei.fusionhome.solarmate.d.d.c) intent.getSerializableExtra("RESPONSE");
                    if (authorityResponse == null) {
                        com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "鉴权失败");
                        Toast.makeText(arg0, R.string.new_authentication_failed, Toast.LENGTH_SHORT).show();
                        com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "AuthorityResponse is null");
                        return;
                    }
                    if (authorityResponse.b()) {
                        // 获取上电标识
                        getPowerOnIdentification();
                        o.a().a("allow_reconnect", true);
                    } else {
                        String errMsg = authorityResponse.a_();
                        if (TextUtils.isEmpty(errMsg)) {
                            com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "鉴权失败");
                            errMsg = getResources().getString(R.string.new_authentication_failed);
                        }
                        Toast.makeText(arg0, errMsg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "49":
                    closeProgressDialog();
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }
                    aa readSingleRegisterResponse = (aa) intent.
                            getSerializableExtra("RESPONSE");
                    if (readSingleRegisterResponse == null) {
                        Toast.makeText(arg0, R.string.new_getFirstFlag_failed, Toast.LENGTH_SHORT).show();
                        // Without a flag the login cannot continue, so the connection service is
                        // stopped.
                        arg0.stopService(connectService);
                        com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "ReadSingleRegisterResponse is null");
                        return;
                    }

                    // The value from l.e is passed to handleStart as the flag. handleStart treats
                    // 0 and 1 differently and stops the service for anything else.
                    short loginFlag = l.e(readSingleRegisterResponse.b());
                    handleStart(loginFlag);
                    break;
                case "authException":
                    // 需关闭单个设备获取数据的加载框
                    closeProgressDialog();
                    com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "鉴权失败");
                    Toast.makeText(arg0, R.string.auth_f, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case "socket_check_error":
                    dissmissDialog();
                    // On a failed socket check, any open login dialog is closed and discovery
                    // restarts through sendUdp1, which also clears the list.
                    closeLoginDialog();
                    sendUdp1();
                    // The toast appears only if the user had picked a device, not for failures
                    // with no login in progress.
                    if (showLogin) {
                        Toast.makeText(arg0, R.string.inv_break, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case "socket_check_ok":
                    dissmissDialog();
                    com.huawei.fusionhome.solarmate.h.a.a.c("MsgBroadcastReceiver", "CONNECTED");
                    // Returning here keeps a second check result from stacking another login
                    // dialog on top of the first.
                    if (loginDialog != null && loginDialog.isShowing()) {
                        com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "loginDialog is showing");
                        return;
                    }
                    if (showLogin) {
                        loginDialog = h.a(arg0, InvertersFragment.this, new h.d() {
                                    @Override
                                    public void a() {
                                        // On confirm, a progress dialog is shown and SHOW_LOGIN is
                                        // posted with no delay, which sends the first challenge
                                        // request.
                                        progressDialog = h.b(arg0);
                                        handler.sendEmptyMessageDelayed(SHOW_LOGIN, 0);
                                    }

                                    @Override
                                    public void b() {
                                        // 点击取消，停止服务，清除标记
                                        arg0.stopService(connectService);
                                        showLogin = false;
                                        if (!swipeRefreshLayout.isRefreshing()) {
                                            showDialog();
                                        }
                                        handler.sendEmptyMessageDelayed(START_UDP, 1000);
                                    }
                                });
                    }
                    break;
                // Both challenge errors reset the same way as a login cancel: the connection is
                // dropped and discovery restarts after one second.
                case "first challenge auth error":
                case "second challenge auth error":
                    h.a(progressDialog);
                    closeLoginDialog();
                    arg0.stopService(connectService);
                    if (!swipeRefreshLayout.isRefreshing()) {
                        showDialog();
                    }
                    handler.sendEmptyMessageDelayed(START_UDP, 1000);
                    if (showLogin) {
                        Toast.makeText(arg0, R.string.new_invertersActivity_toast, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "16":
                    w firstChallengeResponse = (w) intent.getSerializableExtra("RESPONSE");
                    if (firstChallengeResponse == null) {
                        // The progress dialog is closed only on failure. On success it stays up
                        // until the "17" reply closes it.
                        closeProgressDialog();
                        com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "First Challenge Response is null");
                        return;
                    }
                    if (!firstChallengeResponse.c()) {
                        closeProgressDialog();
                        com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "First Challenge is failed");
                        return;
                    }

                    if (firstChallengeResponse.c()) {
                        com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "First Challenge is success");
                        // The second code is built from h.a() and the first reply's b() through
                        // i.a and i.b, and then sent as AUTH_CODE with TAG 19.
                        String secondCode = i.b(h.a(),
                                i.a(firstChallengeResponse.b()));
                        // 发送第二次请求
                        sendSecondChallengeRequest(secondCode);
                    }
                    break;
                case "17":
                    closeProgressDialog();
                    ad secondChallengeResponse = (ad)
                            intent.getSerializableExtra("RESPONSE");
                    if (secondChallengeResponse == null) {
                        com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "Second Challenge Response is null.");
                        return;
                    }
                    // On failure the response's c() value is handed to ad.a with the context, and
                    // the login stops there.
                    if (!secondChallengeResponse.d()) {
                        com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "The Second Challenge Response is Failed.");
                        ad.a(arg0, secondChallengeResponse.c());
                        return;
                    }
                    if (secondChallengeResponse.d()) {
                        com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "The Second Challenge is Success.");
                        // The expected value is computed the same way as the second code, but from
                        // w.d(). The challenge counts as passed only if it equals the value
                        // decoded from the inverter's reply.
                        String mac = i.b(h.a(),
                                i.a(w.d()));
                        String macFromInverter = i.a(secondChallengeResponse.b());
                        if (mac == null || macFromInverter == null) {
                            // 发送的MAC地址为空
                            return;
                        }
                        // Only a match moves on to reading the login flag (TAG 1020) and stores
                        // allow_reconnect. A mismatch is only logged.
                        if (mac.equals(macFromInverter)) {
                            com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "The Two Challenges is all Completed Successfully!");
                            // 获取上电标识
                            getPowerOnIdentification();
                            o.a().a("allow_reconnect", true);
                        } else {
                            com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "MAC from APP is different from the Inverter.");
                        }
                    }
                    break;
                case "android.net.wifi.WIFI_STATE_CHANGED":
                    com.huawei.fusionhome.solarmate.h.a.a.a(TAG, "wifi 切换了（关闭或者打开）");

                    break;
                case "android.net.wifi.STATE_CHANGE":
                    // Fires when Wi-Fi is off or the current SSID differs from the one recorded in
                    // initView.
                    if (!WifiUtils.isWifiEnabled() || !currentSsid.equals(WifiUtils.getSSID())){
                        InvertersFragment.this.showWifiDialog();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private void showWifiDialog() {
        if (wifiDialog != null && !wifiDialog.d()) {
        }
    }

    /**
     * 关闭加载框
     */
    private void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void getPowerOnIdentification() {
        // Same Intent as the tap used, so the IP and PORT extras remain and only the TAG changes
        // to 1020.
        connectService.putExtra("TAG", 1020);
        context.startService(connectService);
    }

    private void handleStart(int flag) {
        // Reads the name typed into the login dialog, so this relies on loginDialog having been
        // created by the "socket_check_ok" branch before the "49" reply arrives.
        EditText editText = (EditText) loginDialog.findViewById(R.id.login_name);
        loginUserName = editText.getText().toString();
        if (loginUserName == null || loginUserName.isEmpty()) {
            Toast.makeText(context, R.string.new_verification_failed, Toast.LENGTH_SHORT).show();
            com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "loginUserName is null");
            return;
        }
        // Flag 0: "installer" opens OperatingTableActivity and "user" opens HomePageActivity. Flag
        // 1: "installer" opens OneKeyStartNewActivity and "user" gets an info dialog. Every other
        // name, or any other flag, stops the service. Name matching ignores case.
        if (flag == 0) {
            if ("installer".equalsIgnoreCase(loginUserName)) {
                Intent operatingIntent = new Intent(context, OperatingTableActivity.class);
                startActivity(operatingIntent);
            } else if ("user".equalsIgnoreCase(loginUserName)) {
                Intent homePageIntent = new Intent(context, HomePageActivity.class);
                startActivity(homePageIntent);
            } else {
                Toast.makeText(context, R.string.new_verification_failed, Toast.LENGTH_SHORT).show();
                context.stopService(connectService);
            }
        } else if (flag == 1) {
            if ("installer".equalsIgnoreCase(loginUserName)) {
                Intent oneKeyStartIntent = new Intent(context, OneKeyStartNewActivity.class);
                startActivity(oneKeyStartIntent);
            } else if ("user".equalsIgnoreCase(loginUserName)) {
                h.b(context, getString(R.string.login_f), getString(R.string.first_login_tip),
                        getString(R.string.make_sure), true, null);
                context.stopService(connectService);
            } else {
                Toast.makeText(context, R.string.new_verification_failed, Toast.LENGTH_SHORT).show();
                context.stopService(connectService);
            }
        } else {
            com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "获取上电状态错误");
            context.stopService(connectService);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onActivityCreated sets context. It then returns, and onResume
        // does the registering and loading later.
        if (context == null) {
            return;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // The catch keeps a hide without an earlier show from crashing.
        try {
            if (isVisibleToUser) {
                com.huawei.fusionhome.solarmate.h.a.a.a("InvertersActivity", "onResume");
                o.a().a("CHANGE_PWD", true);
                initReceiver();
                if (adapter != null && inverterInfoList != null) {
                    inverterInfoList.clear();
                    adapter.setData(inverterInfoList);
                }
                readData();
            } else {
                // Hiding the page stops every timer and the send loop and clears the login flag,
                // so a later show starts again from discovery.
                dissmissDialog();
                handler.removeCallbacksAndMessages(null);
                mLooperUpd.removeMessages(UPD_SEND_TAG);
                showLogin = false;
                if (loginDialog != null && loginDialog.isShowing()) {
                    loginDialog.dismiss();
                }
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                context.unregisterReceiver(msgBroadcastReceiver);
                if (sendControl != null) {
                    sendControl.b();
                    com.huawei.fusionhome.solarmate.h.a.a.a("InvertersActivity", "onPause");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public  void onResume() {
        super.onResume();
        // onPause clears mResume, so each resume after a pause re-registers the receiver and
        // empties the list.
        if (mResume == false) {
            o.a().a("CHANGE_PWD", true);
            initReceiver();
            if (adapter != null && inverterInfoList != null) {
                inverterInfoList.clear();
                adapter.setData(inverterInfoList);
            }
            // Discovery starts only when this ViewPager page is the visible one. Hidden pages keep
            // their receiver but send nothing.
            if (getUserVisibleHint()) {
                readData();
            }
        } else {
            mResume = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mResume = false;
        // Cancels all pending timers, the 60-second repeat included, so no service request fires
        // while paused.
        handler.removeCallbacksAndMessages(null);
        mLooperUpd.removeMessages(UPD_SEND_TAG);
        showLogin = false;
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // Guarded because setUserVisibleHint(false) may already have unregistered the receiver,
        // which would make this call throw.
        try {
            context.unregisterReceiver(msgBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sendControl != null) {
            sendControl.b();
            com.huawei.fusionhome.solarmate.h.a.a.a("InvertersActivity", "onPause");
        }
    }

    /**
     * 组装UDP广播报文头，最后四个字节为本机IP
     */
    public byte[] getSendHead() {
        // Fixed 12-byte layout: bytes 0 to 7 are constants and bytes 8 to 11 are filled from the
        // local address below.
        byte[] head = new byte[12];
        for (int i = 0; i < 4; i++) {
            head[i] = (byte) 0x5a;
        }
        head[4] = 0x00;
        head[5] = 0x41;
        head[6] = 0x3a;
        head[7] = 0x04;

        // The array from s.e must hold at least four bytes, or the copy below throws
        // ArrayIndexOutOfBoundsException inside UpdHandler, which logs it.
        byte[] ip_wifi = s.e(s.c(context));
        head[8] = ip_wifi[0];
        head[9] = ip_wifi[1];
        head[10] = ip_wifi[2];
        head[11] = ip_wifi[3];
        return head;
    }

    /**
     * Runs on the local_handler thread. Each message sends the header once and schedules the next,
     * giving a one-per-second broadcast until a reply, the timeout, a restart, pause, hide or
     * destroy removes message 0.
     */
    private class UpdHandler extends Handler {

        UpdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            com.huawei.fusionhome.solarmate.h.a.a.c("InvertersActivity", "send connection data!");
            byte head[] = getSendHead();
            try {
                // A failed send is logged and the loop still re-posts itself, so one error does
                // not stop discovery.
                sendControl.a(head);
            } catch (Exception e) {
                com.huawei.fusionhome.solarmate.h.a.a.a("InvertersActivity", "startUd1p", e);
            }
            // Re-posting here, rather than at the caller, is what keeps the loop going.
            mLooperUpd.sendEmptyMessageDelayed(UPD_SEND_TAG, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any queued send, so no broadcast goes out after the fragment
        // is destroyed.
        mLocalHandlerThread.quit();
        context.stopService(connectService);
        // If onPause already unregistered the receiver, unregisterReceiver throws and the catch
        // absorbs it.
        try {
            handler.removeCallbacksAndMessages(null);
            showLogin = false;
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            context.unregisterReceiver(msgBroadcastReceiver);
            if (sendControl != null) {
                sendControl.b();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in onActivityCreated. All posts and removals on it assume that method has already
     * run.
     */
    private UpdHandler mLooperUpd;
    /**
     * Started in onActivityCreated and quit in onDestroy, so it lives as long as the fragment's
     * activity.
     */
    private HandlerThread mLocalHandlerThread;
}

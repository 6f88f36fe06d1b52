/*
 * Lets the user view and change the energy-storage control mode by picking one of three modes from
 * a dropdown. onResume registers a local broadcast receiver and asks ConnectService to read one
 * register at offset 47086. A successful action-"1" response carrying a mode code of 1, 2 or 3
 * updates the mode label and the parameter view. Picking a mode in the popup sets isComeFromPop,
 * so showView also sends a write of that mode's code to the same address, while response-driven
 * calls to showView only redraw the page. The popup's item list is rebuilt on each resume, while
 * the popup itself is built on the first tap and toggled after that.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.WifiListAdapter;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.view.OtherPowerModeView;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 储能控制模式切换页面
 *
 */
public class PowerStorageActivity extends MateBaseActivity implements View.OnClickListener {

    private PopupWindow mPopupWindow;
    private WifiListAdapter adapter;
    private RelativeLayout switchMode;
    /**
     * Display names of the three modes in the order maxuseforyourself, fix_ele, ele_time_price,
     * cleared and refilled on every resume.
     */
    private ArrayList<String> mList = new ArrayList<>();
    /**
     * True only between a popup pick and the showView call it triggers; showView resets it after
     * sending the write, so views updated from a device response never write back.
     */
    private boolean isComeFromPop = false;
    private OtherPowerModeView gudingPowerView;
    private OtherPowerModeView fenshiPriceView;
    private WriteResponseReceiver writeReceiver; //控制控制时接收信息的广播
    private TextView modeName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_powerstorage_control);
        initTitle(this);
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "Enter the energy storage control mode page-onResume");
        // The receiver is registered before the read request goes out, so it is in place when the
        // service answers.
        registBroadcast();
        readMode();
        mList.clear();
        mList.add(getString(R.string.maxuseforyourself));
        mList.add(getString(R.string.fix_ele));
        mList.add(getString(R.string.ele_time_price));
    }

    private void initView() {
        adapter = new WifiListAdapter(context);
        gudingPowerView = (OtherPowerModeView) findViewById(R.id.gudingmodeview);
        fenshiPriceView = (OtherPowerModeView) findViewById(R.id.fenshimodeview);
        switchMode = (RelativeLayout) findViewById(R.id.rl_switch_mode);
        modeName = (TextView) findViewById(R.id.modename);
        // Default label shown until a read response reports the mode.
        modeName.setText(getString(R.string.maxuseforyourself));
        switchMode.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_switch_mode) {
            showPopupWindow();
        }
    }

    /**
     * Starts ConnectService with TAG 2 to read one register at offset 47086, the same address
     * showView writes the mode code to; the answer comes back through WriteResponseReceiver.
     */
    private void readMode(){
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("ADDR_OFFSET", 47086);
        intent.putExtra("REGISTER_NUM", 1);
        startService(intent);
    }

    /**
     * 注册广播
     */
    private void registBroadcast() {
        // A new receiver is created on every resume, and this field keeps only the latest one.
        // The previous receiver is unregistered before it is replaced.
        if (writeReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
        }
        writeReceiver = new WriteResponseReceiver();
        // 实例化过滤器并设置要过滤的广播
        IntentFilter intentFilter = new IntentFilter();
        // onReceive handles both actions: "1" carries the mode value and updates the page, "3" is
        // only logged.
        intentFilter.addAction("3");
        intentFilter.addAction("1");
        LocalBroadcastManager.getInstance(context).registerReceiver(writeReceiver, intentFilter);
    }


    public void initTitle(final Activity activity) {
        TextView titleLeft = (TextView) activity.findViewById(R.id.tv_head_left);
        TextView titleMid = (TextView) activity.findViewById(R.id.tv_head_mid);
        activity.findViewById(R.id.tv_head_right).setVisibility(View.INVISIBLE);
        titleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleMid.setText(getString(R.string.controlmode));
    }


    /**
     * A tap on the switch row toggles the popup: an existing hidden popup is shown, a showing one
     * is dismissed, and only the first tap inflates and builds it.
     */
    private void showPopupWindow() {
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.showAsDropDown(switchMode, switchMode.getWidth() / 2, 0);
            return;
        } else if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.dismiss();
            return;
        }
        View contentView = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
        ListView lv = (ListView) contentView.findViewById(R.id.expert_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Object item = parent.getItemAtPosition(position);
                // Setting the flag before showView is what makes showView send the write command
                // for this pick.
                isComeFromPop = true;
                showView(item.toString());
                modeName.setText(item.toString());
                mPopupWindow.dismiss();
            }
        });
        View view = findViewById(R.id.rl_switch_mode);
        lv.setAdapter(adapter);
        adapter.setItems(mList);
        // The popup is half the row's width and is anchored with an x offset of half the width, so
        // it drops below the right half; a 600 px row gives a 300 px popup starting at x 300.
        mPopupWindow = new PopupWindow(contentView, view.getWidth() / 2,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.setFocusable(false);
        mPopupWindow.showAsDropDown(view, view.getWidth() / 2, 0);
    }

    /**
     * Compares the name with the three mode strings and writes 2 for maxuseforyourself, 1 for
     * fix_ele and 3 for ele_time_price, the same codes onReceive decodes. A name matching none of
     * them changes nothing.
     */
    public void showView(String name) {
        Logger2.info(TAG, "Switch mode to："+ name);
        if (name.equals(getString(R.string.maxuseforyourself))) {
            //最大自用模式
            if (isComeFromPop) {
                sendWriteCommand(context, 2, 47086, 1, "Energy storage control mode");
                isComeFromPop = false;
            }
            gudingPowerView.setVisibility(View.GONE);
            fenshiPriceView.setVisibility(View.GONE);
        } else if (name.equals(getString(R.string.fix_ele))) {
            //固定充放电
            if (isComeFromPop) {
                sendWriteCommand(context, 1, 47086, 1, "Energy storage control mode");
                isComeFromPop = false;
            }
            // One view serves both the fix_ele and ele_time_price modes, switched by the mode
            // string passed to setMode.
            gudingPowerView.setMode(context,"guding");
            gudingPowerView.setVisibility(View.VISIBLE);
            fenshiPriceView.setVisibility(View.GONE);
        } else if (name.equals(getString(R.string.ele_time_price))) {
            //分时电价模式
            if (isComeFromPop) {
                sendWriteCommand(context, 3, 47086, 1, "Energy storage control mode");
                isComeFromPop = false;
            }
            gudingPowerView.setMode(context,"fenshi");
            gudingPowerView.setVisibility(View.VISIBLE);
            fenshiPriceView.setVisibility(View.GONE);
        }
    }


    /**
     * Starts ConnectService with TAG 1044 plus address, register count, value and a log name. No
     * result is awaited here.
     */
    private void sendWriteCommand(Context context, int expertValue, int addr, int num, String name) {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1044);
        intent.putExtra("expert_addr", addr);
        intent.putExtra("expert_num", num);
        intent.putExtra("expert_value", expertValue);
        intent.putExtra("expert_name", name);
        context.startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "Leave the energy storage control mode page-onDestroy");
        // Releases the receiver that the last onResume registered, if it is still registered.
        if (writeReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
        }
    }


    /**
     * BroadcastReceiver子类 自定义广播接收器
     */
    private class WriteResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i(TAG, " action :" + action);
            switch (action) {
                case "1":
                    /*
                    接收控制是否成功的广播
                     */
                    Response serializableExtra = (Response) intent.getSerializableExtra("RESPONSE");
                    // Success and failure both unregister the receiver, so after each onResume
                    // only the first action-"1" broadcast is handled.
                    if (serializableExtra != null && serializableExtra.isResolveOk()) {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
                        //执行控制，改变页面
                        byte[] receiveMsg = serializableExtra.getReceiveMsg();
                        // Drops the first nine bytes of the raw message and uses the next two as
                        // the mode. They form the low half of a four-byte array for bytesToInt.
                        // The message must be at least 11 bytes long, or the copy or bytes[1]
                        // throws.
                        byte[] bytes = Arrays.copyOfRange(receiveMsg, 9, receiveMsg.length);
                         byte[] endBytes = new byte[] {0, 0,  bytes[0], bytes[1]};
                        int val = ByteUtils.bytesToInt(endBytes);
                        // Codes map back to the modes showView writes: 1 is fix_ele, 2 is
                        // maxuseforyourself and 3 is ele_time_price. Any other value leaves the
                        // page as it is. isComeFromPop is false here, so showView only redraws.
                        switch (val) {
                            case 1:
                                showView(getString(R.string.fix_ele));
                                modeName.setText(getString(R.string.fix_ele));
                                break;
                            case 2:
                                showView(getString(R.string.maxuseforyourself));
                                modeName.setText(getString(R.string.maxuseforyourself));
                                break;
                            case 3:
                                showView(getString(R.string.ele_time_price));
                                modeName.setText(getString(R.string.ele_time_price));
                                break;
                            default:
                                break;
                        }
                    } else {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
                        return;
                    }
                    break;

                case "3":
                    /*
                    读控制模式返回值
                     */

                    Response readserializableExtra = (Response) intent.getSerializableExtra("RESPONSE");
                    // The read answer is only logged; it does not change the page.
                    byte[] readreceiveMsg = readserializableExtra.getReceiveMsg();
                    Log.i(TAG, " receiveMsgs :" + Arrays.toString(readreceiveMsg));
                    break;
                default:
                    break;
            }

        }
    }


}

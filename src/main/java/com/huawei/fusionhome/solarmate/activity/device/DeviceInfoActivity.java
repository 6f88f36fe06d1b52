/*
 * Hosts the device screens DeviceStatusFragment, PowerForUserFragment,
 * PowerGenerationForUserFragment and WarnScanFragment as four ViewPager pages, kept in step with a
 * RadioGroup of tabs and a title line. A main-thread handler drives periodic refreshes. Each
 * refresh message carries a page index as its code, so only the page that is currently shown keeps
 * polling. Responses arrive as broadcasts, and the action string decides which fragment gets the
 * payload, in most cases only while that fragment's page is current. Alarm payloads are cut into
 * fixed-size records on a background HandlerThread before they reach the alarm page.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.d.b.v;
import com.huawei.fusionhome.solarmate.d.d.aa;
import com.huawei.fusionhome.solarmate.d.d.r;
import com.huawei.fusionhome.solarmate.d.d.y;
import com.huawei.fusionhome.solarmate.g.d;
import com.huawei.fusionhome.solarmate.g.z;
import com.huawei.fusionhome.solarmate.i.o;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class DeviceInfoActivity extends MateBaseActivity {
    /**
     * 300000 ms is five minutes. It is the polling interval for pages 1 and 2, and the first delay
     * after switching to any page other than 0.
     */
    public static final int REFRESH_TIME = 300000;
    private static final String TAG = "DeviceInfoActivity";
    private ViewPager mViewPager;
    private RadioButton mTabBtnGJCK;
    private RadioButton mTabBtnSBZT;
    private RadioButton mTabBtnFDLTJ;
    private RadioButton mTabBtnGLQX;
    private FragmentPagerAdapter mAdapter;
    /**
     * The order of insertion in initView fixes each fragment's page index, and the adapter, the
     * tab listeners, setTitleName and refreshHandler all rely on that index.
     */
    private List<Fragment> mFragments = new ArrayList<>();

    private PowerForUserFragment powerForUserFragment;
    private DeviceStatusFragment deviceStatusFragment;
    private WarnScanFragment warnScanFragment;
    private RadioGroup radioGroup;

    protected PowerGenerationForUserFragment powerGenerationForUserFragment;
    private TextView tvTitle;
    private TextView tvTitleLeft;
    private DeviceInfoReceiver broadcastReceiver;
    /**
     * The page whose refresh messages refreshHandler acts on. Messages queued under any other
     * index are dropped.
     */
    private int currentIndex;
    /**
     * A 1-based page number read from the "fragmentIndex" extra, so page index = showItem - 1.
     */
    private int showItem;
    /**
     * Runs on mThread's looper, so alarm record parsing happens off the main thread.
     */
    private DataHandler mDataHandler;
    private HandlerThread mThread;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(128);
        setContentView(R.layout.activity_device_info);

        // The thread must be started before getLooper() can hand its looper to DataHandler.
        mThread = new HandlerThread("ss");
        mThread.start();
        mDataHandler = new DataHandler(mThread.getLooper());

        // Paired with a(true) in onDestroy, so the flag is set only while this screen exists.
        SolarApplication.e().a(false);
        // initView must run before the adapter is built, because it fills mFragments and reads
        // showItem.
        initView();
        initBroadcastReceiver();
        //记录最后一次打开的页面
        o.a().a("last_page", 1);
        // getCount and getItem read mFragments directly. The list therefore must stay unchanged
        // while the pager is attached, and onDestroy clears it only at teardown.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }
        };
        mViewPager.setAdapter(mAdapter);
        // A limit of 3 keeps all four pages alive, so fragments receiving broadcasts while off
        // screen still exist.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Clears every tab before checking one, which keeps the tab bar in step when the
                // user swipes instead of tapping.
                resetTabBtn();
                Log.i(TAG, "position :" + arg0);
                switch (arg0) {
                    case 0:
                        mTabBtnSBZT.setChecked(true);
                        break;
                    case 1:
                        mTabBtnGLQX.setChecked(true);
                        break;

                    case 2:
                        mTabBtnFDLTJ.setChecked(true);
                        break;

                    case 3:
                        mTabBtnGJCK.setChecked(true);
                        break;

                    default:
                        break;
                }
                // Cancels the old page's pending refresh and starts a chain for the new page. Page
                // 0 refreshes at once; page 2, for example, waits 300000 ms before its first
                // request.
                if (arg0 != currentIndex) {
                    refreshHandler.removeMessages(currentIndex);
                    currentIndex = arg0;
                    // The starting value of 5000 is always overwritten by one of the two branches
                    // below.
                    int initTime = 5000;
                    if (arg0 != 0) {
                        initTime = REFRESH_TIME;
                    } else {
                        initTime = 0;
                    }
                    refreshHandler.sendEmptyMessageDelayed(currentIndex, initTime);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Converts the 1-based showItem to a page index. For example, fragmentIndex 3 gives page
        // 2, and currentIndex becomes 2 so the first refresh message matches it.
        if (showItem != 0) {
            mViewPager.setCurrentItem(showItem - 1);
            currentIndex = showItem - 1;
        } else {
            currentIndex = 0;
            mViewPager.setCurrentItem(0);
        }
        Log.i(TAG, "showItem :" + showItem + ":" + currentIndex);
        // The first refresh fires after 5 seconds, whichever page opens first.
        refreshHandler.sendEmptyMessageDelayed(currentIndex, 5000);
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.vp);
        mTabBtnGLQX = (RadioButton) findViewById(R.id.rb_glqx);
        mTabBtnFDLTJ = (RadioButton) findViewById(R.id.rb_fdltj);
        mTabBtnSBZT = (RadioButton) findViewById(R.id.rb_sbzt);
        mTabBtnGJCK = (RadioButton) findViewById(R.id.rb_gjck);

        // Created before the title bar listeners but added first to mFragments, so it is page 0.
        deviceStatusFragment = new DeviceStatusFragment();

        tvTitle = (TextView) findViewById(R.id.tv_head_mid_item);

        tvTitleLeft = (TextView) findViewById(R.id.tv_head_left_item);
        tvTitleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the field to null afterwards stops onDestroy from calling
                // unregisterReceiver a second time for the same receiver.
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
                finish();
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.rg_device);
        // Maps each radio button id to its page index and title: rb_sbzt to 0, rb_glqx to 1,
        // rb_fdltj to 2 and rb_gjck to 3. onPageSelected uses the same mapping in reverse.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rb_sbzt) {
                    mViewPager.setCurrentItem(0);
                    Log.i(TAG, "onCheckedchange0");
                    setTitleName(0);

                } else if (i == R.id.rb_glqx) {
                    Log.i(TAG, "onCheckedchange1");
                    mViewPager.setCurrentItem(1);
                    setTitleName(1);
                } else if (i == R.id.rb_fdltj) {
                    Log.i(TAG, "onCheckedchange2");
                    mViewPager.setCurrentItem(2);
                    setTitleName(2);
                } else if (i == R.id.rb_gjck) {
                    Log.i(TAG, "onCheckedchange3");
                    mViewPager.setCurrentItem(3);
                    setTitleName(3);
                }
            }
        });
        //用户
        powerForUserFragment = new PowerForUserFragment();
        mFragments.add(deviceStatusFragment);
        mFragments.add(powerForUserFragment);
        //发电量
        powerGenerationForUserFragment = new PowerGenerationForUserFragment();
        mFragments.add(powerGenerationForUserFragment);
        //故障扫描
        warnScanFragment = new WarnScanFragment();
        mFragments.add(warnScanFragment);

        // A missing extra or a value of 0 both become 1, the first page. Any value above 4 falls
        // to the else branch and shows page 0's title.
        showItem = getIntent().getIntExtra("fragmentIndex", 0);
        if (showItem == 0) showItem = 1;
        if (showItem == 1) {
            setTitleName(0);
        } else if (showItem == 2) {
            setTitleName(1);
        } else if (showItem == 3) {
            setTitleName(2);
        } else if (showItem == 4) {
            setTitleName(3);
        } else {
            setTitleName(0);
        }
    }

    private void resetTabBtn() {
        mTabBtnGJCK.setChecked(false);
        mTabBtnSBZT.setChecked(false);
        mTabBtnFDLTJ.setChecked(false);
        mTabBtnGLQX.setChecked(false);
    }

    /**
     * Sets the title text and colours the selected tab red, with the others in the normal colour.
     * An index outside 0 to 3 changes nothing.
     */
    private void setTitleName(int index) {
        int textColorSelected = getResources().getColor(R.color.red);
        int textColorMormal = getResources().getColor(R.color.home_pager_text_color);
        switch (index) {
            case 0:
                tvTitle.setText(R.string.device_sbzt);
                mTabBtnGLQX.setTextColor(textColorMormal);
                mTabBtnSBZT.setTextColor(textColorSelected);
                mTabBtnGJCK.setTextColor(textColorMormal);
                mTabBtnFDLTJ.setTextColor(textColorMormal);
                break;

            case 1:
                tvTitle.setText(R.string.device_glqx);
                mTabBtnGLQX.setTextColor(textColorSelected);
                mTabBtnSBZT.setTextColor(textColorMormal);
                mTabBtnGJCK.setTextColor(textColorMormal);
                mTabBtnFDLTJ.setTextColor(textColorMormal);
                break;

            case 2:
                tvTitle.setText(R.string.device_fdltj);
                mTabBtnGLQX.setTextColor(textColorMormal);
                mTabBtnSBZT.setTextColor(textColorMormal);
                mTabBtnGJCK.setTextColor(textColorMormal);
                mTabBtnFDLTJ.setTextColor(textColorSelected);
                break;

            case 3:
                tvTitle.setText(R.string.device_gjck);
                mTabBtnGLQX.setTextColor(textColorMormal);
                mTabBtnSBZT.setTextColor(textColorMormal);
                mTabBtnGJCK.setTextColor(textColorSelected);
                mTabBtnFDLTJ.setTextColor(textColorMormal);
                break;
        }
    }

    /**
     * The numeric actions are added through String.valueOf, so they match the string cases "82",
     * "83", "124", "125" and "131" to "134" in DeviceInfoReceiver.
     */
    private void initBroadcastReceiver() {
        broadcastReceiver = new DeviceInfoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("69");
        intentFilter.addAction("70");
        intentFilter.addAction("DeviceInfoActivity");

        intentFilter.addAction("7");
        intentFilter.addAction("9");
        intentFilter.addAction("1");
        intentFilter.addAction("read_device_status");
        intentFilter.addAction("fileStartCommandFail");

        intentFilter.addAction(String.valueOf(82));
        intentFilter.addAction(String.valueOf(83));
        intentFilter.addAction(String.valueOf(124));
        intentFilter.addAction(String.valueOf(125));

        intentFilter.addAction(String.valueOf(131));
        intentFilter.addAction(String.valueOf(132));
        intentFilter.addAction(String.valueOf(133));
        intentFilter.addAction(String.valueOf(134));

        intentFilter.addAction("struct_data");

        // With a broadcast permission, only senders holding
        // "com.pinnet.solar.permission.BROADCAST" can deliver these actions to the receiver.
        registerReceiver(broadcastReceiver, intentFilter,
                "com.pinnet.solar.permission.BROADCAST", null);
    }

    /**
     * The alarm page's list is cleared before parsing starts. A null response, null data or a
     * failed h() check leaves the list empty and only closes the alarm page's dialog. Otherwise
     * the raw bytes go to DataHandler with the action code as what, which chooses the record size.
     */
    private void handleWarning(int what, Intent intent) {
        r response = (r) intent
                .getSerializableExtra("RESPONSE");
        warnScanFragment.getWarnings().clear();
        if (response != null && response.b() != null && response.h()) {
            byte[] data = response.b();
            com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "alarm data:" + data.length);
            Message message = Message.obtain();
            message.obj = data;
            message.what = what;
            mDataHandler.sendMessage(message);
        } else {
            warnScanFragment.closeDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unregisters on Back before the default handling finishes the activity, and nulls the
        // field so onDestroy skips it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SolarApplication.e().a(true);
        if (mThread != null) {
            mThread.quit();
        }
        // A null token removes every pending refresh message, so no fragment request fires after
        // the activity is gone.
        refreshHandler.removeCallbacksAndMessages(null);
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        if (mFragments != null) {
            mFragments.clear();
        }
    }

    /**
     * Runs on the main thread. Each handled message schedules the next one under the same index,
     * so one chain exists per visible page. When isAllOk is false, nothing is rescheduled and
     * polling stops until a page change starts a new chain.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int index = msg.what;
            // Stale messages from a page the user has left are ignored here, as well as removed in
            // onPageSelected.
            if (index != currentIndex) {
                return;
            }
            if (isAllOk) {
                int nextTime = REFRESH_TIME;
                // Page 0 reads status every 5 s. Pages 1 and 2 request power data every 300000 ms.
                // Page 3 makes no request but keeps a 5 s chain alive.
                switch (index) {
                    case 0:
                        if (deviceStatusFragment != null) {
                            deviceStatusFragment.sendReadCom();
                        }
                        nextTime = 5000;
                        break;
                    case 1:
                        if (powerForUserFragment != null) {
                            powerForUserFragment.requestPowerData();
                        }
                        break;
                    case 2:
                        if (powerGenerationForUserFragment != null) {
                            powerGenerationForUserFragment.requestPowerData();
                        }
                        break;
                    default:
                        nextTime = 5000;
                        break;
                }
                sendEmptyMessageDelayed(currentIndex, nextTime);
            }
        }
    };


    /**
     * Dispatches each action to the fragment that owns it. Most results are applied only when
     * currentIndex equals that fragment's page, so data for a page the user has left is dropped.
     */
    class DeviceInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "action :" + action);
            if (action == null) {
                return;
            }
            switch (action) {
                case "69":
                    y response =
                            (y) intent
                                    .getSerializableExtra("RESPONSE");
                    // A missing "errorMsg" extra defaults to true, so an absent flag counts as
                    // success.
                    boolean isOk = intent.getBooleanExtra("errorMsg", true);
                    if (isOk) {
                        if (powerForUserFragment != null && currentIndex == 1) {
                            powerForUserFragment.resolveData(response);
                        }
                    } else {
                        Toast.makeText(DeviceInfoActivity.this, R.string.power_curv_get_failed,
                                Toast.LENGTH_SHORT).show();
                        com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "功率曲线获取失败");
                    }
                    // Runs whether or not the read succeeded, so an HOUR_POWER request always
                    // follows a "69" response.
                    powerForUserFragment.requestData(v.a.HOUR_POWER);
                    break;
                case "70":
                    boolean errorMsgB = intent.getBooleanExtra("errorMsg", true);
                    y res =
                            (y) intent.getSerializableExtra("RESPONSE");
                    if (!errorMsgB) {
                        com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "发电量获取失败");
                        Toast.makeText(DeviceInfoActivity.this,
                                R.string.power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    }
                    if (powerForUserFragment != null && currentIndex == 1) {
                        powerForUserFragment.resolveGenPower(res);
                        powerForUserFragment.closeDialog();
                    }
                    break;
                case "DeviceInfoActivity":
                    if (powerGenerationForUserFragment != null) {
                        // The long extra is multiplied by 1000 to give milliseconds. A missing
                        // extra yields 0.
                        powerGenerationForUserFragment.mSystemtime = intent.getLongExtra("RESPONSE", 0) * 1000;
                        powerGenerationForUserFragment.setTimePickerTime(powerGenerationForUserFragment.mSystemtime);
                        Log.i(TAG, "set time :DeviceInfoActivity " + TimeZone.getDefault().getRawOffset() + ":" + powerGenerationForUserFragment.mSystemtime);
                    }
                    break;
                case "7":
                    handleWarning(7, intent);
                    break;
                case "9":
                    handleWarning(9, intent);
                    break;
                case "1":
                    // No null check here; the fragment is created in initView before the receiver
                    // is registered.
                    deviceStatusFragment.handleResult();
                    break;
                case "read_device_status":
                    d info = (d) intent
                            .getSerializableExtra("read_device_status_value");
                    deviceStatusFragment.handleDeviceInfo(info);
                    break;
                case "fileStartCommandFail":
                    if (warnScanFragment != null) {
                        warnScanFragment.closeDialog();
                    }
                    break;
                case "82":
                    aa realFdlRes =
                            (aa) intent.getSerializableExtra("RESPONSE");
                    if (realFdlRes == null || !realFdlRes.h()) {
                        Toast.makeText(DeviceInfoActivity.this,
                                R.string.day_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        if (powerForUserFragment != null && currentIndex == 1) {
                            powerForUserFragment.resolveDayPower(realFdlRes);
                        }
                    }
                    break;
                case "83":
                    aa yestasyFdlRes =
                            (aa) intent.getSerializableExtra("RESPONSE");
                    // A null response counts as a failure.
                    boolean work1 = yestasyFdlRes == null ? false : yestasyFdlRes.h();
                    if (powerForUserFragment != null && currentIndex == 1) {
                        // The next request is issued before this response is handled, so the chain
                        // continues even when the result is a failure.
                        powerForUserFragment.requestData();
                    }
                    if (!work1) {
                        Toast.makeText(DeviceInfoActivity.this,
                                R.string.total_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    } else if (powerForUserFragment != null && currentIndex == 1) {
                        powerForUserFragment.resolveAllPower(yestasyFdlRes);
                    }
                    break;
                case "124":
                    aa totalFdlRes =
                            (aa) intent.getSerializableExtra("RESPONSE");
                    if (totalFdlRes == null || !totalFdlRes.h()) {
                        Toast.makeText(DeviceInfoActivity.this,
                                R.string.hour_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        if (powerForUserFragment != null && currentIndex == 1) {
                            powerForUserFragment.handleCurrentPowerGen(totalFdlRes);
                        }
                    }
                    break;
                case "131":
                    aa realFdlRes11 =
                            (aa) intent.getSerializableExtra("RESPONSE");
                    boolean work2 = realFdlRes11 == null ? false : realFdlRes11.h();
                    // Every time-series case from "131" to "133" issues requestData(false) first
                    // and then hands a successful response to handleCurrentPower. The cases differ
                    // only in the failure toast.
                    if (powerGenerationForUserFragment != null && currentIndex == 2) {
                        powerGenerationForUserFragment.requestData(false);
                    }
                    if (!work2) {
                        Toast.makeText(DeviceInfoActivity.this,
                                R.string.hour_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    } else if (powerGenerationForUserFragment != null && currentIndex == 2) {
                        powerGenerationForUserFragment.handleCurrentPower(realFdlRes11);
                    }
                    break;
                case "132":
                    aa realFdlRes22 =
                            (aa) intent.getSerializableExtra("RESPONSE");
                    boolean work3 = realFdlRes22 == null ? false : realFdlRes22.h();
                    if (powerGenerationForUserFragment != null && currentIndex == 2) {
                        powerGenerationForUserFragment.requestData(false);
                    }
                    if (!work3) {
                        Toast.makeText(DeviceInfoActivity.this,
                                R.string.day_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    } else if (powerGenerationForUserFragment != null && currentIndex == 2) {
                        powerGenerationForUserFragment.handleCurrentPower(realFdlRes22);
                    }
                    Log.i(TAG, "获取日发电量");
                    break;

                case "133":
                    aa realFdlRes44 =
                            (aa) intent.getSerializableExtra("RESPONSE");
                    boolean work5 = realFdlRes44 == null ? false : realFdlRes44.h();
                    Log.i(TAG, "获取年发电量");
                    if (powerGenerationForUserFragment != null && currentIndex == 2) {
                        //查询年发电量
                        com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "性能数据查询：年发电量");
                        powerGenerationForUserFragment.requestData(false);
                    }
                    if (!work5) {
                        Toast.makeText(DeviceInfoActivity.this,
                                R.string.month_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    } else if (powerGenerationForUserFragment != null && currentIndex == 2) {
                        powerGenerationForUserFragment.handleCurrentPower(realFdlRes44);
                        Log.i(TAG, "读取年发电量 :" + realFdlRes44);
                        com.huawei.fusionhome.solarmate.common.a.a("读取年发电量 :" + realFdlRes44);
                    }
                    break;

                case "134":
                    boolean errorMsgC = intent.getBooleanExtra("errorMsg", true);
                    y genRes =
                            (y) intent.getSerializableExtra("RESPONSE");
                    if (!errorMsgC) {
                        com.huawei.fusionhome.solarmate.h.a.a.c(TAG, "发电量获取失败");
                        Toast.makeText(DeviceInfoActivity.this,
                                R.string.power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    }
                    if (powerGenerationForUserFragment != null && currentIndex == 2) {
                        powerGenerationForUserFragment.resolveData(genRes);
                        powerGenerationForUserFragment.closeDialog();
                    }
                    break;
                case "struct_data":
                    // -1 marks a structure value that was not supplied in the intent.
                    int ammStruct = intent.getIntExtra("struct_amm", -1);
                    int batStruct = intent.getIntExtra("struct_bat", -1);
                    int pvsStruct = intent.getIntExtra("struct_pvs", -1);
                    if (deviceStatusFragment != null) {
                        deviceStatusFragment.initStruct(ammStruct, batStruct, pvsStruct);
                    }
                    break;


            }
        }
    }

    /**
     * Parses alarm payloads on mThread, not on the main thread.
     */
    private class DataHandler extends Handler {
        DataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] data = (byte[]) msg.obj;
            List<z> warns = new ArrayList<>();
            int start = 0;
            StringBuffer info = new StringBuffer();
            // Cuts the buffer into fixed-size records. For example, 60 bytes under what 7 give
            // three 20-byte records at offsets 0, 20 and 40. If the length is not a multiple of
            // the record size, copyOfRange pads the last record with zeros: 50 bytes at 24 per
            // record give a final record of 2 real bytes and 22 zeros.
            while (start < data.length) {
                int tmp = start;
                byte[] tmpByte = null;
                // 7: 20-byte records, otherwise 24-byte records
                if (7 == msg.what) {
                    tmp += 20;
                    tmpByte = Arrays.copyOfRange(data, start, tmp);
                } else {
                    tmp += 24;
                    tmpByte = Arrays.copyOfRange(data, start, tmp);
                }
                start = tmp;
                z tmpW = new z(tmpByte);
                // Tags each record with the action code it came from, 7 or 9.
                tmpW.a(msg.what);
                warns.add(tmpW);
            }
            // Called on mThread's looper with the full parsed list, after handleWarning has
            // cleared the previous warnings.
            warnScanFragment.handleWarn(warns);
        }
    }
}

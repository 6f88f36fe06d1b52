/*
 * Lets the user add, edit or delete one meter entry on a device screen hosted by
 * AddDeviceActivityNew. Whenever the page becomes visible it asks ConnectService for the meter
 * registers, and DbReceiver turns the replies, arriving as numbered local broadcasts, into a
 * single AddDeviceView editor. Commit writes the address and type registers, delete writes zero to
 * the type register, and the "76" and "100" cases complete those changes. dbExist records whether
 * a meter is configured and is copied to the host activity, which also supplies the CN address and
 * work type that can block a duplicate address or a delete.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.AddDeviceView;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 添加电表
 */

public class AddDBFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "AddDBFragment";

    /**
     * Parent of the meter editor; the add icon is hidden while the editor is shown and made
     * visible again when the editor is removed.
     */
    private LinearLayout container;
    /**
     * The single editor; null until the add icon is tapped or a type read reports a meter, and set
     * back to null by init.
     */
    private AddDeviceView deviceView;
    private View fragmentView;
    private ImageView addView;
    private DbReceiver dbReceiver;
    private ScrollView scrollView;

    /**
     * Reused for each write: cleared, filled with register address, count and value entries, then
     * passed whole to ConnectService.
     */
    private List<RegisterRequest> requestParams = new ArrayList<>();

    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    /**
     * True once a type read returns a nonzero value or a commit succeeds, false after a delete or
     * init; it decides whether the delete icon only drops the editor or writes to the device, and
     * whether address replies are applied.
     */
    private boolean dbExist = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, a span longer than the view's, so replies
        // can arrive while the page is off screen.
        initDBReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_add_db, container, false);
        addView = (ImageView) fragmentView.findViewById(R.id.iv_add);
        scrollView = (ScrollView)fragmentView.findViewById(R.id.scrollView);
        // Any touch on the scroll area closes the soft keyboard of the focused view; returning the
        // activity's onTouchEvent result lets the activity decide whether the touch is consumed.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (null != view) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return getActivity().onTouchEvent(event);
            }
        });
        initAddView();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "进入添加电表界面");
        // Only the page that is visible to the user reads on resume, so pages not on screen send
        // no request.
        if (getUserVisibleHint()) {
            readRegister();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "离开添加电表界面");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Meter registers are read again each time this page becomes visible. The first page is
        // made visible before it is attached, so its first read happens in onResume.
        if (isVisibleToUser && getActivity() != null) {
            readRegister();
        }
    }

    private void initDBReceiver() {
        dbReceiver = new DbReceiver();
        IntentFilter filter = new IntentFilter();
        // 76 and 100 are the same numbers passed as REQ_TYPE for the commit and delete writes; 87,
        // 89 and 91 are handled as type, address and work-mode reads.
        filter.addAction(String.valueOf(76));
        filter.addAction(String.valueOf(87));
        filter.addAction(String.valueOf(89));
        filter.addAction(String.valueOf(100));
        filter.addAction(String.valueOf(91));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dbReceiver, filter);
    }

    /**
     * 添加电表按钮
     */
    private void initAddView() {
        container = (LinearLayout) fragmentView.findViewById(R.id.ll_container);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAddDevice();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only a default branch exists, so any click routed here does nothing.
        switch (view.getId()) {
            default:
                break;
        }
    }

    private void readRegister() {
        Intent intent = new Intent(getActivity(), ConnectService.class);
        // One ConnectService request with TAG 1041; the receiver's 87, 89 and 91 cases are the
        // ones that act on read results.
        intent.putExtra("TAG", 1041);
        Logger2.info(TAG, "发送读取电表相关信息");
        getActivity().startService(intent);
    }

    private void writeSerialRegister(int type) {

        Intent intent = new Intent(getActivity(), ConnectService.class);
        // requestParams is an ArrayList, so the cast to Serializable holds; REQ_TYPE carries 76
        // for a commit or 100 for a delete, the same numbers as the receiver cases that finish
        // them.
        intent.putExtra("mapValues", (Serializable) requestParams);
        intent.putExtra("TAG", 1026);
        intent.putExtra("REQ_TYPE", type);
        Logger2.info(TAG, "发送添加电表相关信息");
        getActivity().startService(intent);
    }

    public void init() {
        // Returns the page to its empty state and reports false to the host; the null checks let
        // it run before onCreateView has built the views.
        if (deviceView != null && container != null) {
            container.removeView(deviceView);
        }
        if (addView != null) {
            addView.setVisibility(View.VISIBLE);
        }
        deviceView = null;
        dbExist = false;
        ((AddDeviceActivityNew) getActivity()).setDbExist(dbExist);
    }

    /**
     * Null before any editor is created and after init.
     */
    public AddDeviceView getDeviceView() {
        return deviceView;
    }


    /**
     * 初始化添加设备
     */
    private void initAddDevice() {
        // Builds the editor with the meter_type names as spinner choices and 11 as the default
        // address; the add icon stays hidden while the editor is shown.
        addView.setVisibility(View.GONE);
        String[] types = getActivity().getResources().getStringArray(R.array.meter_type);
        ArrayList<String> list =
                new ArrayList<>(Arrays.asList(types));
        deviceView = new AddDeviceView(getContext(), list);
        deviceView.getEtItem1Result().setText("11");
        container.addView(deviceView);
        deviceView.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //存储能否删除电表
                if(((AddDeviceActivityNew) getActivity()).mCnExist) {
                    if(((AddDeviceActivityNew) getActivity()).getCNWorkType() != 0) {
                        Toast.makeText(getActivity(), R.string.amm_dele_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // With no meter configured, the editor exists only on screen and is dropped at
                // once; otherwise the type register is written to 0 and the editor is removed when
                // the "100" reply reports success.
                if (!dbExist) {
                    if (deviceView != null) {
                        container.removeView(deviceView);
                        addView.setVisibility(View.VISIBLE);
                    }
                } else {
                    requestParams.clear();
                    requestParams.add(new RegisterRequest(registerAddress.getAmmeterType().getMinValue(),
                            1, ByteUtils.intToBytes(0)));
                    writeSerialRegister(100);
                }
            }
        });

        deviceView.getBtCommit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(deviceView.getEtItem1Result().getText().toString())) {
                    Toast.makeText(getActivity(), R.string.new_toast_addr, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                int dbaddr = Integer.parseInt(deviceView.getEtItem1Result().getText().toString());
                // The address must lie from 1 to 247 inclusive; 0 or 248 shows addr_range_error
                // and nothing is written.
                if (dbaddr < 1 || dbaddr > 247) {
                    Toast.makeText(getActivity(),getResources()
                            .getString(R.string.addr_range_error), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                //判断是否与CN地址相同
                AddDeviceView cnView = ((AddDeviceActivityNew)getActivity()).cnFragment.getAddDeviceView();
                // When the host reports a CN device, its address field is compared as text with
                // this one, and an equal value blocks the write.
                if(cnView != null && ((AddDeviceActivityNew) getActivity()).mCnExist) {
                    String cnaddr = cnView.getEtItem1Result().getText().toString();
                    if(!TextUtils.isEmpty(cnaddr) && cnaddr.equals(
                            deviceView.getEtItem1Result().getText().toString())) {
                        Toast.makeText(getActivity(), R.string.amm_addr_not_same, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }

                // The button keeps the committing label until the "76" case sets it back to
                // submit, whether the write succeeded or not.
                deviceView.getBtCommit().setText(R.string.new_rs485config_commting);
                //写入地址和电表类型
                requestParams.clear();
                //寄存器地址，个数，数据
                requestParams.add(new RegisterRequest(registerAddress.getAmmeterAddr().getMinValue(),
                        1, ByteUtils.intToBytes(dbaddr)));
                // The type register gets the spinner index plus one, so the first entry writes 1;
                // the address entry is added before the type entry.
                requestParams.add(new RegisterRequest(registerAddress.getAmmeterType().getMinValue(),
                        1, ByteUtils.intToBytes(deviceView.getSpinnerSelIndex1() + 1)));
                writeSerialRegister(76);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dbReceiver);
    }

    class DbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReadSingleRegisterResponse responseBean;
            short val;
            switch (intent.getAction()) {
                case "87":
                    //电表类型
                    responseBean = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    // A read that failed or has no value shows amm_type_f and stops here.
                    if (responseBean == null || !responseBean.isResolveOk()
                            || responseBean.getValue() == null) {
                        Toast.makeText(getActivity(), R.string.amm_type_f,
                                Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    val = ByteUtils.bytesToShort(responseBean.getValue());


                    // A type of 0 means no meter: dbExist is cleared and no editor is made.
                    if (val == 0) {
                        dbExist = false;
                        return;
                    }
                    dbExist = true;
                    ((AddDeviceActivityNew) getActivity()).setDbExist(dbExist);
                    Logger2.error(TAG, "dbExist :" + dbExist);
                    Logger2.error(TAG, "val :" + val);

                    if (deviceView == null) {
                        initAddDevice();
                    }
                    // Maps the stored type to a spinner position: 1 selects 0, 3 selects 2 and 5
                    // selects 3.
                    if (val > 3) {
                        deviceView.getSpinner().setSelection(val - 2);
                    } else {
                        deviceView.getSpinner().setSelection(val - 1);
                    }

                    ((AddDeviceActivityNew) getActivity()).setDBType(val);

                    break;
                case "89":
                    // Address replies are ignored unless an earlier type reply set dbExist, so the
                    // address is only shown for a configured meter.
                    if (!dbExist) {
                        break;
                    }
                    //电表地址
                    responseBean = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (responseBean == null || !responseBean.isResolveOk()
                            || responseBean.getValue() == null) {
                        Toast.makeText(getActivity(), R.string.read_amm_addr_f,
                                Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                    val = ByteUtils.bytesToShort(responseBean.getValue());
                    // An editor is created if none exists, so the address that was read has a
                    // field to go into.
                    if (deviceView == null) {
                        initAddDevice();
                    }
                    Log.i(TAG, "READ_DB_ADDR :" + val);
                    deviceView.getEtItem1Result().setText(val + "");
                    break;
                case "76":
                    HashMap<Integer, String> dbMapValues =
                            (HashMap<Integer, String>) intent.getSerializableExtra("mapValues");
                    // A non-null mapValues counts as a successful write; the host's type is then
                    // taken from the current spinner index plus one.
                    if (dbMapValues != null) {
                        dbExist = true;
                        ((AddDeviceActivityNew) getActivity()).setDbExist(dbExist);
                        Logger2.info(TAG, "电表配置成功");

                        ((AddDeviceActivityNew) getActivity()).setDBType(deviceView.getSpinnerSelIndex1() + 1);

                        Toast.makeText(getActivity(), R.string.amm_con_s,
                                Toast.LENGTH_SHORT).show();
                        SolarUtils.hideSoftKeyboard(getActivity());
                    } else {
                        Logger2.info(TAG, "电表配置失败");
                        Toast.makeText(getActivity(), R.string.amm_con_fa,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Runs on success and failure alike, ending the committing state of the
                    // button.
                    getDeviceView().getBtCommit().setText(R.string.sbumit);
                    break;
                case "100":
                    HashMap<Integer, String> deleteDBValues =
                            (HashMap<Integer, String>) intent.getSerializableExtra("mapValues");
                    // On success the host's type is reset to 0 and the editor is removed, which
                    // shows the add icon again.
                    if (deleteDBValues != null) {
                        dbExist = false;
                        Logger2.info(TAG, "删除电表成功");
                        ((AddDeviceActivityNew) getActivity()).setDBType(0);
                        ((AddDeviceActivityNew) getActivity()).setDbExist(dbExist);
                        Toast.makeText(getActivity(), R.string.delete_amm_s,
                                Toast.LENGTH_SHORT).show();
                        if (deviceView != null) {
                            container.removeView(deviceView);
                            addView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Logger2.info(TAG, "删除电表失败");
                        Toast.makeText(getActivity(), R.string.delete_amm_f,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "91":
                    responseBean = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (responseBean == null || !responseBean.isResolveOk()
                            || responseBean.getValue() == null) {
                        Logger2.info(TAG, "获取电表信息失败:获取储能工作模式失败");
                        Toast.makeText(getActivity(), R.string.get_amm_f,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The work mode is only stored on the host, where the delete icon's check
                    // reads it.
                    short val1 = ByteUtils.bytesToShort(responseBean.getValue());
                    ((AddDeviceActivityNew) getActivity()).setCNWorkType(val1);
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Fragment page of DeviceInfoActivity that shows the inverter status drawing and refreshes it
 * through DeviceStatusPresenter. A read starts when the page becomes visible. If the view does not
 * exist yet, the read is deferred to onCreateView. readData marks a read in progress and asks the
 * presenter, which reports back through the read…Result callbacks. Those callbacks push the status
 * and optimizer structure into DeviceStatusFrameLayout and close the host's progress dialog at the
 * detail result. A Handler loop re-reads every 15 seconds once startTimer is called and stops on
 * stopTimer or destruction.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData.PLCItem;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.model.DeviceStatusInfo;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.presenter.DeviceStatusPresenter;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.presenter.DeviceStatusPresenterImpl;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.view.DeviceInfoBaseFragment;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.view.DeviceStatusFrameLayout;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.view.DeviceStatusView;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.ArrayList;

/**
 * The device status tab page
 */
public class DeviceStatusFragment extends DeviceInfoBaseFragment implements View.OnClickListener, DeviceStatusView {
    private static final String TAG = "DeviceStatusFragment";

    /**
     * Message that triggers a periodic data refresh
     */
    private static final int FRESH_DATA = 0;

    /**
     * Refresh interval in milliseconds
     */
    private static final int TIME_DELAY = 15000;

    /**
     * Index of this page of DeviceInfoActivity
     */
    public static final int PAGER_INDEX = 1;

    /**
     * The top of the screen displays the view of the inverter
     */
    private DeviceStatusFrameLayout inverterView;

    private TextView tvInverterType;

    private DeviceInfoActivity mContext;

    private ImageView reload;

    /**
     * Discharge value passed in by the starting intent
     */
    private String cnDischargeValue = "";

    /**
     * Read once the view has been created
     */
    private boolean mCreatToRead = false;

    /**
     * Is reading, false
     */
    private boolean mIsReading = false;

    private View lineView;

    /**
     * Refresh data with time
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FRESH_DATA) {
                // Each message reads and then schedules the next one, so one message keeps a 15000
                // ms loop going until stopTimer removes it.
                readData();
                sendEmptyMessageDelayed(FRESH_DATA, TIME_DELAY);
            }
        }
    };

    /**
     * 最外面的view
     */
    private ScrollView mScrollView;

    private DeviceStatusPresenter mDeviceStatusPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceStatusPresenter = new DeviceStatusPresenterImpl(this, getActivity());
        // Assumes the host is a DeviceInfoActivity, whose progress dialog the read methods show
        // and close.
        mContext = (DeviceInfoActivity) getActivity();
        Logger2.info(TAG, "onCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.info(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.activity_device_status, container, false);

        /** Initialize the view to display */
        initView(view);
        // Completes a read that setUserVisibleHint asked for before the views existed; the flag is
        // reset so the read runs only once.
        if (mCreatToRead) {
            readDataInit();
            mCreatToRead = false;
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger2.info(TAG, "setUserVisibleHint isVisibleToUser:" + isVisibleToUser);
        if (isVisibleToUser) {
            // inverterView is null until initView runs, so visibility before view creation only
            // sets the deferred-read flag.
            if (inverterView == null) {
                mCreatToRead = true;
                return;
            }
            //Scroll back to the top
            mScrollView.scrollTo(0, 0);
            readDataInit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "onDestroy");
        stopTimer();
    }

    /**
     * Start updating the view with the data read
     */
    @Override
    public void startTimer() {
        Logger2.info(TAG, "startTimer");
        // Drops any pending refresh first so repeated calls never run two loops at once.
        refreshHandler.removeMessages(FRESH_DATA);
        refreshHandler.sendEmptyMessageDelayed(FRESH_DATA, TIME_DELAY);
    }

    /**
     * Stop updating the view
     */
    @Override
    public void stopTimer() {
        // Clears every pending message of the handler, which ends the refresh loop.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    private void readData() {
        mIsReading = true;
        mDeviceStatusPresenter.readDataInit();
    }

    /**
     * Refresh the screen
     */
    @Override
    public void readDataInit() {
        Logger2.info(TAG, "readDataInit");
        // Shows the host's progress dialog, which stays up until readDataDetailResult closes it.
        mContext.showProgressDialog();
        readData();
    }

    @Override
    public void readDataInitResult(DeviceStatusInfo deviceStatusInfo) {
        Logger2.info(TAG, "readDataInitResult");
        ArrayList<ArrayList<PLCItem>> jsonObjects = new ArrayList<>();
        // An empty list is passed so the view's optimizer structure starts empty before the new
        // status is applied.
        initStruct(jsonObjects);
        handleDeviceInfo(deviceStatusInfo);
    }

    @Override
    public void readDataSecondResult(DeviceStatusInfo deviceStatusInfo) {
        Logger2.info(TAG, "readDataSecondResult");
        handleDeviceInfo(deviceStatusInfo);
    }

    @Override
    public void readOptimizerFileDataResult(ArrayList<ArrayList<PLCItem>> jsonObjects) {
        initStruct(jsonObjects);
    }

    @Override
    public void readDataDetailResult(DeviceStatusInfo deviceStatusInfo) {
        Logger2.info(TAG, "readDataDetailResult");
        // The detail result ends the read: the reload button is enabled again and the dialog is
        // closed.
        mIsReading = false;
        mContext.closeProgressDialog();
        handleDeviceInfo(deviceStatusInfo);
    }

    /**
     * Initialize the view to display
     *
     * @param view
     */
    private void initView(View view) {

        inverterView = (DeviceStatusFrameLayout) view.findViewById(R.id.inverterView);
        inverterView.setVisibility(View.GONE);

        inverterView.setFragment(this);

        tvInverterType = (TextView) view.findViewById(R.id.tvInverterType);

        reload = (ImageView) view.findViewById(R.id.reload_data);
        reload.setOnClickListener(this);


        // Demo users see a fixed model name in place of a read value.
        if (SolarUtils.isDemoUser()) {
            tvInverterType.setText("SUN2000L-5KTL");
        }

        /** Discharge value passed in by the starting intent */
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            cnDischargeValue = intent.getStringExtra("CN_DISCHARGE_VALUE");
            Logger2.info(TAG, "cnDischargeValue  =" + cnDischargeValue);
        }
        lineView = view.findViewById(R.id.view_head);
        lineView.setFocusable(true);
        lineView.setFocusableInTouchMode(true);
        // Moves focus onto the header view when the page is built.
        lineView.requestFocus();
        mScrollView = (ScrollView) view.findViewById(R.id.dev_info_view);
    }

    @Override
    public void onClick(View v) {
        // Check debounce
        if( !SolarUtils.isDebounceElapsed() ){
            return;
        }
        switch (v.getId()) {
            case R.id.reload_data:
                Logger2.info(TAG, "onClick reload_data");
                mContext.showProgressDialog();
                // The dialog is shown even when a read is already running; that running read's
                // detail result closes it.
                if (!mIsReading) {
                    readData();
                }
                break;
            default:
                break;
        }
    }

    public void setmContext(Context mContext) {
    }

    public void handleResult() {
        inverterView.invalidate();
    }

    /**
     * Assign data from the device status structure
     *
     * @param deviceStatusInfo Equipment status structure
     */
    public void handleDeviceInfo(DeviceStatusInfo deviceStatusInfo) {
        // A null status is ignored and the current drawing is left unchanged.
        if (deviceStatusInfo == null) {
            Logger2.info(TAG, "handleDeviceInfo  return");
            return;
        }
        // Both views are null-checked because results may arrive before onCreateView has built
        // them; the drawing is made visible only on the first non-null status.
        if (tvInverterType != null) {
            tvInverterType.setText(deviceStatusInfo.getInverterName());
        }
        if (inverterView != null) {
            inverterView.setVisibility(View.VISIBLE);
            inverterView.setDeviceStatusInfo(deviceStatusInfo);
        }
    }

    public void initStruct(ArrayList<ArrayList<PLCItem>> jsonObjects) {
        if (inverterView != null) {
            inverterView.initStruct(jsonObjects);
        }
    }
}

/*
 * Shows the optimizer list read from the device after a location scan, and reports back to the
 * caller whether any items were found. onCreate sets up the list and sends the file read to
 * ConnectService right away. The receiver is registered in onResume, which comes after that
 * request is sent, and unregistered in onPause. A parsed reply fills the adapter and sets result
 * 100 only if it holds items.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.protocol.response.RawPayload;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.service.ConnectService;

public class ScanOptimizerActivity extends MateBaseActivity {

    private OptimizerDataAdapter mAdapter;
    /**
     * Handles only the file read: "161" carries the file, and fileStartCommandFail means the read
     * could not start.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case "fileStartCommandFail": {
                    closeProgressDialog();
                    break;
                }

                // Only a resolved response with data is parsed; a parse exception is logged and
                // leaves the list empty.
                case "161": {
                    closeProgressDialog();
                    try {
                        RawPayload response = (RawPayload) intent.getSerializableExtra("RESPONSE");
                        if (response != null && response.isResolveOk() && response.getData() != null) {
                            OptimizerFileData data = OptimizerFileParser.wrapData(response.getData());
                            showPlcData(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_optimizer);
        HeadBarHelper.setHeadBar(this, null, true,
                getResources().getString(R.string.optimizer_location_result), null, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }, null);
        RecyclerView mOptimizerlist = (RecyclerView) findViewById(R.id.normal_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(1);
        mOptimizerlist.setLayoutManager(mLayoutManager);
        mOptimizerlist.setItemAnimator(new DefaultItemAnimator());
        mOptimizerlist.addItemDecoration(new DividerItemDecoration(this, 1));
        if (null == mAdapter) {
            mAdapter = new OptimizerDataAdapter(LayoutInflater.from(this), this);
        }
        mOptimizerlist.setAdapter(mAdapter);

        readPLC();
    }


    /**
     * Uses the same request as AddModelActivity.readPLC, and the reply comes back as action "161";
     * the progress dialog stays open until that broadcast or the failure one.
     */
    private void readPLC() {
        Intent mIntent = new Intent(this, ConnectService.class);
        mIntent.putExtra("FILE_TYPE", 69);
        mIntent.putExtra("REQ_TYPE", 161);
        mIntent.putExtra("fileStartCommandFail", 161);
        mIntent.putExtra("TAG", 6);
        Logger2.info(TAG, "发送读取电表相关信息");
        SolarApplication.getInstance().setStop(false);
        showProgressDialog();
        startService(mIntent);
    }

    /**
     * Paired with initReceiver in onResume, so each registration is matched by one unregistration.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    private void initReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("fileStartCommandFail");
        mFilter.addAction("161");
        registerReceiver(mReceiver, mFilter, "com.pinnet.solar.permission.BROADCAST", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initReceiver();
    }


    /**
     * Any non-null items are shown even when the list is empty.
     */
    private void showPlcData(OptimizerFileData data) {
        mAdapter.setData(data.mItems);
        Intent intent = new Intent();
        intent.putExtra(ScanOptimizerActivity.TAG, 1);
        // The result is set only for a non-empty list; otherwise the default result stays and
        // AddModelActivity ignores it. The extra value 1 differs from the caller's default of -1.
        if (data != null && data.mItems != null && data.mItems.size() > 0) {
            setResult(100, intent);
        }
    }
}

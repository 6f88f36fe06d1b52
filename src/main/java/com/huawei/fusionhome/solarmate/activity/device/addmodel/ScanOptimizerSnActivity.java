/*
 * Activity that loads a list of optimizer records from the connected device, shows it with per-row
 * and select-all checkmarks, and deletes the checked rows. On each resume it registers a local
 * broadcast receiver and calls readPLC, which shows a progress dialog and asks RegisterReader
 * whether a search is in progress. Only when none is running does readOptFile read the file, parse
 * it with OptimizerFileParser and hand it to showPlcData. The list mItems, the adapter and the
 * select flag are shared by the click handlers, so they act only after data has arrived. The
 * receiver is unregistered in onPause, matching its registration in onResume.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.view.OnMeasureListView;
import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ScanOptimizerSnActivity extends MateBaseActivity implements View.OnClickListener, OptimiZerSnAdapter.SelectButtonListener {

    private TextView add;
    private OnMeasureListView mOptimizerlist;
    private Button delete;
    private Button next;
    private ImageView allSelect;
    /**
     * Records whether the last select-all tap checked every row; rows toggled one by one and newly
     * loaded data leave it unchanged.
     */
    private boolean select;
    private OptimiZerSnAdapter mAdapter;
    /**
     * Null until the first file is parsed; showPlcData fills it and the adapter from the same
     * data.mItems.
     */
    private ArrayList<OptimizerFileData.PLCItem> mItems;
    /**
     * Kept so onDestroy can reach the latest reader.
     */
    private ReadSerialOptimizerFile file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_sn_optimizer);
        // Back arrow in the head bar just closes the screen.
        HeadBarHelper.setHeadBar(this,
            null,
            true,
            getResources().getString(R.string.optimizer_location_result),
            null,
            false,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            },
            null
        );

        // Views must be found before listeners are attached to them.
        initView();
        initListener();
    }

    private void initView() {
        add = (TextView) findViewById(R.id.tv_add);
        mOptimizerlist = (OnMeasureListView) findViewById(R.id.normal_list);
        delete = (Button) findViewById(R.id.btn_delete);
        next = (Button) findViewById(R.id.btn_delete);
        allSelect = (ImageView) findViewById(R.id.iv_allselect);
    }

    private void initListener() {
        add.setOnClickListener(this);
        delete.setOnClickListener(this);
        next.setOnClickListener(this);
        allSelect.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Views with no matching branch, such as the add text, fall through without action.
        int i = v.getId();
        if (i == R.id.btn_delete) {
            deleteItems();

        } else if (i == R.id.btn_next) {
            writePlc();

        } else if (i == R.id.iv_allselect) {
            // Before any data loads there is nothing to toggle.
            if (mItems == null) return;
            // Example: with select false, one tap checks every row and sets select true; the next
            // tap unchecks them all.
            if (!select) {
                for (OptimizerFileData.PLCItem item : mItems) {
                    item.setSelect(true);
                }
                select = true;
            } else {
                for (OptimizerFileData.PLCItem item : mItems) {
                    item.setSelect(false);
                }
                select = false;
            }

            // The adapter does not exist until showPlcData first runs.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Puts file type, length, frame length and tag extras on an intent addressed to
     * ConnectService.
     */
    private void writePlc() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("FILE_TYPE", 69);
        intent.putExtra("FILE_LEN", 0);
        intent.putExtra("FRAME_LEN", 0);
        intent.putExtra("FRAME_LEN", 166);
        intent.putExtra("TAG", 6);
    }

    /**
     * Packs each item into a 70-byte record starting at i*70, so the third item starts at 140.
     * Address, online, id and index come first, then SN, then version code, each at the running
     * sum of the earlier arrays' lengths.
     */
    private byte[] writeData() {
        if (mItems == null) return new byte[0];
        // each item takes 70 bytes: address, online, id, index, SN, version code
        byte[] data = new byte[mItems.size()*70];
        for (int i=0;i<mItems.size();i++) {
            OptimizerFileData.PLCItem plcItem = mItems.get(i);
            // Casting to short keeps only the low 16 bits of each field.
            byte[] address = ByteUtils.shortToBytes((short)plcItem.mAddress);
            byte[] online = ByteUtils.shortToBytes((short)plcItem.mOnline);
            byte[] id = ByteUtils.shortToBytes((short)plcItem.mID);
            byte[] index = ByteUtils.shortToBytes((short)plcItem.mIndex);
            // Empty defaults mean arraycopy copies nothing for these fields if ASCII encoding
            // throws.
            byte[] sn = new byte[0];
            byte[] versionCode = new byte[0];
            try {
                sn = plcItem.mSN.getBytes("ASCII");
                Logger2.debug(TAG, "snsnsn："+sn.length);
                versionCode = plcItem.mVersionCode.getBytes("ASCII");
            } catch (UnsupportedEncodingException e) {
                Logger2.error(TAG, "String to byte array exception", e);
            }
            int bytePos = i*70;
            System.arraycopy(address,0,data,bytePos+0,address.length);
            System.arraycopy(online,0,data,bytePos+address.length,online.length);
            System.arraycopy(id,0,data,bytePos+address.length+online.length,id.length);
            System.arraycopy(index,0,data,bytePos+address.length+online.length+id.length,index.length);
            System.arraycopy(sn,0,data,bytePos+address.length+online.length+id.length+index.length,sn.length);
            System.arraycopy(versionCode,0,data,bytePos+address.length+online.length+id.length+index.length+sn.length,versionCode.length);
        }
        return new byte[0];
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The zxing helper returns null when the request code is not its own, so other results are
        // ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,resultCode, data);
        Logger2.debug(TAG, "onActivityResult wifiapfragment !");
        if (scanResult != null) {
            if (TextUtils.isEmpty(scanResult.getContents())) {
                Logger2.info(TAG, "Scan code is empty");
            } else {
                String s = scanResult.getContents();
                // Surrounding whitespace is trimmed before the code is logged and passed to
                // CrashHandler.
                s = s.trim();
                Logger2.debug(TAG, " scanResult :"+ s);
                CrashHandler.writeData("--------:" + s);
            }
        }
    }

    //delete items
    private void deleteItems() {
        if (mItems == null) return;
        // Removing through the iterator avoids the ConcurrentModificationException a for-each loop
        // would throw.
        Iterator<OptimizerFileData.PLCItem> iterator = mItems.iterator();
        while(iterator.hasNext()) {
            if(iterator.next().isSelect()) {
                iterator.remove();
            }
        }
        // The shortened list is pushed back to the adapter and the view redrawn.
        if (mAdapter != null) {
            mAdapter.setDatas(mItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on every resume. If a search is in progress it only closes the dialog; otherwise
     * readOptFile closes it from its own callback.
     */
    private void readPLC() {
        Logger2.info(TAG, "readPLC");
        showProgressDialog();
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearch) {
                Logger2.info(TAG, "readPLC isSearch:"+isSearch);
                if (isSearch) {
                    closeProgressDialog();
                } else {
                    readOptFile();
                }
            }
        });
    }

    private void readOptFile() {
        Logger2.info(TAG, "readOptFile");
        // A new reader is created on each read, and the field keeps only the newest one.
        file = new ReadSerialOptimizerFile(context, false);
        file.start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] data, int pwdError) {
                Logger2.debug(TAG, "READ_PLC_FILE data:" + Arrays.toString(data));
                closeProgressDialog();

                // When data is null the dialog is closed but the list stays as it was.
                if (data != null) {
                    OptimizerFileData fileData = OptimizerFileParser.wrapData(data);
                    showPlcData(fileData);
                }
            }
        }, false);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (file != null) {
            // Only the most recently created reader is flagged.
            file.setmIsDestroy(true);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with initReceiver in onResume, so the receiver is active only while the screen is
        // in the foreground.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the fail action closes the dialog.
            if (intent.getAction().equals("fileStartCommandFail")) {
                closeProgressDialog();
            }

        }
    };

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fileStartCommandFail");
        // The receiver also listens for this action, but onReceive takes no step for it.
        intentFilter.addAction("166");
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the read starts so a failure broadcast during the read
        // reaches it.
        initReceiver();
        readPLC();
    }

    private void showPlcData(OptimizerFileData data) {
        // The check state of each row comes from the freshly parsed items.
        mItems = data.mItems;
        if (mAdapter == null) {
            // The adapter is built once and gets its own listener, which toggles the row and then
            // redraws.
            mAdapter = new OptimiZerSnAdapter(context, new OptimiZerSnAdapter.SelectButtonListener() {
                @Override
                public void buttonListener(View v) {
                    // The cast expects the button's tag to hold the row index as an Integer.
                    int position = (int) v.getTag();
                    if (mItems.get(position).isSelect()) {
                        mItems.get(position).setSelect(false);
                    } else {
                        mItems.get(position).setSelect(true);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });

            mAdapter.setDatas(data.mItems);
            mOptimizerlist.setAdapter(mAdapter);


        } else {
            // Later reads reuse the existing adapter.
            mAdapter.setDatas(data.mItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void buttonListener(View v) {
        int position = (int) v.getTag();
        if (mItems.get(position).isSelect()) {
            mItems.get(position).setSelect(false);
        } else {
            mItems.get(position).setSelect(true);
        }
    }

}

/*
 * Shows which CN and DB modules are configured and the optimizer list, and lets the user add,
 * delete or open settings for them or start an optimizer location scan. All device traffic goes
 * through ConnectService: each request carries a REQ_TYPE, value or expert_name number, and the
 * reply comes back as a broadcast whose action is that same number as a string. onResume registers
 * the receiver and requests the CN/DB configuration; its reply runs refreshData, which updates the
 * views and reads the optimizer file if the list is still empty. The location scan writes once,
 * then polls progress every 500 ms through mHandler1 until it reaches 100, and then opens
 * ScanOptimizerActivity.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.q;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.b;
import com.huawei.fusionhome.solarmate.d.d.ac;
import com.huawei.fusionhome.solarmate.d.d.r;
import com.huawei.fusionhome.solarmate.g.v;
import com.huawei.fusionhome.solarmate.h.a.a;
import com.huawei.fusionhome.solarmate.i.g;
import com.huawei.fusionhome.solarmate.i.l;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AddModelActivity extends MateBaseActivity implements View.OnClickListener {
    public static final String TAG = "AddModelActivity";

    RecyclerView mOptimizerlist;
    View mCnPart, mDbPart;

    private TextView mCnType, mDbType;
    /**
     * Created lazily on the first scan and reused afterwards; it is dismissed when progress
     * reaches 100 or when the write or the progress read fails.
     */
    private AlertDialog mLocationDialog;
    private OptimizerDataAdapter mAdapter;
    /**
     * Replaced wholesale by each configuration reply and null until the first one arrives; mPData
     * is only forwarded to the settings screen.
     */
    private String[] mCNData, mDBData;
    private int[] mPData;

    /**
     * Dispatches on the action string; apart from READ_MODEL_CONFIG_CN_DB and
     * fileStartCommandFail, each action is the request number this activity put into the intent it
     * sent to ConnectService.
     */
    private BroadcastReceiver mInnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Reply to initData.
                case "READ_MODEL_CONFIG_CN_DB": {
                    handlerRearData(intent);
                    break;
                }

                // Reply to deleteCn (request type 101); a non-null mapValues counts as success.
                // refreshData runs on both outcomes, so the progress dialog opened by the delete
                // is closed, or a list read starts if the adapter is empty.
                case "101": {
                    HashMap<String, String> map = (HashMap<String, String>) intent.getSerializableExtra("mapValues");
                    if (map != null) {
                        CNDataUtils.removeCN(mCNData);
                        Toast.makeText(AddModelActivity.this, R.string.delete_cn_s, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AddModelActivity.this, R.string.delete_cn_fail, Toast.LENGTH_SHORT).show();
                    }
                    refreshData();
                    break;
                }

                // Reply to deleteDb (request type 100), handled the same way as the CN delete.
                case "100": {
                    HashMap<String, String> map = (HashMap<String, String>) intent.getSerializableExtra("mapValues");
                    if (map != null) {
                        DBDataUtils.removeDB(mDBData);
                        Toast.makeText(AddModelActivity.this, R.string.delete_amm_s, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AddModelActivity.this, R.string.delete_amm_f, Toast.LENGTH_SHORT).show();
                    }
                    refreshData();
                    break;
                }

                // The file read could not start, so only the dialog is closed and the list is left
                // as it was.
                case "fileStartCommandFail": {
                    closeProgressDialog();
                    break;
                }
                // Reply to readPLC. Only a resolved response with a non-null payload is parsed,
                // and any exception while parsing is caught and logged, so a bad file leaves the
                // list unchanged.
                case "161": {
                    closeProgressDialog();
                    try {
                        r response = (r) intent.getSerializableExtra("RESPONSE");
                        if (response != null && response.h() && response.b() != null) {
                            OptimizerFileData data = OptimizerFileParser.wrapData(response.b());
                            showPlcData(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                // Reply to the write sent by scanOptimizerLocation: success starts progress
                // polling and failure dismisses the dialog, which ends the scan.
                case "162": {
                    a.a(TAG, "----------------");
                    HashMap<String, String> sucMap = (HashMap<String, String>) intent.getSerializableExtra("mapValues");
                    if(sucMap!=null){
                        Toast.makeText(AddModelActivity.this,R.string.send_success,Toast.LENGTH_SHORT).show();
                        enableLocationSuc();
                    }else{
                        Toast.makeText(AddModelActivity.this,R.string.send_failed,Toast.LENGTH_SHORT).show();
                        enableLocationFailed();
                    }
                    break;
                }
                // Reply to readLocationProgress; the bytes from index 10 to the end are turned
                // into the progress value by l.d.
                case "163": {
                    ac mResponse = (ac) intent.getSerializableExtra("RESPONSE");
                    if (mResponse != null && mResponse.h()) {
                        byte[] value = mResponse.j();
                        int location = l.d(Arrays.copyOfRange(value, 10, value.length));
                        // 0 and 0xFFFF are not progress values, so another read is scheduled.
                        if (location != 0 && location != 0xFFFF) {
                            updateLocation(location);
                        } else {
                            mHandler1.sendEmptyMessageDelayed(0,500);
                        }
                    } else {
                        // No further message is queued here, so polling stops at this point.
                        Toast.makeText(AddModelActivity.this,R.string.send_failed,Toast.LENGTH_SHORT).show();
                        enableLocationFailed();
                    }
                    break;
                }

            }
        }
    };


    /**
     * Only the views are set up here; the data load runs in onResume, so the configuration is read
     * again each time the screen returns, for example after ModelSettingsActivity closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_model);
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        a.a(TAG, "onResume");
        // Registering before initData sends its request means the reply cannot arrive while no
        // receiver is listening.
        registerBroadcast();
        initData();
    }

    /**
     * Passing the permission means only senders that hold it are delivered to this receiver.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("READ_MODEL_CONFIG_CN_DB");
        filter.addAction("fileStartCommandFail");
        filter.addAction("101");
        filter.addAction("100");

        filter.addAction("162");
        filter.addAction("161");
        filter.addAction("163");
        registerReceiver(mInnerReceiver, filter, "com.pinnet.solar.permission.BROADCAST", null);
    }

    /**
     * A value of 100 ends the scan: the dialog closes and ScanOptimizerActivity opens with request
     * code 0x02. Any other value, e.g. 40, schedules another read 500 ms later.
     */
    private void updateLocation(int location) {
        if(location == 100){
            if(null != mLocationDialog) {
                mLocationDialog.dismiss();
            }
            Intent intent = new Intent(this, ScanOptimizerActivity.class);
            startActivityForResult(intent, 0x02);
        } else {
            mHandler1.sendEmptyMessageDelayed(0,500);

        }
    }

    /**
     * Starts polling right away after a successful scan write.
     */
    private void enableLocationSuc(){
        mHandler1.sendEmptyMessage(0);
    }

    private void enableLocationFailed(){
        if(null != mLocationDialog){
            mLocationDialog.dismiss();
        }
    }

    /**
     * Reads one register at offset 37203; the reply comes back as action "163".
     */
    private void readLocationProgress(){
        Intent mIntent = new Intent(context, ConnectService.class);
        mIntent.putExtra("TAG", 2);
        mIntent.putExtra("value",163);
        mIntent.putExtra("ADDR_OFFSET", 37203);
        mIntent.putExtra("REGISTER_NUM", 1);
        startService(mIntent);
    }
    /**
     * Every message, whatever its what value, triggers one progress read, so each delayed send is
     * one more poll.
     */
    private Handler mHandler1 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            readLocationProgress();
        }
    };

    /**
     * Fills the list with the parsed file items.
     */
    private void showPlcData(OptimizerFileData data) {
        mAdapter.setData(data.mItems);
    }

    /**
     * Takes all three arrays from the reply, which may leave any of them null if an extra is
     * missing, and then redraws.
     */
    private void handlerRearData(Intent intent) {
        mCNData = intent.getStringArrayExtra("read_cn");
        mDBData = intent.getStringArrayExtra("read_db");
        mPData = intent.getIntArrayExtra("read_pdata");
        refreshData();
    }

    //标志位-控制点击事件
    private boolean mAddCN = true;
    /**
     * Both flags start true, so before the first reply the two buttons open settings instead of
     * sending a delete.
     */
    private boolean mAddDB = true;

    /**
     * When a module is missing, its list and type views become INVISIBLE and keep their layout
     * space; when it is present, its add button becomes GONE.
     */
    private void refreshData() {
        //更新CN数据
        if (CNDataUtils.isCNExists(mCNData)) {
            a.a(TAG, "CN exists");
            mCnType.setText(mCNData[0]);
            findViewById(R.id.add_cn).setVisibility(View.GONE);
            findViewById(R.id.cn_list).setVisibility(View.VISIBLE);
            findViewById(R.id.cn_type).setVisibility(View.VISIBLE);
            mAddCN = false;
        } else {
            mAddCN = true;
            a.a(TAG, "CN not exists");
            findViewById(R.id.cn_list).setVisibility(View.INVISIBLE);
            findViewById(R.id.cn_type).setVisibility(View.INVISIBLE);
            findViewById(R.id.add_cn).setVisibility(View.VISIBLE);
        }

        //更新电表DB
        if (DBDataUtils.isDBExists(mDBData)) {
            mDbType.setText(mDBData[0]);
            a.a(TAG, "DB exists");
            findViewById(R.id.db_list).setVisibility(View.VISIBLE);
            findViewById(R.id.db_type).setVisibility(View.VISIBLE);
            findViewById(R.id.add_power_register).setVisibility(View.GONE);
            mAddDB = false;
        } else {
            a.a(TAG, "DB not exists");
            findViewById(R.id.db_list).setVisibility(View.INVISIBLE);
            findViewById(R.id.db_type).setVisibility(View.INVISIBLE);
            findViewById(R.id.add_power_register).setVisibility(View.VISIBLE);
            mAddDB = true;
        }
        // The drawable follows the flag: the add image when adding, the delete image otherwise.
        findViewById(R.id.add_cn).setBackground(getResources().getDrawable(mAddCN ? R.drawable.add_model_btn : R.drawable.delete_model_btn));
        findViewById(R.id.add_power_register).setBackground(getResources().getDrawable(mAddDB ? R.drawable.add_model_btn : R.drawable.delete_model_btn));
        // If the list is empty, the progress dialog stays open and readPLC runs; the "161" or
        // fileStartCommandFail broadcast closes it later. Otherwise the load ends here.
        if (mAdapter == null || mAdapter.hasData()) {
            closeProgressDialog();
        } else {
            readPLC();
        }

    }

    /**
     * REQ_TYPE 161 makes the reply arrive as action "161". SolarApplication.e().a(false) here is
     * paired with a(true) in onPause.
     */
    private void readPLC() {
        Intent mIntent = new Intent(this, ConnectService.class);
        mIntent.putExtra("FILE_TYPE", 69);
        mIntent.putExtra("REQ_TYPE", 161);
        mIntent.putExtra("fileStartCommandFail", 161);
        mIntent.putExtra("TAG", 6);
        a.c(TAG, "发送读取电表相关信息");
        SolarApplication.e().a(false);
        startService(mIntent);
    }

    /**
     * Balances onResume: the receiver is unregistered and the application flag cleared by readPLC
     * is set again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SolarApplication.e().a(true);
        unregisterReceiver();
    }


    private void unregisterReceiver() {
        unregisterReceiver(mInnerReceiver);
    }


    /**
     * The progress dialog stays open until refreshData closes it or the list read triggered from
     * refreshData answers.
     */
    private void initData() {
        showProgressDialog();
        Intent mIntent = new Intent(this, ConnectService.class);
        mIntent.putExtra("TAG", 1087);
        a.c(TAG, "发送读取电表相关信息");
        startService(mIntent);

    }

    private void initView() {
        mCnPart = findViewById(R.id.cn_part);
        mDbPart = findViewById(R.id.db_part);
        mCnType = (TextView) findViewById(R.id.cn_type);
        mDbType = (TextView) findViewById(R.id.db_type);
        mCnPart.setOnClickListener(this);
        // The buttons for delete mode (anchor, submit, delete_ensure) share this activity as their
        // click handler, and onClick tells them apart by view id.
        findViewById(R.id.anchor_btn).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        findViewById(R.id.delete_ensure).setOnClickListener(this);
        mDbPart.setOnClickListener(this);
        findViewById(R.id.add_cn).setOnClickListener(this);
        findViewById(R.id.add_power_register).setOnClickListener(this);
        mOptimizerlist = (RecyclerView) findViewById(R.id.optimizer_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.b(1);
        mOptimizerlist.setLayoutManager(mLayoutManager);
        mOptimizerlist.setItemAnimator(new q());
        mOptimizerlist.a(new DividerItemDecoration(this, 1));
        // The adapter is created only once, so list data it already holds is not discarded when
        // the views are set up.
        if (null == mAdapter) {
            mAdapter = new OptimizerDataAdapter(LayoutInflater.from(this), this);
        }
        mOptimizerlist.setAdapter(mAdapter);

        // The delete button is what puts the screen into delete mode (see onDeleteClick).
        findViewById(R.id.delete).setVisibility(View.VISIBLE);
        findViewById(R.id.delete).setOnClickListener(this);
        // The click listener passed in finishes the activity.
        g.a(this, null, true,
                getResources().getString(R.string.add_device), null, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }, null);

    }


    /**
     * The DB delete is refused with a tip while CN exists and its work type is non-empty and not
     * "0": type "0" lets it proceed, while type "2" only shows the toast. Otherwise one entry
     * built from registerAddress.r().f(), 1 and l.b(0) is sent with request type 100.
     */
    private void deleteDb() {
        if (CNDataUtils.isCNExists(mCNData) && CNDataUtils.getWorkType(mCNData) != null&& !TextUtils.isEmpty(CNDataUtils.getWorkType(mCNData)) && !"0".equals(CNDataUtils.getWorkType(mCNData))) {
            a.a(TAG, "mCNData :" + mCNData[0]);
            Toast.makeText(AddModelActivity.this, R.string.amm_dele_tips, Toast.LENGTH_SHORT).show();
        } else {
            showProgressDialog();
            // The list is shared with deleteCn, so it is cleared first so that only this entry is
            // sent.
            requestParams.clear();
            a.a(TAG, "registerAddress.getAmmeterType().getRegisterAddr() :" + registerAddress.r().f());
            requestParams.add(new v(registerAddress.r().f(), 1, l.b(0)));
            writeSerialRegister(100);
        }
    }

    /**
     * Reused by both deletes; it is put into the intent as a Serializable.
     */
    private List<v> requestParams = new ArrayList<>();
    private b registerAddress = b.a();

    /**
     * The tag becomes REQ_TYPE, and with it the action of the reply broadcast ("100" or "101").
     */
    private void writeSerialRegister(int tag) {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("mapValues", (Serializable) requestParams);
        intent.putExtra("TAG", 1026);
        intent.putExtra("REQ_TYPE", tag);
        a.c(TAG, "发送添加储能相关信息");
        startService(intent);
    }

    /**
     * Unlike deleteDb there is no precondition check: it sends an entry built from
     * registerAddress.o().f() with request type 101.
     */
    private void deleteCn() {
        showProgressDialog();
        requestParams.clear();
        requestParams.add(new v(registerAddress.o().f(), 1, l.b(0)));
        writeSerialRegister(101);
    }

    /**
     * Toggles the DB selection mark. Marking DB also unmarks CN, so at most one of the two is
     * marked at a time.
     */
    private void deleteTagDb() {
        if (findViewById(R.id.db_tag).getVisibility() == View.VISIBLE) {
            findViewById(R.id.db_tag).setVisibility(View.GONE);
            findViewById(R.id.db_part).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            findViewById(R.id.db_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.db_part).setBackgroundColor(Color.parseColor("#CCCCCC"));
            findViewById(R.id.cn_tag).setVisibility(View.GONE);
            findViewById(R.id.cn_part).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Mirror of deleteTagDb for CN: marking CN unmarks DB.
     */
    private void deleteTagOnCN() {
        if (findViewById(R.id.cn_tag).getVisibility() == View.VISIBLE) {
            findViewById(R.id.cn_tag).setVisibility(View.GONE);
            findViewById(R.id.cn_part).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            findViewById(R.id.cn_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.cn_part).setBackgroundColor(Color.parseColor("#CCCCCC"));
            findViewById(R.id.db_tag).setVisibility(View.GONE);
            findViewById(R.id.db_part).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * While delete mode is on (delete_ensure visible), tapping a part toggles its mark. Otherwise
     * it opens settings with that part's id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.cn_part:
                if (findViewById(R.id.delete_ensure).getVisibility() == View.VISIBLE) {
                    deleteTagOnCN();
                } else {
                    handleSettings(R.id.cn_part);
                }
                break;
            // Whether this adds or deletes depends on mAddCN, which refreshData sets from the last
            // configuration reply.
            case R.id.add_cn:
                if (mAddCN) {
                    handleSettings(R.id.add_cn);
                } else {
                    deleteCn();
                }
                break;

            case R.id.db_part:
                if (findViewById(R.id.delete_ensure).getVisibility() == View.VISIBLE) {
                    deleteTagDb();
                } else {
                    handleSettings(R.id.db_part);
                }
                break;
            case R.id.add_power_register:
                if (mAddDB) {
                    handleSettings(R.id.add_power_register);
                } else {
                    deleteDb();
                }
                break;
            case R.id.anchor_btn:
                scanOptimizerLocation();
                break;
            case R.id.delete_ensure:
                deleteSelect();
                break;
            // In delete mode this button is labelled cancel, and onBackPressed leaves delete mode.
            case R.id.submit:
                onBackPressed();
                break;
            case R.id.delete:
                onDeleteClick();
                break;
        }
    }

    /**
     * Deletes whichever part is marked; because the toggles allow at most one mark, at most one
     * delete is sent. Then delete mode is left.
     */
    private void deleteSelect() {
        if (findViewById(R.id.db_tag).getVisibility() == View.VISIBLE) {
            deleteDb();
        }
        if (findViewById(R.id.cn_tag).getVisibility() == View.VISIBLE) {
            deleteCn();
        }
        onBackPressed();
    }

    /**
     * In delete mode, back clears the marks and restores the buttons instead of closing the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.delete_ensure).getVisibility() == View.VISIBLE) {
            findViewById(R.id.delete_ensure).setVisibility(View.GONE);
            findViewById(R.id.submit).setVisibility(View.GONE);
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
            findViewById(R.id.db_tag).setVisibility(View.GONE);
            findViewById(R.id.db_part).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            findViewById(R.id.cn_tag).setVisibility(View.GONE);
            findViewById(R.id.cn_part).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Enters delete mode: delete_ensure shows, and submit is relabelled as cancel.
     */
    private void onDeleteClick() {
        findViewById(R.id.delete_ensure).setVisibility(View.VISIBLE);
        findViewById(R.id.delete).setVisibility(View.GONE);
        findViewById(R.id.submit).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.submit)).setText(getString(R.string.cancel));
    }

    /**
     * The dialog is shown before the write; expert_name 162 makes the reply arrive as action
     * "162", which handles the success or failure.
     */
    private void scanOptimizerLocation() {
        if (null == mLocationDialog) {
            mLocationDialog = UpdateLocationDialog.create(this);
        }
        mLocationDialog.show();

        Intent mIntent = new Intent(this, ConnectService.class);
        mIntent.putExtra("TAG", 1088);
        mIntent.putExtra("value", "0");
        mIntent.putExtra("expert_name", 162);
        mIntent.putExtra("1070", "47140");
        mIntent.putExtra("1071", "1");
        startService(mIntent);

    }

    /**
     * The scan screen returns result 100 only when its list is non-empty. The list here is then
     * emptied, so the onResume that follows can read it again through refreshData if the adapter
     * reports no data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        a.a(TAG, "onActivityResult :" + requestCode + ":" + resultCode);
        if (requestCode == 0x02 && resultCode == 100 && data != null) {
            int location = data.getIntExtra(ScanOptimizerActivity.TAG, -1);
            if (location != -1) {
                mAdapter.setData(null);
            }
        }
    }

    /**
     * Passes the clicked view id as the mode along with the three arrays, any of which may still
     * be null if no configuration reply has arrived.
     */
    private void handleSettings(int tag) {
        Intent mIntent = new Intent(this, ModelSettingsActivity.class);
        mIntent.putExtra("ModelSettingsActivity", tag);
        mIntent.putExtra("ModelSettingsActivity0", mCNData);
        mIntent.putExtra("ModelSettingsActivity1", mPData);
        mIntent.putExtra("ModelSettingsActivity2", mDBData);
        startActivity(mIntent);
    }
}

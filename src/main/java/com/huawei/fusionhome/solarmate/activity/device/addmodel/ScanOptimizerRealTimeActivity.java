/*
 * Shows optimizers grouped by ID with their live readings, using a chain of ConnectService
 * requests and local broadcasts while a progress dialog is shown. onCreate asks for one register
 * at 37201. Its "1107" reply sets num and starts readPLC, which reads the optimizer file into
 * mItems when RegisterReader reports no search, then requests the inverter clock. The
 * "invert_time" reply becomes a ten-minute window that fetches real-time data when num is above
 * zero. That "165" reply, or an empty list when num is zero, goes through writeDate, which copies
 * readings onto mItems and groups them for the adapter. The receiver is registered only between
 * onResume and onPause.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.OptimizerRealTimeDataParser;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command2.ParamCustomData;
import com.huawei.fusionhome.solarmate.protocol.response.RawPayload;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.TimeUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class ScanOptimizerRealTimeActivity extends MateBaseActivity {
    private ReadSerialOptimizerFile file;
    /**
     * Items parsed from the optimizer file; writeDate updates these objects in place and
     * divideDataIntoGroup builds the shown list from them.
     */
    private ArrayList<OptimizerFileData.PLCItem> mItems;

    private OptimizerDataAdapter mAdapter;
    /**
     * Online count decoded from the "1107" reply; zero or less skips the real-time read.
     */
    private int num;

    /**
     * init activity
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_realtime_optimizer);
        HeadBarHelper.setHeadBar(this, null, true,
                getResources().getString(R.string.optimizer_location_result), null, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScanOptimizerRealTimeActivity.this.finish();
                    }
                }, null);

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.normal_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(1);
        mRecyclerView.setLayoutManager(layoutManager);
        /**
         * 设置RecyclerView的添加、删除动画
         */
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new
                DividerItemDecoration(this, 1));
        // mAdapter is null on a fresh onCreate, so it is created here before pvOnlineNumber starts
        // the reads that fill it.
        if (mAdapter == null) {
            mAdapter = new OptimizerDataAdapter(LayoutInflater.from(this), this);
        }
        mRecyclerView.setAdapter(mAdapter);
        pvOnlineNumber();
    }

    private void pvOnlineNumber() {
        // Register read (TAG 2) of one register at address 37201, carrying value 1107, the action
        // the receiver's "1107" case handles; the progress dialog opened here stays up until a
        // later step closes it.
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 1107);
        showProgressDialog();
        intent.putExtra("ADDR_OFFSET", 37201);
        intent.putExtra("REGISTER_NUM", 1);
        context.startService(intent);
    }

    private void readPLC(){
        Logger2.info(TAG, "readPLC");
        // While RegisterReader reports a search the chain stops, and the dialog opened by
        // pvOnlineNumber stays open.
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearch) {
                Logger2.info(TAG, "readPLC isSearch:" + isSearch);
                if (isSearch) {
                    return;
                }
                readOptFile();
            }
        });

    }

    private void readOptFile() {
        Logger2.info(TAG, "readOptFile");
        if (file == null) {
            file = new ReadSerialOptimizerFile(context, false);
        }
        // Null data closes the dialog and ends the chain; otherwise the parsed items are kept and
        // the inverter clock is requested.
        file.start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] data, int progress) {
                Logger2.debug(TAG, "READ_PLC_FILE data:" + Arrays.toString(data));
                if (data != null) {
                    OptimizerFileData pv = OptimizerFileParser.wrapData(data);
                    mItems = pv.mItems;
                    readTime();
                } else {
                    closeProgressDialog();
                }
            }
        }, false);
    }


    /**
     * Requests real-time data for [starttime, endtime], packed in ParamCustomData with REQ_TYPE
     * 165; the application's stop flag is set to false before the service starts.
     */
    private void readRealTimeData(int starttime,int endtime){
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("FILE_TYPE", 68);
        intent.putExtra("REQ_TYPE", 165);
        intent.putExtra("fileStartCommandFail", 165);
        ParamCustomData dataParam = new ParamCustomData(starttime, endtime);
        intent.putExtra("CUSTOM_DATA", dataParam);
        intent.putExtra("TAG", 1105);
        Logger2.info(TAG, "Read optimizer real-time data");
        SolarApplication.getInstance().setStop(false);
        startService(intent);
    }

    private void readTime(){
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1045);
        intent.putExtra("expert_read_type", "invert_time");
        context.startService(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with initReceiver in onResume, so replies that arrive while the screen is paused
        // are not handled.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fileStartCommandFail");
        intentFilter.addAction("165");
        intentFilter.addAction("invert_time");
        intentFilter.addAction("1107");
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Only closes the dialog; the list keeps whatever it showed before.
                case "fileStartCommandFail":
                    closeProgressDialog();
                    break;
                case "1107":
                    Response resp = (Response) intent.getSerializableExtra("RESPONSE");
                    if (resp != null && resp.isResolveOk()) {
                        // The first nine bytes of the reply are dropped and the rest is converted
                        // to num before the file read starts; a failed reply closes the dialog and
                        // stops the chain.
                        byte[] msg = Arrays.copyOfRange(resp.getReceiveMsg(), 9, resp.getReceiveMsg().length);
                        num = ByteUtils.bytesToInt(msg);
                        readPLC();
                    } else {
                        closeProgressDialog();
                    }

                    break;
                case "invert_time":
                    ArrayList<String> split = intent.getStringArrayListExtra("readExpertResult");
                    // A null list, or any list that does not have exactly six parts, is ignored
                    // and leaves the dialog open.
                    if (split != null && split.size() == 6) {
                        String time = TimeUtils.formatDateTime(split);// Format dates
                        Logger2.debug(TAG,"time:"+time);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                        try {
                            // The text is parsed as GMT and divided by 1000 to whole seconds;
                            // starttime is 600 seconds before it, so endtime 1000000 gives the
                            // window 999400 to 1000000.
                            Date startdate = simpleDateFormat.parse(time);
                            //结束时间
                            int endtime = (int) (startdate.getTime() / 1000L);
                            //开始时间
                            int starttime = endtime - 600;
                            Logger2.debug(TAG,"starttimeandendtime:"+starttime+":"+endtime);
                            if(num>0){
                                readRealTimeData(starttime,endtime);
                            }else{
                                // Without an online count, the file items are shown through
                                // writeDate's empty-data path, so each item's status comes from
                                // its file data.
                                closeProgressDialog();
                                ArrayList<PvRealTimeData> data = new ArrayList<>();
                                showPlcData(writeDate(data));
                            }
                        } catch (ParseException e) {
                            Logger2.warn(TAG, "invert_time ParseException msg :" + e.getMessage(), e);
                        }

                    }
                    break;
                case "165":
                    // The dialog closes on any reply, but the list is refreshed only when the
                    // payload resolved and carries data.
                    closeProgressDialog();
                    RawPayload response = (RawPayload) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk() && response.getData() != null) {
                        ArrayList<PvRealTimeData> rpItems = OptimizerRealTimeDataParser.wrapData(context, response.getData());
                        showPlcData(writeDate(rpItems));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // file exists only if a read was started; it is marked with setmIsDestroy(true) when the
        // activity is destroyed.
        if (file != null) {
            file.setmIsDestroy(true);
        }
    }

    /**
     * onResume
     */

    @Override
    protected void onResume() {
        super.onResume();
        initReceiver();
    }

    /**
     * Replaces the adapter's data with the grouped list, which is null when mItems forms no group.
     */
    private void showPlcData(ArrayList<OptimizerFileData.PLCItem> data) {
        mAdapter.setData(data);
    }

    /**
     * Copies the real-time data onto the matching PLC items and groups them.
     *
     * @param newData real-time data read from the optimizers
     */
    public ArrayList<OptimizerFileData.PLCItem> writeDate(ArrayList<PvRealTimeData> newData) {
        ArrayList<OptimizerFileData.PLCItem> mDatas = new ArrayList<>();

        // With no readings, each item's status is taken from its own mOnline value and
        // setPlcData(true) is called on it before grouping.
        if(newData.size()==0){
            for(OptimizerFileData.PLCItem item:mItems){
                item.setStatu(item.mOnline);
                item.setPlcData(true);
            }
            return divideDataIntoGroup(mDatas);
        }
        // Only the first matching entry is applied to an item.
        for (OptimizerFileData.PLCItem oldItem : mItems) {
            boolean exist = false;
            for (PvRealTimeData newItem : newData) {
                // Items match readings by comparing mAddress with rs485; an item with no match
                // keeps the values it already had.
                if (oldItem.mAddress == newItem.rs485 && !exist) {
                    oldItem.setOutputlv(newItem.getOutputLevel());
                    oldItem.setPvPower(newItem.getPvPower());
                    oldItem.setAlarm(newItem.getAlarm());
                    oldItem.setOutputdianya(newItem.getOutputVoltage());
                    oldItem.setOutputdianliu(newItem.getOutputCurrent());
                    oldItem.setInputdianya(newItem.getInputVoltage());
                    oldItem.setInputdianliu(newItem.getInputCurrent());
                    oldItem.setWendu(newItem.getTemperature());
                    oldItem.setStatu(newItem.getStatus());
                    oldItem.setAllfadianliang(newItem.getTotalEnergy());
                    exist = true;
                }
            }
        }
        return divideDataIntoGroup(mDatas);
    }

    /**
     * Returns null for a null or empty map; otherwise it returns a TreeMap copy ordered by
     * ascending Integer key.
     */
    public Map<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMapByKey(Map<Integer, ArrayList<OptimizerFileData.PLCItem>> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        TreeMap<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMap = new TreeMap<>(new IntegerKeyComparator());
        sortMap.putAll(map);
        return sortMap;
    }


    /**
     * Groups mItems by mID, sorts each group by mIndex and keeps only items whose mID is 3 or
     * less. The passed list is cleared and refilled, and null is returned when mItems forms no
     * group. For example, the items (mID 1, mIndex 2), (1, 0) and (4, 5) give [(1, 0), (1, 2)],
     * and the mID 4 item is dropped.
     */
    private ArrayList<OptimizerFileData.PLCItem> divideDataIntoGroup(ArrayList<OptimizerFileData.PLCItem> mDatas) {

        Map<Integer, ArrayList<OptimizerFileData.PLCItem>> skuIdMap = new HashMap<>();
        for (OptimizerFileData.PLCItem item : mItems) {
            // A new list is made the first time an mID is seen; later items with the same mID are
            // appended in mItems order.
            ArrayList<OptimizerFileData.PLCItem> items = skuIdMap.get(item.mID);
            if (items == null) {
                items = new ArrayList<>();
                items.add(item);
                skuIdMap.put(item.mID, items);
            } else {
                items.add(item);
            }
        }
        mDatas.clear();
        Map<Integer, ArrayList<OptimizerFileData.PLCItem>> linkedHashMap = sortMapByKey(skuIdMap);
        if (linkedHashMap == null || linkedHashMap.isEmpty()) {
            return null;
        }
        for (Map.Entry<Integer, ArrayList<OptimizerFileData.PLCItem>> entry : skuIdMap.entrySet()) {
            Logger2.debug(TAG, "skuIdMap.get(skuId):" + entry.getValue());
            ArrayList<OptimizerFileData.PLCItem> newmValues = entry.getValue();

            // Sorts the group's own list in place; the order of mItems itself is not changed.
            Collections.sort(newmValues, new PLCItemIndexComparator());

            for (OptimizerFileData.PLCItem item : newmValues) {
                if (item.mID <= 3) {
                    Logger2.debug(TAG, "OptimizerFileData.PLCItem2:" + item.toString());
                    mDatas.add(item);
                }
            }
        }
        return mDatas;
    }


    /**
     * Raw Comparator that casts both keys to Integer and orders them by ascending natural order.
     */
    class IntegerKeyComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return this.compareKeys((Integer) o1, (Integer) o2);
        }

        public int compareKeys(Integer key1, Integer key2) {
            return key1.compareTo(key2);
        }
    }

    /**
     * Orders PLC items by ascending mIndex; it compares with < and > rather than subtraction, so
     * indexes far apart cannot overflow, and equal indexes compare as 0.
     */
    private static class PLCItemIndexComparator implements Serializable, Comparator {
        @Override
        public int compare(Object item1, Object item2) {
            return this.compareIndex((OptimizerFileData.PLCItem) item1, (OptimizerFileData.PLCItem) item2);
        }

        public int compareIndex(OptimizerFileData.PLCItem item1, OptimizerFileData.PLCItem item2) {
            return item1.mIndex > item2.mIndex ? 1 : (item1.mIndex < item2.mIndex ? -1 : 0);
        }
    }
}

/*
 * Builds a vertical list of optimizer items from reads chained through callbacks and local
 * broadcasts. onCreateView registers the receiver and starts readPLC, which reads the optimizer
 * file only when RegisterReader reports no search in progress. The parsed items land in mItems and
 * trigger a clock request to ConnectService. The "invert_time" broadcast turns the clock into a
 * ten-minute window and, when num is above zero, asks for real-time data; the "165" reply is
 * merged with mItems into mynewlist. num starts at zero and is set only by the "1107" handler.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.OptimizerRealTimeDataParser;
import com.huawei.fusionhome.solarmate.adapter.PlcItemAdapter;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command2.ParamCustomData;
import com.huawei.fusionhome.solarmate.protocol.response.RawPayload;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PlcItemsParser;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment that reads the optimizer file and the inverter clock, then fills mynewlist. It reports
 * to the host through onFragmentInteraction: 10001 when the file read returns no data, and 10002
 * when the online count is not above zero or the real-time reply ("165") arrives.
 */
public class ReplaceOptimizer1Fragment extends Fragment {
    private static final String TAG = "ReplaceOptimizer1Fragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Host callback, set in onAttach only when the host implements the interface and cleared in
     * onDetach, so reports made while no listener is set are dropped.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Items parsed from the optimizer file; both merges in the receiver read this field together
     * with the real-time list.
     */
    private ArrayList<OptimizerFileData.PLCItem> mItems;
    /**
     * Filled from the ARG_PARAM1 argument in onCreate.
     */
    ArrayList<OptimizerFileData.PLCItem> alloldLis;
    /**
     * Created on the first file read and reused by later calls of readOptFile, including the ones
     * started again by the "1107" handler.
     */
    private ReadSerialOptimizerFile file;
    private RecyclerView recycelView;
    private ArrayList<OptimizerFileData.PLCItem> mynewlist;
    /**
     * Value decoded from the "1107" reply; while it stays zero or below, the clock handler skips
     * the real-time read and reports 10002 at once.
     */
    private int num;
    private PlcItemAdapter mydaptr;

    public ReplaceOptimizer1Fragment() {
    }

    /**
     * The list goes in as a Serializable argument so onCreate gets it back through getArguments,
     * also when the framework recreates the fragment.
     */
    public static ReplaceOptimizer1Fragment newInstance(ArrayList<OptimizerFileData.PLCItem> param1) {
        ReplaceOptimizer1Fragment fragment = new ReplaceOptimizer1Fragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1,param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            alloldLis = (ArrayList<OptimizerFileData.PLCItem>) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_replace_optimizer1, container, false);
        recycelView = (RecyclerView) view.findViewById(R.id.recycalview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        //设置为垂直列表
        layoutManager.setOrientation(1);
        recycelView.setLayoutManager(layoutManager);
        mynewlist = new ArrayList<>();
        // The adapter wraps mynewlist. The "invert_time" or "165" handler later replaces the list
        // and passes the new one through setItems.
        mydaptr = new PlcItemAdapter(mynewlist, getActivity());
        recycelView.setAdapter(mydaptr);
        // The receiver is registered before the first read starts, so every reply of the chain
        // reaches it; onDestroyView unregisters it.
        registerBroadcast();
        readPLC();

        return view;
    }

    private void readPLC(){
        Logger2.info(TAG, "readPLC");
        // RegisterReader answers through a callback; while a search is reported the chain stops
        // here and nothing is reported to the host.
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearch) {
                Logger2.info(TAG, "readPLC isSearch :" + isSearch);
                if (isSearch) {
                    return;
                }
                readOptFile();
            }
        });

    }

    private void readOptFile() {
        Logger2.info(TAG, "Send reading meter related information");
        if (file == null) {
            file = new ReadSerialOptimizerFile(getContext(), false);
        }
        // The callback gets the file bytes or null: null reports 10001 and ends the chain, while
        // data is parsed into mItems and the inverter clock is requested next. The progress value
        // is not used.
        file.start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] data, int progress) {
                Logger2.debug(TAG, "READ_PLC_FILE data:" + Arrays.toString(data));
                if (data != null) {
                    OptimizerFileData pv = OptimizerFileParser.wrapData(data);
                    mItems = pv.mItems;
                    readTime();
                } else {
                    onButtonPressed(10001);
                }
            }
        }, false);
    }

    private void readTime() {
        Intent intent = new Intent(getContext(), ConnectService.class);
        // TAG 1045 with expert_read_type "invert_time" names the same type as the receiver's
        // "invert_time" case, which reads a readExpertResult list.
        intent.putExtra("TAG", 1045);
        intent.putExtra("expert_read_type", "invert_time");
        getContext().startService(intent);
    }

    public void onButtonPressed(int tag) {
        if (mListener != null) {
            mListener.onFragmentInteraction(tag);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerBroadcast in onCreateView, so the receiver does not outlive the view
        // it updates.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mInnerReceiver);
        super.onDestroyView();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int flag);
    }

    /**
     * Of the five actions, only "1107", "invert_time" and "165" have cases; the other two reach
     * default and do nothing.
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fileStartCommandFail");
        intentFilter.addAction("165");
        intentFilter.addAction("invert_time");
        intentFilter.addAction("1107");
        intentFilter.addAction("171");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mInnerReceiver, intentFilter);
    }

    private BroadcastReceiver mInnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "1107":
                    Response resp = (Response)intent.getSerializableExtra("RESPONSE");
                    if (resp != null && resp.isResolveOk()) {
                        // The first nine bytes of the raw reply are skipped and the rest is
                        // converted to num; a failed or missing reply leaves num unchanged, and
                        // either way the file read restarts through readPLC.
                        byte[] msg = Arrays.copyOfRange(resp.getReceiveMsg(), 9, resp.getReceiveMsg().length);
                        num = ByteUtils.bytesToInt(msg);
                        readPLC();
                    } else {
                        readPLC();
                    }
                    break;
                case "invert_time":
                    ArrayList<String> split = intent.getStringArrayListExtra("readExpertResult");
                    // Only a six-element list is handled; a null list or any other size leaves the
                    // list as it is and reports nothing to the host.
                    if (split != null && split.size() == 6) {
                        String time = TimeUtils.formatDateTime(split);// Format dates
                        Logger2.debug(TAG,"time:"+time);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        // The clock text is parsed as GMT, so the seconds value is not shifted by
                        // the phone's time zone.
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                        try {
                            // Parsing gives epoch milliseconds, and dividing by 1000 gives endtime
                            // in whole seconds; starttime is 600 seconds earlier, so endtime
                            // 1000000 gives the window 999400 to 1000000.
                            Date startdate = simpleDateFormat.parse(time);
                            //结束时间
                            int endtime = (int) (startdate.getTime() / 1000L);
                            //开始时间
                            int starttime = endtime - 600;
                            Logger2.debug(TAG,"starttimeandendtime:"+starttime+":"+endtime);
                            // With no online optimizers the real-time read is skipped and the file
                            // items are shown merged with an empty real-time list.
                            if(num>0){
                                readRealTimeData(starttime,endtime);
                            }else{
                                onButtonPressed(10002);
                                ArrayList<PvRealTimeData> rpItems = new ArrayList<>();
                                mynewlist = PlcItemsParser.mergeAndSortPlcItems(rpItems, mItems, true);
                                mydaptr.setItems(mynewlist);
                            }
                        } catch (ParseException e) {
                            Logger2.warn(TAG, "ParseException  getMessage = " + e.getMessage(), e);
                        }

                    }
                    break;
                case "165":
                    // The real-time reply, failed or not, ends the chain like the no-online branch:
                    // a failed read merges the file items with an empty real-time list.
                    onButtonPressed(10002);
                    RawPayload payload = (RawPayload) intent.getSerializableExtra("RESPONSE");
                    ArrayList<PvRealTimeData> realTimeItems = new ArrayList<>();
                    if (payload != null && payload.isResolveOk() && payload.getData() != null) {
                        realTimeItems = OptimizerRealTimeDataParser.wrapData(context, payload.getData());
                    }
                    mynewlist = PlcItemsParser.mergeAndSortPlcItems(realTimeItems, mItems, true);
                    mydaptr.setItems(mynewlist);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Sends the window [starttime, endtime] to ConnectService in ParamCustomData, with REQ_TYPE
     * 165, the action the receiver's "165" case handles; the application's stop flag is set to
     * false just before the service starts.
     */
    private void readRealTimeData(int starttime,int endtime){
        Intent intent = new Intent(getContext(), ConnectService.class);
        intent.putExtra("FILE_TYPE", 68);
        intent.putExtra("REQ_TYPE", 165);
        intent.putExtra("fileStartCommandFail", 165);
        ParamCustomData dataParam = new ParamCustomData(starttime, endtime);
        intent.putExtra("CUSTOM_DATA", dataParam);
        intent.putExtra("TAG", 1105);
        Logger2.info(TAG, "Read optimizer real-time data");
        SolarApplication.getInstance().setStop(false);
        getContext().startService(intent);
    }
}

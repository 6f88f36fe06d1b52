/*
 * Drives an automatic optimizer search on a connected device and, when it finishes, loads the
 * optimizer list together with recent real-time data. start registers a local broadcast receiver
 * and sends two register reads through ConnectService; their replies come back as broadcasts,
 * update a search dialog and queue the next read on mHandler1. When progress reaches 100, the
 * search dialog is dismissed, and its dismiss listener reads the found count back from the dialog
 * text. It then chains a searchability check, an optimizer file read, a device time read and a
 * real-time data read. The chain ends by unregistering the receiver and calling onPlcItemsLoaded;
 * failures along it call notifyRefresh instead, and a user cancel makes the final step close the
 * dialog without loading.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.OptimizerRealTimeDataParser;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command2.ParamCustomData;
import com.huawei.fusionhome.solarmate.protocol.response.RawPayload;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PlcItemsParser;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class AutoScanOptimizerPresenter{

    private static final String TAG = "AutoScanOptimizerPresenter";
    private Context context;
    private AlertDialog optsearcenumberDialog;//  自动搜索的progress对话框
    private boolean isComeFromCancel;//判断是不是点击"取消定位"
    /**
     * Optimizer entries parsed from the file in readOptFile. The "165" reply merges real-time data
     * into this list, and the chain file → time → real-time data sets it before that reply can be
     * requested.
     */
    private ArrayList<OptimizerFileData.PLCItem> mItems;
    private AlertDialog plcDialog;
    /**
     * Created on the first readOptFile call and reused by later reads.
     */
    private ReadSerialOptimizerFile file;
    /**
     * Set by start before the receiver is registered; every notifyRefresh and onPlcItemsLoaded
     * call in this class goes through it.
     */
    private PlcItemsCallback mCallBack;
    /**
     * Loading dialog created only by showProgressDialog; the "165" reply closes it whether or not
     * it was shown.
     */
    private Dialog progressDialog;

    /**
     * The context is used for dialogs, service intents and the local broadcast manager, so it must
     * be able to show dialogs.
     */
    public AutoScanOptimizerPresenter(Context context) {
        this.context = context;
    }

    /**
     * what 0 reads the progress and what 4 reads the count. Each read is re-armed from the
     * receiver 3 s after its reply, so polling only continues while replies keep arriving. what 2
     * closes a cancelled search and ends the flow.
     */
    private Handler mHandler1 = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    readLocationProgress();
                    break;
                case 2:
                    // 取消定位后关闭对话框，不读取PLC文件
                    if (isComeFromCancel && null != optsearcenumberDialog) {
                        // The dismiss listener is cleared first, so this dismiss does not run the
                        // count parsing, readPLC and result dialog path.
                        optsearcenumberDialog.setOnDismissListener(null);
                        optsearcenumberDialog.dismiss();
                        isComeFromCancel = false;
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
                        mCallBack.notifyRefresh();
                    }
                    break;
                case 4:
                    readOpmtizerNumber();
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver mInnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // "163" and "180" match the value extras of the two register reads, "invert_time"
            // matches the read type sent by readTime, and "165" matches the REQ_TYPE of
            // readRealTimeData.
            switch (intent.getAction()) {
                case "163":
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    // A failed progress read abandons the flow. If the search dialog exists and is
                    // showing, dismissing it also runs the dismiss listener set in
                    // showAutoSearchDiolage; otherwise a cancel toast is shown.
                    if (isResponseErr(response)) {
                        //关闭dialog
                        if (optsearcenumberDialog != null) {
                            optsearcenumberDialog.dismiss();
                        } else {
                            Toast.makeText(context, context.getString(R.string.locating_cancle), Toast.LENGTH_LONG).show();
                        }
                        mCallBack.notifyRefresh();
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
                        return;
                    }
                    byte[] data = response.getReceiveMsg();
                    // At least 10 bytes are needed so that one byte remains after the first 9 are
                    // dropped. A shorter reply is ignored, and because the read is not queued
                    // again, progress polling stops.
                    if (data.length < 10) {
                        return;
                    }
                    data = Arrays.copyOfRange(data, 9, data.length);
                    int value = ByteUtils.bytesToInt(data);
                    Logger2.debug(TAG, "READ_LOCATION_PROGRESS  value =" + value);
                    if (null != optsearcenumberDialog) {
                        Logger2.debug(TAG, "[installer]" + value);
                        ProgressBar progressBar = optsearcenumberDialog.findViewById(R.id.progress);
                        // Values above 100 are kept off the bar but still count as finished below.
                        if (value <= 100) {
                            progressBar.setProgress(value);
                        }
                        // The next read is queued only once the search dialog exists, and the
                        // first count reply creates it. removeMessages first keeps at most one
                        // pending progress read.
                        if (null != mHandler1) {
                            mHandler1.removeMessages(0);
                            mHandler1.sendEmptyMessageDelayed(0, 3000);
                        }
                    }
                    // Finished: after 1 s both polls are stopped and what 2 is queued 1 s later,
                    // so a cancelled search closes its dialog about 2 s after the final reply.
                    if (value >= 100) {
                        mHandler1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (null != mHandler1) {
                                    mHandler1.removeMessages(0);
                                    mHandler1.removeMessages(4);
                                }
                                mHandler1.sendEmptyMessageDelayed(2, 1000);

                                if (isComeFromCancel && null != optsearcenumberDialog) {
                                    //取消定位成功
                                    final TextView tv_send_instructions = optsearcenumberDialog.findViewById(R.id.sendnow);
                                    tv_send_instructions.setText(R.string.quxiaochenggong);
                                } else {
                                    // Not cancelled: 65535 is above 100, so the shown count text
                                    // is left as it was and showAutoSearchDiolage dismisses a
                                    // showing dialog. That lets the dismiss listener parse the
                                    // count and start loading.
                                    showAutoSearchDiolage(65535);
                                    if (null != optsearcenumberDialog) {
                                        optsearcenumberDialog.dismiss();
                                    }
                                }
                            }
                        }, 1000);
                    }
                    break;
                case "180":
                    Logger2.debug(TAG, "showDialog  :  TAG_READ_OPMTIZER_NUMBER_N");
                    // Online count reply: the bytes after the first 9 are read as a short and
                    // shown in the search dialog, which the first reply creates. An error reply
                    // returns without queuing another read, which ends count polling.
                    Response response1 = (Response) intent.getSerializableExtra("RESPONSE");
                    if (isResponseErr(response1)) {
                        Logger2.debug(TAG, " RequestType.READ_REGISTER err");
                        return;
                    }
                    byte[] showbyte = response1.getReceiveMsg();
                    //在线集优数量
                    byte[] optNumber = Arrays.copyOfRange(showbyte, 9, showbyte.length);
                    short optOnlineNumber = ByteUtils.bytesToShort(optNumber);

                    Logger2.debug(TAG, "showDialog  :  optOnlineNumber+Automatic search:" + optOnlineNumber + " piece");
                    showAutoSearchDiolage(optOnlineNumber);
                    // The next count read goes out 3 s after this reply; removeMessages keeps a
                    // single one pending.
                    if (mHandler1 != null) {
                        mHandler1.removeMessages(4);
                        mHandler1.sendEmptyMessageDelayed(4, 3000L);
                    }
                    break;
                case "invert_time":
                    // Reply to readTime. parseInvertTime turns the list into the time window for
                    // the real-time data read.
                    ArrayList<String> invertTimes = intent.getStringArrayListExtra("readExpertResult");
                    //利用逆变器时间读取实时数据
                    parseInvertTime(invertTimes);
                    break;
                case "165":
                    // Final step of the loading chain. An extra that is not a RawPayload leaves
                    // payload null and takes the refresh path.
                    closeProgressDialog();
                    RawPayload payload = null;
                    try {
                        payload = (RawPayload) intent.getSerializableExtra("RESPONSE");
                    } catch (ClassCastException e) {
                        Logger2.warn(TAG, "msg = " + e.getMessage(), e);
                    }
                    if (payload != null && !isResponseErr(payload) && payload.getData() != null) {
                        ArrayList<PvRealTimeData> plcItems = OptimizerRealTimeDataParser.wrapData(context, payload.getData());
                        // Real-time entries are merged with the file items kept in mItems before
                        // they go to the callback.
                        ArrayList<OptimizerFileData.PLCItem> items = PlcItemsParser.mergeAndSortPlcItems(plcItems, mItems, true);
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
                        mCallBack.onPlcItemsLoaded(items);
                    } else {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
                        mCallBack.notifyRefresh();
                    }
                default:
                    break;
            }
        }
    };

    /**
     * Turns the device time fields into epoch seconds and requests real-time data for the 600 s
     * before that moment.
     */
    private void parseInvertTime(ArrayList<String> invertTimes) {
        // Exactly six time fields are required. Otherwise the flow ends with a refresh.
        if (invertTimes == null || invertTimes.size() != 6) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
            mCallBack.notifyRefresh();
            return;
        }
        String time = TimeUtils.formatDateTime(invertTimes);
        Logger2.debug(TAG, "time:" + time);
        // The pattern must fit what TimeUtils.formatDateTime returns; a mismatch throws
        // ParseException, which ends the flow with a refresh. GMT+0 makes the fields read as UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        try {
            Date date = sdf.parse(time);
            // getTime returns milliseconds, so dividing by 1000 gives whole epoch seconds.
            int endTime = (int) (date.getTime() / 1000);
            // The window covers the 10 minutes before the device time; for example, an end of 6000
            // s gives a start of 5400 s.
            int startTime = endTime - 600;
            Logger2.debug(TAG, "starttimeandendtime:" + startTime + ":" + endTime);
            readRealTimeData(startTime, endTime);
        } catch (ParseException e) {
            Logger2.warn(TAG, " msg = " + e.getMessage(), e);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
            mCallBack.notifyRefresh();
        }
    }

    /**
     * Both a null response and a response that did not resolve count as errors. RawPayload replies
     * go through the same check.
     */
    private boolean isResponseErr(Response response) {
        return response == null || !response.isResolveOk();
    }

    public void closeProgressDialog() {
        Logger2.debug(TAG, "close progress dialog!");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Creates the loading dialog once and reuses it; the isShowing check keeps it from being shown
     * twice.
     */
    public void showProgressDialog() {
        Logger2.debug(TAG, "show progress dialog :" + progressDialog + this);
        if (progressDialog == null) {
            progressDialog = DialogUtil.createLoadingDialog(context, false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Requests a file of type 68 limited to the given window. The REQ_TYPE and
     * fileStartCommandFail extras both carry 165, the action the receiver handles for this step.
     */
    private void readRealTimeData(int startTime, int endTime) {

        Intent serviceIntent = new Intent(context, ConnectService.class);
        serviceIntent.putExtra("FILE_TYPE", 68);
        serviceIntent.putExtra("REQ_TYPE", 165);
        serviceIntent.putExtra("fileStartCommandFail", 165);
        serviceIntent.putExtra("CUSTOM_DATA", new ParamCustomData(startTime, endTime));
        serviceIntent.putExtra("TAG", 1105);
        Logger2.info(TAG, "Read optimizer real-time data");
        SolarApplication.getInstance().setStop(false);
        context.startService(serviceIntent);
    }

    /**
     * Requests the device time. The receiver handles the reply under the "invert_time" action,
     * reading the "readExpertResult" list.
     */
    private void readTime() {
        Intent timeIntent = new Intent(context, ConnectService.class);
        timeIntent.putExtra("TAG", 1045);
        timeIntent.putExtra("expert_read_type", "invert_time");
        context.startService(timeIntent);
    }

    // 自动搜索方法
    private void showAutoSearchDiolage(int count) {
        // Shows or updates the search dialog with count. A dialog that is already showing is
        // reused. Otherwise a new one is built with a stop button and a dismiss listener, and that
        // listener keeps the count from this first call.
        TextView tv_send_instructions;
        if (optsearcenumberDialog != null && optsearcenumberDialog.isShowing()) {
            tv_send_instructions = (TextView) optsearcenumberDialog.findViewById(R.id.textView10);
        } else {
            optsearcenumberDialog = OptFileDialog.createMyAutoSearcheropmizizerDialog(context);
            optsearcenumberDialog.show();
            TextView tv_stopassarch = (TextView) optsearcenumberDialog.findViewById(R.id.stopsearcher);
            final TextView tv_send_instructions2 = optsearcenumberDialog.findViewById(R.id.textView10);
            tv_stopassarch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showconfirmcancleloactiondialog();
                }
            });
            optsearcenumberDialog.show();
            optsearcenumberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isComeFromCancel = false;
                    int number = 0;
                    // The found count is read back from the dialog text rather than passed in:
                    // every digit in the text is joined, so a text whose only digits are 12 gives
                    // 12. Parsing is skipped when the dialog was built with a count above 100, and
                    // any parse failure leaves number at 0.
                    if (!tv_send_instructions2.getText().toString().equals("")) {
                        try {
                            if (count < 101) {
                                String str = "";
                                for (int i = 0; i < tv_send_instructions2.getText().length(); i++) {
                                    if ('0' <= tv_send_instructions2.getText().charAt(i) && '9' >= tv_send_instructions2.getText().charAt(i)) {
                                        str += tv_send_instructions2.getText().charAt(i);
                                    }
                                }
                                number = Integer.parseInt(str.trim());
                            }
                        } catch (Exception e) {

                        }
                    }

                    // Zero found, or an unreadable count, ends the flow with an error dialog and a
                    // refresh. Any other number starts loading, and the result dialog shows that
                    // number.
                    if (number == 0) {
                        DialogUtil.showErrorMsgWithButton(context,
                                context.getString(R.string.failedtolocate),
                                context.getString(R.string.make_sure), true,
                                null);
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
                        mCallBack.notifyRefresh();
                    } else {
                        readPLC();
                        showPlcDiaLog(number);
                        Logger2.debug(TAG, "nuber =" + number + "showPlcDiaLog");
                    }
                }
            });
            tv_send_instructions = tv_send_instructions2;
        }
        // A count of zero is drawn in white; any other count is drawn in black.
        if (count == 0) {
            tv_send_instructions.setTextColor(context.getResources().getColor(R.color.color_white));
        } else {
            tv_send_instructions.setTextColor(context.getResources().getColor(R.color.color_black));
        }
        // Counts above 100, such as 65535, leave the text unchanged, so the last real count stays
        // readable for the dismiss listener.
        if (count < 101) {
            tv_send_instructions.setText(String.format(context.getResources().getString(R.string.optimizer_search_num_tip), String.valueOf(count)));
        }
        DeviceConfig.setOfflineFlag(true);

        // 65535 marks the end of the search; dismissing the dialog here runs its dismiss listener.
        if (count == 65535) {
            optsearcenumberDialog.dismiss();
        }
    }


    //查询完成之后的Dialog
    private void showPlcDiaLog(final int number) {
        Logger2.debug(TAG, "showDialog  :  showPlcDiaLog");
        // Built once. Later calls update the number and reshow it.
        if (plcDialog == null) {
            plcDialog = OptFileDialog.createTwoButtonDia(context);
            plcDialog.show();
            TextView tv_textviewone = (TextView) plcDialog.findViewById(R.id.tv_contentOne);
            tv_textviewone.setText(R.string.sousuowancheng);
            final TextView telephone_number = (TextView) plcDialog.findViewById(R.id.number);
            telephone_number.setVisibility(View.VISIBLE);
            telephone_number.setText("" + number);
            //确定按钮
            View tv_contentThree_cancle = plcDialog.findViewById(R.id.tv_contentThree);
            // Both buttons only close the dialog; loading, already started by readPLC, goes on
            // either way.
            tv_contentThree_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plcDialog.dismiss();
                }
            });
            View cancle_confirm_gone = plcDialog.findViewById(R.id.tv_contentTwo);
            cancle_confirm_gone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plcDialog.dismiss();
                }
            });
        } else {
            ((TextView) plcDialog.findViewById(R.id.number)).setText("" + number);
            plcDialog.show();
        }
    }

    /**
     * Goes on to the file read only when RegisterReader reports false. When it reports true, the
     * chain stops here.
     */
    private void readPLC() {
        Logger2.info(TAG, "readPLC");
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearch) {
                Logger2.info(TAG, "isSearch :" + isSearch);
                if (isSearch) {
                    return;
                }
                readOptFile();
            }
        });
    }


    /**
     * First link of the loading chain: the file's items go to mItems and the device time is read
     * next. A null file ends the flow with a refresh.
     */
    private void readOptFile() {
        Logger2.info(TAG, "Send reading meter related information");
        if (file == null) {
            file = new ReadSerialOptimizerFile(context, false);
        }
        file.start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] fileData, int errCode) {
                Logger2.debug(TAG, "READ_PLC_FILE:" + Arrays.toString(fileData));
                if (fileData != null) {
                    OptimizerFileData data = OptimizerFileParser.wrapData(fileData);
                    mItems = data.mItems;
                    readTime();
                } else {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
                    mCallBack.notifyRefresh();
                }
            }
        }, false);
    }

    /**
     * Asks the user to confirm stopping. Confirming only marks the search as cancelled, stops
     * count polling and changes the status text. Progress polling goes on, and the what 2 step
     * closes the dialog once progress reaches 100.
     */
    private void showconfirmcancleloactiondialog() {
        final AlertDialog cancleloactionDialog = OptFileDialog.createTwoButtonDia(context);
        cancleloactionDialog.show();
        TextView tv_textviewone = (TextView) cancleloactionDialog.findViewById(R.id.tv_contentOne);
        tv_textviewone.setText(R.string.quit_location);
        Logger2.debug(TAG, "showDialog  :  showPlcDiaLog");
        //确定按钮
        View tv_contentThree_cancle = cancleloactionDialog.findViewById(R.id.tv_contentThree);
        tv_contentThree_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancleloactionDialog.dismiss();
                mHandler1.removeMessages(4);
                //获取dialog中的控件
                isComeFromCancel = true;
                // Relies on the search dialog existing, which holds because this dialog opens only
                // from that dialog's stop button.
                final TextView tv_send_instructions = optsearcenumberDialog.findViewById(R.id.sendnow);
                tv_send_instructions.setText(R.string.zhengzaiquxiao);
            }
        });
        View tv_contentTwo_confirm = cancleloactionDialog.findViewById(R.id.tv_contentTwo);
        tv_contentTwo_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancleloactionDialog.dismiss();
            }
        });
    }

    /**
     * Registered in start before the first reads so that no reply is missed. The four actions
     * match the four cases the receiver handles.
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("163");
        intentFilter.addAction("180");
        intentFilter.addAction("invert_time");
        intentFilter.addAction("165");
        LocalBroadcastManager.getInstance(context).registerReceiver(mInnerReceiver, intentFilter);
    }

    /**
     * Entry point. The callback is stored before anything else because the receiver's ending paths
     * call it. The progress read is queued on mHandler1, while the count read is sent directly.
     */
    public void start(PlcItemsCallback callback) {
        this.mCallBack = callback;
        registerBroadcast();
        //开始读取定位进度
        enableLocationSuc();
        //在线集优器数量
        readOpmtizerNumber();
    }

    private void enableLocationSuc() {
        //mHandler1 发送读定位进度
        mHandler1.sendEmptyMessage(0);
    }

    /**
     * Reads one register; the reply is handled under action "163".
     */
    private void readLocationProgress() {
        //读取定位进度值
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 163);
        intent.putExtra("ADDR_OFFSET", 37203);
        intent.putExtra("REGISTER_NUM", 1);
        context.startService(intent);
    }

    /**
     * Reads one register; the reply is handled under action "180" and feeds showAutoSearchDiolage.
     */
    private void readOpmtizerNumber() {
        //读取在线集优数量
        Intent numberIntent = new Intent(context, ConnectService.class);
        numberIntent.putExtra("TAG", 2);
        numberIntent.putExtra("value", 180);
        numberIntent.putExtra("ADDR_OFFSET", 37207);
        numberIntent.putExtra("REGISTER_NUM", 1);
        context.startService(numberIntent);
    }




}

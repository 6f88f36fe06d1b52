/*
 * A support-library fragment drives optimizer replacement by exchanging service intents and local
 * broadcasts. Creating its view notifies the host and asks ConnectService to read a PLC state
 * register. When the "185" reply reports state 2, the Next button sends a start command, and the
 * "186" reply opens a progress dialog and starts polling a progress register through "163"
 * replies. The receiver, mHandler1 and the dialog listeners share mValue, the two flags and
 * optsearcenumberDialog, and these decide how replies and dismissals are handled.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The host activity receives numeric progress codes through onButtonPressed when it implements
 * OnFragmentInteractionListener. 10001 follows each request started here, 10002 is sent on each
 * "185" or "186" reply, and 10003 follows a dismissal that read a non-zero number.
 */
public class ReplaceOptimizer0Fragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "ReplaceOptimizer0Fragment";

    /**
     * Starts at -1 so Next does nothing until a "185" reply has been parsed; only the value 2
     * enables it.
     */
    private int plcstate = -1;//刚起来没状态

    private OnFragmentInteractionListener mListener;
    /**
     * Read back from the arguments in onCreate; nothing else in the shown code uses it.
     */
    private ArrayList<OptimizerFileData.PLCItem> allLis;
    private View iconTag;
    private Button btnNext;

    /**
     * Set when Next sends command 3 and cleared when the dialog is dismissed; a successful "186"
     * reply opens the progress dialog only while it is true.
     */
    private boolean isserchwediaologccanshow;

    /**
     * Kept across calls so showAutoSearchDiolage reuses a dialog that is still showing, and the
     * receiver and handler can update or dismiss it; it is never reset to null.
     */
    private AlertDialog optsearcenumberDialog;

    /**
     * True after the user confirms cancelling, so a later "186" failure or finished progress
     * updates the dialog text instead of toasting or closing silently.
     */
    private boolean isComeFromCancel;
    /**
     * The last value sent by startorendseacherOptimizer, which lets the "186" reply tell a start
     * (3) from a cancel (0).
     */
    private int mValue;

    public ReplaceOptimizer0Fragment() {
        // Required empty public constructor
    }


    /**
     * Stores the list as a Serializable under ARG_PARAM1 so it survives fragment re-creation
     * through the arguments bundle.
     */
    public static ReplaceOptimizer0Fragment newInstance(ArrayList<OptimizerFileData.PLCItem> allLis) {
        ReplaceOptimizer0Fragment fragment = new ReplaceOptimizer0Fragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, allLis);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers the receiver here, before any request is sent from onCreateView, so no reply
     * broadcast can arrive unheard; onDetach unregisters it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            allLis = (ArrayList<OptimizerFileData.PLCItem>) getArguments().getSerializable(ARG_PARAM1);

        }
        registerReciever();
    }

    /**
     * Sends a one-register read at offset 0x9186 with value 185; the receiver's "185" branch
     * parses the result into plcstate.
     */
    private void startReadPlcstate() {
        Intent intent = new Intent(getContext(), ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 185);
        intent.putExtra("ADDR_OFFSET", 0x9186);
        intent.putExtra("REGISTER_NUM", 1);
        Logger2.info(TAG, " READ_REPLCE_OPTIZER_PLCSTATE:185 KEY_REQ_TYPE:185");
        getContext().startService(intent);
    }

    /**
     * Each action string matches a number used in the requests here. "err_" is also registered,
     * but the switch has no branch for it, so it is ignored.
     */
    private void registerReciever() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(String.valueOf(185));
        intentFilter.addAction("err_");
        intentFilter.addAction("186");
        intentFilter.addAction("163");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mInnerReceiver, intentFilter);
    }

    /**
     * Sends the start/stop command with value i as a string; 3 begins locating and 0 cancels it.
     * mValue is updated before the send so the "186" reply is judged against this command.
     */
    private void startorendseacherOptimizer(int i) {
        Intent intent = new Intent(getContext(), ConnectService.class);
        intent.putExtra("TAG", 1089);
        mValue = i;
        intent.putExtra("value", mValue + "");
        intent.putExtra("expert_name", 186);
        intent.putExtra("1070", "45039");
        intent.putExtra("1071", "1");
        getContext().startService(intent);
    }

    /**
     * Each time the view is created, the fragment notifies the host with 1, sends the PLC state
     * read, then notifies with 10001 for the pending request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_replace_optimizer0, container, false);
        iconTag = view.findViewById(R.id.icon_tag);
        btnNext = (Button) view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        onButtonPressed(1);
        startReadPlcstate();
        onButtonPressed(10001);
        return view;
    }

    /**
     * Does nothing when no listener is attached, for example before onAttach or after onDetach.
     */
    public void onButtonPressed(int p) {
        if (mListener != null) {
            mListener.onFragmentInteraction(p);
        }
    }

    /**
     * A context that does not implement the interface leaves mListener null, so every notification
     * is dropped silently.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    /**
     * Clears the listener and removes the receiver registered in onCreate, so later broadcasts no
     * longer touch this fragment's views.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mInnerReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The click is ignored unless the last "185" reply reported state 2; with the
                // initial -1 or any other value, nothing is sent.
                if (plcstate != 2) {
                    return;
                }
                onButtonPressed(2);
                startorendseacherOptimizer(3);
                // Set after the command is sent; the reply is delivered asynchronously, so the
                // flag is already true when the "186" branch checks it.
                isserchwediaologccanshow = true;
                onButtonPressed(10001);
                break;
        }
    }


    //显示优化器定位进度框
    private void showAutoSearchDiolage(int baifenbi) {
        // Opens the locating dialog when none is showing and wires its buttons once; on later
        // calls it only refetches the number view. The value 0 paints the number white, other
        // values paint it black, only values up to 100 are written, and 65535 closes the dialog.
        TextView textView2OptNumber = null;
        if (optsearcenumberDialog == null || !optsearcenumberDialog.isShowing()) {
            optsearcenumberDialog = OptFileDialog.createMyAutoSearcheropmizizerDialog(getActivity());
            optsearcenumberDialog.show();
            TextView stopsearcher = (TextView) optsearcenumberDialog.findViewById(R.id.stopsearcher);
            textView2OptNumber = (TextView)  optsearcenumberDialog.findViewById(R.id.textView10);
            optsearcenumberDialog.show();
            stopsearcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showconfirmcancleloactiondialog();
                }
            });
            // The listener keeps this view and the baifenbi from the creating call. If the dialog
            // was opened with 0, 0 < 101 holds, so the displayed number is parsed on dismissal.
            final TextView finalTextView2OptNumber = textView2OptNumber;
            optsearcenumberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isComeFromCancel = false;
                    isserchwediaologccanshow = false;
                    int textbai = 0;
                    // Empty or unparseable text leaves textbai at 0, and the parse exception is
                    // swallowed.
                    if (!finalTextView2OptNumber.getText().toString().equals("")) {
                        try {
                            if (baifenbi < 101) {
                                textbai = Integer.parseInt(finalTextView2OptNumber.getText().toString().trim());
                            }
                        } catch (Exception e) {

                        }

                    }

                    // A zero reading, for example text "0" left from showAutoSearchDiolage(0),
                    // shows the failed-to-locate message and skips notifying the host.
                    if (textbai == 0) {
                        DialogUtil.showErrorMsgWithButton(getActivity(),getString(R.string.failedtolocate),getString(R.string.make_sure),true,null);
                        return;
                    }
                    onButtonPressed(10003);
                    Logger2.debug(TAG, "nuber =" + textbai + "showPlcDiaLog");
                }
            });
        } else {
            textView2OptNumber = (TextView) optsearcenumberDialog.findViewById(R.id.textView10);
        }

        if (baifenbi == 0) {
            textView2OptNumber.setTextColor(getResources().getColor(R.color.color_white));
        } else {
            textView2OptNumber.setTextColor(getResources().getColor(R.color.color_black));
        }

        if (baifenbi < 101) {
            textView2OptNumber.setText(baifenbi + "");
        }
        DeviceConfig.setDebugFlag(true);
        // 65535 is the value the "163" branch passes once progress reaches 100, so this call
        // closes the dialog and fires the dismiss listener above.
        if (baifenbi == 65535) {
            optsearcenumberDialog.dismiss();
        }
    }

    /**
     * Runs on the main thread for each registered action and updates views directly; replies whose
     * actions have no branch are dropped.
     */
    private BroadcastReceiver mInnerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Response response;
            byte[] receive;
            byte[] data;
            switch (intent.getAction()) {
                case "185":
                    onButtonPressed(10002);
                    response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        receive = response.getReceiveMsg();
                        // Bytes before index 9 are skipped and the rest are read as plcstate.
                        // Unlike the "163" branch there is no length check, so a reply shorter
                        // than 9 bytes makes copyOfRange throw.
                        data = Arrays.copyOfRange(receive, 9, receive.length);
                        plcstate = ByteUtils.toInt(data);
                        // State 2 turns the icon green and recolors Next; other states only gray
                        // the icon, so the button color stays as it was.
                        if (plcstate == 2) {//2有了
                            iconTag.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_circle_green));
                            btnNext.setTextColor(getContext().getResources().getColor(R.color.btn_red));
                        } else {
                            iconTag.setBackground(getActivity().getResources().getDrawable(R.drawable.shape_circle_gray));
                        }
                    }
                    break;
                case "186":
                    Logger2.debug(TAG, "----------------");
                    Response respons = (Response) intent.getSerializableExtra("RESPONSE");
                    onButtonPressed(10002);
                    // A missing or unresolved reply means the command failed. During a cancel, the
                    // dialog briefly shows a cancel-failed text and reverts to the locating text
                    // after 5000 ms; otherwise a toast is shown.
                    if (respons == null || !respons.isResolveOk()) {//开启/关闭失败
                        if (isComeFromCancel) {
                            if (optsearcenumberDialog != null) {
                                Logger2.info(TAG, "47140,Cancel failure----------------");
                                TextView textView = (TextView) optsearcenumberDialog.findViewById(R.id.sendnow);
                                textView.setText(R.string.quxiaoshibai);
                                textView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        textView.setText(R.string.opt_locationing);
                                    }
                                }, 5000);

                            }
                        } else {
                            Toast.makeText(context, getString(R.string.shengguanggaojingshibai), Toast.LENGTH_SHORT).show();
                        }
                    } else {//到这里是开启成功的态
                        // A successful start opens the dialog at 0 and issues the first progress
                        // read, whose reply keeps the polling going, together with a read of the
                        // optimizer number register.
                        if (mValue == 3) {
                            if (isserchwediaologccanshow) {
                                showAutoSearchDiolage(0);
                                readLocationProgress();
                                readOpmtizerNumber();//更新下抄表的值
                            }
                        }
                        // After a successful cancel, the dialog shows a success text and is
                        // dismissed 2000 ms later, which fires its dismiss listener.
                        if (mValue == 0 && optsearcenumberDialog != null && optsearcenumberDialog.isShowing()) {
                            TextView textView = (TextView) optsearcenumberDialog.findViewById(R.id.sendnow);
                            textView.setText(R.string.quxiaochenggong);
                            textView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    optsearcenumberDialog.dismiss();

                                }
                            }, 2000);
                        }

                    }
                    break;

                case "163":
                    response = (Response) intent.getSerializableExtra("RESPONSE");
                    // A failed progress read closes the dialog if one was ever created; only when
                    // none exists does it toast, which ends the polling.
                    if (response == null || !response.isResolveOk()) {
                        if (optsearcenumberDialog != null) {
                            optsearcenumberDialog.dismiss();

                        } else {
                            Toast.makeText(context, getString(R.string.locating_cancle), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        receive = response.getReceiveMsg();
                        // Fewer than 10 bytes leaves no payload after index 9; returning here also
                        // skips rescheduling, so polling stops.
                        if (receive.length < 10) {
                            return;
                        }
                        data = Arrays.copyOfRange(receive, 9, receive.length);
                        int baifenbi = ByteUtils.bytesToInt(data);
                        Logger2.debug(TAG, "READ_LOCATION_PROGRESS  value =" + baifenbi);
                        if (optsearcenumberDialog != null) {
                            Logger2.debug(TAG, "[installer]" + baifenbi);
                            ProgressBar progresreadLocation = (ProgressBar) optsearcenumberDialog.findViewById(R.id.progress);
                            // Readings above 100 are not drawn on the bar, though they still pass
                            // the check below.
                            if (baifenbi <= 100) {
                                progresreadLocation.setProgress(baifenbi);
                            }
                            // Replaces any pending poll with one 3000 ms out, so exactly one
                            // progress read is queued while the dialog exists.
                            if (mHandler1 != null) {
                                mHandler1.removeMessages(0);
                                mHandler1.sendEmptyMessageDelayed(0, 3000L);
                            }
                        }
                        // At 100 or more, after 1000 ms, this closes the dialog through
                        // showAutoSearchDiolage(65535), cancels pending polls and number reads,
                        // and queues message 2 a second later as a final close.
                        if (baifenbi >= 100) {
                            mHandler1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showAutoSearchDiolage(65535);
                                    if (mHandler1 != null) {
                                        mHandler1.removeMessages(0);
                                        mHandler1.removeMessages(4);
                                    }
                                    mHandler1.sendEmptyMessageDelayed(2, 1000);

                                    // If a cancel was in progress, the dialog's text changes to
                                    // the cancel-succeeded message rather than closing it again.
                                    if (isComeFromCancel && optsearcenumberDialog != null) {
                                        TextView textView = (TextView) optsearcenumberDialog.findViewById(R.id.sendnow);
                                        textView.setText(R.string.quxiaochenggong);
                                    } else {
                                        if (optsearcenumberDialog != null) {
                                            optsearcenumberDialog.dismiss();
                                        }

                                    }


                                }
                            }, 1000);
                        }
                        break;
                    }
                    break;
            }
        }
    };

    /**
     * Created with the fragment's thread looper, which is the main thread, so the delayed messages
     * run where views may be touched.
     */
    private Handler mHandler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 is the polling tick scheduled from each successful "163" reply.
                case 0:// read_locatin
                    readLocationProgress();
                    break;
                // Closes the dialog and clears the cancel flag; the dismiss listener has already
                // reset it if the dialog was still showing.
                case 2:
                    if (optsearcenumberDialog != null) {//定位完成，关闭定位ui
                        optsearcenumberDialog.dismiss();
                        isComeFromCancel = false;
                    }
                    break;
                // Message 4 is removed when a cancel is confirmed and when locating finishes.
                case 4://read_optimizer_number
                    readOpmtizerNumber();
                    break;
            }
        }
    };
    /**
     * Reads one register at offset 0x9153 with value 163, the action whose branch parses progress
     * and schedules the next read.
     */
    private void readLocationProgress() {
        Intent intent = new Intent(getContext(), ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 163);
        intent.putExtra("ADDR_OFFSET", 0x9153);
        intent.putExtra("REGISTER_NUM", 1);
        getContext().startService(intent);
    }
    /**
     * Reads one register at offset 37207 with value 180.
     */
    private void readOpmtizerNumber() {
        Intent intent = new Intent(getContext(), ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 180);
        intent.putExtra("ADDR_OFFSET", 37207);
        intent.putExtra("REGISTER_NUM", 1);
        getContext().startService(intent);

    }

    //显示取消定位弹框
    private void showconfirmcancleloactiondialog() {
        // Confirming the cancel marks isComeFromCancel, shows a cancelling text and sends command
        // 0; declining only closes this prompt. It is opened only from the locating dialog's stop
        // button, so optsearcenumberDialog is set when confirm runs.
        final AlertDialog dialog = OptFileDialog.createTwoButtonDia(getActivity());
        dialog.show();
        TextView tv_contentOne = (TextView) dialog.findViewById(R.id.tv_contentOne);
        tv_contentOne.setText(R.string.quit_location);
        Logger2.debug(TAG, "showDialog  :  showPlcDiaLog");
        dialog.findViewById(R.id.tv_contentThree).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Drops any queued number read so it does not run while the cancel command is
                // pending.
                mHandler1.removeMessages(4);
                isComeFromCancel = true;
                ((TextView) optsearcenumberDialog.findViewById(R.id.sendnow)).setText(R.string.zhengzaiquxiao);
                startorendseacherOptimizer(0);
            }
        });
        // The other button closes only this prompt; locating and polling continue.
        dialog.findViewById(R.id.tv_contentTwo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * The host implements this to receive the numeric codes sent through onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int s);
    }
}

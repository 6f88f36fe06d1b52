/*
 * Shows and edits a table of daily time slots, each with a start, an end and a price or power
 * value, in one of two modes: "guding" or the other mode, which the read and write paths treat as
 * "fenshi". setMode resets the table and wires the buttons for the mode, then a Handler asks
 * ConnectService to read the slot table. WriteResultReceiver decodes the reply into infoList,
 * refreshes the adapter and chains two further reads that fill the charge and discharge limits.
 * Rows are added or edited through StartAndEndTimeDialog and one shared TimePickerView, which
 * coordinate through the fields position, newInfo, isComefromAddView and ifNowDate. The commit
 * button checks for overlaps and writes the whole table back as one packed buffer.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.PowerSettingAdapter;
import com.huawei.fusionhome.solarmate.activity.view.timepicker.TimePickerView;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.entity.TimeSlot;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * @Decription 其他充电模式
 */

public class OtherPowerModeView extends FrameLayout implements PowerSettingAdapter.OnButtonListener {

    public static final String TAG = "OtherPowerModeView";
    /**
     * Context of the last setMode or initView call; used for every intent, toast and string
     * lookup.
     */
    private Context context;
    /**
     * "guding" or another value; "guding" adds charge/discharge naming and signed values, and
     * readTimeAndPrice and writeTimeAndPrice only test for "fenshi".
     */
    private String mode;

    /**
     * Which limit read is outstanding ("readMaxCharge" or "readMaxDisCharge"); the receiver's
     * "150"/"151" branch uses it to decide where the value goes, so it must be set before those
     * replies arrive.
     */
    private String modeBroad;

    private View view;

    /**
     * Handler message codes; mHanler reacts to READTIMEANDPRICE, WRITETIMEANDPRICE and
     * READMAXDISCHARGE.
     */
    public static final int READFORCEPOWER = 1;
    public static final int READTIMEANDPRICE = 2;
    public static final int WRITETIMEANDPRICE = 3;
    public static final int READMAXDISCHARGE = 4;

    /**
     * Rows shown in the list. The add buttons stop at ten entries, and madeInfoByte pads the
     * written buffer up to ten slots.
     */
    private List<TimeSlot> infoList = new ArrayList<>();
    /* 控件adapter*/
    private PowerSettingAdapter adapter;
    private OnMeasureListView listView;
    private TextView elecPtice;

    private Dialog progressDialog;
    private StartAndEndTimeDialog dia;
    private TextView endtime;

    /**
     * Row index of the last row button tapped (from the view tag); the dialog and picker callbacks
     * use it to edit that entry.
     */
    private int position;
    /**
     * The dialog's widgets, kept by the dialog's show callback so that startLogin and the picker
     * callbacks can read and update them after the dialog is built.
     */
    private EditText price;
    private TextView starttime;
    private TextView selectModes;
    /**
     * Slot being built while the add dialog is open; it joins infoList only when startLogin
     * accepts it.
     */
    private TimeSlot newInfo;

    /**
     * True between tapping add and confirming or closing the dialog; picks whether edits go to
     * newInfo or to infoList.get(position).
     */
    private boolean isComefromAddView = false;
    TimePickerView timePickerView;

    private long currentTime ;

    /**
     * Day start and end in epoch seconds, with and without the time zone adjustment; set in
     * initView and updated when an existing row's time is picked.
     */
    private int startDateValue, endDateValue;
    private int sDateValueNoTimezone, eDateValueNoTimezone;
    /**
     * True while the start-time picker is open and false for the end-time picker, so the shared
     * onTimeSelect knows which field to fill.
     */
    private boolean ifNowDate;

    /**
     * Charge and discharge limits in thousandths, read from the device; a value of 5000 allows
     * entries up to 5.000. They stay 0 until the limit reads answer.
     */
    private int maxCha = 0;
    private int maxDisc = 0;
    /**
     * One reused Toast, so repeated range warnings replace the shown text instead of queueing more
     * toasts.
     */
    private Toast taost;

    /**
     * Text of the price field before the current edit, written by
     * MoneyTextWatcher.beforeTextChanged and compared in onTextChanged.
     */
    private String previous;


    /**
     * Bound to the looper of the thread that creates the view; it turns delayed or chained
     * requests into calls to the read and write methods.
     */
    private Handler mHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READTIMEANDPRICE:
                    readTimeAndPrice();
                    break;

                case WRITETIMEANDPRICE:
                    writeTimeAndPrice();
                    break;

                case READMAXDISCHARGE:
                    readMaxDisCharge();
                    break;
                default:
                    break;
            }
        }
    };

    /* 广播接收器 */
    WriteResultReceiver writeReceiver = new WriteResultReceiver();

    /**
     * Each constructor only inflates the layout; nothing is loaded until setMode is called.
     */
    public OtherPowerModeView(Context context) {
        super(context);
        initView(context);
    }

    public OtherPowerModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OtherPowerModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * Unregisters the shared receiver. registBroadcast runs on every setMode, so the owner must
     * call this (or otherPowerUnRegisterBroadcast) when the view goes away.
     */
    public void unRegis(){
        if (writeReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
        }
    }


    /**
     * Both branches clear the rows, swap in a fresh empty adapter if one existed, set up the
     * mode's widgets and then post READTIMEANDPRICE after one second. The loading dialog is
     * created here but only shown by showDialog, during a write.
     */
    public void setMode(Context context, String mode){
        this.mode = mode;
        if (mode.equals("guding")) {
            infoList.clear();
            if (adapter != null) {
                // A new empty adapter clears the rows left from the previous mode; the init method
                // then nulls adapter so the next refreshView builds a new one.
                listView.setAdapter(new PowerSettingAdapter(context, this));
            }
            initViewGuding(context);
            // Clears the application-wide stop flag before new requests are sent.
            SolarApplication.getInstance().setStop(false);

            progressDialog = DialogUtil.createLoadingDialog(context, true);
            mHanler.sendEmptyMessageDelayed(READTIMEANDPRICE, 1000);
        } else {
            infoList.clear();
            if (adapter != null) {
                listView.setAdapter(new PowerSettingAdapter(context, this));
            }
            initViewFenshi(context);
            SolarApplication.getInstance().setStop(false);

            progressDialog = DialogUtil.createLoadingDialog(context, true);
            mHanler.sendEmptyMessageDelayed(READTIMEANDPRICE, 1000);
        }
    }



    /**
     * Inflates the layout into this FrameLayout and seeds the day-boundary fields from the current
     * time, divided by 1000 to get seconds.
     */
    private void initView(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.otherpower_mode_view, this);
        currentTime = System.currentTimeMillis();
        endDateValue = (int) (SolarUtils.getDayEndMillis(currentTime) / 1000);
        eDateValueNoTimezone = (int) (SolarUtils.getDayEndMillisLocal(currentTime) / 1000);

        startDateValue = (int) (SolarUtils.getDayStartMillis(currentTime) / 1000 );
        sDateValueNoTimezone = (int) (SolarUtils.getDayStartMillisLocal(currentTime) / 1000);
    }

    /**
     * Sets up the "guding" widgets: rebuilds the date format and picker, registers the receiver,
     * hides the price row and wires add and commit.
     */
    private void initViewGuding(Context context) {
        this.context = context;
        setTimeStyle();
        infoList.clear();
        adapter = null;

        registBroadcast();

        listView = view.findViewById(R.id.startandendtimeview);
        LinearLayout linearLayout = view.findViewById(R.id.ll_price_item);
        TextView add = view.findViewById(R.id.tv_add);
        TextView comm = view.findViewById(R.id.tv_comm);
        elecPtice = view.findViewById(R.id.value1);
        TextView chufang = view.findViewById(R.id.other);
        chufang.setText(context.getString(R.string.dev_io_power) + "(kW)");

        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding stops silently at ten rows, which keeps madeInfoByte's padding count 10 -
                // len at zero or above.
                if (infoList.size() == 10) {
                    return;
                }
                newInfo = new TimeSlot();
                isComefromAddView = true;
                showSeleteDialog();
            }
        });
        // This mode has no single price row, so the price item is hidden.
        linearLayout.setVisibility(View.GONE);
        final Context finalCt1 = context;
        comm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes only when compareTime finds no overlap. sendEmptyMessageAtTime takes an
                // absolute uptime, and 1000 ms has already passed, so the write runs as soon as
                // the queue reaches it.
                if (compareTime()) {
                    mHanler.sendEmptyMessageAtTime(WRITETIMEANDPRICE, 1000);
                } else {
                    Toast.makeText(finalCt1, finalCt1.getString(R.string.time_overlapping), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Gives the default time for a new row: the value held in the last row's startTime field,
     * which is the time shown as that row's end. For example, a last row shown as 08:00–10:00
     * returns "10:00"; an empty list returns "00:00".
     */
    private String getLastTime(){
        if (infoList == null || infoList.size() < 1) {
            return "00:00";
        }
        int lastNum = infoList.size()-1;
        // Parses "HH:mm" by position: the first two characters are the hours and everything after
        // the colon is the minutes.
        int hour = Integer.valueOf(infoList.get(lastNum).getStartTime().substring(0,2));
        int min = Integer.valueOf(infoList.get(lastNum).getStartTime().substring(3));
        return intTimeToString(hour * 60 + min);
    }



    /**
     * Formats a minute count as "HH:mm" with zero padding. For example, 125 gives min 5 → "05",
     * leaving 120 minutes, hour 2 → "02", so the result is "02:05"; 0 gives "00:00".
     */
    private String intTimeToString(int minutes) {
        String hourString = "";
        int min = minutes % 60;
        String minString = "";
        if (min < 10) {
            minString = "0" + Integer.toString(min);
        } else if (min <= 0) {
            minString = "00";
        } else {
            minString = Integer.toString(min);
        }

        // Removes the minute remainder so the division below gives whole hours.
        minutes = minutes - min;

        if (minutes > 0) {
            int hour = minutes / 60;
            if (hour < 10) {
                hourString = "0" + Integer.toString(hour);
            } else if (hour <= 0) {
                hourString = "00";
            } else {
                hourString = Integer.toString(hour);
            }
        } else if (minutes == 0) {
            hourString = "00";
        }

        return hourString + ":" + minString;
    }


    /**
     * Minute span used only by compareTime; compareTo orders spans by start minute so
     * Collections.sort can sort them.
     */
    private class TimeRange implements Comparable {
        private Integer startMinutes;
        private Integer endMinutes;

        public int compareTo(Object timeRange) {
            return compareStart((TimeRange) timeRange);
        }

        private Integer getStartMinutes() {
            return startMinutes;
        }

        private void setStartMinutes(Integer startMinutes) {
            this.startMinutes = startMinutes;
        }

        private Integer getEndMinutes() {
            return endMinutes;
        }

        private void setEndMinutes(Integer endMinutes) {
            this.endMinutes = endMinutes;
        }

        public int compareStart(TimeRange timeRange) {
            return getStartMinutes().compareTo(timeRange.getStartMinutes());
        }

    }

    /**
     * Returns true when no two rows overlap. Each row's endTime field (shown as its start) becomes
     * the span start and its startTime field (shown as its end) becomes the span end. After
     * sorting by start, each span must begin at or after the previous span's end. Touching spans
     * pass: 08:00–10:00 then 10:00–12:00 gives 600 <= 600. A row starting at 09:30 fails because
     * 600 > 570.
     */
    private boolean compareTime() {
        if (infoList == null) {
            return false;
        }
        List<TimeRange> timeRanges = new ArrayList<TimeRange>();
        for (int i = 0; i < infoList.size(); i++) {
            TimeRange timeRange = new TimeRange();
            // Converts "HH:mm" to minutes of the day, e.g. "09:30" → 9*60+30 = 570.
            int end = Integer.valueOf(infoList.get(i).getEndTime().substring(0, 2)) * 60 + Integer.valueOf(infoList.get(i).getEndTime().substring(3));
            timeRange.setStartMinutes(end);
            int start = Integer.valueOf(infoList.get(i).getStartTime().substring(0, 2)) * 60 + Integer.valueOf(infoList.get(i).getStartTime().substring(3));
            timeRange.setEndMinutes(start);
            timeRanges.add(timeRange);
        }
        Collections.sort(timeRanges);
        TimeRange prevRange = null;
        for (TimeRange currRange : timeRanges) {
            if (prevRange == null || prevRange.getEndMinutes() <= currRange.startMinutes) {
                prevRange = currRange;
                continue;
            }
            return false;
        }
        return true;
    }



    /**
     * Sets up the second mode: it rebuilds the picker, registers the receiver, labels the extra
     * column as price and makes the price row editable.
     */
    private void initViewFenshi(Context context) {
        this.context = context;
        infoList.clear();
        adapter = null;

        registBroadcast();

        setTimeStyle();

        listView = view.findViewById(R.id.startandendtimeview);

        TextView chufang = view.findViewById(R.id.other);
        chufang.setText(context.getString(R.string.elecprice));
        elecPtice = view.findViewById(R.id.value1);
        final Context ctx = context;
        elecPtice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an edit dialog seeded with the current price text; the range shown is
                // [0.00,1000.00].
                DialogUtil.showExpertEditDialog(ctx,
                        context.getString(R.string.eleccost),
                        context.getString(R.string.rang1) + "[0.00,1000.00]",
                        elecPtice.getText().toString(),
                        100,
                        new DialogUtil.ConfirmListener() {
                            @Override
                            public void onConfirmed(Dialog dialog, String value, String errorMsg) {
                                // A value starting with "." is rejected before parsing.
                                if (value.startsWith(".")){
                                    Toast.makeText(ctx, R.string.tip_input_valid_value, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                float valueff = Float.parseFloat(value);
                                if (valueff < 0 || valueff > 1000){
                                    Toast.makeText(ctx, R.string.tip_input_valid_value, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Stored in thousandths, so 1.5 becomes 1500 and is written as two
                                // registers at 47069 through sendWriteCommand.
                                int encodeValue = (int) (Float.parseFloat(value) * 1000);
                                sendWriteCommand(ctx,encodeValue,47069,2,"");
                                dialog.dismiss();
                            }
                        }
                );
            }
        });

        TextView add = view.findViewById(R.id.tv_add);
        TextView comm = view.findViewById(R.id.tv_comm);

        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same ten-row cap as the other mode's add button.
                if (infoList.size() == 10) {
                    return;
                }
                newInfo = new TimeSlot();
                isComefromAddView = true;
                showSeleteDialog();
            }
        });
        final Context finalCt = context;
        comm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (compareTime()) {
                    mHanler.sendEmptyMessageAtTime(WRITETIMEANDPRICE, 1000);
                } else {
                    Toast.makeText(finalCt, finalCt.getString(R.string.time_overlapping), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Optionally shows the loading dialog, then asks ConnectService (TAG 1045) to read the item
     * named by addr.
     */
    private void readIt(String addr, boolean useDialog) {
        if (useDialog) {
            showDialog();
        }
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1045);
        intent.putExtra("expert_read_type", addr);
        context.startService(intent);
    }


    /**
     * Requests 41 registers at a mode-dependent offset; WriteResultReceiver's "1" branch decodes a
     * reply of this shape into infoList.
     */
    private void readTimeAndPrice(){
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        if (mode.equals("fenshi")) {
            intent.putExtra("ADDR_OFFSET", 47028);
            intent.putExtra("REGISTER_NUM", 41);
        } else {
            intent.putExtra("ADDR_OFFSET", 47200);
            intent.putExtra("REGISTER_NUM", 41);

        }
        context.startService(intent);
    }



    /**
     * Shows the loading dialog, packs infoList with madeInfoByte and sends it with TAG 1084 to the
     * same offset that readTimeAndPrice uses. The 41 sent matches the buffer's 82 bytes taken as
     * two-byte words.
     */
    private void writeTimeAndPrice() {
        showDialog();
        byte[] buffer = madeInfoByte();
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1084);
        if (mode.equals("fenshi")) {
            intent.putExtra("ADDR_OFFSET", 47028);
            intent.putExtra("REGISTER_VALUE", 41);
        } else {
            intent.putExtra("ADDR_OFFSET", 47200);
            intent.putExtra("REGISTER_VALUE", 41);
        }
        intent.putExtra("CUSTOM_DATA", buffer);
        context.startService(intent);
    }


    /**
     * 发送写配置指令
     */
    private void sendWriteCommand(Context context, int Value, int addr, int num, String arg) {
        // Single-value write through ConnectService with TAG 1044; the result comes back as the
        // "write_expert_result" broadcast.
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1044);
        intent.putExtra("expert_addr", addr);
        intent.putExtra("expert_num", num);
        intent.putExtra("expert_value", Value);
        intent.putExtra("expert_name", arg);
        context.startService(intent);
    }


    /**
     * Builds the adapter on the first call and attaches it to listView. Later calls hand it the
     * current list and mode and notify it, so infoList must be final before calling.
     */
    public void refreshView() {
        if (adapter != null) {
            adapter.updateItems(infoList,mode);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new PowerSettingAdapter(context, this);
            adapter.updateItems(infoList,mode);
            listView.setAdapter(adapter);
        }
    }


    @Override
    public void buttonListener(View view) {

        // Rows store their index in the view tag; it is kept in position for the dialog callbacks
        // that follow.
        position = (int) view.getTag();
        switch (view.getId()) {
            case R.id.starttime:
            case R.id.endtime:
            case R.id.other:
                // Editing an existing row: isComefromAddView is false here, so the dialog reads
                // and writes infoList.get(position).
                showSeleteDialog();
                break;
            case R.id.delete:
                // Removes the row at once; nothing reaches the device until the commit button
                // writes the table.
                infoList.remove(position);
                refreshView();
                break;
            default:
                break;
        }
    }


    /**
     * Builds a new StartAndEndTimeDialog for each add or edit. Its callbacks fill the fields, open
     * the shared time picker and, on confirm, validate the times and price before storing them in
     * newInfo or the selected row.
     */
    private void showSeleteDialog() {
        dia = new StartAndEndTimeDialog(context, mode, new StartAndEndTimeDialog.OnLoginLister() {

            @Override
            public void show(TextView starttime, TextView endtime, EditText price, TextView name, TextView other) {
                // Edit mode shows endTime in the start field and startTime in the end field,
                // matching how the picker and compareTime use those two fields.
                if (!isComefromAddView) {
                    starttime.setText(infoList.get(position).getEndTime());
                    endtime.setText(infoList.get(position).getStartTime());
                    if (mode.equals("guding")){
                        // Commas are turned into dots before Float.valueOf, then the value is
                        // formatted to three decimals and the dots are restored.
                        if(infoList.get(position).getPrice().contains(",")){
                            price.setText(SolarUtils.replaceCommaWithDot(String.format("%.3f", Float.valueOf(SolarUtils.replaceCommaWithDot(infoList.get(position).getPrice())))));
                        }else {
                            price.setText(SolarUtils.replaceCommaWithDot(String.format("%.3f", Float.valueOf(infoList.get(position).getPrice()))));
                        }
                    }else {
                        if(infoList.get(position).getPrice().contains(",")){
                            price.setText(SolarUtils.replaceCommaWithDot(infoList.get(position).getPrice()));
                        }else {
                            price.setText((infoList.get(position).getPrice()));
                        }
                    }

                    other.setText(infoList.get(position).getName());
                    if (mode.equals("guding")) {
                        // The watcher's second argument is how many characters are allowed before
                        // a decimal point: 1 in "guding" mode and 4 otherwise. Here it is attached
                        // after the text is set, so loading the stored value is not checked.
                        price.addTextChangedListener(new MoneyTextWatcher(price, 1));
                    } else {
                        price.addTextChangedListener(new MoneyTextWatcher(price, 4));
                    }
                } else {
                    // A new row starts and ends at the previous row's end time, so the user only
                    // has to move the end time forward.
                    String time = getLastTime();
                    starttime.setText(time);
                    endtime.setText(time);
                    newInfo.setEndTime(time);
                    newInfo.setStartTime(time);

                    if (mode.equals("guding")) {
                        price.addTextChangedListener(new MoneyTextWatcher(price, 1));
                        price.setText("0.000");
                    } else {
                        price.addTextChangedListener(new MoneyTextWatcher(price, 4));
                        price.setText("0.000");
                    }
                }
                if (mode.equals("guding")) {
                    name.setText(context.getString(R.string.dev_io_power));
                }


                // Keeps the dialog's widgets so that startLogin, the date callbacks and
                // MoneyTextWatcher can reach them after this callback returns.
                OtherPowerModeView.this.starttime = starttime;
                OtherPowerModeView.this.price = price;
                OtherPowerModeView.this.endtime = endtime;
                selectModes = other;
            }

            @Override
            public void startTime(TextView startTime) {
                // Marks the start picker, so onTimeSelect writes the endTime field and the start
                // text view.
                ifNowDate = true;
                if (!isComefromAddView) {
                    if (infoList.size() > 0){
                        // Shows the picker at the row's endTime, which is the time shown as its
                        // start; nothing opens when the list is empty.
                        showTimePickerview(infoList.get(position).getEndTime());
                    }
                } else {
                    showTimePickerview(starttime.getText().toString());
                }
            }

            @Override
            public void edTime(TextView endTimes) {
                // Marks the end picker, so onTimeSelect writes the startTime field and the end
                // text view.
                ifNowDate = false;
                if (!isComefromAddView) {
                    showTimePickerview(infoList.get(position).getStartTime());
                } else {
                    showTimePickerview(endtime.getText().toString());
                }
            }

            @Override
            public void startLogin() {
                // Confirm handler. Both times are turned into minutes, and the end must be
                // strictly later than the start, so a slot cannot cross midnight or have zero
                // length. For example, 08:00–10:00 gives 480 and 600 and is accepted.
                final String startTime = starttime.getText().toString();
                String[] start = startTime.split(":");
                final int startLong = Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1]);

                final String endTime = endtime.getText().toString();
                String[] end = endTime.split(":");
                final int endLong = Integer.parseInt(end[0]) * 60 + Integer.parseInt(end[1]);

                if (endLong <= startLong) {
                    Toast.makeText(context, R.string.time_compare, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        if (mode.equals("guding")) {
                            // In "guding" mode an empty value or one above the limit for the
                            // chosen kind ends the confirm without saving and leaves the dialog
                            // open.
                            if (price.getText() == null || price.getText().toString().length() < 1) {
                                Toast.makeText(context, R.string.value_not_in, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            float priceff = Float.parseFloat(price.getText().toString());
                            // The name text decides which limit applies: the fangdian string uses
                            // maxDisc, anything else uses maxCha.
                            if (context.getString(R.string.fangdian).equals(selectModes.getText().toString())) {
                                if (priceff > maxDisc / 1000f) {
                                    String maxRang = getResources().getString(R.string.range) + "[0.000," + SolarUtils.replaceCommaWithDot(String.format("%.3f", (float) maxDisc / 1000f)) + "]";
                                    if (taost == null) {
                                        taost = Toast.makeText(context, maxRang, Toast.LENGTH_SHORT);
                                    } else {
                                        taost.setText(maxRang);
                                    }
                                    taost.show();
                                    return;
                                }
                            } else {
                                if (priceff > maxCha / 1000f) {
                                    String maxRang = getResources().getString(R.string.range) + "[0.000," + SolarUtils.replaceCommaWithDot(String.format("%.3f", (float) maxCha / 1000f)) + "]";
                                    if (taost == null) {
                                        taost = Toast.makeText(context, maxRang, Toast.LENGTH_SHORT);
                                    } else {
                                        taost.setText(maxRang);
                                    }
                                    taost.show();
                                    return;
                                }
                            }
                        }
                    }catch (Exception e){
                        Logger2.error(TAG,"startLogin Expection",e);
                    }
                   String priceStr = "";
                    if (isComefromAddView) {

                        priceStr = SolarUtils.replaceCommaWithDot(price.getText().toString());
                        if (mode.equals("guding")) {
                            // Round-trips the text through Float so that a value such as "1."
                            // becomes "1.0" before it is formatted.
                            priceStr = Float.parseFloat(priceStr) + "";
                        }
                        if ("".equals(priceStr)) {
                            priceStr = "0.000";
                        }
                        // Stores the price with three decimals, so "1.5" becomes "1.500". Only
                        // here is newInfo added to the list and the add flag cleared.
                        priceStr = String.format("%.3f",Double.valueOf(priceStr));
                        newInfo.setPrice(priceStr);

                        newInfo.setName(selectModes.getText().toString());
                        infoList.add(newInfo);
                        isComefromAddView = false;
                    } else {
                        priceStr = SolarUtils.replaceCommaWithDot(price.getText().toString());
                        if (mode.equals("guding")) {
                            priceStr = Float.parseFloat(priceStr) + "";
                        }
                        if ("".equals(priceStr)) {
                            priceStr = "0.000";
                        }
                        priceStr = SolarUtils.replaceCommaWithDot(String.format("%.3f",Double.valueOf(priceStr)));
                        infoList.get(position).setPrice(priceStr);

                        infoList.get(position).setName(selectModes.getText().toString());
                        // The second setName keeps the name with commas turned into dots.
                        infoList.get(position).setName(SolarUtils.replaceCommaWithDot(selectModes.getText().toString()));
                    }
                    refreshView();
                    dia.dismiss();

                }

            }

            @Override
            public void closeLogin() {
                // Cancel clears the add flag, so newInfo is dropped and the next dialog opened
                // from a row button edits that row.
                isComefromAddView = false;
                dia.dismiss();
            }
        });
        dia.showIt();

    }


    /**
     * Opens the shared picker at the given "HH:mm" on 1 January 2000; it returns without showing
     * anything when the text is empty or does not split into exactly two parts.
     */
    private void showTimePickerview(String currentDate) {
        if (TextUtils.isEmpty(currentDate)){
            return;
        }
        Calendar now  = Calendar.getInstance();
        String[] current =currentDate.split(":");
        if (current.length != 2){
            return;
        }
        now.set(2000, 0, 1, Integer.parseInt(current[0]), Integer.parseInt(current[1]));
        timePickerView.setDate(now);
        timePickerView.show();
    }


    /**
     * Recreated on each setTimeStyle call. Only the hour and minute columns are shown, and both
     * scroll cyclically.
     */
    private void initTimePicker( ) {
        //当前系统时间
        Calendar now = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        //设置时间控件起始范围
        startDate.set(2000, 0, 1, 0, 0);
        //设置时间控件终至范围
        Calendar endDate = Calendar.getInstance();
        endDate.set(2068, 11, 31, 0, 0);
        //时间选择器
        timePickerView = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Logger2.info(TAG, "onTimeSelect ifNowDate:" + ifNowDate+",isComefromAddView:"+isComefromAddView);
                if (ifNowDate) {
                    // Both date patterns end in "/HH/mm", so the last two pieces after splitting
                    // on "/" are the hour and the minute; for example "01-Jan-2000/08/30" gives
                    // "08" and "30".
                    String timeStrs[] = simpleDateFormat.format(date.getTime()).split("/");
                    String phour = timeStrs[timeStrs.length - 1];
                    String hour = timeStrs[timeStrs.length - 2];
                    if (isComefromAddView) {
                        // A new row only updates newInfo and the field; the list changes when
                        // startLogin accepts it.
                        newInfo.setEndTime(hour + ":" + phour);
                        starttime.setText(hour + ":" + phour);
                    } else {
                        // An existing row is changed in infoList right away and the list is
                        // redrawn, even if the dialog is later closed.
                        infoList.get(position).setEndTime(hour + ":" + phour);
                        starttime.setText(hour + ":" + phour);
                        refreshView();
                        startDateValue = SolarUtils.getDayStartEpoch(date.getTime());
                        sDateValueNoTimezone = (int) (SolarUtils.getDayStartMillisLocal(date.getTime()) / 1000);
                    }


                } else {
                    String timeStrs[] = simpleDateFormat.format(date.getTime()).split("/");
                    String phour = timeStrs[timeStrs.length - 1];
                    String hour = timeStrs[timeStrs.length - 2];

                    if (isComefromAddView) {
                        newInfo.setStartTime(hour + ":" + phour);
                        endtime.setText(hour + ":" + phour);
                    } else {
                        infoList.get(position).setStartTime(hour + ":" + phour);
                        endtime.setText(hour + ":" + phour);
                        refreshView();
                        endDateValue = SolarUtils.getDayEndEpoch(date.getTime());
                        eDateValueNoTimezone = (int) (SolarUtils.getDayEndMillisLocal(date.getTime()) / 1000);

                    }
                }
            }
        })
                //年月日时分秒 的显示与否
                .setType(new boolean[]{false, false, false, true, true, false})
                .isCenterLabel(false)
                .setLabel("", "", "", "", "", "")
                .setDividerColor(Color.DKGRAY)
                .setContentSize(21)
                .setDate(now)
                .isDialog(true)
                .isCyclic(true)//循环滚动
                .setRangDate(startDate, endDate)
                .setBackgroundId(0xFFFFFF)
                .setDecorView(null)
                .build();
    }

    SimpleDateFormat simpleDateFormat;


    /**
     * Picks the date pattern by language ("zh" and "ja" share one, others use the day-first form)
     * and then rebuilds the picker, which depends on this format.
     */
    public void setTimeStyle() {
        String language = SolarUtils.getLanguage();
        switch (language) {
            case "en":
                simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy/HH/mm");

                break;
            case "zh":
                simpleDateFormat = new SimpleDateFormat("yyyy-MMM/dd/HH/mm");
                break;
            case "ja":
                simpleDateFormat = new SimpleDateFormat("yyyy-MMM/dd/HH/mm");
                break;
            default:
                simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy/HH/mm");
                break;

        }
        initTimePicker();
    }

    /**
     * Listens for the write result, the slot-table reply "1", the limit replies "150"/"151", the
     * write reply "3" and "readForcePower", all on the local broadcast bus.
     */
    private void registBroadcast() {
        IntentFilter filter = new IntentFilter("write_expert_result");
        filter.addAction("readForcePower");
        filter.addAction("1");
        filter.addAction("150");
        filter.addAction("151");
        filter.addAction("3");
        LocalBroadcastManager.getInstance(context).registerReceiver(writeReceiver, filter);
    }


    /**
     * Both helpers do nothing while progressDialog is null, so calls before setMode are harmless.
     */
    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Handles every registered action on the main thread and updates the view's fields directly.
     */
    private class WriteResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            Log.i(TAG, " action :" + action);
            switch (action) {
                // Slot-table reply. A reply shorter than 80 bytes only redraws the current list.
                // Otherwise bytes 9–10 give the slot count, and slots follow from byte 11 in
                // 8-byte groups: 2 bytes start, 2 bytes end, 4 bytes value.
                case  "1":{
                    closeDialog();
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        byte[] receiveMsg = response.getReceiveMsg();
                        if (receiveMsg.length < 80) {
                            refreshView();
                            return;
                        }

                        Log.i(TAG, " receiveMsg :" + Arrays.toString(receiveMsg));

                        byte[] value = Arrays.copyOfRange(receiveMsg, 11, receiveMsg.length);
                        int maxCount;

                        byte[] itenByte = Arrays.copyOfRange(receiveMsg, 9,11);
                        // The two count bytes are padded to four so that ByteUtils.bytesToInt can
                        // read them as an int.
                        byte[] itemByte = {0,0,itenByte[0],itenByte[1]};
                        maxCount = ByteUtils.bytesToInt(itemByte);
                        Log.i(TAG," itemnumber :"+Arrays.toString(itemByte));

                        Log.i(TAG, " value :" + Arrays.toString(value));
                        infoList.clear();
                        for (int i = 0; i < maxCount; i++) {
                            byte[] valueinfoByte = Arrays.copyOfRange(value, i * 8, (i + 1) * 8);

                            byte[] starBytes = Arrays.copyOfRange(valueinfoByte, 0, 2);
                            byte[] endBytes = Arrays.copyOfRange(valueinfoByte, 2, 4);
                            byte[] priceBytes = Arrays.copyOfRange(valueinfoByte, 4, 8);

                            Log.i(TAG, " valueinfo :" + ByteUtils.toHexString(valueinfoByte));

                            Log.i(TAG, " start :" + ByteUtils.toHexString(starBytes));
                            Log.i(TAG, " end :" + ByteUtils.toHexString(endBytes));
                            Log.i(TAG, " price :" + ByteUtils.toHexString(priceBytes));

                            TimeSlot timeSlot = new TimeSlot();
                            byte[] start1Bytes = {0, 0, starBytes[0], starBytes[1]};
                            endBytes = new byte[]{0, 0, endBytes[0], endBytes[1]};

                            // The first field of each slot goes into endTime and the second into
                            // startTime, the same layout that madeInfoByte writes.
                            timeSlot.setEndTime(intTimeToString(ByteUtils.bytesToInt(start1Bytes)));
                            timeSlot.setStartTime(intTimeToString(ByteUtils.bytesToInt(endBytes)));
                            int pricefloat =  ByteUtils.fourBytesToInt(priceBytes);
                            Logger2.debug(TAG, "price :" + pricefloat);

                            // In "guding" mode the sign carries the kind: a negative value is
                            // named fangdian and stored as its absolute value, otherwise
                            // chongdian. For example, -1500 becomes "1.500" named fangdian.
                            if (mode.equals("guding")) {
                                if (pricefloat < 0) {
                                    pricefloat = -1 * pricefloat;
                                    timeSlot.setName(ctx.getString(R.string.fangdian));
                                } else {
                                    timeSlot.setName(ctx.getString(R.string.chongdian));
                                }
                            }


                            String price = SolarUtils.replaceCommaWithDot(String.format("%.3f",Double.valueOf(pricefloat/1000D)));
                            timeSlot.setPrice(price);

                            infoList.add(timeSlot);
                            refreshView();
                        }
                        // After the table is loaded, the charge limit read starts; its reply then
                        // triggers the discharge limit read.
                        readMaxCharge();
                    }

                    break;
                }
                // Result of a single-value write such as the price; success is shown only when the
                // extra is true.
                case "write_expert_result":
                    if (intent.getBooleanExtra("write_expert_result_key", false)) {
                        showToast(ctx.getString(R.string.setting_success));
                    }
                    break;

                // Result of the table write: it closes the loading dialog and reports success or
                // failure.
                case "3":
                    closeDialog();

                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        byte[] receiveMsg = response.getReceiveMsg();
                        if (response.isResolveOk()){
                            showToast(ctx.getString(R.string.setting_success));
                        }else {
                            showToast(ctx.getString(R.string.setting_failed));
                        }

                        Logger2.debug(TAG," receiveMsgs :"+Arrays.toString(receiveMsg));



                    } else {
                        showToast(ctx.getString(R.string.setting_failed));
                        return;
                    }
                    break;
                case "readForcePower":
                    break;
                // Both limit replies share this branch; modeBroad tells which read is answered.
                // Data after byte 9 is read as a 2- or 4-byte integer, and any other length leaves
                // 0.
                case "150":
                case "151":

                    Response response1 = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response1 != null && response1.isResolveOk()) {
                        byte[] receiveMsg = response1.getReceiveMsg();

                        Logger2.debug(TAG, "modeBroad:" + modeBroad);
                        if (modeBroad.equals("readMaxCharge")){
                            byte[] data = Arrays.copyOfRange(receiveMsg, 9, receiveMsg.length);
                            int readValue = 0;
                            if (data.length == 2) {
                                readValue = ByteUtils.bytesToInt(data);
                            } else if (data.length == 4) {
                                readValue = ByteUtils.fourBytesToInt(data);
                            }
                            maxCha = readValue;
                            // The discharge read is sent only after the charge value arrives,
                            // because modeBroad can track just one outstanding read.
                            mHanler.sendEmptyMessage(READMAXDISCHARGE);
                            Logger2.debug(TAG, "maxCha :" + maxCha + ":" + ByteUtils.toHexString(data));
                        } else if (modeBroad.equals("readMaxDisCharge")){
                            byte[] data = Arrays.copyOfRange(receiveMsg, 9, receiveMsg.length);
                            int readValue = 0;
                            if (data.length == 2) {
                                readValue = ByteUtils.bytesToInt(data);
                            } else if (data.length == 4) {
                                readValue = ByteUtils.fourBytesToInt(data);
                            }
                            maxDisc = readValue;
                            Logger2.debug(TAG, "maxDisc :" + maxDisc + ":" + ByteUtils.toHexString(data));
                        }
                    } else {
                        Logger2.debug(TAG," RequestType.READ_REGISTER err");
                        return;

                    }
                    break;

                default:
                    break;
            }
        }

        private void showToast(String text){
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化发送指令数据
     */
    private byte[] madeInfoByte() {
        int len = infoList.size();
        byte[] finalData = new byte[8 * (10 - len)];
        // Zero start, end and value used for each padding slot.
        byte[] startToint = ByteUtils.shortToBytes((short) 0);
        byte[] endToint = ByteUtils.shortToBytes((short) 0);
        byte[] priceToint = ByteUtils.intToBytes(0);



        for (int i = 0; i < 10 - len; i++) {

            byte[] buffer = new byte[startToint.length + endToint.length + priceToint.length];
            System.arraycopy(startToint, 0, buffer, 0, startToint.length);
            System.arraycopy(endToint, 0, buffer, startToint.length, endToint.length);
            System.arraycopy(priceToint, 0, buffer,
                    startToint.length + endToint.length, priceToint.length);
            System.arraycopy(buffer, 0, finalData, buffer.length * i, buffer.length );

        }


        byte[] target = new byte[8 * len];
        byte[] info1;
        int i = 0;
        for (TimeSlot info : infoList) {
            String endTime = info.getEndTime();
            String startTime = info.getStartTime();
            String price = info.getPrice();
            price = SolarUtils.replaceCommaWithDot(price);

            String[] end;
            end = endTime.split(":");
            String[] start;
            start = startTime.split(":");
            int endLong = Integer.parseInt(end[0]) * 60 + Integer.parseInt(end[1]);
            int startLong = Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1]);


            // Values are sent in thousandths, e.g. "1.500" → 1500; in "guding" mode a fangdian row
            // is negated to -1500, which the receiver's "1" branch decodes back.
            int pricefloat = (int) (Float.parseFloat(price) * 1000);


            if (mode.equals("guding")) {
                if (info.getName().equals(context.getString(R.string.fangdian))) {
                    pricefloat = -1 * pricefloat;
                }
            }


            // the slot's first field is the one held as its end time
            byte[] startBytes = ByteUtils.shortToBytes((short) endLong);
            byte[] endBytes = ByteUtils.shortToBytes((short) startLong);
            byte[] priceBytes = ByteUtils.intToBytes(pricefloat);

            Logger2.debug(TAG, "priceorrate :" + pricefloat);



            byte[] dataInfo = new byte[startBytes.length + endBytes.length + priceBytes.length];
            System.arraycopy(startBytes, 0, dataInfo, 0, startBytes.length);
            System.arraycopy(endBytes, 0, dataInfo, startBytes.length, endBytes.length);
            System.arraycopy(priceBytes, 0, dataInfo, startBytes.length + endBytes.length, priceBytes.length);
            System.arraycopy(dataInfo, 0, target, dataInfo.length * i, dataInfo.length);
            i++;
        }


        // The row count is written as a two-byte prefix ahead of the slot data.
        byte[] infoLenByte = ByteUtils.shortToBytes((short) len);



        info1 = new byte[infoLenByte.length + target.length + finalData.length ];
        System.arraycopy(infoLenByte, 0, info1, 0, infoLenByte.length);
        System.arraycopy(target, 0, info1, infoLenByte.length, target.length);
        System.arraycopy(finalData, 0, info1,  infoLenByte.length + target.length, finalData.length);

        Log.i("newwritelist", Arrays.toString(info1));
        Logger2.debug(TAG, "target  length :" + len);

        Logger2.debug(TAG, "target :" + ByteUtils.toHexString(info1));


        return info1;
    }



    /**
     * 请求设备电池每日可充电功率
     */
    private void readMaxCharge() {
        // Sets modeBroad before sending so that the "150"/"151" reply is stored in maxCha.
        modeBroad = "readMaxCharge";
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value",150);
        intent.putExtra("ADDR_OFFSET", 47075);
        intent.putExtra("REGISTER_NUM", 2);
        context.startService(intent);
    }



    /**
     * 请求设备电池每日可放电功率
     */
    private void readMaxDisCharge() {
        // Sets modeBroad before sending so that the reply is stored in maxDisc; it is started from
        // the handler once maxCha is known.
        modeBroad = "readMaxDisCharge";
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value",151);
        intent.putExtra("ADDR_OFFSET", 47077);
        intent.putExtra("REGISTER_NUM", 2);
        context.startService(intent);
    }


    /**
     * Same as unRegis: drops the shared receiver from the local broadcast manager.
     */
    public void otherPowerUnRegisterBroadcast() {
        if (writeReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
        }
    }



    /**
     * Limits the price field as the user types: at most three decimals, one decimal point, a
     * leading "." turned into "0.", and at most length characters before a decimal point. In
     * "guding" mode it also warns when the value exceeds the current charge or discharge limit.
     */
    public class MoneyTextWatcher implements TextWatcher {
        private EditText editText;
        /**
         * Maximum character count while the text has no decimal point (1 or 4, from the caller).
         */
        int length = 0;

        private MoneyTextWatcher(EditText et, int startint) {
            super();
            this.editText = et;
            this.length = startint;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Saves the old text in the outer field previous so that onTextChanged can spot a
            // second "." or a lone "0".
            previous = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().contains(".")) {

                // 判断小数点后只能输入三位
                if (s.toString().trim().substring(0, 1).equals(".")) {
                    // Typing "." first becomes "0." with the cursor after it. setText calls this
                    // watcher again with the new text.
                    editText.setText("0.");
                    editText.setSelection(2);
                } else if (!previous.isEmpty() && previous.contains(".") && s.length() > previous.length()
                        && s.charAt(s.length() - 1) == '.' && !TextUtils.equals(previous, ".")) {
                    //解决中文输入法以后，输入完成多输入'.' , 如果已经有一个'.'
                    editText.setText(s.toString().substring(0, s.length() - 1));
                    editText.setSelection(s.length() - 1);
                } else if (s.length() - 1 - s.toString().indexOf(".") > 3) {
                    s = s.toString().subSequence(0,
                            s.toString().indexOf(".") + 4);
                    editText.setText(s);
                    editText.setSelection(s.length());
                } else {

                    if (mode.equals("guding")) {

                        if (TextUtils.isEmpty(s.toString())) {
                            return;
                        }
                        // Skips the limit check until the dialog's show callback has stored
                        // selectModes.
                        if (selectModes == null)
                            return;
                        Float priceff = Float.valueOf(s.toString());
                        if (context.getString(R.string.fangdian).equals(selectModes.getText().toString())) {
                            if (priceff > (float) maxDisc / 1000f) {
                                String maxRang = getResources().getString(R.string.range) + "[0.000," + SolarUtils.replaceCommaWithDot(String.format("%.3f", (float) maxDisc / 1000f)) + "]";
                                if (taost == null) {
                                    taost = Toast.makeText(context, maxRang, Toast.LENGTH_SHORT);
                                } else {
                                    taost.setText(maxRang);
                                }
                                taost.show();
                            }
                        } else {
                            if (priceff > (float) maxCha / 1000f) {
                                String maxRang = getResources().getString(R.string.range) + "[0.000," + SolarUtils.replaceCommaWithDot(String.format("%.3f", (float) maxCha / 1000f)) + "]";
                                if (taost == null) {
                                    taost = Toast.makeText(context, maxRang, Toast.LENGTH_SHORT);
                                } else {
                                    taost.setText(maxRang);
                                }
                                taost.show();
                            }
                        }
                    }
                }
            } else if (s.toString().trim().equals("0") && !previous.contains(".")) {
                editText.setText("0.");
                editText.setSelection(2);
            } else if (s.length() > length) {
                // Too many digits with no point: the text is cut to length characters (e.g. "12" →
                // "1" in "guding" mode) and, in that mode, the allowed range is shown.
                s = s.toString().subSequence(0, length);
                if (mode.equals("guding") && context.getString(R.string.fangdian).equals(selectModes.getText().toString())) {
                    String maxRang = getResources().getString(R.string.range) + "[0.000," + SolarUtils.replaceCommaWithDot(String.format("%.3f", (float) maxDisc / 1000f)) + "]";
                    Toast.makeText(context, maxRang, Toast.LENGTH_SHORT).show();
                } else if (mode.equals("guding") && context.getString(R.string.chongdian).equals(selectModes.getText().toString())) {
                    String maxRang = getResources().getString(R.string.range) + "[0.000," + SolarUtils.replaceCommaWithDot(String.format("%.3f", (float) maxCha / 1000f)) + "]";
                    Toast.makeText(context, maxRang, Toast.LENGTH_SHORT).show();
                }
                editText.setText(s);
                editText.setSelection(s.length());
            } else {

                // Normal input: in "guding" mode the typed value is compared with the limit for
                // the selected kind and a warning is shown when it is higher, but the text is
                // kept.
                if (mode.equals("guding")) {
                    if (TextUtils.isEmpty(s.toString())) {
                        return;
                    }
                    if (selectModes == null)
                        return;
                    Float priceff = Float.valueOf(s.toString());

                    if (context.getString(R.string.fangdian).equals(selectModes.getText().toString())) {
                        if (priceff > (float) maxDisc / 1000f) {
                            String maxRang = getResources().getString(R.string.range) + "[0.000," + SolarUtils.replaceCommaWithDot(String.format("%.3f", (float) maxDisc / 1000f)) + "]";
                            if (taost == null) {
                                taost = Toast.makeText(context, maxRang, Toast.LENGTH_SHORT);
                            } else {
                                taost.setText(maxRang);
                            }
                            taost.show();
                        }
                    } else {
                        if (priceff > (float) maxCha / 1000f) {
                            String maxRang = getResources().getString(R.string.range) + "[0.000," + SolarUtils.replaceCommaWithDot(String.format("%.3f", (float) maxCha / 1000f)) + "]";
                            if (taost == null) {
                                taost = Toast.makeText(context, maxRang, Toast.LENGTH_SHORT);
                            } else {
                                taost.setText(maxRang);
                            }
                            taost.show();
                        }
                    }
                }


            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


}

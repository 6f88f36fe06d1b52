/*
 * Shows one configurable device parameter as a row inside a FrameLayout and lets the user change
 * it. The constructor picks a display type from the parameter's data type, property id and access,
 * and init inflates the matching layout. A click opens the editor for that type: a text dialog, an
 * option popup, a switch confirmation, a date or time picker, or another screen. The chosen value
 * is stored into the parameter and passed to settingValue, whose callback shows a toast and, on
 * success, posts message 1 to the caller's handler. Static calendars and status fields are shared
 * by all rows, so begin and end pickers check against each other and one row's mode value feeds
 * another row's mark.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.property.ParameterItem;
import com.huawei.diagnose.signal.SignalMapListener;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.config.ChooseRuleActivity;
import com.huawei.fusionhome.solarmate.activity.view.CustomPopupWindow;
import com.huawei.fusionhome.solarmate.activity.view.ReLoginDialog;
import com.huawei.fusionhome.solarmate.activity.view.timepicker.TimePickerView;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ErrorToast;
import com.huawei.fusionhome.solarmate.utils.ModbusHelper;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Each instance wraps one ParameterItem. Its type is fixed at construction, so later value changes
 * update text but never move the row to another layout.
 */
public class ExpertConfigItem extends FrameLayout implements View.OnClickListener {
  private static final String TAG = "ExpertConfigItem";
  
  /**
   * These are property ids compared with mSignal.getPropertyId(). The month and time ids make
   * setType choose the picker row types. SIG_ID_SUMMER_TIME and SIG_ID_TIME_ZONE only change the
   * refresh delay after a successful setting.
   */
  private static final int SIG_ID_SUMMER_TIME = 42900;
  
  private static final int SIG_ID_BEGIN_MONTH = 42902;
  
  private static final int SIG_ID_END_MONTH = 42907;
  
  private static final int SIG_ID_BEGIN_TIME = 42904;
  
  private static final int SIG_ID_END_TIME = 42909;
  
  private static final int SIG_ID_TIME_ZONE = 43006;
  
  /**
   * These display types are stored in type. setType chooses one, and init, setUiValue and onClick
   * each switch on it. The begin and end values 5 to 8 are also passed as the checkType for
   * InputCheck.checkTime.
   */
  public static final int SIG_TYPE_TEXT = 1;
  
  public static final int SIG_TYPE_SB = 2;
  
  public static final int SIG_TYPE_LIST = 3;
  
  public static final int SIG_TYPE_TIME = 4;
  
  public static final int SIG_TYPE_BEGIN_MONTH = 5;
  
  public static final int SIG_TYPE_BEGIN_TIME = 6;
  
  public static final int SIG_TYPE_END_MONTH = 7;
  
  public static final int SIG_TYPE_END_TIME = 8;
  
  public static final int SIG_TYPE_LIST_GRID = 9;
  
  public static final int SIG_TYPE_START_ACTIVITY = 10;
  
  /**
   * The first two data bytes of property 35304 become status. Together with MODESTATUS, status
   * decides the mark stored under CUSTOMIZE_ID_TEMP_MARK_ID in the activity's customizeValueList.
   */
  private static final int CUSTOMIZE_ID_ADJUSTMENT__ID = 35304;
  
  private static final int CUSTOMIZE_ID_TEMP_MARK_ID = 67003;
  /**
   * A SIG_ID_GRID row opens a rule-choosing screen, and after a successful setting it waits the
   * longest, 8000 ms, before refreshing. SIG_ID_SAFE_MODE equals the 47156 id that setUiValue
   * checks before opening the unlock dialog.
   */
  private final int SIG_ID_GRID = 42000;
  
  private final int SIG_ID_SAFE_MODE = 47156;
  
  private final int SIG_ID_ADJUSTMENT_QU = 3;
  
  private final int SIG_ID_ADJUSTMENT_COS = 4;
  
  private final int SIG_ID_QU_TEZHENG = 0;
  
  private final int SIG_ID_QU_ZHIHUAN = 1;
  
  private final int SIG_ID_ZIDINGYI_TEZHEGN = 1;
  
  private final int SIG_ID_ZIDINGYI_ZHIHUAN = 2;
  
  private final int SIG_ID_ZIDINGYI_COS = 3;
  
  private final int SIG_ID_ZIDINGYI_JINZHI = 0;
  
  /**
   * The hosting activity. It is used for inflation, dialogs and toasts, and it owns
   * customizeValueList and the progress dialog shown after some settings.
   */
  private ConfigDataBaseActivity context;
  
  private TextView unitTv;
  
  private TextView nameTv;
  
  private ImageView sbImage;
  
  /**
   * Holds the value text for text, time and calendar rows and is the click target there. It stays
   * null for list, grid and switch rows.
   */
  private TextView valutTv;
  
  /**
   * Set only for list and grid rows. getValue reads it.
   */
  private TextView listText;
  
  /**
   * Every editor writes the new value into this same object before sending it, so it holds the
   * last requested value whatever the device answers.
   */
  private ParameterItem mSignal;
  
  /**
   * settingValue posts message 1 here only when the result code is 0. setSpecialValue and
   * submitCurveMode post it whatever the outcome, and the coscurve choice posts it without any
   * write.
   */
  private Handler mHandler;
  
  private int layout_id = 0;
  
  /**
   * Built once in init by initPop or initSpecicalPop. onClick only shows it, so it lists the
   * options as they were at construction.
   */
  private CustomPopupWindow listWindow;
  
  /**
   * Pickers are rebuilt on every click. The date-time picker opens at the parameter's current
   * value, while the month and day pickers pass 0 as default and open at the current time.
   */
  private TimePickerView timePickerView;
  
  private TimePickerView mDayTimePicker;
  
  private TimePickerView mMonthTimePicker;
  
  /**
   * These are static, so every instance shares them. When init runs, begin rows write into
   * mStartCalendar and end rows into mEndCalendar. Each month or time picker passes both to
   * InputCheck.checkTime, so a begin value is checked against the end value loaded by another row.
   */
  private static Calendar mStartCalendar = Calendar.getInstance();
  
  private static Calendar mEndCalendar = Calendar.getInstance();
  
  /**
   * Static. init sets it from the first two bytes of property 35304, and initTempMark reads it.
   */
  private static int status;
  
  /**
   * Static. In init, the row for property 40037 parses its value into this field and shows
   * nothing. initTempMark reads it, so the current value is used only if that row was built before
   * the 35304 row; otherwise the field keeps its previous value, or the default 0.
   */
  private static int MODESTATUS;
  
  /**
   * Kept so that closeLogin can dismiss the dialog created in showReLogin.
   */
  private ReLoginDialog mReLoginDialog;
  
  /**
   * Stays SIG_TYPE_TEXT when none of the data type, property id or access tests in setType
   * matches.
   */
  private int type = SIG_TYPE_TEXT;
  
  public ExpertConfigItem(ConfigDataBaseActivity context, Handler handler, ParameterItem sig) {
    // setType must run before init because init branches on type. context, mSignal and mHandler
    // are also assigned before init, because init inflates with context and reads mSignal.
    super(context);
    setType(sig);
    this.context = context;
    this.mSignal = sig;
    this.mHandler = handler;
    init();
  }
  
  /**
   * Runs in three passes, and each later pass overrides the earlier ones. Data type 6, 19 or 9
   * selects list, switch or date-time. The grid id and the begin and end month and time ids then
   * override that, and access 0 overrides everything with SIG_TYPE_START_ACTIVITY. For example,
   * property 42902 with data type 6 becomes SIG_TYPE_BEGIN_MONTH, and the same item with access 0
   * becomes SIG_TYPE_START_ACTIVITY.
   */
  private void setType(ParameterItem sig) {
    int sigType = sig.getDataType();
    int sigId = sig.getPropertyId();
    int access = sig.getAccess();
    if (sigType == 6) {
      this.type = SIG_TYPE_LIST;
    } else if (sigType == 19) {
      this.type = SIG_TYPE_SB;
    } else if (sigType == 9) {
      this.type = SIG_TYPE_TIME;
    } 
    if (sigId == SIG_ID_GRID) {
      this.type = SIG_TYPE_LIST_GRID;
    } else if (sigId == SIG_ID_BEGIN_MONTH) {
      this.type = SIG_TYPE_BEGIN_MONTH;
    } else if (sigId == SIG_ID_END_MONTH) {
      this.type = SIG_TYPE_END_MONTH;
    } else if (sigId == SIG_ID_BEGIN_TIME) {
      this.type = SIG_TYPE_BEGIN_TIME;
    } else if (sigId == SIG_ID_END_TIME) {
      this.type = SIG_TYPE_END_TIME;
    } 
    if (access == 0)
      this.type = SIG_TYPE_START_ACTIVITY; 
  }
  
  /**
   * The six booleans choose which wheels show, in year-to-second order, and the six strings are
   * their labels. A positive defaultData is taken as device milliseconds and converted with
   * SolarUtils.toLocalMillis. Zero or a negative value leaves the picker at the current time.
   * Selection is limited to 2000-01-01 through 2068-12-31, since Calendar months are zero-based
   * and 11 is December. Every caller passes 0 as Type.
   */
  private TimePickerView getTimePicker(boolean year, boolean mon, boolean day, boolean hours, boolean min, boolean sec, String year_str, String mon_str, String day_str, String hours_str, String min_str, String sec_str, long defaultData, TimePickerView.OnTimeSelectListener listener, int Type) {
    Calendar selectedDate = Calendar.getInstance();
    if (defaultData > 0L)
      selectedDate.setTimeInMillis(SolarUtils.toLocalMillis(defaultData)); 
    Calendar startDate = Calendar.getInstance();
    startDate.set(2000, 0, 1);
    Calendar endDate = Calendar.getInstance();
    endDate.set(2068, 11, 31);
    Logger2.debug("ExpertConfigItem", "type:" + Type);
    return (new TimePickerView.Builder(this.context, listener))
      .setType(new boolean[] { year, mon, day, hours, min, sec })
      .setLabel(year_str, mon_str, day_str, hours_str, min_str, sec_str)
      .isCenterLabel(false)
      .setDividerColor(Color.DKGRAY)
      .setContentSize(21)
      .setDate(selectedDate)
      .setRangDate(startDate, endDate)
      .setBackgroundId(this.context
        
        .getResources().getColor(R.color.timepicker_background))
      .setDecorView(null)
      .setShowTopLabel(true)
      .type(Type)
      .build();
  }
  
  private void initDateTimePickerView() {
    // The parameter holds seconds. Widening to long and multiplying by 1000 gives milliseconds, so
    // 1,600,000 becomes 1,600,000,000 before getTimePicker converts it to local time.
    this.timePickerView = getTimePicker(true, true, true, true, true, true, "", "", "", "", "", "", 
        
        Long.parseLong(String.valueOf(this.mSignal.readInt32())) * 1000L, new TimePickerView.OnTimeSelectListener() {
          public void onTimeSelect(Date date, View v) {
            // This reverses the path above: the picked local time is converted back to device
            // milliseconds and divided by 1000 to give seconds for the write. The text shows the
            // picked time before the device answers.
            long timezone = SolarUtils.toDeviceTimeMillis(date.getTime());
            timezone /= 1000L;
            ExpertConfigItem.this.valutTv.setText(SolarUtils.formatDateTime(date.getTime()));
            List<ParameterItem> items = new ArrayList<ParameterItem>();
            ExpertConfigItem.this.mSignal.setFromString(String.valueOf(timezone));
            items.add(ExpertConfigItem.this.mSignal);
            ExpertConfigItem.this.settingValue(items);
          }
        },  
        0);
  }
  
  /**
   * Shows only the hour, minute and second wheels, opening at the current time. onClick passes
   * checkType 6 or 8, which tells InputCheck.checkTime whether this is the begin or the end time.
   * If the check fails, the listener returns before anything is written.
   */
  private void initDayPickerView(final int checkType) {
    this.mDayTimePicker = getTimePicker(false, false, false, true, true, true, "", "", "", "", "", "", 0L, new TimePickerView.OnTimeSelectListener() {
          public void onTimeSelect(Date date, View v) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Logger2.debug("ExpertConfigItem", "choose  hour select :" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar
                .get(Calendar.MINUTE) + ":" + calendar
                .get(Calendar.SECOND) + ":" + date);
            InputCheck check = new InputCheck(ExpertConfigItem.this.context);
            boolean result = check.checkTime(checkType, calendar, ExpertConfigItem.mStartCalendar, ExpertConfigItem.mEndCalendar);
            if (!result)
              return; 
            List<ParameterItem> items = new ArrayList<ParameterItem>();
            // Hour, minute and second are written as three 16-bit words in that order.
            int[] data = { calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND) };
            ExpertConfigItem.this.mSignal.setData(ExpertConfigItem.this.getDataForWrite(data));
            items.add(ExpertConfigItem.this.mSignal);
            ExpertConfigItem.this.settingValue(items);
          }
        },  0);
  }
  
  /**
   * Pads a number to two characters for display: 7 gives "07" and 12 stays "12". A value that is
   * already two or more characters long is returned unchanged.
   */
  private String forDate(int date) {
    String value = "" + date;
    if (value.length() == 1)
      value = "0" + value; 
    return value;
  }
  
  /**
   * Shows only the month and day wheels. checkType is 5 for the begin month or 7 for the end
   * month, and the selection is dropped if InputCheck rejects it against the shared calendars.
   */
  private void initMonthPickerView(final int checkType) {
    this.mMonthTimePicker = getTimePicker(false, true, true, false, false, false, "", "", "", "", "", "", 0L, new TimePickerView.OnTimeSelectListener() {
          public void onTimeSelect(Date date, View v) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Logger2.info("ExpertConfigItem", "choose  month select :" + calendar.get(Calendar.DAY_OF_MONTH) + ":" + calendar
                .get(Calendar.MONTH) + ":" + date);
            InputCheck check = new InputCheck(ExpertConfigItem.this.context);
            boolean result = check.checkTime(checkType, calendar, ExpertConfigItem.mStartCalendar, ExpertConfigItem.mEndCalendar);
            if (!result)
              return; 
            List<ParameterItem> items = new ArrayList<ParameterItem>();
            // Calendar.MONTH is zero-based, so 1 is added: picking March gives 2, which is written
            // as 3. The day of the month follows as the second word.
            int[] data = { calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH) };
            ExpertConfigItem.this.mSignal.setData(ExpertConfigItem.this.getDataForWrite(data));
            items.add(ExpertConfigItem.this.mSignal);
            ExpertConfigItem.this.settingValue(items);
          }
        },  0);
  }
  
  // Reads the big-endian 16-bit value stored at the given word index.
  private int getDataForRead(byte[] data, int index) {
    // The word index is doubled to a byte offset, so word 2 needs at least six bytes; shorter data
    // logs a message and yields 0. The cast to short sign-extends, so bytes FF FE read as -2
    // rather than 65534.
    int len = data.length;
    index *= 2;
    if (len <= index + 1) {
      Logger2.info("ExpertConfigItem", "Data parsing error, please check the parameters passed to getDataForRead");
      return 0;
    } 
    return (short)((data[index] & 0xFF) << 8 | data[index + 1] & 0xFF);
  }
  
  private byte[] getDataForWrite(int[] data) {
    // Each input int takes two bytes, so three ints give six bytes. The low eight bits of data[i]
    // go to byte 2i+1; for example, {9, 30, 0} puts 9 at byte 1 and 30 at byte 3.
    byte[] bytes = new byte[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      bytes[i * 2] = (byte)(data[i] & 0xFF00);
      bytes[i * 2 + 1] = (byte)(data[i] & 0xFF);
    } 
    return bytes;
  }
  
  /**
   * Decodes words 0 to 2 as hour, minute and second and copies them into the shared calendar that
   * init passes in. It then builds the text row itself, so bytes 00 09 00 1E 00 00 show as
   * 09:30:00. A missing word reads as 0.
   */
  private void setCalendarTime(Calendar calendar) {
    byte[] data = this.mSignal.getData();
    int hour = getDataForRead(data, 0);
    int min = getDataForRead(data, 1);
    int sec = getDataForRead(data, 2);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, min);
    calendar.set(Calendar.SECOND, sec);
    View mView = LayoutInflater.from(this.context).inflate(R.layout.expert_text_item, this);
    this.valutTv = (TextView)mView.findViewById(R.id.value);
    setUiValue(this.valutTv, forDate(hour) + ":" + forDate(min) + ":" + forDate(sec));
    this.valutTv.setOnClickListener(this);
    this.nameTv = (TextView)mView.findViewById(R.id.name);
    this.nameTv.setText(this.mSignal.getLabel());
  }
  
  /**
   * Word 0 is a one-based month and word 1 is the day. The month is decremented for Calendar, so
   * stored values 3 and 15 set MONTH to 2 and show "03-15".
   */
  private void setCalendarMonth(Calendar calendar) {
    byte[] data = this.mSignal.getData();
    int month = getDataForRead(data, 0);
    int day = getDataForRead(data, 1);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.DAY_OF_MONTH, day);
    View mView = LayoutInflater.from(this.context).inflate(R.layout.expert_text_item, this);
    this.valutTv = (TextView)mView.findViewById(R.id.value);
    setUiValue(this.valutTv, forDate(month) + "-" + forDate(day));
    this.valutTv.setOnClickListener(this);
    this.nameTv = (TextView)mView.findViewById(R.id.name);
    this.nameTv.setText(this.mSignal.getLabel());
  }
  
  /**
   * Inflates the layout for type into this view. Calendar rows build their own views and leave
   * view null, and START_ACTIVITY returns early. The shared label code at the end therefore runs
   * only for grid, text, switch and list rows.
   */
  private void init() {
    View view = null;
    switch (this.type) {
      case SIG_TYPE_BEGIN_MONTH:
        setCalendarMonth(mStartCalendar);
        break;
      case SIG_TYPE_BEGIN_TIME:
        setCalendarTime(mStartCalendar);
        break;
      case SIG_TYPE_END_MONTH:
        setCalendarMonth(mEndCalendar);
        break;
      case SIG_TYPE_END_TIME:
        setCalendarTime(mEndCalendar);
        break;
      case SIG_TYPE_LIST_GRID:
        view = LayoutInflater.from(this.context).inflate(R.layout.expert_grid_item, this);
        this.listText = (TextView)view.findViewById(R.id.list);
        setUiValue(this.listText, this.mSignal.getOptionKey());
        view.setOnClickListener(this);
        break;
      case SIG_TYPE_TIME:
      case SIG_TYPE_TEXT:
        // The 40037 row only records its value into the static MODESTATUS and inflates nothing.
        // Its value must parse as a decimal int, or parseInt throws NumberFormatException.
        if (40037 == this.mSignal.getPropertyId()) {
          MODESTATUS = Integer.parseInt(this.mSignal.toString());
          break;
        } 
        view = LayoutInflater.from(this.context).inflate(R.layout.expert_text_item, this);
        this.unitTv = (TextView)view.findViewById(R.id.unit);
        this.valutTv = (TextView)view.findViewById(R.id.value);
        this.unitTv.setText(this.mSignal.getHint());
        setUiValue(this.valutTv, this.mSignal.toString());
        this.valutTv.setOnClickListener(this);
        break;
      case SIG_TYPE_SB:
        view = LayoutInflater.from(this.context).inflate(R.layout.expert_sb_item, this);
        this.sbImage = (ImageView)view.findViewById(R.id.sb);
        this.sbImage.setOnClickListener(this);
        // Switch rows have no text view. The switch branch of setUiValue ignores tv and updates
        // sbImage, so sbImage must be found first.
        setUiValue((TextView)null, this.mSignal.toString());
        break;
      case SIG_TYPE_LIST:
        if (this.layout_id == 0) {
          view = LayoutInflater.from(this.context).inflate(R.layout.expert_drop_item, this);
        } else {
          view = LayoutInflater.from(this.context).inflate(this.layout_id, this);
        } 
        this.listText = (TextView)view.findViewById(R.id.list);
        this.listText.setOnClickListener(this);
        // The 35304 row shows a derived mark instead of its own option key and gets the special
        // popup. When its data is non-empty it must hold at least two bytes, which arraycopy
        // copies into status.
        if (CUSTOMIZE_ID_ADJUSTMENT__ID == this.mSignal.getPropertyId()) {
          byte[] data = this.mSignal.getData();
          byte[] adjust = new byte[2];
          if (data != null && 
            data.length > 0) {
            System.arraycopy(data, 0, adjust, 0, 2);
            status = ByteUtils.bytesToInt(adjust);
          } 
          // The mark is recomputed only while ExpertConfigActivity.TEMP_MARK is 4; otherwise the
          // existing mark is displayed.
          if (ExpertConfigActivity.TEMP_MARK == 4)
            initTempMark(); 
          setUiValue(this.listText, getSpecialValue());
          initSpecicalPop();
          break;
        } 
        setUiValue(this.listText, this.mSignal.getOptionKey());
        initPop();
        break;
      case SIG_TYPE_START_ACTIVITY: {
        View arrowView = LayoutInflater.from(this.context).inflate(R.layout.my_single_right_arrow_layout, this);
        ((TextView)arrowView.findViewById(R.id.textname)).setText(this.mSignal.getLabel());
        arrowView.setOnClickListener(this);
        return;
      }
    } 
    if (view != null) {
      this.nameTv = (TextView)view.findViewById(R.id.name);
      this.nameTv.setText(this.mSignal.getLabel());
    } 
  }
  
  /**
   * Maps status and MODESTATUS to a mark. Status 3 with mode 1 gives 2, status 3 with mode 0 gives
   * 1, status 4 gives 3, and any other status gives 0. Status 3 with any other mode matches no
   * test and keeps the previous mark. The result is stored as text under
   * CUSTOMIZE_ID_TEMP_MARK_ID.
   */
  private void initTempMark() {
    if (status == 3 && MODESTATUS == 1)
      ExpertConfigActivity.setTempMark(2); 
    if (status == 3 && MODESTATUS == 0)
      ExpertConfigActivity.setTempMark(1); 
    if (status == 4)
      ExpertConfigActivity.setTempMark(3); 
    if (status != 4 && status != 3)
      ExpertConfigActivity.setTempMark(0); 
    this.context.customizeValueList.put(Integer.valueOf(CUSTOMIZE_ID_TEMP_MARK_ID), "" + ExpertConfigActivity.TEMP_MARK);
  }
  
  /**
   * Returns the name of the option whose value text equals TEMP_MARK; for example, mark 2 picks
   * the option valued "2". If no option matches, the pid_running_mode0 string is shown.
   */
  private String getSpecialValue() {
    List<ParameterItem.OptionItem> items = this.mSignal.parseOptions();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).getValue().equals("" + ExpertConfigActivity.TEMP_MARK))
        return items.get(i).getName(); 
    } 
    return this.context.getString(R.string.pid_running_mode0);
  }
  
  /**
   * Unlike initPop, this popup is not focusable but closes on outside touches. Each choice is
   * matched by its key text against localized strings, so the keys must equal those strings
   * exactly. position indexes both listOptionKeys and parseOptions, so the two lists must be in
   * the same order.
   */
  private void initSpecicalPop() {
    final List<ParameterItem.OptionItem> items = this.mSignal.parseOptions();
    final List<String> list = this.mSignal.listOptionKeys();
    View convertView = LayoutInflater.from(this.context).inflate(R.layout.expert_list_view, null, false);
    this.listWindow = new CustomPopupWindow(this.context, convertView, SolarUtils.dpToPixels(this.context, 170.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
    this.listWindow.setOutsideTouchable(true);
    this.listWindow.setFocusable(false);
    this.listWindow.setBackgroundDrawable(new ColorDrawable());
    ListView mListView = (ListView)convertView.findViewById(R.id.expert_list);
    mListView.setAdapter(new ArrayAdapter(this.context, R.layout.expert_list_item, R.id.item_content, list));
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            ExpertConfigItem.this.listWindow.dismiss();
            DialogUtil.showTwoButtonDialog(ExpertConfigItem.this.context, "", String.format(ExpertConfigItem.this
                  .getContext().getString(R.string.confirm_modify), new Object[] { ExpertConfigItem.this.mSignal.getLabel(), items.get(position).getName() }), "", "", new View.OnClickListener() {
                  public void onClick(View v) {
                    // pid_running_mode0 writes a register. coscurve only sets the stored mark to
                    // 3, with no device write, and reports success. The two curve keys write 0 or
                    // 1 to property 40037 and, if the value is echoed back, set mark 1 or 2. A key
                    // that matches none of these does nothing.
                    if (list.get(position).equals(ExpertConfigItem.this.context.getString(R.string.pid_running_mode0))) {
                      ExpertConfigItem.this.setSpecialValue();
                    } else if (list.get(position).equals(ExpertConfigItem.this.context.getString(R.string.coscurve))) {
                      ExpertConfigItem.this.context.customizeValueList.put(Integer.valueOf(CUSTOMIZE_ID_TEMP_MARK_ID), "3");
                      ExpertConfigActivity.setTempMark(3);
                      ExpertConfigItem.this.mHandler.sendEmptyMessage(1);
                      Toast.makeText(ExpertConfigItem.this.context, R.string.setting_success, Toast.LENGTH_SHORT).show();
                    } else if (list.get(position).equals(ExpertConfigItem.this.context.getString(R.string.qncurve))) {
                      ExpertConfigItem.this.submitCurveMode(0, 1);
                    } else if (list.get(position).equals(ExpertConfigItem.this.context.getString(R.string.website_hysteresis_curve))) {
                      ExpertConfigItem.this.submitCurveMode(1, 2);
                    } 
                  }
                },  new View.OnClickListener() {
                    public void onClick(View v) {}
                  });
          }
        });
  }
  
  /**
   * Writes 1000 as one register at 40122. Success requires the response bytes to decode to 1000,
   * which then sets the mark to 0; an empty or different response shows a failure toast. Message 1
   * is posted in every outcome.
   */
  private void setSpecialValue() {
    ArrayList<RegisterRequest> rs = new ArrayList<RegisterRequest>();
    rs.add(new RegisterRequest(40122, 1, ByteUtils.shortToBytes(1000)));
    ConnectServiceUtil.writeRegister(rs, new CallbackDispatcher.MapListener() {
          public void onMap(AbstractMap<Integer, RegisterResult> map) {
            byte[] modids = map.get(Integer.valueOf(40122)).getResponseBytes();
            if (modids != null && modids.length > 0) {
              int modeid = ByteUtils.bytesToInt(modids);
              if (modeid == 1000) {
                ExpertConfigItem.this.context.customizeValueList.put(Integer.valueOf(CUSTOMIZE_ID_TEMP_MARK_ID), "0");
                ExpertConfigActivity.setTempMark(0);
                Toast.makeText(ExpertConfigItem.this.context, R.string.setting_success, Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(ExpertConfigItem.this.context, R.string.setting_f, Toast.LENGTH_SHORT).show();
              } 
            } else {
              Toast.makeText(ExpertConfigItem.this.context, R.string.setting_f, Toast.LENGTH_SHORT).show();
            } 
            ExpertConfigItem.this.mHandler.sendEmptyMessage(1);
          }
        });
  }
  
  /**
   * Writes data to register 40037 and compares the decoded response with it, storing mode as the
   * mark only on a match. For example, submitCurveMode(1, 2) writes 1 and, if 1 comes back, sets
   * TEMP_MARK and the customizeValueList entry to 2. This agrees with initTempMark for status 3,
   * where MODESTATUS 0 gives 1 and 1 gives 2.
   */
  private void submitCurveMode(final int data, final int mode) {
    ArrayList<RegisterRequest> rs = new ArrayList<RegisterRequest>();
    rs.add(new RegisterRequest(40037, 1, ByteUtils.shortToBytes(data)));
    ConnectServiceUtil.writeRegister(rs, new CallbackDispatcher.MapListener() {
          public void onMap(AbstractMap<Integer, RegisterResult> map) {
            byte[] modids = map.get(Integer.valueOf(40037)).getResponseBytes();
            if (modids != null && modids.length > 0) {
              int modeid = ByteUtils.bytesToInt(modids);
              if (modeid == data) {
                ExpertConfigItem.this.context.customizeValueList.put(Integer.valueOf(CUSTOMIZE_ID_TEMP_MARK_ID), "" + mode);
                ExpertConfigActivity.setTempMark(mode);
                Toast.makeText(ExpertConfigItem.this.context, R.string.setting_success, Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(ExpertConfigItem.this.context, R.string.setting_f, Toast.LENGTH_SHORT).show();
              } 
            } else {
              Toast.makeText(ExpertConfigItem.this.context, R.string.setting_f, Toast.LENGTH_SHORT).show();
            } 
            ExpertConfigItem.this.mHandler.sendEmptyMessage(1);
          }
        });
  }
  
  /**
   * Builds the focusable option popup once. Choosing an option asks for confirmation, then
   * ClickItemChecker decides whether it may be applied. Only a true result stores the option's
   * value into mSignal and sends it.
   */
  public final void initPop() {
    final List<ParameterItem.OptionItem> items = this.mSignal.parseOptions();
    View convertView = LayoutInflater.from(this.context).inflate(R.layout.expert_list_view, null, false);
    this.listWindow = new CustomPopupWindow(this.context, convertView, SolarUtils.dpToPixels(this.context, 170.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
    this.listWindow.setFocusable(true);
    this.listWindow.setBackgroundDrawable(new ColorDrawable());
    ListView mListView = (ListView)convertView.findViewById(R.id.expert_list);
    mListView.setAdapter(new ArrayAdapter(this.context, R.layout.expert_list_item, R.id.item_content, this.mSignal.listOptionKeys()));
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            ExpertConfigItem.this.listWindow.dismiss();
            DialogUtil.showTwoButtonDialog(ExpertConfigItem.this.context, "", String.format(ExpertConfigItem.this
                  
                  .getContext().getString(R.string.confirm_modify), new Object[] { ExpertConfigItem.this.mSignal
                    .getLabel(), items.get(position).getName() }), "", "", new View.OnClickListener() {
                  public void onClick(View v) {
                    ClickItemChecker checker = new ClickItemChecker(ExpertConfigItem.this.context, ExpertConfigItem.this.mSignal);
                    checker.tryToClickItem(items.get(position), new ClickItemChecker.Result() {
                          public void onCheckResult(boolean result) {
                            if (result) {
                              List<ParameterItem> signals = new ArrayList<ParameterItem>();
                              ExpertConfigItem.this.mSignal.setFromString(items.get(position).getValue());
                              signals.add(ExpertConfigItem.this.mSignal);
                              ExpertConfigItem.this.settingValue(signals);
                            } 
                          }
                        });
                  }
                },  new View.OnClickListener() {
                    public void onClick(View v) {}
                  });
          }
        });
  }
  
  /**
   * Returns the displayed option text. Only list and grid rows have listText.
   */
  public String getValue() {
    return this.listText.getText().toString();
  }
  
  public ParameterItem getSignal() {
    return this.mSignal;
  }
  
  /**
   * Returns the index of the option whose value equals currentValue, or options.size() when none
   * does. A null or empty value returns 0, at the first option. Example: with options valued "0"
   * and "1", the value "1" gives 1, which setUiValue treats as on.
   */
  private int getEnumStatusIndex(String currentValue) {
    List<ParameterItem.OptionItem> optionItems = this.mSignal.parseOptions();
    for (int index = 0; index < optionItems.size(); index++) {
      if (TextUtils.isEmpty(currentValue) || currentValue.equals(optionItems.get(index).getValue()))
        return index; 
    } 
    return optionItems.size();
  }
  
  /**
   * Text-like types just set tv. Switch rows ignore tv: option index 1 means on, and the Boolean
   * tag set here is what onClick reads. START_ACTIVITY does nothing here.
   */
  private void setUiValue(TextView tv, String value) {
    switch (this.type) {
      case SIG_TYPE_TEXT:
      case SIG_TYPE_LIST:
      case SIG_TYPE_TIME:
      case SIG_TYPE_BEGIN_MONTH:
      case SIG_TYPE_BEGIN_TIME:
      case SIG_TYPE_END_MONTH:
      case SIG_TYPE_END_TIME:
      case SIG_TYPE_LIST_GRID:
        tv.setText(value);
        return;
      case SIG_TYPE_SB:
        if (getEnumStatusIndex(value) == 1) {
          this.sbImage.setImageResource(R.drawable.switch_on_fushionhome);
          this.sbImage.setTag(Boolean.valueOf(true));
          // When property 47156 shows on, the unlock dialog also opens. This also runs from init,
          // so building the row can open the dialog.
          if (this.mSignal.getPropertyId() == 47156) {
            Logger2.debug("ExpertConfigItem", "procSetSigValue 47156 mSignal.toString:" + this.mSignal.toString());
            showUnclockDialog();
          } 
        } else {
          this.sbImage.setImageResource(R.drawable.switch_off_fushionhome);
          this.sbImage.setTag(Boolean.valueOf(false));
        } 
        return;
    } 
  }
  
  /**
   * Hands the items to ModbusHelper.readRegisters and reads only the result for mSignal's property
   * id, so callers pass a list holding just mSignal. A missing result shows a failure toast. A
   * non-zero code is cast to a byte and turned into a message by ErrorToast. Only code 0 posts
   * message 1.
   */
  public void settingValue(List<ParameterItem> sigs) {
    ModbusHelper.readRegisters(sigs, new SignalMapListener(SolarApplication.getInstance().getHandler()) {
          public void onSigMap(Map<Integer, ParameterItem> thisSigs) {
            ParameterItem info = thisSigs.get(Integer.valueOf(ExpertConfigItem.this.mSignal.getPropertyId()));
            if (info == null) {
              Toast.makeText(ExpertConfigItem.this.context, R.string.setting_f, Toast.LENGTH_SHORT).show();
              return;
            } 
            if (info.getResultCode() != 0) {
              int result = info.getResultCode();
              Logger2.debug("ExpertConfigItem", "procSetSigValue result:" + result);
              String message = ErrorToast.getErrMessageByCode(ExpertConfigItem.this.context, (byte)result);
              Toast.makeText(ExpertConfigItem.this.context, message, Toast.LENGTH_SHORT).show();
            } else {
              Logger2.info("ExpertConfigItem", "settingValue :Successful delivery, time：" + System.currentTimeMillis());
              Toast.makeText(ExpertConfigItem.this.context, R.string.setting_success, Toast.LENGTH_SHORT).show();
              // After success, the time zone, grid and summer-time settings show a progress dialog
              // and delay the refresh by 1000, 8000 and 1500 ms. All other settings refresh at
              // once.
              if (SIG_ID_TIME_ZONE == ExpertConfigItem.this.mSignal.getPropertyId()) {
                ExpertConfigItem.this.context.showProgressDialog();
                ExpertConfigItem.this.mHandler.sendEmptyMessageDelayed(1, 1000L);
              } else if (SIG_ID_GRID == ExpertConfigItem.this.mSignal.getPropertyId()) {
                ExpertConfigItem.this.context.showProgressDialog();
                ExpertConfigItem.this.mHandler.sendEmptyMessageDelayed(1, 8000L);
              } else if (SIG_ID_SUMMER_TIME == ExpertConfigItem.this.mSignal.getPropertyId()) {
                ExpertConfigItem.this.context.showProgressDialog();
                ExpertConfigItem.this.mHandler.sendEmptyMessageDelayed(1, 1500L);
              } else {
                ExpertConfigItem.this.mHandler.sendEmptyMessage(1);
              } 
            } 
          }
          
          public void onSigList(List<ParameterItem> signalMap) {}
        });
  }
  
  /**
   * Whenever the unlock dialog is dismissed, however it was closed, mSignal is set to 42405 and
   * sent.
   */
  private void showUnclockDialog() {
    UnlockOptController controller = new UnlockOptController(this.context, new DialogInterface.OnDismissListener() {
          public void onDismiss(DialogInterface dialog) {
            Logger2.debug("ExpertConfigItem", "close showUnclockDialog");
            List<ParameterItem> items = new ArrayList<ParameterItem>();
            ExpertConfigItem.this.mSignal.setFromString(String.valueOf(42405));
            items.add(ExpertConfigItem.this.mSignal);
            ExpertConfigItem.this.settingValue(items);
          }
        });
    controller.showUnlockDialog();
  }
  
  /**
   * The parameter's limit expression and scale configure the range dialog. The confirmed text must
   * pass InputCheck.checkValue before it is stored and sent. strGridNum is ignored.
   */
  private void showTextBox(final String currentValue) {
    String regex = this.mSignal.getLimitExpr();
    int decimal = this.mSignal.getScale();
    DialogUtil.showRangeEditDialog(this.mSignal, this.context, regex, currentValue, decimal, new DialogUtil.ConfirmListener() {
          public void onConfirmed(Dialog dialog, String value, String strGridNum) {
            InputCheck check = new InputCheck(ExpertConfigItem.this.context);
            boolean result = check.checkValue(ExpertConfigItem.this.mSignal, value);
            if (!result)
              return; 
            List<ParameterItem> items = new ArrayList<ParameterItem>();
            ExpertConfigItem.this.mSignal.setFromString(value);
            items.add(ExpertConfigItem.this.mSignal);
            ExpertConfigItem.this.settingValue(items);
          }
        });
  }
  
  /**
   * startStop is the switch's current on state, taken from its tag. A switch that is on targets
   * option 0 and asks sure_close. A switch that is off targets option 1, asks sure_start, and must
   * also pass SwitchEnableCheck for this property.
   */
  private void clickButton(final boolean startStop) {
    final int target = startStop ? 0 : 1;
    int labelResID = startStop ? R.string.sure_close : R.string.sure_start;
    String label = String.format(getContext().getString(labelResID), new Object[] { this.mSignal.getLabel() });
    DialogUtil.createTwoButtonDialog(this.context, "", label, "", "", new View.OnClickListener() {
          public void onClick(View v) {
            if (startStop) {
              ExpertConfigItem.this.settingSbValue(target);
            } else {
              SwitchEnableCheck switchEnableCheck = new SwitchEnableCheck(ExpertConfigItem.this.context);
              switchEnableCheck.doCheck(ExpertConfigItem.this.mSignal.getPropertyId(), new CheckBase.Result() {
                    public void onCheckResult(boolean result) {
                      if (result)
                        ExpertConfigItem.this.settingSbValue(target); 
                    }
                  });
            } 
          }
        });
  }
  
  /**
   * index is an option position, so the parameter needs at least index + 1 options. The option's
   * value, not its name, is written.
   */
  private void settingSbValue(int index) {
    List<ParameterItem> items = new ArrayList<ParameterItem>();
    List<ParameterItem.OptionItem> values = this.mSignal.parseOptions();
    this.mSignal.setFromString(values.get(index).getValue());
    items.add(this.mSignal);
    settingValue(items);
  }
  
  /**
   * After a successful re-login the parameter is set to option 1, the index setUiValue treats as
   * on, and sent. startLogin and onFailure do nothing.
   */
  public void showReLogin() {
    this.mReLoginDialog = new ReLoginDialog(this.context, new ReLoginDialog.OnLoginLister() {
          public void startLogin() {}
          
          public void onSuccess() {
            List<ParameterItem.OptionItem> values = ExpertConfigItem.this.mSignal.parseOptions();
            List<ParameterItem> items = new ArrayList<ParameterItem>();
            ExpertConfigItem.this.mSignal.setFromString(values.get(1).getValue());
            items.add(ExpertConfigItem.this.mSignal);
            ExpertConfigItem.this.settingValue(items);
          }
          
          public void onFailure() {}
          
          public void closeLogin() {
            if (ExpertConfigItem.this.mReLoginDialog != null)
              ExpertConfigItem.this.mReLoginDialog.dismiss(); 
          }
        });
    this.mReLoginDialog.showIt();
  }
  
  /**
   * Dispatches on type rather than on the clicked view, since init gives each row at most one
   * clickable view.
   */
  public void onClick(View v) {
    switch (this.type) {
      case SIG_TYPE_TEXT:
        showTextBox(this.valutTv.getText().toString());
        break;
      // List and grid clicks must first pass ClickChecker for this property. The popup or rule
      // screen opens only on a true result.
      case SIG_TYPE_LIST:
        (new ClickChecker(this.context)).doCheck(this.mSignal.getPropertyId(), new CheckBase.Result() {
              public void onCheckResult(boolean result) {
                if (result)
                  ExpertConfigItem.this.listWindow.showAsDropDown(ExpertConfigItem.this.listText, ExpertConfigItem.this.mSignal
                      .listOptionKeys().size()); 
              }
            });
        break;
      case SIG_TYPE_SB:
        // A switch with no tag has no state set yet, so the click is ignored.
        if (v.getTag() == null)
          break; 
        clickButton(((Boolean)v.getTag()).booleanValue());
        break;
      case SIG_TYPE_LIST_GRID:
        (new ClickChecker(this.context)).doCheck(this.mSignal.getPropertyId(), new CheckBase.Result() {
              public void onCheckResult(boolean result) {
                if (result) {
                  Intent ruleIntent = new Intent(ExpertConfigItem.this.context, ChooseRuleActivity.class);
                  // SINGLE_TOP with CLEAR_TOP reuses an existing rule screen on the back stack.
                  // Request code 1 routes the result to the hosting activity's onActivityResult.
                  ruleIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  ExpertConfigItem.this.context.startActivityForResult(ruleIntent, 1);
                } 
              }
            });
        break;
      case SIG_TYPE_TIME:
        // Time and calendar rows rebuild their picker on each click before showing it. The check
        // types 5 to 8 are the SIG_TYPE values of the matching rows.
        initDateTimePickerView();
        this.timePickerView.show();
        break;
      case SIG_TYPE_BEGIN_MONTH:
        initMonthPickerView(5);
        this.mMonthTimePicker.show();
        break;
      case SIG_TYPE_BEGIN_TIME:
        initDayPickerView(6);
        this.mDayTimePicker.show();
        break;
      case SIG_TYPE_END_MONTH:
        initMonthPickerView(7);
        this.mMonthTimePicker.show();
        break;
      case SIG_TYPE_END_TIME:
        initDayPickerView(8);
        this.mDayTimePicker.show();
        break;
      case SIG_TYPE_START_ACTIVITY:
        (new StartActivityController(this.context)).startActivity(this.mSignal.getPropertyId(), this.mSignal
            .getLabel());
        break;
    } 
  }
}

/*
 * Reads a curve of points from a block of registers through ConnectService, shows each point as an
 * editable pair of left and right values, and writes the edited curve back to the same block. In
 * onCreate, intent extras supply the labels, ranges, gains, register count and address.
 * requestData then either reads one register at 42002 to derive the left range or goes straight to
 * the curve read. Replies arrive as local broadcasts whose actions match the numbers passed to the
 * service; the receiver calls refreshView, which decodes the bytes into mEditCurveItems and hands
 * that list to CurveEditAdapter. Focus and refresh listeners check and color cells as they change,
 * plus and minus resize the list, and commit rechecks every shown row before encodeData packs the
 * list for writeData.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.CurveEditAdapter;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.entity.GeoPoint;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class ExpertEditCurveActivity extends MateBaseActivity implements View.OnClickListener {

    private ImageView addItem, minusItem;
    private TextView mTvCountDot;
    private LinearLayout mLvCosDot;
    private ArrayList<GeoPoint> mEditCurveItems;
    private String curveTitle, curvePoint, curveLeftTab, curveRightTab, curveLeftRange, curveRightRange;
    /**
     * Divides raw left (x) register values after a read and multiplies them before a write, so raw
     * 2305 with a gain of 10 becomes 230.5. It also selects the display pattern through
     * getGainFormat.
     */
    private int leftGain = 1;
    /**
     * Same role as leftGain, for the right (y) values.
     */
    private int rightGain = 1;
    /**
     * The fewest points the minus button allows; refreshView and onClick gray out the minus icon
     * at this count.
     */
    private int minNum = 2;
    /**
     * The most points that fit in the register block, set in requestCurveData as (num - 1) / 2;
     * the plus button stops here.
     */
    private int editMaxRows;
    /**
     * 曲线点数
     */
    private int validNum;
    /**
     * 判断输入法弹出的高度阈值
     */
    private int keyHeight = 0;

    //右侧列表是否固定的值，0为不固定
    private int fixCount = 0;

    /**
     * 曲线寄存器个数
     */
    private int num;

    /**
     * When true, rows 0 and 1 share one right value, and so do rows 2 and 3. Editing either row
     * copies the value to its partner, and a row 1 or 3 whose right value differs from its
     * partner's is shown red.
     */
    private boolean mIsCurveUnion;

    /**
     * Created only in refreshView, so null means no curve has been loaded yet; the commit branch
     * and the err_ branch of the receiver both rely on that.
     */
    private CurveEditAdapter mEditCurveAdapter;

    // 每个点占用的字节数
    private final int BLOCK_SIZE = 4;

    /**
     * Set on ACTION_DOWN inside the commit button, and consumed by the next keyboard-close layout
     * change or cleared by the next keyboard-open layout change.
     */
    private boolean mCommitClicked = false;

    /**
     * Intent extra keys read in initView, requestCurveData and writeData. Without a nonzero
     * EDIT_CURVE_NUM and EDIT_CURVE_ADDRESS, no read or write is ever sent.
     */
    public static final String EDIT_CURVE_TITLE = "EditCurveTitle";
    public static final String EDIT_CURVE_LEFT_TAB = "EditCurveLeftTab";
    public static final String EDIT_CURVE_RIGHT_TAB = "EditCurveRightTab";
    public static final String EDIT_CURVE_LEFT_RANGE = "EditCurveLeftRange";
    public static final String EDIT_CURVE_RIGHT_RANGE = "EditCurveRightRange";
    public static final String EDIT_CURVE_LEFT_GAIN = "EditCurveLeftGain";
    public static final String EDIT_CURVE_RIGHT_GAIN = "EditCurveRightGain";
    public static final String EDIT_CURVE_POINT = "EditCurvePoint";
    public static final String EDIT_CURVE_NUM = "EditCurveNum";
    public static final String EDIT_CURVE_ADDRESS = "EditCurveAddress";
    //点个数
    public static final String EDIT_CURVE_POINT_COUNT = "EditPointCount";
    //点关联
    public static final String EDIT_CURVE_POINT_UNION = "EditPointUnion";

    /**
     * Bounds of the derived left range, as multiples of the value read from register 42002. A
     * reading of 230 with gain 10 gives the range [184.0~312.8].
     */
    private static final double MAX_MULT = 1.36;
    private static final double MIN_MULT = 0.8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_edit_curve);
        // Fields and views must exist before requestData, because requestData branches on
        // curveLeftRange and the replies write into these views. The receiver is registered before
        // any request is started.
        initView();
        initReciver();
        requestData();
        //默认隐藏键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initView() {
        Intent intent = getIntent();
        try {
            curveTitle = intent.getStringExtra(EDIT_CURVE_TITLE);
            curvePoint = intent.getStringExtra(EDIT_CURVE_POINT);
            curveLeftTab = intent.getStringExtra(EDIT_CURVE_LEFT_TAB);
            curveRightTab = intent.getStringExtra(EDIT_CURVE_RIGHT_TAB);
            //左右边界和增益在实现界面跳转时，传入这些值，当不为空时，再刷界面时再使用
            curveLeftRange = intent.getStringExtra(EDIT_CURVE_LEFT_RANGE);
            curveRightRange = intent.getStringExtra(EDIT_CURVE_RIGHT_RANGE);
            // Gains default to 1, which leaves raw values unscaled and uses the "0.0" pattern.
            leftGain = intent.getIntExtra(EDIT_CURVE_LEFT_GAIN, 1);
            rightGain = intent.getIntExtra(EDIT_CURVE_RIGHT_GAIN, 1);

            fixCount = intent.getIntExtra(EDIT_CURVE_POINT_COUNT, 0);
            mIsCurveUnion = intent.getBooleanExtra(EDIT_CURVE_POINT_UNION, false);
        } catch (Exception e) {
            Logger2.logException(TAG, "initView", e);
        }
        ((TextView) findViewById(R.id.tv_head_mid)).setText(curveTitle);
        ((TextView) findViewById(R.id.edit_point)).setText(curvePoint);
        ((TextView) findViewById(R.id.tv_left_tab)).setText(curveLeftTab);
        ((TextView) findViewById(R.id.tv_right_tab)).setText(curveRightTab);


        ((TextView) findViewById(R.id.tv_left_range)).setText(curveLeftRange);
        ((TextView) findViewById(R.id.tv_right_range)).setText(curveRightRange);
        findViewById(R.id.btn_commit).setOnClickListener(this);

        addItem = findViewById(R.id.iv_add_dot);
        addItem.setOnClickListener(this);
        minusItem = findViewById(R.id.iv_minus_dot);
        minusItem.setOnClickListener(this);
        findViewById(R.id.tv_head_left).setOnClickListener(this);

        mTvCountDot = findViewById(R.id.tv_count_dot);
        mLvCosDot = findViewById(R.id.lv_dot);

        findViewById(R.id.parent_expert_edit).addOnLayoutChangeListener(onLayoutChangeListener);
        // Threshold for telling a keyboard show or hide apart from other layout changes: one third
        // of the display height, for example 640 on a screen 1920 pixels tall.
        keyHeight = getWindowManager().getDefaultDisplay().getHeight() / 3;

        //当值大于0时，隐藏点个数编辑栏
        Logger2.info(TAG, "initView fixCount:" + fixCount);
        if (fixCount > 0) {
            findViewById(R.id.edit_point_rl).setVisibility(View.GONE);
        }

    }

    /**
     * Every ACTION_DOWN first calls ConnectService.checkIdleTimeout. If the touch lands inside the
     * commit button, the keyboard is hidden and mCommitClicked is set so the layout listener keeps
     * the current focus. All other actions go straight to the window and then to onTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {


        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ConnectService.checkIdleTimeout();

            View v = findViewById(R.id.btn_commit);
            if (isShouldHideInput(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    Logger2.info(TAG, "hideSoftInputFromWindow");
                    // The flag is set before the keyboard is hidden, because the layout change
                    // that follows reads it.
                    mCommitClicked = true;
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }

        return getWindow().superDispatchTouchEvent(event) || onTouchEvent(event);
    }

    /**
     * Returns true only when v is a Button and the touch lies strictly inside its rectangle from
     * getLocationInWindow; a touch exactly on an edge counts as outside. For a 200x100 button at
     * (50, 800), a touch at x 120, y 850 is inside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof Button)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom;
        }
        return false;
    }

    /**
     * Actions 238 and 239 match the "value" extras given to the two read requests. The receiver
     * treats 3 as the write result and err_ as a failure.
     */
    private void initReciver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("238");
        filter.addAction("239");

        filter.addAction("err_");
        filter.addAction("3");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * When the range has to be derived, the progress dialog stays open across both reads. It is
     * closed by the receiver or by the early return in requestCurveData.
     */
    private void requestData() {
        Logger2.info(TAG, "requestData() called");
        showProgressDialog();
        // A missing left range means it must be built from the read in requestVoltageLevel, whose
        // reply then calls requestCurveData.
        if (curveLeftRange == null) {
            requestVoltageLevel();
        } else {
            requestCurveData();
        }
    }

    private void requestCurveData() {
        num = 0;
        int add = 0;
        try {
            num = getIntent().getIntExtra(EDIT_CURVE_NUM, 0);
            add = getIntent().getIntExtra(EDIT_CURVE_ADDRESS, 0);
        } catch (Exception e) {
            Logger2.logException(TAG, "getIntExtra error ", e);
        }
        // Without a register count or address there is nothing to read, so the dialog closes and
        // the screen stays empty with no adapter.
        if (num == 0 || add == 0) {
            closeProgressDialog();
            return;
        }
        // With num = 21 this gives 10 rows: one register for the count plus ten points of two
        // registers each. An even num leaves one register unused, so 20 gives 9.
        editMaxRows = (num - 1) / 2; // 点个数占用一个寄存器、每个点占用两个寄存器，所以-1/2再取整

        Intent intent = new Intent(ExpertEditCurveActivity.this, ConnectService.class);
        intent.putExtra("REGISTER_NUM", num);
        intent.putExtra("ADDR_OFFSET", add);
        intent.putExtra("value", 238);//广播对照标识
        intent.putExtra("TAG",
                2);//具体协议标识
        startService(intent);
    }

    /**
     * 首先获取电压等级
     */
    private void requestVoltageLevel() {
        // Reads one register at 42002. The reply arrives as action 239, and its value becomes the
        // base for curveLeftRange.
        Intent intent = new Intent(ExpertEditCurveActivity.this, ConnectService.class);
        intent.putExtra("REGISTER_NUM", 1);
        intent.putExtra("ADDR_OFFSET", 42002);
        intent.putExtra("value", 239);//广播对照标识
        intent.putExtra("TAG",
                2);//具体协议标识
        startService(intent);
    }

    /**
     * Watches the root layout for the keyboard: the bottom growing by more than keyHeight is taken
     * as the keyboard closing, and shrinking by more than keyHeight as it opening. Zero bottoms
     * are ignored, so the first layout pass is never counted.
     */
    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v,
                                   int left,
                                   int top,
                                   int right,
                                   int bottom,
                                   int oldLeft,
                                   int oldTop,
                                   int oldRight,
                                   int oldBottom) {
            if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
                // When the keyboard closes, focus leaves the current cell unless the close came
                // from a tap on commit; that tap's flag is used up here.
                if (!mCommitClicked) {
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        focus.clearFocus();
                    }
                } else {
                    mCommitClicked = false;
                }
                Logger2.info(TAG, "onLayoutChange");
            } else if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
                // Opening the keyboard clears a stale commit flag, so an old tap cannot stop a
                // later close from clearing focus.
                mCommitClicked = false;
            }
        }
    };


    /**
     * Works only in union mode. It copies a right value typed in row 0, 1, 2 or 3 to its partner
     * row (0 with 1, 2 with 3) and redraws; other rows and text that is not a number change
     * nothing. Entering 0.9 in row 2 sets row 3's right value to 0.9 when row 3 exists.
     */
    private void updateOtherValue(int currentPos, String value) {
        if (!mIsCurveUnion) {
            return;
        }
        Logger2.info(TAG, "updateOtherValue currentPos:" + currentPos);
        // 两两一组，更新另一个右对齐的Y值
        Double newValue;
        try {
            newValue = Double.parseDouble(value);
        } catch (Exception e) {
            Logger2.logException(TAG, "updateOtherValue except:", e);
            return;
        }
        switch (currentPos) {
            case 0:
                if (mEditCurveItems.size() > 1) {
                    mEditCurveItems.get(1).setLongitude(newValue);
                }
                break;
            case 1:
                mEditCurveItems.get(0).setLongitude(newValue);
                break;
            case 2:
                if (mEditCurveItems.size() > 3) {
                    mEditCurveItems.get(3).setLongitude(newValue);
                }
                break;
            case 3:
                mEditCurveItems.get(2).setLongitude(newValue);
                break;
            default:
                break;
        }

        mEditCurveAdapter.refresh();
    }


    /**
     * 按指定格式格式化数值，无法解析时原样返回
     */
    private String appendPoint(String newValue, DecimalFormat format) {
        // Formats with the gain's DecimalFormat and replaces a comma with a dot, because
        // DecimalFormat uses the locale's decimal separator. "230.46" with "0.0" gives "230.5",
        // while "abc" comes back unchanged.
        double d = 0;
        try {
            d = Double.parseDouble(newValue);
            return (format != null) ? format.format(d).replace(",", ".") : (d + "");
        } catch (NumberFormatException e) {
            Logger2.logException(TAG, "format NumberFormatException", e);
            return newValue;
        }


    }

    /**
     * Only rows 1 and 3 are checked, each against its partner row 0 or 2. Any other row, union
     * mode being off, or a missing partner returns true.
     */
    private boolean isInBlockRange(int current) {
        if (!mIsCurveUnion) {
            return true;
        }
        try {
            if (current == 1) {
                return mEditCurveItems.get(1).getLongitude()
                        == mEditCurveItems.get(0).getLongitude();
            } else if (current == 3) {
                return mEditCurveItems.get(3).getLongitude()
                        == mEditCurveItems.get(2).getLongitude();
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "setBlockColor  Exception", e);
        }
        return true;
    }

    /**
     * 判断是否在界面定义的范围内
     */
    private boolean isInRange(String value, String range) {

        // A range such as "[184.0~312.8]" loses its brackets and is split on "~" into the
        // inclusive bounds 184.0 and 312.8. A range that does not split into exactly two parts
        // accepts any number, while text that is not a number is rejected.
        try {
            double valueDouble = Double.valueOf(value);
            if (valueDouble == Double.MIN_VALUE) {
                return false;
            }

            String newRanges = range.replaceAll("\\[", "").replaceAll("\\]", "");
            String arrayRange[] = newRanges.split("~");
            if (arrayRange.length != 2) {
                return true;
            }
            double min = Double.valueOf(arrayRange[0]);
            double max = Double.valueOf(arrayRange[1]);

            if (min <= valueDouble && valueDouble <= max) {
                return true;
            } else {
                return false;
            }

        } catch (NumberFormatException e) {
            Logger2.logException(TAG, "NumberFormatException", e);
            return false;
        }

    }

    /**
     * 判断是否比上个点要大
     */
    private boolean isBiggerThanLast(Integer pos, String value) {
        // Compares with the left (latitude) value of the row above and requires strictly greater,
        // so an equal value fails. Row 0 and text that is not a number both pass.
        try {
            double valueDouble = Double.valueOf(value);
            if (pos > 0) {
                if (valueDouble > mEditCurveItems.get(pos - 1).getLatitude()) {
                    return true;
                } else {
                    return false;
                }

            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            Logger2.logException(TAG, "NumberFormatException", e);
            return true;
        }

    }

    /**
     * 判断是否小于下个点
     */
    private boolean isSmallerThanNext(Integer pos, String value) {
        // Mirrors isBiggerThanLast against the row below: a strictly smaller value passes, and so
        // do the last row and text that is not a number.
        try {
            double valueDouble = Double.valueOf(value);
            if (pos < mEditCurveItems.size() - 1) {
                if (valueDouble < mEditCurveItems.get(pos + 1).getLatitude()) {
                    return true;
                } else {
                    return false;
                }

            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            Logger2.logException(TAG, "NumberFormatException", e);
            return true;
        }

    }

    /**
     * 刷新界面
     */
    private void refreshView(byte[] value) {
        // The reply must hold exactly num registers of two bytes each. Any other length is
        // reported as a read failure and the list is not built.
        if (value.length != num * 2) {
            Toast.makeText(context, getString(R.string.acquire_f), Toast.LENGTH_SHORT).show();
            return;
        }

        // 先解析有效点个数
        byte[] validNumValue = Arrays.copyOfRange(value, 0, 2);
        validNum = ByteUtils.bytesToShort(validNumValue);
        Logger2.info(TAG, "refreshView validNum:" + validNum);
        mTvCountDot.setText(validNum + "");

        //再根据每个点的值及增益，得到画点的值
        mEditCurveItems = new ArrayList<>();
        // Points follow the two count bytes, four bytes each: x in the first two, y in the next
        // two. So point index 1 reads x from bytes 6-7 and y from bytes 8-9, and raw x 2305 with
        // leftGain 10 becomes 230.5.
        for (int i = 0; i < validNum; i++) {
            byte[] itemValue =
                    Arrays.copyOfRange(value, BLOCK_SIZE * i + 2, BLOCK_SIZE * i + 2 + BLOCK_SIZE / 2);
            byte[] itemValue2 = Arrays.copyOfRange(value,
                    BLOCK_SIZE * i + 2 + BLOCK_SIZE / 2,
                    BLOCK_SIZE * i + 2 + BLOCK_SIZE);

            double xValue = ByteUtils.bytesToShort(itemValue);
            double yValue = ByteUtils.bytesToShort(itemValue2);
            xValue = xValue / leftGain;
            yValue = yValue / rightGain;
            mEditCurveItems.add(new GeoPoint((i + 1) + "", xValue, yValue));
        }

        //每一个行都设置处理事件，并显示
        mEditCurveAdapter = new CurveEditAdapter(mLvCosDot, this, mEditCurveItems, onEditFocusLeaveListener, onRefreshEditViewListener);
        mEditCurveAdapter.setFormats(getGainFormat(leftGain), getGainFormat(rightGain));
        mEditCurveAdapter.setRanges(curveLeftRange, curveRightRange);
        mEditCurveAdapter.refresh();

        // At most one icon is grayed here: a full list grays plus; otherwise a list at minNum
        // grays minus.
        if (mEditCurveItems.size() == editMaxRows) {
            addItem.setImageResource(R.drawable.gray_plus);
        } else if (mEditCurveItems.size() == minNum) {
            minusItem.setImageResource(R.drawable.gray_min);
        }
    }


    /**
     * lose focus event
     */
    CurveEditAdapter.EditFocusListener onEditFocusLeaveListener =
            new CurveEditAdapter.EditFocusListener() {
                // Called by the adapter when a cell is left. The hasFocus argument picks the
                // column: true for left (x), false for right (y). Empty text counts as 0. An
                // invalid value is still stored in the row and only marked red with a toast, so
                // commit must check again. The cell text is then replaced by the value formatted
                // for its gain.
                @Override
                public void onFocusChanged(final EditText ev, boolean hasFocus, final Integer pos) {
                    String newValue = ev.getText().toString();
                    Logger2.info(TAG, "onFocusLeave," + newValue);
                    if (newValue.isEmpty()) {
                        newValue = "0";
                    }
                    String result;

                    if (hasFocus) { //left
                        if (!isInRange(newValue, curveLeftRange))//调整x坐标时
                        {
                            mEditCurveAdapter.setTextColorByState(ev, 1);
                            Toast.makeText(ExpertEditCurveActivity.this, R.string.value_not_in, Toast.LENGTH_SHORT).show();
                        } else if (!isBiggerThanLast(pos, newValue)) {
                            mEditCurveAdapter.setTextColorByState(ev, 1);
                            Toast.makeText(ExpertEditCurveActivity.this, R.string.control_point_must_be_greater_than_previous, Toast.LENGTH_SHORT).show();
                        } else {
                            mEditCurveAdapter.setTextColorByState(ev, 0);
                        }
                        DecimalFormat leftFormat = new DecimalFormat(getGainFormat(leftGain));
                        result = appendPoint(newValue, leftFormat);


                        if (pos < mEditCurveItems.size()) {
                            try {
                                // The unrounded typed value is stored; rounding to the gain
                                // happens only in encodeData.
                                mEditCurveItems.get(pos).setLatitude(Double.parseDouble(newValue));
                            } catch (Exception e) {
                                Logger2.logException(TAG, "left setY except:", e);
                            }
                        }
                    } else {
                        if (!isInRange(newValue, curveRightRange)) {
                            mEditCurveAdapter.setTextColorByState(ev, 1);
                            Toast.makeText(ExpertEditCurveActivity.this, R.string.value_not_in, Toast.LENGTH_SHORT).show();
                        } else {
                            mEditCurveAdapter.setTextColorByState(ev, 0);
                            // Partner rows are synced only when the value is in range.
                            updateOtherValue(pos, newValue);
                        }
                        DecimalFormat rightFormat = new DecimalFormat(getGainFormat(rightGain));
                        result = appendPoint(newValue, rightFormat);

                        if (pos < mEditCurveItems.size()) {
                            try {
                                mEditCurveItems.get(pos).setLongitude(Double.parseDouble(newValue));
                            } catch (Exception e) {
                                Logger2.logException(TAG, "setY except:", e);
                                // If parsing fails, the right cell keeps its raw text instead of
                                // the formatted one.
                                return;
                            }
                        }
                    }

                    ev.setText(result);
                    ev.setSelection(ev.getText().length());

                }
            };


    /**
     * not focus event
     */
    CurveEditAdapter.EditInitListener onRefreshEditViewListener = new CurveEditAdapter.EditInitListener() {
        // Colors a cell whenever the adapter draws it, without changing any data. Left cells are
        // judged by range only; right cells by range and, in union mode, by matching their partner
        // row.
        @Override
        public void onCellInit(EditText ev, boolean hasFocus, Integer pos) {
            String newValue = ev.getText().toString();
            Logger2.info(TAG, "onRefreshEditView:" + newValue);
            if (hasFocus) {
                if (isInRange(newValue, curveLeftRange)) {
                    mEditCurveAdapter.setTextColorByState(ev, 0);
                } else {
                    mEditCurveAdapter.setTextColorByState(ev, 1);
                }

            } else {
                if (isInRange(newValue, curveRightRange) && isInBlockRange(pos)) {
                    mEditCurveAdapter.setTextColorByState(ev, 0);
                } else {
                    mEditCurveAdapter.setTextColorByState(ev, 1);
                }

            }

        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_add_dot:
                // New rows start at 0, 0 and are numbered after the last row. Capping at
                // editMaxRows keeps 2 + 4 * size within the num * 2 bytes that encodeData fills.
                if ((mEditCurveItems != null) && (mEditCurveItems.size()) < editMaxRows) {
                    mEditCurveItems.add(new GeoPoint(
                            (mEditCurveItems.size() + 1) + "",
                            0,
                            0));

                    if (mEditCurveAdapter != null) {
                        mEditCurveAdapter.setItems(mEditCurveItems);
                    }

                    validNum = mEditCurveItems.size();
                    mTvCountDot.setText(String.valueOf(validNum));
                    if (mEditCurveItems.size() == editMaxRows) {
                        addItem.setImageResource(R.drawable.gray_plus);
                    }

                    minusItem.setImageResource(R.drawable.minus_sign);
                }
                break;
            case R.id.iv_minus_dot:
                if ((mEditCurveItems != null) && (mEditCurveItems.size() > minNum)) {
                    // Always removes the last row, and never goes below minNum rows.
                    mEditCurveItems.remove(mEditCurveItems.size() - 1);
                    if (mEditCurveAdapter != null) {
                        mEditCurveAdapter.setItems(mEditCurveItems);
                    }
                    validNum = mEditCurveItems.size();
                    mTvCountDot.setText(String.valueOf(validNum));
                    if (mEditCurveItems.size() == minNum) {
                        minusItem.setImageResource(R.drawable.gray_min);
                    }
                    addItem.setImageResource(R.drawable.plus_sign);
                }
                break;
            case R.id.btn_commit:
                // No curve has been loaded, so there is nothing to write.
                if (mEditCurveAdapter == null) {
                    return;
                }
                ArrayList<GeoPoint> editCurveItems = mEditCurveAdapter.getItems();
                //检测数据正确性
                boolean left = true;
                boolean right = true;
                boolean pos = true;
                int isValid = 0;
                // Each shown row is checked again: left in range and strictly above the row
                // before, right in range and, in union mode, equal to its partner. Rows with no
                // child view in mLvCosDot are skipped, so their errors are not counted.
                for (int i = 0; i < editCurveItems.size(); i++) {
                    double leftValue = editCurveItems.get(i).getLatitude();
                    double rightValue = editCurveItems.get(i).getLongitude();
                    boolean leftInRange = isInRange(leftValue + "", curveLeftRange);
                    boolean rightInRange = isInRange(rightValue + "", curveRightRange);
                    boolean block = mIsCurveUnion ? isInBlockRange(i) : true;
                    boolean posValid = i == 0 || leftValue > editCurveItems.get(i - 1).getLatitude();


                    //设置颜色，只统计已显示的行
                    View view1 = mLvCosDot.getChildAt(i);
                    if (view1 != null) {
                        EditText startEditText = view1.findViewById(R.id.cos_pop_item_value_start);
                        EditText endEditText = view1.findViewById(R.id.cos_pop_item_value_end);
                        if (posValid && leftInRange) {
                            startEditText.setTextColor(Color.BLACK);
                        } else {
                            startEditText.setTextColor(Color.RED);
                            isValid++;
                            // left, right and pos keep the cause of the last failing cell, and are
                            // read only when exactly one cell failed.
                            left = leftInRange;
                            pos = posValid;
                        }

                        if (rightInRange && block) {
                            endEditText.setTextColor(Color.BLACK);
                        } else {
                            endEditText.setTextColor(Color.RED);
                            isValid++;
                            right = rightInRange;
                        }
                    }
                }

                Logger2.info(TAG, "onClick btn_commit:" + isValid);
                // With one bad cell, the toast names its cause. For example, a left value that is
                // in range but not above the row before leaves left true and pos false, which
                // gives the ordering message.
                if (isValid == 1) {

                    if (!left || !right) {
                        Toast.makeText(ExpertEditCurveActivity.this, R.string.value_not_in, Toast.LENGTH_SHORT).show();

                    } else if (!pos) {
                        Toast.makeText(ExpertEditCurveActivity.this, R.string.control_point_must_be_greater_than_previous, Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(this, R.string.exits_input_invalid_value, Toast.LENGTH_SHORT).show();
                    }

                    return;
                } else if (isValid > 1) {
                    Toast.makeText(this, R.string.exits_input_invalid_value, Toast.LENGTH_SHORT).show();
                    return;
                }

                showProgressDialog();

                //写参数
                Logger2.info(TAG, "editCurveItems.size = " + editCurveItems.size());
                writeData(editCurveItems);
                break;
            case R.id.tv_head_left:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Sends the encoded block to the address the curve was read from, with num as the register
     * count and tag 1084; the receiver treats action "3" as the result. Returns without sending if
     * the count or address is zero.
     */
    private void writeData(ArrayList<GeoPoint> editCurveItems) {
        Logger2.info(TAG, "editCurveItems.size = " + editCurveItems.size());

        int add = 0;
        if (getIntent() != null) {
            try {
                add = getIntent().getIntExtra(EDIT_CURVE_ADDRESS, 0);
            } catch (Exception e) {
                Logger2.logException(TAG, "getIntExtra Exception", e);
            }

        } else {
            Logger2.info(TAG, "NullPointerException happened to getIntent");
        }
        if (num == 0 || add == 0) {
            return;
        }
        byte[] writeBuf = encodeData(editCurveItems);

        showProgressDialog();

        Intent intent = new Intent(ExpertEditCurveActivity.this, ConnectService.class);
        intent.putExtra("REGISTER_VALUE", num);
        intent.putExtra("ADDR_OFFSET", add);
        intent.putExtra("CUSTOM_DATA", writeBuf);
        intent.putExtra("TAG",
                1084);//具体协议标识
        startService(intent);

    }

    /**
     * 根据曲线值拼接数据
     */
    private byte[] encodeData(ArrayList<GeoPoint> editCurveItems) {
        //缓冲区长度为寄存器个数的两倍
        byte[] writeBuf = new byte[num * 2];

        //总点的个数数据拼接
        byte[] validNumArray = ByteUtils.shortToBytes((short) editCurveItems.size());
        // The point count fills bytes 0-1. With 3 points in a 21-register block, bytes 2-13 hold
        // the points and bytes 14-41 stay zero.
        System.arraycopy(validNumArray, 0, writeBuf, 0, validNumArray.length);

        //自定义数据拼接
        for (int i = 0; i < editCurveItems.size(); i++) {
            // Values are scaled back by the gain and rounded to the nearest integer before the cast
            // to short: 230.49 with gain 10 gives 2305. Results outside the 16-bit range keep only
            // their low 16 bits, so 40000 is written as -25536.
            byte itemValue[] =
                    ByteUtils.shortToBytes((short) Math.round(editCurveItems.get(i).getLatitude() * leftGain));
            // x goes to offset 2 + 4i and y two bytes after it, the same layout refreshView reads.
            System.arraycopy(itemValue,
                    0,
                    writeBuf,
                    validNumArray.length + i * BLOCK_SIZE,
                    itemValue.length);
            byte itemValue2[] = ByteUtils.shortToBytes((short) Math.round(editCurveItems.get(i).getLongitude() * rightGain));
            System.arraycopy(itemValue2,
                    0,
                    writeBuf,
                    validNumArray.length + i * BLOCK_SIZE + BLOCK_SIZE / 2,
                    itemValue2.length);
        }
        return writeBuf;
    }

    /**
     * Handles every reply for this screen. The dialog is closed on each path except a successful
     * action 239, which is followed by a second read.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                // Curve read finished. A missing or failed response leaves the screen without an
                // adapter.
                case "238":
                    ReadSingleRegisterResponse result =
                            (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    closeProgressDialog();
                    if ((result == null) || !result.isResolveOk()) {
                        Toast.makeText(context, getString(R.string.acquire_f), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Logger2.info(TAG, "READ_EDIT_CURVE return ok");
                    byte[] data = result.getValue();
                    refreshView(data);
                    break;

                case "239":

                    result = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if ((result == null) || !result.isResolveOk()) {
                        closeProgressDialog();
                        Toast.makeText(context, getString(R.string.acquire_f), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    short voltage_level = ByteUtils.bytesToShort(result.getValue());
                    Logger2.info(TAG, "READ_VOLTAGE_LEVEL return:" + voltage_level);
                    double temp = voltage_level;
                    DecimalFormat format = new DecimalFormat(getGainFormat(leftGain));
                    // With a reading of 230 and leftGain 100, the pattern "0.00" gives
                    // "[184.00~312.80]".
                    curveLeftRange = "[" + format.format(temp * (MIN_MULT)).replace(",", ".") + "~" + format.format(temp * (MAX_MULT)).replace(",", ".") + "]";
                    ((TextView) findViewById(R.id.tv_left_range)).setText(curveLeftRange);
                    requestCurveData();
                    break;

                // On success the screen closes; on failure the edits stay so the user can commit
                // again.
                case "3":
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    closeProgressDialog();
                    if ((response != null) && response.isResolveOk()) {
                        Toast.makeText(context,
                                getString(R.string.setting_success),
                                Toast.LENGTH_SHORT).show();
                        finish();

                    } else {
                        Toast.makeText(context, getString(R.string.setting_f), Toast.LENGTH_SHORT).show();
                    }

                    break;
                // The message depends on whether a curve has been loaded: before that the failure
                // is shown as a read failure, after it as a write failure.
                case "err_":
                    closeProgressDialog();
                    Toast.makeText(context,
                            getString(mEditCurveAdapter == null ? R.string.acquire_f : R.string.setting_f),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver so later broadcasts no longer reach this finished screen.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }


    /**
     * Decimal pattern for a gain: 10, 100 and 1000 give one, two and three decimals, and any other
     * gain, including the default 1, gets one decimal.
     */
    private String getGainFormat(int gain) {
        switch (gain) {
            case 10:
                return "0.0";
            case 100:
                return "0.00";
            case 1000:
                return "0.000";
            default:
                return "0.0";
        }
    }
}

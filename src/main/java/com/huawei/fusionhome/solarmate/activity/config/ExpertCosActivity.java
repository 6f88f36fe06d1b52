/*
 * Reads a power-factor curve of up to ten points from the device through ConnectService, draws it
 * in a ChartView, and lets the user edit it in a popup and write it back. onCreate registers a
 * local broadcast receiver and then starts the read. The "179" broadcast carries raw register
 * bytes, which paraData and getSubBytes decode into 21 scaled strings; these fill mEditCurveItems
 * and the chart arrays. The edit popup binds a CurveEditAdapter whose two listeners colour invalid
 * cells. On commit, the points are validated and packed by writedata, and a successful "188"
 * broadcast triggers a fresh read. canEdit records whether the last read succeeded.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.view.ChartView;
import com.huawei.fusionhome.solarmate.adapter.CurveEditAdapter;
import com.huawei.fusionhome.solarmate.entity.GeoPoint;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.task.DeviceStatusReader;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.ArrayList;

/**
 * The activity is the click listener both for its own views and for the views inside the edit
 * popup, so onClick dispatches on view ids from both layouts.
 */
public class ExpertCosActivity extends MateBaseActivity implements View.OnClickListener {

    private static final String TAG = "ExpertCosActivity";
    /**
     * Divisors used by paraData, one per register: index 0 is the point count with divisor 1, then
     * each point's x (divisor 10) and y (divisor 1000). They match the x*10 and y*1000 scaling in
     * writedata. paraData reads only the first 21 entries.
     */
    private int[] cosDotGain = {1, 10, 1000, 10, 1000, 10, 1000, 10, 1000, 10, 1000, 10, 1000, 10, 1000, 10, 1000, 10, 1000, 10, 1000, 10, 1000};

    private ChartView mChartView;
    private PopupWindow mEditPop;
    private Context mContext;
    private LinearLayout mLvCosDot;
    private ImageView mIvCancle;
    private TextView mTvEdit;
    private String mSize;
    private TextView mTvCountDot;
    private ImageView mIvAddDot;
    private ImageView mIvMinusDot;
    private CurveEditAdapter mCosDotAdapter;
    private int mDataSize;
    private String[] mXDatas;
    private String[] mYDatas;
    /**
     * The curve as last read from the device. It is cleared and refilled on each successful read,
     * and showEditPopWindow binds it to the adapter.
     */
    private ArrayList<GeoPoint> mEditCurveItems = null;
    /**
     * Working list for the popup's add and remove buttons. It is reset to the same GeoPoint
     * references as mEditCurveItems after each read and each time the popup opens.
     */
    private ArrayList<GeoPoint> mEditCurveItemsTemp = null;
    /**
     * False after a failed read. onClick then refuses to open the editor, and setEditGray only
     * changes the look.
     */
    private boolean canEdit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expertcos);
        mContext = this;
        Logger2.info(TAG, "onCreate");
        initView();
        // The receiver is registered before readcosData starts the service, so a reply broadcast
        // cannot arrive while nobody is listening.
        initReciver();
        showProgressDialog();
        readcosData();
    }

    private void initChartView() {
        // Entries whose y value is exactly 0 match neither branch below and stay null in
        // chartYData.
        final String[] chartYData = new String[mYDatas.length];
        for (int i = 0; i < mYDatas.length; i++) {
            Double dY = Double.parseDouble(mYDatas[i]);
            // 将0.8~1和-1~-0.8的功率因数分别映射到0~1和-1~0
            if (dY > 0) {
                // Maps 0.8..1 linearly onto 0..1. For example, 0.9 gives 0.9*5-4 = 0.5, and the
                // negative branch maps -0.95 to -0.95*5+4 = -0.75.
                Double d = dY * 5 - 4;
                // A factor of exactly ±0.8 maps to 0. It is nudged to a tiny value so the mapped
                // point keeps the sign of the original factor.
                if (d == 0) {
                    d = 0.0000001;
                }
                chartYData[i] = d + "";
            }
            if (dY < 0) {
                Double d = dY * 5 + 4;
                if (d == 0) {
                    d = -0.0000001;
                }
                chartYData[i] = d + "";
            }
        }
        // The chart gets the mapped y strings together with the unchanged x strings from the read.
        mChartView.setInfo(getResources().getString(R.string.coscurve), chartYData, mXDatas);
        mChartView.invalidate();
    }

    private void initView() {
        mChartView = (ChartView) findViewById(R.id.chart_cos);
        TextView title_back = (TextView) findViewById(R.id.tv_head_left);
        RelativeLayout rlCos = (RelativeLayout) findViewById(R.id.rl_cos_edit);
        mTvEdit = (TextView) findViewById(R.id.tv_edit);
        rlCos.setOnClickListener(this);
        title_back.setOnClickListener(this);
    }

    /**
     * 读cos数据
     */
    private void readcosData() {
        Intent intent = new Intent(this, ConnectService.class);
        // Only the request code is sent. The result comes back asynchronously, and the receiver
        // dismisses the progress dialog that onCreate showed.
        intent.putExtra("TAG", 1120);
        startService(intent);
    }

    // 初始化接收器
    private void initReciver() {
        IntentFilter intentFilter = new IntentFilter();
        // "179" carries the curve read and "188" the write result. "err_" has no case in the
        // switch, so it only dismisses the progress dialog.
        intentFilter.addAction(String.valueOf(179));
        intentFilter.addAction("err_");
        intentFilter.addAction("188");
        // Registers on the base-class context; onDestroy must unregister through the same
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

    }

    /**
     * Gives the edit entry a disabled look after a failed read. Opening the editor is blocked by
     * canEdit, not by this styling.
     */
    private void setEditGray() {
        mTvEdit.setTextColor(Color.GRAY);
        //使用代码设置图片
        Drawable drawable = getResources().getDrawable(R.drawable.edit_gray);
        // 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mTvEdit.setCompoundDrawables(drawable, null, null, null);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast, including "err_", dismisses the progress dialog before the action
            // is inspected.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (intent.getAction()) {
                case "179"://读取曲线数据
                    ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    // A missing response is handled like a failed parse: editing is disabled and a
                    // failure toast is shown.
                    if (response == null) {
                        closeProgressDialog();
                        // 校准功率因素读取失败，不可编辑
                        canEdit = false;
                        setEditGray();
                        Toast.makeText(context, getString(R.string.get_cos_curve_fail), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (response.isResolveOk()) {
                        // 校准功率因素读取成功，可以编辑
                        canEdit = true;
                        try {
                            byte[] value = response.getValue();
                            // paraData always returns 21 strings: [0] is the point count, followed
                            // by x,y pairs in [1],[2], [3],[4] and so on.
                            String[] data = paraData(value);
                            Logger2.debug(TAG, "data.length = " + data.length);
                            if (data.length > 0) {
                                mSize = data[0];
                                Logger2.debug(TAG, "mSize = " + mSize);
                            }

                            // The existing list object is reused, so mEditCurveItemsTemp, which
                            // shares its GeoPoint references, is refreshed below.
                            if (mEditCurveItems != null) {
                                mEditCurveItems.clear();
                            } else {
                                mEditCurveItems = new ArrayList<>();
                            }

                            // 根据点位数组
                            mDataSize = Integer.parseInt(mSize);
                            // Integer.parseInt throws if the count string is not a plain integer.
                            // A count above 10 makes data[index + 1] run past index 20. Both cases
                            // land in the catch below, leaving the lists partly filled.
                            mXDatas = new String[mDataSize];
                            mYDatas = new String[mDataSize];
                            // Only odd indices produce a point, at slot (index-1)/2. With a count
                            // of 3, the loop runs over indices 1..5. It builds A from
                            // data[1],data[2], B from data[3],data[4], and the third point, named
                            // by SolarUtils.indexToLetter(2), from data[5],data[6].
                            for (int index = 1; index < mDataSize * 2; index++) {
                                if (index == 1) {
                                    GeoPoint geoPoint1 = new GeoPoint("A", stringToDouble(data[1]), stringToDouble(data[2]));
                                    mXDatas[0] = data[1];
                                    mYDatas[0] = data[2];
                                    mEditCurveItems.add(geoPoint1);
                                } else if (index == 3) {
                                    GeoPoint geoPoint2 = new GeoPoint("B", stringToDouble(data[3]), stringToDouble(data[4]));
                                    mXDatas[1] = data[3];
                                    mYDatas[1] = data[4];
                                    mEditCurveItems.add(geoPoint2);
                                } else if ((index - 1) % 2 == 0) {
                                    GeoPoint geoPoint1 = new GeoPoint();
                                    geoPoint1.setName(SolarUtils.indexToLetter((index - 1) / 2));
                                    geoPoint1.setLatitude(stringToDouble(data[index]));
                                    geoPoint1.setLongitude(stringToDouble(data[index + 1]));
                                    mEditCurveItems.add(geoPoint1);
                                    mXDatas[(index - 1) / 2] = data[index];
                                    mYDatas[(index - 1) / 2] = data[index + 1];
                                }
                            }

                            // The temp list receives the same GeoPoint objects, not copies.
                            // Changing a point's values through one list shows in the other.
                            if (mEditCurveItemsTemp == null) {
                                mEditCurveItemsTemp = new ArrayList<>();
                                mEditCurveItemsTemp.addAll(mEditCurveItems);
                            } else {
                                mEditCurveItemsTemp.clear();
                                mEditCurveItemsTemp.addAll(mEditCurveItems);
                            }
                            // 根据返回值生成图形
                            initChartView();

                        } catch (Exception e) {
                            // canEdit was already set to true above. After an exception the editor
                            // can still open, but only if at least one point was added.
                            Logger2.warn(TAG, " msg = " + e.getMessage(), e);
                        }
                    } else {
                        // 校准功率因素读取失败，不可编辑
                        canEdit = false;
                        Toast.makeText(context, getString(R.string.get_cos_curve_fail), Toast.LENGTH_SHORT).show();
                        closeProgressDialog();
                        setEditGray();
                    }
                    break;
                case "188"://写曲线
                    Response response2 = (Response) intent.getSerializableExtra("RESPONSE");
                    // On a failed write, the chart and lists keep the last values read from the
                    // device.
                    if (response2 == null || !response2.isResolveOk()) {
                        Toast.makeText(context, context.getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(context, context.getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                    // After a successful write, the curve is read again so the chart and lists
                    // reflect what the device now holds. The dialog is not shown again for this
                    // read.
                    readcosData();
                    break;
            }
        }
    };

    /**
     * 字符串转换成double
     *
     * @param value
     * @return
     */
    private double stringToDouble(String value) {
        // Unparseable text yields 0 and is logged. A null value makes Double.parseDouble throw
        // NullPointerException, which this catch does not handle.
        double doubleValue = 0;
        try {
            doubleValue = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, " Type conversion error msg = " + e.getMessage(), e);
        }
        return doubleValue;
    }

    /**
     * 解析收到的数据 循环赋值 temp
     *
     * @param dataFromDevice
     * @return 输入/获取配置数据
     */
    private String[] paraData(byte[] dataFromDevice) {
        // Byte offset into the device payload; it advances by 2 per register.
        int dataIndex = 0;
        // 21 registers are one count plus ten x,y pairs, which matches the 42 bytes writedata
        // sends.
        String[] temp = new String[21];
        for (int j = 0; j < temp.length; j++) {
            int t = -1;
            // getSubBytes always returns 2 bytes here, padding with zeros past the end of the
            // payload. It returns 0 bytes only for a null payload, which leaves t at -1.
            byte[] dealTempBytes = getSubBytes(dataFromDevice, dataIndex, 2);
            if (dealTempBytes.length == 4) {
                t = ByteUtils.bytesToInt(dealTempBytes);
            } else if (dealTempBytes.length == 2) {
                t = ByteUtils.bytesToShort(dealTempBytes);
            }
            // Scales the raw register by its divisor from cosDotGain. For example, a raw x of 505
            // is divided by 10 and a raw y of 950 by 1000.
            temp[j] = DeviceStatusReader.formatScaled(t, cosDotGain[j], "");
            dataIndex += 2;
            Logger2.info(TAG, "temp[" + j + "] =" + t + "result[ " + j + "] =" + temp[j]);
        }
        return temp;
    }

    /**
     * 获取字节数组的子数组(以防下角标越界)
     *
     * @return 获得的数组
     */
    private byte[] getSubBytes(byte[] data, int start, int length) {
        // A null input gives an empty array. Positions beyond the end of data are filled with 0,
        // so the result always has the requested length.
        if (data == null) {
            return new byte[0];
        }
        int dLen = data.length;
        byte[] array = new byte[length];
        for (int i = start, j = 0; i < start + length; i++) {
            if (i < dLen) {
                array[j++] = data[i];
            } else {
                array[j++] = 0;
            }
        }
        return array;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The editor opens only after a successful read that produced points, and it ignores
            // rapid double clicks.
            case R.id.rl_cos_edit:
                // 校准功率因素读取失败，点击编辑不进行任何操作
                if (canEdit && mEditCurveItems != null && mEditCurveItems.size()>0 && !CommonUtils.isDoubleClick()) {
                    showEditPopWindow();
                }
                break;
            case R.id.tv_head_left:
                finish();
                break;
            case R.id.iv_cancle:
                // mEditPop exists once showEditPopWindow has run; the cancel icon is part of that
                // popup.
                if (mEditPop.isShowing()) {
                    mEditPop.dismiss();
                }
                break;
            case R.id.iv_add_dot:
                // At most 10 points fit in the 42-byte layout that writedata sends.
                if (mEditCurveItemsTemp != null && mEditCurveItemsTemp.size() < 10) {
                    // A new point starts at (0, 0). A factor of 0 fails the commit range check
                    // until the user edits it.
                    mEditCurveItemsTemp.add(new GeoPoint(SolarUtils.indexToLetter(mEditCurveItemsTemp.size()), 0d, 0d));
                    if (mCosDotAdapter != null) {
                        mCosDotAdapter.setItems(mEditCurveItemsTemp);
                    }
                    // Shows the size of the working list, which can now differ from the count read
                    // from the device.
                    mTvCountDot.setText(String.valueOf(mEditCurveItemsTemp.size()));
                    if (mEditCurveItemsTemp.size() == 10) {
                        mIvAddDot.setImageResource(R.drawable.gray_plus);
                    }
                    mIvMinusDot.setImageResource(R.drawable.minus_sign);
                }
                break;
            case R.id.iv_minus_dot:
                // A curve keeps at least two points; the minus icon turns gray at that limit.
                if (mEditCurveItemsTemp != null && mEditCurveItemsTemp.size() > 2) {
                    mEditCurveItemsTemp.remove(mEditCurveItemsTemp.size() - 1);
                    if (mCosDotAdapter != null) {
                        mCosDotAdapter.setItems(mEditCurveItemsTemp);
                    }
                    mTvCountDot.setText(String.valueOf(mEditCurveItemsTemp.size()));
                    if (mEditCurveItemsTemp.size() == 2) {
                        mIvMinusDot.setImageResource(R.drawable.gray_min);
                    }
                    mIvAddDot.setImageResource(R.drawable.plus_sign);
                }
                break;
            case R.id.btn_commit:
                if (mCosDotAdapter != null) {
                    // Validation uses the adapter's current items, not mEditCurveItems.
                    ArrayList<GeoPoint> editCurveItems = mCosDotAdapter.getItems();
                    boolean valuePointFlag = false;
                    boolean noValueRangeFlag = false;
                    boolean smallLastPointFlag = false;
                    boolean badEditFlag = false;
                    for (int i = 0; i < editCurveItems.size(); i++) {
                        double valuePoint = editCurveItems.get(i).getLatitude();
                        // Each x must lie in 0..100 inclusive.
                        if (valuePoint < 0 || valuePoint > 100) {
                            noValueRangeFlag = true;
                        }
                        if (i > 0) {
                            // x must strictly increase. A row whose x is equal to or below the
                            // previous one gets its start field coloured red through the row view
                            // at the same index in mLvCosDot.
                            double curentPoint = editCurveItems.get(i).getLatitude() - editCurveItems.get(i - 1).getLatitude();
                            if (curentPoint <= 0) {
                                View itemView = mLvCosDot.getChildAt(i);
                                if (itemView != null) {
                                    EditText etValueStart = (EditText) itemView.findViewById(R.id.cos_pop_item_value_start);
                                    etValueStart.setTextColor(Color.RED);
                                }
                                smallLastPointFlag = true;
                            }
                            // A point identical in both x and y to the previous one counts as a
                            // repeat. It also sets smallLastPointFlag, but the repeat message is
                            // checked first.
                            if (curentPoint == 0 && editCurveItems.get(i).getLongitude() - editCurveItems.get(i - 1).getLongitude() == 0) {
                                valuePointFlag = true;
                            }
                        }
                        double factor = editCurveItems.get(i).getLongitude();
                        // Accepted factors are -1 < f <= -0.8 or 0.8 <= f <= 1. For example, 0.75
                        // and -1 are rejected, while -0.8 and 1 pass.
                        if (factor <= -1 || factor > 1 || (factor < 0.8 && factor > -0.8)) {
                            badEditFlag = true;
                        }
                    }
                    // Only the first failing rule is reported, in this order: repeat, x range, x
                    // order, factor range.
                    if (valuePointFlag) {
                        Toast.makeText(mContext, R.string.value_repeat, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (noValueRangeFlag) {
                        Toast.makeText(mContext, R.string.pn_scope_limitation, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (smallLastPointFlag) {
                        Toast.makeText(mContext, R.string.pn_large_last_point, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (badEditFlag) {
                        Toast.makeText(mContext, R.string.please_edit_range, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mEditPop.dismiss();
                    // The adapter is dropped so the focus listeners stop acting on cells of the
                    // dismissed popup.
                    mCosDotAdapter = null;
                    showProgressDialog();
                    Logger2.debug(TAG, "editCurveItems.size = " + editCurveItems.size());
                    writedata(editCurveItems);
                }
                break;
        }
    }

    private void writedata(ArrayList<GeoPoint> editCurveItems) {
        // The layout is a 2-byte count at offset 0, followed by point i as x at 2+4i and y at
        // 4+4i. Ten points fill exactly 42 bytes, and unused slots stay zero.
        byte[] dataBytes = new byte[42];
        byte[] dataIndex = ByteUtils.shortToBytes((short) editCurveItems.size());
        System.arraycopy(dataIndex, 0, dataBytes, 0, dataIndex.length);
        Logger2.debug(TAG, "sizeBytes.length = " + dataIndex.length);
        for (int i = 0; i < editCurveItems.size(); i++) {
            // The short cast truncates toward zero. For example, x = 50.55 becomes 505 and y =
            // -0.9 becomes -900.
            byte[] dataX = ByteUtils.shortToBytes((short) (editCurveItems.get(i).getLatitude() * 10));
            System.arraycopy(dataX, 0, dataBytes, dataIndex.length + 4 * i, dataX.length);
            Logger2.debug(TAG, "dataX " + i + "= " + ByteUtils.bytesToHexString(dataBytes));
            byte[] dataY = ByteUtils.shortToBytes((short) (editCurveItems.get(i).getLongitude() * 1000));
            System.arraycopy(dataY, 0, dataBytes, dataIndex.length + 4 * i + 2, dataY.length);
            Logger2.debug(TAG, "dataY" + i + "= " + ByteUtils.bytesToHexString(dataBytes));
        }
        Intent intent = new Intent(mContext, ConnectService.class);
        intent.putExtra("TAG", 1125);
        // Write starting at register 55001, with 0x15 = 21 registers (42 bytes). REQ_TYPE 188
        // matches the "188" action handled in the receiver.
        intent.putExtra("ADDR_OFFSET", 55001);
        intent.putExtra("REGISTER_VALUE", 0x15);
        intent.putExtra("CUSTOM_DATA", dataBytes);
        intent.putExtra("REQ_TYPE", 188);
        startService(intent);
    }

    private void showEditPopWindow() {
        // Each open inflates a new popup, so the icons and count field start fresh every time.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.expert_cos_pop, null);
        // 设置PopupWindow的视图内容
        mEditPop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        //	点击空白处时，隐藏掉pop窗口
        mEditPop.setBackgroundDrawable(new BitmapDrawable());
        // The background drawable together with outside-touchable lets a tap outside the popup
        // dismiss it.
        mEditPop.setOutsideTouchable(true);
        //设置popupWindow可获取焦点
        mEditPop.setFocusable(true);
        mLvCosDot = (LinearLayout) contentView.findViewById(R.id.lv_dot);
        mIvCancle = (ImageView) contentView.findViewById(R.id.iv_cancle);
        mIvCancle.setOnClickListener(this);
        mTvCountDot = (TextView) contentView.findViewById(R.id.tv_count_dot);
        // The count shows mSize from the last device read, not the working list size.
        mTvCountDot.setText(mSize);
        mIvAddDot = (ImageView) contentView.findViewById(R.id.iv_add_dot);
        mIvMinusDot = (ImageView) contentView.findViewById(R.id.iv_minus_dot);
        Button btnCommit = (Button) contentView.findViewById(R.id.btn_commit);
        btnCommit.setOnClickListener(this);
        mIvMinusDot.setOnClickListener(this);
        mIvAddDot.setOnClickListener(this);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        mEditPop.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the activity window while the popup is shown; the dismiss listener restores full
        // opacity.
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        if (mEditCurveItems != null && mEditCurveItems.size()>0) {
            // The adapter starts on mEditCurveItems. The add and minus buttons later swap in
            // mEditCurveItemsTemp through setItems.
            mCosDotAdapter = new CurveEditAdapter(mLvCosDot, mContext, mEditCurveItems, onEditFocusLeaveListener, onRefreshEditViewListener);
            mCosDotAdapter.refresh();
            Logger2.debug(TAG, "mEditCurveItems.size = " + mEditCurveItems.size());

            // Any points added or removed in an earlier popup session are discarded by resetting
            // to the last read curve.
            if (mEditCurveItemsTemp != null && mEditCurveItemsTemp.size()>0) {
                mEditCurveItemsTemp.clear();
                mEditCurveItemsTemp.addAll(mEditCurveItems);
            } else {
                mEditCurveItemsTemp = new ArrayList<>();
                mEditCurveItemsTemp.addAll(mEditCurveItems);
            }

            // Only the icon at the reached limit is grayed. The other icon keeps its default from
            // the layout.
            if (mEditCurveItemsTemp.size() == 10) {
                mIvAddDot.setImageResource(R.drawable.gray_plus);
            } else if (mEditCurveItemsTemp.size() == 2) {
                mIvMinusDot.setImageResource(R.drawable.gray_min);
            }

        }

        mEditPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the adapter makes onFocusChanged return early for any late focus
                // events.
                if (mCosDotAdapter != null) {
                    mCosDotAdapter = null;
                }
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
            }
        });
    }

    // cos 点失去焦点
    private CurveEditAdapter.EditFocusListener onEditFocusLeaveListener = new CurveEditAdapter.EditFocusListener() {

        @Override
        public void onFocusChanged(EditText editText, boolean isVoltage, Integer position) {
            // Focus changes that arrive after the popup was dismissed or committed are ignored.
            if (mCosDotAdapter == null) {
                return;
            }
            // The isVoltage cells hold the x value (latitude), which must be in 0..100 and must
            // not be below the previous point's x.
            if (isVoltage) {
                String editTextString = editText.getText().toString();
                double editTextDouble = stringToDouble(editTextString);
                if (position > 0) {
                    // 某点的值不能小于前一点的值
                    if (mEditCurveItemsTemp.get(position - 1).getLatitude() > editTextDouble) {
                        // The previous point is taken from mEditCurveItemsTemp, the list the add
                        // and minus buttons keep in sync with the adapter.
                        mCosDotAdapter.setTextColorByState(editText, 1);
                    } else {
                        mCosDotAdapter.setTextColorByState(editText, 0);
                    }
                }
                if (editTextDouble > 100 || editTextDouble < 0) {
                    // pn超过100,小于0
                    mCosDotAdapter.setTextColorByState(editText, 1);
                } else if (position == 0 || mEditCurveItemsTemp.get(position - 1).getLatitude() <= editTextDouble) {
                    // The normal colour is restored only when the value is in range and not below
                    // the previous x, so an out-of-range value stays red.
                    mCosDotAdapter.setTextColorByState(editText, 0);
                }
            } else {
                String editTextString = editText.getText().toString();
                double editTextDouble = stringToDouble(editTextString);
                // Same factor range as the commit check: -1 < f <= -0.8 or 0.8 <= f <= 1.
                if (editTextDouble > 1 || editTextDouble <= -1 || (editTextDouble < 0.8 && editTextDouble > -0.8)) {
                    mCosDotAdapter.setTextColorByState(editText, 1);
                } else {
                    mCosDotAdapter.setTextColorByState(editText, 0);
                }

                // The hint depends only on the sign of the factor: a positive factor shows one
                // message, a negative factor the other, and 0 shows none.
                if (editTextDouble > 0 && editTextDouble <= 1) {
                    Toast.makeText(mContext, mContext.getString(R.string.reactive_power_large_the_network_voltage), Toast.LENGTH_SHORT).show();
                } else if (editTextDouble < 0 && editTextDouble >= -1) {
                    Toast.makeText(mContext, mContext.getString(R.string.reactive_power_reduce_the_network_voltage), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    // 刷新点
    private CurveEditAdapter.EditInitListener onRefreshEditViewListener = new CurveEditAdapter.EditInitListener() {

        @Override
        public void onCellInit(EditText editText, boolean isVoltage, Integer position) {
            //	 重置editview时，判断值是否在规定范围内
            String textString = editText.getText().toString();
            // Applies the range rules when the adapter builds or redraws a cell; neighbouring
            // points are not compared here.
            if (isVoltage) {
                double editTextDouble = stringToDouble(textString);
                if (editTextDouble > 100 || editTextDouble < 0) {
                    // pn超过100,小于0
                    mCosDotAdapter.setTextColorByState(editText, 1);
                } else {
                    mCosDotAdapter.setTextColorByState(editText, 0);
                }
            } else {
                double editTextDouble = stringToDouble(textString);
                // This marks a factor cell red but never resets it to normal. On the negative
                // side, only values below -1 count as out of range here.
                if (editTextDouble > 1 || editTextDouble < -1 || (editTextDouble < 0.8 && editTextDouble > -0.8)) {
                    mCosDotAdapter.setTextColorByState(editText, 1);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        Logger2.info(TAG, "onDestroy");
        // Unregisters through the same base-class context used in initReciver, so the receiver
        // stops getting broadcasts after the activity is destroyed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        super.onDestroy();
    }
}

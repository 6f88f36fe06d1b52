/*
 * Builds a status diagram of inverter, meter, grid, battery and PV rows as one FrameLayout whose
 * children are created in the constructor, sized from fractions of the screen width, and placed by
 * hand in onLayout. initStruct decides which parts show: battery, meter, and how many PV rows.
 * setDeviceStatusInfo pushes a new data object through initData, then requests a new layout.
 * initData fills the text views and works out from the PV currents whether any PV is running. It
 * then starts or reverses the flow-line animations and refills the lists that the inverter, meter
 * and battery click handlers pass to the dialogs. All sizes depend on screenWidth, so
 * initViewUtils must run before any child is built.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.PvinfosView;
import com.huawei.fusionhome.solarmate.g.d;
import com.huawei.fusionhome.solarmate.g.q;
import com.huawei.fusionhome.solarmate.i.b.a;
import com.huawei.fusionhome.solarmate.i.b.b;
import com.huawei.fusionhome.solarmate.i.o;
import com.huawei.fusionhome.solarmate.i.s;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 设备状态自定义链接控件
 **/

public class DeviceStatusFrameLayout extends FrameLayout {
    private static final String TAG = "DeviceStatusFrameLayout";
    private a listDialog;
    /**
     * Dialog shown only for the inverter image; the meter and battery hit areas share listDialog
     * through showDialog.
     */
    private b listDialogForInverter;
    /**
     * The three lists are owned here and are cleared and refilled on every initData call. The
     * click handlers pass them to the dialogs by reference.
     */
    private List<q> inverterInfos;
    private List<q> iammterInfos;
    private List<q> batterys;
    /**
     * Used both as the thickness passed to every FlowLine and, through TEXT_SIZE, as the text size
     * of most labels.
     */
    public static final int FLOW_HEI = 10;
    public static final int TEXT_SIZE = FLOW_HEI;
    // 画笔线宽
    private static final float STOKEWIDTH = 2.0f;
    /**
     * One row per PV, rebuilt by initPvStruct only when the count changes. Index i is shown as
     * "PV" + (i + 1).
     */
    private PvinfosView[] pvinfosViews;
    private d deviceStatusInfo;
    private LinearLayout allEle;
    private ImageView ivPowerGrid;

    private ImageView ivAmmter;
    private TextView inputName;
    private TextView inputPower;
    private TextView outputName;
    private TextView outputPowerP;
    private ImageView ivInverter;
    private TextView tvInverterDesc;
    private TextView tvInverterPower;
    private TextView ammterEleP;
    private TextView ammterEleQ;
    private TextView ammterPower;
    private TextView A_V;
    private TextView A_A;
    private LinearLayout ammterContainer;
    private LinearLayout batteryContainer;
    private TextView ammterName;
    private TextView ammterType;
    private TextView batteryEle;

    private FlowLine flowLineInverterLeft;
    private FlowLine flowLineInverterRight;

    private FlowLine flowLineInverterBottom;
    private FlowLine flowLineAmmeterRight;
    private FlowLine flowLineNoBattery;
    private FlowLine flowLineNoAmmeter;
    private TextView workMode;
    private TextView batteryPower;
    private TextView batteryValue;
    private ImageView ivBattery;


    private int heightInverter;
    private int heightInverterDesc;
    private int pvLeft;
    /**
     * Voltage and current strings from the data object. Entry i feeds PV row i, and getPvInfos
     * stops at the shorter of the two arrays.
     */
    private String[] pvs_V, pvs_A;
    private Context context;
    private TextView ivAmmterClick;
    private TextView ivBatteryClick;
    private Paint mPaint;
    private Paint mTextPaint;

    /**
     * Set to 0 when a non-zero battery power does not start with "-", and to 1 when it does. It
     * only changes while a PV is running.
     */
    private int orizention = 0;
    /**
     * Gap in pixels above the horizontal flow lines, added after the description height in both
     * onMeasure and onLayout.
     */
    private static final int MARGIN_TOP_INVERTER_DESC = 40;
    /**
     * Only used to measure heightInverterDesc in initViewUtils. The description view's real text
     * comes from the data object.
     */
    private String strInverterDesc = "NA";
    private static final String INVERTER_POWER_UNITS = "kW";
    /**
     * Battery percentage ring. Its width is screenWidth / 20, for example 54 px on a 1080 px
     * screen.
     */
    private CricleProgress arcProgress;
    private int heightBatteryPercentage;
    private int screenWidth;
    /**
     * Line thickness reported by the left flow line. onLayout adds half of it to line tops so
     * images are centred on the line rather than on its top edge.
     */
    private int lineWidth;
    /**
     * Whichever left line is active: flowLineInverterLeft with a battery, or the half-height
     * flowLineNoBattery without one. onMeasure and onLayout always read this field, so hiding the
     * battery shrinks the measured height.
     */
    private FlowLine inverterLeft;
    private LinearLayout AEle;

    /**
     * 该楼层控件控制左边的线的宽度
     */
    private int widthLineLeftInverter;
    /**
     * 该楼层控件控制左边的线的高度
     */
    private int heightLineLeftInverter;
    /**
     * 该楼层控件控制右边的线的宽度
     */
    private int widthLineRightInverter;
    /**
     * 该楼层控件控制右边的线的高度
     */
    private int heightLineRightAmmeter;
    /**
     * 右边电表的宽度
     */
    private int widthLineRightAmmeter;

    /**
     * 逆变器的大小应该是一样多的
     */
    private int widthInverter;

    /**
     * 电网图片宽度
     */
    private int widthPowerGrid;

    /**
     * 底部的宽度
     */
    private int widthLineBottomInverter;

    /**
     * screenWidth * 8 / 25, for example 345 px at 1080 px wide, with integer division dropping the
     * fraction.
     */
    private int heightLineBottomInverter;


    public DeviceStatusFrameLayout(Context context) {
        super(context);
    }

    /**
     * 构造器
     *
     * @param context
     * @param attrs
     */
    public DeviceStatusFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the context because the generator methods and initPvStruct create their children
        // from this field.
        this.context = context;
        inverterInfos = new ArrayList<>();
        iammterInfos = new ArrayList<>();
        batterys = new ArrayList<>();
        listDialog = new a(context);
        listDialogForInverter = new b(context);

        // Must run before any FlowLine or image is built, because every width and height passed to
        // them below is still 0 until initViewUtils computes it.
        orizention = 0;
        // 先获取该实体类
        this.deviceStatusInfo = new d();
        initViewUtils();

        flowLineInverterLeft = new FlowLine(context, widthLineLeftInverter, heightLineLeftInverter,
            FLOW_HEI, 4097);
        // lineWidth is read right after the left line is built, so every later centring step in
        // onLayout uses this line's thickness.
        this.lineWidth = flowLineInverterLeft.getLineWidth();
        inverterLeft = flowLineInverterLeft;
        addView(flowLineInverterLeft);

        // Half the height of the normal left line, so with no battery the diagram and the PV rows
        // start higher.
        flowLineNoBattery = new FlowLine(context, widthLineLeftInverter, heightLineLeftInverter / 2, FLOW_HEI,
            4097);
        flowLineNoBattery.setVisibility(GONE);
        addView(flowLineNoBattery);

        ivInverter = new ImageView(context);
        ivInverter.setImageResource(R.drawable.dev_status_inverter);
        ViewGroup.LayoutParams layoutInverter = new ViewGroup.LayoutParams(widthInverter, heightInverter);
        ivInverter.setLayoutParams(layoutInverter);
        ivInverter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listDialogForInverter != null) {
                    if (!listDialogForInverter.isShowing()) {
                        // The list is handed over only when the dialog is not already showing, so
                        // a second tap while it is open does nothing.
                        listDialogForInverter.a(inverterInfos);
                        listDialogForInverter.a();
                    }
                }
            }
        });
        addView(ivInverter);

        tvInverterPower = new TextView(context);
        tvInverterPower.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        tvInverterPower.setTextSize(TEXT_SIZE);
        tvInverterPower.setText("N/A");
        addView(tvInverterPower);

        tvInverterDesc = new TextView(context);
        tvInverterDesc.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        tvInverterDesc.setTextSize(TEXT_SIZE);
        addView(tvInverterDesc);

        inputName = new TextView(context);
        inputPower = new TextView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        inputName.setLayoutParams(params);
        inputName.setTextSize(TEXT_SIZE);
        inputName.setText(R.string.input);
        inputPower.setLayoutParams(params);
        inputPower.setTextSize(TEXT_SIZE);
        addView(inputName);
        addView(inputPower);

        outputName = new TextView(context);
        outputPowerP = new TextView(context);
        outputPowerP.setLayoutParams(params);
        outputPowerP.setTextSize(TEXT_SIZE);
        outputName.setLayoutParams(params);
        outputName.setTextSize(TEXT_SIZE);
        outputName.setText(R.string.output);
        addView(outputName);
        addView(outputPowerP);


        A_V = new TextView(context);
        A_V.setLayoutParams(params);
        A_A = new TextView(context);
        A_A.setLayoutParams(params);
        // generatorEle also creates workMode as a side effect, so this call must come before
        // initData and hideBattery, which both use workMode.
        AEle = generatorEle("A", A_V, A_A);
        // generatorAllEle adds AEle, so AEle has to be built on the line above first.
        allEle = generatorAllEle();
        addView(allEle);

        ammterEleP = new TextView(context);
        ammterEleP.setLayoutParams(params);
        ammterEleP.setTextSize(TEXT_SIZE);

        ammterEleQ = new TextView(context);
        ammterEleQ.setLayoutParams(params);
        ammterEleQ.setTextSize(TEXT_SIZE);
        ammterPower = new TextView(context);

        ammterPower.setLayoutParams(params);
        ammterPower.setTextSize(TEXT_SIZE);

        // 产生电表的电流电压...
        ammterContainer = generatorAmmterContainer();
        addView(ammterContainer, params);

        flowLineInverterRight = new FlowLine(context, widthLineRightInverter, 0, FLOW_HEI,
            272);
        addView(flowLineInverterRight);

        ivAmmterClick = new TextView(context);
        // The transparent view is a 40 x 40 touch target that onLayout centres on the meter image.
        // Its click opens listDialog with the meter list.
        int width = s.b(context, 40.0f);
        int height = s.b(context, 40.0f);
        ivAmmterClick.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        ivAmmterClick.setBackgroundResource(android.R.color.transparent);
        ivAmmterClick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(iammterInfos);
            }
        });
        addView(ivAmmterClick);

        ivAmmter = new ImageView(context);
        ivAmmter.setImageResource(R.drawable.ammeter);
        ViewGroup.LayoutParams layParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        ivAmmter.setLayoutParams(layParams);
        addView(ivAmmter);

        flowLineAmmeterRight = new FlowLine(context, widthLineRightAmmeter, heightLineRightAmmeter, FLOW_HEI,
            272);
        addView(flowLineAmmeterRight);

        // Used instead of the inverter-right line when there is no meter. It spans both right-hand
        // line widths plus 30 px, for example 180 + 30 + 162 = 372 px on a 1080 px screen.
        flowLineNoAmmeter = new FlowLine(context, widthLineRightInverter + 30 + widthLineRightAmmeter,
            heightLineRightAmmeter, FLOW_HEI, 272);
        flowLineNoAmmeter.setVisibility(GONE);
        addView(flowLineNoAmmeter);


        ivPowerGrid = new ImageView(context);
        ivPowerGrid.setImageResource(R.drawable.power_grid);
        ivPowerGrid.setLayoutParams(new ViewGroup.LayoutParams(widthPowerGrid, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(ivPowerGrid);

        flowLineInverterBottom = new FlowLine(context, widthLineBottomInverter, heightLineBottomInverter, FLOW_HEI,
            257);
        addView(flowLineInverterBottom);

        // 电池百分比
        int width1 = screenWidth / 20;
        arcProgress = new CricleProgress(context, width1);
        addView(arcProgress);
        // 添加透明按钮
        ivBatteryClick = new TextView(context);
        int width2 = s.b(context, 40.0f);
        int height2 = s.b(context, 40.0f);
        ivBatteryClick.setLayoutParams(new ViewGroup.LayoutParams(width2, height2));
        ivBatteryClick.setBackgroundResource(android.R.color.transparent);
        ivBatteryClick.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(batterys);
            }
        });
        addView(ivBatteryClick);

        // 产生中间的图
        ivBattery = new ImageView(context);
        ivBattery.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        ivBattery.setImageResource(R.drawable.power_colletion);

        addView(ivBattery);

        // 电表有关的
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        ammterType = new TextView(context);
        ammterType.setLayoutParams(layoutParams);
        ammterType.setTextSize(TEXT_SIZE);

        addView(ammterType);
        ammterName = new TextView(context);
        ammterName.setLayoutParams(layoutParams);
        ammterName.setText(R.string.db_text);
        ammterName.setTextSize(TEXT_SIZE);

        addView(ammterName);
        // generatorBattery also creates batteryValue, which initStruct later writes the battery
        // type into.
        batteryContainer = generatorBattery();
        addView(batteryContainer);

        batteryPower = new TextView(context);
        batteryPower.setLayoutParams(params);
        addView(batteryPower);

        batteryEle = new TextView(context);
        batteryEle.setLayoutParams(params);
        batteryEle.setTextSize(TEXT_SIZE);
        batteryEle.setText("");
        addView(batteryEle);

        if (s.b()) {
            deviceStatusInfo.a();
        }

        // 对数据进行填充
        initData(deviceStatusInfo);

    }

    private void showDialog(List<q> deviceStatusBatterys) {
        // Any list the caller passes goes to the shared dialog, and only when the dialog is not
        // already open.
        if (listDialog != null) {
            if (!listDialog.isShowing()) {
                listDialog.a(deviceStatusBatterys);
                listDialog.a();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is then replaced by the full screen width. The height is built from the
        // description, half the inverter, the active left line, and a fixed amount per PV row.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int hei_PVinfo_hei = s.b(context, 100.0f);

        // For example, with a 1080 px screen, a 30 px description and a 648 px left line, the
        // height is 40 + 30 + 108 + 648 = 826 px. Each PV row then adds the value from
        // s.b(context, 100.0f).
        int height = MARGIN_TOP_INVERTER_DESC + tvInverterDesc.getMeasuredHeight() + heightInverter / 2 +
            inverterLeft.getMeasuredHeight();
        int num = pvinfosViews != null ? pvinfosViews.length : 0;

        // 最后算上有几个PV
        setMeasuredDimension(screenWidth, height + num * hei_PVinfo_hei);
    }

    /**
     * 初始化结构
     *
     * @param ammType        电表类型
     * @param batteryType    电池类型
     * @param pvsNum         需要显示PV的数量
     */
    public void initStruct(int ammType, int batteryType, int pvsNum) {

        // Only type 1 yields a name other than "NA" or "无", so only that type shows the battery
        // section.
        String batteryStr = getBatteryType(batteryType);
        if (!"NA".equals(batteryStr) && !"无".equals(batteryStr)) {
            // 初始化电池
            showBattery();
            batteryValue.setText(batteryStr);
        } else {
            hideBattery();
        }

        // Meter types 1, 2, 4 and 5 show the meter. Types 0, 3 and any other value hide it.
        String ammStr = getAmmType(ammType);
        if (!"NA".equals(ammStr) && !"无".equals(ammStr)) {
            ammterType.setText(ammStr);
            showAmmter();
        } else {
            // 隐藏电表界面
            hideAmmter();
        }

        // Runs last so the PV rows are added after all other children.
        initPvStruct(pvsNum);

    }

    /**
     * 输入电表类型,返回电表
     *
     * @param ammType
     * @return String
     */

    private String getAmmType(int ammType) {
        String ammStr;
        // Returns a fixed model string for each supported code. Every other code, including 3,
        // falls to "NA", which initStruct treats as no meter.
        switch (ammType) {
            case 0:
                ammStr = "NA";
                break;
            case 1:
                ammStr = "CHINT-DDSU666";
                break;
            case 2:
                ammStr = "CCS-WNC-3Y-400-MB";
                break;
            case 4:
                ammStr = "GAVAZZI-EM111DINAV81XS1X";
                break;
            case 5:
                ammStr = "GAVAZZI-EM340DINAV23XS1X";
                break;
            default:
                ammStr = "NA";
                break;
        }
        return ammStr;
    }

    /**
     * 输入电池类型,返回电池
     *
     * @param batteryType
     * @return String
     */

    private String getBatteryType(int batteryType) {
        String batteryStr;
        // 0 maps to "无" and unknown codes to "NA". initStruct treats both as no battery.
        switch (batteryType) {
            case 0:
                batteryStr = "无";
                break;
            case 1:
                batteryStr = "LG-RESU";
                break;
            default:
                batteryStr = "NA";
                break;
        }
        return batteryStr;
    }

    /**
     * @param info 设备状态数据
     */
    private void initData(d info) {

        inputPower.setText(info.l());
        tvInverterPower.setText(info.n());
        outputPowerP.setText(info.o());
        ammterEleP.setText(info.p());
        ammterEleQ.setText(info.q());
        ammterPower.setText(info.r());
        tvInverterDesc.setText(info.u());
        arcProgress.setProgress(info.m());
        batteryPower.setText(info.s());
        // workMode is created in generatorEle, so this depends on the constructor having called it
        // first.
        workMode.setText(info.t());
        A_A.setText(info.h());
        A_V.setText(info.i());
        pvs_V = info.j();
        pvs_A = info.k();
        // 填充PV数据并判断PV是否在运行
        boolean isPvRun = getPvInfos();

        // An empty or "0W" battery power stops the bottom line and clears the source label. A
        // non-zero value changes them only while a PV is running, so otherwise the previous state
        // stays.
        if (TextUtils.isEmpty(info.s()) || "0W".equals(info.s())) {
            // 电池无功率
            flowLineInverterBottom.stopAnimation();
            batteryEle.setText("");

        } else {
            if (isPvRun) {
                // 如果电池充放电
                if (!info.s().startsWith("-")) {
                    batteryEle.setText(R.string.in_ele);
                    if (orizention == 1) {
                        orizention = 0;
                    }
                    if (isPvRun) {
                        // 电池充电
                        flowLineInverterBottom.setOritention(257);
                        flowLineInverterBottom.startAnimation();
                    }
                } else {
                    if (orizention == 0) {
                        orizention = 1;
                    }
                    if (isPvRun) {
                        // 电池放电
                        flowLineInverterBottom.setOritention(257);
                        flowLineInverterBottom.startAnimation();
                        flowLineInverterBottom.reverseAnimation();
                    }
                    // 展示出来
                    batteryEle.setText(R.string.flush_ele);

                }
            }
        }
        // The lists are cleared rather than replaced because the dialogs and click handlers hold
        // these same list objects.
        inverterInfos.clear();
        iammterInfos.clear();
        batterys.clear();
        // When the stored USER_NAME value is "user", meter and battery entries come from d() and
        // f(). Otherwise they come from c() and e(). Inverter entries come from b() in both cases.
        if ("user".equals(o.a().a("USER_NAME"))) {

            inverterInfos.addAll(info.b());
            iammterInfos.addAll(info.d());
            batterys.addAll(info.f());
        } else {
            // 否则展示出配置的值
            inverterInfos.addAll(info.b());
            iammterInfos.addAll(info.c());
            batterys.addAll(info.e());

        }
        // Animations are started only when a PV is running. A false flag leaves lines that are
        // already running untouched.
        initAnimation(isPvRun);
    }

    /**
     * Battery views use GONE, unlike the meter views. onLayout positions nothing else from the
     * battery views' sizes.
     */
    private void hideBattery() {
        // 隐藏中间的百分比图
        ivBattery.setVisibility(GONE);

        // 隐藏中间的进度条
        arcProgress.setVisibility(GONE);

        // 隐藏电池类型
        batteryContainer.setVisibility(GONE);

        // 隐藏工作模式
        workMode.setVisibility(GONE);

        // 隐藏电池功率
        batteryPower.setVisibility(GONE);

        // 隐藏电池的来源
        batteryEle.setVisibility(GONE);
        flowLineInverterBottom.setVisibility(GONE);

        flowLineInverterLeft.setVisibility(GONE);
        flowLineInverterBottom.stopAnimation();
        flowLineInverterLeft.stopAnimation();

        // Swaps the active left line to the half-height one. onMeasure and onLayout read
        // inverterLeft, so the height and the PV start position follow.
        inverterLeft = flowLineNoBattery;
        inverterLeft.setVisibility(VISIBLE);
        ivBatteryClick.setVisibility(GONE);
    }

    private void showBattery() {
        ivBattery.setVisibility(VISIBLE);

        // 显示中间的进度条
        arcProgress.setVisibility(VISIBLE);

        // 显示电池类型
        batteryContainer.setVisibility(VISIBLE);

        // 显示工作模式
        workMode.setVisibility(VISIBLE);

        // 显示电池功率
        batteryPower.setVisibility(VISIBLE);

        // 显示电池的来源
        batteryEle.setVisibility(VISIBLE);
        flowLineInverterBottom.setVisibility(VISIBLE);

        // Switches back to the full-height left line. flowLineNoBattery is stopped and hidden so
        // only one left line draws.
        inverterLeft = flowLineInverterLeft;
        inverterLeft.setVisibility(VISIBLE);

        flowLineNoBattery.setVisibility(GONE);
        flowLineNoBattery.stopAnimation();

        ivBatteryClick.setVisibility(VISIBLE);
    }


    /**
     * INVISIBLE rather than GONE keeps these views measured by FrameLayout. onLayout derives the
     * start x of the whole diagram and the grid position from the meter image and the meter line
     * widths.
     */
    private void hideAmmter() {
        // 隐藏电表部分
        ammterEleP.setVisibility(INVISIBLE);
        ammterEleQ.setVisibility(INVISIBLE);
        ammterPower.setVisibility(INVISIBLE);
        ammterName.setVisibility(INVISIBLE);
        ammterType.setVisibility(INVISIBLE);
        ammterContainer.setVisibility(INVISIBLE);
        ivAmmter.setVisibility(INVISIBLE);

        flowLineAmmeterRight.setVisibility(INVISIBLE);
        flowLineInverterRight.setVisibility(INVISIBLE);
        flowLineAmmeterRight.stopAnimation();
        flowLineInverterRight.stopAnimation();
        // The single no-meter line takes the place of the inverter line, meter and meter line. It
        // starts at the same point in onLayout.
        flowLineNoAmmeter.setVisibility(VISIBLE);
        ivAmmterClick.setVisibility(GONE);
    }

    private void showAmmter() {
        // 显示电表部分
        ammterEleP.setVisibility(VISIBLE);
        ammterEleQ.setVisibility(VISIBLE);
        ammterPower.setVisibility(VISIBLE);
        ammterName.setVisibility(VISIBLE);
        ammterType.setVisibility(VISIBLE);
        ammterContainer.setVisibility(VISIBLE);
        ivAmmter.setVisibility(VISIBLE);

        flowLineAmmeterRight.setVisibility(VISIBLE);
        flowLineInverterRight.setVisibility(VISIBLE);
        flowLineNoAmmeter.setVisibility(GONE);
        ivAmmterClick.setVisibility(VISIBLE);
    }

    /**
     * 获取实体设备
     *
     * @return d
     */
    public d getDeviceStatusInfo() {
        return deviceStatusInfo;
    }

    /**
     * 设置实体设备
     *
     * @param deviceStatusInfo
     */
    public void setDeviceStatusInfo(d deviceStatusInfo) {

        // 设置完了，那么就重新设置空间的大小，重新进行测量
        this.deviceStatusInfo = deviceStatusInfo;
        // 对数据进行填充
        initData(deviceStatusInfo);
        // 重新测量 会去调用onlayout 函数
        requestLayout();
    }

    /**
     * 开启动画
     *
     * @param flag PV是否在运行
     */
    private void initAnimation(boolean flag) {

        // The meter lines and flowLineNoAmmeter are all started, whichever of them is visible.
        // inverterLeft is started as well, whichever left line is active.
        if (flag) {
            flowLineInverterLeft.startAnimation();
            flowLineInverterRight.startAnimation();
            flowLineAmmeterRight.startAnimation();

            inverterLeft.startAnimation();
            flowLineNoAmmeter.startAnimation();

            flowLineAmmeterRight.startAnimation();
            flowLineInverterRight.startAnimation();

            // PV的动画
            if (pvinfosViews != null) {
                for (PvinfosView pvinfosView : pvinfosViews) {
                    if (pvinfosView != null) {
                        pvinfosView.startAnimation();
                    }
                }
            }

        }

    }

    /**
     * 设置PV的数据
     *
     * @return boolean 是否有PV在运行
     */
    private boolean getPvInfos() {
        boolean isPvRun = false;
        // With no PV views, or with either array null, nothing is filled and the result is false.
        if (pvinfosViews != null) {
            if (pvs_A != null && pvs_V != null) {
                for (int i = 0; i < pvinfosViews.length; i++) {
                    // The loop stops at the shortest of the views and the two arrays. For example,
                    // 3 views with 2 voltages fill rows 1 and 2 only.
                    if (i <= pvs_V.length - 1 && i <= pvs_A.length - 1) {
                        pvinfosViews[i].setPvInfo("PV" + (i + 1), formatString(pvs_V[i]), formatString(pvs_A[i]));
                        try {
                            // The part after ":" is compared to "0.00A". For example, "PV1:0.00A"
                            // skips the row, while "PV2:1.20A" sets isPvRun. A string with no ":"
                            // throws an exception that is caught and printed, so that row does not
                            // count as running.
                            if (pvs_A[i] != null && "0.00A".equals(pvs_A[i].split(":")[1])) {
                                // 电流为0
                                continue;
                            }
                            isPvRun = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }

            }
        }
        return isPvRun;
    }

    private String formatString(String str) {
        // Adds a leading zero, so ".5" becomes "0.5" and "-.5" becomes "-0.5". Other strings are
        // returned as they are.
        if (str.startsWith(".")) {
            str = "0" + str;
        } else if (str.startsWith("-.")) {
            str = str.replace("-.", "-0.");
        }
        return str;
    }

    /**
     * 根据PV的个数去初始化PV的结构
     *
     * @param pvsNum
     */
    private void initPvStruct(int pvsNum) {
        // A negative count leaves the current rows in place. A count of 0 builds an empty array,
        // which adds no height in onMeasure.
        if (pvsNum < 0) {
            return;
        }

        // Rows are rebuilt only when the count differs, so repeated initStruct calls with the same
        // count keep the existing views and their data.
        if (pvinfosViews == null || pvinfosViews.length != pvsNum) {
            clearPVViews();
            pvinfosViews = new PvinfosView[pvsNum];

            for (int i = 0; i < pvinfosViews.length; i++) {
                // pvLeft is assigned only in onLayout, so rows built before the first layout
                // receive 0.
                pvinfosViews[i] = new PvinfosView(context, pvLeft);
                pvinfosViews[i].setPvInfo("PV" + (i + 1), "", "");
                if (i == pvinfosViews.length - 1) {
                    // The last row gets setLeftGone, which it alone receives.
                    pvinfosViews[i].setLeftGone();
                }

                addView(pvinfosViews[i]);
            }
        }
    }

    /**
     * 清除PV视图的引用
     */
    private void clearPVViews() {
        // Dropping the array makes initPvStruct allocate a new one of the requested size.
        if (pvinfosViews != null) {
            for (PvinfosView pvinfosView : pvinfosViews) {
            }

            pvinfosViews = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // ivAmmter 用来作为参考布局具有连带性
        int left_inverter_start = screenWidth * 3 / 40 - ivAmmter.getMeasuredWidth() / 2;

        // 1* 逆变器左边的线
        int lineTop = heightInverterDesc + MARGIN_TOP_INVERTER_DESC + heightInverter / 2;
        int inverterLeftRight = inverterLeft.getMeasuredWidth() + left_inverter_start;
        int inverterLeftBottom = inverterLeft.getMeasuredHeight() + lineTop;
        inverterLeft.layout(left_inverter_start, lineTop, inverterLeftRight, inverterLeftBottom);

        // 2* 左边的输入名称
        int inputLeft = widthLineLeftInverter / 4 + left_inverter_start;
        int inputNameTop = lineTop - inputName.getMeasuredHeight();
        inputName.layout(inputLeft, inputNameTop, inputName.getMeasuredWidth() + inputLeft,
            inputName.getMeasuredHeight() + inputNameTop);

        // 3* 逆变器图片 中间
        int inverterTop = lineWidth / 2 + lineTop - ivInverter.getMeasuredHeight() / 2;
        int inverterRight = widthInverter + inverterLeftRight;
        int inverterBottom = heightInverter + inverterTop;
        ivInverter.layout(inverterLeftRight, inverterTop, inverterRight, inverterBottom);

        // 4* 逆变器功率
        int powerLeft = (widthInverter - tvInverterPower.getMeasuredWidth()) / 2 + inverterLeftRight;
        int powerTop = (heightInverter - tvInverterPower.getMeasuredHeight()) / 2 + inverterTop;
        tvInverterPower.layout(powerLeft, powerTop, tvInverterPower.getMeasuredWidth() + powerLeft,
            tvInverterPower.getMeasuredHeight() + powerTop);

        // 5* 逆变器描述
        int descLeft = (screenWidth - tvInverterDesc.getMeasuredWidth()) / 2;
        tvInverterDesc.layout(descLeft, 0, tvInverterDesc.getMeasuredWidth() + descLeft,
            tvInverterDesc.getMeasuredHeight());

        // 6* 逆变器右边的线
        int rightLineTop = heightInverter / 2 + inverterTop;
        int rightLineRight = flowLineInverterRight.getMeasuredWidth() + inverterRight;
        int rightLineBottom = flowLineInverterRight.getMeasuredHeight() + rightLineTop;
        flowLineInverterRight.layout(inverterRight, rightLineTop, rightLineRight, rightLineBottom);

        // 6.1* 没有电表的线
        flowLineNoAmmeter.layout(inverterRight, rightLineTop, flowLineNoAmmeter.getMeasuredWidth() + inverterRight,
            flowLineNoAmmeter.getMeasuredHeight() + rightLineTop);

        // 7* 右边的输出名称
        int outputLeft = widthLineLeftInverter / 10 + inverterRight;
        int outputNameTop = lineTop - outputName.getMeasuredHeight();
        outputName.layout(outputLeft, outputNameTop, outputName.getMeasuredWidth() + outputLeft,
            outputName.getMeasuredHeight() + outputNameTop);
        // Stored for PV rows built later. It is the output label's offset from the diagram start.
        pvLeft = outputLeft - left_inverter_start;

        // 8* ivAmmeter
        int ammterTop = inverterTop + (heightInverter - ivAmmter.getMeasuredHeight()) / 2;
        int ammterRight = ivAmmter.getMeasuredWidth() + rightLineRight;
        int ammterBottom = ivAmmter.getMeasuredHeight() + ammterTop;
        ivAmmter.layout(rightLineRight, ammterTop, ammterRight, ammterBottom);

        // 透明部分 电表中心
        int ammterClickLeft = (rightLineRight + ammterRight) / 2 - ivAmmterClick.getMeasuredWidth() / 2;
        int ammterClickTop = (ammterBottom + ammterTop) / 2 - ivAmmterClick.getMeasuredHeight() / 2;
        ivAmmterClick.layout(ammterClickLeft, ammterClickTop, ivAmmterClick.getMeasuredWidth() + ammterClickLeft,
            ivAmmterClick.getMeasuredHeight() + ammterClickTop);

        // 9* 电表的容器
        int containerLeft = rightLineRight - (ammterContainer.getMeasuredWidth() - ivAmmter.getMeasuredWidth()) / 2
            + ivAmmter.getMeasuredWidth() / 2;
        ammterContainer.layout(containerLeft, rightLineBottom, ammterContainer.getMeasuredWidth() + containerLeft,
            ammterContainer.getMeasuredHeight() + rightLineBottom);

        // 10* ammterName 的文本
        int ammNameLeft = rightLineRight - (ammterName.getMeasuredWidth() - ivAmmter.getMeasuredWidth()) / 2;
        int ammNameTop = ammterTop - ammterName.getMeasuredHeight();
        ammterName.layout(ammNameLeft, ammNameTop, ammterName.getMeasuredWidth() + ammNameLeft,
            ammterName.getMeasuredHeight() + ammNameTop);

        // 11* ammterType 的文本
        int ammTypeWidth = ammterType.getMeasuredWidth();
        int ammTypeHeight = ammterType.getMeasuredHeight();
        int ammTypeLeft = rightLineRight - (ammTypeWidth - ivAmmter.getMeasuredWidth()) / 2;
        // The type label stacks directly above the name label, which sits directly above the meter
        // image.
        int ammTypeTop = ammNameTop - ammTypeHeight;
        ammterType.layout(ammTypeLeft, ammTypeTop, ammTypeWidth + ammTypeLeft, ammTypeHeight + ammTypeTop);

        // 12* 电表右边的线
        int ammLineRight = flowLineAmmeterRight.getMeasuredWidth() + ammterRight;
        int ammLineBottom = flowLineAmmeterRight.getMeasuredHeight() + rightLineTop;
        flowLineAmmeterRight.layout(ammterRight, rightLineTop, ammLineRight, ammLineBottom);

        // 13* 电网图片
        int gridTop = lineTop + lineWidth / 2 - ivPowerGrid.getMeasuredHeight() / 2;
        ivPowerGrid.layout(ammLineRight, gridTop, ivPowerGrid.getMeasuredWidth() + ammLineRight,
            ivPowerGrid.getMeasuredHeight() + gridTop);

        // 14* 逆变器底部的线
        int bottomLineLeft = widthInverter / 5 + inverterLeftRight;
        int bottomLineRight = flowLineInverterBottom.getMeasuredWidth() + bottomLineLeft;
        int bottomLineBottom = flowLineInverterBottom.getMeasuredHeight() + inverterBottom;
        flowLineInverterBottom.layout(bottomLineLeft, inverterBottom, bottomLineRight, bottomLineBottom);

        // 15* 输出功率的值
        int outputPowerBottom = outputPowerP.getMeasuredHeight() + rightLineBottom;
        outputPowerP.layout(inverterRight, rightLineBottom, outputPowerP.getMeasuredWidth() + inverterRight,
            outputPowerBottom);

        // 16* 输入功率的值
        inputPower.layout(inputLeft, rightLineBottom, inputPower.getMeasuredWidth() + inputLeft,
            inputPower.getMeasuredHeight() + rightLineBottom);

        // 17* 输出线底下的值
        allEle.layout(inverterRight, outputPowerBottom, allEle.getMeasuredWidth() + inverterRight,
            allEle.getMeasuredHeight() + outputPowerBottom);

        // 18* 电池百分比
        int arcTop = bottomLineBottom - lineWidth / 2 - heightBatteryPercentage / 2;
        int arcRight = arcProgress.getMeasuredWidth() + bottomLineRight;
        arcProgress.layout(bottomLineRight, arcTop, arcRight, arcProgress.getMeasuredHeight() + arcTop);

        // 19* 电池功率
        int batteryPowerLeft = arcRight + 5;
        int batteryPowerTop = arcTop + (arcProgress.getMeasuredHeight() - batteryPower.getMeasuredHeight()) / 2;
        batteryPower.layout(batteryPowerLeft, batteryPowerTop, batteryPower.getMeasuredWidth() + batteryPowerLeft,
            batteryPower.getMeasuredHeight() + batteryPowerTop);

        // 20* 线下方的电池图片
        int batteryLeft = bottomLineLeft + (widthLineBottomInverter - ivBattery.getMeasuredWidth()) / 2;
        int batteryTop = bottomLineBottom - (ivBattery.getMeasuredHeight() + s.a(context, 15.0f));
        int batteryRight = ivBattery.getMeasuredWidth() + batteryLeft;
        int batteryBottom = ivBattery.getMeasuredHeight() + batteryTop;
        ivBattery.layout(batteryLeft, batteryTop, batteryRight, batteryBottom);

        // 对图片对一个已经透明的按钮
        int batteryClickLeft = (batteryLeft + batteryRight) / 2 - ivBatteryClick.getMeasuredWidth() / 2;
        int batteryClickTop = (batteryBottom + batteryTop) / 2 - ivBatteryClick.getMeasuredHeight() / 2;
        ivBatteryClick.layout(batteryClickLeft, batteryClickTop, ivBatteryClick.getMeasuredWidth() + batteryClickLeft,
            ivBatteryClick.getMeasuredHeight() + batteryClickTop);

        // 电池的来源
        int batteryEleLeft = batteryRight + 10;
        batteryEle.layout(batteryEleLeft, batteryTop, batteryEle.getMeasuredWidth() + batteryEleLeft,
            batteryEle.getMeasuredHeight() + batteryTop);

        // 电池类型
        int batteryContainerLeft = batteryLeft - 10;
        batteryContainer.layout(batteryContainerLeft, bottomLineBottom,
            batteryContainer.getMeasuredWidth() + batteryContainerLeft,
            batteryContainer.getMeasuredHeight() + bottomLineBottom);

        if (pvinfosViews != null) {
            int count = pvinfosViews.length;
            for (int i = 0; i < count; i++) {
                PvinfosView pvinfosView = pvinfosViews[i];
                int hei_PVinfo_hei = pvinfosView.getMeasuredHeight();
                // PV rows stack downward from the active left line's bottom, each row using its
                // own measured height.
                int pvTop = i * hei_PVinfo_hei + inverterLeftBottom;
                pvinfosView.layout(left_inverter_start, pvTop, pvinfosView.getMeasuredWidth() + left_inverter_start,
                    hei_PVinfo_hei + pvTop);
            }
        }
    }

    /**
     * @param pv_str
     * @param pvVoltage
     * @param pVcurrent
     * @return LinearLayout
     */
    private LinearLayout generatorEle(String pv_str, TextView pvVoltage, TextView pVcurrent) {
        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        // The later setGravity(LEFT) replaces this CENTER, so the phase values and the mode text
        // align left.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setPadding(5, 0, 5, 0);
        TextView pvTextView = new TextView(context);
        pvTextView.setText(pv_str);
        pvTextView.setLayoutParams(params);
        pvVoltage.setTextSize(TEXT_SIZE);
        pVcurrent.setTextSize(TEXT_SIZE);
        linearLayout.addView(pvVoltage);
        linearLayout.addView(pVcurrent);

        // Assigning workMode here is what makes it non-null. Its width is the meter-line width,
        // for example 162 px at 1080.
        workMode = new TextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(widthLineRightAmmeter,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.LEFT);
        workMode.setLayoutParams(layoutParams);
        workMode.setTextSize(TEXT_SIZE);
        linearLayout.addView(workMode);
        return linearLayout;
    }

    private LinearLayout generatorAmmterContainer() {
        LinearLayout ammterContainer = new LinearLayout(context);
        ammterContainer
            .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stacks the meter's P, Q and power values vertically so onLayout can place them as one
        // block under the right line.
        ammterContainer.setOrientation(LinearLayout.VERTICAL);
        ammterContainer.setGravity(Gravity.CENTER);
        ammterContainer.addView(ammterEleP);
        ammterContainer.addView(ammterEleQ);
        ammterContainer.addView(ammterPower);
        return ammterContainer;
    }

    /**
     * 产生输出线下方的电流电压 View
     *
     * @return LinearLayout
     */
    private LinearLayout generatorAllEle() {
        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only AEle is added, so this is a single-child wrapper that onLayout positions under the
        // output value.
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(AEle);

        return linearLayout;

    }

    /**
     * 产生电池相关的内容
     *
     * @return LinearLayout
     */

    private LinearLayout generatorBattery() {
        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.LEFT);
        TextView pvTextView = new TextView(context);
        pvTextView.setText(R.string.cn_text);
        pvTextView.setLayoutParams(params);
        pvTextView.setTextSize(TEXT_SIZE);

        // batteryValue is assigned here and sits under the fixed label. initStruct writes the
        // battery type into it.
        batteryValue = new TextView(context);
        batteryValue.setLayoutParams(params);
        batteryValue.setTextSize(TEXT_SIZE);

        linearLayout.addView(pvTextView);
        linearLayout.addView(batteryValue);
        return linearLayout;

    }

    /**
     * @param text
     * @return int
     */
    private int getTextHeight(final String text) {
        Rect bounds = new Rect();
        // Measures the string's tight bounds with mTextPaint, which initViewUtils sets just before
        // calling this.
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    private void initViewUtils() {
        WindowManager windowManager = (WindowManager) this.getContext().getSystemService(
            Context.WINDOW_SERVICE);
        // Every size below is an integer fraction of this width. For example, at 1080 px the left
        // line is 216 wide and 648 high, and the inverter is 216 square.
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // mPaint
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.colorPrimary));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STOKEWIDTH);
        // mTextPaint must be ready before getTextHeight runs below, which uses it.
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setStyle(Paint.Style.FILL);
        int text_size = s.a(context, 14.0f);
        mTextPaint.setTextSize(text_size);

        widthLineLeftInverter = screenWidth / 5;
        heightLineLeftInverter = (screenWidth * 3) / 5;

        widthLineRightInverter = screenWidth / 6;
        // For example, 1080 * 3 / 20 = 162 px. The same value sets the width of workMode in
        // generatorEle.
        widthLineRightAmmeter = (screenWidth * 3) / 20;
        heightLineRightAmmeter = 0;

        // Taken from the placeholder "NA" at the paint's text size, not from the description view.
        // onMeasure uses the view instead, so the two heights can differ.
        heightInverterDesc = getTextHeight(strInverterDesc);
        widthInverter = screenWidth / 5;
        heightInverter = screenWidth / 5;

        // 电网的图片
        widthPowerGrid = screenWidth / 10;
        widthLineBottomInverter = screenWidth / 4;
        heightLineBottomInverter = screenWidth * 8 / 25;
        // For example, 1080 / 7 = 154 px, used in onLayout to centre the ring on the bottom line's
        // end.
        heightBatteryPercentage = screenWidth / 7;
    }

}

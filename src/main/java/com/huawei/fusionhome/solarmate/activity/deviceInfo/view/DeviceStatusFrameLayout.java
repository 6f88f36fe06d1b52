/*
 * Draws a live power-flow diagram of a home solar system. The inverter sits at the left, and a
 * horizontal line runs from it through an optional backup point and an optional meter to the grid.
 * Below the inverter a vertical PV line leads to one PvinfosView row per PV string, with an
 * optional battery branch beside it. The constructor creates every child view once, sizing them
 * from screen fractions computed in initViewUtils, then calls initData. Each refresh
 * (setDeviceStatusInfo, message 2000) re-runs initData, which sets texts, icons and visibility
 * from a DeviceStatusInfo and starts or stops FlowLine animations from the sign of power strings.
 * onMeasure and onLayout place every child by hand, and the click handlers open dialogs over the
 * info lists that initData refills.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.model.DeviceStatusInfo;
import com.huawei.fusionhome.solarmate.activity.view.CricleProgress;
import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.NameValuePair;
import com.huawei.fusionhome.solarmate.entity.NamedStringList;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.MeterModel;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.StatusUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.dialog.AmmeterListDialog;
import com.huawei.fusionhome.solarmate.utils.dialog.DongleListDialog;
import com.huawei.fusionhome.solarmate.utils.dialog.InfoListDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 设备状态页控件
 */
public class DeviceStatusFrameLayout extends FrameLayout {
    /**
     * Text size given to TextView.setTextSize(float), which reads it as scaled pixels (sp); every
     * label and value in the diagram uses it.
     */
    public static final int TEXT_SIZE = 11;

    /**
     * Tag passed to every Logger2 call in this class.
     */
    private static final String TAG = "DeviceStatusFrameLayout";

    /**
     * 线的宽度
     */
    public static final int FLOW_HEI = 8;
    /**
     * 画笔线条的宽度
     */
    private static final float STOKEWIDTH = 2f;
    /**
     * 手机屏幕宽
     */
    private int screenWidth;

    /**
     * 手机屏幕高
     */
    private int screenHeight;

    /**
     * 逆变器左侧点距离屏幕左侧比例
     */
    private final float INVERT_LEFT = 0.117f;

    /**
     * 并网点到屏幕左侧比例
     */
    private final float BACKUP_LEFT = 0.28f;

    /**
     * 线路分界点左侧比例
     */
    private final float FAMILY_LINE_LEFT = 0.48f;

    /**
     * 电表到屏幕左侧比例
     */
    private final float AMMETER_LEFT = 0.629f;

    /**
     * 电网到屏幕左侧比例
     */
    private final float GRID_POWER_LEFT = 0.879f;

    /**
     * 逆变器线高度占整个屏幕的比例
     */
    private final float INVERT_LINE_HEIGHT = 0.17f;

    /**
     * 并网点下方线条高度（比例）
     */
    private final float BACKUP_LINE_HEIGHT = 0.06f;

    /**
     * 分界点用户侧线条高度
     */
    private final float FAMILY_LINE_HEIGHT = 0.1f;

    /**
     * 电池线比例
     */
    private final float BATTERY_LINE_HEIGHT = 0.035f;

    // 画笔
    private Paint mPaint;

    // 绘制文字的画笔
    private Paint mTextPaint;

    // 组件参数
    private int lineWidth;

    // 逆变器名称
    private String strInverterDesc = "NA";

    // 逆变器到并网点连线宽度
    private int widthLineRightInverter;

    // 逆变器到并网点连线高度
    private int heightLineRgihtInverter;

    // 逆变器到分界点连线宽度（没有备份点）
    private int widthLineRightNoBackup;

    // 逆变器到分界点连线高度(没有备份点)
    private int heightLineRgithNoBackup;

    // 电表到分界点连线宽度(电表左侧)
    private int widthLineLeftAmmeter;

    // 分界点到电网连线宽度(没有电表)
    private int widthLineLeftAmmeterNo;

    // 电表到电网连线宽度(电表右侧)
    private int widthLineRightAmmeter;

    // 电表连线高度
    private int heightLineRightAmmeter;

    // 并网点到分界点线条宽度
    private int widthLineRightBackup;

    // 并网点下方线条高度
    private int heightLineBottomBackup;

    // 逆变器类型描述高度
    private int heightInverterDesc;

    // 分界点用户侧线条宽度
    private int widthLineFamily;

    // 分界点用户侧线条高度
    private int heightLineFamily;

    // 电池线宽度
    private int widthLineBattery;

    // 电池线高度
    private int heightLineBattery;

    // 电池圆弧图高度
    private int heightBatteryPercentage;

    // pv线高度(带电池)
    private int heightLineInvertPv;

    // pv线高度（不带电池）
    private int heightLineInvertPvMin;

    /**
     * Assigned only in the two-argument constructor; the one-argument constructor calls super
     * alone, so this and every child view stay unset on that path.
     */
    private Context context;

    // 逆变器所在位置x坐标
    private int invertLeft;

    // 备份点所在位置x坐标
    private int backupLeft;

    // 电表所在位置x坐标
    private int ammterLeft;

    // 电网所在位置x坐标
    private int powerGridLeft;

    // 户内分界点x坐标
    private int flowlineFamilyLeft;

    // 电池图标大小
    private int widthBattery;

    // 逆变器图标大小
    private int widthInverter;
    /**
     * Set to 60 dp in initViewUtils, next to widthInverter, which is the value the battery
     * geometry actually reads.
     */
    private int heightInverter;

    // 备份图标大小
    private int widthBackup;

    // 电表图标大小
    private int widthAmmter;

    // 户内图标大小
    private int widthFamily;

    // 电网图标大小
    private int widthPowerGrid;

    // pv板x坐标
    private int pvLeft;

    // 逆变器功率
    private String inverter_power;

    // 逆变器输入总功率
    private String inverterAllPower;

    // 户内电表功率
    private String ammter_power;

    // 户内配电功率
    private String family_power;

    //--------------------------动态更新变量信息---------------------------------
    // 逆变器线
    private FlowLine flowLineInverterRight;

    // 逆变器
    private ImageView ivInverter;
    /**
     * 8 dp status dot drawn over the inverter icon's top-right corner; setInverterStatusCode picks
     * its drawable.
     */
    private ImageView ivInverterStatue;

    // 逆变器状态描述
    private TextView tvInverterDesc;

    // 户内站点倍率
    private TextView tvSiteRate;

    // 备份点控件、线条
    private ImageView ivBackup;

    /**
     * Dot whose drawable comes from StatusUtils.getStatusIconRes(backupStatus) in setBackup; it is
     * shown and hidden together with the rest of the backup group.
     */
    private ImageView ivBackupStatus;
    private TextView tvBackupName;
    /**
     * Vertical wrapper around tvBackupName, laid out centred above the backup icon; getTopHeight
     * uses its height when the meter label is gone and the backup is visible.
     */
    private LinearLayout ivBackupLay;
    private TextView tvBackupPower;
    /**
     * Horizontal segment from the right edge of the backup icon to the family split point; it
     * forms the second half of backupLineGroup.
     */
    private FlowLine flowLineBackupRight;
    private ImageView ivBackupLoad;
    /**
     * Vertical segment from the bottom of the backup icon down to ivBackupLoad; updateFlowline
     * animates it separately from the horizontal lines.
     */
    private FlowLine flowLineBackupbottom;

    // 逆变器功率控件
    private LinearLayout mInverterLayout;
    /**
     * Total input power text; isNotZeroVorA reads it back, so its content also decides whether the
     * PV lines animate.
     */
    private TextView inputPower;
    /**
     * Laid out (with pvPowerA) only for US-series models, as the second and third rows under
     * inputPower; filterPvInfos fills the text from the PV1 entry.
     */
    private TextView pvPowerV;
    private TextView pvPowerA;
    /**
     * First row of mInverterLayout in both layouts, holding the active power string from
     * getPower_p.
     */
    private TextView outputPowerP;
    /**
     * Created only when the model is in the M series; on other models these three stay null, and
     * initData touches them only under the same isInMSeries check.
     */
    private TextView APhase;
    private TextView BPhase;
    private TextView CPhase;
    /**
     * Voltage and current rows created only outside the M series, the counterpart of the three
     * phase rows above.
     */
    private TextView A_V;
    private TextView A_A;

    // 电能信息控件
    private LinearLayout AEle;
    /**
     * Horizontal wrapper holding AEle, laid out at the start of the inverter line in onLayout.
     */
    private LinearLayout allEle;
    private TextView ammterEleQ;
    /**
     * Meter power text; initData strips the minus sign before showing it, so direction is shown
     * only by the ivAmPower drawable.
     */
    private TextView ammterPower;
    private TextView ammterEleP;
    private ImageView ivAmEleP;
    private ImageView ivAmElQ;
    /**
     * Power direction icon, swapped between a positive and a negative drawable by updateAmmterImg.
     */
    private ImageView ivAmPower;
    /**
     * Vertical layout holding the ivAmPower/ammterPower row, placed under the meter icon in
     * onLayout.
     */
    private LinearLayout ammterContainer;

    // 户内配电功率
    private TextView familyPower;

    // 电表控件、线条
    private TextView ivAmmterClick;

    private ImageView ivAmmter;
    /**
     * 8 dp status dot laid out at the meter icon's top-right corner; initData sets it online or
     * offline from the meter status string.
     */
    private ImageView ivAmmterStatue;
    private TextView ammterName;
    /**
     * Wrapper around ammterName placed above the meter icon; getTopHeight adds its height to
     * reserve room above the line.
     */
    private LinearLayout ivAmmterLay;
    /**
     * Line from the family split point to the meter; when the meter is hidden, hideAmmter widens
     * it to reach the grid on its own.
     */
    private FlowLine flowLineAmmeterLeft;
    /**
     * Line from the meter to the grid; hideAmmter sets it GONE and onLayout then starts the grid
     * icon where the left line ends.
     */
    private FlowLine flowLineAmmeterRight;

    // 电网
    private ImageView ivPowerGrid;

    // 并网图标
    private ImageView mBingNetTag;

    // 户内配电线
    private FlowLine flowLineFamilyLine;

    // inverterPv线
    private FlowLine flowLineInvertPvLine;

    // 电池
    private FlowLine flowLineBatteryLine;
    /**
     * 30 dp battery icon, visible only when showBattery ran for the current battery mode.
     */
    private ImageView ivBattery;
    private ImageView ivBatteryStatue;
    /**
     * Wrapper around the battery name label, placed centred above the battery icon.
     */
    private LinearLayout ivBatteryLay;

    private TextView tvInverterDescPowerLimit;
    /**
     * Battery percentage ring; initData sets its value from getBattery_rate and its colour from
     * arcProgressColor.
     */
    private CricleProgress arcProgress;
    /**
     * Transparent 40 dp touch target centred over the battery icon; tapping it opens the battery
     * dialog.
     */
    private TextView ivBatteryClick;
    /**
     * Vertical layout with batteryPower1 and batteryV, built in generatorBattery and placed under
     * the battery icon.
     */
    private LinearLayout batteryContainer;
    /**
     * updateBatteryLine reads this view's visibility and text, so setBatteryStatus has to write it
     * first in initData.
     */
    private TextView batteryPower1;
    /**
     * Battery voltage text, shown and hidden together with batteryPower1 by setBatteryStatus.
     */
    private TextView batteryV;

    // 线条组
    private FlowLineGroup topLineGroup;
    /**
     * backupLineGroup (and ammterLineGroup below) is built only if its part of the diagram was
     * visible when initGroupLine first ran; otherwise it stays null, so every user checks for
     * null. topLineGroup spans the whole line from inverter to grid.
     */
    private FlowLineGroup backupLineGroup;
    /**
     * Pairs the left and right meter lines so that the meter section can run in one direction
     * while the rest of the top line is stopped.
     */
    private FlowLineGroup ammterLineGroup;

    /**
     * Green by default; initData switches it to red when the battery rate is below the discharge
     * threshold and back to green otherwise.
     */
    private int arcProgressColor = Color.parseColor("#00b924");
    /**
     * Copy of the deduplicated inverterInfos handed to the inverter dialog, so the dialog's list
     * is decoupled from the list initData clears.
     */
    private List<NameValuePair> inverterInfoList = new ArrayList<>();
    private int orizention = 0;
    private boolean isdemo = false;

    /**
     * Starts as an empty instance made in the constructor (filled with demo data for demo users)
     * so the first initData has input; setDeviceStatusInfo replaces it.
     */
    private DeviceStatusInfo deviceStatusInfo;

    public DeviceStatusInfo getDeviceStatusInfo() {
        return deviceStatusInfo;
    }

    /**
     * A null argument is stored but triggers no refresh; a non-null one re-runs initData and then
     * requests a layout pass.
     */
    public void setDeviceStatusInfo(DeviceStatusInfo deviceStatusInfo) {
        this.deviceStatusInfo = deviceStatusInfo;
        if (deviceStatusInfo != null) {
            initData(deviceStatusInfo);
            // initData changes visibility and FlowLine sizes, which change the measured height and
            // every child position, so a new measure and layout pass is needed.
            requestLayout();
        }
    }

    // 显示一些信息提示
    private InfoListDialog listDialog;
    /**
     * Replaced by a new DongleListDialog on every inverter tap; the instance created in the
     * constructor is only dismissed.
     */
    private DongleListDialog listDialogForInverter;
    /**
     * Reused for every meter tap; showAmmterDialog only refreshes its items.
     */
    private AmmeterListDialog listAmmterDialog;
    /**
     * Cleared and refilled by each initData from getInverterInfo(pvinfosViews); the inverter click
     * handler reads it.
     */
    private List<NameValuePair> inverterInfos;
    /**
     * Battery rows for the battery dialog, refilled on each initData from getBatForI.
     */
    private List<NameValuePair> batterys;
    /**
     * Rows for the backup dialog, refilled on each initData from getBackupInfos.
     */
    private List<NameValuePair> backupInfos;
    /**
     * One named list of strings per meter entry, refilled from getAmmForI and passed to
     * AmmeterListDialog.
     */
    private List<NamedStringList> iammterInfos;
    /**
     * Optimizer layout last passed to initPvStruct; setCanclicktoComponentsEditActivity does
     * nothing while it is null.
     */
    private ArrayList<ArrayList<OptimizerFileData.PLCItem>> list;

    // pv处电压信息
    private Map<String, String> pvs_V;

    // pv处电流信息
    private Map<String, String> pvs_A;

    /**
     * Raw PV1 voltage and current entries that filterPvInfos uses for the US-series labels
     * pvPowerV and pvPowerA.
     */
    private String pvs_v;
    private String pva_a;

    /**
     * One PvinfosView per PV string, in the order PV1..PVn; null until initPvStruct runs.
     * filterPvInfos may remove entries, and onMeasure and onLayout sum their heights to size and
     * stack the rows.
     */
    private List<PvinfosView> pvinfosViews;

    /**
     * Has to be set before showProgressDialog runs, since the loading dialog is created from
     * fragment.getActivity().
     */
    private Fragment fragment;
    /**
     * Loading dialog, created lazily and reused across shows.
     */
    private Dialog dialog;
    /**
     * Battery type name from getBatteryType, cached by setAmmterBattery and read by
     * setBatteryStatus, so the order of those two calls in initData matters.
     */
    private String batType = "";

    /**
     * Calls only super: no child views are created and initData never runs on this path.
     */
    public DeviceStatusFrameLayout(Context context) {
        super(context);
    }

    /**
     * Builds the whole diagram once: creates the info lists and dialogs, computes every size in
     * initViewUtils, creates and adds each child in drawing order, and finally fills it with
     * initData.
     */
    public DeviceStatusFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inverterInfos = new ArrayList<>();
        iammterInfos = new ArrayList<>();
        batterys = new ArrayList<>();
        backupInfos = new ArrayList<>();

        listDialog = new InfoListDialog(context);
        listDialog.setTitle(getResources().getString(R.string.cn_text));

        listDialogForInverter = new DongleListDialog(context);
        listDialogForInverter.setTitle(getResources().getString(R.string.inverter));

        listAmmterDialog = new AmmeterListDialog(context);
        listAmmterDialog.setTitle(getResources().getString(R.string.dianbiao));
        orizention = 0;
        // Gives initData a non-null input at the end of the constructor, before any real data is
        // set.
        deviceStatusInfo = new DeviceStatusInfo();
        // 初始化所有绘图用的尺寸信息
        initViewUtils();

        // 布局参数(自适应宽和高)
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 1 逆变器线
        flowLineInverterRight = new FlowLine(context, widthLineRightInverter, heightLineRgihtInverter, FLOW_HEI, 4097);
        // initViewUtils already sized every line using a lineWidth of 32; from here on onLayout
        // uses the width this FlowLine reports, which keeps the lines and the icons centred on
        // them consistent.
        lineWidth = flowLineInverterRight.getLineWidth();
        addView(flowLineInverterRight);

        ivInverter = new ImageView(context);
        ivInverter.setImageResource(ImageUtils.getDevStatusIcon());
        ivInverter.setLayoutParams(lp);
        ivInverterStatue = new ImageView(context);
        ivInverterStatue.setImageResource(R.drawable.point_gray);
        // 8 dp square dot; onLayout pins it 3 dp inside the inverter icon's top-right corner.
        ivInverterStatue.setLayoutParams(new FrameLayout.LayoutParams(SolarUtils.dpToPx(context, 8), SolarUtils.dpToPx(context, 8)));
        // Tapping the inverter icon opens the deduplicated inverter info dialog.
        ivInverter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvertDialog();
            }
        });
        addView(ivInverter);
        addView(ivInverterStatue);
        tvInverterDesc = new TextView(context);
        tvInverterDesc.setLayoutParams(lp);
        tvInverterDesc.setTextSize(TEXT_SIZE);
        addView(tvInverterDesc);
        tvSiteRate = new TextView(context);
        tvSiteRate.setLayoutParams(lp);
        // The site rate stays hidden until setSiteRste runs.
        tvSiteRate.setGravity(Gravity.CENTER);
        tvSiteRate.setTextSize(TEXT_SIZE);
        tvSiteRate.setVisibility(View.GONE);
        addView(tvSiteRate);

        // 并网控件
        ivBackup = new ImageView(context);
        ivBackup.setImageResource(R.drawable.backup);
        // Backup icon is a square widthBackup (30 dp) on each side; onLayout centres it vertically
        // on the inverter line.
        ivBackup.setLayoutParams(new FrameLayout.LayoutParams(widthBackup, widthBackup));
        addView(ivBackup);
        ivBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the shared info dialog titled for the backup; nothing opens while
                // backupInfos is empty.
                showDialog(R.string.fh_tied_off_grid_control, backupInfos);
            }
        });
        ivBackupStatus = new ImageView(context);
        ivBackupStatus.setImageResource(R.drawable.point_gray);
        ivBackupStatus.setLayoutParams(new ViewGroup.LayoutParams(SolarUtils.dpToPx(context, 8), SolarUtils.dpToPx(context, 8)));
        addView(ivBackupStatus);
        tvBackupName = new TextView(context);
        tvBackupName.setLayoutParams(lp);
        tvBackupName.setText(context.getString(R.string.fh_tied_off_grid_control));
        tvBackupName.setTextSize(TEXT_SIZE);
        // Wraps the label in a vertical container so onLayout can centre it above the backup icon
        // by the container's width.
        ivBackupLay = generatorPointContainer(tvBackupName);
        ivBackupLay.setLayoutParams(lp);
        addView(ivBackupLay, lp);
        tvBackupPower = new TextView(context);
        tvBackupPower.setLayoutParams(lp);
        tvBackupPower.setTextSize(TEXT_SIZE);
        addView(tvBackupPower, lp);

        // 2 并网线
        flowLineBackupRight = new FlowLine(context, widthLineRightBackup, 0, FLOW_HEI, 272);
        // Created with height 0, so it is a horizontal segment of width widthLineRightBackup.
        addView(flowLineBackupRight);
        ivBackupLoad = new ImageView(context);
        ivBackupLoad.setImageResource(R.drawable.backup_load);
        ivBackupLoad.setLayoutParams(new FrameLayout.LayoutParams(widthBackup, widthBackup));
        addView(ivBackupLoad);

        // 3 并网线
        flowLineBackupbottom = new FlowLine(context, 0, heightLineBottomBackup, FLOW_HEI, 257);
        // Created with width 0, so it is a vertical segment of height heightLineBottomBackup under
        // the backup icon.
        addView(flowLineBackupbottom);

        // 逆变器信息控件
        inputPower = new TextView(context);
        inputPower.setLayoutParams(lp);
        inputPower.setTextSize(TEXT_SIZE);
        addView(inputPower);

        pvPowerV = new TextView(context);
        pvPowerV.setLayoutParams(lp);
        pvPowerV.setTextSize(TEXT_SIZE);
        addView(pvPowerV);

        pvPowerA = new TextView(context);
        pvPowerA.setLayoutParams(lp);
        pvPowerA.setTextSize(TEXT_SIZE);
        addView(pvPowerA);

        outputPowerP = new TextView(context);
        outputPowerP.setLayoutParams(lp);
        outputPowerP.setTextSize(TEXT_SIZE);
        outputPowerP.setGravity(Gravity.LEFT);

        // M-series models show power plus three phase rows; all other models show power, voltage
        // and current, and this branch decides which TextView fields exist at all.
        if (DeviceConfig.isInMSeries("")) {
            APhase = new TextView(context);
            APhase.setLayoutParams(lp);
            APhase.setGravity(Gravity.LEFT);

            BPhase = new TextView(context);
            BPhase.setLayoutParams(lp);
            BPhase.setGravity(Gravity.LEFT);

            CPhase = new TextView(context);
            CPhase.setLayoutParams(lp);
            CPhase.setGravity(Gravity.LEFT);

            // The four-argument overload stacks power, then A, B and C phase rows.
            mInverterLayout = createInverterViewInnerView(outputPowerP, APhase, BPhase, CPhase);
            addView(mInverterLayout);
        } else {
            A_V = new TextView(context);
            A_V.setLayoutParams(lp);
            A_V.setGravity(Gravity.LEFT);

            A_A = new TextView(context);
            A_A.setLayoutParams(lp);
            A_A.setGravity(Gravity.LEFT);
            // The three-argument overload adds power first even though it is the last argument, so
            // the order on screen is power, voltage, current.
            mInverterLayout = createInverterViewInnerView(A_V, A_A, outputPowerP);
            addView(mInverterLayout);
        }

        // AEle is created before generatorAllEle because that method adds the AEle field;
        // reversing these two calls would add a null child.
        AEle = generatorEle();
        allEle = generatorAllEle();
        addView(allEle);

        // 电能控件
        ammterEleQ = new TextView(context);
        ammterEleQ.setLayoutParams(lp);
        ammterEleQ.setTextSize(TEXT_SIZE);

        ammterPower = new TextView(context);
        ammterPower.setLayoutParams(lp);
        ammterPower.setTextSize(TEXT_SIZE);

        ammterEleP = new TextView(context);
        ammterEleP.setLayoutParams(lp);
        ammterEleP.setTextSize(TEXT_SIZE);

        ivAmEleP = new ImageView(context);
        ivAmEleP.setLayoutParams(lp);
        ivAmEleP.setImageResource(R.drawable.positive_power_iv);

        ivAmElQ = new ImageView(context);
        ivAmElQ.setLayoutParams(lp);
        ivAmElQ.setImageResource(R.drawable.negative_power_iv);

        ivAmPower = new ImageView(context);
        ivAmPower.setLayoutParams(lp);
        ivAmPower.setImageResource(R.drawable.positive_activity_power);

        // generatorAmmterContainer reads ivAmPower and ammterPower, so it has to run after both
        // are created above.
        ammterContainer = generatorAmmterContainer();
        addView(ammterContainer);

        // 户内配电功率
        familyPower = new TextView(context);
        familyPower.setLayoutParams(lp);
        familyPower.setTextSize(TEXT_SIZE);
        // Starts GONE, and setFamilypowerShow hides it again on every refresh.
        familyPower.setVisibility(View.GONE);
        addView(familyPower);

        ivAmmterClick = new TextView(context);
        // Transparent 40 dp touch target; onLayout centres it on the 25 dp meter icon so the tap
        // area is bigger than the icon.
        ivAmmterClick.setLayoutParams(new ViewGroup.LayoutParams(SolarUtils.dpToPixels(context, 40), SolarUtils.dpToPixels(context, 40)));
        ivAmmterClick.setBackgroundResource(android.R.color.transparent);
        ivAmmterClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the meter dialog; nothing happens while iammterInfos is empty.
                showAmmterDialog(iammterInfos);
            }
        });
        addView(ivAmmterClick);

        // 电表控件
        ivAmmter = new ImageView(context);
        ivAmmter.setImageResource(R.drawable.ammeter_fushionhome);
        // 25 dp square, matching widthAmmter used to size the lines on either side of the meter.
        ivAmmter.setLayoutParams(new ViewGroup.LayoutParams(SolarUtils.dpToPixels(context, 25), SolarUtils.dpToPixels(context, 25)));
        addView(ivAmmter);
        ivAmmterStatue = new ImageView(context);
        ivAmmterStatue.setImageResource(R.drawable.point_gray);
        ivAmmterStatue.setLayoutParams(new ViewGroup.LayoutParams(SolarUtils.dpToPx(context, 8), SolarUtils.dpToPx(context, 8)));
        addView(ivAmmterStatue);
        ammterName = new TextView(context);
        ammterName.setLayoutParams(lp);
        ammterName.setText(R.string.db_text1);
        // Label wrapper placed centred above the meter icon.
        ivAmmterLay = generatorPointContainer(ammterName);
        addView(ivAmmterLay, lp);

        // 电表左线
        flowLineAmmeterLeft = new FlowLine(context, widthLineLeftAmmeter, heightLineRightAmmeter, FLOW_HEI, 272);
        addView(flowLineAmmeterLeft);

        flowLineAmmeterRight = new FlowLine(context, widthLineRightAmmeter, heightLineRightAmmeter, FLOW_HEI, 272);
        addView(flowLineAmmeterRight);

        // 电网
        ivPowerGrid = new ImageView(context);
        ivPowerGrid.setImageResource(R.drawable.power_grid);
        // Width fixed at widthPowerGrid (30 dp), the same value initViewUtils subtracts when
        // sizing the line that ends at the grid.
        ivPowerGrid.setLayoutParams(new ViewGroup.LayoutParams(widthPowerGrid, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(ivPowerGrid);

        // 并网图标
        mBingNetTag = new ImageView(context);
        mBingNetTag.setLayoutParams(new ViewGroup.LayoutParams(widthFamily, widthFamily));
        mBingNetTag.setImageResource(R.drawable.bingwang);
        // For JP-series models the grid tag and the family line below are created but not added as
        // children, so they never draw, while initData and onLayout still call methods on them.
        if(!DeviceConfig.isInJpSeries("")) {
            addView(mBingNetTag);
        }
        // 户内配电线
        flowLineFamilyLine = new FlowLine(context, widthLineFamily, heightLineFamily, FLOW_HEI, 257);
        if(!DeviceConfig.isInJpSeries("")) {
            addView(flowLineFamilyLine);
        }
        // 光伏线
        flowLineInvertPvLine = new FlowLine(context, 0, heightLineInvertPv, FLOW_HEI, 4097);
        // Width 0 makes this a vertical PV line; showBattery and hideBattery switch its height
        // between heightLineInvertPv and the 70 % minimum.
        addView(flowLineInvertPvLine);

        // 电池容量控件
        flowLineBatteryLine = new FlowLine(context, widthLineBattery, heightLineBattery, FLOW_HEI, 257);
        // Hidden until showBattery runs for a battery mode that has a battery.
        flowLineBatteryLine.setVisibility(View.GONE);
        addView(flowLineBatteryLine);

        ivBattery = new ImageView(context);
        ivBattery.setLayoutParams(new ViewGroup.LayoutParams(widthBattery, ViewGroup.LayoutParams.WRAP_CONTENT));
        ivBattery.setImageResource(R.drawable.power_colletion);
        addView(ivBattery);
        ivBatteryStatue = new ImageView(context);
        ivBatteryStatue.setImageResource(R.drawable.point_gray);
        ivBatteryStatue.setLayoutParams(new ViewGroup.LayoutParams(SolarUtils.dpToPx(context, 8), SolarUtils.dpToPx(context, 8)));
        addView(ivBatteryStatue);
        TextView ivBatteryName = new TextView(context);
        ivBatteryName.setText(R.string.cn_text);
        ivBatteryLay = generatorPointContainer(ivBatteryName);
        addView(ivBatteryLay, lp);

        tvInverterDescPowerLimit = new TextView(context);
        tvInverterDescPowerLimit.setLayoutParams(lp);
        tvInverterDescPowerLimit.setTextSize(TEXT_SIZE);
        addView(tvInverterDescPowerLimit);

        // Ring sized by heightBatteryPercentage (15 dp); onLayout places it to the right of the
        // battery icon.
        arcProgress = new CricleProgress(context, heightBatteryPercentage);
        addView(arcProgress);
        ivBatteryClick = new TextView(context);
        ivBatteryClick.setLayoutParams(new ViewGroup.LayoutParams(SolarUtils.dpToPixels(context, 40), SolarUtils.dpToPixels(context, 40)));
        ivBatteryClick.setBackgroundResource(android.R.color.transparent);
        ivBatteryClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the shared info dialog with the battery title; nothing opens while the
                // battery list is empty.
                showDialog(R.string.cn_text, batterys);
            }
        });
        addView(ivBatteryClick);
        // generatorBattery also creates batteryPower1 and batteryV, which setBatteryStatus and
        // updateBatteryLine use inside the initData call below.
        batteryContainer = generatorBattery();
        batteryContainer.setVisibility(View.GONE);
        addView(batteryContainer);
        if (SolarUtils.isDemoUser()) {
            // Demo users get sample values so the diagram has content without a device.
            deviceStatusInfo.createDemoData();
        }
        // Runs only after every child exists, since initData writes to nearly all of them.
        initData(deviceStatusInfo);
    }

    /**
     * Removes entries with the same name, keeping the first: for each i the inner loop walks back
     * from the end and removes later matches. For example, names [A,B,A,C,B] become [A,B,C,B] at
     * i=0 and [A,B,C] at i=1. Then it rebuilds the dialog from the result.
     */
    private void showInvertDialog() {
        // 去重
        if (inverterInfos != null) {
            for (int i = 0; i < inverterInfos.size() - 1; i++) {
                for (int j = inverterInfos.size() - 1; j > i; j--) {
                    if (inverterInfos.get(j).name.equals(inverterInfos.get(i).name)) {
                        inverterInfos.remove(j);
                    }
                }
            }
        }
        // The old dialog is dismissed and a new one built below on every tap, so the dialog shows
        // the list as it is now.
        if (listDialogForInverter != null) {
            inverterInfoList.clear();
            inverterInfoList.addAll(inverterInfos);
            listDialogForInverter.dismiss();
        }
        listDialogForInverter = new DongleListDialog(context);
        listDialogForInverter.setTitle(getResources().getString(R.string.inverter));
        listDialogForInverter.setItems(inverterInfoList);
        listDialogForInverter.showSquare();
    }

    /**
     * Shared by the backup and battery icons: one InfoListDialog instance whose title is swapped
     * per call. An empty list or an already-open dialog means nothing new opens.
     */
    private void showDialog(int id, List<NameValuePair> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        if (listDialog != null && !listDialog.isShowing()) {
            listDialog.setTitle(getResources().getString(id));
            listDialog.setItems(list);
            listDialog.showSquare();
        }
    }

    /**
     * Empty or null meter data opens nothing; while the dialog is already open, a new tap is
     * ignored.
     */
    private void showAmmterDialog(List<NamedStringList> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        if (listAmmterDialog != null && !listAmmterDialog.isShowing()) {
            listAmmterDialog.setItems(list);
            listAmmterDialog.showSquare();
        }
    }

    /**
     * 整张视图上面部分的高度（也就是逆变器线上面的部分）
     *
     * @return
     */
    private int getTopHeight() {

        // The top area holds the inverter description, the site rate and a 5 dp gap, plus the
        // meter label and half the meter icon so the label fits above an icon centred on the line.
        // It reads measured heights, so children have to be measured first.
        int textHeight = tvInverterDesc.getMeasuredHeight() + tvSiteRate.getMeasuredHeight() + SolarUtils.dpToPx(context, 5);
        int height = ivAmmterLay.getMeasuredHeight() + textHeight + ivAmmter.getMeasuredHeight() / 2;
        // With the meter label gone and the backup visible, the backup label and icon set the
        // space above the line instead.
        if (ivAmmterLay.getVisibility() == View.GONE && ivBackup.getVisibility() == View.VISIBLE) {
            height = textHeight + ivBackupLay.getMeasuredHeight() + ivBackup.getMeasuredHeight() / 2;
        }
        return height;
    }

    /**
     * super.onMeasure runs first so every child has a measured size. The height is the top area
     * plus the inverter line, the inverter icon, the PV line and all PV rows; for example 100 +
     * 200 + 150 + 140 + (120 + 120) gives 830 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int topHeight = getTopHeight();
        int count = 0;
        if (pvinfosViews != null) {
            for (int i = 0, size = pvinfosViews.size(); i < size; i++) {
                int viewHight = pvinfosViews.get(i).getViewHight();
                count += viewHight;
            }
            Logger2.info(TAG, " DeviceStatusFrameLayout getViewHight :" + count);
        }
        int reallyHeight = topHeight + flowLineInverterRight.getMeasuredHeight() + ivInverter.getMeasuredHeight() + flowLineInvertPvLine.getMeasuredHeight() + count;
        // The width is always the screen width from initViewUtils, regardless of the width spec
        // the parent passed.
        setMeasuredDimension(screenWidth, reallyHeight);
    }

    /**
     * Builds the PV rows with the clickable flag last stored by
     * setCanclicktoComponentsEditActivity.
     */
    public void initStruct(ArrayList<ArrayList<OptimizerFileData.PLCItem>> list) {
        initPvStruct(list, showOpt);
    }

    //===================================================================数据初始化===================================================

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1000 closes the loading dialog and then shows the inverter dialog; message
            // 2000 re-runs initData on the stored info and requests a new layout.
            if (msg.what == 1000) {
                closeProgressDialog();
                showInvertDialog();
            }
            if (msg.what == 2000) {
                if (deviceStatusInfo != null) {
                    initData(deviceStatusInfo);
                    requestLayout();
                }
            }
        }
    };

    /**
     * Needed before showProgressDialog, which takes its Activity from this fragment.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The dialog is created once; its dismiss listener calls
     * SolarApplication.setDeviceStatus(true) every time it is dismissed.
     */
    private void showProgressDialog() {
        if (dialog == null) {
            dialog = DialogUtil.createLoadingDialog(fragment.getActivity(), false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SolarApplication.getInstance().setDeviceStatus(true);
                }
            });
        }
        // Guards against showing the same dialog twice.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void closeProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * 数据初始化方法
     *
     * @param info
     */
    private void initData(DeviceStatusInfo info) {

        // 户内站点倍率
        setSiteRste(info.getControlModeStr());
        // 判断电表和电池
        setAmmterBattery(info.getAmmterMode(), info.getBatteryMode());

        // 判断是否有备份
        setBackup(info.getBackupOnline(), info.getBackupStatus());

        // The meter counts as online unless its status is null, "NA" or the localized offline
        // string. In that case the power and energy rows are filled; otherwise they get
        // placeholder text and are made invisible, which keeps their layout space.
        if (info.getAmmStatus() != null && !info.getAmmStatus().equals("NA") && !info.getAmmStatus().equals(SolarApplication.getInstance().getString(R.string.offline))) {
            ivAmPower.setVisibility(View.VISIBLE);
            ivAmElQ.setVisibility(View.VISIBLE);
            ivAmmterStatue.setImageResource(R.drawable.status_online);

            ammterEleP.setVisibility(View.VISIBLE);
            // 设置电表的图标,以及正负向功率
            ammter_power = deviceStatusInfo.getAmmter_power();
            // deviceStatusInfo and info are the same object on every call path in this class, so
            // reading from either gives the same values.
            inverter_power = info.getPower_p();

            CrashHandler.writeData("有功功率 ammter_power = " + ammter_power);

            Logger2.info(TAG, "initData ammter_power 1:" + ammter_power);

            // updateAmmterImg reads the sign of ammter_power, so it has to run before the minus
            // sign is stripped below.
            updateAmmterImg();

            // replace removes every '-' in the string: "-1.200kW" becomes "1.200kW" for display.
            if (ammter_power.startsWith("-")) {
                ammter_power = ammter_power.replace("-", "");
            }

            ammterPower.setText(ammter_power);
            ammterPower.setVisibility(View.VISIBLE);


            // 设置正向电能
            // 设置反向电能
            setEleP(deviceStatusInfo.getAmmter_ele_p());
            // setEleP and setEleQ each fill an empty value with "0.00kWh", strip minus signs and
            // make their row visible.
            setEleQ(deviceStatusInfo.getAmmter_ele_q());

        } else {
            // INVISIBLE rather than GONE keeps the meter container's measured size stable while
            // the meter is offline.
            ivAmmterStatue.setImageResource(R.drawable.status_offline);

            ammterEleP.setVisibility(View.INVISIBLE);
            ammterEleP.setText("0.00kWh");
            ammterPower.setVisibility(View.INVISIBLE);
            ammterPower.setText("0.000kW");
            ammterEleQ.setVisibility(View.INVISIBLE);
            ammterEleQ.setText("0.00kWh");
            ivAmEleP.setVisibility(View.INVISIBLE);

            ivAmElQ.setVisibility(View.INVISIBLE);
            ivAmPower.setVisibility(View.INVISIBLE);
        }

        Logger2.debug(TAG,"initData info.getBatStatus()" + info.getBatStatus());
        // Depends on batType, which setAmmterBattery set earlier in this method.
        setBatteryStatus(info.getBatStatus(), info.getBattery_power(), info.getBatVol());

        inverterAllPower = info.getAllPower();
        Logger2.info(TAG, "initData inverterAllPower 1 :" + inverterAllPower);

        // isNotZeroVorA compares this text with "0.000kW" later in this method, so the PV
        // animation follows this value.
        inputPower.setText(inverterAllPower);

        // Resets ammter_power to the signed value from info, since the copy above had its minus
        // sign stripped; updateFlowline needs the sign.
        inverter_power = info.getPower_p(); //（有功功率）
        ammter_power = info.getAmmter_power();
        family_power = info.getFamily_power();
        // The text is refreshed, but setFamilypowerShow keeps the view hidden.
        familyPower.setText(family_power);

        // 逆变器状态设置
        setInverterStatusCode(info.getInverterStatusCode());
        // setInverterStatusCode already ran on the code; the description text is set after it,
        // while the colour it chose stays.
        String invertStatus = info.getInverterStatus();
        tvInverterDesc.setText(invertStatus);

        try {
            // Turns the battery arc red when the charge rate is below the discharge threshold. An
            // unparsable threshold is logged and leaves the colour as it was. Otherwise the
            // colour returns to green.
            if ((info.getCnDischargeValue() != null && !TextUtils.equals("", info.getCnDischargeValue())) && info.getBattery_rate() < Float.parseFloat(info.getCnDischargeValue())) {
                arcProgressColor = Color.RED;
            } else {
                arcProgressColor = Color.parseColor("#00b924");
            }
        } catch (Exception e) {
            Logger2.debug(TAG, "Type conversion exception", e);
        }

        arcProgress.setValueColor(arcProgressColor);
        // setValueColor runs before setProgress, so the new value is drawn in the colour chosen
        // above.
        arcProgress.setProgress(info.getBattery_rate());

        // For the M series, input type "0" shows phase voltages (for example "A: 230.0V 5.0A");
        // any other type shows line voltages AB, BC, CA with the phase currents. A null first
        // voltage leaves the previous three rows unchanged.
        if (DeviceConfig.isInMSeries("")) {
            outputPowerP.setText(info.getPower_p());
            if (!TextUtils.isEmpty(info.getInputType()) && "0".equals(info.getInputType())) {
                if (info.getAPhaseV() != null) {
                    APhase.setText("A: " + info.getAPhaseV() + " " + info.getAPhaseA());
                    BPhase.setText("B: " + info.getBPhaseV() + " " + info.getBPhaseA());
                    CPhase.setText("C: " + info.getCPhaseV() + " " + info.getCPhaseA());
                }
            } else {
                if (info.getABPhaseV() != null) {
                    APhase.setText("AB: " + info.getABPhaseV() + " A: " + info.getAPhaseA());
                    BPhase.setText("BC: " + info.getBCPhaseV() + " B: " + info.getBPhaseA());
                    CPhase.setText("CA: " + info.getCAPhaseV() + " C: " + info.getCPhaseA());
                }
            }

        } else {
            // Other models show voltage and current; a null current string leaves the previous A_A
            // text.
            outputPowerP.setText(info.getPower_p());
            A_V.setText(info.getAB_V());
            String abA = info.getAB_A();
            Logger2.debug(TAG, "getAB_A:" + abA);
            if (abA != null) {
                A_A.setText(abA);
            }
        }

        // Tests only the lowest bit: getNetYao of 3 gives true, 2 gives false.
        boolean invertOffgrid = (1 & info.getNetYao()) != 0;

        // 如果支持离网功率，并且离网功率不为空
        if (invertOffgrid && info.getBackupOffEnable()) {
            // The backup power label repeats the inverter's active power and is shown only when
            // off-grid is supported and backup output is enabled.
            tvBackupPower.setText(info.getPower_p());
            tvBackupPower.setVisibility(View.VISIBLE);
        } else {
            tvBackupPower.setVisibility(View.GONE);
        }

        // Turns the voltage and current arrays into maps keyed "PV1", "PV2", ...; a null array
        // gives a null map, which makes filterPvInfos return early.
        pvs_V = transPsv(info.getPvs_V());
        pvs_A = transPsv(info.getPvs_A());
        // Runs before getInverterInfo below, because it may remove PV rows that getInverterInfo
        // then no longer sees.
        filterPvInfos();

        // The lists the click handlers read are cleared and refilled in place; the dialogs show
        // whatever they hold at the moment of the tap.
        inverterInfos.clear();
        iammterInfos.clear();
        batterys.clear();

        inverterInfos.addAll(info.getInverterInfo(pvinfosViews));
        iammterInfos.addAll(info.getAmmForI());
        batterys.addAll(info.getBatForI());

        backupInfos.clear();
        backupInfos.addAll(info.getBackupInfos());
        // With no active power, the refresh stops here: the family view, battery line, PV lines,
        // line groups and flow animations keep their previous state.
        if (inverter_power == null) return;
        setFamilypowerShow(invertOffgrid, info.getAmmStatus());

        Logger2.info(TAG, "initData info.getBattery_power() :" + info.getBattery_power());
        // Runs after setBatteryStatus because it checks batteryPower1, which that call shows,
        // hides and fills.
        updateBatteryLine(info.getBattery_power());
        boolean notZeroVorA = isNotZeroVorA();

        // Uses the raw arrays, indexed by the same position as pvinfosViews.
        updatePvLine(notZeroVorA, info.getPvs_V(), info.getPvs_A());

        // initGroupLine has to come before updateFlowline, whose helpers call topLineGroup without
        // a null check.
        initGroupLine();

        updateFlowline(invertOffgrid, info);

        // The PV rows become clickable unless a background search is running, or optimizers or PLC
        // are off while PLC is offline; for example optEnable 1, plcStatus 0 and PLC online gives
        // true.
        int optEnable = info.getOptEnable();
        int plcStatus = info.getPlcStatus();
        boolean isBackgroundSearch = info.getIsBackgroundSearch();
        Logger2.info(TAG, "initData plcStatus :" + plcStatus + ",optEnable:" + optEnable + ",isSearch:" + isBackgroundSearch);
        if (isBackgroundSearch) {
            setCanclicktoComponentsEditActivity(false);
        } else if ((optEnable == 0 || plcStatus == 0) && !info.getPlcOnline()) {
            setCanclicktoComponentsEditActivity(false);
        } else {
            setCanclicktoComponentsEditActivity(true);
        }
    }

    /**
     * 设置并网控件
     */
    private void setBackup(boolean online, int backupStatus) {
        // An online backup gets its status dot and the full backup group; offline hides the group
        // and reroutes the inverter line to the split point.
        if (online) {
            ivBackupStatus.setImageResource(StatusUtils.getStatusIconRes(backupStatus));
            showBackup();
        } else {
            hideBackup();
        }
    }

    /**
     * 显示并网控件
     */
    private void showBackup() {
        // With a backup, the inverter line stops at the backup icon's left edge and keeps the full
        // inverter line height.
        flowLineBackupRight.setVisibility(View.VISIBLE);
        ivBackupLoad.setVisibility(View.VISIBLE);
        ivBackup.setVisibility(View.VISIBLE);
        flowLineBackupbottom.setVisibility(View.VISIBLE);
        ivBackupLay.setVisibility(View.VISIBLE);
        ivBackupStatus.setVisibility(View.VISIBLE);
        flowLineInverterRight.setWidth(widthLineRightInverter);
        flowLineInverterRight.setHeight(heightLineRgihtInverter);
    }

    /**
     * 隐藏并网控件
     */
    private void hideBackup() {
        flowLineBackupRight.setVisibility(View.GONE);
        ivBackupLoad.setVisibility(View.GONE);
        ivBackup.setVisibility(View.GONE);
        flowLineBackupbottom.setVisibility(View.GONE);
        ivBackupLay.setVisibility(View.GONE);
        ivBackupStatus.setVisibility(View.GONE);
        // Without a backup, the inverter line runs straight to the family split point at half the
        // height.
        flowLineInverterRight.setWidth(widthLineRightNoBackup);
        flowLineInverterRight.setHeight(heightLineRgithNoBackup);
    }

    /**
     * 配置电表和电池
     */
    private void setAmmterBattery(int ammTerMode, int batMode) {
        // Only battery mode 1 yields a type other than "NA" or "无", so the battery shows only for
        // mode 1 on models outside the L0 series.
        batType = getBatteryType(batMode);
        String currentModel = DeviceConfig.getCurrentModelName();
        if (!"NA".equals(batType) && !"无".equals(batType) && !DeviceConfig.isInL0Series(currentModel)) {
            showBattery();
        } else {
            hideBattery();
        }
        // The meter is shown whenever MeterModel finds a non-empty raw name for the mode code.
        String meterModel = MeterModel.getRawNameByCode(ammTerMode);
        if ("".equals(meterModel)) {
            hideAmmter();
        } else {
            showAmmter();
        }
    }

    /**
     * Empty input shows "0.00kWh"; a leading minus triggers removal of every '-' in the text. The
     * row is made visible in both cases.
     */
    private void setEleP(String eleP) {
        if (TextUtils.isEmpty(eleP)) {
            eleP = "0.00kWh";
        } else if (eleP.startsWith("-")) {
            eleP = eleP.replace("-", "");
        }
        CrashHandler.writeData("发电电量 ammter_ele_p = " + eleP);
        ivAmEleP.setVisibility(View.VISIBLE);
        ammterEleP.setText(eleP);
        ammterEleP.setVisibility(View.VISIBLE);
    }

    /**
     * Same rules as setEleP, for reverse energy: for example "-12.50kWh" shows as "12.50kWh".
     */
    private void setEleQ(String eleQ) {
        if (TextUtils.isEmpty(eleQ)) {
            eleQ = "0.00kWh";
        } else if (eleQ.startsWith("-")) {
            eleQ = eleQ.replace("-", "");
        }

        CrashHandler.writeData("用电电量 ammter_ele_q = " + eleQ);

        ivAmElQ.setVisibility(View.VISIBLE);
        ammterEleQ.setText(eleQ);
        ammterEleQ.setVisibility(View.VISIBLE);
    }

    /**
     * Ignores both arguments and keeps familyPower hidden.
     */
    private void setFamilypowerShow(boolean invertOffgrid, String ammStatus) {
        familyPower.setVisibility(View.GONE);
    }

    /**
     * Runs once: after topLineGroup exists it returns at once, so the groups keep the visibility
     * that backup and meter had on the first call; later changes do not rebuild them.
     */
    private void initGroupLine() {
        // 实例化跟线相关的flowLine组
        if (topLineGroup != null) {
            return;
        }
        // lines holds the full path from inverter to grid, in left-to-right order.
        List<FlowLine> lines = new ArrayList<>();
        // 并网不可见的情况下，逆变器到分界点线组只有1根线
        if (ivBackup.getVisibility() == View.VISIBLE) {
            lines.add(flowLineInverterRight);
            lines.add(flowLineBackupRight);
            List<FlowLine> groupLineInverter2Backup = new ArrayList<>();
            groupLineInverter2Backup.add(flowLineInverterRight);
            groupLineInverter2Backup.add(flowLineBackupRight);
            backupLineGroup = new FlowLineGroup(groupLineInverter2Backup);
        } else {
            lines.add(flowLineInverterRight);
        }
        // 电表不可见的情况下，分界点到电网线组只有1根线
        if (ivAmmter.getVisibility() == View.VISIBLE) {
            lines.add(flowLineAmmeterLeft);
            lines.add(flowLineAmmeterRight);
            List<FlowLine> groupLineRightOrizention = new ArrayList<>();
            groupLineRightOrizention.add(flowLineAmmeterLeft);
            groupLineRightOrizention.add(flowLineAmmeterRight);
            ammterLineGroup = new FlowLineGroup(groupLineRightOrizention);
        } else {
            // Without a meter, the left meter line alone reaches the grid, so it is the only line
            // added for that section.
            lines.add(flowLineAmmeterLeft);
        }
        // 逆变器到电网的整条线
        topLineGroup = new FlowLineGroup(lines);
    }

    /**
     * 更新分界点有关线路
     *
     * @param invertOffgrid
     */
    private void updateFlowline(boolean invertOffgrid, DeviceStatusInfo info) {
        // Power values are compared as display text. A leading '-' means reverse flow and
        // starting with "0.000" means zero. For example, "-1.200kW" flows towards the inverter,
        // while "0.000kW" counts as zero.
        Logger2.info(TAG, "updateFlowline invertOffgrid:" + invertOffgrid + ",inverter_power:" + inverter_power + ",ammter_power:" + ammter_power);

        // Animations run only for statuses that SolarUtils.isSpecialStatus accepts; every other
        // status stops all lines.
        int invertStatus = info.getInverterStatusCode();
        Logger2.info(TAG, "updateFlowline invertStatus:" + invertStatus);

        // 系统状态判断
        if (SolarUtils.isSpecialStatus(invertStatus)) {
            // An online backup with status other than 1 takes this branch first, whatever
            // invertOffgrid says.
            if (info.getBackupOnline() && info.getBackupStatus() != 1) {
                // Zero ("0.000...") or negative inverter power stops every line.
                if (inverter_power.startsWith("0.000") || inverter_power.startsWith("-")) {
                    stopAllFlowLine();
                } else {
                    // 逆变器流向备份
                    flowLineInverterRight.forwardAnimation();
                    // 电表不流动
                    stopAmmterLine();
                    // 家庭配电不流动
                    flowLineFamilyLine.stopAnimation();

                    // The inverter feeds only the backup here: the line on to the split point
                    // stays still, and the line down to the load runs only for backup status 2.
                    flowLineBackupRight.stopAnimation();
                    if (info.getBackupStatus() == 2) {
                        flowLineBackupbottom.forwardAnimation();
                    } else {
                        flowLineBackupbottom.stopAnimation();
                    }
                }
            } else if (invertOffgrid) {
                // 离网
                if (inverter_power.startsWith("0.000") || inverter_power.startsWith("-")) {
                    // 所有线不流动
                    stopAllFlowLine();
                } else {
                    // 逆变器到备份线正向流动
                    backupForwardReverse(true);
                    // 电表线不流动
                    stopAmmterLine();
                    // 备份配电线、家庭配电流动
                    flowLineBackupbottom.forwardAnimation();
                    // Off-grid with positive power: inverter to backup flows forward, both load
                    // lines flow, and the meter line stays still.
                    flowLineFamilyLine.forwardAnimation();

                }
            } else {
                // 没有备份、没有离网
                if (inverter_power.startsWith("-")) {
                    // Inverter and meter both negative: the whole top line runs towards the
                    // inverter while both load lines flow.
                    if (ammter_power.startsWith("-")) {
                        // 向逆变器方向传输
                        topLineForwardReverse(false);
                        flowLineBackupbottom.forwardAnimation();
                        flowLineFamilyLine.forwardAnimation();
                    } else {
                        // Negative inverter power with non-negative meter power stops everything.
                        stopAllFlowLine();
                    }
                } else if (inverter_power.startsWith("0.000")) {
                    // Inverter at zero with the meter importing: power flows from the grid back
                    // along the meter and backup lines to the loads, while the inverter segment
                    // stays still.
                    if (ammter_power.startsWith("-")) {
                        // 逆变器线不流动(逆变器到备份的一段线)
                        if (backupLineGroup != null) {
                            backupLineGroup.stopAnimation();
                        }
                        flowLineInverterRight.stopAnimation();
                        // 备份点反向传输
                        flowLineBackupRight.reverseAnimation();
                        // 备份点配电、家庭用电
                        flowLineBackupbottom.forwardAnimation();
                        flowLineFamilyLine.forwardAnimation();
                        // 电表线反向传输
                        ammterForwardReverse(false);

                    } else {
                        // 所有线不流动
                        stopAllFlowLine();
                    }
                } else {
                    // 备份点配电、家庭用电
                    flowLineBackupbottom.forwardAnimation();
                    flowLineFamilyLine.forwardAnimation();
                    // Positive inverter power always feeds both load lines; the meter sign then
                    // picks the direction of the grid section.
                    if (ammter_power.startsWith("-")) {
                        // 逆变器到备份正向，电表向逆变器方向传输
                        backupForwardReverse(true);
                        ammterForwardReverse(false);

                    } else if (ammter_power.startsWith("0.000") && ivAmmter.getVisibility() == View.VISIBLE) {
                        // 逆变器到备份正向，电表线不流动
                        backupForwardReverse(true);
                        // Meter at zero with the meter shown: power goes from the inverter to the
                        // loads only, and nothing crosses the meter.
                        stopAmmterLine();
                    } else {
                        // 正向传输
                        topLineForwardReverse(true);
                    }
                }
            }
        } else {
            // Any status outside the accepted set stops every line, whatever the power values.
            stopAllFlowLine();
        }
    }

    /**
     * 整条上方线路的控制流程
     *
     * @param isForward
     */
    private void topLineForwardReverse(boolean isForward) {
        // The sub-groups share lines with topLineGroup, so they are stopped first and only the
        // whole top line animates, in one direction.
        if (backupLineGroup != null) {
            backupLineGroup.stopAnimation();
        }
        if (ammterLineGroup != null) {
            ammterLineGroup.stopAnimation();
        }
        if (isForward) {
            topLineGroup.forwardAnimation();
        } else {
            topLineGroup.reverseAnimation();
        }
    }

    /**
     * 备份点之前的控制流程
     *
     * @param isForward
     */
    private void backupForwardReverse(boolean isForward) {
        // 关闭所有定时器
        topLineGroup.stopAnimation();
        // 打开定时器
        if (isForward) {
            // Stops the whole top line, then runs just the inverter-to-backup section; without a
            // backup group the inverter line alone stands for it.
            if (backupLineGroup != null) {
                backupLineGroup.forwardAnimation();
            } else {
                flowLineInverterRight.forwardAnimation();
            }
        } else {
            if (backupLineGroup != null) {
                backupLineGroup.reverseAnimation();
            } else {
                flowLineInverterRight.reverseAnimation();
            }
        }
    }

    /**
     * 电表处的控制流程
     *
     * @param isForward
     */
    private void ammterForwardReverse(boolean isForward) {
        // 关闭所有定时器
        topLineGroup.stopAnimation();
        // 打开定时器
        if (isForward) {
            // Same pattern for the meter section: the top line stops and only the meter group, or
            // the left meter line when there is no group, runs.
            if (ammterLineGroup != null) {
                ammterLineGroup.forwardAnimation();
            } else {
                flowLineAmmeterLeft.forwardAnimation();
            }
        } else {
            if (ammterLineGroup != null) {
                ammterLineGroup.reverseAnimation();
            } else {
                flowLineAmmeterLeft.reverseAnimation();

            }
        }
    }

    /**
     * The left meter line is stopped directly too, because with no meter group it is not covered
     * by ammterLineGroup.
     */
    private void stopAmmterLine() {
        flowLineAmmeterLeft.stopAnimation();
        if (ammterLineGroup != null) {
            ammterLineGroup.stopAnimation();
        }
    }

    /**
     * Stops every top-side and load line; the battery and PV lines are handled by their own
     * methods.
     */
    private void stopAllFlowLine() {
        flowLineFamilyLine.stopAnimation();
        flowLineInverterRight.stopAnimation();
        flowLineBackupRight.stopAnimation();
        flowLineBackupbottom.stopAnimation();
        if (backupLineGroup != null) {
            backupLineGroup.stopAnimation();
        }
        topLineGroup.stopAnimation();
        stopAmmterLine();
    }

    /**
     * 根据电表功率方向更改电表和功率图标
     */
    private void updateAmmterImg() {
        // Negative power selects the negative direction icon; non-zero power other than "NA"
        // selects the positive one; zero or "NA" leaves both icons as they were and only logs.
        if (ammter_power.startsWith("-")) {
            ivAmmter.setImageResource(R.drawable.dianbiao_fushionhome);
            ivAmPower.setImageResource(R.drawable.negetive_activity_power);
        } else if (!ammter_power.startsWith("0.000") && !"NA".equals(ammter_power)) {
            ivAmmter.setImageResource(R.drawable.dianbiao_fushionhome);
            ivAmPower.setImageResource(R.drawable.positive_activity_power);
        } else {
            Logger2.info(TAG, "updateAmmterImg:" + ammter_power);
        }
    }

    /**
     * 蓄电池线的流动
     *
     * @param batPower
     */
    private void updateBatteryLine(String batPower) {
        // Empty or "0W" battery power stops the battery line at once.
        if (TextUtils.isEmpty(batPower) || "0W".equals(batPower)) {
            flowLineBatteryLine.stopAnimation();
            return;
        }
        // 确保电池功率控件可见并且不为0
        if (batteryPower1.getVisibility() != View.VISIBLE || batteryPower1.getText() == null || batteryPower1.getText().toString().equals("0.000kW")) {
            flowLineBatteryLine.stopAnimation();
            // invalidate redraws the stopped line so it shows no moving frame.
            flowLineBatteryLine.invalidate();
            return;
        }
        // A negative value runs the line in reverse; any other value calls startAnimation, not
        // forwardAnimation.
        if (batPower.startsWith("-")) {
            flowLineBatteryLine.reverseAnimation();
        } else {
            flowLineBatteryLine.startAnimation();
        }
    }

    /**
     * The battery counts as present only with a status other than empty, "NA" or offline and a
     * battery type other than "NA" or "无". Running, fault and any other status differ only in the
     * dot drawable; all three show power, voltage and the ring. The comparisons use localized
     * strings, so status text has to be in the app's locale.
     */
    private void setBatteryStatus(String status, String batPower, String batVoltage) {
        if (status != null && !status.equals("") && !status.equals(("NA")) && !status.equals(SolarApplication.getInstance().getString(R.string.offline)) && !"NA".equals(batType) && !"无".equals(batType)) {
            if (status.equals(SolarApplication.getInstance().getString(R.string.running))) {
                ivBatteryStatue.setImageResource(R.drawable.status_online);
                batteryPower1.setVisibility(View.VISIBLE);
                batteryV.setVisibility(View.VISIBLE);
                batteryPower1.setText(batPower);
                batteryV.setText(batVoltage);
                arcProgress.setVisibility(View.VISIBLE);
            } else if (status.equals(SolarApplication.getInstance().getString(R.string.fault))) {
                ivBatteryStatue.setImageResource(R.drawable.status_break_down);
                batteryPower1.setVisibility(View.VISIBLE);
                batteryV.setVisibility(View.VISIBLE);
                batteryPower1.setText(batPower);
                batteryV.setText(batVoltage);
                arcProgress.setVisibility(View.VISIBLE);
            } else {
                ivBatteryStatue.setImageResource(R.drawable.status_other);
                batteryPower1.setVisibility(View.VISIBLE);
                batteryV.setVisibility(View.VISIBLE);
                batteryPower1.setText(batPower);
                batteryV.setText(batVoltage);
                arcProgress.setVisibility(View.VISIBLE);
            }
        } else {
            // When absent or offline, the texts are cleared and hidden so that updateBatteryLine
            // sees a hidden power view and stops the line.
            ivBatteryStatue.setImageResource(R.drawable.status_offline);
            batteryPower1.setVisibility(View.GONE);
            batteryV.setVisibility(View.GONE);
            batteryPower1.setText("");
            batteryV.setText("");
            arcProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Maps status codes to the dot drawable and the description colour. Code 768 alone gives the
     * red breakdown state. 772 joins the "other" group only while tvSiteRate shows the
     * zero-power-mode string, which setSiteRste writes earlier in initData. Any unlisted code
     * falls to the online dot.
     */
    private void setInverterStatusCode(int invertStatus) {
        if (invertStatus == 0xC000 || invertStatus == 0xB000) {
            // 逆变器掉线状态
            ivInverterStatue.setImageResource(R.drawable.status_offline);
            tvInverterDesc.setTextColor(getResources().getColor(R.color.color_black));
        } else if (invertStatus == 512 || invertStatus == 769 || invertStatus == 770 || invertStatus == 771 || invertStatus == 773 || invertStatus == 774 || invertStatus == 775 || invertStatus == 776) {
            // 正常运行
            ivInverterStatue.setImageResource(R.drawable.status_online);
            tvInverterDesc.setTextColor(getResources().getColor(R.color.color_black));
        } else if (invertStatus == 0 || invertStatus == 1 || invertStatus == 2 || invertStatus == 3 || invertStatus == 256 || invertStatus == 2304 || invertStatus == 2560 || invertStatus == 40960
                || (invertStatus == 772 && context.getString(R.string.zeropowermode).equals(tvSiteRate.getText().toString()))) {
            ivInverterStatue.setImageResource(R.drawable.status_other);
            tvInverterDesc.setTextColor(getResources().getColor(R.color.color_black));
        } else if (invertStatus == 768) {
            // 故障
            ivInverterStatue.setImageResource(R.drawable.status_break_down);
            tvInverterDesc.setTextColor(getResources().getColor(R.color.btn_red));
        } else {
            ivInverterStatue.setImageResource(R.drawable.status_online);
            tvInverterDesc.setTextColor(getResources().getColor(R.color.color_black));
        }
    }

    /**
     * Only the exact text "0.000kW" counts as zero: "0.00kW" or an empty string both return true
     * and keep the PV lines running.
     */
    private boolean isNotZeroVorA() {

        String inputV_A = inputPower.getText().toString();
        Logger2.info(TAG, "inputTotalPower = " + inputV_A);

        if (inputV_A.equals("0.000kW")) {

            return false;
        } else {
            return true;
        }
    }

    /**
     * 转换PV信息为map类型（pv1,pv2,pv3信息都在一个数组里面）
     *
     * @param pvs_v
     * @return
     */
    private Map<String, String> transPsv(String[] pvs_v) {
        // Keys start at "PV1": {a, b} becomes {"PV1"=a, "PV2"=b}.
        if (pvs_v == null) return null;
        Map<String, String> map = new HashMap<>(pvs_v.length);
        for (int i = 0, length = pvs_v.length; i < length; i++) {
            map.put("PV" + (i + 1), pvs_v[i]);
        }
        return map;
    }

    // 隐藏蓄电池
    private void hideBattery() {
        // Besides hiding the battery group, this shortens the PV line to heightLineInvertPvMin,
        // which changes the measured height of the whole view.
        ivBattery.setVisibility(View.GONE);
        ivBatteryStatue.setVisibility(View.GONE);
        ivBatteryLay.setVisibility(View.GONE);
        arcProgress.setVisibility(View.GONE);
        batteryContainer.setVisibility(View.GONE);
        flowLineBatteryLine.setVisibility(View.GONE);
        flowLineBatteryLine.stopAnimation();
        ivBatteryClick.setVisibility(View.GONE);
        flowLineInvertPvLine.setHeight(heightLineInvertPvMin);
    }

    // 显示蓄电池
    private void showBattery() {
        // The ring is not shown here; setBatteryStatus decides its visibility from the battery
        // status.
        ivBatteryLay.setVisibility(View.VISIBLE);
        ivBattery.setVisibility(View.VISIBLE);
        ivBatteryStatue.setVisibility(View.VISIBLE);
        batteryContainer.setVisibility(View.VISIBLE);
        flowLineBatteryLine.setVisibility(View.VISIBLE);
        flowLineInverterRight.setVisibility(View.VISIBLE);
        ivBatteryClick.setVisibility(View.VISIBLE);
        flowLineInvertPvLine.setHeight(heightLineInvertPv);
    }

    // 隐藏电表
    private void hideAmmter() {
        // The right meter line is hidden and the left one widened to reach the grid, so the top
        // line stays continuous.
        ivAmElQ.setVisibility(View.GONE);
        ivAmEleP.setVisibility(View.GONE);
        ivAmmterStatue.setVisibility(View.GONE);
        ammterEleP.setVisibility(View.GONE);
        ammterEleQ.setVisibility(View.GONE);
        ammterPower.setVisibility(View.GONE);
        ammterName.setVisibility(View.GONE);
        ammterContainer.setVisibility(View.GONE);
        ivAmmter.setVisibility(View.GONE);
        ivAmmterLay.setVisibility(View.GONE);
        ivAmmterClick.setVisibility(View.GONE);
        // 电表右侧的线设置为隐藏
        flowLineAmmeterRight.setVisibility(View.GONE);
        // 分界点到电网连线宽度
        flowLineAmmeterLeft.setWidth(widthLineLeftAmmeterNo);
    }

    // 显示电表
    private void showAmmter() {
        // Also shows the family line, and restores the left line to end at the meter icon.
        ammterName.setVisibility(View.VISIBLE);
        ammterContainer.setVisibility(View.VISIBLE);
        ivAmmter.setVisibility(View.VISIBLE);
        ivAmmterStatue.setVisibility(View.VISIBLE);
        ivAmmterLay.setVisibility(View.VISIBLE);
        flowLineFamilyLine.setVisibility(View.VISIBLE);
        ivAmmterClick.setVisibility(View.VISIBLE);
        // 显示电表右侧的线
        flowLineAmmeterRight.setVisibility(View.VISIBLE);
        // 设置分界点到电表连线宽度
        flowLineAmmeterLeft.setWidth(widthLineLeftAmmeter);
    }


    //===================================================================自定义方法===================================================

    /**
     * 更新光伏板线条信息
     *
     * @param notZeroVorA
     * @param pvs_V
     * @param pvs_A
     */
    private void updatePvLine(boolean notZeroVorA, String[] pvs_V, String[] pvs_A) {
        // 更新pv流向
        if (pvinfosViews == null) return;
        // Zero input power freezes the PV line and every row.
        if (!notZeroVorA) {
            flowLineInvertPvLine.stopAnimation();
            for (PvinfosView pvView : pvinfosViews) {
                if (pvView != null) {
                    pvView.stopAnimation();
                }
            }
        } else {
            flowLineInvertPvLine.startAnimation();
            try {
                boolean isStart = false;

                // Walks from the last string to the first, and isStart turns true once a later
                // string has values, so each earlier row's connector carries its flow. For PV1
                // zero, PV2 live, PV3 zero: PV3 stops both; PV2 runs its top only; PV1 runs its
                // left connector and stops its top.
                for (int i = pvinfosViews.size() - 1; i >= 0; i--) {

                    final PvinfosView pvView = pvinfosViews.get(i);

                    // Assumes the arrays line up with pvinfosViews by index and hold "x:y"
                    // entries; a missing index or colon throws, which is logged below and leaves
                    // the rest of the rows as they were.
                    String pvV = (pvs_V[i].split(":")[1]);
                    String pvA = (pvs_A[i].split(":")[1]);

                    // 后面的组串有数值时左侧线流动
                    if (isStart) {
                        pvView.startLeftAnimation();
                    } else {
                        pvView.stopLeftAnimation();
                    }

                    // A row counts as idle only for the exact strings "0.0V" and "0.00A".
                    if (pvV.equals("0.0V") && pvA.equals("0.00A")) {
                        pvView.stopTopAnimation();
                    } else {
                        isStart = true;
                        pvView.startTopAnimation();
                    }
                }

            } catch (Exception e) {
                Logger2.info(TAG, "updatePvLine error");
            }
        }
    }

    private void filterPvInfos() {

        Logger2.info(TAG, "inverterAllPower 2 :" + inverterAllPower);

        // Nothing happens until the PV rows and both value maps exist.
        if (pvinfosViews == null || pvs_A == null || pvs_V == null) {
            return;
        }
        Logger2.debug(TAG, "filterPvInfos pvinfosViews size is " + pvinfosViews.size());
        // 遍历view的时候只能用迭代器，否则会crash

        Iterator<PvinfosView> iterator = pvinfosViews.iterator();

        // Kept so that, if every row is removed below, the first one can be added back with
        // placeholder values.
        PvinfosView firtPvView = pvinfosViews.get(0);
        String currentModel = DeviceConfig.getCurrentModelName();
        while (iterator.hasNext()) {
            PvinfosView pvView = iterator.next();

            // Without a model name no row is updated.
            if (currentModel == null) {
                break;
            }
            String pvV = "";
            String pvA = "";
            String pvName = pvView.getPvName();
            // Rows are matched to values by name ("PV1", "PV2", ...), the keys transPsv created.
            String pvV_str = pvs_V.get(pvName);
            String pvA_str = pvs_A.get(pvName);

            //---流程安全校验
            if (pvV_str == null || pvA_str == null || !pvV_str.contains(":") || !pvA_str.contains(":")) {
                // Rows with missing or colon-less values are removed from the list, the layout and
                // both maps when they have no optimizer items; rows with items only have their
                // texts blanked.
                if (pvView.getLists().size() == 0) {
                    iterator.remove();
                    this.removeView(pvView);
                    pvs_V.remove(pvName);
                    pvs_A.remove(pvName);
                    Logger2.debug(TAG, "filterPvInfos remove for size=0,pvinfosViews size is " + pvinfosViews.size());
                } else {
                    pvView.setPvInfo("", "", "");
                }
                continue;
            }

            String[] pvV_info = pvV_str.split(":");
            String[] pvA_info = pvA_str.split(":");

            if (pvV_info.length < 2 || pvA_info.length < 2) {
                continue;
            }
            //---

            if (pvView.getLists().size() != 0) {
                // Rows with optimizers get the value with its localized label and colon removed
                // after formatString: ".5" becomes "0.5" before the label is stripped.
                pvV = "";
                pvA = "";
                if (formatString(pvV_str).contains(":")) {
                    pvV = formatString(pvV_str).replace(context.getString(R.string.v_name) + ":", "");
                }
                if (formatString(pvA_str).contains(":")) {
                    pvA = formatString(pvA_str).replace(context.getString(R.string.a_text) + ":", "");
                }
                pvView.setPvInfo(pvName, pvV, pvA);

                // 单独处理us机型
                if (DeviceConfig.isInUsSeries(currentModel)) {
                    // US-series rows show no text of their own; the PV1 values go to the pvPowerV
                    // and pvPowerA labels under inputPower instead.
                    pvView.setPvInfo("", "", ""); // 隐藏pv1 另外两个控件使用
                    pvs_v = pvs_V.get("PV1");
                    pva_a = pvs_A.get("PV1");

                    // The whole raw PV1 entry is compared with these literal strings; the else-if
                    // chain writes at most one of the two labels in that case.
                    if ("65535".equals(pvs_v)) {
                        pvPowerV.setText("NA");
                    } else if ("65536".equals(pva_a)) {
                        pvPowerA.setText("NA");
                    } else if (pvs_v != null && pva_a != null && pvs_v.split(":").length > 1 && pva_a.split(":").length > 1) {
                        pvPowerV.setText(pvs_v.split(":")[1]);
                        pvPowerA.setText(pva_a.split(":")[1]);
                    }

                }

            } else if (DeviceConfig.isInCnSeries(currentModel) || DeviceConfig.isStandardModel(currentModel) || DeviceConfig.isInJpSeries(currentModel) ||
                    DeviceConfig.isInL0Series(currentModel) || DeviceConfig.isInMSeries(currentModel)) {
                // Rows without optimizers on these model series show the part after the first
                // colon of each raw entry.
                pvView.setPvInfo(pvName, pvV_str.split(":")[1], pvA_str.split(":")[1]);

            } else {
                // Rows on other models are blanked; US models fill the two labels from this row's
                // raw values.
                pvView.setPvInfo("", "", "");

                // 单独处理us机型
                if (DeviceConfig.isInUsSeries(currentModel)) {
                    pvs_v = pvV_str;
                    pva_a = pvA_str;
                    if (pvs_A.size() > 0 && pvs_V.size() > 0 && pvV_str.contains(":") && pvA_str.contains(":")) {
                        if ("65535".equals(pvs_v)) {
                            pvPowerV.setText("NA");
                        } else if ("65536".equals(pva_a)) {
                            pvPowerA.setText("NA");
                        } else {
                            pvPowerV.setText(pvV_str.split(":")[1]);
                            pvPowerA.setText(pvA_str.split(":")[1]);
                        }
                    }
                }
            }

            // A NumberFormatException from either parse is logged and the loop goes on with the
            // next row.
            try {
                String substring1 = pvV_info[1].replace("V", "");
                String substring2 = pvA_info[1].replace("A", "");
                float pvView_V = Float.parseFloat(substring1);
                float pvView_C = Float.parseFloat(substring2 + "0");

                pvView.getLists();
            } catch (NumberFormatException e) {
                Logger2.debug(TAG, "", e);
            }
        }
        // If every row was removed, the first row is re-added, blank for the US series and "PV1
        // 0.0V 0.00A" otherwise, so the diagram keeps one row.
        if (pvinfosViews.size() == 0) {
            if (firtPvView != null) {
                if (DeviceConfig.isInUsSeries(currentModel)) {
                    firtPvView.setPvInfo("", "", "");
                } else {
                    firtPvView.setPvInfo("PV1", "0.0V", "0.00A");
                }
                addView(firtPvView);
                pvinfosViews.add(firtPvView);
            }
        }
        Logger2.debug(TAG, "filterPvInfos end pvinfosViews size is " + pvinfosViews.size());

        // The last row's left connector is hidden, since no string below it feeds through it.
        int position = pvinfosViews.size();
        if (position > 0) {
            pvinfosViews.get(position - 1).setLeftGone();
            invalidate();
        }
    }

    /**
     * 字符串格式化，补全以小数点开头的数字
     *
     * @param str
     * @return
     */
    private String formatString(String str) {
        // Empty input gives "0"; a leading "." or "-." gets a zero: ".5" becomes "0.5" and "-.5"
        // becomes "-0.5".
        if (TextUtils.isEmpty(str)) {
            return "0";
        }
        if (str.startsWith(".")) {
            str = "0" + str;
        } else if (str.startsWith("-.")) {
            str = str.replace("-.", "-0.");
        }
        return str;
    }

    /**
     * Last clickable flag from setCanclicktoComponentsEditActivity, used when initStruct builds
     * new rows.
     */
    private boolean showOpt;

    /**
     * Stores the optimizer layout and builds the PV rows from it: an empty layout gives one
     * placeholder row if none exist; otherwise each sublist becomes a row named PV1, PV2, ..., and
     * every item is registered by serial number before the current values are applied.
     */
    private void initPvStruct(ArrayList<ArrayList<OptimizerFileData.PLCItem>> list, boolean showOpt) {
        this.list = list;

        if (list == null) {
            return;
        }
        Logger2.debug(TAG, "initPvStruct list.size() " + list.size());
        if (list.size() <= 0) {
            if (pvinfosViews == null || pvinfosViews.size() == 0) {
                // 清理views
                clearPVViews();
                // 当list，size==0，添加1路
                ArrayList<OptimizerFileData.PLCItem> emptyItems = new ArrayList<>();
                // A placeholder row with no optimizer items; its left connector is hidden because
                // it is also the last row.
                PvinfosView pvinfosView = new PvinfosView(context, pvLeft, emptyItems, showOpt);
                pvinfosView.refreshLocationVisible(showOpt);
                pvinfosView.setLeftGone();
                pvinfosViews = new ArrayList<>();
                pvinfosViews.add(pvinfosView);
                this.addView(pvinfosView);
                invalidate();
                Logger2.debug(TAG, "initPvStruct fill pvinfosViews.size() " + pvinfosViews.size());
            }
            return;
        }

        final ArrayList<OptimizerFileData.PLCItem> plcItems = new ArrayList<>();
        // On this path the existing rows are removed and rebuilt from the list.
        if (pvinfosViews == null || pvinfosViews.size() != list.size() || pvinfosViews.size() == list.size()) {
            clearPVViews();
            pvinfosViews = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                PvinfosView pvinfosView = new PvinfosView(context, pvLeft, list.get(i), showOpt);
                pvinfosView.refreshLocationVisible(showOpt);
                plcItems.addAll(list.get(i));
                pvinfosViews.add(pvinfosView);
                pvinfosView.setPvInfo("PV" + (i + 1), "", "");
                this.addView(pvinfosView);
            }

            Logger2.debug(TAG, "initPvStruct pvinfosViews.size:" + pvinfosViews.size());

            // Later items with the same serial number replace earlier ones in the map stored in
            // DeviceConfig.
            initMap(plcItems);
            // On the first build the value maps may still be null, and filterPvInfos then returns
            // without touching the new rows.
            filterPvInfos();
            invalidate();
        }
    }

    private void initMap(ArrayList<OptimizerFileData.PLCItem> plcItems) {
        Map<String, OptimizerFileData.PLCItem> mPlcItems = new HashMap<>();
        for (OptimizerFileData.PLCItem item : plcItems) {
            mPlcItems.put(item.mSN, item);
        }
        DeviceConfig.setPlcItems(mPlcItems);
    }

    /**
     * Removes each row from the layout and sets the list to null, so callers have to create a new
     * list before adding rows.
     */
    private void clearPVViews() {
        if (pvinfosViews != null) {
            for (PvinfosView pvinfosView : pvinfosViews) {
                this.removeView(pvinfosView);
            }
            pvinfosViews = null;
        }
    }

    /**
     * 计算和设置各控件的位置
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super.onLayout first gives every child a frame of its measured size, then each child is
        // placed by hand. The x anchors come from initViewUtils and the y values from
        // getTopHeight; each block reuses the right and bottom edges computed by earlier blocks,
        // so the order matters.
        super.onLayout(changed, left, top, right, bottom);

        // 逆变器线开始横坐标
        int modiffyLeft = invertLeft - lineWidth / 2;

        // 整张视图上面部分的高度
        int heightTop = getTopHeight();

        // 逆变器线到并网的点连线
        int flowInverterRightRight = modiffyLeft + flowLineInverterRight.getMeasuredWidth();
        // The inverter line starts at the top-area height and runs right to the backup icon, or to
        // the split point without one.
        int flowInverterRightBottom = heightTop + flowLineInverterRight.getMeasuredHeight();
        flowLineInverterRight.layout(modiffyLeft, heightTop, flowInverterRightRight, flowInverterRightBottom);

        // 逆变器
        int ivInvertLeft = invertLeft - ivInverter.getMeasuredWidth() / 2;
        // super.onLayout has already given ivInverter a frame, so getWidth and getHeight match its
        // measured size here.
        int ivInverterRight = ivInvertLeft + ivInverter.getWidth();
        int ivInverterBottom = flowInverterRightBottom + ivInverter.getHeight();
        ivInverter.layout(ivInvertLeft, flowInverterRightBottom, ivInverterRight, ivInverterBottom);

        // Status dot inset 3 dp from the inverter icon's top-right corner.
        int ivInverterStatueLeft = ivInverterRight - ivInverterStatue.getMeasuredWidth() - SolarUtils.dpToPx(context, 3);
        int ivInverterStatueTop = flowInverterRightBottom + SolarUtils.dpToPx(context, 3);
        int ivInverterStatueRight = ivInverterStatueLeft + ivInverterStatue.getMeasuredWidth();
        int ivInverterStatueBottom = ivInverterStatueTop + ivInverterStatue.getMeasuredHeight();
        ivInverterStatue.layout(ivInverterStatueLeft, ivInverterStatueTop, ivInverterStatueRight, ivInverterStatueBottom);

        int llInverterPowerLeft = ivInverterRight + SolarUtils.dpToPx(context, 5);
        // The power rows are vertically centred on half the inverter icon's width, next to the
        // icon with a 5 dp gap.
        int llInverterPowerTop = flowInverterRightBottom + ivInverter.getMeasuredWidth() / 2 - mInverterLayout.getMeasuredHeight() / 2;
        int llInverterPowerRight = llInverterPowerLeft + mInverterLayout.getMeasuredWidth();
        int llInverterPowerBottom = llInverterPowerTop + mInverterLayout.getMeasuredHeight();
        mInverterLayout.layout(llInverterPowerLeft, llInverterPowerTop, llInverterPowerRight, llInverterPowerBottom);

        // The description is centred horizontally at the very top of the view.
        int inverterNameLeft = screenWidth / 2 - tvInverterDesc.getMeasuredWidth() / 2;
        int inverterNameRight = inverterNameLeft + tvInverterDesc.getMeasuredWidth();
        int inverterNameBottom = 0 + tvInverterDesc.getMeasuredHeight();
        tvInverterDesc.layout(inverterNameLeft, 0, inverterNameRight, inverterNameBottom);
        // The site rate sits directly under the description, also centred.
        int inverterRateLeft = (screenWidth - tvSiteRate.getMeasuredWidth()) / 2;
        int inverterRateTop = 0 + tvInverterDesc.getMeasuredHeight();
        int inverterRateRight = inverterRateLeft + tvSiteRate.getMeasuredWidth();
        int inverterRateBottom = inverterRateTop + tvSiteRate.getMeasuredHeight();
        tvSiteRate.layout(inverterRateLeft, inverterRateTop, inverterRateRight, inverterRateBottom);

        // 并网控件
        int ivBackupLeft = flowInverterRightRight;
        // The backup icon is centred on the middle of the line, which begins at heightTop and is
        // lineWidth thick.
        int ivBackupTop = heightTop + lineWidth / 2 - ivBackup.getMeasuredHeight() / 2;
        int ivBackupRight = ivBackupLeft + ivBackup.getMeasuredWidth();
        int ivBackupBottom = ivBackupTop + ivBackup.getMeasuredHeight();
        ivBackup.layout(ivBackupLeft, ivBackupTop, ivBackupRight, ivBackupBottom);

        // The dot sits half its width inside the backup icon's right edge, half its height below
        // its top.
        int ivBackupStatusLeft = ivBackupRight - ivBackupStatus.getMeasuredWidth() * 3 / 2;
        int ivBackupStatusTop = ivBackupTop + ivBackupStatus.getMeasuredHeight() / 2;
        int ivBackupStatusRight = ivBackupStatusLeft + ivBackupStatus.getMeasuredWidth();
        int ivBackupStatusBottom = ivBackupStatusTop + ivBackupStatus.getMeasuredHeight();
        ivBackupStatus.layout(ivBackupStatusLeft, ivBackupStatusTop, ivBackupStatusRight, ivBackupStatusBottom);

        // The label is centred horizontally above the backup icon, its bottom on the icon's top.
        int ivAmmterNameLeft = ivBackupRight - ivBackup.getMeasuredWidth() / 2 - ivBackupLay.getMeasuredWidth() / 2;
        int ivAmmterNameTop = ivBackupTop - ivBackupLay.getMeasuredHeight();
        int ivAmmterNameRight = ivAmmterNameLeft + ivBackupLay.getMeasuredWidth();
        int ivAmmterNameBottom = ivBackupTop;
        ivBackupLay.layout(ivAmmterNameLeft, ivAmmterNameTop, ivAmmterNameRight, ivAmmterNameBottom);

        // 并网点到用户侧的点连线
        int flowBackupRighRight = ivBackupRight + flowLineBackupRight.getMeasuredWidth();
        // This line starts at the backup icon's right edge at the same height as the inverter
        // line.
        int flowBackupRighBottom = heightTop + flowLineBackupRight.getMeasuredHeight();
        flowLineBackupRight.layout(ivBackupRight, heightTop, flowBackupRighRight, flowBackupRighBottom);

        // 并网点到备份点的连线
        int flowBackupBottomLeft = ivBackupRight - ivBackup.getMeasuredHeight() / 2 - lineWidth/ 2;
        int flowBackupBottomTop = ivBackupBottom;
        int flowBackupBottomRight = flowBackupBottomLeft + flowLineBackupbottom.getMeasuredWidth();
        int flowBackupBottomBottom = ivBackupBottom + flowLineBackupbottom.getMeasuredHeight();
        flowLineBackupbottom.layout(flowBackupBottomLeft, flowBackupBottomTop, flowBackupBottomRight, flowBackupBottomBottom);

        // 备份点负载点
        int ivBackupLoadLeft = ivBackupLeft;
        // The load icon hangs below the load line, aligned with the backup icon's left edge.
        int ivBackupLoadTop = flowBackupBottomBottom;
        int ivBackupLoadRight = ivBackupLeft + ivBackupLoad.getMeasuredWidth();
        int ivBackupLoadBottom = ivBackupLoadTop + ivBackupLoad.getMeasuredHeight();
        ivBackupLoad.layout(ivBackupLoadLeft, ivBackupLoadTop, ivBackupLoadRight, ivBackupLoadBottom);

        // The backup power text sits under the load icon.
        int tvBackupPowerLeft = ivBackupLeft;
        int tvBackupPowerTop = ivBackupLoadBottom;
        int tvBackupPowerRight = tvBackupPowerLeft + tvBackupPower.getMeasuredWidth();
        int tvBackupPowerBottom = tvBackupPowerTop + tvBackupPower.getMeasuredHeight();
        tvBackupPower.layout(tvBackupPowerLeft, tvBackupPowerTop, tvBackupPowerRight, tvBackupPowerBottom);

        //---------------电表----------------------------------------------------
        int flowAmmeterLeftRight = flowBackupRighRight + flowLineAmmeterLeft.getMeasuredWidth();
        // The left meter line starts where the backup line ends and shares the top line's height.
        int flowAmmeterLeftBottom = heightTop + flowLineAmmeterLeft.getMeasuredHeight();
        // 分界点到电表的连线
        flowLineAmmeterLeft.layout(flowBackupRighRight, heightTop, flowAmmeterLeftRight, flowAmmeterLeftBottom);

        // 电表
        int ivAmmeterLeft = flowAmmeterLeftRight;
        // The meter icon is centred on the middle of the top line, just right of the left meter
        // line.
        int ivAmmeterTop = heightTop + lineWidth / 2 - ivAmmter.getMeasuredHeight() / 2;
        int ivAmmeterRight = ivAmmeterLeft + ivAmmter.getMeasuredWidth();
        int ivAmmeterBottom = ivAmmeterTop + ivAmmter.getMeasuredHeight();
        ivAmmter.layout(ivAmmeterLeft, ivAmmeterTop, ivAmmeterRight, ivAmmeterBottom);

        // 电表状态
        int ivAmmterStatueLeft = ivAmmeterRight - ivAmmterStatue.getMeasuredWidth();
        // The status dot is aligned with the meter icon's top-right corner.
        int ivAmmterStatueTop = ivAmmeterTop;
        int ivAmmterStatueRight = ivAmmterStatueLeft + ivAmmterStatue.getMeasuredWidth();
        int ivAmmterStatueBottom = ivAmmterStatueTop + ivAmmterStatue.getMeasuredHeight();
        ivAmmterStatue.layout(ivAmmterStatueLeft,ivAmmterStatueTop,ivAmmterStatueRight,ivAmmterStatueBottom);

        // 电表的名字控件
        int ivAmmterLayLeft = ivAmmeterRight - ivAmmter.getMeasuredWidth() / 2 - ivAmmterLay.getMeasuredWidth() / 2;
        int ivAmmterLayTop = ivAmmeterTop - ivAmmterLay.getMeasuredHeight();
        int ivAmmterLayRight = ivAmmterLayLeft + ivAmmterLay.getMeasuredWidth();
        int ivAmmterLayBottom = ivAmmeterTop;
        ivAmmterLay.layout(ivAmmterLayLeft, ivAmmterLayTop, ivAmmterLayRight, ivAmmterLayBottom);

        // 电表上按钮
        int ivAmmterClickLeft = (flowAmmeterLeftRight + ivAmmeterRight) / 2 - ivAmmterClick.getMeasuredWidth() / 2;
        int ivAmmterClickTop = (ivAmmeterTop + ivAmmeterBottom) / 2 - ivAmmterClick.getMeasuredHeight() / 2;
        int ivAmmterClickRight = ivAmmterClickLeft + ivAmmterClick.getMeasuredWidth();
        int ivAmmterClickBottom = ivAmmterClickTop + ivAmmterClick.getMeasuredHeight();
        ivAmmterClick.layout(ivAmmterClickLeft, ivAmmterClickTop, ivAmmterClickRight, ivAmmterClickBottom);

        // 电能信息容器
        int containerLeft = flowAmmeterLeftRight
                - (ammterContainer.getMeasuredWidth() - ivAmmter.getMeasuredWidth()) / 2 + ivAmmter.getMeasuredWidth() / 2 - SolarUtils.dpToPx(context, 10);
        // The container starts 10 dp below the middle of the top line, using the meter icon's
        // width as its height.
        int containerTop = SolarUtils.dpToPx(context, 10) + heightTop + ivAmmter.getMeasuredWidth() / 2;
        int containerRight = containerLeft + ammterContainer.getMeasuredWidth();
        int containerBottom = containerTop + ammterContainer.getMeasuredHeight();
        ammterContainer.layout(containerLeft, containerTop, containerRight, containerBottom);

        // 电表到电网的连线
        int flowAmmeterRightRight = ivAmmeterRight + flowLineAmmeterRight.getMeasuredWidth();
        // The right meter line starts at the meter icon's right edge.
        int flowAmmeterRightBottom = heightTop + flowLineAmmeterRight.getMeasuredHeight();
        flowLineAmmeterRight.layout(ivAmmeterRight, heightTop, flowAmmeterRightRight, flowAmmeterRightBottom);

        // With the right meter line GONE, the grid follows the left line directly.
        int lineAfterMeter = flowLineAmmeterRight.getVisibility() != View.GONE ? flowAmmeterRightRight : flowAmmeterLeftRight;

        // 电网
        int ivPowerLeft = lineAfterMeter;
        // The grid icon is centred on the middle of the top line.
        int ivPowerTop = heightTop + lineWidth / 2 - ivPowerGrid.getMeasuredHeight() / 2;
        int ivPowerRight = ivPowerLeft + ivPowerGrid.getMeasuredWidth();
        int ivPowerBottom = ivPowerTop + ivPowerGrid.getMeasuredHeight();
        ivPowerGrid.layout(ivPowerLeft, ivPowerTop, ivPowerRight, ivPowerBottom);

        // 分界点的用户侧线条
        int lineFamilyLeft = lineAfterMeter - flowLineFamilyLine.getMeasuredWidth();
        // The family line ends at the grid's left edge and drops from the bottom of the left meter
        // line.
        int lineFamilyTop = flowAmmeterLeftBottom;
        int lineFamilyRight = lineAfterMeter;
        int lineFamilyBottom = lineFamilyTop + flowLineFamilyLine.getMeasuredHeight();
        flowLineFamilyLine.layout(lineFamilyLeft, lineFamilyTop, lineFamilyRight, lineFamilyBottom);

        // The grid tag sits right of the family line, its bottom level with the line's bottom.
        int ivBingTagLeft = lineAfterMeter;
        int ivBingTagRight = ivBingTagLeft + mBingNetTag.getMeasuredWidth();
        int ivBingTagTop = lineFamilyBottom - mBingNetTag.getMeasuredHeight();
        int ivBingTagBottom = ivBingTagTop + mBingNetTag.getMeasuredHeight();
        mBingNetTag.layout(ivBingTagLeft, ivBingTagTop, ivBingTagRight, ivBingTagBottom);

        // 家庭配电功率
        int familyPowerTop = ivBingTagBottom + SolarUtils.dpToPixels(context, 5);
        int familyPowerBottom = familyPowerTop + familyPower.getMeasuredHeight();
        // Right-aligned under the tag, using the width familyPower had after its previous layout.
        familyPower.layout(ivBingTagRight - familyPower.getWidth(), familyPowerTop, ivBingTagRight, familyPowerBottom);

        // 逆变器输入功率信息
        int inputPowerLeft = modiffyLeft + lineWidth + SolarUtils.dpToPixels(context, 5);
        // The input power text is placed so its bottom is at the middle of the PV line.
        int inputPowerTop = ivInverterBottom + flowLineInvertPvLine.getMeasuredHeight() / 2 - inputPower.getMeasuredHeight();
        int inputPowerRight = inputPowerLeft + inputPower.getMeasuredWidth();
        int inputPowerBottom = inputPowerTop + inputPower.getMeasuredHeight();

        // US机型显示三行输入信息
        String modelName = DeviceConfig.getCurrentModelName();
        // US models stack input power, PV voltage and PV current in three rows; without a battery
        // the stack moves up to 5 dp below the inverter icon.
        if (!TextUtils.isEmpty(modelName) && DeviceConfig.isInUsSeries(modelName)) {
            if (flowLineBatteryLine.getVisibility() == View.GONE) {
                inputPowerTop = ivInverterBottom + SolarUtils.dpToPixels(context, 5);
            }
            inputPower.layout(inputPowerLeft, inputPowerTop, inputPowerRight, inputPowerBottom);
            pvPowerV.layout(inputPowerLeft, inputPowerTop + inputPower.getMeasuredHeight(), inputPowerRight, inputPowerBottom + inputPower.getMeasuredHeight());
            pvPowerA.layout(inputPowerLeft, inputPowerTop + inputPower.getMeasuredHeight() * 2, inputPowerRight, inputPowerBottom + inputPower.getMeasuredHeight() * 2);
        } else {
            inputPower.layout(inputPowerLeft, inputPowerTop, inputPowerRight, inputPowerBottom);
        }


        // 电能信息
        int aEleRight = modiffyLeft + allEle.getMeasuredWidth();
        // AEle's wrapper starts at the top-left of the inverter line.
        int aEleBottom = heightTop + allEle.getMeasuredHeight();
        allEle.layout(modiffyLeft, heightTop, aEleRight, aEleBottom);

        // 电池线
        int batteryLeft = modiffyLeft + widthInverter / 4;
        // The battery line starts a quarter of the inverter width right of the PV line and hangs
        // from the inverter icon's bottom.
        int batteryRight = batteryLeft + flowLineBatteryLine.getMeasuredWidth();
        int batteryBottom = ivInverterBottom + flowLineBatteryLine.getMeasuredHeight();
        flowLineBatteryLine.layout(batteryLeft, ivInverterBottom, batteryRight, batteryBottom);

        //电池图片
        int ivBatteryLeft = batteryRight;
        // The battery icon is centred vertically half a lineWidth above the battery line's bottom,
        // at its right end.
        int ivBatteryTop = batteryBottom - lineWidth / 2 - ivBattery.getMeasuredHeight() / 2;
        int ivBatteryRight = ivBatteryLeft + ivBattery.getMeasuredWidth();
        int ivBatteryBottom = ivBatteryTop + ivBattery.getMeasuredHeight();
        ivBattery.layout(ivBatteryLeft, ivBatteryTop, ivBatteryRight, ivBatteryBottom);
        //电池状态图片
        int ivBatteryStatueLeft = ivBatteryRight - ivBatteryStatue.getMeasuredWidth();
        // The battery dot is raised by a third of its height above the icon's top-right corner.
        int ivBatteryStatueTop = ivBatteryTop - ivBatteryStatue.getMeasuredHeight() / 3;
        int ivBatteryStatueRight = ivBatteryStatueLeft + ivBatteryStatue.getMeasuredWidth();
        int ivBatteryStatueBottom = ivBatteryStatueTop + ivBatteryStatue.getMeasuredHeight();
        ivBatteryStatue.layout(ivBatteryStatueLeft, ivBatteryStatueTop, ivBatteryStatueRight, ivBatteryStatueBottom);
        // The ring sits right of the battery icon at the same vertical centre.
        int arcProgressLeft = ivBatteryRight;
        int arcProgressTop = batteryBottom - lineWidth / 2 - arcProgress.getMeasuredHeight() / 2;
        int arcProgressRight = arcProgressLeft + arcProgress.getMeasuredWidth();
        int arcProgressBottom = arcProgressTop + arcProgress.getMeasuredHeight();
        arcProgress.layout(arcProgressLeft, arcProgressTop, arcProgressRight, arcProgressBottom);


        //电池标题栏
        int ivBatteryLayLeft = batteryRight + ivBattery.getMeasuredWidth() / 2 - ivBatteryLay.getMeasuredWidth() / 2;
        // The battery label is centred above the battery icon.
        int ivBatteryLayTop = ivBatteryTop - ivBatteryLay.getMeasuredHeight();
        int ivBatteryLayRight = ivBatteryLayLeft + ivBatteryLay.getMeasuredWidth();
        int ivBatteryLayBottom = ivBatteryTop;
        ivBatteryLay.layout(ivBatteryLayLeft, ivBatteryLayTop, ivBatteryLayRight, ivBatteryLayBottom);

        //电池点击控件
        int ivBatteryClickLeft = (ivBatteryRight + batteryRight) / 2 - ivBatteryClick.getMeasuredWidth() / 2;
        // Centred on the battery icon, since (ivBatteryRight + batteryRight) / 2 is its horizontal
        // middle.
        int ivBatteryClickTop = (ivBatteryTop + ivBatteryBottom) / 2 - ivBatteryClick.getMeasuredHeight() / 2;
        int ivBatteryClickRight = ivBatteryClickLeft + ivBatteryClick.getMeasuredWidth();
        int ivBatteryClickBottom = ivBatteryClickTop + ivBatteryClick.getMeasuredHeight();
        ivBatteryClick.layout(ivBatteryClickLeft, ivBatteryClickTop, ivBatteryClickRight, ivBatteryClickBottom);

        //电池信息容器
        int batteryContainerLeft = batteryRight - SolarUtils.dpToPx(context, 5);
        // The battery texts start 5 dp left of the battery icon, right below it.
        int batteryContainerRight = batteryContainerLeft + batteryContainer.getMeasuredWidth();
        int batteryContainerBottom = ivBatteryBottom + batteryContainer.getMeasuredHeight();
        batteryContainer.layout(batteryContainerLeft, ivBatteryBottom, batteryContainerRight, batteryContainerBottom);

        // 光伏线
        int flowLineInvertPvLineRight = modiffyLeft + flowLineInvertPvLine.getMeasuredWidth();
        // The PV line starts at the same x as the inverter line and hangs from the inverter icon's
        // bottom.
        int flowLineInvertPvLineBottom = ivInverterBottom + flowLineInvertPvLine.getMeasuredHeight();
        flowLineInvertPvLine.layout(modiffyLeft, ivInverterBottom, flowLineInvertPvLineRight, flowLineInvertPvLineBottom);
        // Rows stack under the PV line; row i starts at the summed heights of rows 0..i-1, so
        // heights 120 and 150 put row 2 at 270 px below the line.
        if (pvinfosViews != null) {
            // 更新pvViews的位置
            for (int i = 0, size = pvinfosViews.size(); i < size; i++) {

                final PvinfosView pvinfosView = pvinfosViews.get(i);

                int pvViewTop = getAllHight(i) + flowLineInvertPvLineBottom;
                int pvViewRight = modiffyLeft + pvinfosView.getMeasuredWidth();
                int pvViewBottom = pvViewTop + pvinfosView.getMeasuredHeight();
                // The top edge is raised by the row's top padding.
                pvinfosView.layout(modiffyLeft, pvViewTop - pvinfosView.getTopPadding(), pvViewRight, pvViewBottom - -pvinfosView.getTopPadding());
            }
        }
    }

    /**
     * Sums the heights of the first counts rows; 0 or a negative count gives 0, and a count beyond
     * the list size throws.
     */
    public int getAllHight(int counts) {
        int count = 0;
        if (counts > 0) {
            for (int i = 0; i < counts; i++) {
                count += pvinfosViews.get(i).getViewHight();
            }
        }
        return count;
    }

    /**
     * Stacks power and the three phase rows vertically, with 5 raw pixels of horizontal padding,
     * not dp.
     */
    private LinearLayout createInverterViewInnerView(TextView power, TextView phaseA, TextView phaseB, TextView phaseC) {
        LinearLayout inverterLayout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inverterLayout.setLayoutParams(layoutParams);
        inverterLayout.setOrientation(LinearLayout.VERTICAL);
        inverterLayout.setPadding(5, 0, 5, 0);
        power.setTextSize(TEXT_SIZE);
        phaseA.setTextSize(TEXT_SIZE);
        phaseB.setTextSize(TEXT_SIZE);
        phaseC.setTextSize(TEXT_SIZE);
        inverterLayout.addView(power);
        inverterLayout.addView(phaseA);
        inverterLayout.addView(phaseB);
        inverterLayout.addView(phaseC);
        return inverterLayout;
    }

    /**
     * Adds power first, then voltage and current, whatever the argument order.
     */
    private LinearLayout createInverterViewInnerView(TextView voltage, TextView current, TextView power) {
        LinearLayout inverterLayout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inverterLayout.setLayoutParams(layoutParams);
        inverterLayout.setOrientation(LinearLayout.VERTICAL);
        inverterLayout.setPadding(5, 0, 5, 0);
        voltage.setTextSize(TEXT_SIZE);
        current.setTextSize(TEXT_SIZE);
        power.setTextSize(TEXT_SIZE);
        inverterLayout.addView(power);
        inverterLayout.addView(voltage);
        inverterLayout.addView(current);
        return inverterLayout;
    }

    /**
     * The later setOrientation and setGravity calls replace the earlier ones, so the layout ends
     * up vertical and left-aligned.
     */
    private LinearLayout generatorEle() {

        LinearLayout AEle = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        AEle.setLayoutParams(layoutParams);
        AEle.setOrientation(LinearLayout.VERTICAL);
        AEle.setGravity(Gravity.CENTER);
        AEle.setPadding(5, 0, 5, 0);
        AEle.setOrientation(LinearLayout.VERTICAL);
        AEle.setGravity(Gravity.LEFT);

        return AEle;
    }

    /**
     * A horizontal row of icon and text, with 5 dp of space left of the text and centred
     * vertically.
     */
    private LinearLayout generatorPointContainer(ImageView image, TextView text) {
        LinearLayout pointContainer = new LinearLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pointContainer.setLayoutParams(lp);
        pointContainer.setOrientation(LinearLayout.HORIZONTAL);
        pointContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        pointContainer.addView(image);
        text.setPadding(SolarUtils.dpToPx(context, 5), 0, 0, 0);
        text.setTextSize(TEXT_SIZE);
        pointContainer.addView(text);
        return pointContainer;

    }

    /**
     * Wraps a single label in a vertical container so onLayout can centre the label by the
     * container's width.
     */
    private LinearLayout generatorPointContainer(TextView control) {
        LinearLayout pointContainer = new LinearLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pointContainer.setLayoutParams(lp);
        pointContainer.setOrientation(LinearLayout.VERTICAL);
        pointContainer.setGravity(Gravity.LEFT);
        control.setTextSize(TEXT_SIZE);
        pointContainer.addView(control);
        return pointContainer;
    }

    /**
     * Holds only the power row, built from ivAmPower and ammterPower, which have to exist first.
     */
    private LinearLayout generatorAmmterContainer() {
        LinearLayout pointContainer = new LinearLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pointContainer.setLayoutParams(lp);
        pointContainer.setOrientation(LinearLayout.VERTICAL);
        pointContainer.setGravity(Gravity.LEFT);
        pointContainer.addView(generatorPointContainer(ivAmPower, ammterPower));
        return pointContainer;
    }

    /**
     * Adds the AEle field, so generatorEle has to have run first.
     */
    private LinearLayout generatorAllEle() {
        LinearLayout allPointContainer = new LinearLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        allPointContainer.setLayoutParams(lp);
        allPointContainer.setOrientation(LinearLayout.HORIZONTAL);
        allPointContainer.setGravity(Gravity.CENTER);
        allPointContainer.addView(AEle);
        return allPointContainer;
    }

    /**
     * Also creates the batteryPower1 and batteryV fields as a side effect; both are set before any
     * other code uses them.
     */
    private LinearLayout generatorBattery() {
        LinearLayout batteryContainer = new LinearLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        batteryContainer.setLayoutParams(lp);
        batteryContainer.setOrientation(LinearLayout.VERTICAL);
        batteryContainer.setGravity(Gravity.LEFT);
        batteryPower1 = new TextView(context);
        batteryPower1.setLayoutParams(lp);
        batteryPower1.setTextSize(TEXT_SIZE);
        batteryV = new TextView(context);
        batteryV.setLayoutParams(lp);
        batteryV.setTextSize(TEXT_SIZE);
        batteryContainer.addView(batteryPower1);
        batteryContainer.addView(batteryV);
        return batteryContainer;
    }

    /**
     * Returns the glyph-bounds height at mTextPaint's 14 dp size, not the line height;
     * initViewUtils creates mTextPaint before calling it.
     */
    private int getTextHeight(String str) {
        Rect rect = new Rect();
        mTextPaint.getTextBounds(str, 0, str.length(), rect);
        return rect.height();
    }

    /**
     * Computes every anchor and line size from the screen size. Anchors are fractions of the
     * width: on 1080 px, invertLeft = 126, backupLeft = 302, flowlineFamilyLeft = 518, ammterLeft
     * = 679 and powerGridLeft = 949. Line heights are fractions of the screen height.
     */
    private void initViewUtils() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        // 获取分辨率
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // mPaint gets the primary colour as a 2 px stroke; mTextPaint is filled black and only
        // measures text in getTextHeight.
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.colorPrimary));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STOKEWIDTH);

        // 绘制文字的画笔
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(SolarUtils.dpToPx(context, 14));

        // 线的宽度
        lineWidth = 32;

        // 25 dp, matching the meter icon set in the constructor, so the lines on either side end
        // at its edges.
        widthAmmter = SolarUtils.dpToPixels(context, 25);

        widthFamily = SolarUtils.dpToPixels(context, 30);
        widthBattery = SolarUtils.dpToPixels(context, 30);
        widthBackup = SolarUtils.dpToPixels(context, 30);
        widthInverter = SolarUtils.dpToPixels(context, 60);
        heightInverter = SolarUtils.dpToPixels(context, 60);

        widthPowerGrid = SolarUtils.dpToPixels(context, 30);
        // Every fraction-based coordinate is truncated to whole pixels by the int cast.
        invertLeft = (int) (screenWidth * INVERT_LEFT);

        backupLeft = (int) (screenWidth * BACKUP_LEFT);
        flowlineFamilyLeft = (int) (screenWidth * FAMILY_LINE_LEFT);
        ammterLeft = (int) (screenWidth * AMMETER_LEFT);
        powerGridLeft = (int) (screenWidth * GRID_POWER_LEFT);

        // 逆变器连线离左边距离
        pvLeft = invertLeft - lineWidth / 2;

        // 到并网点的连线
        widthLineRightInverter = backupLeft - widthBackup / 2 - (invertLeft) + lineWidth / 2;
        // With 1080 px width, 90 px widthBackup and 1920 px height, the line to the backup is 302
        // - 45 - 126 + 16 = 147 px wide and 326 px high (1920 × 0.17).
        heightLineRgihtInverter = (int) (screenHeight * INVERT_LINE_HEIGHT);
        // 到户内点的连线
        widthLineRightNoBackup = flowlineFamilyLeft - invertLeft + lineWidth / 2;
        // Without a backup, the line to the split point is half as high: 163 px in the same
        // example.
        heightLineRgithNoBackup = heightLineRgihtInverter / 2;

        // 电表左边的线
        widthLineLeftAmmeter = ammterLeft - flowlineFamilyLeft - widthAmmter / 2;

        // 没有电表时分界点到电网的线
        widthLineLeftAmmeterNo = powerGridLeft - flowlineFamilyLeft;
        // 电表右边的线
        widthLineRightAmmeter = powerGridLeft - ammterLeft - widthAmmter / 2 - widthPowerGrid / 2;
        // A height of 0 makes both meter lines horizontal.
        heightLineRightAmmeter = 0;


        // From the backup icon's right edge to the split point: 518 - 302 - 45 = 171 px in the
        // same example.
        widthLineRightBackup = flowlineFamilyLeft - backupLeft - widthBackup / 2;
        // 1920 × 0.06 gives a 115 px load line under the backup icon.
        heightLineBottomBackup = (int) (screenHeight * BACKUP_LINE_HEIGHT);

        // Height of the placeholder "NA" measured with mTextPaint.
        heightInverterDesc = getTextHeight(strInverterDesc);
        // 户内配电线
        widthLineFamily = powerGridLeft - flowlineFamilyLeft - widthFamily / 2;
        // 1920 × 0.1 gives a 192 px family line.
        heightLineFamily = (int) (screenHeight * FAMILY_LINE_HEIGHT);

        // 电池线宽度
        widthLineBattery = ammterLeft - widthBattery / 2 - invertLeft - widthInverter / 4 + lineWidth / 2;
        // 1920 × 0.035 gives a 67 px battery line.
        heightLineBattery = (int) (screenHeight * BATTERY_LINE_HEIGHT);
        // 15 dp size passed to CricleProgress for the battery ring.
        heightBatteryPercentage = SolarUtils.dpToPixels(context, 15);

        // The full PV line matches the inverter line height; the shorter one is 70 %, so 326
        // becomes 228 px.
        heightLineInvertPv = heightLineRgihtInverter;
        heightLineInvertPvMin = (int) (heightLineInvertPv * 0.7);
    }

    /**
     * Called from initData before setInverterStatusCode, which reads this text for status code
     * 772; it also makes the label visible, which changes the top-area height.
     */
    public void setSiteRste(String rate) {
        tvSiteRate.setVisibility(View.VISIBLE);
        tvSiteRate.setText(rate);
    }

    // true 可以点击
    public void setCanclicktoComponentsEditActivity(boolean showOpt) {
        // The flag is stored even while no optimizer layout exists, so rows built later use it;
        // once a layout exists, each current row is refreshed.
        this.showOpt = showOpt;
        if (list == null) {
            return;
        }
        for(PvinfosView pvinfosView:pvinfosViews){
            pvinfosView.refreshLocationVisible(showOpt);
        }
    }

    /**
     * Mode 0 maps to "无", 1 to a named battery type and everything else to "NA"; setAmmterBattery
     * and setBatteryStatus treat "无" and "NA" as no battery.
     */
    private String getBatteryType(int type) {
        String batteryType;
        switch (type) {
            case 0:
                batteryType = "无";
                break;
            case 1:
                batteryType = "LG-RESU";
                break;
            default:
                batteryType = "NA";
                break;
        }
        return batteryType;
    }
}

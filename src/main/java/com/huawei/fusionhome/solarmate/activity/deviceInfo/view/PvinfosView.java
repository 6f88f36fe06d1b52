/*
 * A FrameLayout that draws one PV string as a flow line leading to a PV icon, a row of three
 * labels, a grid of optimizer items and a second flow line running down its left side. The
 * constructor builds every child and sizes that left line from the item count, onMeasure sums the
 * line, icon and arrow sizes, and onLayout places each child by hand from those measured sizes.
 * Tapping a grid cell turns that item into name/value rows shown in a DongleListDialog.
 * refreshLocationVisible toggles the arrow and the click targets that open ComponentsEditActivity,
 * and the start/stop methods forward to the two FlowLine animations.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.PvInfoAdapter;
import com.huawei.fusionhome.solarmate.activity.device.ComponentsEditActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.view.MyGridView;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.NameValuePair;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.StatusTextUtils;
import com.huawei.fusionhome.solarmate.utils.dialog.DongleListDialog;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ValueFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PvinfosView extends FrameLayout {
    private static final String TAG = "PvinfosView";
    /**
     * Fraction of the screen width used to size topLine in the constructor.
     */
    private final float PV_LEFT = 0.86F;
    /**
     * Pixel extent handed to leftLine; it depends only on the item count, computed once in the
     * constructor.
     */
    private int totalHeight = 0;

    public ArrayList<OptimizerFileData.PLCItem> getLists() {
        return lists;
    }

    /**
     * The Boolean is unboxed by the if, so passing null throws. The false branch uses INVISIBLE
     * rather than GONE, so the arrow and PLC row keep their space and onLayout positions do not
     * shift.
     */
    public void refreshLocationVisible(Boolean b) {
        Logger2.info(TAG,"refreshLocationVisible b :" +b);
        if (b) {
            // The arrow and the PV icon get identical listeners: enable export, clear the
            // help-dialog flag, then start ComponentsEditActivity with CLEAR_TOP and SINGLE_TOP so
            // an existing instance is reused instead of stacked.
            ivLocation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceConfig.setExportEnabled(true);
                    Intent intent = new Intent(getContext(), ComponentsEditActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    SolarApplication.setShowComponentHelpDialog(false);
                    getContext().startActivity(intent);
                }
            });
            ivLocation.setVisibility(VISIBLE);
            rlPLC.setVisibility(VISIBLE);
            pvImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceConfig.setExportEnabled(true);
                    Intent intent = new Intent(getContext(), ComponentsEditActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    SolarApplication.setShowComponentHelpDialog(false);
                    getContext().startActivity(intent);
                }
            });
        } else {
            ivLocation.setOnClickListener(null);
            ivLocation.setVisibility(INVISIBLE);
            pvImg.setOnClickListener(null);
            rlPLC.setVisibility(INVISIBLE);
        }
    }

    private ImageView ivLocation;

    /**
     * Half the icon height, the same offset onLayout uses to put topLine level with the middle of
     * the icon; it is zero until the view has been measured.
     */
    public int getTopPadding(){
        return pvImg.getMeasuredHeight() / 2;
    }

    public String getPvName(){
        return name != null ? String.valueOf(name.getText()) : "";
    }

    private View gridView;

    private ImageView pvImg;
    private FlowLine leftLine;
    private FlowLine topLine;
    private TextView name;
    private TextView valueView;
    private TextView extraView;
    /**
     * Static and not final, so a change would affect every instance created afterwards.
     */
    private static int FLOW_HEI = 8;
    private PvInfoAdapter adapter;
    private ArrayList<OptimizerFileData.PLCItem> lists;
    private int left, pvViewHight;
    private RelativeLayout rlPLC;
    /**
     * These hold the rows of the most recently tapped item and are overwritten on each tap;
     * entity9 is local instead.
     */
    private NameValuePair entity2, entity3, entity4, entity5, entity6, entity7, entity8, entity10;

    private Context context;

    /**
     * lists must not be null, since size() is called on it directly. left is stored and also
     * subtracted from topLine's extent.
     */
    public PvinfosView(Context context, int left, ArrayList<OptimizerFileData.PLCItem> lists, Boolean isVisible) {
        super(context);
        this.context = context;
        this.lists = lists;
        int width = SolarUtils.getScreenWidth(context);
        int ivWidth = SolarUtils.dpToPx(context, 40);

        // Example: screen width 1080 px, left 100, ivWidth 120 px gives (int)(928.8) - 100 - 60 =
        // 768.
        topLine = new FlowLine(context, (int) (width * PV_LEFT) - left - ivWidth / 2, 0, FLOW_HEI, 0x1010);
        addView(topLine);

        gridView = LayoutInflater.from(context).inflate(R.layout.pv_grid_view, null, false);
        MyGridView grid = (MyGridView) gridView.findViewById(R.id.pv_grid);
        rlPLC = (RelativeLayout) gridView.findViewById(R.id.rl_plc);
        // adapter is always null at this point in a new instance, so a non-empty list creates the
        // adapter and an empty list leaves the grid without one; the setItems branch cannot run
        // here.
        if (adapter == null && lists.size() > 0) {
            adapter = new PvInfoAdapter(context, lists);
            grid.setAdapter(adapter);
        } else if (lists.size() > 0) {
            adapter.setItems(lists);
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showDialog(adapterView,view,i,l);
            }
        });
        addView(gridView);

        // Four grid cells per row; reserve one extra row for a partial row
        int len = lists.size();
        // Example with h = 90dp: 8 items give 2h + h/4, 6 items (num 2) give h + h for the partial
        // row + h/4, and 0 items give h.
        int h = SolarUtils.dpToPx(context, 90);
        int num = len % 4;
        if (num == 0) {
            totalHeight = len / 4 * h;
        } else {
            totalHeight = ((len - num) / 4) * h + h;
        }

        // An empty list still reserves a full row, while a non-empty one adds only a quarter row
        // below the grid.
        if (len == 0) {
            totalHeight = totalHeight + h;
        } else {
            totalHeight = totalHeight + h / 4;
        }

        Logger2.info(TAG, "totalHeight :" + totalHeight + "len" + len);

        leftLine = new FlowLine(context, 0, totalHeight, FLOW_HEI, 0x1001);
        addView(leftLine);

        // The icon and all three labels share these params, each 40dp wide with wrap-content
        // height.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ivWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        pvImg = new ImageView(context);
        pvImg.setLayoutParams(lp);
        pvImg.setImageResource(R.drawable.icon_pv);
        addView(pvImg);


        name = new TextView(context);
        name.setLayoutParams(lp);
        name.setTextSize(11);
        name.setText("");
        addView(name);

        valueView = new TextView(context);
        valueView.setLayoutParams(lp);
        valueView.setTextSize(11);
        valueView.setText("");
        addView(valueView);

        extraView = new TextView(context);
        extraView.setLayoutParams(lp);
        extraView.setTextSize(11);
        extraView.setText("");
        addView(extraView);

        this.left = left;

        ivLocation = new ImageView(context);
        ivLocation.setImageResource(R.drawable.arrowblue);

        ivLocation.setLayoutParams(new ViewGroup.LayoutParams(SolarUtils.dpToPixels(context, 20), SolarUtils.dpToPixels(context, 20)));
        addView(ivLocation);
        requestLayout();
    }


    /**
     * Only the position is used; the item comes from the grid's adapter, so the click always
     * matches what is displayed.
     */
    private void showDialog(AdapterView<?> adapterView, View view, int i, long l) {
        OptimizerFileData.PLCItem item = (OptimizerFileData.PLCItem) adapterView.getAdapter().getItem(i);
        ArrayList<NameValuePair> lists = new ArrayList<>();
        int status = item.getStatu();
        String value = StatusTextUtils.getStatusText(status);
        // PLC items override the generic status text: status 1 shows the running string, and any
        // other value shows offline.
        if (item.isPlcData) {
            if (item.getStatu() == 1){
                value = context.getString(R.string.yunxing);
            }else{
                value = context.getString(R.string.offline);
            }
        }
        NameValuePair entity1 = new NameValuePair(context.getString(R.string.yunxingzhuangtai), value);
        NameValuePair sn = new NameValuePair("SN", item.mSN);
        // Status 0 turns every measured row into "NA"; only the running state and SN keep real
        // values.
        if (status == 0) {
            entity2 = new NameValuePair(context.getString(R.string.shuchugonglv), "NA");
        } else {
            // Output voltage is divided by 10 and current by 100 before multiplying, and the
            // product is truncated to an int. Example: 3000 and 850 give 300 × 8.5 = 2550, shown
            // as "2550W".
            entity2 = new NameValuePair(context.getString(R.string.shuchugonglv), (int) (item.getOutputdianya() * 1.0f / 10 * (item.getOutputdianliu() * 1.0f / 100)) + "W");
        }
        if (status == 0) {
            entity3 = new NameValuePair(context.getString(R.string.shurudianya), "NA");
        } else {
            entity3 = new NameValuePair(context.getString(R.string.shurudianya), ValueFormatter.formatVolts(item.getInputdianya()));
        }
        if (status == 0) {
            entity4 = new NameValuePair(context.getString(R.string.shurudianliu), "NA");
        } else {
            entity4 = new NameValuePair(context.getString(R.string.shurudianliu), ValueFormatter.formatCurrentValue(item.getInputdianliu(), 100));
        }
        if (status == 0) {
            entity5 = new NameValuePair(context.getString(R.string.shuchudianya), "NA");
        } else {
            entity5 = new NameValuePair(context.getString(R.string.shuchudianya), ValueFormatter.formatVolts(item.getOutputdianya()));
        }
        if (status == 0) {
            entity6 = new NameValuePair(context.getString(R.string.shuchudianliu), "NA");
        } else {
            entity6 = new NameValuePair(context.getString(R.string.shuchudianliu), ValueFormatter.formatCurrentValue(item.getOutputdianliu(), 100));
        }
        if (status == 0) {
            entity7 = new NameValuePair(context.getString(R.string.leijifadianliang), "NA");
        } else {
            // The raw total is divided by 1000 before formatting with two decimals. Example: 12345
            // becomes 12.345 before formatting, then gets a "kWh" suffix.
            entity7 = new NameValuePair(context.getString(R.string.leijifadianliang),  SolarUtils.formatDecimal(new BigDecimal(item.getAllfadianliang() * 1.0f / 1000), "###.00") + "kWh");
        }
        if (status == 0) {
            entity8 = new NameValuePair(context.getString(R.string.mokuaiwendu), "NA");
        } else {
            entity8 = new NameValuePair(context.getString(R.string.mokuaiwendu), ValueFormatter.formatCelsius(item.getWendu()));
        }
        String alarm = StatusTextUtils.getAlarmText(item.getAlarm());
        NameValuePair entity9;
        if (status == 0) {
            entity9 = new NameValuePair(context.getString(R.string.guzhanggaojing), "NA");
        } else {
            entity9 = new NameValuePair(context.getString(R.string.guzhanggaojing), alarm);
        }

        if (status == 0) {
            entity10 = new NameValuePair(context.getString(R.string.duididianya), "NA");
        } else {
            // This row formats getPvPower() with the volts formatter.
            entity10 = new NameValuePair(context.getString(R.string.duididianya), ValueFormatter.formatVolts(item.getPvPower()));
        }
        // Row order in the dialog: state, output power, input voltage and current, output voltage
        // and current, energy, entity10, temperature, SN, alarm; entity10 comes before entity8.
        lists.add(entity1);
        lists.add(entity2);
        lists.add(entity3);
        lists.add(entity4);
        lists.add(entity5);
        lists.add(entity6);
        lists.add(entity7);
        lists.add(entity10);
        lists.add(entity8);
        lists.add(sn);
        lists.add(entity9);
        DongleListDialog dialogWin = new DongleListDialog(context);
        dialogWin.setTitle(getContext().getString(R.string.youhuaq));
        // Subtitle choice: the optimizer name if it is non-empty, otherwise "ID-index" unless
        // isInUsSeries("") is true or the index equals 65535; if neither applies no option is set.
        if (!TextUtils.isEmpty(item.mOptName)) {
            dialogWin.setOption(item.mOptName);
        } else if (!DeviceConfig.isInUsSeries("") && (item.mIndex != 65535)) {
            dialogWin.setOption(item.mID + "-" + item.mIndex);
        }
        // A dialog created just above, so this check only guards against a show already triggered
        // from its constructor.
        if (!dialogWin.isShowing()) {
            dialogWin.setItems(lists);
            dialogWin.showSquare();
        }
    }

    public void setLeftGone() {
        if (leftLine != null) {
            leftLine.setVisibility(GONE);
        }
    }

    /**
     * Hides both lines, the icon and the three labels, but leaves the grid and the location arrow
     * as they are.
     */
    public void setAllLineGone() {
        if (leftLine != null) {
            leftLine.setVisibility(GONE);
        }

        if (topLine != null) {
            topLine.setVisibility(GONE);
        }

        if (pvImg != null) {
            pvImg.setVisibility(GONE);
        }
        if (name != null) {
            name.setVisibility(GONE);
        }
        if (valueView != null) {
            valueView.setVisibility(GONE);
        }
        if (extraView != null) {
            extraView.setVisibility(GONE);
        }
    }

    public void startTopAnimation(){
        if(topLine != null){
            topLine.startAnimation();
        }
    }


    public void stopTopAnimation(){
        if(topLine != null){
            topLine.stopAnimation();
            // Invalidate so the line redraws in its stopped state straight away instead of waiting
            // for the next draw.
            topLine.invalidate();
        }
    }

    public void startLeftAnimation(){
        if(leftLine != null){
            leftLine.startAnimation();
        }
    }

    public void stopLeftAnimation(){
        if(leftLine != null){
            leftLine.stopAnimation();
            leftLine.invalidate();
        }
    }

    public void startAnimation() {
        if (topLine != null) {
            topLine.startAnimation();
        }
        if (leftLine != null) {
            leftLine.startAnimation();
        }
    }

    /**
     * Stops both lines and redraws each, matching stopTopAnimation followed by stopLeftAnimation.
     */
    public void stopAnimation() {

        if (topLine != null) {
            topLine.stopAnimation();
            topLine.invalidate();
        }
        if (leftLine != null) {
            leftLine.stopAnimation();
            leftLine.invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int i1, int i2, int i3) {
        super.onLayout(changed, l, i1, i2, i3);

        // Vertical midpoint of the icon; topLine is drawn from here so it meets the icon at its
        // centre.
        int hei = pvImg.getMeasuredHeight() / 2;
        int x = 0;
        int y = hei;
        int w = 0 + topLine.getMeasuredWidth();
        int h = hei + topLine.getMeasuredHeight();
        topLine.layout(x, y, w, h);

        // The icon starts where topLine ends and sits at the top edge.
        x = x + topLine.getMeasuredWidth();
        y = 0;
        w = x + pvImg.getMeasuredWidth();
        h = 0 + pvImg.getMeasuredHeight();
        pvImg.layout(x, y, w, h);

        x = 0;
        // The name label is shifted right by 30dp; w includes a 10 px gap that also moves the
        // value label further right.
        w = x + name.getMeasuredWidth() + 10;
        name.layout(x + SolarUtils.dpToPx(getContext(), 30), y, w + SolarUtils.dpToPx(getContext(), 30), name.getMeasuredHeight());

        // Each label is placed after the previous label's right edge, with a 20 px gap plus 50dp
        // here and 80dp for extraView; all three use the icon's top as y.
        x = w + 20;
        w = x + valueView.getMeasuredWidth();
        valueView.layout(x + SolarUtils.dpToPx(getContext(), 50), y, w + SolarUtils.dpToPx(getContext(), 50), valueView.getMeasuredHeight());

        x = w + SolarUtils.dpToPx(getContext(), 80);
        w = x + extraView.getMeasuredWidth();
        extraView.layout(x, y, w, extraView.getMeasuredHeight());

        x = 0;
        y = pvImg.getMeasuredHeight();
        w = x + gridView.getMeasuredWidth();
        h = y + gridView.getMeasuredHeight();
        // The grid starts 30 px from the left but its right edge is its measured width, so it is
        // drawn 30 px narrower than measured, directly below the icon.
        gridView.layout(30, y, w, h);

        x = 0;
        // leftLine starts at x 0 just below topLine, so the two lines join at the left corner.
        y = hei + topLine.getMeasuredHeight();
        w = x + leftLine.getMeasuredWidth();
        h = y + leftLine.getMeasuredHeight();
        leftLine.layout(x, y, w, h);

        // The arrow goes right of the icon and is centred vertically on it.
        x = x + pvImg.getMeasuredWidth() + topLine.getMeasuredWidth();
        y = (pvImg.getMeasuredHeight() - ivLocation.getMeasuredHeight()) / 2;
        w = x + ivLocation.getMeasuredWidth();
        h = y + ivLocation.getMeasuredHeight();
        ivLocation.layout(x, y, w, h);
    }

    public void setPvInfo(String pvName, String value, String extra) {
        name.setText(pvName);
        valueView.setText(value);
        extraView.setText(extra);
    }

    public int getViewHight() {
        return pvViewHight;
    }

    /**
     * super.onMeasure lets FrameLayout measure every child; leftLine is then measured again with
     * this view's own specs before its height is read.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        leftLine.measure(widthMeasureSpec, heightMeasureSpec);
        // The height is the two lines' heights only; the icon and grid heights are not added. The
        // width sums the icon, both lines and the arrow.
        pvViewHight = topLine.getMeasuredHeight() + leftLine.getMeasuredHeight();
        setMeasuredDimension(pvImg.getMeasuredWidth() + topLine.getMeasuredWidth() + leftLine.getMeasuredWidth()
                + ivLocation.getMeasuredWidth(), pvViewHight);
    }
}

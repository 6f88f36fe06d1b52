/*
 * Renders one row of an expert settings screen as one of three kinds: a numeric text entry, an
 * on/off switch or a drop-down list. It turns user edits into integer write requests handed to a
 * SendCommond listener. Callers construct the view, call init to inflate the matching layout, then
 * feed device readings through update, which formats numbers by the signal point's scale or maps a
 * list index to its label. Text edits open an edit dialog, and the input is checked against a
 * range string that getRange builds from the signal point's group, the stored voltage and
 * frequency multipliers and the Smax and Pmax values. Switch taps and list picks go through
 * confirmation dialogs, and some first query the device through RegisterReader or
 * ConnectServiceUtil, or check the inverter version, before anything is sent.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.DBSettingsFragment;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.UpgradeDeviceActivity;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.UpgradeType;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Implements OnClickListener itself, so one onClick serves the value text, the switch image and
 * the list text; it dispatches on type.
 */
public class ExpertItemView extends FrameLayout implements View.OnClickListener {
    //类型:0 输入项1 按钮2 列表项
    public static final int TEXT = 0;
    public static final int SB = 1;
    public static final int LIST = 2;
    private static final String TAG = "ExpertItemView";

    /**
     * Result codes of checkFromView and checkOverFrequencyDrop. settingValue maps each code to a
     * toast, and an edit is sent only when checkFromView returns OK_VALUE and the later checks
     * pass.
     */
    public static final int INVALID_VALUE = 1;
    public static final int NOT_RANGE = 2;
    public static final int OK_VALUE = 3;
    public static final int FREEQUENCY_DROP_INVALID1 = 4;
    public static final int FREEQUENCY_DROP_INVALID2 = 5;
    public static final int FREEQUENCY_DROP_INVALID3 = 6;
    public static final int FREEQUENCY_DROP_INVALID4 = 7;
    /**
     * Compared against type in the six-argument update; any other value lets the display switch
     * run.
     */
    public static final int INVALID_VALUE_NULL = 10000;
    /**
     * Row kind, one of TEXT, SB or LIST. It chooses the layout in init and the branch taken in
     * update, setValue and onClick.
     */
    private int type;
    private String name;
    private String showName;
    private TextView nameTv;
    private TextView unitTv;
    /**
     * Signal point behind the row. getMinValue and getMaxValue are passed to every send, getType
     * sets the decimals and the factor for the written integer, getGroup holds the raw range text
     * and getLabel the unit.
     */
    private SignalPoint sys;
    private TextView valutTv;
    private ImageView sbImage;
    private TextView listText;

    private SendCommond sendCommond;
    private Context context;
    private PopupWindow listWindow;
    /**
     * Values behind the list entries. After initPop they are also the shown labels and update
     * indexes into them; after initPopY they are parsed as integers and sent.
     */
    private String[] listValues;
    /**
     * Multipliers that getRange applies when the raw range mentions Vn or Fn; set through update,
     * setV or setF.
     */
    private int voltageIndex;
    private int frequencyIndex;
    /**
     * 0 or 1, the last switch state chosen; setValue redraws the switch from it.
     */
    private int sbSendValue;
    /**
     * Last value typed or picked; setValue copies it into the text or list field.
     */
    private String sendValue;
    /**
     * Substituted for the Pmax token by getRange, and the upper bound checked in settingValue for
     * the power entry at showPowerName[3].
     */
    private String pmax;
    private String smax;
    /**
     * Text that was shown when the edit dialog opened. getRange falls back to it, and copies it
     * into pmax, when pmax is null.
     */
    private String hPmax;
    private int layoutId = 0;
    private View viewLine;
    private Boolean isVisible = true;
    private String[] showPowerName;
    /**
     * Last clicked list position during an upgrade; reported to itemPosition from the confirm and
     * upgrade buttons.
     */
    private int currentPos = -1;
    /**
     * Snapshot of DeviceConfig.isUpgrading(), taken at each click in the initPopY list.
     */
    private boolean isFromDb;
    private ItemPosition itemPosition;
    private dbSetting settingPosition;
    /**
     * Four labels that both update overloads use instead of listValues when mFlag is set; an index
     * of 4 or more throws and is caught there.
     */
    String[] pidModeData = {getResources().getString(R.string.pid_running_mode0),
            getResources().getString(R.string.pid_running_mode1),
            getResources().getString(R.string.pid_running_mode2),
            getResources().getString(R.string.pid_running_mode3)};
    private AlertDialogBuilder enDia;
    private ReLoginDialog dia;
    /**
     * Title preselected by initPopY. On cancel it is handed back to a DBSettingsFragment listener
     * through setDbName.
     */
    private String mDbValue;
    private String geoPosition;
    private String machineNameById;
    private String mVersionNumber;
    /**
     * Set by setUpLocation. It selects pidModeData as the label source and raises the popup when
     * it opens.
     */
    private boolean mFlag = false;

    /**
     * No constructor inflates anything. init must run before any update, setValue or click,
     * because the child views stay null until then.
     */
    public ExpertItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExpertItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpertItemView(Context context) {
        super(context);
    }

    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * Stores the layout override before delegating, so the LIST branch of init inflates layoutId
     * instead of the default drop-down layout; the other kinds ignore it.
     */
    public void init(Context context, int type, String name, String showName, SignalPoint sys, int layoutId) {
        this.layoutId = layoutId;
        init(context, type, name, showName, sys);
    }

    /**
     * Records the row's identity and inflates it. showPowerName is read after inflation and is
     * only used once a text edit is confirmed.
     */
    public void init(Context context, int type, String name, String showName, SignalPoint sys) {
        this.context = context;
        this.type = type;
        this.name = name;
        this.showName = showName;
        this.sys = sys;
        init();
        showPowerName = getResources().getStringArray(R.array.expert_config_power_name);
    }

    /**
     * Inflates with this view as parent, so the chosen layout becomes this view's child and the
     * lookups find its widgets. Each kind wires its own clickable widget to onClick.
     */
    private void init() {
        View v;
        switch (type) {
            case TEXT:
                v = LayoutInflater.from(context).inflate(R.layout.expert_text_item, this);
                nameTv = v.findViewById(R.id.name);
                unitTv = v.findViewById(R.id.unit);
                valutTv = v.findViewById(R.id.value);
                processUnit(sys);
                valutTv.setOnClickListener(this);
                break;

            case SB:
                v = LayoutInflater.from(context).inflate(R.layout.expert_sb_item, this);
                nameTv = v.findViewById(R.id.name);
                sbImage = v.findViewById(R.id.sb);
                sbImage.setOnClickListener(this);
                break;

            case LIST:
                if (layoutId == 0) {
                    v = LayoutInflater.from(context).inflate(R.layout.expert_drop_item, this);
                } else {
                    v = LayoutInflater.from(context).inflate(layoutId, this);
                }
                nameTv = v.findViewById(R.id.name);
                listText = v.findViewById(R.id.list);
                listText.setOnClickListener(this);
                viewLine = v.findViewById(R.id.view_line);
                // On a fresh view listValues is still null here, so initPop returns at once; the
                // popup is built by a later initPop or initPopY call.
                initPop(listValues);

                break;

        }
        if (nameTv != null) {
            nameTv.setText(showName);
        }
    }

    /**
     * Applies only to LIST rows, the only kind that looks up viewLine; that layout must contain
     * view_line.
     */
    public void setItemLineInvisible() {
        viewLine.setVisibility(INVISIBLE);
    }

    /**
     * Shows the signal point's label as the unit. A null point or the labels NA and N/A give an
     * empty unit; a null label leaves the unit text as inflated.
     */
    private void processUnit(SignalPoint sys) {
        String label = "";
        if (sys != null) {
            label = sys.getLabel();
            if ("NA".equals(label) || "N/A".equals(label)) {
                label = "";
            }
        }
        if (label != null) {
            if (label.equals("Sec")) {
                label = "Sec";
            }
            unitTv.setText(label);
        }
    }


    /**
     * getValue and setValue(String) read and write the list text, so they apply only to LIST rows.
     */
    public String getValue() {
        return listText.getText().toString();
    }

    public void setValue(String value) {
        listText.setText(value);
    }

    public void setInterface(dbSetting settingPosition) {
        this.settingPosition = settingPosition;
    }


    /**
     * Builds the list popup from two parallel arrays: title holds the shown labels and listValues
     * the values sent for them. Both must be non-empty and of equal length, or nothing is built.
     * value is matched against the titles to preselect a row; value "B" with titles {"A","B"} sets
     * pos to 1 and shows "B". isSend chooses between sending at once and asking first.
     */
    public final void initPopY(String[] listValues, String[] title, String value, boolean isSend) {
        if (listValues == null || title == null || listValues.length == 0 || title.length == 0) {
            return;
        }

        if (listValues.length != title.length) {
            return;
        }
        int pos = -1;
        for (int i = 0, all = title.length; i < all; i++) {
            if (value.equals(title[i])) {
                pos = i;
                break;
            }
        }
        Logger2.debug(TAG, "index :" + pos);
        // With no match, the current list text and mDbValue stay unchanged.
        if (pos != -1) {
            mDbValue = title[pos];
            listText.setText(title[pos]);
        }
        this.listValues = listValues;
        View v = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
        // The popup is 170 dp wide and as tall as its list. With a background drawable set, a
        // touch outside dismisses it, and because it is unfocusable it does not take key focus.
        listWindow = new PopupWindow(v, SolarUtils.dpToPixels(context, 170.0F), LinearLayout.LayoutParams.WRAP_CONTENT);
        listWindow.setOutsideTouchable(true);
        listWindow.setFocusable(false);
        listWindow.setBackgroundDrawable(new ColorDrawable());
        // The model name is read once here and checked on each click by the version gate.
        machineNameById = DeviceConfig.getCurrentModelName();
        ListView listView = v.findViewById(R.id.expert_list);
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.expert_list_item, R.id.item_content, title));
        final int index = pos;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Items here send Integer.parseInt of the picked value, so every entry of
                // listValues must be a decimal integer; a non-number throws out of this handler.
                int minValue = sys.getMinValue();
                int maxValue = sys.getMaxValue();
                sendValue = listValues[position];
                // While an upgrade is in progress, positions above 1 go through a version gate. A
                // version that checkVersionNum reports as low, on a non-empty model outside the US
                // series, opens the upgrade prompt instead of sending.
                isFromDb = DeviceConfig.isUpgrading();
                if (isFromDb) {
                    if (settingPosition != null) {
                        // Reports the raw position before any dialog, so the listener learns of
                        // the pick even if it is later cancelled.
                        settingPosition.getPositon(position);
                    }
                    // The version is refreshed only when the application holds one, so an earlier
                    // value survives a null.
                    if (SolarApplication.getInverterNum()!= null) {
                        mVersionNumber = SolarApplication.getInverterNum();
                    }
                    boolean isLowInverter = checkVersionNum();
                    // With isSend the pick is written at once and the popup closed. Otherwise
                    // showConfirmDialog asks first and closes the popup from its buttons.
                    if (isSend) {
                        if (position > 1) {
                            if (isLowInverter && !TextUtils.isEmpty(machineNameById) && !DeviceConfig.isInUsSeries(machineNameById)) {
                                showUpdateDialog(index);
                            } else {
                                if (sendCommond != null) {
                                    // itemPosition is called without a null check, so it must be
                                    // set for rows that can be clicked during an upgrade.
                                    itemPosition.getCurrentPosition(position);
                                    sendCommond.commandInfo(Integer.parseInt(sendValue), minValue, maxValue, ExpertItemView.this);
                                }
                            }
                        } else {
                            if (sendCommond != null) {
                                itemPosition.getCurrentPosition(position);
                                sendCommond.commandInfo(Integer.parseInt(sendValue), minValue, maxValue, ExpertItemView.this);
                            }
                        }
                        listWindow.dismiss();
                    } else {
                        if (position > 1) {
                            if (isLowInverter && !TextUtils.isEmpty(machineNameById) && !DeviceConfig.isInUsSeries(machineNameById)) {
                                showUpdateDialog(index);

                            } else {
                                showConfirmDialog(position, minValue, maxValue, title, index);
                            }
                        } else {
                            showConfirmDialog(position, minValue, maxValue, title, index);
                        }
                    }
                    // Saved so the dialog buttons can report which position was chosen.
                    currentPos = position;
                } else {
                    // Outside an upgrade there is no version gate, and itemPosition is not told
                    // the position.
                    if (isSend) {
                        if (sendCommond != null) {
                            sendCommond.commandInfo(Integer.parseInt(sendValue), minValue, maxValue,
                                    ExpertItemView.this);
                        }
                        listWindow.dismiss();
                    } else {
                        showConfirmDialog(position, minValue, maxValue, title, index);
                    }
                }

            }
        });
    }

    /**
     * Offers the upgrade screen, passing the stored version string when one was read. Cancel
     * restores the preselected title in a DBSettingsFragment listener and closes the popup; the
     * upgrade button leaves the popup as it is.
     */
    private void showUpdateDialog(final int index) {
        DialogUtil.showTwoButtonDialog(context, context.getString(R.string.tip_title),
                context.getString(R.string.inverter_version_past), context.getString(R.string.go_to_update),
                "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 升级按钮
                        Intent intent = new Intent(context, UpgradeDeviceActivity.class);
                        if (mVersionNumber != null) {
                            intent.putExtra("upgrade_inv_versionnum", mVersionNumber);
                        }
                        intent.putExtra("upgrade_type", UpgradeType.TPYE_UPGRADE_INVERT);
                        if (isFromDb) {
                            itemPosition.getCurrentPosition(currentPos);
                        }
                        context.startActivity(intent);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 取消按钮
                        if (sendCommond instanceof DBSettingsFragment && mDbValue != null && !mDbValue.equals("")) {
                            ((DBSettingsFragment) sendCommond).setDbName(mDbValue);
                        }
                        listWindow.dismiss();
                    }
                });
    }

    /**
     * Asks before writing the picked value. For the row named bote_settings the text comes from
     * ImageUtils; for any other row it names the row and title[position]. Confirm sends
     * Integer.parseInt(sendValue) with the signal point's bounds, and both buttons close the
     * popup.
     */
    private void showConfirmDialog(int position, final int minValue, final int maxValue, String[] title, int index) {
        String text = "";
        if (TextUtils.equals(showName, getResources().getString(R.string.bote_settings))) {
            text = ImageUtils.getBoteDialogText(getContext());
        } else {
            text = String.format(getContext().getString(R.string.confirm_modify), showName, title[position]);
        }
        DialogUtil.showTwoButtonDialog(context, "",
                text, "", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 确定按钮
                        if (sendCommond != null) {
                            sendCommond.commandInfo(Integer.parseInt(sendValue), minValue, maxValue,
                                    ExpertItemView.this);
                        }
                        if (isFromDb) {
                            itemPosition.getCurrentPosition(currentPos);
                        }
                        listWindow.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sendCommond instanceof DBSettingsFragment && mDbValue != null && !mDbValue.equals("")) {
                            ((DBSettingsFragment) sendCommond).setDbName(mDbValue);
                        }
                        listWindow.dismiss();

                    }
                });
    }

    /**
     * Builds the popup from one array that serves as both labels and choices. Unlike initPopY,
     * confirming sends the position itself rather than a parsed value, so list order must match
     * the values the listener expects: picking the third entry sends 2.
     */
    public final void initPop(final String[] listValues) {
        if (listValues == null) {
            return;
        }
        this.listValues = listValues;
        // Same popup geometry and outside-touch dismissal as in initPopY.
        View v = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
        listWindow = new PopupWindow(v, SolarUtils.dpToPixels(context, 170.0F), LinearLayout.LayoutParams.WRAP_CONTENT);
        listWindow.setOutsideTouchable(true);
        listWindow.setFocusable(false);
        listWindow.setBackgroundDrawable(new ColorDrawable());
        ListView listView = v.findViewById(R.id.expert_list);
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.expert_list_item, R.id.item_content,
                listValues));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                DialogUtil.showTwoButtonDialog(context, "", String.format(getContext().getString(R
                        .string.confirm_modify), showName, ExpertItemView.this.listValues[position]), "", "",
                        new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        // 确定按钮
                        sendValue = listValues[position];
                        int minValue = sys.getMinValue();
                        int maxValue = sys.getMaxValue();
                        if (sendCommond != null) {
                            sendCommond.commandInfo(position, minValue, maxValue, ExpertItemView.this);
                        }
                        listWindow.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 取消按钮

                        listWindow.dismiss();

                    }
                });

            }
        });
    }

    /**
     * Without a listener, confirmed edits still update sendValue and close their dialogs, but
     * nothing is sent.
     */
    public void setSendCommond(SendCommond sendCommond) {
        this.sendCommond = sendCommond;
    }

    /**
     * Echoes the last chosen value into the row. TEXT and LIST show sendValue as typed or picked.
     * SB draws the switch from sbSendValue and stores the new state as the image tag that onClick
     * reads.
     */
    public void setValue() {
        switch (type) {
            case TEXT:
                valutTv.setText(sendValue);
                break;
            case SB:
                if (sbSendValue == 0) {
                    sbImage.setImageResource(R.drawable.switch_off_fushionhome);
                    sbImage.setTag(false);
                } else {
                    sbImage.setImageResource(R.drawable.switch_on_fushionhome);
                    sbImage.setTag(true);
                }
                break;
            case LIST:
                listText.setText(sendValue);
                break;

        }
    }


    /**
     * Formats with the DecimalFormat pattern from getGain, then normalises the result. Commas from
     * locales that use them as the decimal mark become dots, and a bare leading point gets a zero.
     * With pattern "#.0", 0.5 formats as ".5" and becomes "0.5"; -0.5 becomes "-0.5".
     */
    private String handleData(float data, String head) {
        DecimalFormat df = new DecimalFormat(head);
        String value = df.format(data).replace(",", ".");
        if (value.startsWith(".")) {
            value = "0" + value;
        }
        if (value.startsWith("-.")) {
            value = value.replace("-.", "-0.");
        }
        return value;
    }

    /**
     * Empty input stays empty and unparsable input becomes empty, so a bad reading blanks the
     * field instead of throwing.
     */
    private String handleDataByGain(String dataStr) {
        String head = getGain(sys);
        if (dataStr.equals("")) {
            return "";
        }
        try {
            return handleData(Float.parseFloat(dataStr), head);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "error", e);
            return "";
        }

    }

    /**
     * Stores the multipliers, the geo position and the Smax and Pmax values that getRange uses
     * later, then shows value according to the row kind. For SB, an empty value counts as off, and
     * anything other than 1 is off. For LIST, an empty or non-numeric value means index 0, and an
     * index outside the label array shows an empty text.
     */
    public void update(String value, int voltageIndex, int frequencyIndex, String geoPosition, String smax, String
            pmax) {
        this.voltageIndex = voltageIndex;
        this.frequencyIndex = frequencyIndex;
        this.geoPosition = geoPosition;
        this.smax = smax;
        this.pmax = pmax;
        if (type != INVALID_VALUE_NULL) {
            switch (type) {
                case TEXT:
                    String text = handleDataByGain(value);
                    valutTv.setText(text);
                    break;
                case SB:
                    try {
                        value = value.equals("") ? "0" : value;
                        if (Integer.parseInt(value) == 1) {
                            sbImage.setImageResource(R.drawable.switch_on_fushionhome);
                            sbImage.setTag(true);
                        } else {
                            sbImage.setImageResource(R.drawable.switch_off_fushionhome);
                            sbImage.setTag(false);
                        }
                    } catch (Exception e) {
                        Logger2.error(TAG, "update: error", e);
                        sbImage.setImageResource(R.drawable.switch_off_fushionhome);
                        sbImage.setTag(false);
                    }
                    break;
                case LIST:
                    try {
                        value = value.equals("") ? value + "0" : value;
                        int index;
                        try {
                            index = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            Logger2.debug(TAG, "NumberFormatException");
                            index = 0;
                        }
                        // -1 marks an unset value: keep the current text
                        if (index == -1) {
                            return;
                        }
                        String infoVaule = "";
                        // mFlag switches the label source to the fixed four-entry pidModeData.
                        if (mFlag) {
                            infoVaule = pidModeData[index];
                        } else {
                            infoVaule = listValues[index];
                        }
                        listText.setText(infoVaule);
                    } catch (Exception e) {
                        Logger2.error(TAG, "update: error", e);
                        listText.setText("");
                    }
                    break;
            }
        }

    }

    /**
     * Uses the same display rules as the six-argument overload and leaves the stored ranges alone,
     * but has no empty-value fallback. An empty or non-numeric LIST value, or an index out of
     * range, shows NA. For SB, any parse failure draws the switch off.
     */
    public void update(String value) {
        switch (type) {
            case TEXT:
                String text = handleDataByGain(value);
                valutTv.setText(text);
                break;

            case SB:
                // 针对值为"NA"时出现异常进行try catch
                try {
                    if (Integer.parseInt(value) == 1) {
                        sbImage.setImageResource(R.drawable.switch_on_fushionhome);
                        sbImage.setTag(true);
                    } else {
                        sbImage.setImageResource(R.drawable.switch_off_fushionhome);
                        sbImage.setTag(false);
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "update: error", e);
                    sbImage.setImageResource(R.drawable.switch_off_fushionhome);
                    sbImage.setTag(false);
                }
                break;

            case LIST:
                try {
                    int index = Integer.parseInt(value);
                    String infoVaule = "";
                    if (mFlag) {
                        infoVaule = pidModeData[index];
                    } else {
                        infoVaule = listValues[index];
                    }
                    listText.setText(infoVaule);
                } catch (Exception e) {
                    Logger2.error(TAG, "update: error", e);
                    listText.setText("NA");
                }

                break;
        }
    }

    /**
     * Only refreshes the multipliers that getRange applies to Vn and Fn ranges; nothing is
     * redrawn.
     */
    public void update(int voltageIndex, int frequencyIndex) {

        this.voltageIndex = voltageIndex;
        this.frequencyIndex = frequencyIndex;
    }

    /**
     * Opens the edit dialog for a TEXT row, seeded with the shown value (passed in as pmax) and
     * the range text from getRange, and validates on confirm. The checks run in order: the Pmax
     * bound for the power entry, format and range through checkFromView, the parse check, then
     * refusal of a signal point whose min value is 0. The dialog closes only when all of them
     * pass.
     */
    private void settingValue(String pmax) {
        if (sys == null) {
            Toast.makeText(context, R.string.no_signal_addr, Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept so getRange can fill a Pmax token even before update has supplied pmax.
        hPmax = pmax;

        String range = getRange(sys.getGroup());
        final int minValue = sys.getMinValue();
        final int maxValue = sys.getMaxValue();
        // The signal point's type is the factor that turns the typed number into the integer
        // written, and it also sets the shown decimals in getGain.
        final int type = sys.getType();
        final String title = showName;
        Logger2.debug(TAG, "settings values:" + title + ":" + range + ":" + pmax + ":" + type + ":" + sys);
        DialogUtil.showExpertEditDialog(context, title, range, pmax, type, new DialogUtil.ConfirmListener() {
            @Override
            public void onConfirmed(Dialog dialog, String on, String range) {
                // 校验功率限值范围
                if (showName.equals(showPowerName[3])) {
                    float pwModel = 0;
                    float PMax = Float.MAX_VALUE;
                    try {
                        pwModel = Float.valueOf(on);
                        if (ExpertItemView.this.pmax != null) {
                            PMax = Float.valueOf(ExpertItemView.this.pmax);
                        }
                    } catch (NumberFormatException e) {
                        Logger2.warn("ExpertItemView", " msg = " + e.getMessage(), e);
                    }
                    if (pwModel > PMax) {
                        String tip = String.format(context.getString(R.string.must_below_equal),
                                showPowerName[3], showPowerName[2]);
                        Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (checkFromView(on, range) == INVALID_VALUE) {
                    Toast.makeText(context, R.string.illegal_value, Toast.LENGTH_SHORT).show();
                } else if (checkFromView(on, range) == NOT_RANGE) {
                    Toast.makeText(context, R.string.value_not_in, Toast.LENGTH_SHORT).show();
                } else if (FREEQUENCY_DROP_INVALID1 == checkOverFrequencyDrop(on)) {
                    Toast.makeText(context, R.string.overfrequency_derating_tip1, Toast.LENGTH_SHORT).show();
                } else if (FREEQUENCY_DROP_INVALID2 == checkOverFrequencyDrop(on)) {
                    Toast.makeText(context, R.string.overfrequency_derating_tip2, Toast.LENGTH_SHORT).show();
                } else if (FREEQUENCY_DROP_INVALID3 == checkOverFrequencyDrop(on)) {
                    Toast.makeText(context, R.string.overfrequency_derating_tip3, Toast.LENGTH_SHORT).show();
                } else if (FREEQUENCY_DROP_INVALID4 == checkOverFrequencyDrop(on)) {
                    Toast.makeText(context, R.string.overfrequency_derating_tip4, Toast.LENGTH_SHORT).show();
                } else if (minValue == 0) {
                    Toast.makeText(context, R.string.no_signal_addr, Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    sendValue = on;
                    if (sendCommond != null) {
                        float temp = Float.parseFloat(on);
                        Logger2.info(TAG, "temp :" + temp);
                        // Scales, then rounds half up: with type 100, "1.25" gives 125; with type
                        // 1, "0.5" gives 0.5, which rounds to 1. Going through String.valueOf
                        // makes BigDecimal round the float's short printed form, not its binary
                        // expansion.
                        BigDecimal bd = new BigDecimal(String.valueOf(temp * type));
                        float tempBd = bd.setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        int realvalue = (int) tempBd;
                        Logger2.info(TAG, "temp :" + tempBd + ",real--" + realvalue);
                        sendCommond.commandInfo(realvalue, minValue, maxValue, ExpertItemView.this);
                    }
                }
            }
        });
    }

    /**
     * Returns OK_VALUE for any text that Float.parseFloat accepts and INVALID_VALUE otherwise.
     */
    private int checkOverFrequencyDrop(String value) {
        try {
            Float.parseFloat(value);
            return OK_VALUE;
        } catch (NumberFormatException e) {
            return INVALID_VALUE;
        }
    }

    /**
     * Validates typed text against the range string that getRange produced and the edit dialog
     * passed back. Empty or non-numeric input is INVALID_VALUE, an empty range accepts any number,
     * and one fixed union range is tested directly.
     */
    private int checkFromView(String strOn, String range) {
        if (TextUtils.isEmpty(strOn)) {
            return INVALID_VALUE;
        }
        float on = 0;
        try {
            on = Float.parseFloat(strOn);

        } catch (NumberFormatException e) {

            return INVALID_VALUE;
        }

        if (TextUtils.isEmpty(range)) {
            return OK_VALUE;
        } else if (range.indexOf("(-1.000,-0.800]U[0.800,1.000]") != -1) {

            if ((on > -1 && on <= -0.8) || (on >= 0.8 && on <= 1)) {
                return OK_VALUE;
            } else {

                return NOT_RANGE;
            }
        }
        // The bounds lie between the first "[" and the final character. For an open start there is
        // no "[", so the cut starts at 0 and the rang1 prefix plus "(" is then removed from the
        // lower bound: prefix "(0,10]" yields "0" and "10".
        try {
            String[] rang = range.substring(range.indexOf("[") + 1, range.length() - 1).split(",");

            String rang1 = rang[0];
            String rang2 = rang[1];
            rang1 = rang1.replace(getContext().getString(R.string.rang1) + "(", "");
            rang2 = rang2.replace("]", "");
            if (on < Float.parseFloat(rang1) || on > Float.parseFloat(rang2)) {
                return NOT_RANGE;
            }
            // Any "(" makes the lower bound exclusive: with "(0,10]", an input of 0 is NOT_RANGE
            // and 0.1 is OK_VALUE.
            if (range.contains("(")) {
                if (on != Float.parseFloat(rang1)) {
                    return OK_VALUE;
                } else {
                    return NOT_RANGE;
                }
            } else {
                return OK_VALUE;
            }

        } catch (Exception e) {
            Logger2.error(TAG, "checkFromView: Exception ", e);
            return NOT_RANGE;
        }
    }

    public SignalPoint getSys() {
        return sys;

    }

    /**
     * Maps the signal point's type to a DecimalFormat pattern with one decimal place per power of
     * ten: 10 gives "#.0" and 1000 gives "#.000". A type of 1, any unknown type and a null point
     * give whole numbers.
     */
    private String getGain(SignalPoint sp) {
        if (sp == null) {
            return "#";
        }
        String gain;
        switch (sp.getType()) {

            case 1:
                gain = "#";
                break;
            case 10:
                gain = "#.0";
                break;
            case 100:
                gain = "#.00";
                break;
            case 1000:
                gain = "#.000";
                break;
            default:
                gain = "#";
                break;

        }
        return gain;
    }


    /**
     * Turns the signal point's raw group text into the range shown in the edit dialog, prefixed
     * with the rang1 string. Groups without Smax or Pmax get their two bounds computed and
     * formatted with the point's decimals; the others get those tokens replaced by the stored
     * values.
     */
    private String getRange(String r1) {
        if (TextUtils.isEmpty(r1)) {
            return "";
        }
        Logger2.info(TAG, "start :" + r1);

        //判断是否为PMax  SMax
        if (r1.indexOf("Smax") == -1 && r1.indexOf("Pmax") == -1) {
            String gain = getGain(sys);
            String startchar = "[";
            // Keeps an open lower bound, so checkFromView later treats it as exclusive.
            if (r1.startsWith("(")) {
                startchar = "(";
            }
            // Plain bounds use a multiplier of 1; Vn or Fn, in any case, use the stored voltage or
            // frequency multiplier.
            int index = 1;
            if (r1.toLowerCase().contains("vn")) {
                index = voltageIndex;
            } else if (r1.toLowerCase().contains("fn")) {
                index = frequencyIndex;
            }
            Logger2.debug(TAG, "range settings:" + voltageIndex + ":" + frequencyIndex + ":" + gain);
            try {
                String ranage = r1.substring(1, r1.length() - 1);
                Logger2.debug(TAG, "range settings: ranage" + ranage);

                String[] arrag = null;
                float rangIndex, maxIndex;
                // Handles three bound forms: factor*token, percent of the token, or plain numbers.
                // With voltageIndex 230, "[0.8*Vn,1.2*Vn]" gives 184 and 276, "[80%Vn,120%Vn]"
                // gives the same, and "[0,100]" gives 0 and 100; with type 10 they show as 184.0
                // and 276.0.
                if (ranage.indexOf('*') != -1) {

                    arrag = ranage.split(",");
                    String[] arr0 = arrag[0].split("\\*");
                    rangIndex = Float.parseFloat(arr0[0]) * index;
                    String[] arr1 = arrag[1].split("\\*");
                    maxIndex = Float.parseFloat(arr1[0]) * index;
                } else if (ranage.indexOf('%') != -1) {
                    arrag = ranage.split(",");
                    Logger2.debug(TAG, "range settings: arrag:" + arrag[0] + ":" + arrag[1]);
                    String[] arr0 = arrag[0].split("%");
                    rangIndex = Float.parseFloat(arr0[0]) * index / 100;
                    String[] arr1 = arrag[1].split("%");
                    maxIndex = Float.parseFloat(arr1[0]) * index / 100;
                    Logger2.debug(TAG, "range settings: maxIndex:" + maxIndex + ":" + rangIndex);
                } else {
                    arrag = ranage.split(",");
                    rangIndex = Float.parseFloat(arrag[0]);
                    maxIndex = Float.parseFloat(arrag[1]);
                }

                DecimalFormat df = new DecimalFormat(gain);
                String firstIndex = df.format(rangIndex).replace(",", ".");

                if (firstIndex.startsWith(".")) {
                    firstIndex = "0" + firstIndex;
                }
                if (firstIndex.startsWith("-.")) {
                    firstIndex = firstIndex.replace("-.", "-0.");
                }
                String seconedIndex = df.format(maxIndex).replace(",", ".");
                if (seconedIndex.startsWith(".")) {
                    seconedIndex = "0" + seconedIndex;
                }
                if (seconedIndex.startsWith("-.")) {
                    seconedIndex = seconedIndex.replace("-.", "-0.");
                }
                // For the row named vol_up_invalide_point, an upper bound of exactly "115.0" is
                // shown open, with ")".
                if (getContext().getString(R.string.vol_up_invalide_point).equals(name) && seconedIndex.equals
                        ("115.0")) {
                    r1 = getContext().getString(R.string.rang1) + startchar + firstIndex + "," + seconedIndex + ")";
                } else {
                    r1 = getContext().getString(R.string.rang1) + startchar + firstIndex + "," + seconedIndex + "]";
                }
                Logger2.debug(TAG, "range settings: result:" + r1);

            } catch (NumberFormatException e) {
                Logger2.error(TAG, "getRange NumberFormatException", e);
                if (r1.indexOf("]U[") != -1) {
                    r1 = getContext().getString(R.string.rang1) + r1;
                }
            }
            return r1;
        }
        // Smax and Pmax are replaced as text, so the raw group must already read as a bracketed
        // range around them. A missing smax hides the range entirely; a missing pmax falls back to
        // hPmax, which is then cached in pmax.
        if (r1.indexOf("Smax") != -1) {
            if (smax == null) {
                return "";
            } else {
                r1 = r1.replace("Smax", smax);
            }


        }
        if (r1.indexOf("Pmax") != -1) {

            String strPMax = null;
            if (pmax == null) {

                pmax = strPMax = hPmax;
            } else {

                strPMax = pmax;

            }
            r1 = r1.replace("Pmax", strPMax);
        }
        return getContext().getString(R.string.rang1) + r1;
    }

    /**
     * TEXT opens the edit dialog seeded with the shown value. SB acts on the current state, and
     * LIST either tells the listener there is no list, checks for a running search first on two
     * named rows, or opens the popup.
     */
    @Override
    public void onClick(View v) {
        switch (type) {
            case TEXT:
                settingValue(valutTv.getText().toString());
                break;
            case SB:
                // The tag is stored only by update and setValue, so a switch with no tag yet
                // ignores the tap.
                if (v.getTag() == null) {
                    return;
                }
                boolean bool = (boolean) v.getTag();
                if (sys.getMinValue() == 47156) {// 47156 first checks whether a search is running
                    readOptSearch(bool);
                } else {
                    clickButton(bool);
                }


                break;
            case LIST:
                if (listValues == null) {
                    if (sendCommond != null) {
                        // Passes -1 with zero bounds when no list has been built, leaving the
                        // listener to handle the row.
                        sendCommond.commandInfo(-1, 0, 0, ExpertItemView.this);
                    }

                } else if (name.equals(context.getString(R.string.bote_settings)) || name.equals(context.getString(R
                        .string.dcplc))) {
                    clickLayoutReadOptProgress();
                } else {
                    // With mFlag the popup is raised by three fifths of its 170 dp width; at a
                    // density of 2 that is 340 px, so it opens 204 px higher.
                    if (!mFlag) {
                        listWindow.showAsDropDown(listText, 0, 0, Gravity.CENTER);
                    } else {
                        listWindow.showAsDropDown(listText, 0, -SolarUtils.dpToPixels(context, 170.0F) * 3 / 5, Gravity
                                .CENTER);
                    }
                }
                break;

        }
    }

    /**
     * Shows a loading dialog while RegisterReader.isSearchable answers and closes it in the
     * callback. Only when no search is running does it continue to clickButton with the current
     * state.
     */
    private void readOptSearch(final boolean closeOpt) {
        Logger2.info(TAG, "readOptProgress");
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(context);
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearching) {

                Logger2.debug(TAG, "isSearch:" + isSearching);
                DialogUtil.dismissDialog(loadingDialog);

                if (isSearching) {

                    Toast.makeText(context, context.getString(R.string.fh_opt_search_cannot_tip), Toast.LENGTH_SHORT)
                            .show();

                } else {
                    clickButton(closeOpt);
                }
            }
        });
    }

    /**
     * closeOpt is the switch's current state, so tapping an on switch asks to close and tapping an
     * off switch asks to start. After confirmation, closing sends 0 and opening sends 1, except
     * for two rows found by fixed positions in expert_config_feature_name: entry 37 first shows
     * showPIDDialog, and entry 12 goes through checkGroundDetectionCondition.
     */
    private void clickButton(final boolean closeOpt) {
        String dialogtitle = "";
        if (!closeOpt) {
            dialogtitle = String.format(getContext().getString(R.string.sure_start), showName);
        } else {
            dialogtitle = String.format(getContext().getString(R.string.sure_close), showName);
        }
        DialogUtil.createTwoButtonDialog(context, "", dialogtitle, "", "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确定按钮
                String[] stringArray = getResources().getStringArray(R.array.expert_config_feature_name);
                if (showName.equals(stringArray[37]) && !closeOpt) {
                    showPIDDialog(closeOpt, context, getContext().getString(R.string.pid_open_dialog_tip));
                } else {
                    if (closeOpt) {
                        // sbSendValue is recorded but the switch is not redrawn here; setValue
                        // draws it from this value.
                        sbSendValue = 0;
                        if (sendCommond != null) {
                            sendCommond.commandInfo(sbSendValue, sys.getMinValue(), sys.getMaxValue(),
                                    ExpertItemView.this);
                        }
                    } else {
                        sbSendValue = 1;
                        if (sendCommond != null) {
                            if (showName.equals(stringArray[12])) {
                                checkGroundDetectionCondition();
                            } else {
                                sendCommond.commandInfo(sbSendValue, sys.getMinValue(), sys.getMaxValue(),
                                        ExpertItemView.this);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads one register at 42001 before switching on the entry-12 row. A response equal to 0x04
     * shows an information dialog and sends nothing. Any other answer, or a missing result, opens
     * the re-login dialog, whose success handler sends 1.
     */
    private void checkGroundDetectionCondition() {
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(context);
        ArrayList<RegisterRequest> registers = new ArrayList<>();
        registers.add(new RegisterRequest(42001, 1));
        ConnectServiceUtil.readRegister(registers, new CallbackDispatcher.MapListener() {

            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(42001);
                // Cancels the loading dialog only if it is still showing.
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                if (result != null && ByteUtils.bytesToInt(result.getResponseBytes()) == 0x04) {

                    String titleText = getContext().getString(R.string.tip_text);
                    String contentText = getContext().getString(R.string.l1_l2_tip);
                    String confirmText = getContext().getString(R.string.make_sure);

                    enDia = DialogUtil.createSingleButtonDialog(context, titleText, contentText, confirmText, new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (enDia != null) {
                                enDia.dismiss();
                            }
                        }
                    });

                } else {
                    showReLogin();
                }
            }
        });

    }


    /**
     * Runs the same search check as readOptSearch, but on success opens the list popup instead of
     * toggling a switch; onClick uses it for the bote_settings and dcplc rows.
     */
    private void clickLayoutReadOptProgress() {
        Logger2.info(TAG, "clickLayoutReadOptProgress");
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(context);
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearching) {

                Logger2.debug(TAG, "isSearch:" + isSearching);
                DialogUtil.dismissDialog(loadingDialog);

                if (isSearching) {

                    Toast.makeText(context, context.getString(R.string.fh_opt_search_cannot_tip), Toast.LENGTH_SHORT)
                            .show();

                } else {
                    listWindow.showAsDropDown(listText, 0, 0, Gravity.CENTER);
                }
            }
        });


    }


    /**
     * Shows the notice with one confirm button; confirming sends 0 or 1 according to closeOpt. Its
     * only caller passes closeOpt as false, so confirming sends 1.
     */
    private void showPIDDialog(final boolean closeOpt, Context context, String content) {
        DialogUtil.showErrorMsgWithButton(context, content, context.getResources().getString(R.string.make_sure),
                true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger2.info(TAG, "showPIDDialog :" + closeOpt + "add:" + sys.getMinValue() + "sys" +
                                ".getRegisterNum():" + sys.getMaxValue());
                        if (closeOpt) {
                            sbSendValue = 0;
                            if (sendCommond != null) {
                                sendCommond.commandInfo(sbSendValue, sys.getMinValue(), sys.getMaxValue(),
                                        ExpertItemView.this);
                            }
                        } else {
                            sbSendValue = 1;
                            if (sendCommond != null) {
                                sendCommond.commandInfo(sbSendValue, sys.getMinValue(), sys.getMaxValue(),
                                        ExpertItemView.this);
                            }
                        }

                    }
                });

    }

    /**
     * Selects pidModeData as the list labels in update and the raised popup position in onClick.
     */
    public void setUpLocation(boolean bol) {
        this.mFlag = bol;
    }

    /**
     * Assumes a LIST row whose name and list views sit in a LinearLayout, since both layout params
     * are cast to LinearLayout.LayoutParams; any other parent throws ClassCastException.
     */
    public void initViewPaddingLeft(int paddingChange, int textLeftPadding, int listTextLeftMargin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nameTv.getLayoutParams();
        layoutParams.width = paddingChange;
        layoutParams.leftMargin = 0;
        nameTv.setLayoutParams(layoutParams);
        nameTv.setTextSize(14);
        nameTv.setGravity(Gravity.CENTER_VERTICAL);
        nameTv.setPadding(textLeftPadding, 0, 0, 0);

        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) listText.getLayoutParams();
        layoutParams1.leftMargin = listTextLeftMargin;
        listText.setLayoutParams(layoutParams1);


    }


    public void setItemPosition(ItemPosition position) {
        itemPosition = position;
    }

    /**
     * Receives every write: the integer to send, the signal point's min and max values and the row
     * itself, so one listener can serve many rows. onClick passes -1 with bounds 0 when a LIST row
     * has no values.
     */
    public interface SendCommond {
        void commandInfo(int value, int minValue, int maxValue, ExpertItemView expertItemView);
    }

    /**
     * Told the raw list position as soon as an item is clicked during an upgrade, before any
     * dialog.
     */
    public interface dbSetting {
        void getPositon(int position);
    }

    /**
     * getCurrentPosition receives the chosen position during an upgrade, and from a successful
     * confirm or upgrade button.
     */
    public interface ItemPosition {
        void getCurrentPosition(int position);

        void getUpdateView(int position);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * getV and setV, and getF and setF, expose the Vn and Fn multipliers that getRange uses.
     */
    public int getV() {
        return voltageIndex;
    }

    public void setV(int voltageIndex) {
        this.voltageIndex = voltageIndex;
    }

    public int getF() {
        return frequencyIndex;
    }

    public void setF(int frequencyIndex) {
        this.frequencyIndex = frequencyIndex;
    }

    /**
     * Null-checked counterpart of setValue(String), usable on rows that may not be lists.
     */
    public void setList(String text) {
        if (listText != null) {
            listText.setText(text);
        }

    }


    /**
     * Requires the context to be an Activity. FLAG_SECURE is set on the window while the re-login
     * dialog is up and cleared when it is closed or the login succeeds. A successful login sends 1
     * to the listener with the signal point's bounds; a failure sends nothing.
     */
    public void showReLogin() {
        final Activity activity = (Activity) context;
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        dia = new ReLoginDialog(context, new ReLoginDialog.OnLoginLister() {
            @Override
            public void closeLogin() {
                if (dia != null) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    dia.dismiss();
                }
            }

            @Override
            public void startLogin() {
            }

            @Override
            public void onSuccess() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                sendCommond.commandInfo(1, sys.getMinValue(), sys.getMaxValue(),
                        ExpertItemView.this);
            }

            @Override
            public void onFailure() {
            }
        });
        dia.showIt();

    }

    /**
     * 比较设备版本号
     */
    private boolean checkVersionNum() {
        // A version that was never read counts as not low, and a version without SPC counts as
        // low.
        if (this.mVersionNumber == null) {
            return false;
        }

        if (mVersionNumber.indexOf("SPC") != -1) {
            Logger2.debug(TAG, "mVersionNumber =" + mVersionNumber);
            try {
                // Takes at most three characters after the first SPC and compares them with 111
                // once DeviceConfig.isReady() is true, otherwise with 318. For example,
                // "V1SPC120B" gives "120", which is low when not ready and not low when ready. A
                // non-numeric suffix counts as not low.
                String versionFlag = mVersionNumber.split("SPC")[1];
                if (versionFlag != null) {
                    if (versionFlag.length() > 3) {
                        versionFlag = versionFlag.substring(0, 3);
                    }
                    if (DeviceConfig.isReady()) {
                        return Integer.parseInt(versionFlag) < 111 ? true : false;
                    } else {
                        return Integer.parseInt(versionFlag) < 318 ? true : false;
                    }
                }
            } catch (NumberFormatException e) {
                Logger2.warn(TAG, " msg = " + e.getMessage(), e);
            }
            return false;
        }
        return true;
    }
}

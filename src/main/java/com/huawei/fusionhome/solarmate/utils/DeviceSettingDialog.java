/*
 * Shows a modal settings dialog for one DeviceListEntity in one of three modes: off-grid control
 * (an enable/forbidden choice), meter (model, commit value and CT value) or battery (model only).
 * Callers set the button texts and callbacks, show the dialog, and read the choices back through
 * the view getters. onCreate finds the views, prefills them from the entity and wires the
 * listeners. Tapping the type row opens a popup list whose pick updates the model text and, in
 * meter mode, shows, hides and prefills the value rows.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.DeviceListEntity;

public class DeviceSettingDialog extends Dialog {

    private Button yesButton, noButton;
    private String yesText, noText;
    private OnNoClickListener noListener;
    private OnYesClickListener yesListener;
    /**
     * Gates the yes callback. While it is false, taps on the yes button do nothing and the dialog
     * stays open.
     */
    private boolean yesEnabled = true;
    private TextView titleView;
    private EditText commitValueEdit, ctValueEdit;
    private Context hostContext;
    private LinearLayout typeLayout, commitLayout, ctLayout;
    private TextView installTypeView, labelView;
    private TextView modelView;
    private ImageView arrowView;
    /**
     * Only the first constructor sets this, and only the second sets meterMode, so at most one of
     * the two is true. When both are false, the dialog is in battery mode.
     */
    private boolean offGridControl;
    private ListView modelList;
    /**
     * True from the moment the wiring image dialog is shown until it is dismissed. It is
     * package-visible, so other code in this package can read it.
     */
    boolean wiringDialogShowing;
    private PopupWindow dropdownPopup;
    private DeviceListEntity device;
    private boolean meterMode;
    /**
     * Rebuilt each time the dropdown opens. Item clicks index into whichever array is current at
     * that moment.
     */
    private String[] modelNames;

    public DeviceSettingDialog(Context context, DeviceListEntity device, boolean offGridControl) {
        super(context, R.style.onedialogstyle);
        hostContext = context;
        this.device = device;
        this.offGridControl = offGridControl;
    }

    public DeviceSettingDialog(Context context, boolean meterMode, DeviceListEntity device) {
        super(context, R.style.onedialogstyle);
        this.meterMode = meterMode;
        hostContext = context;
        this.device = device;
    }


    /**
     * A null text keeps the earlier label, or the layout's own text. The listener is replaced as
     * given, so passing null removes the callback. The text takes effect only if it is set before
     * onCreate runs.
     */
    public void setNoAction(String text, OnNoClickListener referListener) {
        if (text != null) {
            noText = text;
        }
        noListener = referListener;
    }


    /**
     * Follows the same rules as setNoAction: a null text is ignored, the listener is replaced as
     * given, and the text must be set before the dialog is first created.
     */
    public void setYesAction(String text, OnYesClickListener referListener) {
        if (text != null) {
            yesText = text;
        }
        yesListener = referListener;
    }


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_new_start_dialog);
        setCanceledOnTouchOutside(false);
        // The views are looked up first because the text and listener steps both dereference the
        // fields this call fills.
        findViews();
        applyButtonTexts();
        bindClickListeners();
    }

    /**
     * Builds a fresh popup under the model text each time. The names come from the
     * enable/forbidden strings in off-grid mode, from MeterModel in meter mode, and from
     * BatteryModel otherwise, after that enum's refreshDisplayNames runs. The popup is 160 dp wide
     * and focusable. The arrow shows list_more while it is open and list_right after it is
     * dismissed.
     */
    private void showModelDropdown() {
        if (offGridControl) {
            modelNames = new String[2];
            modelNames[0] = hostContext.getResources().getString(R.string.firbidden);
            modelNames[1] = hostContext.getResources().getString(R.string.fh_enable);
        } else if (meterMode) {
            MeterModel.refreshDisplayNames();
            modelNames = MeterModel.getDisplayNames();
        } else {
            BatteryModel.refreshDisplayNames();
            modelNames = BatteryModel.getDisplayNames();
        }
        arrowView.setImageResource(R.drawable.list_more);
        View inflate = LayoutInflater.from(hostContext).inflate(R.layout.expert_list_view, null);
        dropdownPopup = new PopupWindow(inflate, SolarUtils.dpToPixels(hostContext, 160), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        modelList = (ListView) inflate.findViewById(R.id.expert_list);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(hostContext, R.layout.simple_list_item, R.id.tv_model_name, modelNames);
        modelList.setAdapter(arrayAdapter);
        modelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                modelView.setText(modelNames[i]);
                // In meter mode, index 0 hides both value rows. Any other pick shows the commit
                // row and prefills it with the device's stored value when the picked name is the
                // device's current one and that value is non-zero. Otherwise it uses 11 for the
                // three MeterModel constants compared here and 1 for the rest. For example, a
                // device stored with 5 shows 5 on its own model and 1 after switching to another
                // model.
                if (!offGridControl && meterMode) {
                    if (i == 0) {
                        commitLayout.setVisibility(View.GONE);
                        ctLayout.setVisibility(View.GONE);
                    } else {
                        commitLayout.setVisibility(View.VISIBLE);
                        if (modelNames[i].equals(device.getName()) && device.getAddressValue() != 0) {
                            commitValueEdit.setText(device.getAddressValue() + "");
                        } else if (modelNames[i].equals(MeterModel.CHINT_DDSU666.displayName) || modelNames[i].equals(MeterModel.CHINT_DDSU666_H_SINGLE_PHASE.displayName) || modelNames[i].equals(MeterModel.CHINT_DDSU666_H_THREE_PHASE.displayName)) {
                            commitValueEdit.setText("11");
                        } else {
                            commitValueEdit.setText("1");
                        }
                        // The CT row shows only for the two MeterModel constants checked here. It
                        // is prefilled with the stored CT value under the same rule, or else with
                        // 100.
                        if (modelNames[i].equals(MeterModel.CCS_WNC_3Y_400_MB.displayName) || modelNames[i].equals(MeterModel.CCS_WNC_3D_240_MB.displayName)) {
                            ctLayout.setVisibility(View.VISIBLE);
                            if (modelNames[i].equals(device.getName()) && device.getCtValue() != 0) {
                                ctValueEdit.setText(device.getCtValue() + "");
                            } else {
                                ctValueEdit.setText("100");
                            }
                        } else {
                            ctLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Battery mode hides both rows on every pick. Off-grid mode leaves them as
                    // findViews set them, which is hidden.
                    if (!offGridControl) {
                        commitLayout.setVisibility(View.GONE);
                        ctLayout.setVisibility(View.GONE);
                    }
                }
                dropdownPopup.dismiss();
            }
        });
        dropdownPopup.showAsDropDown(modelView);
        dropdownPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowView.setImageResource(R.drawable.list_right);
            }
        });
    }


    public void setYesEnabled(boolean yesEnabled) {
        this.yesEnabled = yesEnabled;
    }

    private void bindClickListeners() {
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither button dismisses the dialog, so the callbacks must do that if it is
                // wanted.
                if (yesListener != null && yesEnabled) {
                    yesListener.onClick3();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noListener != null) {
                    noListener.onClick2();
                }
            }
        });
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the tap whenever SolarUtils.isDebounceElapsed returns false.
                if (!SolarUtils.isDebounceElapsed())
                    return;
                showModelDropdown();
            }
        });
        installTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wiring picture is offered only once a model is chosen. While the model text
                // still equals the none string, a toast asks for a meter or a storage model,
                // depending on the mode.
                if (modelView.getText().equals(hostContext.getResources().getString(R.string.none))) {
                    if (meterMode)
                        Toast.makeText(hostContext, hostContext.getResources().getString(R.string.fh_select_meter_model), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(hostContext, hostContext.getResources().getString(R.string.fh_select_storage_model), Toast.LENGTH_SHORT).show();
                } else {
                    showWiringDialog();
                }
            }
        });
    }

    private void applyButtonTexts() {
        if (yesText != null) {
            yesButton.setText(yesText);
        }
        if (noText != null) {
            noButton.setText(noText);
        }
    }

    private void findViews() {
        yesButton = (Button) findViewById(R.id.btn_yes);
        noButton = (Button) findViewById(R.id.btn_no);
        titleView = (TextView) findViewById(R.id.title);
        installTypeView = (TextView) findViewById(R.id.tv_install_type);
        labelView = (TextView) findViewById(R.id.tv_label_name);
        typeLayout = (LinearLayout) findViewById(R.id.ll_type);
        modelView = (TextView) findViewById(R.id.tv_model);
        commitLayout = (LinearLayout) findViewById(R.id.ll_commit);
        commitValueEdit = (EditText) findViewById(R.id.et_commit_value);
        ctLayout = (LinearLayout) findViewById(R.id.ll_ct);
        ctValueEdit = (EditText) findViewById(R.id.et_ct_value);
        arrowView = (ImageView) findViewById(R.id.iv_xiala);
        // The hints show the ranges 1 to 247 for the commit value and 5 to 600 for CT. Nothing in
        // this class checks typed values against them.
        commitValueEdit.setHint(hostContext.getString(R.string.rang1) + "[1,247]");
        ctValueEdit.setHint(hostContext.getString(R.string.rang1) + "[5,600]");
        // The stored name is shown only when the entity's isShow is true; otherwise the layout's
        // own model text stays.
        if (device.isShow()) {
            modelView.setText(device.getName());
        }
        if (offGridControl) {
            installTypeView.setVisibility(View.GONE);
            commitLayout.setVisibility(View.GONE);
            ctLayout.setVisibility(View.GONE);
            titleView.setText(hostContext.getString(R.string.fh_tied_off_grid_control));
            labelView.setText(hostContext.getString(R.string.fh_off_grid_mode));
            // A model value of 1 shows the enable string and any other value shows the forbidden
            // one, matching the two popup entries in this mode.
            if (device.getModel() == 1) {
                modelView.setText(hostContext.getString(R.string.fh_enable));
            } else {
                modelView.setText(hostContext.getString(R.string.firbidden));
            }
        } else {
            if (!meterMode) {
                ctLayout.setVisibility(View.GONE);
                commitLayout.setVisibility(View.GONE);
                titleView.setText(hostContext.getString(R.string.fh_battery_info));
                labelView.setText(hostContext.getString(R.string.energy_category));
            } else {
                titleView.setText(hostContext.getString(R.string.fh_ammeter_info));
                // The rows follow the stored name by the same rules as a popup pick: CT only for
                // the two CT-capable constants, and the commit row hidden when the name equals the
                // none string.
                if (MeterModel.CCS_WNC_3Y_400_MB.displayName.equals(device.getName()) || MeterModel.CCS_WNC_3D_240_MB.displayName.equals(device.getName())) {
                    ctLayout.setVisibility(View.VISIBLE);
                } else {
                    ctLayout.setVisibility(View.GONE);
                }
                if (hostContext.getString(R.string.none).equals(device.getName())) {
                    commitLayout.setVisibility(View.GONE);
                } else {
                    commitLayout.setVisibility(View.VISIBLE);
                }
                // Both fields are filled even when the stored values are 0, so a fresh device
                // shows 0 here. The popup, by contrast, replaces 0 with the defaults.
                commitValueEdit.setText(device.getAddressValue() + "");
                ctValueEdit.setText(device.getCtValue() + "");
            }
        }
    }

    /**
     * Called when the no button is tapped and a listener is set.
     */
    public interface OnNoClickListener {
        void onClick2();
    }

    /**
     * Called when the yes button is tapped, a listener is set and yesEnabled is true.
     */
    public interface OnYesClickListener {
        void onClick3();
    }

    /**
     * These getters return null until onCreate has run findViews.
     */
    public TextView getModelView() {
        return modelView;
    }

    public EditText getCommitValueEdit() {
        return commitValueEdit;
    }

    public EditText getCtValueEdit() {
        return ctValueEdit;
    }

    /**
     * Passes the current model text to DialogUtil's image dialog along with the wiring hint.
     * wiringDialogShowing stays true until that dialog is dismissed.
     */
    private void showWiringDialog() {
        String s = hostContext.getString(R.string.fh_please_wire_correctly_as_shown);
        Dialog dialog = DialogUtil.showImageDialog(hostContext, s, modelView.getText().toString());
        wiringDialogShowing = true;
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                wiringDialogShowing = false;
            }
        });
    }

}

/*
 * Dialog with one text field plus cancel and confirm buttons, used here to enter a device name.
 * The constructor builds the whole view and picks either the plain field or the filtered one. It
 * passes the chosen field to the OnLoginLister through initEdt, so the listener and etName refer
 * to the same visible field. Button presses go to that listener. showIt sets the window to seventy
 * percent of the screen width, then shows it.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

public class OptNameDialog extends Dialog {

    private Button btcan;

    private Button btconf;

    /**
     * Public and reassigned in the constructor; after construction it holds the field that is
     * actually shown.
     */
    public EditText etName;

    private Context context;

    public OptNameDialog(Context context, int theme, final OnLoginLister lister) {
        this(context, theme, lister, null);
    }

    /**
     * With inputFilter, the restricted field replaces etName and gets the filters. Otherwise the
     * plain field is used unfiltered. Either way, etName ends up as the visible field.
     */
    public OptNameDialog(Context context, int theme,
                         final OnLoginLister lister, InputFilter[] inputFilter) {
        super(context, theme);
        this.context = context;
        setCanceledOnTouchOutside(false);
        DeviceConfig.setAlarm(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(
                R.layout.view_relogin_dialog, null, false);
        btcan = (Button) view.findViewById(R.id.btn_can);

        btconf = (Button) view.findViewById(R.id.btn_conf);

        etName = (EditText) view.findViewById(R.id.et_relogin_pwd);
        EditText editText = (EditText) view.findViewById(R.id.text_restricted);
        etName.setVisibility(View.VISIBLE);
        editText.setVisibility(View.GONE);
        if (inputFilter != null) {
            editText.setVisibility(View.VISIBLE);
            etName.setVisibility(View.GONE);
            etName = editText;
            etName.setFilters(inputFilter);
        }
        TextView tvTitle3 = (TextView) view.findViewById(R.id.tv_title3);
        tvTitle3.setText(context.getString(R.string.device_desc));
        etName.setHint(context.getString(R.string.pleaseaddname));
        // The visible-password variation keeps the typed text readable instead of masking it.
        etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        if (lister != null){
            lister.initEdt(etName);
        }
        // With no listener cancel does nothing; with one, closeLogin runs before the dialog
        // closes.
        btcan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lister != null){
                    lister.closeLogin();
                    OptNameDialog.this.dismiss();
                }
            }
        });

        // Confirm does not dismiss the dialog; closing it is left to the listener's startLogin.
        btconf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lister != null){
                    lister.startLogin();
                }
            }
        });
        setContentView(view);
    }

    public void setDevName(String devName) {
        // A null or empty name leaves the field empty and shows the hint instead.
        if (devName == null || "".equals(devName)) {
            etName.setHint(context.getString(R.string.pleaseaddname));
        } else {
            etName.setText(devName);
        }
    }

    public OptNameDialog(Context context, OnLoginLister lister) {
        // Theme 0 makes the dialog use its context's default dialog theme.
        this(context, 0, lister);
    }

    public void cancel(View view) {
        dismiss();
    }

    public void confirm(View view) {
        dismiss();
    }

    public void showIt() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Seventy percent of the display width, e.g. a 1080-pixel display gives 756.
        lp.width = (int) (width * 0.7);
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public interface OnLoginLister {

        void closeLogin();

        void startLogin();

        void initEdt(EditText etName);
    }
}

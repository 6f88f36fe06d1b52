/*
 * Dialog that collects a serial number, a device name and a group index for adding a device. A
 * shared TextWatcher keeps the SN and name fields alphanumeric, including after setSn fills in a
 * scanned value. The scan icon passes the SN field to OnAddLister.onScan. Confirm calls onAdd only
 * when all three trimmed fields are non-empty, and it doesn't close the dialog, so the listener
 * decides when to dismiss; cancel closes it.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

import java.util.regex.Pattern;

public class SnScanDialog extends Dialog {
    private ImageView ivScanSn;
    private EditText etPw ;
    private EditText etDeviceName ;
    private Button btCancel ;
    private Button btConfirm ;
    private Context context;
    private EditText etGroupIndex;
    /**
     * Supplied by the caller: onScan receives the SN EditText to fill, and onAdd receives the
     * three trimmed inputs.
     */
    public interface OnAddLister{
        void onAdd(String sn, String deviceName, String groupIndex);
        void onScan(EditText editText);
    }
    public SnScanDialog(Context context, OnAddLister lister) {
        // Theme 0 keeps the platform's default dialog theme.
        this(context, 0, lister);
    }

    private TextWatcher etWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Removes every non-alphanumeric character, e.g. "Box-1 A" becomes "Box1A". Both
        // etDeviceName and etPw have this watcher, so both are cleaned when either changes.
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String name = etDeviceName.getText().toString();
            String sn = etPw.getText().toString();
            String deviceName = Pattern.compile("[^a-zA-Z0-9]").matcher(name).replaceAll("").trim();
            String checkSn = Pattern.compile("[^a-zA-Z0-9]").matcher(sn).replaceAll("").trim();
            // setText runs this watcher again, but on the second pass the text is already clean
            // and nothing changes, which ends the repeat. setSelection puts the cursor at the end.
            if (!name.equals(deviceName)) {
                Toast.makeText(context, R.string.please_input_yhqjy, Toast.LENGTH_SHORT).show();
                etDeviceName.setText(deviceName);
                etDeviceName.setSelection(deviceName.length());
            }
            if (!sn.equals(checkSn)) {
                Toast.makeText(context, R.string.please_input_yhqjy, Toast.LENGTH_SHORT).show();
                etPw.setText(checkSn);
                etPw.setSelection(checkSn.length());
            }
        }
        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public SnScanDialog(Context context, int theme, final OnAddLister lister) {
        super(context, theme);
        this.context=context;
        // Sets a global DeviceConfig flag every time one of these dialogs is built.
        DeviceConfig.setAlarm(true);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, then set as the content view at the end of the constructor.
        View v = inflater.inflate(R.layout.scan_sn_dialog, null,false);
        btCancel = (Button) v.findViewById(R.id.btn_can);
        btConfirm = (Button) v.findViewById(R.id.btn_conf);
        ivScanSn = (ImageView) v.findViewById(R.id.scan_sn);
        etPw = (EditText) v.findViewById(R.id.et_inputsn);
        etDeviceName = (EditText) v.findViewById(R.id.et_device_name);
        etGroupIndex = (EditText) v.findViewById(R.id.et_group_index);
        etDeviceName.addTextChangedListener(etWatcher);
        etPw.addTextChangedListener(etWatcher);
        btCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel(v);
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pw = etPw.getText().toString().trim();
                String deviceName = etDeviceName.getText().toString().trim();
                String groupIndex = etGroupIndex.getText().toString().trim();

                // If any field is blank, confirm does nothing: it shows no message and doesn't
                // dismiss.
                if(lister!=null && !TextUtils.isEmpty(pw) && !TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(groupIndex)){
                    lister.onAdd(pw, deviceName, groupIndex);
                }
            }
        });

        ivScanSn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(lister!=null){
                    // The listener gets the SN field itself, so a scan result can be written into
                    // it directly or through setSn.
                    lister.onScan(etPw);
                }
            }
        });
        this.setContentView(v);
    }

    public void setSn(final String snresult) {
        // The watcher also strips non-alphanumeric characters from a scanned value.
        etPw.setText(snresult);
    }


    public void cancel(View v) {
        dismiss();
    }

    /**
     * Only closes the dialog; the confirm button's listener doesn't call it.
     */
    public void confirm(View v) {
        dismiss();
    }
    public void showIt() {
        android.view. WindowManager.LayoutParams params = getWindow().getAttributes() ;
        // Width is 70% of the display width; for example, 1080 px gives 756 px. The height stays
        // at the window's current value.
        params.width = (int) (((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth()*0.7)  ;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}

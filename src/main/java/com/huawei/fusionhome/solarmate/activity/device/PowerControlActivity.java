/*
 * Shows a settings page whose sections are shown or hidden from device flags, the model code and a
 * register read, and sends every register read and write by starting ConnectService with intent
 * extras. Replies come back as local broadcasts to the ResponseReceiver, whose action decides the
 * handler, and several handlers start the next read. The receiver is registered in onCreate and
 * onResume and removed in onPause, so replies that arrive while the page is paused are not
 * handled. switchmode and the shared progress dialog carry state between a click and the reply
 * that follows it.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.view.ReLoginDialog;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

import java.util.Arrays;
import java.util.Locale;

public class PowerControlActivity extends MateBaseActivity implements View.OnClickListener {
    private LinearLayout netWorkSiteControl;
    private LinearLayout powerControl;
    private LinearLayout controlMode;
    private LinearLayout forceControl;
    private LinearLayout chongdianSwitch;
    private ImageView     switchView;
    /**
     * Last value read back for the switch, as a decimal string; it starts at "0", so a click
     * before any reply writes 1, and any value other than "0" or "1" makes a click do nothing.
     */
    private String        switchmode = "0";
    private Dialog        progressDialog;

    private ReLoginDialog dia;
    /**
     * Set from bits 6 and 7 of DeviceConfig.getFlagsC() in getFeatureMask; after login they choose
     * which web-site control page opens.
     */
    private boolean isPower = false;
    private boolean isNoPower = false;
    /**
     * Created once in the constructor so that registBroadcast and unregisterBroadcast always act
     * on the same receiver instance.
     */
    ResponseReceiver  writeReceiver;

    private LinearLayout llChongdianFangdiansoc;
    private TextView socpimage;

    public PowerControlActivity() {
        writeReceiver=new ResponseReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_control);
        registBroadcast();
        progressDialog = DialogUtil.createLoadingDialog(context, true);
        readCNExist();
        getFeatureMask();
        initTitle(this);
        initView();
        Logger2.info(TAG, "Go to the energy management page-onCreat");
    }

    /**
     * Reads one register at offset 30303; the "value" extra 206 matches the "206" case in
     * ResponseReceiver, which checks a bit of the result.
     */
    private void readcosMAKE() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", 1);
        intent.putExtra("ADDR_OFFSET", 30303);
        intent.putExtra("value", 206);
        startService(intent);
    }

    private void registBroadcast() {
        // Removing the receiver first keeps a single registration when onCreate and then onResume
        // both call this, so no broadcast is handled twice.
        unregisterBroadcast();
        IntentFilter filter = new IntentFilter("write_expert_result");
        filter.addAction("1");
        filter.addAction("88");
        filter.addAction("204");
        filter.addAction("205");
        filter.addAction("206");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(writeReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means replies to requests still in flight are dropped until onResume
        // registers again and reads afresh.
        unregisterBroadcast();
    }

    private void unregisterBroadcast() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
    }

    /**
     * Reads the single switch register at offset 47087; the "1" case of the receiver decodes the
     * reply into switchmode and the switch image.
     */
    private void readMaxCharge() {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("ADDR_OFFSET", 47087);
        intent.putExtra("REGISTER_NUM", 1);
        context.startService(intent);
    }

    /**
     * Uses ConnectService TAG 1042 with no address extras; the "88" case of the receiver turns a
     * non-zero result into section visibility.
     */
    private void readCNExist() {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1042);
        context.startService(intent);
    }

    /**
     * inPut is sent as expert_value and value2 as expert_num; the outcome returns as the
     * "write_expert_result" broadcast.
     */
    private void sendWriteCommand(Context context, int inPut, int addr, int value2, String mid) {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1044);
        intent.putExtra("expert_addr", addr);
        intent.putExtra("expert_num", value2);
        intent.putExtra("expert_value", inPut);
        intent.putExtra("expert_name", mid);
        context.startService(intent);
    }

    @Override
    protected void onResume() {
        // Registration comes before the reads so their replies are not missed after returning from
        // a child page.
        registBroadcast();
        readMaxCharge();
        readCNExist();
        super.onResume();
    }

    /**
     * Init view
     */
    private void initView() {
        netWorkSiteControl = (LinearLayout) findViewById(R.id.ll_networksite_control);
        powerControl = (LinearLayout) findViewById(R.id.ll_power_control);
        controlMode = (LinearLayout) findViewById(R.id.controlmode);
        forceControl = (LinearLayout) findViewById(R.id.ll_force_control);
        chongdianSwitch = (LinearLayout) findViewById(R.id.ll_chongdian_fangdian);
        switchView = (ImageView) findViewById(R.id.switchview);
        switchView.setOnClickListener(this);
        controlMode.setOnClickListener(this);
        forceControl.setOnClickListener(this);
        netWorkSiteControl.setOnClickListener(this);
        powerControl.setOnClickListener(this);

        llChongdianFangdiansoc = (LinearLayout) findViewById(R.id.ll_chongdian_fangdiansoc);
        socpimage = (TextView) findViewById(R.id.socpimage);

        // Tapping the displayed percentage opens the edit dialog seeded with the current text.
        socpimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingValue(socpimage.getText().toString());
            }
        });


        // Run after the views are found so the mask and model checks can hide sections before any
        // register reply arrives.
        setViewByPowerMask();
    }

    private void setViewByPowerMask() {
        // A section hidden here stays hidden even if a later "88" reply says to show it, because
        // setCNExist runs this method again.
        int flags = DevMaintenanceActivity.getPowerMast();
        // Either a clear 0x10 bit or a clear 4 bit hides the switch row; for example flags 0x14
        // keeps it and 0x10 hides it.
        if ((flags & 0x10) <= 0) {
            setViewVisible(false, chongdianSwitch);
        }
        if ((flags & 4) <= 0) {
            setViewVisible(false, chongdianSwitch);
        }
        int modelCode = DeviceConfig.getModelCode();
        // Models 306 to 311, 327 to 331 and the L0 series lose all four control sections whatever
        // the flags say.
        if ((modelCode >= 306 && modelCode <= 311)
                || (modelCode >= 327 && modelCode <= 331)
                || DeviceConfig.isInL0SeriesCodes(modelCode)) {
            setViewVisible(false, powerControl, controlMode, forceControl, chongdianSwitch);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_networksite_control:
                showReLogin();
                break;
            case R.id.controlmode:
                startActivity(new Intent(this, PowerStorageActivity.class));
                break;
            case R.id.ll_force_control:
                startActivity(new Intent(this, ForceControlActivity.class));
                break;
            case R.id.switchview:
                // Guards the equals calls below against an empty mode.
                if ((TextUtils.isEmpty(switchmode))) {
                    return;
                }

                // Writes the opposite of the last read state to offset 47087, with 1 as the count,
                // and shows the progress dialog until the write result arrives.
                if (switchmode.equals("0")) {
                    //write 1
                    showDialog();
                    sendWriteCommand(this, 1, 47087, 1, "");
                } else if (switchmode.equals("1")) {
                    //write 0
                    showDialog();
                    sendWriteCommand(this, 0, 47087, 1, "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 手机终端显示Toast的方法
     */
    public void makeToast(String msg) {
        // When the re-login dialog is up, the toast goes through it, since a plain toast could be
        // hidden behind the dialog.
        if (dia != null && dia.isShowing()) {
            dia.showToast(msg);
        } else {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            View view = toast.getView();
            TextView message = (TextView) view.findViewById(android.R.id.message);
            message.setTextColor(getResources().getColor(R.color.color_white));
            message.setGravity(Gravity.CENTER);
            view.setBackgroundResource(R.drawable.toast_back);
            toast.setView(view);
            toast.show();
        }
    }

    public void showReLogin() {
        // FLAG_SECURE is set while the login dialog is shown and cleared again in closeLogin and
        // onSuccess.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        dia = new ReLoginDialog(context, new ReLoginDialog.OnLoginLister() {
            @Override
            public void startLogin() {
                progressDialog = DialogUtil.showLoadingDialog(context);
            }

            @Override
            public void closeLogin() {
                if (dia != null) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    dia.dismiss();
                }
            }

            @Override
            public void onFailure() {
                closeDialog();
            }

            //登陆成功回调
            @Override
            public void onSuccess() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                closeDialog();
                // If either feature bit is set, the newer page opens with both flags as extras; if
                // neither is set, the older page opens without extras.
                if (isPower||isNoPower){
                    Intent intent = new Intent(PowerControlActivity.this, WebSiteControlNewActivity.class);
                    intent.putExtra("isPower",isPower);
                    intent.putExtra("isNoPower",isNoPower);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(PowerControlActivity.this, WebSiteControlActivity.class);
                    startActivity(intent);
                }

            }

        });
        dia.showIt();
    }

    /**
     * Init title
     */
    public void initTitle(final Activity activity) {
        final TextView leftView = (TextView) activity.findViewById(R.id.tv_head_left);
        TextView midView = (TextView) activity.findViewById(R.id.tv_head_mid);
        TextView rightView = (TextView) activity.findViewById(R.id.tv_head_right);
        rightView.setVisibility(View.INVISIBLE);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        midView.setText(getString(R.string.powercontrol));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "Leave the energy management page-onDestroy");
    }

    private void setCNExist(boolean isShow) {
        // Shows or hides the four sections from the register result, then reapplies the mask and
        // model rules so they take priority.
        setViewVisible(isShow, powerControl, controlMode, chongdianSwitch, forceControl);

        setViewByPowerMask();
    }

    private void setViewVisible(boolean isShow, View... views) {
        for (View v : views)
            v.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void showDialog() {
        // Both dialog helpers check the showing state, so repeated calls from several handlers are
        // harmless.
        if (progressDialog != null&&!progressDialog.isShowing())
            progressDialog.show();
    }

    private void closeDialog() {
        if (progressDialog != null&&progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void showToast(String  content){
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }
    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, " action :" + action);
            // The action names the reply type; "write_expert_result" comes from TAG 1044 writes
            // and the numeric actions from reads and TAG 1089 writes.
            switch (action) {
                case "write_expert_result":
                    // After any write result the switch register is read again, so the image
                    // always reflects the device rather than the click.
                    closeDialog();
                    boolean result = intent.getBooleanExtra("write_expert_result_key", false);
                    if (result)
                        showToast(context.getString(R.string.setting_success));
                    else
                        showToast(context.getString(R.string.setting_failed));
                    readMaxCharge();
                    break;
                case "88":
                    ReadSingleRegisterResponse rsRsp = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (rsRsp != null && rsRsp.isResolveOk() && rsRsp.getValue() != null) {
                        byte[] value = rsRsp.getValue();
                        // Any non-zero value from the "88" reply shows the sections, and zero
                        // hides them.
                        boolean isShow = ByteUtils.bytesToInt(value) != 0;
                        Logger2.info(TAG , "cnExist :"+ isShow);
                        setCNExist(isShow);
                    }
                    break;
                case "1":
                    closeDialog();
                    final Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        byte[] receiveMsg = response.getReceiveMsg();
                        // The register value sits in bytes 9 and 10 of the raw message, so shorter
                        // replies are ignored and the switch keeps its old state.
                        if (receiveMsg.length < 10) return;
                        byte[] responseValue = Arrays.copyOfRange(receiveMsg, 9, 11);
                        // The two bytes are put into the low half of a four-byte int; for example
                        // bytes 0x00 and 0x01 give 1, so switchmode becomes "1".
                        int power = ByteUtils.fourBytesToInt(new byte[]{
                                0, 0, responseValue[0], responseValue[1]
                        });
                        switchmode =Integer.toString(power);
                        Logger2.debug(TAG," receiveMsgREAD_REGISTER :"+ power);
                        Log.i(TAG," receiveMsgREAD_REGISTER :"+ Arrays.toString(receiveMsg));
                        Log.i(TAG," receiveMsgREAD_REGISTER :"+ switchmode);
                        Logger2.debug(TAG," receiveMsgREAD_REGISTER :"+ Arrays.toString(receiveMsg));
                        Logger2.debug(TAG," receiveMsgREAD_REGISTER :"+ switchmode);
                        if (switchmode.equals("0")) {
                            switchView.setBackgroundResource(R.drawable.switch_off_fushionhome);
                            llChongdianFangdiansoc.setVisibility(View.GONE);
                        } else if (switchmode.equals("1")) {
                            switchView.setBackgroundResource(R.drawable.switch_on_fushionhome);

                            // With the switch on, the register at 30303 is read next, and its
                            // "206" reply decides whether the percentage row appears.
                            readcosMAKE();
                        } else {
                            switchView.setBackgroundResource(R.drawable.switch_off_fushionhome);
                            llChongdianFangdiansoc.setVisibility(View.GONE);


                        }
                        Logger2.info(TAG,"Grid charging value:"+switchmode);
                    } else {
                        // A failed or missing response is treated as off, so the next click writes
                        // 1.
                        switchmode="0";
                        switchView.setBackgroundResource(R.drawable.switch_off_fushionhome);
                        llChongdianFangdiansoc.setVisibility(View.GONE);
                    }
                    break;
                case "206":
                    Logger2.info(TAG,"itemnum++");
                    closeDialog();
                    Response reponse = (Response) intent.getSerializableExtra("RESPONSE");
                    if (reponse != null && reponse.isResolveOk()) {
                        byte[] resultreponse = reponse.getReceiveMsg();
                        // Bytes 9 and 10 become an int whose bit 3 is tested after the shift; for
                        // example 12 (binary 1100) shifts to 1 and sets the flag.
                        int itemnum = ByteUtils.bytesToInt(Arrays.copyOfRange(resultreponse, 9, 11));
                        Logger2.debug("itemnum++",itemnum+"itemnum++");

                        itemnum =itemnum>>3;
                        Logger2.debug("itemnum++",itemnum+"itemnum++");
                        boolean ispower8 = (itemnum & 1)!=0;
                        if (ispower8) {
                            // The percentage row appears only while the switch row is visible, and
                            // only then is the percentage read from offset 47088.
                            if (chongdianSwitch.getVisibility()==View.VISIBLE){
                                llChongdianFangdiansoc.setVisibility(View.VISIBLE);
                                readpercent();
                            }

                        } else {
                            llChongdianFangdiansoc.setVisibility(View.GONE);
                        }
                    }else {
                        Logger2.info(TAG,"itemnum++");
                    }

                    break;
                case "204":

                    Response rspmin = (Response) intent.getSerializableExtra("RESPONSE");
                    if (rspmin != null && rspmin.isResolveOk()) {
                        byte[] valueMin = rspmin.getReceiveMsg();
                        // The raw register is in tenths; a raw 450 shows as 45.0, which matches
                        // the times-ten scaling used when writing.
                        float p = ByteUtils.bytesToInt(Arrays.copyOfRange(valueMin, 9, valueMin.length)) / 10F;
                        socpimage.setText(p+"");
                    }
                    closeDialog();
                    break;
                case "205":

                    Response rspmax = (Response) intent.getSerializableExtra("RESPONSE");
                    if (rspmax != null && rspmax.isResolveOk()) {
                        // A successful write at offset 47088 is followed by a fresh read, whose
                        // "204" reply updates the text and closes the dialog.
                        readpercent();
                    } else {
                        closeDialog();
                        Toast.makeText(PowerControlActivity.this,R.string.setting_failed,Toast.LENGTH_SHORT).show();

                    }
                    break;
                default:
                    break;
            }
        }
    }
    private void readpercent() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", 1);
        intent.putExtra("ADDR_OFFSET", 47088);
        intent.putExtra("value", 204);
        startService(intent);
    }

    private void writeCommand(int value, int expressionMin, int expressionValue, int expressionStatus) {
        Intent expressionItent = new Intent(this, ConnectService.class);
        expressionItent.putExtra("TAG", 1089);
        // value and the 1070 and 1071 extras are sent as strings, while expert_name is an int;
        // settingValue passes 205 as expressionMin, which matches the "205" case of the receiver.
        expressionItent.putExtra("value", "" + value);
        expressionItent.putExtra("expert_name", expressionMin);
        expressionItent.putExtra("1070", "" + expressionValue);
        expressionItent.putExtra("1071", "" + expressionStatus);
        startService(expressionItent);
    }
    private void settingValue(final String text) {
        float LIMITMAX = 70;
        float LIMITMIN = 30;
        String string = context.getResources().getString(R.string.rang1);

        // The range text uses the float forms, giving the rang1 string followed by "[30.0,70.0]",
        // which checkFromView later parses back.
        String min =string+ "[" + LIMITMIN + "," + LIMITMAX  + "]";

        String tetail =context.getResources().getString(R.string.chongdianfangdiansoc);
        Logger2.debug(TAG,"settings values text:"+text);


        DialogUtil.showExpertEditDialog(context,tetail, min, text, 10, new DialogUtil.ConfirmListener() {
            @Override
            public void onConfirmed(Dialog dialog, String value, String ran) {
                Logger2.info(TAG ,"settingValue :"+ value+",ran :"+ran);
                // checkFromView returns 1 for empty or non-numeric input, 2 for out of range or an
                // unreadable range, and 3 for valid input.
                if (checkFromView(value, ran)==1) {
                    Toast.makeText(context, R.string.illegal_value, Toast.LENGTH_SHORT).show();

                } else if (checkFromView(value, ran)==2) {
                    Toast.makeText(context, R.string.value_not_in, Toast.LENGTH_SHORT).show();

                } else {
                    dialog.dismiss();

                    if (value == null || value.equals("")) {

                        value = "0.0";

                    }

                    float v = Float.parseFloat(value);
                    // Converts to tenths and rounds to one decimal before truncating; for example
                    // 45.25 becomes 452.5, then "452.5", and the write sends 452.
                    float va = v*10.0f;
                    float f = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", va));
                    Logger2.info(TAG,"settingValue writeCommand:"+f);

                    showDialog();
                    writeCommand((int) f, 205, 47088, 1);
                }
            }
        });

    }

    /**
     * Parses the bounds out of the range text instead of using constants, so any range string of
     * the form prefix[min,max] works.
     */
    private int checkFromView(String newValue, String text) {
        int result = 0;
        if (TextUtils.isEmpty(newValue)) {
            return 1;
        }
        float value = 0;
        try {
            value = Float.parseFloat(newValue);
        } catch (NumberFormatException e) {
            result = 1;
            return result;

        }
        try {
            // For "...[30.0,70.0]" the slice between "[" and the last character is "30.0,70.0",
            // which splits into min "30.0" and max "70.0".
            String substring = text.substring(text.indexOf("[") + 1, text.length() - 1);
            String[] split = substring.split(",");
            String min = split[0];
            String max = split[1];
            min = min.replace(context.getString(R.string.rang1) + "(", "");
            max = max.replace("]", "");
            if (value < Float.parseFloat(min) || value > Float.parseFloat(max)) {
                result = 2;
            } else {
                // A "(" in the text makes the lower bound exclusive, so a value equal to min is
                // rejected with 2.
                if (text.contains("(")) {
                    if (value == Float.parseFloat(min)) {
                        result = 2;

                    } else {
                        result = 3;
                    }
                } else {
                    result = 3;
                }

            }
        } catch (Exception e) {
            Logger2.error(TAG, "checkFromView: Exception ", e);
            // Any parsing failure of the range, such as a missing comma, counts as out of range
            // rather than as an illegal value.
            result = 2;
        }

        return result;
    }

    private void getFeatureMask(){
        Logger2.info(TAG,"getFeatureMask:"+DeviceConfig.getFlagsC());
        // Tests single bits of the flags; for example flagsC 0x40 sets isPower only, and 0xC0 sets
        // both.
        isPower = (((DeviceConfig.getFlagsC() >> 6) & 0x1)!=0);
        isNoPower = (((DeviceConfig.getFlagsC() >> 7) & 0x1)!=0);
        Logger2.info(TAG,"getFeatureMask:"+isPower+isNoPower);
    }
}

/*
 * Screen for one fast-shutdown box: it reads and toggles the box's enable register, shows the last
 * self-check result, starts the self-check and can delete the box. Each device operation is an
 * Intent to ConnectService, and the answers arrive as local broadcasts handled in writeReceiver,
 * keyed by action strings such as "170", "181", "182" and "write_expert_result". At startup the
 * activity reads register 0xB835, and the reply to that read triggers a second read that fills in
 * the previous check result. Switch writes and delete writes share one result action, so writeMode
 * tells resultForDelPlcRegister which write finished. Leaving the screen returns result code 1000
 * with the hasplc extra.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

public class SmartPlcBoxActivity extends MateBaseActivity implements View.OnClickListener ,CheckFailureListener{

    private TextView tvPreviousCheckResult, headLeft,headRight, headMid;
    private AlertDialog plcSuccessDialog;
    /**
     * Register that writeBox writes; readBox reads the same address, written there as a literal.
     */
    private static final int BOX_ACCESABLE_ADDRESS = 0xB835;
    private ImageView fcrSwitch,quickStart;
    /**
     * Created lazily on the self-check paths. Before a new one is made on the quick-access click,
     * and again in onDestroy, the old one is released, its timers are cancelled and the field is
     * set to null.
     */
    private FastShutdownCheckHelper boxAccesablePresent;
    /**
     * Latest value passed to the self-check callback in the "181" case; it is shown only when
     * refreshLastResult is called.
     */
    private int resultValue;
    /**
     * Value parsed from the "182" reply and displayed as the previous check result.
     */
    public int optOnlineNumber;
    /**
     * Switch state, 0 or 1. onClick flips it before the write, and resultForDelPlcRegister flips
     * it back if the write fails.
     */
    private int currSwitch = 0;
    /**
     * True only from a user's switch click until that write's result is handled; it decides
     * whether the confirm dialog opens.
     */
    private boolean zeroisshow=false;
    /**
     * These texts are loaded only in the "182" case of writeReceiver.
     */
    private String lastCheckLabel;
    private String  checkResultText0,checkResultText1,checkResultText2,checkResultText3;
    private LinearLayout guanDuanJianCe;
    /**
     * Tracks whether writeReceiver is registered, so it is never registered twice and only
     * unregistered once.
     */
    private boolean mReceiverTag = false;

    /**
     * Displays resultValue using the texts loaded in the "182" case, so it depends on that case
     * having run.
     */
    public void refreshLastResult(){
        setPreviousCheckResult(resultValue);
    }

    /**
     * Maps 0 to 3 to their own text, and 4 shows the same text as 3. Any other value leaves the
     * view unchanged. For example, 2 shows lastCheckLabel followed by checkResultText2.
     */
    private void setPreviousCheckResult(int result){
        if (result == 0){
            tvPreviousCheckResult.setText(lastCheckLabel + checkResultText0);
        }else if (result == 1){
            tvPreviousCheckResult.setText(lastCheckLabel + checkResultText1);
        }else if (result == 2){
            tvPreviousCheckResult.setText(lastCheckLabel + checkResultText2);
        } else if (result == 3){
            tvPreviousCheckResult.setText(lastCheckLabel + checkResultText3);
        }else if(result ==4){
            tvPreviousCheckResult.setText(lastCheckLabel + checkResultText3);
        }
    }

    public void onSucess() {

    }

    @Override
    public void onFailure(){

    }

    /**
     * Handles every reply for this screen. It is registered through LocalBroadcastManager, so only
     * broadcasts from this process reach it. The actions "171" and "166" are in the filter but
     * have no case here, so they are ignored.
     */
    private BroadcastReceiver writeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger2.info(TAG, " action :" + action);
            byte[] writerresult;
            switch (action) {
                case "write_expert_result":
                    // This one result is used for both delete writes and switch writes; writeMode
                    // decides which one it belongs to.
                    boolean writresult =  intent.getBooleanExtra("write_expert_result_key", false);
                    resultForDelPlcRegister(writresult);
                    break;
                case "181":
                    // Reply to starting the self-check. Only on success is the helper's check
                    // started; its callback stores the value in resultValue without refreshing the
                    // view.
                    WriteSingleRegisterResponse response1 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (response1 == null || !response1.isResolveOk()) {
                        Logger2.info(TAG, "Fast shutdown self-test failed to start");
                        Toast.makeText(context,getResources().getString(R.string.setting_failed),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Logger2.info(TAG, "Quick shutdown self-test started successfully");
                    // Keeps a helper already created by the quick-access click instead of
                    // replacing it.
                    if (boxAccesablePresent == null) {
                        boxAccesablePresent = new FastShutdownCheckHelper(SmartPlcBoxActivity.this,SmartPlcBoxActivity.this);
                    }
                    boxAccesablePresent.startCheck(new PreviousCheckResultFresh() {
                        @Override
                        public void freshPreviousCheckResult(int val) {
                            SmartPlcBoxActivity.this.resultValue = val;
                            Logger2.info(TAG, "Box self check Result:"+val);
                        }
                    });
                    break;
                case "170":
                    // keyResults holds the register that readBox read; ByteUtils.bytesToInt
                    // combines its first two bytes into the switch value.
                    writerresult = (byte[]) intent.getSerializableExtra("keyResults");
                    if (writerresult != null) {
                        Logger2.info(TAG, " READ_BOX_ACCESABLE response:" + Arrays.toString(writerresult));
                        int value0 = ByteUtils.bytesToInt(writerresult[0], writerresult[1]);
                        refreshFrcSwitch(value0);
                    }else{
                        // When there is no data, the check panel is hidden and currSwitch is left
                        // unchanged.
                        guanDuanJianCe.setVisibility(View.GONE);
                    }
                    // The status read runs after the switch read on both branches.
                    readBoxstatus();
                    break;
                case "182":
                    Response response31 = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response31 == null || !response31.isResolveOk()) {
                        Logger2.debug(TAG, " RequestType.READ_REGISTER err");
                        return;
                    }
                    // The first 9 bytes are skipped and the rest is parsed as the value, so the
                    // message must have at least 9 bytes. For example, an 11-byte message gives a
                    // 2-byte value.
                    byte[] data3 = response31.getReceiveMsg();
                    byte[] bM3 = new byte[data3.length - 9];
                    System.arraycopy(data3, 9, bM3, 0, bM3.length);
                    int number3 = ByteUtils.bytesToInt(bM3);
                    optOnlineNumber =number3;
                    // The display texts are loaded here, right before the first display.
                    lastCheckLabel  = getResources().getString(R.string.previous_check_resultlast);
                    checkResultText0  = getResources().getString(R.string.sucess0);
                    checkResultText1  = getResources().getString(R.string.sucess1);
                    checkResultText2  = getResources().getString(R.string.sucess2);
                    checkResultText3  = getResources().getString(R.string.sucess3);
                    setPreviousCheckResult(optOnlineNumber);
                    break;
                case "readSeriaErr":
                    // A read error hides the check panel.
                    guanDuanJianCe.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_plc_box);
        initView();
        // The receiver is registered before readBox so that the reply to that read can be
        // received.
        registerReceiver();
        // Starts with the switch off and the panel hidden until the "170" reply sets the real
        // state.
        refreshFrcSwitch(0);
        readBox();
    }

    /**
     * Reads one register at 0x9185 (37253). The value 0xB6 is 182, which matches the "182" action
     * handled in writeReceiver.
     */
    private void readBoxstatus() {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 0xB6);
        intent.putExtra("ADDR_OFFSET", 0x9185);
        intent.putExtra("REGISTER_NUM", 1);
        Logger2.info(TAG, " readBox BOX_ACCESABLE_ADDRESS:37253 KEY_REQ_TYPE:170");
        startService(intent);
    }
    /**
     * 读取启用/关闭开关机
     */
    public void readBox() {
        // Reads one register at 0xB835. Its REQ_TYPE "170" matches the case that updates the
        // switch and then calls readBoxstatus.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1061);
        intent.putExtra("startAddr", 0xB835);
        intent.putExtra("regNum", 1);
        intent.putExtra("REQ_TYPE", "170");
        Logger2.info(TAG, " readBox BOX_ACCESABLE_ADDRESS:" + BOX_ACCESABLE_ADDRESS + " KEY_REQ_TYPE:" + "170");
        startService(intent);
    }

    /**
     * Writes the parameter to 0xB835 through TAG 1044, and the outcome arrives as
     * "write_expert_result". Clearing writeMode makes that result count as a switch write, even if
     * a delete was pending.
     */
    public void writeBox(int currSwitch) {
        writeMode = "";
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1044);
        intent.putExtra("expert_addr", BOX_ACCESABLE_ADDRESS);
        intent.putExtra("expert_num", 1);
        intent.putExtra("expert_value", currSwitch);
        intent.putExtra("expert_name", 171);
        startService(intent);
    }

    /**
     * onClick calls this before each write, and the flag turns those calls into no-ops while the
     * receiver is registered; unregisterReceiver resets the flag.
     */
    private void registerReceiver() {
        if (mReceiverTag) {
            return;
        }
        mReceiverTag = true;

        IntentFilter filter = new IntentFilter("write_expert_result");
        filter.addAction("170");
        filter.addAction("readSeriaErr");
        filter.addAction("171");
        filter.addAction("166");
        filter.addAction("181");
        filter.addAction("182");
        LocalBroadcastManager.getInstance(context).registerReceiver(writeReceiver, filter);
    }

    private void initView() {
        tvPreviousCheckResult = (TextView) findViewById(R.id.tv_previous_check_result);
        headLeft = (TextView) findViewById(R.id.tv_head_left);
        guanDuanJianCe=(LinearLayout)findViewById(R.id.kuaisuguanduan_jiance);
        // The check panel stays hidden until the switch reads as on.
        guanDuanJianCe.setVisibility(View.GONE);
        headLeft.setOnClickListener(this);
        headMid = (TextView) findViewById(R.id.tv_head_mid);
        Intent intent = getIntent();
        String name = "";
        // getStringExtra gives null when there is no "name" extra; TextUtils.isEmpty treats null
        // as empty, so the default title is used.
        try {
            name = intent.getStringExtra("name");
        } catch (Exception e) {
            Logger2.error(TAG, "getStringExtra ", e);
        }
        if (TextUtils.isEmpty(name))
            headMid.setText(R.string.fast_gdh);
        else
            headMid.setText(name);
        headRight = (TextView) findViewById(R.id.submit);
        // The header's right button is used as the delete button.
        headRight.setText(R.string.delete);
        headRight.setVisibility(View.VISIBLE);
        headRight.setOnClickListener(this);
        fcrSwitch = (ImageView) findViewById(R.id.fcr_switch);
        quickStart = (ImageView) findViewById(R.id.start_quick_access);
        fcrSwitch.setOnClickListener(this);
        quickStart.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fcr_switch:
                /**
                 * 开关机
                 */
                registerReceiver();
                // Flips the state before writing; a failed write flips it back.
                currSwitch = currSwitch == 0 ? 1 : 0;
                zeroisshow=true;
                writeBox(currSwitch);
                break;
            case R.id.tv_head_left:
                // Tells the caller with code 1000 whether a box is still configured.
                Intent intent=new Intent();
                intent.putExtra("hasplc",hasplc);
                setResult(1000,intent);
                finish();
                break;
            case R.id.submit:
                /**
                 * 删除
                 */
                registerReceiver();
                delPlcRegister();
                break;
            case R.id.start_quick_access:
                registerReceiver();
                // Any earlier helper is released and its timers are cancelled before a new one is
                // made, so at most one helper is held at a time.
                if (boxAccesablePresent != null) {
                    boxAccesablePresent.release(this);
                    boxAccesablePresent.cancelTimers();
                    boxAccesablePresent = null;
                }
                boxAccesablePresent = new FastShutdownCheckHelper(SmartPlcBoxActivity.this,SmartPlcBoxActivity.this);
                boxAccesablePresent.showPlcConfirmDialog();
                break;
            default:
                break;
        }
    }

    private boolean hasplc=true;

    private String writeMode = "";


    /**
     * Writes 0 to register 0xB810. Setting writeMode first makes the shared result handler treat
     * the reply as a delete.
     */
    private void delPlcRegister() {
        writeMode = "delPlcRegister";
        sendWriteCommand(context, 0, 0xB810, 1, "166");
    }

    /**
     * General single-request write through TAG 1044, where decimalism is the register address,
     * readNum the register count and value the data.
     */
    private void sendWriteCommand(Context context, int value, int decimalism, int readNum, String name) {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1044);
        intent.putExtra("expert_addr", decimalism);
        intent.putExtra("expert_num", readNum);
        intent.putExtra("expert_value", value);
        intent.putExtra("expert_name", name);

        Logger2.info(TAG, "sendWriteCommand intent" + intent);
        context.startService(intent);
    }

    /**
     * Delete: success returns hasplc=false and closes the screen, while failure clears writeMode
     * so later results count as switch writes. Switch write: success applies currSwitch to the
     * view, and failure reverts it.
     */
    private void resultForDelPlcRegister(boolean result) {
        if (writeMode.equals("delPlcRegister")) {
            if (result) {
                Toast.makeText(context, getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                Intent intent =new Intent();
                hasplc = false;
                intent.putExtra("hasplc",hasplc);
                setResult(1000,intent);
                finish();
            } else {
                Toast.makeText(context, getString(R.string.delete_failed), Toast.LENGTH_LONG).show();
                writeMode = "";
            }
        } else {
            if (result) {
                refreshFrcSwitch(currSwitch);
                // Turning the switch on opens the confirm dialog only after a user click
                // (zeroisshow). The view is then reset to off and readBox reads the register
                // again, so the display follows the box's reported value.
                if (currSwitch==1) {
                    if (boxAccesablePresent == null) {
                        boxAccesablePresent = new FastShutdownCheckHelper(SmartPlcBoxActivity.this,SmartPlcBoxActivity.this);
                    }
                    if (zeroisshow==true){
                        boxAccesablePresent.showPlcConfirmDialog();
                    }
                refreshFrcSwitch(0);
                readBox();
                    zeroisshow=false;
                }
            } else {
                // Undoes the flip made in onClick; for example, 1 goes back to 0.
                currSwitch = currSwitch == 0 ? 1 : 0;
                Toast.makeText(SmartPlcBoxActivity.this, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Sets the field and the view together; any value other than 1 is shown as off with the panel
     * hidden.
     */
    public void refreshFrcSwitch(int currSwitch){
        this.currSwitch = currSwitch;
        if (this.currSwitch == 1) {
            fcrSwitch.setBackgroundResource(R.drawable.switch_on_fushionhome);
            guanDuanJianCe.setVisibility(View.VISIBLE);
        } else {
            fcrSwitch.setBackgroundResource(R.drawable.switch_off_fushionhome);
            guanDuanJianCe.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                Intent intent=new Intent();
                intent.putExtra("hasplc",hasplc);
                setResult(1000,intent);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    protected void onDestroy() {
        // Uses the same release sequence as the quick-access click.
        if (boxAccesablePresent != null) {
            boxAccesablePresent.release(this);
            boxAccesablePresent.cancelTimers();
            boxAccesablePresent = null;
        }
        unregisterReceiver();
        super.onDestroy();
    }
    /**
     * Unregisters only while the flag shows a registration, then clears the flag.
     */
    public void unregisterReceiver() {
        if (mReceiverTag) {
            mReceiverTag = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(writeReceiver);
        }
    }

    /**
     * Builds the two-button dialog once and shows the same one on later calls. Its third view
     * starts the self-check with value 1; its second view closes the dialog and writes 0 to the
     * switch register.
     */
    public void showPlcSuccess() {
        if(plcSuccessDialog==null) {
            plcSuccessDialog = OptFileDialog.createTwoButtonDia(context);
            plcSuccessDialog.show();
            plcSuccessDialog.setCancelable(false);
            TextView tvContentOne = (TextView) plcSuccessDialog.findViewById(R.id.tv_contentOne);
            tvContentOne.setText(context.getString(R.string.plc_success2));
            View tvContentThree = plcSuccessDialog.findViewById(R.id.tv_contentThree);
            tvContentThree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSelfCheck(1); //启动自检
                    plcSuccessDialog.dismiss();
                }
            });
            View tvContentTwo = plcSuccessDialog.findViewById(R.id.tv_contentTwo);
            tvContentTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   plcSuccessDialog.dismiss();
                   writeBox(0);
                }
            });
            plcSuccessDialog.show();
        }else{
            plcSuccessDialog.show();
        }
    }

   /**
    * Writes boolnum to 0xB836 through TAG 1122; showPlcSuccess passes 1.
    */
   private void startSelfCheck(int boolnum) {
       Intent intent = new Intent(context, ConnectService.class);
       intent.putExtra("TAG", 1122);
       intent.putExtra("ADDR_OFFSET", 0xB836);//业务地址
       intent.putExtra("REGISTER_VALUE", boolnum);
       Logger2.info(TAG, "Start fast shutdown self test...");
       startService(intent);
   }

}

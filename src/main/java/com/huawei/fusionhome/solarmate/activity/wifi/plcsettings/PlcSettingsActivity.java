/*
 * Screen that shows and edits the PLC switch, baud rate and PLC band of the connected device.
 * onResume shows a progress dialog, asks ConnectService (TAG 1101) for the settings and registers
 * mLocalReceiver. The "1102" broadcast draws the switch, baud and band, then starts a
 * child-equipment read whose "175" reply can hide the external-PLC rows. Edits are sent as
 * ConnectService intents: replies under "1090" and "1110" update the rows, and a successful
 * "write_expert_result" reads everything again. The receiver is registered only between onResume
 * and onPause, so replies arriving while the screen is paused are lost.
 */
package com.huawei.fusionhome.solarmate.activity.wifi.plcsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.view.ExpertItemView;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlcSettingsActivity extends MateBaseActivity implements View.OnClickListener,
        ExpertItemView.SendCommond
{
    private static final String TAG = PlcSettingsActivity.class.getSimpleName();

    private ExpertItemView mBoteSettings;

    private ExpertItemView mDcPlcSetting;

    /**
     * Mirrors the switch as last drawn from a "1102" broadcast; a click writes the opposite value.
     */
    private boolean isOpen = false;

    private ImageView switchDrable;

    private String title = "";

    private int mIsBuiltInPLC = 0; // 0表示外置PLC 1表示内置PLC

    private PopupWindow mPopWindow;

    /**
     * Parallel to mAllTypeValueBote: label i is shown for device value i, so "1" is 9600 and "2"
     * is 19200.
     */
    private String[] mAllTypesBote = new String[]{"9600", "19200"};

    private String[] mAllTypeValueBote = new String[]{"1", "2"};

    /**
     * Parallel to mAllTypeValuePlc, so band value 0 is "1.5M-4.7M" and 1 is "500K-3.7M".
     */
    private String[] mAllTypesPlc = new String[]{"1.5M-4.7M", "500K-3.7M"};

    private String[] mAllTypeValuePlc = new String[]{"0", "1"};

    /**
     * The same band labels as a list, in register-value order. handlerWriteDcPlc and the popup
     * both rely on list index equalling the band value.
     */
    private List<String> mData;

    private TextView tvPlcBand;

    private ImageView ivPlcBand;

    private LinearLayout layoutWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plc_settings);

        mData = new ArrayList<String>();
        mData.add("1.5M-4.7M");
        mData.add("500K-3.7M");

        Intent intent = getIntent();
        try
        {
            // Only the extra "plc" selects the plc_config title; a missing or different name gets
            // plc_settings.
            String name = intent.getStringExtra("name");
            if ("plc".equals(name))
            {

                title = getResources().getString(R.string.plc_config);

            }
            else
            {
                title =  getResources().getString(R.string.plc_settings);
            }
        }
        catch (Exception e)
        {
            Logger2.logException(TAG, "onCreate", e);
        }

        HeadBarHelper.setHeadBar(this, null, true, title, null, false,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {// 标题栏返回按钮
                        finish();
                    }
                }, null);

        switchDrable = (ImageView) findViewById(R.id.fcr_off);
        switchDrable.setOnClickListener(this);

        // The min value carries register 0xB82E (47150), the baud register that PLCSettingsConfig
        // reads. sendCommandInfo switches on this same number to choose the reply tag.
        SignalPoint boteSignal = new SignalPoint();
        boteSignal.setType(1);
        boteSignal.setMinValue(0xB82E);
        boteSignal.setMaxValue(1);

        mBoteSettings = (ExpertItemView) findViewById(R.id.bote_settings);
        mBoteSettings.init(this, 2, getString(R.string.bote_settings),
                getString(R.string.bote_settings), boteSignal);
        mBoteSettings.initPopY(mAllTypeValueBote, mAllTypesBote, "", false);
        mBoteSettings.setSendCommond(this);
        // Hidden until the first "1102" broadcast arrives, which makes it visible whatever the
        // values are.
        mBoteSettings.setVisibility(View.GONE);
        mBoteSettings.findViewById(R.id.spliter).setVisibility(View.INVISIBLE);
        mBoteSettings.findViewById(R.id.list).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

        LinearLayout boteLayout = (LinearLayout) mBoteSettings.findViewById(R.id.layout_main);
        layoutWrapper = (LinearLayout) findViewById(R.id.anchor1);
        // Copies the anchor row's height onto the item's own layout so the embedded row lines up
        // with the screen's rows.
        ViewGroup.LayoutParams layoutParams = boteLayout.getLayoutParams();
        ViewGroup.LayoutParams lp = layoutWrapper.getLayoutParams();
        layoutParams.height = lp.height;
        boteLayout.setLayoutParams(layoutParams);

        SignalPoint dcPlcSignal = new SignalPoint();
        dcPlcSignal.setType(1);
        // 0xB830 is 47152, the PLC band register.
        dcPlcSignal.setMinValue(0xB830);
        dcPlcSignal.setMaxValue(1);
        mDcPlcSetting = (ExpertItemView) findViewById(R.id.dcplc_setting);
        mDcPlcSetting.init(this, 2, getString(R.string.dcplc),
                getString(R.string.dcplc), dcPlcSignal);
        mDcPlcSetting.initPopY(mAllTypeValuePlc, mAllTypesPlc, "", false);
        mDcPlcSetting.setSendCommond(this);
        mDcPlcSetting.findViewById(R.id.list).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mDcPlcSetting.findViewById(R.id.spliter).setVisibility(View.INVISIBLE);

        LinearLayout dcPlcLayout = (LinearLayout) mDcPlcSetting.findViewById(R.id.layout_main);
        LinearLayout layoutWrapper2 = (LinearLayout) findViewById(R.id.anchor2);
        ViewGroup.LayoutParams params1 = dcPlcLayout.getLayoutParams();
        params1.height = layoutWrapper2.getLayoutParams().height;
        dcPlcLayout.setLayoutParams(params1);

        // Tapping the band text first checks whether a search is running before the band list
        // opens.
        tvPlcBand = (TextView) findViewById(R.id.tv_plc_band);
        ivPlcBand = (ImageView) findViewById(R.id.iv_plc_band);
        tvPlcBand.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        showProgressDialog();
        readData();
        initReceiver();
    }

    private void readData()
    {
        // TAG 1101 asks the service for the settings that come back as the "1102" broadcast.
        Intent registerNumDialogIntent = new Intent(this, ConnectService.class);
        registerNumDialogIntent.putExtra("TAG", 1101);
        Logger2.info(TAG, "发送读取波特率相关信息");
        this.startService(registerNumDialogIntent);
    }

    private void readChildEquipmentState()
    {
        Logger2.info(TAG, "读取是否为内置PLC");
        // The value 0xAF is 175, the action the receiver maps to tag 4 to handle the
        // child-equipment reply.
        Intent eleIntent = new Intent(this, ConnectService.class);
        eleIntent.putExtra("TAG", 2);
        eleIntent.putExtra("REGISTER_NUM", 2);
        eleIntent.putExtra("ADDR_OFFSET", 0x7601);
        eleIntent.putExtra("value", 0xAF);
        this.startService(eleIntent);
    }

    private void initReceiver()
    {
        // Actions 1101 and 1108 are registered but fall into the default branch of the receiver,
        // so they do nothing.
        IntentFilter dcPlcFilter = new IntentFilter();
        dcPlcFilter.addAction(String.valueOf(1090));
        dcPlcFilter.addAction(String.valueOf(1110));
        dcPlcFilter.addAction(String.valueOf(1101));
        dcPlcFilter.addAction(String.valueOf(1102));
        dcPlcFilter.addAction(String.valueOf(1108));
        dcPlcFilter.addAction(String.valueOf("write_expert_result"));
        // String.valueOf(0xAF) yields "175", matching the receiver's case "175".
        dcPlcFilter.addAction(String.valueOf(0xAF));
        LocalBroadcastManager.getInstance(context).registerReceiver(mLocalReceiver, dcPlcFilter);
    }

    private void unregisterReceiver()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mLocalReceiver);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        closeProgressDialog();
        // This pairs with the registration in onResume; each resume registers again, so
        // unregistering here keeps a single registration.
        unregisterReceiver();
    }

    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action string is first mapped to a small tag, then the tag is dispatched. An
            // unknown action leaves tag at -1 and nothing happens.
            String action = intent.getAction();
            int tag = -1;
            // Everything is inside one try, so a bad extra or a failed cast is only logged and no
            // view is left half-updated by a crash.
            try
            {
                switch (action)
                {
                    case "1090":
                        tag = 0;
                        break;
                    case "1110":
                        tag = 1;
                        break;
                    case "1102":
                        tag = 2;
                        break;
                    case "write_expert_result":
                        tag = 3;
                        break;
                    case "175":
                        tag = 4;
                        break;
                    default:
                        break;
                }
                switch (tag)
                {
                    case 0:
                        handlerWriteBote(intent);
                        break;
                    case 1:
                        handlerWriteDcPlc(intent);
                        break;
                    case 2:
                        // Each settings broadcast also triggers the built-in PLC check.
                        readChildEquipmentState();
                        // -10 marks a missing extra, unlike the -1 that PLCSettingsConfig sends
                        // for a failed read. Extra 11020 is register 47120, the one the switch
                        // writes; 11021 is register 47150; 11022 is register 47152.
                        int bote = intent.getIntExtra("11020", -10);
                        int plcBand = intent.getIntExtra("11021", -10);
                        int boteType = intent.getIntExtra("11022", -10);

                        // Only 1 draws the switch on. Any other value, including -1 or -10, draws
                        // it off, and the baud row is shown in both cases.
                        if (bote != 1)
                        {
                            mBoteSettings.setVisibility(View.VISIBLE);
                            switchDrable.setBackgroundResource(R.drawable.switch_off_fushionhome);
                            isOpen = false;
                        }
                        else
                        {
                            mBoteSettings.setVisibility(View.VISIBLE);
                            switchDrable.setBackgroundResource(R.drawable.switch_on_fushionhome);
                            isOpen = true;

                        }
                        TextView pop = (TextView) mBoteSettings.findViewById(R.id.list);
                        Logger2.info(TAG, "boteType" + plcBand);
                        // 1 shows "9600" and 2 shows "19200", matching mAllTypesBote. Any other
                        // delivered value shows "NA", and a missing extra leaves the text as it
                        // was.
                        if (plcBand != -10)
                        {
                            if (plcBand == 1)
                            {
                                pop.setText("9600");
                            }
                            else if (plcBand == 2)
                            {
                                pop.setText("19200");
                            }
                            else
                            {
                                pop.setText("NA");
                            }
                        }

                        TextView boteTextView = (TextView) mDcPlcSetting.findViewById(R.id.list);
                        // 0 and 1 pick the two band labels for both the item row and tvPlcBand;
                        // anything else blanks both.
                        if (boteType == 0)
                        {
                            boteTextView.setText("1.5M-4.7M");
                            tvPlcBand.setText("1.5M-4.7M");
                        }
                        else if (boteType == 1)
                        {
                            boteTextView.setText("500K-3.7M");
                            tvPlcBand.setText("500K-3.7M");
                        }
                        else
                        {
                            boteTextView.setText("");
                            tvPlcBand.setText("");
                        }
                        break;
                    case 3:
                        // On success the settings are read again, so the views show what the
                        // device now holds rather than what was requested.
                        if (intent.getBooleanExtra("write_expert_result_key", false))
                        {
                            //设置成功
                            readData();
                            showToast(context.getString(R.string.setting_success));
                        }
                        else
                        {
                            showToast(context.getString(R.string.setting_failed));
                        }
                        break;
                    case 4:
                        closeProgressDialog();
                        Response response = (Response) intent.getSerializableExtra("RESPONSE");
                        if (response != null && response.isResolveOk())
                        {
                            // The reply payload follows the 9-byte header, as in
                            // PLCSettingsConfig.
                            byte[] receives = Arrays.copyOfRange(response.getReceiveMsg(), 9, response.getReceiveMsg().length);
                            Logger2.info(TAG, "READ_CHILD_EQUIPMENT_STATE " + ByteUtils.bytesToString(receives));
                            int result = ByteUtils.bytesToInt(receives);
                            Logger2.info(TAG, "READ_CHILD_EQUIPMENT_STATE childState = " + result);

                            // Bit 5 of the child state flags a built-in PLC; for example result
                            // 0x20 (32) gives 32>>5 = 1, while 0x1F gives 0.
                            mIsBuiltInPLC = (result >>5) & 0x01;
                            Logger2.info(TAG, "READ_CHILD_EQUIPMENT_STATE mIsBuiltInPLC = " + mIsBuiltInPLC);
                            // With a built-in PLC the baud wrapper and the ll_guanduanhe section
                            // are hidden and the title becomes plcconfig.
                            if (mIsBuiltInPLC == 1) {
                                layoutWrapper.setVisibility(View.GONE);
                                findViewById(R.id.ll_guanduanhe).setVisibility(View.GONE);
                                HeadBarHelper.setHeadBar(PlcSettingsActivity.this, null, true, getResources().getString(R.string.plcconfig), null, false,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {// 标题栏返回按钮
                                                finish();
                                            }
                                        }, null);
                            }
                        }
                        else
                        {
                            Logger2.info(TAG, "READ_CHILD_EQUIPMENT_STATE is err!");
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e)
            {
                Logger2.logException(TAG, " msg = " + e.getMessage(), e);
            }

        }
    };

    private void showToast(String reason)
    {
        // 显示信息
        Toast toast = Toast.makeText(context, reason, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void handlerWriteBote(Intent intent)
    {
        // The dialog is closed first so it goes away whatever the outcome.
        closeProgressDialog();
        Response response = null;
        try
        {
            response = (Response) intent.getSerializableExtra("RESPONSE");
        }
        catch (Exception e)
        {
            Logger2.logException(TAG, "getSerializableExtra of key_response failed ", e);
        }
        if (response == null || !response.isResolveOk())
        {
            Toast.makeText(this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The requested rate is taken from the sent message after its first 10 bytes, not from
            // the reply. For example a sent value 2 matches "2" at index 1, so the row shows
            // "19200"; any value not in the table shows the failure toast.
            byte[] value = Arrays.copyOfRange(response.getSendMsg(), 10, response.getSendMsg().length);
            int bote = ByteUtils.getShortValue(value);
            Logger2.info(TAG, "用户想设置波特率:" + bote);
            int pos = -1;
            for (int i = 0; i < mAllTypeValueBote.length; i++)
            {
                if ((bote + "").equals(mAllTypeValueBote[i]))
                {
                    pos = i;
                    break;
                }
            }
            if (pos != -1)
            {
                Toast.makeText(this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                mBoteSettings.setValue(mAllTypesBote[pos]);
            }
            else
            {
                Toast.makeText(this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
                Logger2.info(TAG, "获取波特率信息失败!");
            }
        }
    }

    private void handlerWriteDcPlc(Intent intent)
    {
        closeProgressDialog();
        Response resposne = null;
        int dc = 0;
        // A missing extra or failed cast is caught here, leaving dc at 0; when the response is
        // missing, the null check below turns that into a failure toast.
        try
        {
            resposne = (Response) intent.getSerializableExtra("RESPONSE");
            byte[] value = Arrays.copyOfRange(resposne.getSendMsg(), 10, resposne.getSendMsg().length);
             dc = ByteUtils.getShortValue(value);
        }
        catch (Exception e)
        {
            Logger2.logException(TAG, "handlerWriteDcPlc exception", e);
        }

        if (resposne == null || !resposne.isResolveOk())
        {
            Toast.makeText(this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
        }
        else
        {

            int pos = -1;
            // The loop only accepts dc equal to a list index: 0 shows "1.5M-4.7M", 1 shows
            // "500K-3.7M", and any other value shows failure.
            for (int i = 0; i < mData.size(); i++)
            {
                if (dc ==i)
                {
                    pos = i;
                    break;
                }
            }
            if (pos != -1)
            {
                Toast.makeText(this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                tvPlcBand.setText(mData.get(pos));
            }
            else
            {
                Toast.makeText(this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void commandInfo(int id, int signalAdr, int value, ExpertItemView view)
    {
        // ExpertItemView calls back here when the user picks a value in one of the two expert
        // rows.
        sendCommandInfo(id, signalAdr, value);
    }

    private void sendCommandInfo(int id, int signalAdr, int value)
    {
        int tag = -1;
        // Maps the register to the action its reply is expected under. 0xB82E gives 0x0442 (1090),
        // handled by handlerWriteBote; 0xB830 gives 0x0456 (1110), handled by handlerWriteDcPlc.
        // Any other address leaves the tag at -1, which the receiver does not map.
        switch (signalAdr)
        {
            case 0xB82E:
                tag = 0x0442;

                break;
            case 0xB830:
                tag = 0x0456;
                break;
            default:
                break;
        }
        // The arguments are positional: id lands in writeCommand's value parameter and value lands
        // in expertNumber.
        writeCommand(id, tag, signalAdr, value);
    }

    /**
     * TAG 1089 write. Every parameter except the tag travels as a string. The progress dialog
     * opened here is closed by handlerWriteBote or handlerWriteDcPlc when the reply arrives.
     */
    private void writeCommand(int value, int tag, int expertNameOffset, int expertNumber)
    {
        showProgressDialog();
        Intent dialogIntent = new Intent(this, ConnectService.class);
        dialogIntent.putExtra("TAG", 1089);
        dialogIntent.putExtra("value", value + "");
        dialogIntent.putExtra("expert_name", tag);
        dialogIntent.putExtra("1070", expertNameOffset + "");
        dialogIntent.putExtra("1071", expertNumber + "");
        this.startService(dialogIntent);
    }

    /**
     * TAG 1044 write, with integer extras and no progress dialog; its outcome is handled by the
     * "write_expert_result" case.
     */
    private void sendWriteCommand(Context context, int value, int addrOff, int num, String expertName)
    {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1044);
        intent.putExtra("expert_addr", addrOff);
        intent.putExtra("expert_num", num);
        intent.putExtra("expert_value", value);
        intent.putExtra("expert_name", expertName);
        context.startService(intent);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.fcr_off:
                // Writes the opposite of isOpen to 0xB810 (47120), the register that comes back as
                // extra 11020. isOpen itself changes only when a later "1102" broadcast is
                // handled.
                if (isOpen)
                {
                    sendWriteCommand(context, 0, 0xB810, 1, "");
                }
                else
                {
                    sendWriteCommand(context, 1, 0xB810, 1, "");
                }
                break;
            case R.id.tv_plc_band:
                clickLayoutReadOptProgress();
                break;
            default:
                break;
        }
    }

    private void showPopWindow()
    {
        // The list is shown in a popup 200 dp wide, with the outside dismissing it.
        View view = LayoutInflater.from(context).inflate(R.layout.pop_dialog_list_view, null, false);
        mPopWindow = new PopupWindow(view, SolarUtils.dpToPixels(context, 200.0F), LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setFocusable(false);
        ColorDrawable dw = new ColorDrawable();
        mPopWindow.setBackgroundDrawable(dw);
        ListView listView = (ListView) view.findViewById(R.id.expert_list);
        // Items come from mData, so the clicked position equals the band value to write.
        listView.setAdapter(new ArrayAdapter(context, R.layout.item_spinner_list, R.id.item_content, mData));
        // The arrow points up while the popup is open, and the dismiss listener turns it back
        // down.
        ivPlcBand.setBackgroundResource(R.drawable.ic_arrow_top);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position is sent as the value with reply tag 1110 and register 0xB830, so
                // handlerWriteDcPlc handles the answer.
                writeCommand(position, 1110, 0xB830, 1);

                mPopWindow.dismiss();
            }
        });

        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivPlcBand.setBackgroundResource(R.drawable.ic_arrow_down);
            }
        });

        mPopWindow.setFocusable(true);
        // The popup is shifted 5 pixels left of the anchor.
        mPopWindow.showAsDropDown(tvPlcBand, -5, 0, Gravity.RIGHT);
    }

    /**
     * A progress dialog covers the async RegisterReader.isSearchable check. While a search runs,
     * only a toast is shown; otherwise the band popup opens.
     */
    public void clickLayoutReadOptProgress() {
        final String methodName = "readOptProgress";
        Logger2.info(TAG, methodName);
        showProgressDialog();
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearch) {
                Logger2.info(TAG, "isSearch:" + isSearch);
                closeProgressDialog();
                if (isSearch) {
                    Toast.makeText(context, context.getString(R.string.fh_opt_search_cannot_tip), Toast.LENGTH_SHORT).show();
                } else {
                    showPopWindow();
                }
            }
        });
    }
}

/*
 * Lets the user configure or remove one energy storage device: the plus icon builds a single
 * AddDeviceView card with an extra settings panel, and the card's commit and delete controls queue
 * register writes that are sent to ConnectService as intents. Register reads are requested with a
 * separate intent when the fragment becomes visible or the card is built. All replies come back
 * through handleReceiver, keyed by the intent action, which fills the card's fields and updates
 * cnExist. cnExist, the shared requestParams list and the visibility of coverView carry state
 * between handlers, and the type reply must arrive first because address and mode replies are
 * dropped while cnExist is false. The owning activity is cast to AddDeviceActivityNew to publish
 * whether storage exists and its work mode.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.AddDeviceView;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnClickListener only for the four value fields of the extra panel; every other
 * control gets an anonymous listener.
 */
public class AddCNFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "AddCNFragment";

    /**
     * Parent of the card; whenever the card is added here the plus icon is hidden, and whenever it
     * is removed the icon is shown again.
     */
    private LinearLayout container;
    private ScrollView scrollView;
    private ImageView addView;
    /**
     * Text bounds of the forced power range, set by the two power replies; batOutPower carries a
     * leading minus sign, and both stay null until their replies arrive.
     */
    private String batInPower;
    private String batOutPower;
    /**
     * The single storage card, or null when none has been built; most reply branches skip their UI
     * work while it is null.
     */
    private AddDeviceView addDeviceView;
    private View fragmentView;
    /**
     * Shown by reads and by switch writes, and dismissed only in the "bat_ele_time" and "102"
     * reply branches.
     */
    private Dialog loadingDialog;
    // Serial request
    private List<RegisterRequest> requestParams = new ArrayList<RegisterRequest>();

    private EditText etForcePower;
    private EditText etForceTime;
    // Whether have an energy storage device
    private boolean cnExist = false;

    // Forced charge/discharge switch state: 0 off, 1 on
    private int powerStatus = 0;

    // Device Register Address
    private RegisterAddress registerAddress = RegisterAddress.getInstance();

    /**
     * Its visibility doubles as the forced charge/discharge switch state throughout the class:
     * GONE means on, VISIBLE means off.
     */
    private View coverView;
    private ImageView powerSb;
    private TextView powerRange;
    /**
     * value1 to value4 are written to 47075, 47077, 47081 and 47082 on commit; value3 and value4
     * are shown in percent and sent in tenths of a percent.
     */
    private TextView value1;
    private TextView value2;
    private TextView value3;
    private TextView value4;
    /**
     * Upper bounds from the "chuneng_chongdiangonglv", "chuneng_fangdiangonglv" and "pmax_pmax"
     * replies, kept as text and parsed only when value1 or value2 is tapped.
     */
    private String edingChongDian;
    private String edingFangDian;
    private String mPmax;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_add_cn, container, false);
        loadingDialog = DialogUtil.createLoadingDialog(getContext(), false);
        addView = (ImageView) fragmentView.findViewById(R.id.iv_add);
        scrollView = (ScrollView) fragmentView.findViewById(R.id.scrollView);
        // Any touch on the scroll area first hides the soft keyboard for whichever view holds
        // focus.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View v1 = getActivity().getCurrentFocus();
                if (v1 != null) {
                    imm.hideSoftInputFromWindow(v1.getWindowToken(), 0);
                }
                // The event is then handed to the activity, and its result decides whether the
                // scroll view treats the touch as consumed.
                return getActivity().onTouchEvent(event);
            }
        });
        // Needs fragmentView and addView, which were assigned above.
        initAddView();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "进入添加储能界面");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "离开添加储能界面");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible, a fresh read is started so the card reflects the
        // device's current state.
        if (isVisibleToUser) {
            readRegister();
        }
    }

    private void initAddView() {
        container = (LinearLayout) fragmentView.findViewById(R.id.ll_container);
        // Tapping the plus icon builds the card; the icon is hidden there, so only one card exists
        // at a time.
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAddDevice();
            }
        });
    }

    /**
     * Returns null when no card is shown.
     */
    public AddDeviceView getAddDeviceView() {
        return addDeviceView;
    }


    /**
     * Sends the shared requestParams list; the request type is also the action name under which
     * handleReceiver handles the matching reply (77 and 101 here).
     */
    private void writeSerialRegister(int reqType) {
        Intent serialServiceIntent = new Intent(getActivity(), ConnectService.class);

        // The same list object is cleared and refilled by the next commit or delete.
        serialServiceIntent.putExtra("mapValues", (Serializable) requestParams);
        // 1026 is the tag every write in this fragment uses, while readRegister uses 1042.
        serialServiceIntent.putExtra("TAG", 1026);
        serialServiceIntent.putExtra("REQ_TYPE", reqType);
        Logger2.info(TAG, "发送添加储能相关信息");
        getActivity().startService(serialServiceIntent);
    }

    /**
     * Variant for callers that build their own list, so the switch write leaves requestParams
     * untouched.
     */
    private void writeSerialRegister(int reqType, List<RegisterRequest> requestParams) {
        Intent serialServiceIntent = new Intent(getActivity(), ConnectService.class);

        serialServiceIntent.putExtra("mapValues", (Serializable) requestParams);
        serialServiceIntent.putExtra("TAG", 1026);
        serialServiceIntent.putExtra("REQ_TYPE", reqType);
        Logger2.info(TAG, "发送添加储能相关信息");
        getActivity().startService(serialServiceIntent);
    }


    /**
     * Checks both for a null dialog and for a dialog already showing, so repeated calls do not
     * stack it.
     */
    private void showLoading() {
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    private void closeLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Starts the read with no payload; the loading dialog stays up until the "bat_ele_time" or
     * "102" branch closes it.
     */
    private void readRegister() {
        showLoading();
        Intent serialServiceIntent = new Intent(getActivity(), ConnectService.class);

        // Send read register
        serialServiceIntent.putExtra("TAG", 1042);
        Logger2.info(TAG, "发送读取储能相关信息");
        getActivity().startService(serialServiceIntent);
    }

    /**
     * Public reset: takes the card down and shows the plus icon, but only when all three views
     * exist.
     */
    public void init() {
        if (addDeviceView != null && addView != null && container != null) {
            container.removeView(addDeviceView);
            addView.setVisibility(View.VISIBLE);
            addDeviceView = null;
        }
        // These two steps run even when the guard above fails, so the activity always learns that
        // no storage is configured.
        cnExist = false;
        ((AddDeviceActivityNew) getActivity()).setCNExist(cnExist);
    }

    private void initCNReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("77");
        filter.addAction("88");
        filter.addAction("90");
        filter.addAction("91");
        filter.addAction("101");
        filter.addAction("102");// 强制充放电配置回复
        filter.addAction("bat_ele_out_power");// 电池放电功率
        filter.addAction("bat_ele_in_power");// 电池充电功率
        filter.addAction("bat_sb");
        filter.addAction("bat_power");// 强制的充放电的功率
        filter.addAction("bat_ele_time");// 强制的充放电的时间
        filter.addAction("charge_stop_power");// 充电截止值
        filter.addAction("discharge_stop_power");// 放电截止值
    }

    /**
     * Processing CN receivers
     */
    public void handleReceiver(Context context, Intent intent) {
        // Replies can arrive after the fragment is detached; without an activity there is nothing
        // to update or cast.
        if (getActivity() == null)
            return;
        switch (intent.getAction()) {
            case "77":
                // Reply to the commit (request type 77). A null mapValues is treated as failure;
                // any map is success.
                if (addDeviceView == null) {
                    Logger2.debug(TAG, "view is null");
                    return;
                }
                HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra("mapValues");
                if (map != null) {
                    Logger2.info(TAG, "储能配置成功");
                    // On success the work mode published to the activity is the card's second
                    // spinner index at reply time.
                    cnExist = true;
                    ((AddDeviceActivityNew) getActivity()).setCNExist(cnExist);
                    ((AddDeviceActivityNew) getActivity()).setCNWorkType(addDeviceView.getSpinnerSelIndex2());
                    Toast.makeText(getActivity(), R.string.cn_success_tip, Toast.LENGTH_SHORT).show();
                    SolarUtils.hideSoftKeyboard(getActivity());
                } else {
                    Logger2.info(TAG, "储能配置失败");
                    Toast.makeText(getActivity(), R.string.cn_fail_tip, Toast.LENGTH_SHORT).show();
                }
                // Restores the commit button text that the commit handler changed before sending.
                addDeviceView.getBtCommit().setText(R.string.sbumit);
                break;
            // Handling power storage device information
            case "88":
                // Reply carrying the storage type register, which the commit writes as spinner
                // index plus one and the delete sets to 0.
                ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                if (response == null || !response.isResolveOk() || response.getValue() == null) {
                    Toast.makeText(getActivity(), R.string.read_cn_type_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                short value = ByteUtils.bytesToShort(response.getValue());
                // A zero type clears cnExist and returns before any card is built, which also
                // makes the "90" and "91" branches ignore their replies.
                if (value == 0) {
                    cnExist = false;
                    return;
                }
                cnExist = true;
                Log.i(TAG, "cnExist :" + cnExist);
                ((AddDeviceActivityNew) getActivity()).setCNExist(cnExist);
                // Building the card here calls readRegister again; on that second round the card
                // exists and only the selection is set.
                if (addDeviceView == null) {
                    initAddDevice();
                }
                if (addDeviceView != null) {
                    // Subtracts one to undo the plus-one offset, so a register value of 2 selects
                    // entry 1.
                    addDeviceView.getSpinner().setSelection(value - 1);
                }
                break;

            case "90":
                // Dropped unless an earlier "88" reply has set cnExist.
                if (!cnExist) {
                    return;
                }
                response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                if (response == null || !response.isResolveOk() || response.getValue() == null) {
                    Toast.makeText(getActivity(), R.string.tip_read_cn_addr_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                value = ByteUtils.bytesToShort(response.getValue());
                if (addDeviceView != null) {
                    Log.i(TAG, "cn dz val  :" + value);
                    // Shows the device address as plain text, replacing the default 15 filled in
                    // when the card was built.
                    addDeviceView.getEtItem1Result().setText(value + "");
                }
                break;
            // Reading mode
            case "91":
                if (!cnExist) {
                    return;
                }
                response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                if (response == null || !response.isResolveOk() || response.getValue() == null) {
                    Toast.makeText(getActivity(), R.string.read_cn_mode_f, Toast.LENGTH_SHORT).show();
                    return;
                }
                value = ByteUtils.bytesToShort(response.getValue());
                // Unlike the "90" branch, this one builds the card if it is missing before setting
                // the mode.
                if (addDeviceView == null) {
                    initAddDevice();
                }
                // The mode value is used as the spinner index directly, with no offset, and is
                // also published to the activity.
                addDeviceView.getInOutSpinner().setSelection(value);
                ((AddDeviceActivityNew) getActivity()).setCNWorkType(value);
                break;
            case "101":
                // Reply to the delete (request type 101); as with "77", a non-null map means
                // success.
                HashMap<String, Object> map2 = (HashMap<String, Object>) intent.getSerializableExtra("mapValues");
                if (map2 != null) {
                    Logger2.info(TAG, "删除储能成功");
                    cnExist = false;
                    ((AddDeviceActivityNew) getActivity()).setCNExist(cnExist);
                    ((AddDeviceActivityNew) getActivity()).setCNWorkType(0);
                    Toast.makeText(getActivity(), R.string.delete_cn_s, Toast.LENGTH_SHORT).show();
                    // The card is removed from the layout here but the addDeviceView reference is
                    // kept.
                    if (addDeviceView != null) {
                        container.removeView(addDeviceView);
                        addView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Logger2.info(TAG, "删除储能失败");
                    Toast.makeText(getActivity(), R.string.delete_cn_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            // 电池放电功率
            case "bat_ele_out_power":
                String checkPowerRangevalue2 = intent.getStringExtra("data_value");
                // "-1" is the read-failure marker; the bound becomes 0 instead.
                if ("-1".equals(checkPowerRangevalue2)) {
                    batOutPower = "0";
                } else {
                    // Stored negated for the range check, e.g. "3000" becomes "-3000", while
                    // value2 shows the raw text.
                    batOutPower = "-" + checkPowerRangevalue2;
                }
                Logger2.info(TAG, "checkPowerRangevalue2:" + checkPowerRangevalue2);
                if(!TextUtils.isEmpty(checkPowerRangevalue2)){
                    if (value2 != null) {
                        value2.setText(checkPowerRangevalue2);
                    }
                }
                break;
            // 电池充电功率
            case "bat_ele_in_power":
                String checkPowerRangevalue1 = intent.getStringExtra("data_value");
                if ("-1".equals(checkPowerRangevalue1)) {
                    batInPower = "0";
                } else {
                    batInPower = checkPowerRangevalue1;
                }
                // Only this branch refreshes the range label, e.g. out "3000" and in "5000" give
                // "[-3000,5000]".
                if (powerRange != null) {
                    powerRange.setText("[" + batOutPower + "," + batInPower + "]");
                }
                Logger2.info(TAG, "checkPowerRangevalue1:" + checkPowerRangevalue1);
                if(!TextUtils.isEmpty(checkPowerRangevalue1)){
                    if (value1 != null) {
                        value1.setText(checkPowerRangevalue1);
                    }
                }

                break;
            /**
             * 强制充放电开关
             */
            case "bat_sb":
                if (powerSb != null) {
                    String data = intent.getStringExtra("data_value");
                    // On a failed read the image is redrawn from the current coverView state,
                    // leaving the switch unchanged.
                    if ("-1".equals(data)) {
                        if (coverView.getVisibility() == View.GONE) {
                            powerSb.setImageResource(R.drawable.switch_on);
                        } else {
                            powerSb.setImageResource(R.drawable.switch_off);
                        }
                        Toast.makeText(getActivity(), R.string.read_ele_f, Toast.LENGTH_SHORT).show();
                    } else {
                        // "1" turns the switch on; any other value turns it off.
                        if ("1".equals(data)) {
                            coverView.setVisibility(View.GONE);
                            powerSb.setImageResource(R.drawable.switch_on);
                        } else {
                            coverView.setVisibility(View.VISIBLE);
                            powerSb.setImageResource(R.drawable.switch_off);
                        }

                    }
                }
                break;
            /**
             * 强制充放电的功率
             */
            case "bat_power":
                if (etForcePower != null) {
                    String data = intent.getStringExtra("data_value");
                    // A failed read puts 0 in the field and warns the user.
                    if ("-1".equals(data)) {
                        etForcePower.setText("0");
                        Toast.makeText(getActivity(), R.string.read_cn_power_f, Toast.LENGTH_SHORT).show();
                    } else {
                        etForcePower.setText(data);
                    }
                }
                break;
            /**
             * 强制充放电的时间
             */
            case "bat_ele_time":
                // Closes the loading dialog opened by readRegister, so this reply acts as the end
                // of a read round.
                closeLoading();
                if (etForceTime != null) {
                    String data = intent.getStringExtra("data_value");
                    if ("-1".equals(data)) {
                        etForceTime.setText("0");
                        Toast.makeText(getActivity(), R.string.get_ch_dis_time_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        etForceTime.setText(data);
                    }
                }
                break;
            /**
             * 回复，强制充放电配置成功，电池开关  电池强制充放电
             */
            case "102":
                // Reply to the switch write (request type 102); the loading dialog is closed
                // whether it succeeded or failed.
                closeLoading();
                if (powerSb != null) {
                    HashMap<String, Object> chargeMap = (HashMap<String, Object>) intent.getSerializableExtra("mapValues");
                    if (chargeMap != null) {
                        Logger2.info(TAG, "强制充放电配置成功");
                        Toast.makeText(getActivity(), R.string.cn_ele_s, Toast.LENGTH_SHORT).show();
                        // powerStatus was set when the switch was tapped, so on success the UI
                        // takes the state that was requested; on failure the UI is left as it was.
                        if (powerStatus == 1) {
                            powerSb.setImageResource(R.drawable.switch_on);
                            coverView.setVisibility(View.GONE);
                        } else {
                            powerSb.setImageResource(R.drawable.switch_off);
                            coverView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Logger2.info(TAG, "强制充放电配置失败");
                        Toast.makeText(getActivity(), R.string.cn_ele_f, Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            /**
             * 充电截止值
             */
            case "charge_stop_power":
                String checkPowerRangevalue3 = intent.getStringExtra("data_value");
                Logger2.info(TAG, "checkPowerRangevalue3:" + checkPowerRangevalue3);
                if(!TextUtils.isEmpty(checkPowerRangevalue3)){
                    if (value3 != null) {
                        // The register value is in tenths of a percent, e.g. "950" is shown as
                        // 95.0.
                        float value3Val = Float.parseFloat(checkPowerRangevalue3) / 10.0F;
                        value3.setText(Float.toString(value3Val));
                    }
                }
                break;
            /**
             * 放电截止值
             */
            case "discharge_stop_power":
                String checkPowerRangevalue4 = intent.getStringExtra("data_value");
                Logger2.info(TAG, "checkPowerRangevalue4:" + checkPowerRangevalue4);
                if(!TextUtils.isEmpty(checkPowerRangevalue4)){
                    if (value4 != null) {
                        float value4Val = Float.parseFloat(checkPowerRangevalue4) / 10.0F;
                        value4.setText(Float.toString(value4Val));
                    }
                }
                break;
            // These three replies only store values for the bounds checks in onClick.
            case "pmax_pmax":
                mPmax = intent.getStringExtra("data_value");
                break;
            case "chuneng_chongdiangonglv":
                edingChongDian = intent.getStringExtra("data_value");
                break;
            case "chuneng_fangdiangonglv":
                edingFangDian = intent.getStringExtra("data_value");
                break;
            default:
                break;
        }

    }

    /**
     * Builds the card and its extra panel, fills defaults and wires the delete and commit
     * controls; a read is started at the end so the new fields get filled.
     */
    private void initAddDevice() {
        addView.setVisibility(View.GONE);
        String[] stringArray = getActivity().getResources().getStringArray(R.array.energy_storage_type);
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(stringArray));
        String[] inOutArray = getActivity().getResources().getStringArray(R.array.in_out);
        ArrayList<String> inOutlist = new ArrayList<String>(Arrays.asList(inOutArray));
        addDeviceView = new AddDeviceView(getContext(), list, inOutlist);
        // Default device address, overwritten by a "90" reply when storage exists.
        addDeviceView.getEtItem1Result().setText("15");
        // Extra settings view for power range, forced charge and stop values
        View view = LayoutInflater.from(getContext()).inflate(R.layout.add_cn_extra, null, false);
        // The panel is attached before the card goes into the layout, and initExtraView must run
        // before the next line because that is where powerRange is assigned.
        addDeviceView.setExtraView(view);
        container.addView(addDeviceView);
        initExtraView(view);
        powerRange.setText("[" + batOutPower + "," + batInPower + "]");

        addDeviceView.getTvItem2().setText(R.string.cn_battery_type);
        addDeviceView.getTvFunction().setText(R.string.add_cn);
        // This read also runs when the card is built from a reply branch, starting a second read
        // round.
        readRegister();
        addDeviceView.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "cNExis:" + cnExist);
                // When nothing is configured on the device, delete only removes the card locally
                // and sends no write.
                if (!cnExist) {
                    if (addDeviceView != null) {
                        container.removeView(addDeviceView);
                        addView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // delete CN
                    requestParams.clear();
                    // Deleting writes 0 to the type register, the same value the "88" branch reads
                    // as no storage.
                    requestParams.add(new RegisterRequest(registerAddress.getBatType().getMinValue(), 1, ByteUtils.intToBytes(0)));
                    writeSerialRegister(101);
                }
            }
        });

        addDeviceView.getBtCommit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A nonzero work mode is refused unless the activity reports that a meter
                // (mDbExist) exists.
                if (addDeviceView.getSpinnerSelIndex2() != 0 && !((AddDeviceActivityNew) getActivity()).mDbExist) {
                    Toast.makeText(getActivity(), R.string.mode_db_cannot_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(addDeviceView.getEtItem1Result().getText().toString())) {
                    Toast.makeText(getActivity(), R.string.new_toast_addr, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Address must be within 1 to 247; e.g. 248 is rejected with a toast.
                int gxAddress = Integer.parseInt(addDeviceView.getEtItem1Result().getText().toString());
                // The device address range is 1-247
                if (gxAddress < 1 || gxAddress > 247) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.addr_range_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The address may not equal the one entered on the meter fragment's card, but the
                // clash only counts while a meter exists.
                AddDeviceView arrayViewk = ((AddDeviceActivityNew) getActivity()).dbFragment.getDeviceView();
                if (arrayViewk != null) {
                    String addr = arrayViewk.getEtItem1Result().getText().toString();
                    if (!TextUtils.isEmpty(addr)) {
                        if (addr.equals(addDeviceView.getEtItem1Result().getText().toString())) {
                            if (((AddDeviceActivityNew) getActivity()).mDbExist == true) {
                                Toast.makeText(getActivity(), R.string.cn_addr_same, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }

                // Forced power and time are checked only while the switch is on (coverView GONE).
                if (coverView.getVisibility() == View.GONE) {
                    if (!checkPowerRange() || !checkTimeRange()) {
                        return;
                    }
                }

                // Any empty value field stops the commit silently, with no toast.
                if (TextUtils.isEmpty(value1.getText().toString())) {
                    return;
                }
                if (TextUtils.isEmpty(value2.getText().toString())) {
                    return;
                }
                if (TextUtils.isEmpty(value3.getText().toString())) {
                    return;
                }
                if (TextUtils.isEmpty(value4.getText().toString())) {
                    return;
                }
                // The button text is changed before sending and restored in the "77" branch.
                addDeviceView.getBtCommit().setText(R.string.new_rs485config_commting);
                // Clear request parameters
                requestParams.clear();
                // device address
                requestParams.add(new RegisterRequest(registerAddress.getBatAddr().getMinValue(), 1, ByteUtils.intToBytes(gxAddress)));
                // Energy Storage Type
                requestParams.add(new RegisterRequest(registerAddress.getBatType().getMinValue(), 1, ByteUtils
                        .intToBytes(addDeviceView.getSpinnerSelIndex1() + 1)));
                // 最大放电功率
                requestParams.add(new RegisterRequest(47077, 2, ByteUtils.intToBytes(Integer.parseInt(value2.getText().toString()))));
                // 最大充电功率
                requestParams.add(new RegisterRequest(47075, 2, ByteUtils.intToBytes(Integer.parseInt(value1.getText().toString()))));
                // 充电截止值 单位 0.1%
                requestParams.add(new RegisterRequest(47081, 1, ByteUtils
                        .intToBytes((int) (Float.parseFloat(value3.getText().toString()) * 10))));
                // 放电截止值 单位 0.1%
                requestParams.add(new RegisterRequest(47082, 1, ByteUtils
                        .intToBytes((int) (Float.parseFloat(value4.getText().toString()) * 10))));

                // Same switch-on condition as the checks above, so forced power and time are
                // written only when they were validated.
                if (coverView.getVisibility() != View.VISIBLE) {
                    // Each forced value is parsed in its own try, so one unparsable field is only
                    // logged and left out while the rest of the batch is still sent.
                    try {
                        // 强制充放电功率
                        requestParams.add(new RegisterRequest(registerAddress.getSignal(99).getMinValue(), 2, ByteUtils
                                .intToBytes(Integer.parseInt(etForcePower.getText().toString()))));
                    } catch (NumberFormatException e) {
                        Logger2.error(TAG, "NumberFormatException error", e);
                    }
                    try {
                        // 强制充放电时长
                        requestParams.add(new RegisterRequest(registerAddress.getSignal(98).getMinValue(), 1, ByteUtils
                                .intToBytes(Integer.parseInt(etForceTime.getText().toString()))));
                    } catch (NumberFormatException e) {
                        Logger2.error(TAG, "NumberFormatException error", e);
                    }
                }
                // send SERIAL Req
                writeSerialRegister(77);
            }
        });
    }
    /**
     * Looks up the panel's views and wires them; the fields assigned here stay null until a card
     * is built, which is why the reply branches check them for null.
     */
    private void initExtraView(View view) {
        powerRange = (TextView) view.findViewById(R.id.power_range);
        coverView = view.findViewById(R.id.cover_view);
        powerSb = (ImageView) view.findViewById(R.id.bat_power_sb);
        etForcePower = (EditText) view.findViewById(R.id.et_force_charge);
        etForceTime = (EditText) view.findViewById(R.id.et_force_time);
        value1 = (TextView) view.findViewById(R.id.value1);
        value2 = (TextView) view.findViewById(R.id.value2);
        value3 = (TextView) view.findViewById(R.id.value3);
        value4 = (TextView) view.findViewById(R.id.value4);
        // These four route to the fragment's own onClick, which opens a bounded edit dialog.
        value1.setOnClickListener(this);
        value2.setOnClickListener(this);
        value3.setOnClickListener(this);
        value4.setOnClickListener(this);
        powerSb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = null;
                // The target state is the opposite of the current one: GONE (on) gives powerStatus
                // 0, anything else gives 1.
                if (coverView.getVisibility() == View.GONE) {
                    msg = getString(R.string.cn_tips_close_ele);
                    powerStatus = 0;
                } else {
                    msg = getString(R.string.cn_tips_open_ele);
                    powerStatus = 1;
                }
                // Nothing is written until the user confirms; powerStatus is read when the confirm
                // is pressed.
                DialogUtil.createTwoButtonDialog(getContext(), "", msg, "", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading();
                        // A fresh list keeps this single write separate from the commit batch in
                        // requestParams.
                        List<RegisterRequest> list = new ArrayList<>();
                        list.add(new RegisterRequest(registerAddress.getSignal(97).getMinValue(), 1, ByteUtils.intToBytes(powerStatus)));
                        writeSerialRegister(102, list);
                    }
                });
            }
        });
    }

    /**
     * Checks that the forced power lies within [batOutPower, batInPower], both inclusive; a bound
     * that fails to parse, including one still null, stays 0.
     */
    private boolean checkPowerRange() {
        boolean result = false;
        int powerOut = 0;
        int powerIn = 0;
        int power = 0;
        // With out "-3000" and in "5000", a power of -3000 or 5000 passes and 5001 fails.
        try {
            powerOut = Integer.parseInt(batOutPower);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "checkPowerRange", e);
        }

        try {
            powerIn = Integer.parseInt(batInPower);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "checkPowerRange", e);
        }

        try {
            String powerStr = etForcePower.getText().toString();
            if (TextUtils.isEmpty(powerStr)) {
                Toast.makeText(getActivity(), R.string.force_ch_p_cannot_empty, Toast.LENGTH_SHORT).show();
                // An empty field shows its own toast and fails.
                return result;
            }
            power = Integer.parseInt(powerStr);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "checkPowerRange", e);
            // Non-numeric input fails with the range shown in the toast.
            Toast.makeText(getActivity(), getString(R.string.force_ch_p_is) + "[" + powerOut + "," + powerIn + "]", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (power >= powerOut && power <= powerIn) {
            return true;
        } else {
            Toast.makeText(getActivity(), getString(R.string.force_ch_p_is) + "[" + powerOut + "," + powerIn + "]", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Checks the forced time against 0 to 1440 inclusive; an empty field fails with its own toast.
     */
    private boolean checkTimeRange() {
        boolean result = false;
        int minValue = 0;
        int maxValue = 1440;
        int time = 0;
        try {
            String timeStr = etForceTime.getText().toString();
            if (TextUtils.isEmpty(timeStr)) {
                Toast.makeText(getActivity(), R.string.force_ch_t_cannot_empty, Toast.LENGTH_SHORT).show();
                return result;
            }
            time = Integer.parseInt(etForceTime.getText().toString());
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "checkPowerRange", e);
        }

        // e.g. 1440 passes, 1441 fails.
        if (time >= minValue && time <= maxValue) {
            return true;
        } else {
            Toast.makeText(getActivity(), getString(R.string.force_ch_t_is) + "[" + minValue + "," + maxValue + "]", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // value3 and value4 use fixed bounds, while value1 and value2 take theirs from received
        // replies; all four pass the bounds to showDialog inside the message text.
        switch (v.getId()) {
            case R.id.value1: {
                int min = 0;
                // mPmax and edingChongDian are filled from "pmax_pmax" and
                // "chuneng_chongdiangonglv". The click is ignored until both have arrived. The
                // upper bound is the smaller of the two, e.g. 5000 and 3000 give
                // 3000.
                if (TextUtils.isEmpty(mPmax) || TextUtils.isEmpty(edingChongDian)) {
                    break;
                }
                int max1 = Integer.parseInt(mPmax);
                int max2 = Integer.parseInt(edingChongDian);
                String max = "";
                if (max1 > max2) {
                    max = Integer.toString(max2);
                } else {
                    max = Integer.toString(max1);
                }
                showDialog(getContext().getString(R.string.maxchongdianlv), getContext().getString(R.string.rang1) + "[" + min + "," + max + "]", value1.getText().toString(), 1, value1);
            }
                break;
            case R.id.value2: {
                int min = 0;
                // Mirrors the value1 branch with edingFangDian in place of edingChongDian.
                if (TextUtils.isEmpty(mPmax) || TextUtils.isEmpty(edingFangDian)) {
                    break;
                }
                int max1 = Integer.parseInt(mPmax);
                int max2 = Integer.parseInt(edingFangDian);
                String max = "";
                if (max1 > max2) {
                    max = Integer.toString(max2);
                } else {
                    max = Integer.toString(max1);
                }
                showDialog(getContext().getString(R.string.maxfangdianlv), getContext().getString(R.string.rang1) + "[" + min + "," + max + "]", value2.getText().toString(), 1, value2);
            }
                break;
            // ccq is 10 for the two percent fields and 1 for the power fields; it is passed
            // through to the dialog unchanged.
            case R.id.value3:
                showDialog(getContext().getString(R.string.chongdianstop), getContext().getString(R.string.rang1) + "[" + 90 + "," + 100 + "]", value3.getText().toString(), 10, value3);
                break;
            case R.id.value4:
                showDialog(getContext().getString(R.string.fangdianstop), getContext().getString(R.string.rang1) + "[" + 12 + "," + 20 + "]", value4.getText().toString(), 10, value4);
                break;
        }
    }

    /**
     * Opens an edit dialog and writes the confirmed input into textView; the bounds come from the
     * message text, not from separate arguments.
     */
    public void showDialog(String title, String msg, String content, final int ccq, final TextView textView) {
        DialogUtil.showExpertEditDialog(getContext(), title, msg, content, ccq,new DialogUtil.ConfirmListener() {
            @Override
            public void onConfirmed(Dialog dialog, String inputValue, String msg) {
                // Empty input skips the range check entirely, so the field is cleared and the
                // dialog closes.
                if (!TextUtils.isEmpty(inputValue)) {
                    float value = Float.parseFloat((inputValue));
                    // Removing the prefix leaves just the bracketed part, e.g. "[90,100]" gives
                    // min 90 and max 100.
                    String msg1 = msg.replace(getContext().getString(R.string.rang1), "");
                    float min = 0L;
                    float max = 0L;
                    // Without brackets min and max stay 0, so only 0 would pass.
                    if (msg1.startsWith("[") && msg1.endsWith("]")) {
                        String[] arr = msg1.replace("[", "").replace("]", "").split(",");
                        min = Float.parseFloat(arr[0]);
                        max = Float.parseFloat(arr[1]);
                    }
                    // Out-of-range input leaves the dialog open with a warning.
                    if (value < min || value > max) {
                        Toast.makeText(getContext(), getContext().getString(R.string.tip_input_valid_value), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The raw input text is stored as typed, e.g. "95.5"; the commit later sends it as
                // 955.
                textView.setText(inputValue);
                dialog.dismiss();
            }
        });
    }
}

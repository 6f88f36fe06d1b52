/*
 * Decides asynchronously whether picking an option of one parameter item may go ahead, and answers
 * through its own Result interface. tryToClickItem chooses a path by option. For the double_line
 * option it reads register 42068 and, if that is nonzero, asks the user before writing it back to
 * 0. For a nonzero option on signal 47415 or 47425 it reads registers 47002 and 37100, and shows a
 * meter tips dialog when the meter name is empty or the 37100 value is 0. Any other option is
 * allowed at once, and the static dbName from the meter read feeds the dialog's link.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.property.ParameterItem;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.MeterModel;
import com.huawei.util.log.Logger2;

import java.util.AbstractMap;
import java.util.ArrayList;

public class ClickItemChecker {
    private static final String TAG = "ClickChecker";

    /*** signal id ***/
    private static final int SIG_ID_POWER_CHONTROL = 47415;
    private static final int SIG_ID_NO_POWER_CHONTROL = 47425;

    private MateBaseActivity mContext;
    private ParameterItem mSignal;
    /**
     * Static because the static showMeterTipsDialog link handler reads it; it holds the name from
     * the latest meter read and stays empty until one completes.
     */
    private static String dbName = "";

    public ClickItemChecker(MateBaseActivity context, ParameterItem openSig) {
        this.mContext = context;
        this.mSignal = openSig;
    }

    /**
     * The name test runs first, so a double_line option on 47415 still goes through readStatus;
     * value "0" on 47415 or 47425 skips the meter check and is allowed, while "1" starts
     * getAmmeterExist.
     */
    public void tryToClickItem(ParameterItem.OptionItem openItem, Result caller) {
        if (openItem.getName().equals(mContext.getString(R.string.double_line))) {
            readStatus(caller);
        } else if ((mSignal.getPropertyId() == SIG_ID_POWER_CHONTROL && !"0".equals(openItem.getValue())) ||
                (mSignal.getPropertyId() == SIG_ID_NO_POWER_CHONTROL && !"0".equals(openItem.getValue())))
            getAmmeterExist(caller);
        else
            caller.onCheckResult(true);
    }

    private void getAmmeterExist(final Result caller) {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        // Both registers go out in one read, and onMap looks the results up by these same
        // addresses.
        registerRequests.add(new RegisterRequest(47002, 1));
        registerRequests.add(new RegisterRequest(37100, 1));

        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerMap) {
                if (registerMap != null) {
                    short meterModel = ByteUtils.bytesToShort(registerMap.get(47002).getResponseBytes());
                    short fusionSolarStatus = ByteUtils.bytesToShort(registerMap.get(37100).getResponseBytes());

                    // An empty name means the meter code maps to no known model; this is tested
                    // before the status, so an unknown meter shows website_no_db even when 37100
                    // reads 0.
                    dbName = MeterModel.getRawNameByCode(meterModel);
                    if ("".equals(dbName)) {
                        showMeterTipsDialog(mContext, mContext.getString(R.string.tip_text),
                                mContext.getString(R.string.website_no_db), mContext.getString(R.string.fh_installation_guide), caller);
                    } else if (fusionSolarStatus == 0) {
                        showMeterTipsDialog(mContext, mContext.getString(R.string.tip_text),
                                mContext.getString(R.string.website_db_offline), mContext.getString(R.string.fh_installation_guide), caller);
                    } else {
                        caller.onCheckResult(true);
                    }
                }
            }
        });
    }

    /**
     * Builds an untitled custom dialog: confirm dismisses and reports true, and the link opens an
     * image dialog for the current dbName. Cancel and a touch outside only dismiss, so the caller
     * hears back only on confirm.
     */
    public static void showMeterTipsDialog(final Context context, String title, String tips, String link, final Result caller) {
        final Dialog meterTipsDialog = new Dialog(context);
        meterTipsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View meterView = LayoutInflater.from(context).inflate(R.layout.meter_tips_dialog, null, false);

        TextView tv_title = (TextView) meterView.findViewById(R.id.title);
        TextView tv_tips = (TextView) meterView.findViewById(R.id.tips_msg);
        TextView tv_link = (TextView) meterView.findViewById(R.id.tv_look_meter_type);
        Button btn_confirm = (Button) meterView.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) meterView.findViewById(R.id.btn_cancle);

        tv_title.setText(title);
        tv_tips.setText(tips);
        tv_link.setText(link);

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meterTipsDialog.dismiss();
                caller.onCheckResult(true);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meterTipsDialog.dismiss();
            }
        });

        tv_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showImageDialog(context, context.getString(R.string.install_meter_tip), dbName);
            }
        });

        meterTipsDialog.setContentView(meterView);
        meterTipsDialog.setCanceledOnTouchOutside(true);
        meterTipsDialog.show();
    }

    private void readStatus(final Result caller) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(42068, 1));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerMap) {
                // Each missing level (no map, no entry, no bytes) collapses to null, so a failed
                // read reports false instead of throwing.
                RegisterResult result = registerMap == null ? null : registerMap.get(42068);
                byte[] responseBytes = result == null ? null : result.getResponseBytes();
                if (responseBytes != null) {
                    int status = ByteUtils.bytesToInt(responseBytes);
                    // 0 means the setting is off and the option is allowed; any other value, e.g.
                    // 1, needs the user's confirmation first.
                    if (status == 0) {
                        Logger2.info(TAG, "Grounding abnormal shutdown status: disable");
                        caller.onCheckResult(true);
                    } else {
                        Logger2.info(TAG, "Grounding abnormal shutdown status: enable");
                        askForConfirm(caller);
                    }
                } else {
                    Logger2.info(TAG, "The grounding abnormal shutdown status failed to read!");
                    caller.onCheckResult(false);
                }
            }
        });
    }

    /**
     * Yes writes the register back and reports the write's outcome; No reports false and writes
     * nothing.
     */
    private void askForConfirm(final Result caller) {
        DialogUtil.showTwoButtonDialog(mContext, mContext.getString(R.string.tip_text),
                mContext.getString(R.string.l1_l2_answer), mContext.getString(R.string.yes),
                mContext.getString(R.string.fusion_home_not), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        writeStatus(caller);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        caller.onCheckResult(false);
                    }
                });
    }

    private void writeStatus(final Result caller) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        // Writes 0 to the same register, the value readStatus treats as disabled.
        requests.add(new RegisterRequest(42068, 1, 0));
        ConnectServiceUtil.writeRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerMap) {
                RegisterResult result = registerMap.get(42068);
                // Only a status of 1 on the 42068 entry counts as success; a missing entry or any
                // other status reports false.
                if (result != null && result.getStatus() == 1) {
                    caller.onCheckResult(true);
                } else {
                    caller.onCheckResult(false);
                }
            }
        });
    }

    /**
     * Separate from CheckBase.Result, so callers of this class implement this interface instead.
     */
    public interface Result {
        void onCheckResult(boolean flag);
    }

}

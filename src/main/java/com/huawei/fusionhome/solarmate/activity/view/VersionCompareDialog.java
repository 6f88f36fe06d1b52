/*
 * Shows a dialog that compares a software version with a main DSP version, each taken from the
 * first entry of its list. It marks whether they match with an image, and sets the text and colour
 * of the "sure" button. Construct it, then call showIt with both lists. showIt runs settingData,
 * which fills the two version rows through setImg and sets canUpgrade. Later, onClick either hands
 * off to the registered upgrade callbacks or just closes. When DeviceConfig reports a loaded
 * config, cancel also sends the owning activity back to its home screen.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.UpgradeDeviceActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;

import java.util.List;

public class VersionCompareDialog extends Dialog implements View.OnClickListener{
    private static final String TAG = "VersionCompareDialog";
    public static final int UPGRADE_VER_DIFF = 0;
    public static final int UPGRADE_VER_SAME = 1;

    /**
     * Set only by showIt(List, List, Context) and setShow. closeIt does not clear it, so once it
     * is true, later showIt(List, List, Context) calls refresh the data but do not show the dialog
     * again until setShow(false).
     */
    private boolean isShow = false;
    private TextView softV;
    private TextView mainDspV;
    private TextView cpldV;
    private TextView slaveDspV;
    private TextView monitorV;

    private ImageView softVImg;
    private ImageView mainDspImg;
    private ImageView cpldImg;
    private ImageView slaveDspImg;
    private ImageView monitorImg;
    private RelativeLayout bg;
    private TextView imgDesp;
    private ImageView upgradeImg;
    private TextView sure;
    /**
     * Stays false until settingData has run with two non-null lists of equal size; it is then true
     * whenever the compared versions are not equal.
     */
    private boolean canUpgrade;
    private UpgradeListener listener;
    private UpgradeInterface mInterface;
    /**
     * Stored by setInterface and passed unchanged to UpgradeInterface.upgradeIt when "sure" is
     * pressed with canUpgrade set.
     */
    private String mPath;
    private Context mContext;

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    /**
     * Back presses and taps outside the dialog are turned off below, so only the sure and cancel
     * buttons can close it.
     */
    public VersionCompareDialog(Context context){
        super(context, R.style.AlertDialogStyle);
        View toast = LayoutInflater.from(context).inflate(R.layout.version_compare,null,false);
        setContentView(toast);

        softV = (TextView) toast.findViewById(R.id.soft_version);
        mainDspV = (TextView) toast.findViewById(R.id.main_dsp);
        cpldV = (TextView) toast.findViewById(R.id.main_cpld);
        slaveDspV = (TextView)toast.findViewById(R.id.slave_dsp);
        monitorV = (TextView) toast.findViewById(R.id.monitor_version) ;

        softVImg = (ImageView) toast.findViewById(R.id.soft_version_img);
        mainDspImg = (ImageView) toast.findViewById(R.id.main_dsp_img);
        cpldImg = (ImageView) toast.findViewById(R.id.main_cpld_img);
        slaveDspImg = (ImageView) toast.findViewById(R.id.slave_dsp_img);
        monitorImg = (ImageView) toast.findViewById(R.id.monitor_version_img);
        bg = (RelativeLayout) toast.findViewById(R.id.upgrade_bg);
        imgDesp = (TextView) toast.findViewById(R.id.img_desp);
        upgradeImg = (ImageView) toast.findViewById(R.id.img_upgrade);

        TextView cancel = (TextView) toast.findViewById(R.id.cancel);
        sure = (TextView) toast.findViewById(R.id.sure);

        sure.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // The label follows the same DeviceConfig.isLoaded check that onClick uses to decide
        // whether cancel also navigates home.
        if(DeviceConfig.isLoaded()){
            cancel.setText(R.string.fh_back);
        }else {
            cancel.setText(R.string.cancel);
        }

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mContext = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sure:
                // canUpgrade turns true only after settingData accepts the lists and the versions
                // are not the same. Otherwise "sure" just closes the dialog. If both callbacks are
                // set, both run.
                if(canUpgrade){
                    if(listener != null){
                        listener.upgradeIt();
                    }
                    if(mInterface != null){
                        mInterface.upgradeIt(mPath);
                    }
                }else{
                    closeIt();
                }
                break;
            case R.id.cancel:
                closeIt();
                // When a config is loaded, the cast below requires the dialog to have been built
                // with an UpgradeDeviceActivity as its context.
                if(DeviceConfig.isLoaded()){
                    ((UpgradeDeviceActivity)mContext).backToHome();
                }
                break;
        }
    }

    /**
     * Shows the dialog without refreshing any data and without setting isShow.
     */
    public void showIt(){
        if(!isShowing()){
            show();
        }
    }

    /**
     * settingData runs on every call, even when the dialog is already showing, so repeated calls
     * update the versions in place.
     */
    public void showIt(List<String> softVersion, List<String> mainDsp, Context context){
        if(!isShowing()&&!isShow){
            show();
            isShow = true;
        }
        settingData(softVersion, mainDsp, context);
    }

    private int isUpgrade(){
        String softVersion = softV.getText().toString();
        String mainDsp = mainDspV.getText().toString();

        if(softVersion.isEmpty()){
            return UPGRADE_VER_DIFF;
        }

        if(mainDsp.isEmpty()){
            return UPGRADE_VER_DIFF;
        }

        if(softVersion.equals(mainDsp)){
            return UPGRADE_VER_SAME;
        }

        return UPGRADE_VER_DIFF;
    }

    /**
     * A null list or two lists of different sizes returns before any view is touched, so
     * canUpgrade keeps its earlier value.
     */
    private void settingData(List<String> softVersion, List<String> mainDsp, Context context){
        if(softVersion == null)
            return;

        if(mainDsp == null)
            return;

        if(softVersion.size() != mainDsp.size())
            return;

        // r1 and r2 are only logged: both setImg calls compare element 0 of each list, so they
        // always return the same value.
        int r1 =  setImg(softVImg, softV,0, softVersion,mainDsp);
        int r2 =   setImg(mainDspImg,mainDspV,1, softVersion,mainDsp);
        Logger2.info(TAG,"one:"+r1+",two"+r2);

        // Both texts already carry the model-name prefix added by setImg; upper-casing makes the
        // comparison below ignore case.
        String test = softV.getText().toString().toUpperCase();
        String real = mainDspV.getText().toString().toUpperCase();

        // The comparison runs only when the software text contains "SPC". Otherwise judge stays -1
        // and the "can upgrade" branch is chosen. For example, "MX1" vs "MX1" gives judge -1, not
        // 0, so upgrading is still allowed.
        int i=test.indexOf("SPC");
        int judge = -1;
        if(i!=-1){
            judge = test.compareTo(real);
        }
        // judge 0 (equal texts) greys the button and disables upgrading; judge > 0 (software text
        // sorts after DSP text) warns but still allows upgrading; judge < 0 shows the normal "can
        // upgrade" state.
        if(judge == 0){
            imgDesp.setText(R.string.upgrade_not);
            imgDesp.setTextColor(context.getResources().getColor(R.color.red));
            upgradeImg.setImageResource(R.drawable.grey_equal);
            sure.setTextColor(context.getResources().getColor(R.color.color_gray_cf));
        }else if(judge > 0){
            imgDesp.setText(R.string.upgrade_can_notes);
            imgDesp.setTextColor(context.getResources().getColor(R.color.red));
            upgradeImg.setImageResource(R.drawable.upgrage_warning);
            sure.setTextColor(context.getResources().getColor(R.color.text_dark));
        }else{
            imgDesp.setText(R.string.upgrade_can);
            imgDesp.setTextColor(context.getResources().getColor(R.color.ksw_md_solid_checked));
            upgradeImg.setImageResource(R.drawable.gou);
            sure.setTextColor(context.getResources().getColor(R.color.text_dark));
        }

        sure.setText(R.string.upgrade);
        canUpgrade = judge != 0;
    }

    /**
     * Writes the model name plus the version text, cut before its first 'b' (or first 'B' when
     * there is no lowercase 'b'), into textView. It then sets the gou image and returns 1 when the
     * trimmed, lower-cased first entries of both lists are equal, or the cha image and 0
     * otherwise.
     */
    private int setImg(ImageView view, TextView textView, int index,List<String> softVersion, List<String> mainDsp){
        String softVersionIndex="";
        String mainDspIndex="";

        // An empty list returns 0 without updating the text or the image.
        if(softVersion.size()==0||mainDsp.size()==0){
            return 0;
        }
        if(!TextUtils.isEmpty(softVersion.get(0))){
            softVersionIndex = softVersion.get(0).toLowerCase().trim();
        }
        if (!TextUtils.isEmpty(mainDsp.get(0))){
            mainDspIndex = mainDsp.get(0).toLowerCase().trim();
        }
        int result = 1;

        String modelName = ImageUtils.getProductModelName();
        if(index == 0){
            String text = softVersion.get(index);
            // For example, "abc1b2" is split at its first 'b' and shown as modelName + "abc1"; a
            // text with neither 'b' nor 'B' is shown whole.
            int i=text.indexOf("b");
            if(i!=-1){
                text=text.split("b")[0];
                textView.setText(modelName+text);
            }else{
                int a=text.indexOf("B");
                if(a!=-1){
                    text=text.split("B")[0];
                    textView.setText(modelName+text);
                }else{
                    textView.setText(modelName+softVersion.get(index));
                }
            }
        }else if(index == 1){
            // index is 1 here, so index-1 reads the first DSP entry, just as index 0 reads the
            // first software entry above.
            String text = mainDsp.get(index-1);
            int i=text.indexOf("b");
            if(i!=-1){
                text=text.split("b")[0];
                textView.setText(modelName+text);
            }else{
                int a=text.indexOf("B");
                if(a!=-1){
                    text=text.split("B")[0];
                    textView.setText(modelName+text);
                }else{
                    textView.setText(modelName+mainDsp.get(index-1));
                }
            }
        }

        // The match uses the full first entries, trimmed and lower-cased, not the shortened text
        // shown in textView.
        if(softVersionIndex.equals(mainDspIndex)){
            view.setImageResource(R.drawable.gou);
        }else{
            view.setImageResource(R.drawable.cha);
            result = 0;
        }
        return result;
    }

    /**
     * Dismisses only when the dialog is on screen, so it can be called repeatedly; isShow is left
     * unchanged.
     */
    public void closeIt(){
        if(isShowing()){
            dismiss();
        }
    }

    public void setListener(UpgradeListener listener){
        this.listener = listener;
    }

    public void setInterface(UpgradeInterface interfaceListener, String path){
        mInterface = interfaceListener;
        this.mPath = path;
    }

    public interface UpgradeListener{
        void upgradeIt();
    }

    public interface UpgradeInterface{
        void upgradeIt(String path);
    }
}

/*
 * Banner view whose message depends on the type given at construction. Type 0 shows the
 * password-change tip with a checkbox row, and types 1 to 5 show other warnings with that row
 * hidden. Tapping the checkbox toggles a static flag and stores the inverse of it in the
 * CHANGE_PWD preference, so a checked box saves false.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

public class OperatingTableContainerView extends FrameLayout implements View.OnClickListener {
    private Context mContext;
    private int mType;

    /**
     * Static, so a box checked in one instance starts out checked as far as every later instance's
     * tap logic is concerned.
     */
    private static boolean cbFlag;

    public OperatingTableContainerView(Context context,int type) {
        super(context);
        this.mContext = context;
        this.mType = type;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.operating_table_container_layout, this);
        TextView contentTv = (TextView) view.findViewById(R.id.content_tv);
        RelativeLayout dialogRl = (RelativeLayout) view.findViewById(R.id.dialog_rl);

        if(mType ==0){
            dialogRl.setVisibility(VISIBLE);
            contentTv.setText(R.string.modify_pwd_tip);
        }else{
            dialogRl.setVisibility(GONE);
        }

        // A type outside 0 to 5 keeps the layout's own text in content_tv.
        if(mType == 1){
            contentTv.setText(R.string.timezoneiswrong);
        }else if(mType == 2){
            contentTv.setText(R.string.timeiswrong);
        }else if(mType == 3){
            contentTv.setText(R.string.inverter_version_past);
        }else if(mType == 4){
            contentTv.setText(R.string.opt_version_past);
        }else if(mType == 5){
            contentTv.setText(R.string.plc_bands_change_tips);
        }
        final ImageView dialogIv = (ImageView) view.findViewById(R.id.dialog_iv);
        dialogIv.setOnClickListener(this);

        dialogIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored preference is the inverse of cbFlag: checking writes false,
                // unchecking writes true.
                if (!cbFlag) {
                    cbFlag = true;
                    dialogIv.setBackgroundResource(R.drawable.check_box_select);
                    PreferencesUtils.getInstance().putBoolean2("CHANGE_PWD", Boolean.FALSE);
                } else {
                    cbFlag = false;
                    dialogIv.setBackgroundResource(R.drawable.check_box_normal);
                    PreferencesUtils.getInstance().putBoolean2("CHANGE_PWD", Boolean.TRUE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }
}

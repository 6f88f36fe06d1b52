/*
 * Shows a dialog with eight language rows, each with a radio image, and marks one row as checked
 * based on the type passed to the constructor. type is stored at construction and read in
 * initView, which runs from onCreate when the dialog is first shown. Tapping a row goes through
 * onClick, which picks a per-language handler by view id, and every handler only dismisses the
 * dialog.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.huawei.fusionhome.R;

/**
 * 语言选择Dialog
 */
public class LanguageSelectDialog extends Dialog implements View.OnClickListener {
    // ---------中---------
    private LinearLayout  chinaLayout;
    private ImageView     chinaIv;

    // ---------英---------
    private LinearLayout  englishLayout;
    private ImageView     englishIv;

    // ---------日---------
    private LinearLayout  jaLayout;
    private ImageView     jaIv;

    // ---------法---------
    private LinearLayout  frLayout;
    private ImageView     frIv;

    // ---------德---------
    private LinearLayout deLayout;
    private ImageView deIv;

    // ---------意---------
    private LinearLayout itLayout;
    private ImageView itIv;

    // ---------荷兰---------
    private LinearLayout nlLayout;
    private ImageView nlIv;

    // ---------葡萄牙---------
    private LinearLayout ptLayout;
    private ImageView ptIv;

    /**
     * Which row starts checked: 0 Chinese, 1 English, 2 Japanese, 3 German, 4 Italian, 5 Dutch, 6
     * French, 8 Portuguese; 7, -1 and any other value leave all rows unchecked.
     */
    private int           type;


    public LanguageSelectDialog(Context context, int type) {
        // Uses the dialog_two style; the views are only built later, in onCreate.
        super(context, R.style.dialog_two);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.language_select_dialog);
        initView();
    }

    private void initView() {
        // The Chinese and English rows use the wifi_connect_layout and bluetooth_connect_layout
        // ids, and onClick matches these same ids.
        chinaLayout = (LinearLayout) findViewById(R.id.wifi_connect_layout);// 中
        englishLayout = (LinearLayout) findViewById(R.id.bluetooth_connect_layout);// 英
        jaLayout = (LinearLayout) findViewById(R.id.ja_layout);//日
        frLayout = (LinearLayout) findViewById(R.id.fr_layout);// 法语
        deLayout = (LinearLayout) findViewById(R.id.ge_layout);// 德
        itLayout = (LinearLayout) findViewById(R.id.it_layout);// 意
        nlLayout = (LinearLayout) findViewById(R.id.nl_layout);// 荷兰
        ptLayout = (LinearLayout) findViewById(R.id.pt_layout);// 葡萄牙

        jaIv = (ImageView) findViewById(R.id.ja_button);
        chinaIv = (ImageView) findViewById(R.id.wifi_button);
        englishIv = (ImageView) findViewById(R.id.bluetooth_button);
        frIv = (ImageView) findViewById(R.id.fr_button);
        deIv = (ImageView) findViewById(R.id.ge_button);
        itIv = (ImageView) findViewById(R.id.it_button);
        nlIv = (ImageView) findViewById(R.id.nl_button);
        ptIv = (ImageView) findViewById(R.id.pt_button);

        // Every radio starts unchecked, so at most one is checked after the branch below.
        chinaIv.setBackgroundResource(R.drawable.select_no_raio);
        englishIv.setBackgroundResource(R.drawable.select_no_raio);
        jaIv.setBackgroundResource(R.drawable.select_no_raio);
        frIv.setBackgroundResource(R.drawable.select_no_raio);
        deIv.setBackgroundResource(R.drawable.select_no_raio);
        itIv.setBackgroundResource(R.drawable.select_no_raio);
        nlIv.setBackgroundResource(R.drawable.select_no_raio);
        ptIv.setBackgroundResource(R.drawable.select_no_raio);


        // The type numbers don't follow the field order: German is 3 and French 6, so type 6
        // checks frIv.
        if (0 == type) {
            chinaIv.setBackgroundResource(R.drawable.select_yes_radio);
        } else if (1 == type) {
            englishIv.setBackgroundResource(R.drawable.select_yes_radio);
        } else if (2 == type) {
            jaIv.setBackgroundResource(R.drawable.select_yes_radio);
        } else if (3 == type) {
            deIv.setBackgroundResource(R.drawable.select_yes_radio);
        } else if (4 == type) {
            itIv.setBackgroundResource(R.drawable.select_yes_radio);
        } else if (5 == type) {
            nlIv.setBackgroundResource(R.drawable.select_yes_radio);
        } else if (6 == type) {
            frIv.setBackgroundResource(R.drawable.select_yes_radio);
        } else if (8 == type) {
            ptIv.setBackgroundResource(R.drawable.select_yes_radio);
        } else if (-1 == type) {
            // -1 sets every radio to unchecked again, the same state already set above.
            chinaIv.setBackgroundResource(R.drawable.select_no_raio);
            englishIv.setBackgroundResource(R.drawable.select_no_raio);
            jaIv.setBackgroundResource(R.drawable.select_no_raio);
            frIv.setBackgroundResource(R.drawable.select_no_raio);
            deIv.setBackgroundResource(R.drawable.select_no_raio);
            itIv.setBackgroundResource(R.drawable.select_no_raio);
            nlIv.setBackgroundResource(R.drawable.select_no_raio);
            ptIv.setBackgroundResource(R.drawable.select_no_raio);
        }
        jaLayout.setOnClickListener(this);
        chinaLayout.setOnClickListener(this);
        englishLayout.setOnClickListener(this);
        frLayout.setOnClickListener(this);
        deLayout.setOnClickListener(this);
        itLayout.setOnClickListener(this);
        nlLayout.setOnClickListener(this);
        ptLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; clicks from any other view do nothing.
        int viewId = v.getId();
        if (R.id.wifi_connect_layout == viewId) { //中
            chClick();
        } else if (R.id.bluetooth_connect_layout == viewId) {//英
            enClick();
        } else if (R.id.ja_layout == viewId) {//日
            jaClick();
        } else if (R.id.fr_layout == viewId) {//法
            frClick();
        } else if (R.id.ge_layout == viewId) {//德
            geClick();
        } else if (R.id.it_layout == viewId) {//意
            itClick();
        } else if (R.id.nl_layout == viewId) {//荷兰
            nlClick();
        } else if (R.id.pt_layout == viewId) {//葡萄牙
            ptClick();
        }
    }

    /**
     * Each handler only dismisses the dialog; the chosen language is not stored or passed on in
     * this class.
     */
    public void jaClick() {
        this.dismiss();
    }

    public void chClick() {
        this.dismiss();
    }

    public void enClick() {
        this.dismiss();
    }

    public void frClick() {
        this.dismiss();
    }

    public void geClick() {
        this.dismiss();
    }

    public void itClick() {
        this.dismiss();
    }

    public void nlClick() {
        this.dismiss();
    }

    public void ptClick() {
        this.dismiss();
    }
}

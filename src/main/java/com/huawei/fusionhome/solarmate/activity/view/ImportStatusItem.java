/*
 * Provides a status row: a text label plus success, fail and loading indicators. Each setStatus
 * method hides all three indicators and then shows one of them, so exactly one is visible after
 * any such call. isChecking reads the loading indicator's visibility as the current state.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class ImportStatusItem extends FrameLayout {

    private ImageView successImg;

    private ImageView successFail;

    private ProgressBar loading;

    private TextView itemContent;


    public ImportStatusItem(Context context, AttributeSet attr) {
        super(context, attr);
        // The initial label comes from the first attribute index found in the ImportStatusItem
        // styleable; the TypedArray is recycled before the layout is inflated.
        TypedArray ta = context.obtainStyledAttributes(attr , R.styleable.ImportStatusItem);
        int index0 = ta.getIndex(0);
        String s = ta.getString(index0);
        ta.recycle();
        // Passing this as root attaches the inflated layout directly to this FrameLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.import_status_item,this);
        successImg = (ImageView)view.findViewById(R.id.import_status_ok);
        successFail = (ImageView)view.findViewById(R.id.import_status_fail);
        loading = (ProgressBar)view.findViewById(R.id.import_status_loading);
        itemContent = (TextView)view.findViewById(R.id.import_content);
        itemContent.setText(s);
    }

    public void setItemContent(String content) {
        itemContent.setText(content);
    }

    private void hideAll() {
        successImg.setVisibility(View.GONE);
        successFail.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    public void setStatusOk() {
        hideAll();
        successImg.setVisibility(View.VISIBLE);
        // The label colour follows the state: success has its own colour, while check and fail
        // share another.
        itemContent.setTextColor(Color.parseColor("#158e97"));

    }
    public void setStatusCheck() {
        hideAll();
        loading.setVisibility(View.VISIBLE);
        itemContent.setTextColor(Color.parseColor("#666666"));
    }

    public void setStatusFail() {
        hideAll();
        successFail.setVisibility(View.VISIBLE);
        itemContent.setTextColor(Color.parseColor("#666666"));

    }

    /**
     * True only between setStatusCheck and the next setStatusOk or setStatusFail call.
     */
    public boolean isChecking() {
        return loading.getVisibility() == View.VISIBLE;
    }

    public void setContent(String message) {
        itemContent.setText(message);
    }


}

/*
 * An AlertDialog that shows whether stopping a search succeeded, using a success or failure icon
 * and text, plus one button with a caller-supplied handler. setResult() and setOnclickListener()
 * look their views up on the dialog, so they depend on show() having built the layout set in the
 * constructor.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class StopSearchResultDialog extends AlertDialog {

    public StopSearchResultDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setView(View.inflate(getContext(), R.layout.stop_search_result_dialog, null));
    }

    @Override
    public void show() {
        super.show();

    }

    /**
     * A true argument picks the success icon and text, and false picks the failure pair.
     */
    public void setResult(boolean success) {
        ImageView resultIcon = findViewById(R.id.result_icon);
        TextView resultText = findViewById(R.id.result_text);
        if (success) {
            resultIcon.setImageResource(R.drawable.dongle_search_success_tip);
            resultText.setText(R.string.fh_stop_search_success);
        } else {
            resultIcon.setImageResource(R.drawable.download_failed_icon);
            resultText.setText(R.string.fh_stop_search_failed);
        }
    }

    public void setOnclickListener(View.OnClickListener onClickListener) {
        Button okBtn = findViewById(R.id.bt_research);
        okBtn.setOnClickListener(onClickListener);
    }
}

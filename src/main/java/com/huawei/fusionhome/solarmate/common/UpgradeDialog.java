/*
 * Shows upgrade progress in a dialog with no title and three panels: progress bar, completion and
 * failure. start() runs timed progress, adding 5% each second through an internal Handler until it
 * switches to the completion panel. Callers can instead push values with setProgress and end with
 * showFinish or showFail. The failure button dismisses the dialog.
 */
package com.huawei.fusionhome.solarmate.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class UpgradeDialog extends Dialog {

    private TextView mLabel;
    private ProgressBar bar;
    private LinearLayout barContainer;
    private LinearLayout compContainer;
    private LinearLayout failContainer;
    private final TextView textProgress;
    private Button mFailBtn;

    public void setLabel(String label) {
        this.mLabel.setText(label);
    }

    public UpgradeDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.progress_horizon_layout, null, false);
        setContentView(view);
        mLabel = (TextView) view.findViewById(R.id.upgrade_label);

        bar = (ProgressBar) view.findViewById(R.id.progress_bar);
        barContainer = (LinearLayout) view.findViewById(R.id.bar_container);
        compContainer = (LinearLayout) view.findViewById(R.id.comContainer);
        failContainer = (LinearLayout) view.findViewById(R.id.failContainer);
        textProgress = (TextView) view.findViewById(R.id.text_progress);

        mFailBtn = (Button) view.findViewById(R.id.btn_conf);
        mFailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeDialog.this.dismiss();
            }
        });
        // A range of 0..100 lets progress values map straight to the percentage text.
        bar.setMax(100);
        bar.setProgress(0);
    }

    private int count;

    public void start() {
        count = 0;
        bar.setProgress(count);

        barContainer.setVisibility(View.VISIBLE);
        compContainer.setVisibility(View.GONE);
        failContainer.setVisibility(View.GONE);
        show();
        // The first tick comes after 1000 ms; handleMessage ignores the message code.
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    public void setProgress(int value) {
        hideAll();
        // ProgressBar clamps values outside 0..100, but the text shows the value as given.
        textProgress.setText(value + "%");
        barContainer.setVisibility(View.VISIBLE);
        bar.setProgress(value);
    }

    /**
     * Returns 0 whenever the bar panel is hidden, for example after showFinish, even though the
     * bar keeps its last value.
     */
    public int getProgress() {
        return (bar != null && barContainer.getVisibility() == View.VISIBLE) ? bar.getProgress() : 0;
    }

    /**
     * Bound to the Looper of the thread that builds the dialog. Trace from start(): 5% at 1 s, 10%
     * at 2 s, up to 95% at 19 s. At 20 s count reaches 100, so the bar panel is hidden, the
     * completion panel appears and the counter resets.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            count += 5;
            if (count < 100) {
                bar.setProgress(count);
                textProgress.setText(count+"%");
                sendEmptyMessageDelayed(1, 1000);
            } else {
                barContainer.setVisibility(View.GONE);
                compContainer.setVisibility(View.VISIBLE);
                count = 0;
                bar.setProgress(0);
            }
        }
    };

    public void showFinish(){
        hideAll();
        compContainer.setVisibility(View.VISIBLE);
    }

    private void hideAll() {
        barContainer.setVisibility(View.GONE);
        compContainer.setVisibility(View.GONE);
        failContainer.setVisibility(View.GONE);
    }

    public void showFail() {
        hideAll();
        failContainer.setVisibility(View.VISIBLE);
        // Makes the dialog cancelable and calls show(), so the failure panel appears even if the
        // dialog was not yet showing.
        setCancelable(true);
        show();
    }
}

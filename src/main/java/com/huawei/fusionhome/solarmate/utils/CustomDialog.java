/*
 * A two-button confirmation dialog whose title, message and button texts are stored by setters and
 * copied to the views once, in onCreate, so setters called after the dialog is first shown do not
 * change what is displayed. Each button forwards its click to its listener, and the constructor
 * flag hides the negative button.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class CustomDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private Button yesButton;
    private Button noButton;
    private String titleText;
    private String messageText;
    private String yesText;
    private String noText;
    private boolean singleButton;
    private PositiveListener yesListener;
    private NegativeListener noListener;

    public void setNoButton(String text, NegativeListener listener) {
        // A null text keeps the earlier or layout text; a null listener clears the previous one so
        // clicks do nothing, the same as in setYesButton.
        if (text != null)
            noText = text;
        noListener = listener;
    }

    public void setYesButton(String text, PositiveListener listener) {
        if (text != null)
            yesText = text;
        yesListener = listener;
    }

    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, boolean singleButton) {
        super(context);
        this.singleButton = singleButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.view_custom_dialog);
        this.setCanceledOnTouchOutside(false);

        // findViews must run first, because applyTexts and bindListeners both use the view fields
        // it fills.
        findViews();
        applyTexts();
        bindListeners();
    }

    private void bindListeners() {
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The handler only calls the listener and never dismisses the dialog, leaving that
                // to the listener.
                if (yesListener != null) {
                    yesListener.onClick5();
                }
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (noListener != null) {
                    noListener.onClick4();
                }
            }
        });
    }

    private void applyTexts() {

        if (titleText != null) {
            titleView.setText(titleText);
        }
        if (messageText != null) {
            messageView.setText(messageText);
        }
        if (yesText != null) {
            yesButton.setText(yesText);
        }
        if (noText != null) {
            noButton.setText(noText);
        }
    }

    private void findViews() {
        yesButton = (Button) findViewById(R.id.btn_yes);
        noButton = (Button) findViewById(R.id.btn_no);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        // In single-button mode the negative button is GONE, so it takes no space in the layout.
        if (singleButton)
            noButton.setVisibility(View.GONE);
        else
            noButton.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String text) {
        titleText = text;
    }

    public void setMessageText(String text) {
        messageText = text;
    }

    public interface PositiveListener {
        void onClick5();
    }

    public interface NegativeListener {
        void onClick4();
    }
}

/*
 * Two-choice dialog whose copy and send text views forward to an OnLoginLister and then close.
 * Like the re-login dialog, it raises DeviceConfig's alarm flag when built and lowers it in
 * dismiss. showIt sizes the window to a quarter of the screen height and 70% of its width.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

public class SendEmailDialog extends Dialog
{

    private Context context;
    private TextView copy;
    private TextView send;

    public SendEmailDialog(Context context, OnLoginLister lis)
    {
        this(context, 0, lis);
    }

    public SendEmailDialog(Context context, int theme, final OnLoginLister listener)
    {
        super(context, theme);
        this.context = context;
        DeviceConfig.setAlarm(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.send_email_dialog, null, false);
        copy = (TextView)view.findViewById(R.id.copy_address);
        send = (TextView)view.findViewById(R.id.send_email);
        copy.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // With a null listener a tap does nothing and the dialog stays open; otherwise it
                // is dismissed after the callback returns.
                if (listener != null)
                {
                    listener.copy();
                    SendEmailDialog.this.dismiss();
                }

            }
        });
        send.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.send();
                    SendEmailDialog.this.dismiss();
                }

            }
        });
        this.setContentView(view);
    }

    public void showIt()
    {
        WindowManager.LayoutParams a = getWindow().getAttributes();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // On a 1920 by 1080 display this gives a window 480 px high and 756 px wide.
        a.height = (int)(display.getHeight() * 0.25);
        a.width = (int)(display.getWidth() * 0.7);
        getWindow().setAttributes(a);
        getWindow().setGravity(Gravity.CENTER);
        show();
    }

    @Override
    public void dismiss()
    {
        // There is no isShowing check here, so every call lowers the alarm flag.
        super.dismiss();
        DeviceConfig.setAlarm(false);
    }

    /**
     * copy and send match the two text views, and no other events are reported.
     */
    public interface OnLoginLister
    {
        /** Copy the address */
        void copy();

        /** Send E-mail */
        void send();
    }
}

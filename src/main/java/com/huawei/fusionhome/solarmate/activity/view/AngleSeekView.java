/*
 * Links a vertical SeekBar and a text label so an angle from 0 to 360 can be set by dragging or
 * typed into an edit dialog. The bar stores the angle inverted, progress = 360 - angle, and the
 * listener undoes that. Each progress change, including one made through setAngle, rewrites the
 * label and reports the angle to the AngleCallBack given to the constructor.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

public class AngleSeekView {
    private static final String TAG = "AngleSeekView";

    private Bitmap regulatorBmp;

    private SeekBar seekBar;

    private AngleCallBack angleCallBack;

    private TextView angleText;

    public AngleSeekView(Context context, ViewGroup viewGroup, AngleCallBack angleCallBack) {
        seekBar = (SeekBar) viewGroup.findViewById(R.id.vertical_seekBar);
        // The listener field is already set here, because Java runs field initializers before the
        // constructor body.
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        BitmapDrawable regeditor = (BitmapDrawable) context.getResources().getDrawable(R.drawable.regulator);
        regulatorBmp = regeditor.getBitmap();
        angleText = (TextView)viewGroup.findViewById(R.id.angle_text);
        angleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.showExpertEditDialog(context, "", "[0,360]", angleText.getText().toString(), 1, new DialogUtil.ConfirmListener() {
                    @Override
                    public void onConfirmed(Dialog dialog, String one, String two) {
                        try {
                            // Integer.parseInt reads the text as decimal, so "010" becomes 10.
                            // Text that does not parse is logged and the
                            // dialog stays open.
                            int value = Integer.parseInt(one);
                            angleText.setText(value + "");
                            // setAngle moves the bar; when the progress actually changes, the
                            // listener rewrites the label and calls the callback.
                            setAngle(value);
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger2.error(TAG, e.getMessage());
                        }
                    }
                });
            }
        });
        this.angleCallBack = angleCallBack;
    }

    public void setAngle(int angle) {
        // Example: angle 90 gives progress 270, which onProgressChanged turns back into 90.
        // SeekBar clamps progress to its range, so an angle outside it lands on an end of the bar.
        seekBar.setProgress(360 - angle);
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Reverses setAngle's mapping: progress 0 reads as 360 and progress 360 as 0. fromUser
            // is not checked, so drags and programmatic changes are handled alike.
            int angle = 360 - progress;
            angleText.setText(angle + "");
            angleCallBack.onAngleChange(angle);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public interface AngleCallBack {
        void onAngleChange(int angle);
    }
}

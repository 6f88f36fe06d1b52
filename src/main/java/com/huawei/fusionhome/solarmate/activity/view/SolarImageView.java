/*
 * Panel image view whose state chooses a base panel drawable and an optional corner badge, and
 * which writes one live value of its PLC item over the image when export is enabled. setImagestate
 * stores the state, records the badge resource and invalidates. onDraw draws the badge at the top
 * right and then looks up the item by msn in DeviceConfig.getPlcItems(). Which value appears is
 * chosen by ComponentsEditFragment.getCurrShowItem() at draw time.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.ComponentsEditFragment;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ValueFormatter;

import java.math.BigDecimal;

public class SolarImageView extends ImageView
{
    /**
     * Image status - green dot in the top right corner
     */
    public static final int IMAGE_GREEN_RIGHT_TOP_STATE = 1000005;

    /**
     * Picture status - gray dots
     */
    public static final int IMAGE_GRAY_RIGHT_TOP_STATE = 1000006;

    /**
     * Picture status - do not show pictures
     */
    public static final int IMAGE_NULL = 1000007;

    /**
     * Image status-red and green dots
     */
    public static final int IMAGE_RED_GREEN_RIGHT_TOP_STATE = 1000008;

    /**
     * Image status - red dot
     */
    public static final int IMAGE_RED_RIGHT_TOP_STATE = 1000009;

    /**
     * Image status - default blue panel
     */
    public static final int IMAGE_NORMAL_STATE = 1000001;

    /**
     * Image status - add the panel
     */
    public static final int IMAGE_PLUS_STATE = 1000002;

    /**
     * Image State - delete the panel
     */
    public static final int IMAGE_MINUS_STATE = 1000003;

    /**
     * Image status - red panel
     */
    public static final int IMAGE_RED_STATE = 1000004;

    private String msn; // Key of the PLC item shown by this view

    private int stringNo;// Save the string number

    /**
     * Number in the row
     */
    private int lactionindex;

    /**
     * Badge drawable for the top right corner, or 0 for none; onDraw tests it with > 0.
     */
    private int rectImageResoure = 0;

    /**
     * Public and also written by setImagestate; assigning the field directly does not change the
     * drawable.
     */
    public int imagestate = IMAGE_NORMAL_STATE;

    public SolarImageView(Context context)
    {
        super(context);
        // Applies the default state, so the blue panel drawable is set from the start.
        setImagestate(imagestate);
    }

    public SolarImageView(Context context, int solartype)
    {
        super(context);
        // A value that matches none of the IMAGE_ constants is stored but changes neither
        // drawable.
        setImagestate(solartype);
    }

    public int getImagestate()
    {
        return imagestate;
    }

    public void setImagestate(int imagestate)
    {
        this.imagestate = imagestate;
        // Every case sets both the badge and the base drawable, so a badge from the previous state
        // never carries over.
        switch (imagestate)
        {
            case IMAGE_MINUS_STATE:
                rectImageResoure = 0;
                setImageResource(R.drawable.delete_panals); // Delete panel
                break;
            case IMAGE_PLUS_STATE:
                rectImageResoure = 0;
                setImageResource(R.drawable.panals_plus); // Increase panel
                break;
            case IMAGE_NORMAL_STATE:
                rectImageResoure = 0;
                setImageResource(R.drawable.blue_panals); // Default state blue
                break;

            case IMAGE_RED_RIGHT_TOP_STATE:
                rectImageResoure = R.drawable.plus_red_circle;
                setImageResource(R.drawable.blue_panals);
                break;
            case IMAGE_NULL:
                rectImageResoure = 0;
                setImageResource(R.color.transparent);
                break;
            case IMAGE_GRAY_RIGHT_TOP_STATE:
                rectImageResoure = R.drawable.plus_gray_circle;
                setImageResource(R.drawable.blue_panals);
                break;
            case IMAGE_RED_STATE:
                rectImageResoure = 0;
                setImageResource(R.drawable.red_panals);
                break;
            case IMAGE_GREEN_RIGHT_TOP_STATE:
                // With export enabled, the bound state shows the green circle badge instead of
                // panals_is_binding.
                if (DeviceConfig.isExportEnabled())
                {
                    rectImageResoure = R.drawable.plus_green_circle;
                }
                else
                {
                    rectImageResoure = R.drawable.panals_is_binding; // Panel bound state
                }

                setImageResource(R.drawable.blue_panals);
                break;
            case IMAGE_RED_GREEN_RIGHT_TOP_STATE:
                rectImageResoure = R.drawable.panals_is_binding; // Panel bound state
                setImageResource(R.drawable.red_panals);
                break;
        }
        // Redraws so onDraw picks up the new badge.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (rectImageResoure > 0)
        {
            Paint paint = new Paint();

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inSampleSize 3 asks BitmapFactory for a scaled-down badge bitmap.
            opt.inSampleSize = 3;

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), rectImageResoure, opt);
            // The badge's right edge sits on the view's right edge at the top: x is the view width
            // minus the bitmap width.
            canvas.drawBitmap(bitmap, getWidth() - bitmap.getWidth(), 0, paint);
        }

        if (DeviceConfig.isExportEnabled())
        {
            OptimizerFileData.PLCItem plcItem = DeviceConfig.getPlcItems().get(msn);
            // No item for msn, or a status of 0, means no text is drawn over the image.
            if (plcItem == null || plcItem.getStatu() == 0)
            {
                return;
            }

            String showText = "";

            Log.i("SolarImageView", "onDraw() msn = [" + msn + "] plcItem = [" + plcItem);

            // Chooses which value to show; any other selection leaves showText empty, so no text
            // is drawn.
            switch (ComponentsEditFragment.getCurrShowItem())
            {
                case 13: // output power
                    // Raw voltage over 10 times raw current over 100, truncated to an int: 2300
                    // and 150 give 230.0 × 1.5 = 345.
                    showText = String.valueOf((int)(plcItem.getOutputdianya() * 1.0f / 10
                        * (plcItem.getOutputdianliu() * 1.0f / 100)));
                    break;
                case 14: // PV power
                    // Raw value over 10, for example 3455 gives "345.5".
                    showText = String.valueOf(plcItem.getPvPower() * 1.0f / 10);
                    break;
                case 15: // input voltage
                    showText = ValueFormatter.formatVolts(plcItem.getInputdianya());
                    break;
                case 16: // input current
                    showText = ValueFormatter.formatCurrentValue(plcItem.getInputdianliu(), 100);
                    break;
                case 17: // output voltage
                    showText = ValueFormatter.formatVolts(plcItem.getOutputdianya());
                    break;
                case 18: // output current
                    showText = ValueFormatter.formatCurrentValue(plcItem.getOutputdianliu(), 100);
                    break;
                case 19: // temperature
                    showText = ValueFormatter.formatCelsius((plcItem.getWendu()));
                    break;
                case 20: // total energy yield
                    // Raw value over 1000, for example 12345 gives 12.345 before it is formatted
                    // with ###.00.
                    showText = SolarUtils.formatDecimal(new BigDecimal(plcItem.getAllfadianliang() * 1.0f / 1000),
                        "###.00");
                    break;
                default:
                    break;
            }
            if (plcItem.getStatu() == 0)
            {
                showText = "";
            }

            if (!showText.isEmpty())
            {
                Paint paint = new Paint();
                Typeface plain = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                paint.setTypeface(plain);
                float density = getDensity();
                // Text size is 17 on screens with density above 2.0 and 10 otherwise, so a density
                // of exactly 2.0 gets 10.
                if (density > 2.0)
                {
                    paint.setTextSize(17);
                }
                else
                {
                    paint.setTextSize(10);
                }

                paint.setColor(Color.BLACK);
                // Drawn from x = 5 with the baseline at half the view height.
                canvas.drawText(showText, 5, getHeight() / 2f, paint);
                Log.i("SolarImageView", "onDraw() msn = [" + msn + "] showText = [" + showText + "] density = ["
                    + density + "]");
            }
        }
    }

    private float getDensity()
    {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return dm.density;
    }

    public String getMsn()
    {
        return msn;
    }

    public void setMsn(String msn)
    {
        this.msn = msn;
    }

    /**
     * stringNo and lactionindex are only stored and returned; this view does not read them itself.
     */
    public void setStringNo(int no)
    {
        this.stringNo = no;
    }

    public int getStringNo()
    {
        return stringNo;
    }

    public int getLactionindex()
    {
        return lactionindex;
    }

    public void setLactionindex(int lactionindex)
    {
        this.lactionindex = lactionindex;
    }

}

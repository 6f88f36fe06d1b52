/*
 * Draws a power-factor chart on a Canvas: a vertical cos ϕ axis with nine labels running from 0.80
 * up to 1.00 and back to 0.80, and a horizontal P/Pn (%) axis crossing it at the fifth label. Each
 * onDraw first recomputes origin, axis lengths and tick spacing from the view's current size, then
 * draws axes, ticks and arrows, then the points given to setInfo as strings. xCoord and yCoord
 * turn those strings into pixels, returning -999 for text that does not parse. Points are joined
 * in order and labelled A to J, and the first and last are extended flat towards 0 % and 100 %.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ScreenAdapter;

import java.util.TreeMap;

public class ChartView extends View {

    private static final String TAG = "ChartView";
    /**
     * These starting values are overwritten by calculateXScale and calculateYScale at the start of
     * each onDraw.
     */
    private int mXPoint = 100;
    private int mYPoint = 1100;
     //每两个X坐标点之间间隔的像素

    private int mXScale = 45;
    //每两个Y坐标点之间间隔的像素
    private int mYScale = 110;
    public  int mXLength = 300;
    private int mYLength = 1000;

    private String[] mXLabel = {"", "20.0", "40.0", "60.0", "80.0", "100.0"};
    private String[] mYLabel = {"0.80", "0.85", "0.90", "0.95", "1.00", "0.95", "0.90", "0.85", "0.80"};
    private String[] xmData = null;
    private String[] ymData = null;
    private String mytitle = "";
    private TreeMap<Float, Integer> yCoords = new TreeMap<Float, Integer>();
    private Paint paint,paint2,paintText,paintText2, paintText3,paintPoint, paintPoint2;
    private ScreenAdapter screenAdapter = ScreenAdapter.getInstance();

    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        // Paints are created only in this constructor, the one used when the view is inflated from
        // XML; the other two leave them null.
        super(context,attrs);
        initPaint();
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Stores the arrays without redrawing, so they show at the next onDraw and the caller has to
     * invalidate the view. xAxisVal needs at least as many entries as yAxisVal, since onDraw
     * indexes both with the same i.
     */
    public void setInfo(String yAxis, String[] yAxisVal, String[] xAxisVal) {
        this.ymData = yAxisVal;
        this.xmData = xAxisVal;
        this.mytitle = yAxis;
    }

    private void initPaint() {
        // 坐标轴
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(screenAdapter.scaleY(3));
        paint.setAntiAlias(true);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(screenAdapter.scaleY(16));

        // 坐标系数据
        paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(screenAdapter.scaleY(2));
        paint2.setAntiAlias(true);
        paint2.setColor(Color.GREEN);
        paint2.setTextSize(screenAdapter.scaleY(16));
        paintText = new Paint();
        paintText.setStyle(Paint.Style.STROKE);
        paintText.setAntiAlias(true);
        paintText.setColor(Color.DKGRAY);
        paintText.setTextSize(screenAdapter.scaleY(18));
        paintText2 = new Paint();
        paintText2.setStyle(Paint.Style.STROKE);
        paintText2.setAntiAlias(true);
        paintText2.setColor(Color.DKGRAY);
        paintText2.setTextSize(screenAdapter.scaleY(32));
        paintText3 = new Paint();
        paintText3.setStyle(Paint.Style.STROKE);
        paintText3.setAntiAlias(true);
        paintText3.setColor(Color.GREEN);
        paintText3.setTextSize(screenAdapter.scaleY(22));
        paintPoint = new Paint();
        paintPoint.setStyle(Paint.Style.STROKE);
        paintPoint.setAntiAlias(true);
        paintPoint.setStyle(Paint.Style.FILL);
        paintPoint2 = new Paint();
        paintPoint2.setStyle(Paint.Style.STROKE);
        paintPoint2.setAntiAlias(true);
        paintPoint2.setColor(Color.GREEN);
        paintPoint2.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculateXScale();

        calculateYScale();

        //画Y轴
        canvas.drawLine(mXPoint, mYPoint, mXPoint, mYPoint - mYLength, paint);
        // Nine ticks, one per mYLabel entry, spaced mYScale apart upward from mYPoint minus the
        // scaled 30 offset; tick 4 sits on the X axis.
        for (int i = 0; i < 9; i++) {
            canvas.drawLine(mXPoint, mYPoint - mYScale * i - screenAdapter.scaleY(30),
                    mXPoint + screenAdapter.scaleY(5),
                    mYPoint - mYScale * i - screenAdapter.scaleY(30), paint);
            canvas.drawText(mYLabel[i], mXPoint - screenAdapter.scaleY(40),
                    mYPoint - mYScale * i + screenAdapter.scaleY(5) - screenAdapter.scaleY(28), paintText);
        }
        //画Y轴箭头
        canvas.drawLine(mXPoint, mYPoint - mYLength, mXPoint - screenAdapter.scaleY(3),
                mYPoint - mYLength + screenAdapter.scaleY(6), paint);
        canvas.drawLine(mXPoint, mYPoint - mYLength, mXPoint + screenAdapter.scaleY(3),
                mYPoint - mYLength + screenAdapter.scaleY(6), paint);
        //原点下箭头
        canvas.drawLine(mXPoint, mYPoint, mXPoint - screenAdapter.scaleY(3), mYPoint - screenAdapter.scaleY(6), paint);
        canvas.drawLine(mXPoint, mYPoint, mXPoint + screenAdapter.scaleY(3), mYPoint - screenAdapter.scaleY(6), paint);

        //画X轴
        canvas.drawLine(mXPoint, mYPoint - mYScale * 4 - screenAdapter.scaleY(30),
                mXPoint + mXLength, mYPoint - mYScale * 4 - screenAdapter.scaleY(30), paint);
        // The mXScale > 0 test stops the loop on narrow views, where a zero or negative step would
        // never reach mXLength.
        for (int i = 0; mXScale > 0 && (mXScale * i) < mXLength; i++) {
            canvas.drawLine(mXPoint + mXScale * i, mYPoint - mYScale * 4 - screenAdapter.scaleY(30),
                    mXPoint + mXScale * i, mYPoint - mYScale * 4 - screenAdapter.scaleY(5) - screenAdapter.scaleY(30), paint);
            // mXLabel has six entries; when more ticks fit, the index runs past the array and the
            // exception is logged, leaving that tick without a label.
            try {
                canvas.drawText(mXLabel[i], mXPoint + mXScale * i - screenAdapter.scaleY(25),
                        mYPoint - mYScale * 4, paintText);
            } catch (Exception e) {
                Logger2.error(TAG, "Exception:" + e.getMessage());
            }
        }
        //画X轴箭头
        canvas.drawLine(mXPoint + mXLength, mYPoint - mYScale * 4 - screenAdapter.scaleY(30),
                mXPoint + mXLength - screenAdapter.scaleY(6), mYPoint - mYScale * 4 - screenAdapter.scaleY(30) - screenAdapter.scaleY(3), paint);
        canvas.drawLine(mXPoint + mXLength, mYPoint - mYScale * 4 - screenAdapter.scaleY(30),
                mXPoint + mXLength - screenAdapter.scaleY(6), mYPoint - mYScale * 4 - screenAdapter.scaleY(30) + screenAdapter.scaleY(3), paint);


        if (ymData != null) {
            for (int i = 0; i < ymData.length; i++) {
                if (i == 0) {
                    canvas.drawCircle(xCoord(xmData[i]), yCoord(ymData[i]), 6, paintPoint2);
                    canvas.drawText(getName(i), xCoord(xmData[i]), yCoord(ymData[i]) - screenAdapter.scaleY(15), paintText3);
                    // When the first point lies right of 0 %, a flat line joins it to the Y axis
                    // at the same height. The xCoord check ensures parseFloat succeeds.
                    if (xmData[0] != null && xCoord(xmData[0]) != -999 && Float.parseFloat(xmData[0]) > 0) {
                        canvas.drawLine(xCoord("0.0"), yCoord(ymData[i]), xCoord(xmData[i]), yCoord(ymData[i]), paint2);
                    }

                }
                // A segment and its point are drawn only when both y values parse; the first point
                // (i == 0) is drawn above without that check.
                if (i > 0 && yCoord(ymData[i - 1]) != -999 && yCoord(ymData[i]) != -999) {
                    canvas.drawLine(xCoord(xmData[i - 1]), yCoord(ymData[i - 1]), xCoord(xmData[i]), yCoord(ymData[i]), paint2);
                    canvas.drawText(getName(i), xCoord(xmData[i]), yCoord(ymData[i]) - screenAdapter.scaleY(15), paintText3);
                    canvas.drawCircle(xCoord(xmData[i]), yCoord(ymData[i]), 6, paintPoint2);
                    // When the last point lies left of 100 %, a flat line carries it to the 100 %
                    // position.
                    if (i == ymData.length - 1 && xCoord(xmData[ymData.length - 1]) != -999
                            && Float.parseFloat(xmData[ymData.length - 1]) < 100) {
                        canvas.drawLine(xCoord(xmData[i]), yCoord(ymData[i]), xCoord("100"), yCoord(ymData[i]), paint2);
                    }
                }
            }
        }

        canvas.drawText("cos\u03d5", mXPoint - screenAdapter.scaleY(10), mYPoint - mYLength - screenAdapter.scaleY(10), paintText);
        canvas.drawText("P/Pn(%)", mXPoint + mXLength + screenAdapter.scaleY(5), mYPoint - mYScale * 4 - screenAdapter.scaleY(30), paintText);
    }


    /**
     * Maps a percentage to pixels at 20 % per mXScale step; e.g. "40" gives mXPoint + 2 * mXScale,
     * the tick labelled 40.0. Null or unparsable text returns -999.
     */
    private float xCoord(String xmData) {
        float x = 0;
        try {
            x = Float.parseFloat(xmData);
        } catch (Exception e) {
            return -999;
        }
        try {
            x = mXPoint + (x / 20f) * (mXScale);
        } catch (Exception e) {
            Logger2.warn(TAG, "XCoordException");
        }
        return x;
    }

    /**
     * A positive value v lies (1 - v) / 0.25 steps of mYScale above the X axis, so 1 sits on the
     * axis and 0.95 is 0.2 * mYScale above it. A negative value rises |v| / 0.25 steps from the
     * lowest tick, so -1 also lands on the axis, as does 0. Null or unparsable text returns -999.
     */
    private float yCoord(String ymData) {
        float xx = 0f;
        try {
            xx = Float.parseFloat(ymData);
        } catch (Exception e) {
            return -999;
        }
        try {
            if (xx > 0f) {
                xx = (float) (mYPoint - ((float) (4 * mYScale) + ((1 - xx )/ 0.25) * mYScale ) - screenAdapter.scaleY(30));
            } else if (xx < 0) {
                xx = (float) (mYPoint - ((Math.abs(xx)) / 0.25) * mYScale - screenAdapter.scaleY(30));
            } else if (xx == 0) {
                xx = mYPoint - 4 * mYScale - screenAdapter.scaleY(30);
            }
        } catch (Exception e) {
            Logger2.warn(TAG, "YCoordException");
        }
        return xx;
    }

    /**
     * With width 1000 and scaled offsets of 120 and 10, mXLength is 880 and mXScale is 880 / 5 -
     * 10 = 166, so ticks 0 to 5 fit inside the axis and each gets a label.
     */
    private Integer calculateXScale(){
        mXPoint = screenAdapter.scaleY(40);
        mXLength = getWidth() - screenAdapter.scaleY(120);
        mXScale = ((mXLength / 5) - screenAdapter.scaleY(10));
        return mXScale;
    }

    /**
     * Integer division happens before multiplying: height 1001 gives mYLength 250 * 3 = 750, and
     * with a scaled offset of 10 mYScale is 750 / 8 - 10 = 83.
     */
    private Integer calculateYScale(){
        mYPoint = getHeight() -screenAdapter.scaleY( 100);
        mYLength = getHeight() / 4 * 3;
        mYScale = ((mYLength / 8) - screenAdapter.scaleY(10));
        return mYScale;
    }


    /**
     * Indexes 0 to 9 map to A to J; any other index gets an empty label.
     */
    private String getName(int n) {
        switch (n) {
            case 0:
                return "A";
            case 1:
                return "B";
            case 2:
                return "C";
            case 3:
                return "D";
            case 4:
                return "E";
            case 5:
                return "F";
            case 6:
                return "G";
            case 7:
                return "H";
            case 8:
                return "I";
            case 9:
                return "J";
        }
        return "";
    }

}

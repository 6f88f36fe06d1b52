/*
 * Draws a circular progress ring with its percentage label: a grey full circle, a green arc sized
 * from the progress, and the text centred inside. setProgress turns a percentage into arc degrees
 * and a label, then redraws. setValueColor only sets the text colour that the next draw uses. The
 * view measures itself as a fixed square of diameter plus stroke width.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.huawei.fusionhome.solarmate.utils.SolarUtils;

/**
 * 圆形进度条View
 */
public class CricleProgress extends View {
    private int progress = 85;
    private Paint paint;
    private int radius;
    private RectF rectF;
    private Paint textPaint;
    private String textProgress = "23%";
    private int strokeWidth;
    private int color;

    public CricleProgress(Context context, int radius) {
        super(context);
        this.radius = radius;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        strokeWidth = SolarUtils.dpToPixels(context, 2);
        paint.setStrokeWidth(strokeWidth);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(SolarUtils.dpToPixels(context, 8));
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.parseColor("#00b924"));

        // The arc bounds are inset by half the stroke because the stroke straddles the path, so it
        // stays inside the measured square; radius 30 and stroke 6 give bounds 3 to 63 in a
        // 66-pixel view.
        rectF = new RectF(strokeWidth / 2f, strokeWidth / 2f, strokeWidth / 2f + radius * 2, strokeWidth / 2f
                + radius * 2);
    }

    public void setValueColor(int color) {
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (paint == null || textPaint == null || rectF == null) {
            return;
        }
        paint.setColor(Color.parseColor("#dcdcdc"));
        // 画圆
        canvas.drawCircle(radius + strokeWidth / 2, radius + strokeWidth / 2, radius, paint);
        if (progress > 0) {
            // 画弧
            paint.setColor(Color.parseColor("#00b924"));
            // The sweep runs clockwise from 0 degrees, which is the 3 o'clock position, by
            // progress degrees.
            canvas.drawArc(rectF, 0, progress, false, paint);
            // 写文字
            Rect bounds = getTextBound(textProgress);
            int x = (getMeasuredWidth() - bounds.width()) / 2;
            // y is a baseline, and placing it at the bottom of a text-height box centred
            // vertically puts the text in the middle.
            int y = getMeasuredHeight() - (getMeasuredHeight() - bounds.height()) / 2;
            textPaint.setColor(color);
            canvas.drawText(textProgress, x, y, textPaint);
        }

    }

    // 获取Bounds
    private Rect getTextBound(String content) {
        if (content == null) {
            content = "";
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(content, 0, content.length(), bounds);
        return bounds;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int len = radius * 2 + strokeWidth;
        setMeasuredDimension(len, len);
    }

    public void setProgress(float progress) {
        this.progress = 0;
        textProgress = "";
        // The label uses the float's string form, so 50 becomes "50.0%".
        textProgress = progress + "%";
        // The percentage becomes whole degrees plus one: 50 gives 18000/100 + 1 = 181, 0 gives 1,
        // and 100 gives 361, which is clamped to 360.
        this.progress = (int) (progress * 360f) / 100 + 1;
        if (this.progress > 360) {
            this.progress = 360;
        }
        invalidate();

    }
}

/*
 * Draws a 270-degree ring gauge with a value string in the centre, a percentage below it and a
 * caption near the bottom. setData stores the texts, turns the percentage into a sweep angle by
 * multiplying by 2.7, and posts a message that after 500 ms copies that angle into mStepProgress
 * and asks for a redraw. The coloured arc therefore appears in one step rather than growing.
 * onDraw recomputes the radius from the measured height on every draw, so a radius from
 * setOtherProperty or onMeasure only affects stroke widths and the minimum size.
 */
package com.huawei.fusionhome.solarmate.activity.user;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

public class ArcProgressView extends View
{
    /**
     * 最小半径
     */
    private static final float MIN_RADIUS = 50f;

    /**
     * 弧线半径
     */
    private float mRadius;

    /**
     * 弧线背景颜色
     */
    private int mArcBackgroundColor;

    /**
     * 进度颜色
     */
    private int mProgressColor;

    /**
     * 进度步长
     */
    private int mStepProgress;

    /**
     * 扩充矩形
     */
    private RectF mRectF;

    /**
     * One paint serves both arcs and all texts, so each step resets style, colour and width first.
     * The last shadow layer set in drawText is never cleared and stays on for the progress arc
     * drawn after it.
     */
    private Paint mPaint;

    /**
     * Caption near the bottom edge; it starts as a string resource, setData replaces it, and it is
     * skipped when null or empty.
     */
    private String mFlagName;

    /**
     * Reused for every text-bounds measurement, so its contents are only valid right after a
     * getTextBounds call.
     */
    private Rect mRect;

    /**
     * 底部画笔大小
     */
    private int mBackPaintWidth;

    /**
     * 进度画笔大小
     */
    private int mProPaintWidth;

    /**
     * Centre text, null until setData; while null or empty it is drawn as an empty string, with
     * the bounds measured from "1KW" instead.
     */
    private String mGlValue;

    /**
     * 设置进度
     *
     * @param stepProgress stepProgress
     */
    public void setStepProgress(int stepProgress)
    {
        // Takes a sweep in degrees, not a percentage. It is drawn only if not above mMaxProgress,
        // and a pending message from setData overwrites it.
        mStepProgress = stepProgress;
    }

    public ArcProgressView(final Context context)
    {
        this(context, null);
    }

    public ArcProgressView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ArcProgressView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initData();
    }

    private void initData()
    {
        mRadius = MIN_RADIUS;

        mStepProgress = 0;

        // With the default radius 50, 50 / 40 = 1.25 truncates to a 1 px stroke.
        mBackPaintWidth = (int)(mRadius / 40);
        mProPaintWidth = (int)(mRadius / 40);

        mArcBackgroundColor = getResources().getColor(android.R.color.white);
        mProgressColor = getResources().getColor(R.color.home_pager_text_color_1);

        mFlagName = getResources().getString(R.string.ele_rate);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mRectF = new RectF();
        mRect = new Rect();
    }

    /**
     * 设置属性
     *
     * @param radius 半径
     * @param backPaintSize 底部画笔宽度
     * @param proPaintSize 进度画笔宽度
     * @param arcBgColor 弧线背景颜色
     * @param progressColor 进度颜色
     */
    public void setOtherProperty(final float radius, final int backPaintSize, final int proPaintSize, final int arcBgColor, final int progressColor)
    {
        // A radius other than MIN_RADIUS stops onMeasure from replacing the stroke widths, though
        // onDraw still overwrites mRadius itself.
        this.mRadius = radius;
        this.mBackPaintWidth = backPaintSize;
        this.mProPaintWidth = proPaintSize;
        this.mArcBackgroundColor = arcBgColor;
        this.mProgressColor = progressColor;
    }

    /**
     * 设置数据
     *
     * @param power 进度值
     * @param unit 底部显示的名称
     * @param value 值
     */
    public void setData(final double power, final String unit, final String value)
    {
        this.mFlagName = unit;
        this.mGlValue = value;
        // power is a percentage: 50 gives 135 degrees (half the ring) and 100 gives the full 270.
        this.mMaxProgress = getMaxProgress(power);
        // Message what 0 is the only code the handler acts on.
        handler.sendEmptyMessageDelayed(0, 500);
    }

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            if (msg.what == 0)
            {
                // Truncating to int keeps mStepProgress equal to (int)mMaxProgress, so the check
                // in onDraw passes and the arc is drawn.
                mStepProgress = (int)mMaxProgress;
                postInvalidate();
            }
        }
    };

    /**
     * Target sweep in degrees; 0 until setData runs.
     */
    private float mMaxProgress;

    @Override
    protected void onDraw(final Canvas canvas)
    {
        int view_width = getMeasuredWidth();
        float view_height = getMeasuredHeight();

        // For example, height 300 gives radius 100, whatever was set before.
        mRadius = view_height / 3;

        // With width 400, height 300 and a 2 px stroke, the box is left 98, right 302, top 48,
        // bottom 252.
        float left = view_width / 2f - mRadius - mProPaintWidth;
        float right = view_width / 2f + mRadius + mProPaintWidth;
        float top = view_height / 2f - mRadius - mProPaintWidth;
        float bottom = view_height / 2f + mRadius + mProPaintWidth;

        // 设置圆轮廓
        mRectF.set(left, top, right, bottom);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mArcBackgroundColor);
        mPaint.setStrokeWidth(mBackPaintWidth);
        // Canvas angles run clockwise from 3 o'clock, so starting at 135 and sweeping 270 leaves
        // the gap centred at the bottom.
        canvas.drawArc(mRectF, 135, 270, false, mPaint);
        drawText(canvas);

        // 画进度条
        if (mStepProgress <= (int)mMaxProgress)
        {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mProgressColor);
            mPaint.setStrokeWidth(mProPaintWidth);
            canvas.drawArc(mRectF, 135, mStepProgress, false, mPaint);
        }
    }

    private void drawText(final Canvas canvas)
    {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(android.R.color.white));
        mPaint.setTextSize(SolarUtils.dpToPixels(getContext(), 24f));
        mPaint.setShadowLayer(4, 4, 4, Color.parseColor("#50333333"));
        // Bounds come from the real value when present so that it can be centred; otherwise a
        // sample string gives a plausible height.
        if (mGlValue != null && !mGlValue.isEmpty())
        {
            mPaint.getTextBounds(mGlValue, 0, mGlValue.length(), mRect);
        }
        else
        {
            mPaint.getTextBounds("1KW", 0, "1KW".length(), mRect);
        }

        int text_width = mRect.width();
        int text_height = mRect.height();
        // Integer division makes the x position whole pixels; the y is a baseline half a text
        // height above the centre, so the value sits just above the middle.
        float text_x = getMeasuredWidth() / 2 - text_width / 2;
        float text_y = getMeasuredHeight() / 2 - text_height / 2;
        canvas.drawText(mGlValue == null ? "" : mGlValue, text_x, text_y, mPaint);

        // Reverses the 2.7 factor: a sweep of 135 shows "50%", and 134 truncates to "49%".
        String progressTxt = (int)(mStepProgress / 2.7) + "%";
        mPaint.setTextSize(SolarUtils.dpToPixels(getContext(), 18f));
        mPaint.setShadowLayer(4, 4, 4, Color.parseColor("#35333333"));
        mPaint.getTextBounds(progressTxt, 0, progressTxt.length(), mRect);
        int progress_txt_width = mRect.width();
        int progress_txt_height = mRect.height();
        float progress_txt_x = getMeasuredWidth() / 2f - progress_txt_width / 2f;
        // Baseline half a radius below the centre, under the value text.
        float progress_text_y = getMeasuredHeight() / 2f + mRadius / 2 - progress_txt_height / 2f;
        canvas.drawText(progressTxt, progress_txt_x, progress_text_y, mPaint);

        if (mFlagName != null && !mFlagName.isEmpty())
        {
            mPaint.setTextSize(SolarUtils.dpToPixels(getContext(), 16f));
            mPaint.setShadowLayer(4, 4, 4, Color.parseColor("#50333333"));
            mPaint.getTextBounds(mFlagName, 0, mFlagName.length(), mRect);
            int text_width_added = mRect.width();
            // The names are swapped: y is the horizontal start and x is the baseline, 70 px above
            // the bottom edge.
            float y = getMeasuredWidth() / 2 - text_width_added / 2;
            float x = getMeasuredHeight() - 70;
            canvas.drawText(mFlagName, y, x, mPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int specWidthSize = resolveMeasured(widthMeasureSpec, getSuggestedMinimumWidth());
        final int specHeightSize = resolveMeasured(heightMeasureSpec, getSuggestedMinimumHeight());
        setMeasuredDimension(specWidthSize, specHeightSize);
        // Runs only while the radius is untouched. For example, 205 x 300 gives 205 / 2.05 = 100,
        // then strokes of 2 px.
        if (mRadius == MIN_RADIUS)
        {
            mRadius = Math.min(specWidthSize, specHeightSize) / 2.05f;
            mBackPaintWidth = (int)(mRadius / 40);
            mProPaintWidth = (int)(mRadius / 40);
        }
    }

    /**
     * AT_MOST gives the smaller of the limit and the wanted size, UNSPECIFIED gives the wanted
     * size, and EXACTLY or an unknown mode takes the spec size.
     */
    private int resolveMeasured(final int measureSpec, final int desired)
    {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec))
        {
            case MeasureSpec.AT_MOST:
                result = Math.min(specSize, desired);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = desired;
                break;
            case MeasureSpec.EXACTLY:
            default:
                result = specSize;
        }
        return result;
    }

    @Override
    protected int getSuggestedMinimumHeight()
    {
        // With the default 1 px stroke this is 102 px, unless the base class asks for more.
        int defaultSize = 100 + 2 * mProPaintWidth;
        return Math.max(defaultSize, super.getSuggestedMinimumHeight());
    }

    @Override
    protected int getSuggestedMinimumWidth()
    {
        int result = 100 + 2 * mProPaintWidth;
        return Math.max(result, super.getSuggestedMinimumWidth());
    }

    /**
     * 获取进度
     *
     * @param power 进度值
     * @return 圆弧进度
     */
    private float getMaxProgress(final double power)
    {
        // Maps 0–100 onto 0–270 degrees, the full sweep of the ring.
        return (float)(power * 2.7);
    }
}

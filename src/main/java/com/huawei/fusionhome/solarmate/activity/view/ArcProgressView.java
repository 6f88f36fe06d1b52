/*
 * Draws a 270-degree gauge arc with a kW value and a percentage at its centre, and animates both
 * toward the targets given to setData. setData turns a percentage into a sweep angle at 2.7
 * degrees per percent and posts two delayed handler messages. Message 0 grows the sweep in
 * 5-degree steps, and message 1 grows the shown power by a fiftieth of the maximum, each
 * re-posting itself every 30 ms until it reaches its target. Each step calls postInvalidate, and
 * onDraw renders the current state. onMeasure sizes the arc to the smaller side of the view.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.fusionhome.R;

/**
 * View - 圆弧进度条
 */
public class ArcProgressView extends View {

    /**
     * Radius before the first measure and the base of the suggested minimum size.
     */
    private static final float MIN_RADIUS = 50;

    private final static String TAG = "ArcProgressView";

    private float mRadius;

    /**
     * Current sweep in degrees; it also drives the percentage text, where 270 degrees reads 100%.
     */
    private int mStepProgress;

    private int mBackPaintWidth;

    private int mProPaintWidth;

    private int mArcBackgroundColor;

    private int mProgressColor;

    private RectF mRectF;

    private Rect mRect;

    private Paint mPaint;

    private double mGlValue=0.0;

    private String mFlagName;

    private double mMaxPower;

    /**
     * Target sweep in degrees from getMaxProgress.
     */
    private float mMaxProgress;

    /**
     * Power added per animation tick, one fiftieth of mMaxPower, so the count reaches its target
     * in about 50 ticks.
     */
    private double powerStep;

    public void setStepProgress(int mStepProgress) {
        this.mStepProgress = mStepProgress;
    }

    public void setmGlValue(double mGlValue) {
        this.mGlValue = mGlValue;
    }

    public ArcProgressView(Context context) {
        this(context, null);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);

        initData();
    }

    private void initData() {
        mRadius = MIN_RADIUS;
        mStepProgress = 0;
        mBackPaintWidth = (int) (mRadius /30);
        mProPaintWidth = (int) (mRadius /30);
        mArcBackgroundColor = getResources().getColor(android.R.color.white);
        mProgressColor = getResources().getColor(R.color.home_pager_text_color_1);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mRectF = new RectF();
        mRect = new Rect();
    }

    /**
     * @param radius:         半径
     * @param backPaintWidth: 背景圆弧画笔宽度
     * @param proPaintWidth:  进度的圆弧画笔宽度
     * @param backgroundColor 背景色
     * @param progressColor   进度颜色
     */
    public void setOtherProperty(float radius, int backPaintWidth, int proPaintWidth, int backgroundColor, int progressColor ) {
        // onMeasure recomputes the radius and both stroke widths, so those values last only until
        // the next measure; the colours persist.
        mRadius = radius;
        mBackPaintWidth = backPaintWidth;
        mProPaintWidth = proPaintWidth;
        mArcBackgroundColor = backgroundColor;
        mProgressColor = progressColor;
    }

    //进度传递过来之后直接开始执行动画了，不需要重新绑定数据了，调用下面这个方法即可
    public void setData(double npower,String name,double max){
        mFlagName=name;
        mMaxPower=max;
        // Neither mStepProgress nor mGlValue is reset here, so a later call animates on from the
        // values already reached.
        powerStep=mMaxPower/50;
        mMaxProgress=getMaxProgress(npower);
        // Both animations start after 500 ms and then run under their own message codes.
        handler.sendEmptyMessageDelayed(0,500);
        handler.sendEmptyMessageDelayed(1,500);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        //圆弧RectF
        float left = mProPaintWidth;
        float top = mProPaintWidth;
        // Centres the square arc box along the longer side; e.g. 300 by 200 gives a radius of
        // about 97.6, a stroke of 3, and left = 3 + 50 = 53.
        if (width > height) {
            left =  left + (width - height)/2f;
        } else {
            top = top + (height - width)/2f;
        }
        float right = left + mRadius *2f;
        float bottom = top + mRadius *2f;
        mRectF.set(left, top, right, bottom);

        //绘制背景圆弧
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mArcBackgroundColor);
        mPaint.setStrokeWidth(mBackPaintWidth);
        // Starting at 135 degrees and sweeping 270 leaves the 90-degree gap at the bottom.
        canvas.drawArc(mRectF, 135, 270, false, mPaint);

        //绘制文字
        drawText(canvas);
        //绘制当前进度的弧线
        if (mStepProgress <= (int)mMaxProgress) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mProgressColor);
            mPaint.setStrokeWidth(mProPaintWidth);
            canvas.drawArc(mRectF, 135, mStepProgress, false, mPaint);
        }
    }

    private void drawText(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        String text = "0.0%";
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(android.R.color.holo_green_light));
        // The cast drops the fraction, so 12.8 is shown as 12kW.
        String powerText= (int)mGlValue+"kW";
        mPaint.setTextSize((float) (mRadius /2.6));
        if (powerText != null && !powerText.isEmpty()) {
            mPaint.getTextBounds(powerText, 0, powerText.length(), mRect);
        } else {
            mPaint.getTextBounds("1KW", 0, "1KW".length(), mRect);
        }

        int textWidth = mRect.width();
        int textHeight = mRect.height();
        float textX = mProPaintWidth + mRadius - textWidth / 2f;
        // Adding a third of the text height lowers the baseline so the value sits near the arc's
        // centre.
        float textY = mProPaintWidth + mRadius + textHeight/3f;
        if (width > height) {
            textX = textX + (width - height)/2f;
        } else {
            textY = textY + (height - width)/2f;
        }
        canvas.drawText(powerText, textX, textY, mPaint);
        // Converts the sweep back to percent; e.g. 135 degrees / 2.7 gives 50%.
        text=(int)(mStepProgress/2.7)+"%";
//目前发电占比
        mPaint.setTextSize(mRadius / 7f);
        mPaint.getTextBounds(text, 0, text.length(), mRect);

        textWidth = mRect.width();
        int textHeight1 = mRect.height();
        textX = mProPaintWidth + mRadius - textWidth / 2f;
        // Places the percentage below the power value by the height of both lines.
        textY = mProPaintWidth + mRadius + textHeight1+textHeight;
        if (width > height) {
            textX = textX + (width - height)/2f;
        } else {
            textY = textY + (height - width)/2f;
        }
        canvas.drawText(text, textX, textY, mPaint);

//名称
        if (mFlagName != null && !mFlagName.isEmpty()) {
            mPaint.setTextSize(mRadius / 6f);
            mPaint.getTextBounds(mFlagName, 0, mFlagName.length(), mRect);
        } else {
            return;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveMeasured(widthMeasureSpec, getSuggestedMinimumWidth());
        int height = resolveMeasured(heightMeasureSpec, getSuggestedMinimumHeight());
        setMeasuredDimension(width, height);
        // Dividing by 2.05 instead of 2 leaves room for the stroke; e.g. a 205 px side gives
        // radius 100 and strokes of 3.
        mRadius = Math.min(width, height)/2.05f;
        mBackPaintWidth = (int) (mRadius /30);
        mProPaintWidth = (int) (mRadius /30);
    }

    /**
     * 根据xml的设定获取宽高
     */
    private int resolveMeasured(int measureSpec, int defaultSize) {
        int result = defaultSize;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                result = defaultSize;
                break;
            case MeasureSpec.AT_MOST:
                // With wrap_content the view takes the suggested minimum, capped by the parent's
                // limit.
                result = Math.min(specSize, defaultSize);
                break;
            case MeasureSpec.EXACTLY:
            default:
                result = specSize;
                break;
        }
        return result;
    }

    private float getMaxProgress(double npower){
        // 270 degrees over 100 percent; e.g. 50 gives a 135-degree target.
        return (float) (npower*2.7);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Before the first measure the stroke is 50/30 = 1, giving 50 + 2 + 50 = 102.
        int temp = (int) ( MIN_RADIUS + mProPaintWidth*2 + 50);
        int dform = super.getSuggestedMinimumHeight();
        return Math.max(temp, dform);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        int temp = (int) ( MIN_RADIUS + mProPaintWidth*2 + 50);
        int dform = super.getSuggestedMinimumWidth();
        return Math.max(temp, dform);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    if (mStepProgress<=mMaxProgress) {
                        // With a target of 12, the sweep goes 0, 5, 10, then 15 overshoots and is
                        // clamped to 12, and no further message is posted.
                        mStepProgress += 5;
                        if (mStepProgress>mMaxProgress){
                            mStepProgress=(int)mMaxProgress;
                        }else {
                            handler.sendEmptyMessageDelayed(0, 30);
                        }
                        postInvalidate();
                    }else {
                        return;
                    }
                    break;
                case 1:
                    // Same pattern for power: the value is clamped to mMaxPower once a step passes
                    // it, and re-posting stops.
                    if (mGlValue<=mMaxPower) {
                        mGlValue += powerStep;
                        if (mGlValue>mMaxPower){
                            mGlValue=mMaxPower;
                        }else {
                            handler.sendEmptyMessageDelayed(1, 30);
                        }
                        postInvalidate();
                    }else {
                        return;
                    }
                    break;
            }
        }
    };
}

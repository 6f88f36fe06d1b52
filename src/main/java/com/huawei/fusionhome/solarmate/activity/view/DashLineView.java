/*
 * Draws one horizontal dashed line across the vertical middle of the view. Colour, dash length,
 * gap and stroke width come from XML attributes when they are given, and from fixed defaults
 * otherwise. initPaint must run after those values are set, because it builds them into the Paint
 * and its DashPathEffect. onSizeChanged keeps the stored width and height current, and both onDraw
 * and wrap_content measuring read them.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.fusionhome.R;

public class DashLineView extends View {

    //绘制风格
    private Paint  mPaint;
    //绘制路径:Path
    private Path   mPath;
    //布局高度
    private int    mCanvasHeight;
    //布局宽度
    private int    mCanvasWidth;
    //画笔颜色，默认为黑色
    private int    mColor;
    //一段实线的长度
    private float  mLineWidth;
    //画笔宽度
    private float  mStrokeWidth;
    //每段间隔的长度
    private float  mLineSpace;

    public DashLineView(Context context) {
        this(context, null);
    }

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVariable();
        if (attrs != null) {
            getXmlAttribute(context, attrs);
        }
        else {
            mColor = Color.BLACK;
            mLineWidth = 15f;
            mStrokeWidth = 3f;
            mLineSpace = 5f;
        }
        initPaint();
    }

    /**
     * 初始化变量
     */
    private void initVariable() {
        // These start values are the size used for wrap_content before the first layout. The
        // height also serves as the default stroke width read from XML.
        mCanvasHeight = 3;
        mCanvasWidth = 100;
    }

    /**
     * 初始化绘图参数
     */
    private void initPaint() {
        //把抗锯齿打开
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //设置画笔颜色，默认黑色
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        //设置画笔宽度
        mPaint.setStrokeWidth(mStrokeWidth);
        //设置间隔样式：实线长度与间隔长度
        Float[] value = {mLineWidth, mLineSpace};
        // The intervals are {dash, gap} with phase 0, so the line begins with a full dash at x 0.
        PathEffect effect = new DashPathEffect(new float[] {value[0], value[1]}, 0);
        mPaint.setPathEffect(effect);
        //Path初始化
        mPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer half of the height, so a 3-pixel-high view draws its line at y 1.
        int mid = mCanvasHeight / 2;
        //重置Path
        mPath.reset();
        mPath.moveTo(0, mid);
        //水平线
        mPath.lineTo(mCanvasWidth, mid);
        //绘制路径
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * 获取xml属性参数
     *
     * @param context
     * @param attrs
     */
    private void getXmlAttribute(Context context, AttributeSet attrs) {
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.DashLineView, 0, 0);
        // Attributes are read by index, so indexes 0 to 3 must match the DashLineView styleable's
        // entries for colour, dash length, stroke width and gap.
        mColor = typeArray.getColor(0, Color.BLACK);
        mLineWidth = typeArray.getDimension(1, 15f);
        mStrokeWidth = typeArray
                .getDimension(2, mCanvasHeight);
        mLineSpace = typeArray.getDimension(3, 5f);
        //TypedArray是一个共享资源，所以用完之后必须recycle
        typeArray.recycle();
    }

    /**
     * 获取布局宽度和高度
     *
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This also runs on the first layout, replacing the start values from initVariable.
        mCanvasWidth = getWidth();
        mCanvasHeight = getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //获取宽度用于在wrap_content时设置对应的默认宽度值。
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both dimensions come from the three-argument getDefaultSize below, which replaces the
        // size super.onMeasure set.
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec, true), getDefaultSize(
                        getSuggestedMinimumHeight(), heightMeasureSpec, false));
    }

    /**
     * 获取默认宽度大小
     *
     * @param size
     * @param measureSpec
     * @param width
     * @return
     */
    public int getDefaultSize(int size, int measureSpec, boolean width) {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        // EXACTLY takes the parent's size and UNSPECIFIED takes the suggested minimum. AT_MOST
        // (wrap_content) takes the last stored size, which is 100 by 3 before any layout.
        switch (MeasureSpec.getMode(measureSpec)) {
        case MeasureSpec.UNSPECIFIED:
            result = size;
            break;
        case MeasureSpec.AT_MOST:
            if (width) {
                result = mCanvasWidth;
            }
            else {
                result = mCanvasHeight;
            }
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        }
        return result;
    }
}

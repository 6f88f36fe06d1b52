/*
 * Draws a flow path as a row of filled dots laid on a grid whose step is 4*radiu, and animates it
 * by showing one dot as a triangle pointing the way of flow, moving from dot to dot about every
 * STAY_TIME ms. An orientation code (VERTICAL or HORIZONTAL combined with INCREASE or DECREASE)
 * picks one of four layouts in initData. initData also rounds width and height to the grid and
 * sets the animation time, and onMeasure reports those rounded sizes. A ValueAnimator counting
 * over the dot indexes drives onDraw through initValue, and cancelling it starts any linked next
 * lines. A FlowLineGroup can instead set the triangle index from outside through setCurrentValue.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlowLine extends View implements ValueAnimator.AnimatorUpdateListener {

    public static final int RADIU = 8;
    /**
     * Direction flags are separate bits, so an axis and a sense combine with OR, e.g. VERTICAL |
     * INCREASE = 257, and every switch matches those sums.
     */
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 16;
    public static final int INCREASE = 256;
    public static final int DECREASE = 4096;
    /**
     * Milliseconds per dot; a line's duration is its dot count times this, e.g. 3 dots give 1500
     * ms.
     */
    public static final int STAY_TIME = 500;

    private static final String TAG = "FlowLine";
    /**
     * Dot centers in animation order; the dot whose index equals initValue is drawn as the
     * triangle. FlowLineGroup reads this list directly for its size.
     */
    public List<FlowPoint> points;

    // 圆点的半径
    private int radiu = RADIU;
    // 画笔
    private Paint mPaint;
    // 等边三角形绘制路径
    private Path mPath;
    // 动画ValueAnimator
    private ValueAnimator mValueAnimator;
    // 父控件传进来的具体所赋的宽高值
    private int width, height;
    // 父控件传进来的具体所赋的宽高值
    private int mTmpHeight;
    /**
     * Requested sizes before grid rounding; setWidth and setHeight compare against these, and
     * getData restores height from originalHeight before rounding.
     */
    private int originalWidth;
    private int originalHeight;
    // FlowLine绘制方向
    private int oritention;
    // 该条线的动画时间
    private int time;
    // 当前绘制为三角形的圆点下标，-1表示没有
    private int initValue = -1;
    // 是否有逆向梯度的需求
    private boolean isReversed = false;
    // 是否停止动画
    private boolean isStoped = true;
    // 下一条的FlowLine
    private FlowLine[] nextFlowLine;
    // 是否有其他样式的需求
    private boolean mOtherType = false;
    // 调试打印是否开启
    private boolean mDebug = false;

    /**
     * 每个圆点的坐标点
     */
    private static class FlowPoint {
        public float positionX, positionY;
        /**
         * Same kind of code as the line's orientation; getTriangle uses it to point this dot's
         * arrow, and reverse flips it dot by dot.
         */
        public int orientation;

        @Override
        public String toString() {
            return "[" + positionX + ":" + positionY + ":" + orientation + "]";
        }
    }

    /**
     * Used by layout inflation. It leaves points empty and width, height and the animator unset,
     * so nothing is drawn, onMeasure reports 0 by 0, and startAnimation only logs and returns.
     */
    public FlowLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        radiu = RADIU;
        mOtherType = false;
        isReversed = false;
        isStoped = true;
        points = new ArrayList<FlowPoint>();
        mDebug = false;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor("#00b924"));
        mPaint.setStyle(Paint.Style.FILL);
    }

    public FlowLine(Context context, int width, int height, int radiu, int oritention) {
        this(context, null);
        mTmpHeight = height;
        this.width = width;
        this.height = height;
        this.radiu = radiu;
        this.oritention = oritention;
        originalWidth = width;
        originalHeight = height;

        // initData must run first, because initAnimator takes its range from the point count and
        // its duration from the time that initData sets.
        initData();
        if (points != null) {
            initAnimator(0, points.size());
        }
    }

    public FlowLine(Context context, int width, int height, int radiu, int oritention, boolean otherType) {
        this(context, null);
        mOtherType = otherType;
        mTmpHeight = height;
        this.width = width;
        this.height = height;
        this.radiu = radiu;
        this.oritention = oritention;
        originalWidth = width;
        originalHeight = height;

        initData();
        if (points != null) {
            initAnimator(0, points.size());
        }
    }

    /**
     * A value equal to the last requested width is ignored, so repeated calls neither rebuild the
     * dots nor restart the animator.
     */
    public void setWidth(int width) {
        if (width != originalWidth) {
            originalWidth = width;
            this.width = width;
            rebuildPoints();
        }
    }

    private void rebuildPoints() {
        initData();
        // initData always builds the forward order, so a reversed line clears the flag first
        // (reverse returns early while it is set) and then reverses again.
        if (isReversed) {
            isReversed = false;
            reverse();
        }
        boolean running = mValueAnimator != null && mValueAnimator.isRunning();
        if (running) {
            // Listeners are removed before cancel so that the cancel's end callback does not start
            // the next lines; the old animator is then dropped.
            mValueAnimator.removeAllListeners();
            mValueAnimator.removeAllUpdateListeners();
            mValueAnimator.cancel();
        }
        // A new animator picks up the new dot count and time, and it is restarted only if the old
        // one was running; isStoped keeps its value.
        initAnimator(0, points.size());
        if (running) {
            mValueAnimator.start();
        }
    }

    public void setHeight(int height) {
        if (height != originalHeight) {
            originalHeight = height;
            this.height = height;
            rebuildPoints();
        }
    }

    /**
     * 设置比这个FlowLine后执行动画的FlowLine
     */
    public void setNextFlowLine(FlowLine... nextFlowLine) {
        this.nextFlowLine = nextFlowLine;
    }

    public List<FlowPoint> getPoints() {
        return points;
    }

    /**
     * 计算每个圆点的坐标
     */
    private void initData() {
        if (mDebug) {
            Logger2.debug(TAG, "oritention:" + oritention);
        }

        // An orientation code outside the four sums leaves the points and sizes unchanged.
        switch (this.oritention) {
            case VERTICAL | INCREASE:
                if (mDebug) {
                    Logger2.debug(TAG, "initData:0");
                }
                getData();
                break;
            case HORIZONTAL | INCREASE:
                if (mDebug) {
                    Logger2.debug(TAG, "initData:2");
                }
                getData3();
                break;
            case VERTICAL | DECREASE:
                if (mDebug) {
                    Logger2.debug(TAG, "initData:1");
                }
                getData2();
                break;
            case HORIZONTAL | DECREASE:
                if (mDebug) {
                    Logger2.debug(TAG, "initData:3");
                }
                getData4();
                break;
            default:
                break;
        }
    }

    /**
     * Only the dots are rebuilt: the animator keeps its old range and duration, and the reversed
     * state is not applied again.
     */
    public void setOritention(int oritention) {
        if (this.oritention == oritention) {
            return;
        }

        this.oritention = oritention;
        initData();
    }

    /**
     * 增梯度的计算方式
     */
    private void getData() {
        // Builds an L shape: a column going down from y = 2*radiu at x = 2*radiu, then a row going
        // right along the last dot's y. With radiu 8, originalHeight 100 and width 0, height
        // rounds to 96, dots fall at y 16, 48 and 80, and width becomes 32 with no row, so time is
        // 1500 ms.
        final int multi = 4;
        if (points == null) {
            points = new ArrayList<FlowPoint>();
        }
        points.clear();
        float x = 2 * radiu, y = radiu;
        y += radiu;
        height = originalHeight;
        height = getAdjustValue(height);
        while (y < height) {
            FlowPoint point = new FlowPoint();
            point.positionX = x;
            point.positionY = y;
            point.orientation = INCREASE | VERTICAL;
            points.add(point);
            y += multi * radiu;
        }
        // y has gone one step past the last column dot, so it steps back, and the row starts one
        // grid step to the right, at x = 6*radiu.
        y -= multi * radiu;
        x += multi * radiu;
        if ((width) != 0) {
            // Only the width past 8*radiu is rounded, so the row ends on the grid counted from the
            // column; e.g. radiu 8 and width 200 give 64 + 128 = 192, with dots at x 48 to 176.
            int temp = 2 * radiu + (int) x;
            width = temp + getAdjustValue((width) - temp);
            while (x < width) {
                FlowPoint point = new FlowPoint();
                point.positionX = x;
                point.positionY = y;
                point.orientation = INCREASE | HORIZONTAL;
                points.add(point);
                x += multi * radiu;
            }
        } else {
            // A zero width means a column only; width becomes one grid step so the view still fits
            // the dots.
            width = multi * radiu;
        }
        time = points.size() * STAY_TIME;
        if (mDebug) {
            Logger2.debug(TAG, "points:" + points);
        }
    }

    public void debug(boolean debug) {
        mDebug = debug;
    }

    /**
     * 减梯度的计算方式
     */
    private void getData2() {
        // Same L as getData, but the column is laid bottom-up from height - 2*radiu, so the row
        // runs from the top dot. It rounds the current height field rather than originalHeight.
        final int multi = 4;
        if (points == null) {
            points = new ArrayList<FlowPoint>();
        }
        points.clear();
        float x = 2 * radiu, y = (2 * radiu);
        height = getAdjustValue(height);
        y = height - y;
        while (y > 0) {
            FlowPoint point = new FlowPoint();
            point.positionX = x;
            point.positionY = y;
            point.orientation = DECREASE | VERTICAL;
            points.add(point);
            y -= multi * radiu;
        }
        // y has gone one step past the top, so it moves back to the last dot's row.
        y += multi * radiu;
        x += multi * radiu;
        if (width != 0) {
            int temp = 2 * radiu + (int) x;
            width = temp + getAdjustValue(width - temp);
            while (x < width) {
                FlowPoint point = new FlowPoint();
                point.positionX = x;
                point.positionY = y;
                point.orientation = INCREASE | HORIZONTAL;
                points.add(point);
                x += multi * radiu;
            }
        } else {
            width = multi * radiu;
        }
        time = points.size() * STAY_TIME;
    }

    /**
     * 减梯度的计算方式
     */
    private void getData4() {
        // Builds a row from right to left at y = height - 2*radiu, then, when height is more than
        // one grid step, a column going up from the leftmost dot's x. A zero height becomes one
        // grid step so that a lone row fits.
        final int multi = 4;
        if (points == null) {
            points = new ArrayList<FlowPoint>();
        }
        points.clear();
        if (height == 0) {
            height = multi * radiu;
        }
        float y = height - (2 * radiu);
        float x;

        width = getAdjustValue(width);
        x = width - (2 * radiu);

        while (x > 0) {
            FlowPoint point = new FlowPoint();
            point.positionX = x;
            point.positionY = y;
            point.orientation = DECREASE | HORIZONTAL;
            points.add(point);
            x -= multi * radiu;
        }
        x += multi * radiu;

        if (height > (multi * radiu)) {
            // The column starts one step above the row, at height - 6*radiu, so the corner dot is
            // not repeated; e.g. radiu 8 and height 96 give y 48 and 16.
            y = height - ((multi + 2) * radiu);
            while (y > 0) {
                FlowPoint point = new FlowPoint();
                point.positionX = x;
                point.positionY = y;
                point.orientation = DECREASE | VERTICAL;
                points.add(point);
                y -= multi * radiu;
            }
        }

        time = points.size() * STAY_TIME;
    }

    /**
     * Rounds value to a multiple of the grid step 4*radiu, rounding up only when the remainder is
     * more than half a step. With radiu 8, 100 gives 96 (remainder 4), 120 gives 128 (remainder
     * 24), and a remainder of exactly 16 rounds down. A radiu of 0 makes the integer division
     * throw.
     */
    private int getAdjustValue(int value) {
        final int multi = 4;
        int tempWidth;
        tempWidth = value / (multi * radiu);
        if (value % (multi * radiu) > 2 * radiu) {
            tempWidth += 1;
        }
        tempWidth = tempWidth * multi * radiu;
        return tempWidth;
    }

    /**
     * 增梯度的计算方式
     */
    private void getData3() {
        // A single row from left to right at y = height - 2*radiu; with radiu 8 and width 100,
        // width rounds to 96 and dots fall at x 16, 48 and 80.
        final int multi = 4;
        if (points == null) {
            points = new ArrayList<FlowPoint>();
        }
        points.clear();
        if (height == 0) {
            height = multi * radiu;
        }
        float y = height - (2 * radiu);
        float x = (2 * radiu);

        width = getAdjustValue(width);
        while(x < width) {
            FlowPoint point = new FlowPoint();
            point.positionX = x;
            point.positionY = y;
            point.orientation = HORIZONTAL | INCREASE;
            points.add(point);
            x += multi * radiu;
        }
        time = points.size() * STAY_TIME;
    }

    /**
     * Thickness that fits the triangle, whose base spans 2*tan(60°)*radiu; with radiu 8 this is
     * (int)(1 + 27.7) = 28.
     */
    public int getLineWidth() {
        double tan60 = Math.tan(Math.PI / 3);
        return (int) (1D + 2 * tan60 * radiu);
    }

    /**
     * Every dot is a circle except the one at initValue, which is a triangle; -1, or a value equal
     * to the point count, matches no index, so then all dots are circles.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int size = points.size();
        for (int i = 0; i < size; i++) {
            FlowPoint p = points.get(i);
            if (i == initValue) {
                canvas.drawPath(getTriangle(radiu, p.positionX, p.positionY, p.orientation), mPaint);
            } else {
                canvas.drawCircle(p.positionX, p.positionY, radiu, mPaint);
            }
        }
    }

    public void drawAnim() {
        if (points != null) {
            for (FlowPoint point : points) {
                if (point != null) {
                    Logger2.debug(TAG, "point.ori :" + point.orientation);
                }
            }
        }
    }

    /**
     * Sets every dot to the given code and reverses the order without touching isReversed, so a
     * later forward or reverse still acts on the old flag.
     */
    public void showAnim(int direction) {
        if (points != null) {
            for (FlowPoint point : points) {
                if (point != null) {
                    point.orientation = direction;
                }
            }
            Collections.reverse(points);
        }
    }

    /**
     * 正向渐变动画
     */
    public void forward() {
        // There is nothing to undo when the line is not reversed; otherwise initData rebuilds the
        // dots in forward order instead of flipping them back. The animator is not rebuilt.
        if (!isReversed) {
            return;
        }
        isReversed = false;
        initData();
    }

    public void forwardAnimation() {
        forward();
        // startAnimation is ignored while the line is already started, so on a running line only
        // the dots change direction.
        startAnimation();
    }

    /**
     * 逆向渐变动画
     */
    public void reverse() {
        if (isReversed) {
            return;
        }
        // Each dot's INCREASE and DECREASE are swapped and the list is reversed, so the triangle
        // walks from the far end and points back; e.g. increasing vertical dots at y 16, 48, 80
        // become 80, 48, 16, each pointing up.
        isReversed = true;
        if (points != null) {
            for (FlowPoint point : points) {
                if (point == null) {
                    continue;
                }
                switch (point.orientation) {
                    case INCREASE | VERTICAL:
                        point.orientation = DECREASE | VERTICAL;
                        break;
                    case INCREASE | HORIZONTAL:
                        point.orientation = DECREASE | HORIZONTAL;
                        break;
                    case DECREASE | VERTICAL:
                        point.orientation = INCREASE | VERTICAL;
                        break;
                    case DECREASE | HORIZONTAL:
                        point.orientation = INCREASE | HORIZONTAL;
                        break;
                    default:
                        break;
                }
            }
            Collections.reverse(points);
        }
    }

    public void reverseAnimation() {
        reverse();
        startAnimation();
    }

    /**
     * Does nothing; the dots change only through setWidth, setHeight, setOritention, forward and
     * reverse.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports the grid-rounded width and height from initData, whatever the parent's measure
        // specs are.
        setMeasuredDimension(width, height);
    }

    public ValueAnimator getValueAnimator() {
        return mValueAnimator;
    }

    /**
     * 初始化ValueAnimator，设置动画变化值，时间
     */
    private void initAnimator(int fromValue, int toValue) {
        // Counts from fromValue to toValue inclusive: one value per dot, plus a last value that
        // matches no dot. It lasts time ms and repeats forever, so the end callback only comes
        // from cancel or end, e.g. through stopAnimation, and that callback starts the next lines.
        mValueAnimator = ValueAnimator.ofInt(fromValue, toValue).setDuration(time);
        mValueAnimator.addUpdateListener(this);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                startNextFlow(nextFlowLine);
            }
        });
    }

    /**
     * 对外暴露的设置当前变色图标位置的方法
     */
    public void setCurrentValue(int value) {
        // Skipping an equal value avoids a redraw on each FlowLineGroup tick; -1 hides the
        // triangle.
        if (initValue == value) {
            return;
        }
        initValue = value;
        invalidate();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator anim) {
        int value = (Integer) anim.getAnimatedValue();
        // While stopped, a tick is not applied, so an animator that is reversing or cancelling
        // cannot bring back the triangle that stopAnimation cleared.
        if (!isStoped) {
            initValue = value;
        }
        invalidate();
    }

    /**
     * 开始渐变动画
     */
    public void startAnimation() {
        if (mValueAnimator == null) {
            Logger2.info(TAG, "valueAnimator == null");
            return;
        }
        // isStoped, not the animator's state, guards against a double start; an animator still
        // running while stopped is reversed first, then started again.
        if (!isStoped) {
            return;
        }
        if (mValueAnimator.isRunning()) {
            mValueAnimator.reverse();
        }
        isStoped = false;
        mValueAnimator.start();
    }

    /**
     * 中断动画
     */
    public void stopAnimation() {
        // Clearing initValue makes the redraw show plain circles. Cancelling a running animator
        // fires its end callback, so stopping a running line starts its next lines.
        initValue = -1;
        isStoped = true;
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.reverse();
            mValueAnimator.cancel();
        }
        invalidate();
    }

    /**
     * 根据octave，当前坐标，渐变顺序生成等边三角形的路径
     *
     * @param octave 圆点半径
     * @param centerPointX 三角形中心X值
     * @param centerPointY 三角形中心Y值
     * @param direction 三角形方向
     */
    private Path getTriangle(int octave, float centerPointX, float centerPointY, int direction) {
        // Builds one dot's arrow in the shared mPath, which is reset on each call, with v =
        // tan(60°)*octave: the base sits octave behind the center and the tip v ahead of it.
        // Screen y grows downward, so INCREASE|VERTICAL points down and DECREASE|HORIZONTAL points
        // left. An unknown code returns an empty path.
        if (mPath == null) {
            mPath = new Path();
        }
        double v = Math.tan(Math.PI / 3) * octave;
        mPath.reset();
        switch (direction) {
            case INCREASE | VERTICAL:
                mPath.moveTo(centerPointX - (float) v, centerPointY - octave);
                mPath.lineTo(centerPointX + (float) v, centerPointY - octave);
                mPath.lineTo(centerPointX, centerPointY + (float) v);
                mPath.close();
                break;
            case INCREASE | HORIZONTAL:
                mPath.moveTo(centerPointX - octave, centerPointY - (float) v);
                mPath.lineTo(centerPointX - octave, centerPointY + (float) v);
                mPath.lineTo(centerPointX + (float) v, centerPointY);
                mPath.close();
                break;
            case DECREASE | VERTICAL:
                mPath.moveTo(centerPointX - (float) v, centerPointY + octave);
                mPath.lineTo(centerPointX + (float) v, centerPointY + octave);
                mPath.lineTo(centerPointX, centerPointY - (float) v);
                mPath.close();
                break;
            case DECREASE | HORIZONTAL:
                mPath.moveTo(centerPointX + octave, centerPointY - (float) v);
                mPath.lineTo(centerPointX + octave, centerPointY + (float) v);
                mPath.lineTo(centerPointX - (float) v, centerPointY);
                mPath.close();
                break;
            default:
                break;
        }
        return mPath;
    }

    /**
     * 当前渐变动画执行完的时候，启动下一个渐变动画
     */
    private void startNextFlow(FlowLine[] sets) {
        // Lines that are already running are left alone. A stopped line is reset through
        // stopAnimation, which sets isStoped so that startAnimation is not skipped. That reset
        // cancels nothing, because its animator is not running, so it starts no further lines.
        if (sets == null) {
            return;
        }
        for (FlowLine set : sets) {
            if (set == null) {
                continue;
            }
            ValueAnimator valueAnimator = set.getValueAnimator();
            if (valueAnimator == null) {
                continue;
            }
            if (!valueAnimator.isRunning()) {
                set.stopAnimation();
                set.startAnimation();
            }
        }
    }
}

/*
 * Animates a dotted flow line: a list of dot centres is laid out along a vertical, horizontal or
 * L-shaped route, and a looping integer animator walks an index along that list. The dot at the
 * current index is drawn as a triangle pointing in its travel direction. The five-argument
 * constructor sets size and direction, then builds the points through initData, which also sets
 * the duration at 200 ms per point. Only after that does it create the animator, so that order
 * matters. onMeasure reports the width and height that the point builders rounded, and onDraw
 * reads the points and the current index. When this line's animator ends or is cancelled, the
 * lines given to setNextFlowLine are started.
 */
package com.huawei.fusionhome.solarmate.activity.view;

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

import com.huawei.fusionhome.solarmate.h.a.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 仿绘制电流动画
 *
 */
@SuppressWarnings({"PMD.AvoidStringBufferField", "PMD.AvoidUsingOctalValues"})
public class FlowLine extends View implements ValueAnimator.AnimatorUpdateListener {

    private static final String TAG = "FlowLine";
    //虚拟线段路径上的质点(质点--质量可以忽略不计的理想性物质)
    public List<Point> points;


    // Index of the point drawn as a triangle, copied from the animator on each frame; -1 before
    // the first frame, so every point is a circle.
    private int initValue = -1;
    //绘图画笔
    private Paint mPaint;
    //三角形绘图路径的封装类
    private Path path;
    //宽
    private int width;
    //高
    private int height;
    // Height as requested; getData restores height from it before rounding, since height itself is
    // overwritten with the rounded value.
    private int mTmpHeight;
    //绘制圆的半径
    private int radiu = 10;

    //水平方向
    public static final int HORIZONTAL = 16;
    //垂直方向
    public static final int VERTICAL = 1;
    //增加的
    public static final int INCREASE = 256;
    //减少的
    public static final int DECREASE = 256<<4;



    //画断(线段)的方向
    private int oritention; //HORIZONTAL or VERTICAL

    //动画执行时间
    private int time;

    //水平或垂直线段上的比例数值动画
    private ValueAnimator valueAnimator;
    //当前绘制线段的下一绘制线段
    private FlowLine[] nextFlowLine;

    // Used for layout inflation; it only sets up the green fill paint, so points stay null and no
    // animator exists until setOritention or the other constructor builds them.
    public FlowLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor("#00b924"));
        mPaint.setStyle(Paint.Style.FILL);
    }


    /**
     * 创建单段的虚拟线段
     * 根据不同的参数，创建不同方向的线段
     * width和height 有一个为0
     * @param context 上下文
     * @param width 宽度 如果是水平线段
     * @param height 高度 如果是垂直线段
     * @param radiu 绘制三角形的水平对边的长度
     * @param oritention 线段的方向(水平||垂直)*增加<<<<<<<<<<-------------或者-------------->>>>>>>>减少的 <
     */
    public FlowLine(Context context, int width, int height, int radiu, int oritention) {
        this(context, null);
        this.width = width;
        this.mTmpHeight = height;
        this.height = height;
        this.radiu = radiu;
        this.oritention = oritention;
        // initData must run before initAnimator: it fills points and sets time, which become the
        // animator's end value and duration.
        initData();
        initAnimator(0, points.size());
    }

    /**
     * 设定下一条线
     * @param nextFlowLine 当前动画结束后启动的线段
     */
    public void setNextFlowLine(FlowLine... nextFlowLine) {
        // The array is kept and read later by the end listener set in initAnimator.
        this.nextFlowLine = nextFlowLine;
    }


    /**
     * 初始化数据
     */
    private void initData() {
        // Directions are an axis constant plus INCREASE or DECREASE (16, 1, 256, 4096), so the
        // sums 257, 4353, 272 and 4112 are distinct; any other value leaves points unchanged.
        switch (this.oritention){
            case VERTICAL+INCREASE:
                getData();//增加
                break;
            case VERTICAL+DECREASE:
                getData2();//减少
                break;
            case HORIZONTAL+DECREASE:
                getData4();//减少
                break;
            case HORIZONTAL+INCREASE:
                getData3();//增加
                break;
            default:break;
        }
    }

    /**
     * 设置虚线的方向
     * @param oritention 线段的方向(水平||垂直)*增加的 ->>>>>>>>或者>减少的-< <<<<<<<<<< 具体参考类中定义的属性
     */
    public void setOritention(int oritention){
        // Rebuilds points, size and time for the new direction; the existing animator keeps the
        // range and duration it was created with.
        this.oritention = oritention;
        initData();
    }

    /**
     * 获取用于绘制的数据(绘制点),根据
     * {@link #oritention} 获取垂直方向的点
     * width和height 有一个为0
     */
    private void getData() {
        if (points == null) {
            points = new ArrayList<>();
        }
        // The reused list is cleared so a rebuild replaces the points rather than appending to
        // them.
        points.clear();

        //参数y在循环中在下面有使用
        float x = (float) (Math.tan(Math.PI / 3)*radiu), y = radiu,
                cupY = y+radiu;

        // Starting again from the requested height lets repeated calls round the same value.
        height = mTmpHeight;
        //绘制的条个数
        int count = height/(radiu*2)+1;
        // Height is rounded up to whole diameters plus one: with radiu 10 and a requested height
        // of 100, count is 6 and height becomes 120.
        height = radiu * 2 * count;

        // Centres start at 2*radiu and step 4*radiu; for height 120 that gives y = 20, 60 and 100,
        // leaving cupY at 140 before the step back to 100, the last centre.
        while (cupY < height) {
            Point point = new Point();
            point.x = x;
            point.y = cupY;
            point.type = VERTICAL+INCREASE;
            points.add(point);
            cupY += radiu * 4;//2个圆(3个圆间隔的距离)
        }

        //todo 因为圆心的y值是循环条件中计算的最后一个，无法直接获取，所以降最后一个值修改为三角形单位
        //修改cupY 的原因是：退出上述循环的原因是cupY>=mTmpHeight ,造成线段没在显示完全前就停止了显示,
        cupY -= radiu * 4;//2个圆的高度

        //todo 为了让在第二段(垂线与水平线交接处)显示全面,横向圆心的坐标计算需要 叠加三角形的间距
        float cupX = radiu * 4 + x;

        // With a width, the route turns into a rightward run at the last vertical centre; for
        // radiu 10 and width 150 the centres are about 57.3, 97.3 and 137.3, and width becomes
        // (int)(177.3 - 40 + 30) = 167.
        if (width != 0) {
            //水平方向
            while (cupX < width) {
                Point point = new Point();
                point.x = cupX;
                point.y = cupY;
                point.type = HORIZONTAL+INCREASE;
                points.add(point);
                cupX += radiu * 4;//2个圆的间隔(3个圆之间的距离)
            }
            //修改最后点坐标值
            width = (int) (cupX - radiu*4+3 * radiu);
        }else {
            //第一段是绘制一条垂直方向的线段，获取该线段长度
            width = (int) (2 * radiu * Math.tan(Math.PI / 3)+1);
        }

        // Duration is 200 ms per point, e.g. 6 points give 1200 ms.
        time = points.size()*200;//线段长度*速度

    }


    // Builds an upward vertical run laid out from the bottom, optionally followed by a rightward
    // run.
    private void getData2() {
        if (points == null) {
            points = new ArrayList<>();
        }
        points.clear();

        float cupY,
                cupX, x = (float) (Math.tan(Math.PI / 3)*radiu);

        //todo 根据最后一段显示的效果处理高度,使每段线段显示效果一致(可以全部显示为俩个，三个 交替显示)

        int count = (height-radiu*4)/(radiu*2);
        // With radiu 10 and height 100, count is (100-40)/20 = 3, which is odd, so height stays
        // 100; height 80 gives count 2, which is even, so height becomes 100. Either way the first
        // centre is at height - 3*radiu.
        if (isOddNum(count)) {
            //奇数 给偶数
            height = radiu * 2 * (count+2);
            //至下而上绘制点的Y坐标值
            cupY = height-radiu*2-radiu;
        }else {
            height = radiu * 2 * (count+3);
            //至下而上绘制点的Y坐标值  第一段多显示一个圆的直径
            cupY = height-radiu*2-radiu;
        }


        // Centres move up by 4*radiu while above 0; for height 100 that gives 70 and 30, and the
        // step back after the loop returns cupY to 30, the topmost centre, where the horizontal
        // run starts.
        while (cupY > 0) {
            Point point = new Point();
            //最初点定点坐标
            point.x = x;
            point.y = cupY;
            point.type = VERTICAL+DECREASE;
            points.add(point);
            //至下而上绘制点的Y坐标值每次叠加俩个圆直径的长度
            cupY -= radiu * 4;//2个圆的高度
        }

        //退出上述循环的原因是cupY<=0 导致多绘制了一个三角方向单元出来,所以响应式减少
        cupY += radiu * 4;//2个圆的高度

        //todo 增加与第一段的边角处两个三角形的绘制
        cupX = radiu * 4 + x;
        // The horizontal continuation and width rounding follow the same rule as in getData.
        if (width != 0) {
            //水平方向
            while (cupX < width) {
                Point point = new Point();
                //与第一段线段之间的上下左右边角处的
                point.x = cupX;
                point.y = cupY;
                point.type = HORIZONTAL+INCREASE;
                points.add(point);
                //叠加三角形单元横向的长度
                cupX += radiu * 4;//2个圆的间隔(3个圆之间的距离)
            }
            //修改最后边角三角形横向方向上显示完全
            width = (int) (cupX - radiu*4+3 * radiu);
        }else {
            width = (int) (2 * radiu * Math.tan(Math.PI / 3)+1);
        }

        time = points.size()*200;//线段长度*速度

    }

    /**
     * 获取用于绘制的数据(绘制点),根据oritation 获取垂直方向的点
     * width和height 有一个为0
     */
    private void getData4() {
        // Builds a leftward horizontal run near the bottom edge, then an upward run at its
        // leftmost centre.
        if (points == null) {
            points = new ArrayList<>();
        }
        points.clear();

        float cupX, cupY;
        // Height 0 means a horizontal-only line, so height becomes the line thickness, 35 for
        // radiu 10, and y places the centres tan 60°*radiu above the bottom.
        if (height == 0) {
            height = (int) (2 * radiu * Math.tan(Math.PI / 3)+1);
        }
        float y = (float) height - (float) (Math.tan(Math.PI / 3)*radiu);
        //至右而左绘制点的X坐标值

        int count = width/(radiu*2);
        // Width 100 with radiu 10 gives count 5, which is odd, so width stays 100; width 80 gives
        // count 4 and is rounded up to 100. The first centre is width - 3*radiu = 70, and the loop
        // yields 70 and 30.
        if (isOddNum(count)) {
            //奇数 给偶数
            width = radiu * 2 * count;
            //至右而左绘制点的X坐标值
            cupX = width-radiu*2-radiu;
        }else {
            width = radiu * 2 * (count+1);
            //至右而左绘制点的X坐标值  第一段多显示一个三角形
            cupX = width-radiu*2-radiu;
        }

        //todo 修改水平线段的方向,初始启动的x坐标从右向左移动,在第一次循环中已经减去了一个三角形单位间隔
        while (cupX > 0) {
            Point point = new Point();
            //水平线段x,y调换值
            point.y = y;
            point.x = cupX;
            point.type = HORIZONTAL+DECREASE;
            points.add(point);
            //两个圆形或者
            cupX -= radiu * 4;// 2个圆的间隔(3个圆之间的距离)
        }

        //todo 重新定义一个线段的方向,增加一个垂直方向的线段连接第一段
        cupX += radiu * 4;
        // The vertical run starts three diameters above the bottom; for a 35-pixel height that is
        // negative, so no vertical point is added.
        if (height > 0) {
            //垂线起点坐标,至下而上
            cupY = height - radiu * 6;
            while (cupY > 0) {
                Point point = new Point();
                point.x = cupX;
                point.y = cupY;
                point.type = VERTICAL+DECREASE;
                points.add(point);
                cupY -= radiu * 4;//2个圆的高度
            }
        }

        time = points.size()*200;//周长*运行速度

    }

    /**
     * 是否是奇数
     * @param number 待判断的数
     * @return 奇数返回true
     */
    private boolean isOddNum(int number) {
        // Uses the remainder, so negative odd numbers also count as odd.
        return  number % 2 != 0 ? true : false;

    }

    /**
     * todo 获取匀速线段
     * 获取用于绘制的数据(绘制点),根据oritation *--------------->数据方向 < 每段的方向是从小到大的;
     */
    private void getData3() {
        // Builds a rightward horizontal run only, with centres starting at 2*radiu.
        if (points == null) {
            points = new ArrayList<>();
        }
        points.clear();

        float cupX;
        // A zero height is replaced by the line thickness, as in getData4.
        if (height == 0) {
            height = (int) (2 * radiu * Math.tan(Math.PI / 3)+1);
        }
        float y = (float) height - (float) (Math.tan(Math.PI / 3)*radiu);
        //至左而右绘制点的X坐标值
        cupX = radiu;
        //至左而右绘制点的X坐标值  第一段多显示一个三角形
        cupX +=radiu;

        //宽度取整为圆直径的整数倍
        width = (width/(radiu*2)+1)*2*radiu;

        while (cupX < width) {
            Point point = new Point();
            //水平线段x,y调换值
            point.y = y;
            point.x = cupX;
            point.type = HORIZONTAL+INCREASE;
            points.add(point);
            //两个圆形
            cupX += radiu * 4;// 2个圆的间隔(3个圆之间的距离)
        }

        time = points.size()*200;//周长*运行速度

    }

    /**
     * 获取线段的宽度
     * @return 线段宽度
     */
    public int getLineWidth() {
        // Thickness across the line, enough for a triangle whose half-base is tan 60° times radiu:
        // (int)(34.6 + 1) = 35 for radiu 10.
        return (int) (2 * radiu * Math.tan(Math.PI / 3)+1);
    }

    /**
     * 获取动画对象
     * @return 动画对象
     */
    public ValueAnimator getValueAnimator(){
        return this.valueAnimator;
    }



    /**
     * 初始化加载帧动画
     * todo 1.线段或者屏幕转向时,线段动画的暂停和播放(，2.线段重新加载时动画的重新加载)
     * @param start 开始
     * @param end 结束
     */
    private void initAnimator(int start, int end) {
        valueAnimator = this.valueAnimator;
        // The value runs over point indices 0 to points.size(); at the final value no index
        // matches, so every dot shows as a circle for that frame.
        valueAnimator = ValueAnimator.ofInt(start, end).setDuration(time);
        valueAnimator.addUpdateListener(this);
        // With infinite repeats, the end callback comes only when the animator is ended or
        // cancelled, as stopAnimation does, not from normal playback.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // nextFlowLine is read when the callback runs, so setNextFlowLine may be called
                // after construction.
                startNextFlow(nextFlowLine);
            }
        });
    }


    public void drawAnim() {
        if (points != null) {
            for (Point point : points) {
                if (point != null) {
                    // Passes each non-null point's type to a.a with this class's tag; nothing is
                    // drawn here.
                    a.a(TAG, "point.ori :"+point.type);
                }

            }
        }

    }

    /**
     * 更改(定帧)线段运行的方向
     */
    public void showAnim(int oritation){
        // Gives every point the same direction and reverses the list, so the triangle travels the
        // route backwards; unlike reverseAnimation, each point's own axis is not kept.
        if (points != null) {
            for (Point point : points) {
                if (point != null) {
                    point.type = oritation;
                }

            }
            Collections.reverse(points);
        }
    }

    /**
     * 设置线段反向,原理:把线段定帧列表反序,替换点的运行方向
     */
    public void reverseAnimation() {
        // Flips each point's direction on its own axis, then reverses the list so the walking
        // index starts from the other end; unknown types are left as they are.
        if (points != null) {
            for (Point point : points) {
                if (point != null) {
                    switch (point.type){
                        case HORIZONTAL+INCREASE:
                            point.type = HORIZONTAL+DECREASE;
                            break;
                        case VERTICAL+INCREASE:
                            point.type = VERTICAL+DECREASE;
                            break;
                        case HORIZONTAL+DECREASE:
                            point.type = HORIZONTAL+INCREASE;
                            break;
                        case VERTICAL+DECREASE:
                            point.type = VERTICAL+INCREASE;
                            break;
                        default:break;
                    }
                }

            }
            Collections.reverse(points);
        }
    }

    /**
     * 点自定义类(三角形图形参数（点和方向）)
     */
    private static class Point {
        /**
         * Centre coordinates in view pixels; type is one of the four direction sums and selects
         * the triangle shape.
         */
        public float x, y;
        public int type;//点的运行方向
    }


    /**
     * 重写测量
     * @param widthMeasureSpec 宽
     * @param heightMeasureSpec 高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored: the view takes exactly the width and height the point
        // builders rounded.
        setMeasuredDimension(width,height);
    }

    /**
     * 重写尺寸变化
     * @param w 宽
     * @param h 高
     * @param oldw 旧宽
     * @param oldh 旧高
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * 重写绘制
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Expects points to be built already; the point at the current animator index becomes a
        // triangle and all others are circles of radius radiu.
        int size = points.size();
        for (int i = 0; i < size; i++) {
            Point point = points.get(i);

            if (i == initValue) {
                canvas.drawPath(getTriangle(radiu, point.x, point.y, point.type), mPaint);
            } else {
                canvas.drawCircle(point.x, point.y, radiu, mPaint);
            }
        }
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Stores this frame's index and requests a redraw that uses it.
        initValue = (int) animation.getAnimatedValue();
        invalidate();
    }

    public void startAnimation() {
        if (valueAnimator == null) {
            a.c(TAG, "valueAnimator == null");
        }else {
            // startNextFlow only calls this on animators that are not running, so this branch is
            // taken only on direct calls.
            if (valueAnimator.isRunning()) {
                valueAnimator.reverse();
            }
            valueAnimator.start();
        }

    }

    public void stopAnimation() {
        // Cancelling a running animator fires its end callback, which starts the lines set with
        // setNextFlowLine.
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.reverse();
            valueAnimator.cancel();
        }
    }


    /**
     * 获取三角形图形参数（点和方向）
     * @param radiu 斜边为elv的等腰三角形对边
     * @param x 三角点的x坐标
     * @param y 三角点的y坐标
     * @param oritention 方向
     * @return 对应方向的三角形
     */
    private Path getTriangle(int radiu, float x, float y, int oritention) {
        // One Path is reused and reset for every triangle, so a returned path stays valid only
        // until the next call.
        if (path == null) {
            path = new Path();
        }

        //边系数
        float a = (float) (radiu*Math.tan(Math.PI / 3));

        float _x,_y;

        // With a = radiu*tan 60° (about 17.3 for radiu 10), each base spans 2a and sits radiu
        // behind the centre, and the apex lies a ahead in the travel direction; an unknown
        // direction leaves the path empty.
        path.reset();
        switch (oritention) {
            // y grows downward on screen, so this triangle points down.
            case VERTICAL+INCREASE:

                //垂直上下间隔(图形上顶点-->修改为了图形下顶点)
                _x = x - a;
                _y = y - radiu;
                //!垂直上下间隔修改(图形上顶点-->修改为了图形下顶点)
                path.moveTo(_x, _y);
                path.lineTo(x + a, _y);//垂直上下间隔(图形上顶点-->图形下顶点)
                path.lineTo(x, y + a);

                break;
            case HORIZONTAL+INCREASE:
                //水平左右间隔
                _x = x - radiu;
                _y = y - a;
                //todo 水平左右间隔(图形左顶点-->修改为了图形右顶点)
                path.moveTo(_x,_y);//四点坐标或者三点坐标可以确定一个三角形路径
                path.lineTo(_x, y + a);//水平左右间隔(图形左顶点-->图形右顶点)
                path.lineTo(x + a, y);

                break;
            case VERTICAL+DECREASE:
                //垂直位置的减少<<<-------------------
                _x = x - a;
                _y = y + radiu;
                //!垂直上下间隔修改(图形上顶点-->修改为了图形下顶点)
                path.moveTo(_x, _y);
                path.lineTo(x + a, _y);//垂直上下间隔(图形上顶点-->图形下顶点)
                path.lineTo(x, y - a);
                break;
            // Points left: the base is radiu to the right of the centre and the apex a to the
            // left.
            case HORIZONTAL+DECREASE:
                _x = x + radiu;
                _y = y - a;
                path.moveTo(_x, _y);
                //todo 这样绘制图形的顶点坐标在图形左侧边长线段的中点上
                path.lineTo(_x, y + a);
                path.lineTo(x - a, y);

                break;
            default:
                break;
        }
        path.close();

        return path;
    }

    /**
     * 开始下一个绘制的虚拟线段
     * @param nextFlowLines 数组限制了集合数量
     */
    private void startNextFlow(FlowLine[] nextFlowLines) {
        // A next line is started only if it has an animator that is not running, so a line shared
        // by several predecessors is not restarted while it plays.
        if (nextFlowLines != null) {
            for (FlowLine flowLine : nextFlowLines) {
                if (flowLine != null && flowLine.getValueAnimator() != null) {
                    ValueAnimator nextAnimator = flowLine.getValueAnimator();
                    if (!nextAnimator.isRunning()) {
                        flowLine.stopAnimation();
                        flowLine.startAnimation();
                    }
                }

            }
        }
    }


}

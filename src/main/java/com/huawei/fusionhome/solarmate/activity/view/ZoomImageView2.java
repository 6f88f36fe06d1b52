/*
 * Displays an image that can be pinch-zoomed, double-tap-zoomed and dragged, using one Matrix as
 * the only transform applied to the drawable. On the first global layout that has a drawable, the
 * image is fitted and centred, and that fit scale becomes the lower zoom limit. Touch events go
 * first to a GestureDetector for single taps and double taps. When it does not consume an event,
 * they go to the ScaleGestureDetector and then to the drag logic in onTouch. Every change to the
 * matrix is followed by a border check that keeps the image edges against the view edges, or
 * centres the image on an axis where it is smaller than the view.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ZoomImageView2 extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener
{

    private static final String TAG = "ZoomImageView2";

    /**
     * Double-tap targets: below 2x a double tap zooms to 2x, from 2x up to below 4x it zooms to
     * 4x, and at 4x it returns to initScaleRatio.
     */
    private static final float SCALE_MID_VIEW = 2.0f;

    public static final float SCALE_MAX_VIEW = 4.0f;

    /**
     * The fit scale computed in onGlobalLayout; pinch zoom cannot go below it and a double tap at
     * maximum zoom returns to it.
     */
    private float initScaleRatio = 1.0f;

    /**
     * Cleared after the first layout that finds a drawable, so the fit-and-centre step runs only
     * once per view.
     */
    private boolean once = true;

    /**
     * Reused buffer for Matrix.getValues so getScale allocates nothing per call.
     */
    private final float[] viewMatrixValues = new float[9];

    private ScaleGestureDetector mScaleGestureDetector = null;

    private final Matrix mViewScaleMatrix = new Matrix();

    private GestureDetector gestureDetector;

    private GestureDetector.SimpleOnGestureListener mDoubleTapZoomListener;

    /**
     * True while an AutoScaleRunnable is animating; further double taps are ignored until the
     * animation snaps to its target.
     */
    private boolean isAutoScaleView;

    private float mLastX;

    private float mLastY;

    private int mTouchSlop;

    private boolean isCanDrag;

    /**
     * Pointer count of the previous touch event; a change resets the drag origin in onTouch.
     */
    private int lastPointerCount;

    /**
     * Cleared during a drag when the image is shorter than the view, so checkMatrixBounds skips
     * the top and bottom clamping.
     */
    private boolean isCheckTopAndBottom = true;

    private boolean isCheckLeftAndRight = true;

    public interface OnZoomImageViewSingleClickListener
    {
        void onClick();
    }
    private OnZoomImageViewSingleClickListener onZoomImageViewSingleClickListener;

    public void setListener(OnZoomImageViewSingleClickListener listener)
    {
        onZoomImageViewSingleClickListener = listener;
    }

    public OnZoomImageViewSingleClickListener getListener()
    {
        return onZoomImageViewSingleClickListener;
    }

    public ZoomImageView2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // ImageView applies setImageMatrix only in MATRIX scale type, and every zoom and drag
        // below works through the image matrix.
        super.setScaleType(ImageView.ScaleType.MATRIX);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context,
                mDoubleTapZoomListener = new GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onDoubleTap(MotionEvent e)
                    {
                        if (isAutoScaleView)
                        {
                            return true;
                        }
                        float x = e.getX();
                        float y = e.getY();
                        if (getScale() < SCALE_MID_VIEW)
                        {
                            // 16 ms is about one frame at 60 fps; the runnable then reposts itself
                            // every 16 ms until it reaches the target scale.
                            postDelayed(new AutoScaleRunnable(SCALE_MID_VIEW, x, y), 16);
                            isAutoScaleView = true;
                        } else if (getScale() >= SCALE_MID_VIEW && getScale() < SCALE_MAX_VIEW)
                        {
                            postDelayed(new AutoScaleRunnable(SCALE_MAX_VIEW, x, y), 16);
                            isAutoScaleView = true;
                        } else
                        {
                            postDelayed(new AutoScaleRunnable(initScaleRatio, x, y), 16);
                            isAutoScaleView = true;
                        }
                        return true;
                    }
                });
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(this);

    }

    public ZoomImageView2(Context context)
    {
        this(context, null);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();

        if (getDrawable() == null)
            return true;

        // Scaling happens only when zooming in below the maximum or zooming out above the fit
        // scale, so gestures pressing past a limit do nothing.
        if ((scale < SCALE_MAX_VIEW && scaleFactor > 1.0f)
                || (scale > initScaleRatio && scaleFactor < 1.0f))
        {
            // Clamps the step so the result lands exactly on a limit. For example, scale 3.5 with
            // factor 1.3 would give 4.55, so the factor becomes 4 / 3.5 ≈ 1.143.
            if (scaleFactor * scale < initScaleRatio)
            {
                scaleFactor = initScaleRatio / scale;
            }
            if (scaleFactor * scale > SCALE_MAX_VIEW)
            {
                scaleFactor = SCALE_MAX_VIEW / scale;
            }
            mViewScaleMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(),
                    detector.getFocusY());
            // check border
            checkBorderAndCenterWhenScale();
            setImageMatrix(mViewScaleMatrix);
        }
        return true;
    }

    /**
     * a.check the matrix border and center when zoom b.check the img width and
     * view width,when the matrix width > view width then at got left and right
     * then you can't move horizontal . the same to height
     */
    private void checkBorderAndCenterWhenScale()
    {
        RectF rect = getMatrixRectF();

        float deltaX = 0;
        float deltaY = 0;

        // On an axis where the image is at least as large as the view, any gap at one edge is
        // closed by shifting the image toward it; the right or bottom check runs second, so it
        // wins when both apply.
        int width = getWidth();
        int height = getHeight();
        // check img size or view size (horizontal)
        if (rect.width() >= width)
        {
            if (rect.left > 0)
            {
                deltaX = -rect.left;
            }
            if (rect.right < width)
            {
                deltaX = width - rect.right;
            }
        }

        // check img size or view size (vertical)
        if (rect.height() >= height)
        {
            if (rect.top > 0)
            {
                deltaY = -rect.top;
            }
            if (rect.bottom < height)
            {
                deltaY = height - rect.bottom;
            }
        }
        // check img size when matrix size < view size
        if (rect.width() < width)
        {
            // Moves the image centre to the view centre: deltaX = width/2 − (right − width/2 of
            // rect). For example, view 1000 with rect 100..500 gives 500 − 300 = 200.
            deltaX = width * 0.5f - rect.right + 0.5f * rect.width();
        }
        if (rect.height() < height)
        {
            deltaY = height * 0.5f - rect.bottom + 0.5f * rect.height();
        }

        Log.e(TAG, "deltaX = " + deltaX + " , deltaY = " + deltaY);
        mViewScaleMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Maps the drawable's intrinsic bounds through the current matrix to get its on-screen
     * rectangle; with no drawable the rectangle is empty.
     */
    private RectF getMatrixRectF()
    {
        Matrix matrix = mViewScaleMatrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (null != d)
        {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // A new double-tap listener is installed on every event. It forwards confirmed single taps
        // to the click listener and double taps to the zoom listener from the constructor.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
        {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (onZoomImageViewSingleClickListener != null)
                {
                    onZoomImageViewSingleClickListener.onClick();
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                return mDoubleTapZoomListener.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e)
            {
                return false;
            }
        });
        // A consumed event, such as a double tap, is not passed to the scale detector or the drag
        // logic.
        if(gestureDetector.onTouchEvent(event)){
            return true;
        }
        mScaleGestureDetector.onTouchEvent(event);
        // Drag
        float x = 0, y = 0;
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++)
        {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;
        /**
         * 每当触摸点发现变化，重置mLasX , mLastY
         */
        if (pointerCount != lastPointerCount)
        {
            isCanDrag = false;
            mLastX = x;
            mLastY = y;
        }
        lastPointerCount = pointerCount;

        RectF rectF = getMatrixRectF();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // While the image is larger than the view on either axis, the parent is told not
                // to intercept, so scrolling containers do not take the drag.
                if (rectF.width() > getWidth() || rectF.height() > getHeight())
                {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Resetting to 0 makes the next gesture's first event count as a pointer change
                // and set a fresh drag origin.
                lastPointerCount = 0;
                break;

            case MotionEvent.ACTION_MOVE:

                if (rectF.width() > getWidth() || rectF.height() > getHeight())
                {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                Log.e(TAG, "ACTION_MOVE");

                // Movement since the last event; dragging only starts once the accumulated
                // movement passes the touch slop.
                float dx = x - mLastX;
                float dy = y - mLastY;

                if (!isCanDrag)
                {
                    isCanDrag = isCanDrag(dx, dy);
                }

                if (isCanDrag)
                {
                    if (getDrawable() != null)
                    {
                        isCheckTopAndBottom = isCheckLeftAndRight = true;

                        // An axis where the image is smaller than the view gets no movement and no
                        // edge clamping, so it stays centred.
                        if (rectF.width() < getWidth()){
                            dx = 0;
                            isCheckLeftAndRight = false;
                        }

                        if (rectF.height() < getHeight()){
                            dy = 0;
                            isCheckTopAndBottom = false;
                        }

                        mViewScaleMatrix.postTranslate(dx, dy);
                        checkMatrixBounds();
                        setImageMatrix(mViewScaleMatrix);
                    }
                }

                mLastX = x;
                mLastY = y;
                break;
        }

        return true;
    }

    /**
     * Every postScale here uses the same factor on both axes, so the X scale stands for the whole
     * zoom level.
     */
    public final float getScale()
    {
        mViewScaleMatrix.getValues(viewMatrixValues);
        return viewMatrixValues[Matrix.MSCALE_X];

    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registers for layout passes so onGlobalLayout can fit the image once the view has a
        // size; the listener is removed on detach.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {

    }

    @Override
    public void onGlobalLayout()
    {
        // Fit example: a 2000x1000 drawable in a 1000x800 view exceeds both sizes, so scale =
        // min(0.5, 0.8) = 0.5; a drawable that already fits keeps scale 1.0.
        if (once)
        {
            Drawable d = getDrawable();
            if (d == null)
            {
                return;
            }
            Log.e(TAG, "getIntrinsicWidth :" + d.getIntrinsicWidth()
                    + " , getIntrinsicHeight :" + d.getIntrinsicHeight());
            int width = getWidth();
            int height = getHeight();

            // 拿到图片的宽和高
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();

            float scale = 1.0f;
            // 图片的宽度大于控件宽度，高度小于控件高度，需要缩小
            if (dw > width && dh <= height)
            {
                scale = width * 1.0f / dw;
            }

            // 图片的高度大于控件高度，宽度小于控件宽度，需要缩小
            if (dh > height && dw <= width)
            {
                scale = height * 1.0f / dh;
            }

            // 如果图片的宽度和高度都大于控件的宽度和高度，则缩小
            if (dw > width && dh > height)
            {
                scale = Math.min(width * 1.0f / dw, height * 1.0f / dh);
            }

            /**
             * 得到了初始化缩放比例，以后使用
             */
            initScaleRatio = scale;

            Log.e(TAG, "initScale = " + initScaleRatio);

            // Translating first puts the drawable's centre on the view centre, for example
            // (1000−2000)/2 = −500 and (800−1000)/2 = −100; scaling about the view centre then
            // keeps it there.
            mViewScaleMatrix.postTranslate((width - dw) / 2f, (height - dh) / 2f);
            mViewScaleMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
            // 图片移动至屏幕中心
            setImageMatrix(mViewScaleMatrix);
            once = false;
        }
    }

    /**
     * 移动时，进行边界判断，主要判断宽或高大于屏幕的
     */
    private void checkMatrixBounds()
    {
        // Clamps after a drag only on the axes flagged by onTouch, closing any gap between an
        // image edge and the view edge.
        RectF rect = getMatrixRectF();

        float deltaX = 0, deltaY = 0;
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        // 判断移动或缩放后，图片显示是否超出屏幕边界
        if (rect.top > 0 && isCheckTopAndBottom)
        {
            deltaY = -rect.top;
        }
        if (rect.bottom < viewHeight && isCheckTopAndBottom)
        {
            deltaY = viewHeight - rect.bottom;
        }
        if (rect.left > 0 && isCheckLeftAndRight)
        {
            deltaX = -rect.left;
        }
        if (rect.right < viewWidth && isCheckLeftAndRight)
        {
            deltaX = viewWidth - rect.right;
        }
        mViewScaleMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * 是否是推动行为
     */
    private boolean isCanDrag(float dx, float dy)
    {
        // For example, with a touch slop of 8 px, a move of (6, 6) gives a distance of about 8.49,
        // which starts a drag.
        return Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
    }



    /**
     * 缩放的scale变化到scaleRatio 的事件
     *
     */
    private class AutoScaleRunnable implements Runnable
    {
        /**
         * zoomStep is the factor applied per frame: 1.07 when zooming in and 0.93 when zooming
         * out, chosen from the scale at construction.
         */
        private float zoomStep, targetScale;

        private float focusX;

        private float focusY;

        public AutoScaleRunnable(float targetScale, float focusX, float focusY)
        {
            this.targetScale = targetScale;
            this.focusX = focusX;
            this.focusY = focusY;
            if (getScale() < targetScale)
            {
                zoomStep = 1.07f;
            } else
            {
                zoomStep = 0.93f;
            }
        }

        @Override
        public void run()
        {
            // 进行缩放
            mViewScaleMatrix.postScale(zoomStep, zoomStep, focusX, focusY);
            checkBorderAndCenterWhenScale();

            setImageMatrix(mViewScaleMatrix);

            final float currentScale = getScale();
            // 如果值在合法范围内，继续缩放
            if (((zoomStep > 1f) && (currentScale < targetScale))
                    || ((zoomStep < 1f) && (targetScale < currentScale)))
            {
                ZoomImageView2.this.postDelayed(this, 16);
            } else
            // 设置为targetScale
            {
                // Corrects the overshoot so the scale ends exactly at the target, for example 2.0
                // / 2.105 ≈ 0.950. Clearing isAutoScaleView afterwards allows the next double tap.
                final float deltaScale = targetScale / currentScale;
                mViewScaleMatrix.postScale(deltaScale, deltaScale, focusX, focusY);
                checkBorderAndCenterWhenScale();
                setImageMatrix(mViewScaleMatrix);
                isAutoScaleView = false;
            }
        }
    }

}

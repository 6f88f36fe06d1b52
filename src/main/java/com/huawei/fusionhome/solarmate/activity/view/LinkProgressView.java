package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar (0 to 100) that can move towards a target over a given time.
 * Subclasses decide the step of each frame in onFrameChange: they change progress and call
 * nextFramedDeadly with the time to the next frame.
 */
public abstract class LinkProgressView extends View {
    private static final int TRACK_COLOR = Color.parseColor("#e5e5e5");
    private static final int PROGRESS_COLOR = Color.parseColor("#1c70d3");

    /** Shown value, 0 to 100. */
    protected double progress;
    /** Value that toProgressDeadly moves towards. */
    protected double targetProgress;
    /** Milliseconds left to reach targetProgress; below 1 no frame runs. */
    protected double deadly;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ProgressChangeListener listener;

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            onFrameChange();
        }
    };

    public LinkProgressView(Context context) {
        super(context);
    }

    public LinkProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves progress one frame towards targetProgress.
     */
    protected abstract void onFrameChange();

    /**
     * Shows the value at once.
     */
    public void setProgress(double value) {
        progress = value;
        changed();
    }

    /**
     * Moves from the current value to target within deadlyMs.
     */
    public void toProgressDeadly(int target, int deadlyMs) {
        removeCallbacks(frameRunnable);
        targetProgress = target;
        deadly = deadlyMs;
        onFrameChange();
    }

    /**
     * Stops a move started by toProgressDeadly where it is.
     */
    public void removeTargetProgress() {
        removeCallbacks(frameRunnable);
        deadly = 0;
        targetProgress = progress;
    }

    /**
     * Shows the step just taken and runs the next frame after frameMs. When the time is used up
     * the value lands on the target.
     */
    protected void nextFramedDeadly(long frameMs) {
        deadly -= frameMs;
        if (deadly < 1) {
            progress = targetProgress;
        }
        changed();
        postDelayed(frameRunnable, frameMs);
    }

    public void setOnProgressChangeListener(ProgressChangeListener progressChangeListener) {
        listener = progressChangeListener;
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.progressChange(progress);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frameRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float radius = (bottom - top) / 2;
        rect.set(left, top, right, bottom);
        paint.setColor(TRACK_COLOR);
        canvas.drawRoundRect(rect, radius, radius, paint);
        double shown = Math.max(0, Math.min(100, progress));
        rect.right = (float) (left + (right - left) * shown / 100);
        paint.setColor(PROGRESS_COLOR);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    public interface ProgressChangeListener {
        void progressChange(double progress);
    }
}

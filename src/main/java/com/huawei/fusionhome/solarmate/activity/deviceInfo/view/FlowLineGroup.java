/*
 * Runs several FlowLines as one path. One infinite ValueAnimator counts over the total dot count
 * at 500 ms per dot. Each tick maps to a line and a dot index, which are passed to that line
 * through setCurrentValue while the other lines are cleared. The list order is the order in which
 * the triangle travels.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.view;

import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class FlowLineGroup implements ValueAnimator.AnimatorUpdateListener {

    private static final String TAG = "FlowLineGroup";
    private ValueAnimator mValueAnimator;
    private List<FlowLine> mFlowLineList = new ArrayList<>();
    private boolean mIsStoped = true;
    private int mPointCount;
    private int mIndex;
    private int mValue;

    public FlowLineGroup(List<FlowLine> lines) {
        mFlowLineList.addAll(lines);
        for (FlowLine line : lines) {
            // The total is taken once here, so a later change in a line's dot count does not
            // change the range or duration.
            mPointCount += line.getPoints().size();
        }
        initAnimator(0, mPointCount);
    }

    private void initAnimator(int from, int to) {
        mValueAnimator = ValueAnimator.ofInt(from, to).setDuration(mPointCount * 500L);
        mValueAnimator.addUpdateListener(this);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void forwardAnimation() {
        for (FlowLine line : mFlowLineList) {
            // Each line's own animator is stopped so that only the group moves the triangles.
            line.stopAnimation();
            line.forward();
        }
        startAnimation();
    }

    public void reverseAnimation() {
        for (FlowLine line : mFlowLineList) {
            line.stopAnimation();
            line.reverse();
        }
        startAnimation();
    }

    public void startAnimation() {
        if (mValueAnimator == null) {
            return;
        }
        if (!mIsStoped) {
            return;
        }
        if (mValueAnimator.isRunning()) {
            mValueAnimator.reverse();
        }
        mIsStoped = false;
        mValueAnimator.start();
    }

    public void stopAnimation() {
        mIsStoped = true;
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.reverse();
            mValueAnimator.cancel();
        }
        mIndex = -1;
        mValue = -1;
        update();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator anim) {
        int value = (Integer) anim.getAnimatedValue();
        final int initValue = -1;
        // While stopped, a tick maps to -1, which clears every line.
        value = mIsStoped ? initValue : value;
        getFlowLineValue(value);
        update();
    }

    // 将整体动画值换算为所在的FlowLine下标及其内部的圆点下标
    private void getFlowLineValue(int value) {
        final int sub = 1;
        if (value < 0) {
            mIndex = -1;
            mValue = -1;
            return;
        }
        int count = 0;
        for (int i = 0; i < mFlowLineList.size(); i++) {
            int temp = count;
            int subLen = count + mFlowLineList.get(i).points.size() - sub;
            if (subLen < value) {
                count += mFlowLineList.get(i).points.size();
                continue;
            }

            mIndex = i;
            mValue = value - temp;
            break;
        }
    }

    private void update() {
        // Other lines are cleared before the current one is set, and setCurrentValue ignores
        // unchanged values.
        for (int i = 0; i < mFlowLineList.size(); i++) {
            if (i != mIndex) {
                mFlowLineList.get(i).setCurrentValue(-1);
            }
        }

        if (mIndex == -1 || mValue == -1) {
            return;
        }
        mFlowLineList.get(mIndex).setCurrentValue(mValue);
    }
}

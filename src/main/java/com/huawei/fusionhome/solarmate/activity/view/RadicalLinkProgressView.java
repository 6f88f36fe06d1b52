/*
 * Counts progress up one step per frame toward targetProgress, spreading the remaining steps over
 * the time left in deadly.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 与LinkProgressView基本一致，但是是数字由小变大
 */
public class RadicalLinkProgressView extends LinkProgressView {
  public RadicalLinkProgressView(Context context) {
    super(context);
  }

  public RadicalLinkProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onFrameChange() {
    if (deadly >= 1) {
      double deadlyNum = targetProgress - progress;
      // Example: deadly 100, targetProgress 60, progress 50 gives a delay of 10.
      long nextTime = (long) (deadly / deadlyNum);
      progress += 1;
      nextFramedDeadly(nextTime);
    }
  }
}

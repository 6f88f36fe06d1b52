/*
 * Derives a screen-size scale from the current activity's display and uses it to scale pixel
 * heights. initialize measures the display and stores its diagonal in pixels and in
 * default-density units, each compared with fixed reference values. It then builds two instances
 * whose metrics are the real display and a copy with width and height swapped, one as portrait and
 * one as landscape. getInstance initializes lazily from the current activity and always returns
 * the landscape instance.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.huawei.fusionhome.solarmate.activity.ActivityManager;

public class ScreenAdapter {

    static Activity activity;
    private static ScreenAdapter portraitAdapter;
    private static ScreenAdapter landscapeAdapter;
    private static int baseWidth = 480;
    private static int baseHeight = 854;

    public DisplayMetrics displayMetrics = null;
    public float density = 0;
    private int viewTagId;

    /**
     * These start at the reference values so both scales stay 1.0 until initialize has measured a
     * display.
     */
    private static double diagonalDensity = 3.8873012632302;
    private static double diagonalPixels = 979.6509582499269;
    // reference values; the pixel diagonal is that of a 480x854 screen
    private static double baseDiagonalDensity = 3.8873012632302;
    private static double baseDiagonalPixels = 979.6509582499269;
    private static double densityScale = 1.0;
    private static double pixelScale = 1.0;

    public ScreenAdapter(float density) {
        this.density = density;
    }

    public static void initialize(Activity newActivity) {
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics swappedMetrics = new DisplayMetrics();
        // With no activity the method returns before setting any static state or instance, so
        // getInstance returns null on first use.
        if (newActivity == null) {
            metrics.heightPixels = 854;
            metrics.widthPixels = 480;
            metrics.xdpi = 240;
            metrics.ydpi = 240;
            metrics.density = 1.5f;
            return;
        } else {
            activity = newActivity;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // For a 1080x1920 display the diagonal is about 2202.9 pixels, giving a pixelScale of
            // about 2.249. At density 3 the density diagonal is 2202.9 / 480, about 4.59.
            diagonalPixels = Math.sqrt(Math.pow(metrics.widthPixels, 2) + Math.pow(metrics.heightPixels, 2));
            diagonalDensity = diagonalPixels / (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
            densityScale = diagonalDensity / baseDiagonalDensity;
            pixelScale = diagonalPixels / baseDiagonalPixels;

            swappedMetrics.heightPixels = metrics.widthPixels;
            swappedMetrics.widthPixels = metrics.heightPixels;
            swappedMetrics.xdpi = metrics.ydpi;
            swappedMetrics.ydpi = metrics.xdpi;
            swappedMetrics.density = metrics.density;
            if (metrics.widthPixels < metrics.heightPixels) {
                if (metrics.widthPixels / (metrics.heightPixels * 1.0f) >= 0.6f) {
                    baseWidth = 480;
                    baseHeight = 800;
                }
            } else {
                if (metrics.heightPixels / metrics.widthPixels >= 0) {
                    baseWidth = 480;
                    baseHeight = 800;
                }
            }
        }
        portraitAdapter = new ScreenAdapter(metrics.density);
        landscapeAdapter = new ScreenAdapter(metrics.density);
        // The instance matching the current orientation gets the real metrics and the other gets
        // the swapped copy. On a portrait phone, the landscape instance therefore reports the
        // screen width as its height.
        if (metrics.widthPixels < metrics.heightPixels) { //portrait
            portraitAdapter.displayMetrics = metrics;
            landscapeAdapter.displayMetrics = swappedMetrics;
        } else { //landscape
            landscapeAdapter.displayMetrics = metrics;
            portraitAdapter.displayMetrics = swappedMetrics;
        }
        portraitAdapter.viewTagId = newActivity.getResources().getIdentifier("view_tag_id", "id", newActivity.getPackageName());
        landscapeAdapter.viewTagId = newActivity.getResources().getIdentifier("view_tag_id", "id", newActivity.getPackageName());
    }

    public static ScreenAdapter getInstance() {
        if (landscapeAdapter == null) {
            initialize(ActivityManager.getActivityManager().getCurrentActivity());
        }
        return landscapeAdapter;
    }


    /**
     * Multiplies by pixelScale, truncates, and caps at this instance's metrics height. With a
     * pixelScale of 2.249, 100 becomes 224, and on a 1080x1920 portrait phone the landscape
     * instance caps results at 1080.
     */
    public int scaleY(int heightPixels) {
        int scaleY = (int) (heightPixels * pixelScale);
        if (scaleY > displayMetrics.heightPixels) {
            return displayMetrics.heightPixels;
        }
        return scaleY;
    }
}

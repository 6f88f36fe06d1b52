/*
 * Shows a two-button quit dialog. Its click listener resets the device channel index, pops every
 * activity tracked by ActivityManager, and returns to OperatingTableActivityNew with a slide-in
 * transition. It then finishes the calling activity.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivityNew;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

public class QuitDialogHelper {
    public static void showQuitDialog(final Activity activity) {
        DialogUtil.createTwoButtonDialog(
                activity, activity.getString(R.string.quit_title),
                activity.getString(R.string.quit_quicking), "", "",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The channel index is set to -1 before any activity is torn down.
                        DeviceConfig.setChannelIndex(-1);
                        ActivityManager.getActivityManager().popAllActivity();
                        Intent it = new Intent(activity, OperatingTableActivityNew.class);
                        // With CLEAR_TOP plus SINGLE_TOP, an existing OperatingTableActivityNew is
                        // reused, and the activities above it are cleared.
                        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(it);
                        activity.overridePendingTransition(
                                R.anim.in_from_right, R.anim.out_to_left);
                        // The caller is finished after the start request, so it does not stay
                        // behind the target screen.
                        activity.finish();
                    }
                });
    }
}

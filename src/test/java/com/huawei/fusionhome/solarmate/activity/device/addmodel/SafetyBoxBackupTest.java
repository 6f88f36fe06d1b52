/*
 * Drives the safety-box screen and the backup-power screen reached from the attached-devices list,
 * checking each register the app writes. After the presets are written, the test enables rapid
 * shutdown and starts the self-check through two dialog taps. It then writes 2 to 37253 as the
 * device's passed result and waits for the success message. Next it picks the second backup mode
 * from a popup list and checks both the register and the label. The finally block writes zero to
 * every preset address.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.reg;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.DeviceScreens;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Safety box with its rapid-shutdown self-check, and backup power, from the attached-devices screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class SafetyBoxBackupTest {
    @Test
    public void selfCheckRunsAndBackupModeIsWritten() throws Exception {
        // The finally block writes 0 to each of these addresses rather than the listed value, so
        // 30208, 30210 and 47120 end at zero.
        int[][] preset = {{30208, 0x1C4}, {30210, 0x40}, {47120, 1}, {47157, 0}, {47158, 0}, {37253, 0}, {42045, 0}};
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        for (int[] p : preset) {
            writeRegister(p[0], p[1]);
        }
        try {
            Activity devices = SettingsScreens.open(DeviceScreens.hub(), R.id.ll_add_dev);
            // Waits out the devices screen's one-second tap guard before tapping a list entry.
            Thread.sleep(1100);
            devices.findViewById(R.id.plc_list).performClick();
            // The safety-box screen is started for a result. Robolectric only records the intent,
            // so the test pulls it from the shadow and builds the activity itself.
            waitFor("the safety box screen", () -> shadowOf(devices).peekNextStartedActivityForResult() != null);
            Intent boxIntent = shadowOf(devices).getNextStartedActivityForResult().intent;
            Activity box = Robolectric.buildActivity(SmartPlcBoxActivity.class, boxIntent).setup().get();

            box.findViewById(R.id.fcr_switch).performClick();
            // The rapid-shutdown switch must write 1 to 47157.
            waitFor("rapid shutdown enabled", () -> reg(47157) == 1);
            box.findViewById(R.id.start_quick_access).performClick();
            // Confirms the prompt, then picks the third option of the next dialog, after which
            // 47158 must become 1.
            DeviceScreens.tap(R.id.btn_pos);
            DeviceScreens.tap(R.id.tv_contentThree);
            waitFor("self-check started", () -> reg(47158) == 1);
            writeRegister(37253, 2);   // the device reports a passed check
            // dialogWith is checked for null first because the result dialog appears only after
            // the app has read the passed state.
            waitFor("the passed result", () -> SettingsScreens.dialogWith(R.id.txt_msg) != null && box.getString(R.string.quick_accesse_check_success)
                    .equals(((TextView) SettingsScreens.dialogWith(R.id.txt_msg).findViewById(R.id.txt_msg)).getText().toString()));
            // Finishes the safety box so that the devices screen is used again for the backup
            // entry.
            box.finish();

            // A second wait covers the same one-second tap guard before the next entry.
            Thread.sleep(1100);
            Activity backup = SettingsScreens.open(devices, R.id.backup_list);
            waitFor("the mode read", () -> SettingsScreens.text(backup, R.id.tv_able).length() > 0);   // before the pick, which it would overwrite
            backup.findViewById(R.id.ll_more).performClick();
            // The mode list is the latest popup shown, the one opened by ll_more.
            PopupWindow modes = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView list = modes.getContentView().findViewById(R.id.expert_list);
            // Item index 1 must be written as 1 to 42045, and the label must then show that same
            // adapter item.
            shadowOf(list).performItemClick(1);
            waitFor("the off-grid mode written", () -> reg(42045) == 1);
            assertEquals(list.getAdapter().getItem(1), ((TextView) backup.findViewById(R.id.tv_able)).getText().toString());
        } finally {
            // Resets every preset address to 0.
            for (int[] p : preset) {
                writeRegister(p[0], 0);
            }
        }
    }
}

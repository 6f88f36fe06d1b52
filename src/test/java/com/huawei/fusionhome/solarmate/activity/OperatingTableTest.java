/*
 * Sets the device's time-zone register an hour off the phone's zone and raises one alarm. It then
 * logs in as installer and works through the dashboard. Tips dialogs are answered by their type:
 * time zone and upgrade are accepted, and the rest are cancelled. The test then reads back the
 * zone and the clock the app wrote. Each tile and both menu entries are tapped in turn, and next()
 * drains the started intents so each check sees only the latest. The two registers changed up
 * front are restored in finally.
 */
package com.huawei.fusionhome.solarmate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.CommunicationConfigActivity;
import com.huawei.fusionhome.solarmate.activity.device.ChangePwdActivity;
import com.huawei.fusionhome.solarmate.activity.device.DevMaintenanceActivity;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.UpgradeDeviceActivity;
import com.huawei.fusionhome.solarmate.activity.log.LogActionNewActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.OneKeyStartSettingActivity;
import com.huawei.fusionhome.solarmate.activity.parameterConfiguration.GridParamSettingActivity;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Installer dashboard: readings, the time-zone and time write, the upgrade tip, its tiles and its menu. */
@RunWith(RobolectricTestRunner.class)
public class OperatingTableTest {
    @Test
    public void dashboardReadsWritesTimeAndOpensItsScreens() throws Exception {
        AppDriver.standIn();
        // Kept so finally can put the device's zone back for later tests.
        int zone = AppDriver.readRegister(43006);
        // Offset in minutes, masked to 16 bits as the register holds it: UTC-5 gives -300, stored
        // as 65236.
        int phoneZone = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000 & 0xFFFF;
        AppDriver.writeRegister(43006, phoneZone + 60);   // device one hour off the phone's zone (minutes)
        AppDriver.writeRegister(32008, 1);    // one remote alarm
        try {
            Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
            AppDriver.waitFor("the tips", () -> AppDriver.tips() != null);   // the built-in packages are newer: the upgrade tip
            assertEquals(View.VISIBLE, dashboard.findViewById(R.id.ll_warn).getVisibility());
            boolean upgrade = false;
            // Runs until no tips dialog is left, answering each one so the next can appear.
            for (Dialog tips; (tips = AppDriver.tips()) != null; ) {   // take the time zone (1) and the upgrade (3), skip the rest
                // The first entry of the dialog's contentList field, read by reflection, is its
                // tip type.
                int type = ((java.util.List<Integer>) ReflectionHelpers.getField(tips, "contentList")).get(0);
                tips.findViewById(type == 1 || type == 3 ? R.id.btn_yes : R.id.btn_cancel).performClick();
                if (type == 3) {
                    assertEquals(UpgradeDeviceActivity.class.getName(), next(dashboard).getComponent().getClassName());
                    upgrade = true;
                    // Accepting the upgrade starts another screen, and the next tip only appears
                    // about a second later, so 1.1 s is stepped before looking again.
                    AppDriver.step(java.time.Duration.ofMillis(1100));   // the next tip a second later
                }
            }
            assertTrue(upgrade);
            // Polls until the zone register matches the phone again, undoing the 60-minute offset
            // set above.
            AppDriver.waitFor("zone and time written", () -> reg(43006) == phoneZone);
            // The clock spans two 16-bit registers, high word first: 1 and 2 give 65538 seconds.
            long clock = ((long) reg(40000) << 16) | reg(40001);
            // Two minutes of slack allow for the time between the app's write and this read.
            assertTrue(Math.abs(clock - System.currentTimeMillis() / 1000) < 120);

            assertOpens(dashboard, R.id.ll_sbxx, DeviceInfoActivity.class);
            assertOpens(dashboard, R.id.ll_bwcs, GridParamSettingActivity.class);
            assertOpens(dashboard, R.id.ll_wlpz, CommunicationConfigActivity.class);
            assertOpens(dashboard, R.id.ll_rzgl, LogActionNewActivity.class);
            assertEquals(dashboard.getString(R.string.lbl_one_key_start),
                    ((android.widget.TextView) dashboard.findViewById(R.id.tv_glxtpz)).getText().toString());
            assertOpens(dashboard, R.id.ll_glxtpz, OneKeyStartSettingActivity.class);
            assertOpens(dashboard, R.id.ll_sbwh, DevMaintenanceActivity.class);
            assertOpens(dashboard, R.id.ll_warn, DeviceInfoActivity.class);
            dashboard.findViewById(R.id.tv_head_right_item).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            menu.getContentView().findViewById(R.id.tv_text_change_psw).performClick();
            assertEquals(ChangePwdActivity.class.getName(), next(dashboard).getComponent().getClassName());
            dashboard.findViewById(R.id.tv_head_right_item).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.ll_about).performClick();
            assertEquals(AboutActivity.class.getName(), next(dashboard).getComponent().getClassName());
        } finally {
            AppDriver.writeRegister(32008, 0);
            AppDriver.writeRegister(43006, zone);
        }
    }

    /**
     * Turns a failed read into an AssertionError so it can be called inside the waitFor lambdas.
     */
    private static int reg(int address) {
        try {
            return AppDriver.readRegister(address);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Intent next(Activity from) {
        Intent intent = null;
        // Pops every recorded start and keeps the last, so earlier starts do not hide what the
        // latest tap opened; null when nothing was started.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            intent = i;
        }
        return intent;
    }

    /** Taps a tile, checks the screen it starts, and comes back to the dashboard. */
    private static void assertOpens(Activity dashboard, int tile, Class<?> screen) {
        // Drained first, so the intent read after the tap is the one the tap caused.
        next(dashboard);
        dashboard.findViewById(tile).performClick();
        Intent intent = next(dashboard);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // onPause then onResume, called by reflection, mimic coming back to the dashboard without
        // building the screen just started.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(dashboard, "onPause");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(dashboard, "onResume");
    }
}

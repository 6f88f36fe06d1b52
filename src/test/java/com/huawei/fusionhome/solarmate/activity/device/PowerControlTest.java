/*
 * Walks the power-control screens from the hub against preset registers: the charge-from-grid
 * switch, site control reached after a re-login, the storage working mode chosen from a popup
 * list, and the forced charge duration and start. Each action is checked by polling the written
 * register through reg until it holds the expected value. The finally block zeroes the feature
 * mask and every preset register and sets 30303 back to 3, so later tests see those values.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.reg;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Hub → power control: charge switch, site control after re-login, storage mode and forced charge/discharge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class PowerControlTest {
    @Test
    public void powerSettingsAreReadAndWritten() throws Exception {
        AppDriver.standIn();
        writeRegister(30216, 0x80);   // feature mask C: site control without a power limit only (bit 7)
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // Pairs of address and value. The same array drives the reset in finally, so an address
        // added here is also zeroed afterwards.
        int[][] preset = {{47087, 1}, {47086, 2}, {47100, 0}, {47083, 30}, {47085, 2000}};
        for (int[] p : preset) {
            writeRegister(p[0], p[1]);
        }
        writeRegister(30303, 11);   // the SOC setting offered (bit 3)
        try {
            Activity control = SettingsScreens.open(DeviceScreens.hub(), R.id.ll_power_control);
            // Two seconds of stepping lets the screen's reads finish before visibility is checked.
            AppDriver.step(java.time.Duration.ofSeconds(2));
            // the power mask hides the charge switch row, and the SOC row with it
            assertEquals(View.GONE, control.findViewById(R.id.ll_chongdian_fangdiansoc).getVisibility());
            // The switch starts on because 47087 was preset to 1, so a single click must write 0.
            control.findViewById(R.id.switchview).performClick();
            waitFor("charging from the grid switched off", () -> reg(47087) == 0);

            control.findViewById(R.id.ll_networksite_control).performClick();
            // Site control opens only after the password is entered again in the re-login dialog.
            DeviceScreens.reLogin(AppDriver.INSTALLER_PSW);
            Activity site = AppDriver.opened(control);
            assertTrue(site instanceof WebSiteControlNewActivity);
            // With only mask bit 7 set, the no-power-limit option must be the selected one.
            assertTrue(site.findViewById(R.id.website_no_power).isSelected());
            assertFalse(site.findViewById(R.id.website_power).isSelected());

            Activity storage = SettingsScreens.open(control, R.id.controlmode);
            AppDriver.step(java.time.Duration.ofSeconds(1));
            storage.findViewById(R.id.rl_switch_mode).performClick();
            PopupWindow modes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView list = modes.getContentView().findViewById(R.id.expert_list);
            // The mode is matched by its text rather than by position, so the test does not depend
            // on the order of the popup list.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (storage.getString(R.string.fix_ele).equals(list.getAdapter().getItem(i).toString())) {
                    shadowOf(list).performItemClick(i);
                }
            }
            // 47086 must move from its preset 2 to 1.
            waitFor("fixed charge/discharge mode written", () -> reg(47086) == 1);

            Activity force = SettingsScreens.open(control, R.id.ll_force_control);
            TextView time = force.findViewById(R.id.value1);
            // 30 and 2000 are the values preset in 47083 and 47085.
            waitFor("the forced charge values", () -> "30".equals(time.getText().toString())
                    && "2000".equals(((TextView) force.findViewById(R.id.value2)).getText().toString()));
            time.performClick();
            Dialog edit = SettingsScreens.dialogWith(R.id.edit_value);
            ((TextView) edit.findViewById(R.id.edit_value)).setText("1500");   // over 1440 min: refused
            edit.findViewById(R.id.sure).performClick();
            ((TextView) edit.findViewById(R.id.edit_value)).setText("45");
            edit.findViewById(R.id.sure).performClick();
            // Only 45 may reach 47083; the refused 1500 must not be written.
            waitFor("duration written", () -> reg(47083) == 45);
            force.findViewById(R.id.rl_switch_mode).performClick();
            // Item 1 of the alert list starts forced charge, which shows up as 47100 moving from 0
            // to 1.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            waitFor("forced charge started", () -> reg(47100) == 1);
        } finally {
            writeRegister(30216, 0);
            writeRegister(30303, 3);
            for (int[] p : preset) {
                writeRegister(p[0], 0);
            }
        }
    }
}

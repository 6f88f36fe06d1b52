/*
 * Drives the quick-setting wizard, logged in as installer, through a search for more inverters. It
 * turns the search switch on and lets simulated time run past the search round. It then checks the
 * two serial numbers listed, and that the grid settings reach both devices before the wizard moves
 * to its device page. AppDriver keeps register state between tests, so the @After method writes
 * back every register the scenario can change, including those read at devices 11 and 12.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart;

import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.open;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.register;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.OneKeyStartSettingActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.DeviceListFragment;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The wizard's search for the inverters behind this one on its RS485 bus (stubs/inverter/rs485), from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class OtherInvertersTest {
    /**
     * Runs after the test whether it passed or failed. Each triple goes to writeRegister as is;
     * its first value is the same device argument that readRegister takes for 11 and 12 below, so
     * the settings sent to the found inverters are undone too.
     */
    @After
    public void restore() throws Exception {
        for (int[] r : new int[][] {{0, 43361, 0}, {0, 42000, 1}, {0, 42001, 0}, {0, 43006, 120},
                {0, 43014, 0x07FD}, {0, 43015, 0x6B68}, {0, 43016, 0x1F4E}, {0, 43017, 0x0C80},
                {11, 42000, 0}, {11, 42001, 0}, {11, 43006, 0}, {12, 42072, 0}}) {
            AppDriver.writeRegister(r[0], r[1], r[2]);
        }
    }

    @Test
    public void searchListsTheInvertersBehindAndSendsThemTheGridSettings() throws Exception {
        AppDriver.standIn();
        Activity wizard = open(AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW), R.id.ll_glxtpz);
        AppDriver.waitFor("the grid code", () -> ((TextView) wizard.findViewById(R.id.tv_grid_code)).getText().length() > 0);
        // The other-inverters row must be visible before its switch can be clicked. Here 30213
        // keeps its value, while QuickSettingWizardTest writes 0 and expects the row hidden.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.weather_other_inverter).getVisibility());
        wizard.findViewById(R.id.iv_switch_other_inverter).performClick();
        // Turns the search on, then presses the wizard's next button to start the round timed
        // below.
        wizard.findViewById(R.id.tv_bottom_right).performClick();

        // The search round takes half a minute, then lists the serial numbers that answered.
        AppDriver.step(Duration.ofSeconds(30));
        // dialogWith finds the showing dialog that holds the given view. Its bt_sys button is
        // pressed next to send the settings.
        AppDriver.waitFor("the search result", () -> SettingsScreens.dialogWith(R.id.bt_sys) != null);
        ListView found = SettingsScreens.dialogWith(R.id.bt_sys).findViewById(R.id.lv_content);
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("SN:STANDIN0000000000002", sn(found, 0));
        assertEquals("SN:STANDIN0000000000003", sn(found, 1));

        // The grid settings go to each at its address, in the layout its identification names (V3, V2).
        SettingsScreens.press(R.id.bt_sys);
        Dialog sent = SettingsScreens.dialogWith(R.id.buttom_bt);
        // The progress text counts the answering devices out of those found, so 2/2 means both
        // writes finished before their registers are read.
        AppDriver.waitFor("both answered", () -> "2/2".equals(((TextView) sent.findViewById(R.id.tv_progress_msg)).getText().toString()));
        assertEquals(1, AppDriver.readRegister(11, 42000));
        assertEquals(1, AppDriver.readRegister(12, 42072));
        SettingsScreens.press(R.id.buttom_bt);
        AppDriver.waitFor("the device page", () -> ((OneKeyStartSettingActivity) wizard).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof DeviceListFragment);
        assertEquals(0, register(43361, 1));   // the search is switched off again
    }

    /**
     * Builds the row view straight from the adapter instead of reading a laid-out child, so the
     * check does not depend on how many rows the ListView has drawn.
     */
    private static String sn(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_sn)).getText().toString();
    }
}

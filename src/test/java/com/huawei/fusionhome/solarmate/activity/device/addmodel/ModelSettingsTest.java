/*
 * Drives the device-settings screens under Robolectric and checks the register values the app
 * writes, reading them back through AppDriver. The first test writes its presets and adds a meter
 * and a battery from the attached-devices screen. It then repeats both through the quick-setup
 * tabs opened from the one-key end screen, waiting after each submit until the expected registers
 * change. A finally block rewrites the presets and zeroes the forced-charge addresses. The second
 * test raises the rated charge power and checks that the battery charge-power dialog caps its
 * range at that value.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.reg;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.OneKeyStartOKActivity;
import com.huawei.fusionhome.solarmate.activity.device.AddDeviceActivityNew;
import com.huawei.fusionhome.solarmate.activity.device.DeviceScreens;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Meter and battery settings from the attached-devices screen, and the quick-setup versions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class ModelSettingsTest {
    @Test
    public void meterAndBatteryAreWritten() throws Exception {
        // Pairs of address and value, written before the test and again in the finally block.
        // 47000 to 47003 start at zero so that the waits below can only pass on the app's own
        // writes.
        int[][] preset = {{30208, 0x1C4}, {47002, 0}, {47003, 0}, {47000, 0}, {47001, 0}};
        // These are written only just before the battery tab of quick setup opens. The finally
        // block writes zero to each of these addresses rather than these values.
        int[][] forced = {{47100, 1}, {47076, 2000}, {47078, 2000}, {47083, 0}, {47085, 0}};
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        for (int[] p : preset) {
            writeRegister(p[0], p[1]);
        }
        try {
            Activity devices = SettingsScreens.open(DeviceScreens.hub(), R.id.ll_add_dev);
            // Tapping before the add button is visible would reach a hidden view, so the test
            // waits for it first.
            waitFor("the add buttons", () -> devices.findViewById(R.id.add_power_register).getVisibility() == View.VISIBLE);
            ActivityController<Activity> meter = DeviceScreens.launch(devices, R.id.add_power_register);
            meter.get().findViewById(R.id.submit).performClick();
            // The meter is submitted with the screen's default address. The wait expects 11 at
            // 47003 and any non-zero value at 47002.
            waitFor("the meter written", () -> reg(47003) == 11 && reg(47002) != 0);
            // The meter screen goes through pause, stop and destroy before the battery screen is
            // launched from the same devices activity.
            meter.pause().stop().destroy();

            Thread.sleep(1100);   // the devices screen drops taps within 1 s
            ActivityController<Activity> battery = DeviceScreens.launch(devices, R.id.add_cn);
            ((TextView) battery.get().findViewById(R.id.address_value_txt)).setText("15");
            battery.get().findViewById(R.id.submit).performClick();
            // The address typed as 15 must reach 47001, while 47000 only has to become non-zero.
            waitFor("the battery written", () -> reg(47001) == 15 && reg(47000) != 0);
            battery.pause().stop().destroy();

            // quick setup: the one-key end screen opens the add-device tabs
            writeRegister(47002, 0);
            // setup() takes the end screen through create, start and resume so that its button can
            // open the quick-setup screen.
            Activity end = Robolectric.buildActivity(OneKeyStartOKActivity.class, new Intent()).setup().get();
            AddDeviceActivityNew quick = (AddDeviceActivityNew) SettingsScreens.open(end, R.id.bt_go_setting);
            // Fragment 0 is the first tab. Its own view is searched, so ids shared with the other
            // tab resolve to this tab's views.
            View db = quick.getSupportFragmentManager().getFragments().get(0).getView();
            db.findViewById(R.id.iv_add).performClick();
            ((TextView) db.findViewById(R.id.et_item1_result)).setText("12");
            db.findViewById(R.id.bt_commit).performClick();
            // Unlike the first pass, 47002 must be exactly 1. It was reset to 0 just above, so
            // only a fresh write can pass this check.
            waitFor("the quick-setup meter written", () -> reg(47003) == 12 && reg(47002) == 1);
            // forced charge on (47100), charge and discharge limits 2000 W (u32 at 47075, 47077)
            for (int[] f : forced) {
                // The forced-charge values are in place before the battery tab is opened, so its
                // read picks them up.
                writeRegister(f[0], f[1]);
            }
            quick.findViewById(R.id.ll_tab2).performClick();
            // Fragment 1 is taken only after ll_tab2 has been tapped.
            View cn = quick.getSupportFragmentManager().getFragments().get(1).getView();
            cn.findViewById(R.id.iv_add).performClick();
            TextView time = cn.findViewById(R.id.et_force_time);
            // Fields are edited only after the read has filled the forced time and the cover view
            // is gone.
            waitFor("the battery settings read", () -> time.getText().length() > 0
                    && cn.findViewById(R.id.cover_view).getVisibility() == View.GONE);
            // One more second of simulated time lets the replies of the second read arrive before
            // the fields are typed over.
            AppDriver.step(java.time.Duration.ofSeconds(1));   // the replies of the second read
            ((TextView) cn.findViewById(R.id.et_item1_result)).setText("16");
            ((TextView) cn.findViewById(R.id.et_force_charge)).setText("1500");
            // The 30 typed here is expected at 47083, and the 1500 typed above is expected in the
            // two registers from 47084.
            time.setText("30");
            cn.findViewById(R.id.bt_commit).performClick();
            waitFor("the quick-setup battery written", () -> reg(47001) == 16 && reg(47000) == 1);
            waitFor("the forced power and time written", () -> reg(47083) == 30 && SettingsScreens.register(47084, 2) == 1500);
        } finally {
            // Restores the preset values.
            for (int[] p : preset) {
                writeRegister(p[0], p[1]);
            }
            // Forced charge and its limits go back to zero, whatever they held before the test.
            for (int[] f : forced) {
                writeRegister(f[0], 0);
            }
        }
    }

    @Test
    public void batteryChargePowerRangeIsCappedByRatedPower() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        writeRegister(37008, 3000);   // rated charge power 3000 W (u32 at 37007); rated power 30075 is 5500 W
        try {
            // The extra under the activity's own name picks the cn_part section, and fragment 0 is
            // then the CNSettingsFragment.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModelSettingsActivity.class)
                    .putExtra("ModelSettingsActivity", R.id.cn_part);
            ModelSettingsActivity screen = Robolectric.buildActivity(ModelSettingsActivity.class, intent).setup().get();
            AppDriver.idle();
            CNSettingsFragment cn = (CNSettingsFragment) screen.getSupportFragmentManager().getFragments().get(0);
            // The range data's second entry becomes 3000 once the power limits have been read.
            waitFor("the power limits read", () -> cn.getRangeData()[1] == 3000);
            cn.getView().findViewById(R.id.cd_value_txt).performClick();
            AppDriver.idle();
            TextView range = SettingsScreens.dialogWith(R.id.tv_range).findViewById(R.id.tv_range);
            // A cap of 3000 W appears as 3.000 with a lower bound of 0. Since 3000 W is below the
            // 5500 W rated power, the smaller rated charge power sets the cap.
            assertEquals(screen.getString(R.string.rang1) + "[0,3.000]", range.getText().toString());
        } finally {
            // Clears the rated charge power again even if an assertion failed.
            writeRegister(37008, 0);
        }
    }
}

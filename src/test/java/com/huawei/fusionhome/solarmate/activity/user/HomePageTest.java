package com.huawei.fusionhome.solarmate.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.ChangePwdActivity;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** User home: yields, power and state from the stand-in; tiles and side menu; the settings page's power switch off and on, and given back when the device refuses. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    @Test
    public void homeShowsYieldsOpensPagesAndSwitchesPowerOffAndOn() throws Exception {
        Activity home = AppDriver.login(AppDriver.USER, AppDriver.USER_PSW);
        TextView total = home.findViewById(R.id.tv_total_power);
        // Yields are filled in asynchronously; the kWh suffix shows that the first read has
        // landed.
        AppDriver.waitFor("the yields", () -> total.getText().toString().endsWith("kWh"));
        // The register pair is read as one 32-bit count in hundredths of a kWh, and the 0.5
        // tolerance allows for rounding in the shown text.
        assertEquals(u32(32106) / 100.0, kwh(total), 0.5);
        assertEquals(u32(32114) / 100.0, kwh(home.findViewById(R.id.tv_day_power)), 0.5);
        // The arc's value field is private, so it is read by reflection, and only its kW unit is
        // checked.
        assertTrue(((String) ReflectionHelpers.getField(home.findViewById(R.id.arc_pro), "mGlValue")).endsWith("kW"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_state).getVisibility());   // active alarms

        // Pairs each tile id with the fragmentIndex extra that DeviceInfoActivity must receive.
        int[][] tiles = {{R.id.ll_device_status, 1}, {R.id.ll_day_power, 2}, {R.id.ll_total_power, 3}, {R.id.ll_warn_check, 4}};
        for (int[] tile : tiles) {
            home.findViewById(tile[0]).performClick();
            android.content.Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(DeviceInfoActivity.class.getName(), page.getComponent().getClassName());
            // The default of 0 makes a missing extra fail, since every expected index is 1 to 4.
            assertEquals(tile[1], page.getIntExtra("fragmentIndex", 0));
        }

        home.findViewById(R.id.home_page_menu_btn).performClick();   // the side menu slides in from the right
        DrawerLayout drawer = home.findViewById(R.id.homepage_drawerLayout);
        // Advancing the clock one second runs the drawer's slide animation.
        AppDriver.step(java.time.Duration.ofSeconds(1));
        // Nothing is drawn under the test runner, so computeScroll is called by hand to apply the
        // scroller's final position before the open check.
        drawer.computeScroll();   // the slide's last frame (no drawing here)
        AppDriver.idle();
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));

        home.findViewById(R.id.ll_setting).performClick();
        SettingIndexActivity settings = (SettingIndexActivity) AppDriver.opened(home);
        assertEquals(settings.getString(R.string.lbl_change_pwd),
                ((TextView) ((android.view.ViewGroup) settings.findViewById(R.id.ll_item1)).getChildAt(0)).getText().toString());
        settings.findViewById(R.id.ll_item1).performClick();
        assertEquals(ChangePwdActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The running icon shows only after the settings page has read the device state.
        AppDriver.waitFor("the running state", () -> settings.findViewById(R.id.iv_power_on).getVisibility() == View.VISIBLE);
        try {
            switchPower(settings, 40201);   // the shutdown command: the device stops
            AppDriver.waitFor("the stopped state", () -> settings.findViewById(R.id.iv_power_off).getVisibility() == View.VISIBLE);
            switchPower(settings, 40200);   // and on again: the start command
            AppDriver.waitFor("the running state again", () -> settings.findViewById(R.id.iv_power_on).getVisibility() == View.VISIBLE);
        } finally {
            AppDriver.writeRegister(32089, 0x0200);
        }
    }

    @Test
    public void aboutInfoStoresTheTypeOfTheInverterCode() throws Exception {
        Activity home = AppDriver.login(AppDriver.USER, AppDriver.USER_PSW);
        TextView total = home.findViewById(R.id.tv_total_power);
        AppDriver.waitFor("the yields", () -> total.getText().toString().endsWith("kWh"));   // read after the about info
        // The about read stores the raw value of register 30070 as the type code.
        assertEquals(reg(30070), PreferencesUtils.getInstance().getInt("about_invType_code"));
        // The stored name is the one for type code 300.
        assertEquals("SUN2000L-5KTL", PreferencesUtils.getInstance().getString("about_invType"));   // inverter_type 300
    }

    @Test
    public void aRefusedPowerCommandGivesTheSwitchBack() throws Exception {
        AppDriver.login(AppDriver.USER, AppDriver.USER_PSW);
        // Opened directly after login, without going through the home screen.
        Activity settings = Robolectric.buildActivity(SettingIndexActivity.class).setup().get();
        AppDriver.waitFor("the running state", () -> shown(settings, R.id.iv_power_on));
        try {
            refused(settings, 40201, R.string.send_close_fail);   // the shutdown command
            AppDriver.waitFor("the switch on again", () -> shown(settings, R.id.iv_power_on));
            // 0x0301 shows as stopped. The page picks it up only on its periodic read, so the wait
            // has to cover that period.
            AppDriver.writeRegister(32089, 0x0301);   // stopped: the 10 s update follows it
            AppDriver.waitFor("the stopped state", () -> shown(settings, R.id.iv_power_off));
            refused(settings, 40200, R.string.send_open_fail);    // the start command
            AppDriver.waitFor("the switch off again", () -> shown(settings, R.id.iv_power_off));
            // Back to running before the final wait, which checks that the switch still follows
            // the register after a refusal.
            AppDriver.writeRegister(32089, 0x0200);
            AppDriver.waitFor("the running state again", () -> shown(settings, R.id.iv_power_on));
        } finally {
            AppDriver.writeRegister(32089, 0x0200);
        }
    }

    /** Asks for the power command while the stand-in does not hold its register, so it refuses the write. */
    private static void refused(Activity settings, int command, int failure) throws Exception {
        Object device = ReflectionHelpers.getField(AppDriver.standIn(), "state");
        java.util.Map<Integer, Integer> registers = ReflectionHelpers.getField(device, "registers");
        Integer held;
        // The map is changed only while holding the state object's monitor.
        synchronized (device) {
            held = registers.remove(command);
        }
        try {
            askPower(settings);
            AppDriver.waitFor("the refusal", () -> settings.getString(failure).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            synchronized (device) {
                // Put back in finally so later commands succeed even if the wait fails.
                registers.put(command, held);
            }
        }
    }

    private static boolean shown(Activity settings, int icon) {
        return settings.findViewById(icon).getVisibility() == View.VISIBLE;
    }

    /** Taps the power switch, confirms, gives the password and waits for the command register to be written (0). */
    private static void switchPower(Activity settings, int command) throws Exception {
        // Seeding a non-zero value means a later read of 0 can only come from the app's own write.
        AppDriver.writeRegister(command, 7);
        askPower(settings);
        AppDriver.waitFor("the power command", () -> reg(command) == 0);
    }

    private static void askPower(Activity settings) {
        settings.findViewById(R.id.fl_power_switch).performClick();
        // Waits until the latest dialog is the confirmation, which is the one with btn_pos.
        AppDriver.waitFor("the confirmation", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // The password dialog need not be the latest shown, so reLogin searches all dialogs that
        // have been shown.
        AppDriver.waitFor("the password dialog", () -> reLogin() != null);
        ((TextView) reLogin().findViewById(R.id.et_relogin_pwd)).setText(AppDriver.USER_PSW);
        reLogin().findViewById(R.id.btn_conf).performClick();
    }

    private static Dialog reLogin() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a showing dialog with the password field counts; the method returns null until
            // one appears.
            if (d.isShowing() && d.findViewById(R.id.et_relogin_pwd) != null) {
                return d;
            }
        }
        return null;
    }

    private static int reg(int address) {
        try {
            return AppDriver.readRegister(address);
        } catch (Exception e) {
            // Checked exceptions become AssertionError so that reg can be called inside waitFor's
            // lambdas.
            throw new AssertionError(e);
        }
    }

    private static double kwh(TextView view) {
        // Drops the unit and the thousands separators, for example "1,234.56kWh" becomes 1234.56.
        return Double.parseDouble(view.getText().toString().replace("kWh", "").replace(",", ""));
    }

    private static long u32(int address) throws Exception {
        // The high word is at address and the low word at address+1. For example, 0x0001 and
        // 0x86A0 give 100000, which is 1000.00 kWh after dividing by 100.
        return ((long) AppDriver.readRegister(address) << 16) | AppDriver.readRegister(address + 1);
    }
}

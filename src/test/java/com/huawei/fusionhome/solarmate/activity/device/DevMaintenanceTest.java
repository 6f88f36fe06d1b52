/*
 * Drives the maintenance hub: after it shows the running state, each action is tapped, confirmed
 * in a dialog and authorised by re-login, and the test waits for the expected value in that
 * action's register. Before most actions the target register is preset to 7, so seeing the
 * expected value afterwards proves the app wrote it. Addresses come from RegisterAddress signals
 * where looked up, and taps are spaced more than a second apart because the hub ignores quick
 * repeats. The After hook rewrites 32089 so later tests find the device running.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.dialogWith;
import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.reLogin;
import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.reg;
import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.tap;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.readRegister;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Dashboard → maintenance hub: state read from the stand-in, actions after re-login written to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class DevMaintenanceTest {
    /**
     * Set at the start of each test before the shown and act helpers use it.
     */
    private DevMaintenanceActivity hub;

    @After
    public void running() throws Exception {
        writeRegister(32089, 0x0200);   // the device runs again, wherever the test stopped
    }

    @Test
    public void hubShowsStateAndActsAfterReLogin() throws Exception {
        hub = DeviceScreens.hub();
        waitFor("the running state", () -> shown(R.id.iv_power_on));
        TextView status = hub.findViewById(R.id.tv_status_detail);
        assertTrue(status.getText().toString().startsWith(hub.getString(R.string.current_status)));
        assertFalse(status.getText().toString().endsWith("NA"));
        assertEquals(View.GONE, hub.findViewById(R.id.ll_open_afci).getVisibility());   // 42073 is 0: no AFCI

        // The signal's minimum value serves as the register address, as for signals 49, 73 and 96
        // below.
        int off = RegisterAddress.getInstance().getSignal(48).getMinValue();
        writeRegister(off, 7);
        Thread.sleep(1100);   // an earlier test's tap may still be within the debounce second
        hub.findViewById(R.id.fl_power_switch).performClick();
        tap(R.id.btn_pos);
        reLogin("wrong0000");      // refused: the dialog stays and nothing is written
        // Two simulated seconds give the refused login time to settle before checking that the
        // dialog is still up and the register still holds 7.
        AppDriver.step(java.time.Duration.ofSeconds(2));
        assertTrue(dialogWith(R.id.et_relogin_pwd) != null);
        assertEquals(7, readRegister(off));
        reLogin(AppDriver.INSTALLER_PSW);
        waitFor("power off written", () -> reg(off) == 0);
        waitFor("the stopped state", () -> shown(R.id.iv_power_off));

        int on = RegisterAddress.getInstance().getSignal(49).getMinValue();
        writeRegister(on, 7);
        act(R.id.fl_power_switch);
        waitFor("power on written", () -> reg(on) == 0);
        waitFor("the running state again", () -> shown(R.id.iv_power_on));

        // 45000 is preset by its fixed address instead of through a signal lookup.
        writeRegister(45000, 7);
        act(R.id.ll_restore_factory_setting);
        waitFor("factory reset written", () -> reg(45000) == 0);

        writeRegister(RegisterAddress.getInstance().getClearWarn().getMinValue(), 7);
        hub.findViewById(R.id.ll_clear_data).performClick();
        tap(R.id.btn_pos);
        reLogin(AppDriver.INSTALLER_PSW);
        waitFor("alarms cleared", () -> reg(RegisterAddress.getInstance().getClearWarn().getMinValue()) == 0);

        int afci = RegisterAddress.getInstance().getSignal(73).getMinValue();
        writeRegister(afci, 7);
        hub.findViewById(R.id.ll_open_afci).performClick();
        tap(R.id.btn_pos);
        reLogin(AppDriver.INSTALLER_PSW);
        // Starting the AFCI test writes the signal's maximum value rather than 0, so the wait
        // compares against getMaxValue.
        waitFor("AFCI test started", () -> reg(afci) == RegisterAddress.getInstance().getSignal(73).getMaxValue());

        hub.findViewById(R.id.powercheck).performClick();
        Dialog edit = dialogWith(R.id.edit_value);
        ((TextView) edit.findViewById(R.id.edit_value)).setText("12.34");
        // The entered 12.34 is expected in 45009 as 1234, a factor of 100.
        edit.findViewById(R.id.sure).performClick();
        tap(R.id.btn_pos);
        reLogin(AppDriver.INSTALLER_PSW);
        waitFor("power check value written", () -> reg(45009) == 1234);

        int reboot = RegisterAddress.getInstance().getSignal(96).getMinValue();
        writeRegister(reboot, 7);
        act(R.id.ll_reopen);
        // Like the AFCI start, the reboot writes the signal's maximum value.
        waitFor("reboot written", () -> reg(reboot) == RegisterAddress.getInstance().getSignal(96).getMaxValue());
    }

    @Test
    public void switchOffersPlcInDcInputDetection() throws Exception {
        writeRegister(32089, 0x0900);   // DC input detection
        hub = DeviceScreens.hub();
        waitFor("the stopped state", () -> shown(R.id.iv_power_off));
        Thread.sleep(1100);   // an earlier test's tap may still be within the debounce second
        hub.findViewById(R.id.fl_power_switch).performClick();
        waitFor("the switch dialog", () -> dialogWith(R.id.btn_pos) != null);
        // In this state the switch shows the PLC prompt; only its text is checked and nothing is
        // confirmed, so no register is written.
        assertTrue(DeviceScreens.shows(dialogWith(R.id.btn_pos).getWindow().getDecorView(),
                hub.getString(R.string.dialog_open_plc)));
    }

    private boolean shown(int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as not shown.
        return hub.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps an entry that is checked against a running optimizer search, confirms and re-logs in. */
    private void act(int id) throws InterruptedException {
        Thread.sleep(1100);   // the hub drops taps within 1 s of wall-clock time (CommonUtils.isDoubleClick)
        hub.findViewById(id).performClick();
        tap(R.id.btn_pos);
        reLogin(AppDriver.INSTALLER_PSW);
    }

}

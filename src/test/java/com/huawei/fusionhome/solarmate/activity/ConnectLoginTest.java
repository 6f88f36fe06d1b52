/*
 * Runs the login flows against the device started by standIn(), using AppDriver for the phone's
 * Wi-Fi, discovery, the login dialog and simulated time. Installer and user credentials lead to
 * different screens. Access type 1 opens the login dialog without a tap, while access type 2,
 * chosen through a system property, waits for the inverter to be tapped. The heartbeat test zeroes
 * register 0xC34F and expects 1 back within 11 s. It then drops the link and waits for the stored
 * login to be used again, and idles ten minutes for the logout prompt.
 */
package com.huawei.fusionhome.solarmate.activity;

import static com.huawei.fusionhome.solarmate.testutil.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.user.HomePageActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Connect to the stand-in, log in, and keep the link. */
@RunWith(RobolectricTestRunner.class)
public class ConnectLoginTest {
    @Test
    public void installerLogsInAfterTheFirstRegisterReads() throws Exception {
        Activity table = login(INSTALLER, INSTALLER_PSW);
        assertEquals(OperatingTableActivityNew.class, table.getClass());
        assertTrue(DeviceConfig.isLoggedIn());
        assertEquals(300, DeviceConfig.getModelCode());          // 30070
        assertEquals(2, DeviceConfig.getMinCode());              // 30071, MPPT count
        assertTrue(DeviceConfig.hasFlagsBBit4());                // 30213 bit 4: batch reads
        assertFalse(SolarUtils.isAccessTypeSpecial());           // discovery access type 1
    }

    @Test
    public void userLogsInToTheHomePage() throws Exception {
        assertEquals(HomePageActivity.class, login(USER, USER_PSW).getClass());
    }

    @Test
    public void tappedInverterAsksForLoginAndRefusesWrongOrEmptyInput() throws Exception {
        standIn();
        phone(SSID);
        GateActivity gate = launch();
        discover(gate);
        // The first inverter with access type 1 is connected at once; closing its dialog drops the link.
        awaitLoginDialog().findViewById(R.id.close_dialog).performClick();
        // Lets the main looper run the close before the dialog is looked up again.
        idle();
        assertNull(loginDialog());

        // Tapping the inverter opens a new login dialog, since the automatic one is gone.
        Dialog dialog = tapInverter(gate);
        enter(dialog, INSTALLER, "");
        assertEquals(gate.getString(R.string.user_psw_empty_tip), ShadowToast.getTextOfLatestToast());
        // The empty password is refused at once, so its toast is checked directly; the wrong one
        // goes to the device first, hence the waitFor.
        enter(dialog, INSTALLER, "wrong-password");
        waitFor("the refusal", () -> gate.getString(R.string.auth_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DeviceConfig.isLoggedIn());
        assertEquals("", DeviceConfig.getDeviceName());          // the typed password is not kept
    }

    @Test
    public void dongleAccessIsNotConnectedAtOnceAndSkipsTheFirstReads() throws Exception {
        // Set before standIn() so the device reports access type 2; cleared in finally so a
        // failing assertion does not carry it into other tests.
        System.setProperty("standin.accessType", "2");
        try {
            standIn();
            phone(SSID);
            GateActivity gate = launch();
            discover(gate);
            // One second of simulated time gives an automatic connect its chance before its
            // absence is asserted.
            step(Duration.ofSeconds(1));
            assertNull(loginDialog());                               // only access type 1 connects at once
            enter(tapInverter(gate), USER, USER_PSW);
            // As a dongle reports no power-on flag, a user too opens the dashboard.
            assertEquals(OperatingTableActivityNew.class, opened(gate).getClass());
            assertTrue(SolarUtils.isAccessTypeSpecial());
        } finally {
            System.clearProperty("standin.accessType");
        }
    }

    @Test
    public void heartbeatRunsAndALostLinkLogsInAgainThenIdleLogsOut() throws Exception {
        MateBaseActivity table = (MateBaseActivity) login(INSTALLER, INSTALLER_PSW);
        // Zeroing the register first makes the 1 read later proof that the app wrote it during the
        // 11 s step, not a leftover value.
        writeRegister(0xC34F, 0);
        step(Duration.ofSeconds(11));
        assertEquals(1, readRegister(0xC34F));

        // The inverter drops the connection: the app finds it again, reconnects and logs in again
        // with the stored credentials.
        standIn().dropConnections();
        // Finding the device again and logging in take several rounds of simulated time, so the
        // reconnection toast is polled for.
        waitFor("the new login", () -> table.getString(R.string.recon_s).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DeviceConfig.isEnabled());

        // Ten minutes of main-looper time with no input must bring up the idle prompt, which is
        // taken as the latest dialog and checked by its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Dialog idle = ShadowDialog.getLatestDialog();
        assertNotNull(idle);
        assertEquals(table.getString(R.string.ten_min_tip), ((TextView) idle.findViewById(R.id.txt_msg)).getText().toString());
        // The negative button logs out: GateActivity is started and the login flag drops.
        idle.findViewById(R.id.btn_neg).performClick();
        assertEquals(GateActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
        assertFalse(DeviceConfig.isLoggedIn());
    }
}

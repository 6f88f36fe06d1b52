/*
 * Drives the IPS check screen from the hub. It writes the two switch registers and the start
 * register, then writes 1 to 51259 as the device's passed result and opens the report that
 * follows. The report is shared, and the started activities are walked until the chooser turns up.
 * The test then checks that the first shared URI has the app's file-provider authority and yields
 * at least one byte. 51259 is set to 2 before the screen opens and back to 0 at the end.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.reg;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.DeviceScreens;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Hub → IPS check: switches written, the check run on the stand-in, the report shared through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class IPSCheckTest {
    @Test
    public void checkRunsAndTheReportIsShared() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        writeRegister(51259, 2);   // checking, until the device reports a result
        Activity ips = SettingsScreens.open(DeviceScreens.hub(), R.id.ips_check);
        // Two seconds of simulated time let the screen's first reads finish before any tap.
        AppDriver.step(java.time.Duration.ofSeconds(2));

        ips.findViewById(R.id.extra_ips_singal_open).performClick();
        // Each switch tap must write 1 to its own register: 55081 for the external signal and
        // 55082 for the local command.
        waitFor("external signal written", () -> reg(55081) == 1);
        ips.findViewById(R.id.local_command_open).performClick();
        waitFor("local command written", () -> reg(55082) == 1);

        ips.findViewById(R.id.ips_start).performClick();
        waitFor("check started", () -> reg(55080) == 1);
        writeRegister(51259, 1);   // the device reports a passed check
        // Confirming the result dialog opens the report screen, which AppDriver.opened then
        // returns.
        DeviceScreens.tap(R.id.btn_pos);
        Activity report = AppDriver.opened(ips);
        report.findViewById(R.id.btn_share).performClick();
        AppDriver.idle();
        // The Wi-Fi prompt appears only in some states. When its dialog is shown, btn_pos chooses
        // sharing.
        if (SettingsScreens.dialogWith(R.id.btn_pos_middle) != null) {
            DeviceScreens.tap(R.id.btn_pos);   // share rather than open the Wi-Fi settings
        }
        Intent chooser;
        // Skips activities started earlier until the chooser. If none was started,
        // getNextStartedActivity returns null and the loop ends in a NullPointerException.
        do {
            chooser = shadowOf(report).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The chooser wraps the real send intent, whose stream extra holds the list of file URIs.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.huawei.fusionhome.fileprovider", files.get(0).getAuthority());
        // read() returns -1 on an empty stream, so a value of at least 0 shows the provider served
        // at least one byte.
        assertTrue(report.getContentResolver().openInputStream(files.get(0)).read() >= 0);
        writeRegister(51259, 0);
    }
}

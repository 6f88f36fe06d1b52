/*
 * Checks the device status frame on the device-info page against register values read back through
 * AppDriver. Four registers are saved, overwritten with online settings, and restored in finally.
 * The test checks the PV string text and input power, then a changed PV1 register both after 16 s
 * of simulated time and after a reload tap. Finally it checks that taps on the frame's fields open
 * the expected dialogs and the components editor. Those fields are private and are reached by name
 * through ReflectionHelpers, so renaming them breaks these lookups.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.ComponentsEditActivity;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.view.PvinfosView;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.utils.dialog.AmmeterListDialog;
import com.huawei.fusionhome.solarmate.utils.dialog.DongleListDialog;
import com.huawei.fusionhome.solarmate.utils.dialog.InfoListDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Device status page: the three register batches, the 15-second refresh, reload, and the taps. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {
    @Test
    public void statusShowsScaledValuesRefreshesAndOpensDetails() throws Exception {
        AppDriver.standIn();
        int[][] set = {{30208, 0x0180}, {30210, 0x20}, {47000, 1}, {47002, 1}};   // meter, battery, PLC online
        int[] before = new int[set.length];
        for (int i = 0; i < set.length; i++) {
            // The old value is read before it is overwritten so that the finally block can put it
            // back.
            before[i] = AppDriver.readRegister(set[i][0]);
            AppDriver.writeRegister(set[i][0], set[i][1]);
        }
        try {
            Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
            dashboard.findViewById(R.id.ll_sbxx).performClick();
            Activity info = AppDriver.opened(dashboard);
            View frame = info.findViewById(R.id.inverterView);
            AppDriver.waitFor("the PV strings", () -> pvText(frame).contains("PV1 360.5V 0.52A"));   // 32016: V/10, A/100
            double kw = Double.parseDouble(text(frame, "inputPower").replace("kW", ""));
            // The two-register input power divided by 1000 gives kW. The 0.05 tolerance covers the
            // display's rounding.
            assertEquals(u32(32064) / 1000.0, kw, 0.05);   // input power, kW

            // 3700 tenths of a volt should show as 370.0V.
            AppDriver.writeRegister(32016, 3700);
            // Sixteen seconds of simulated time pass the 15-second refresh, so the new value
            // appears without a tap.
            AppDriver.step(Duration.ofSeconds(16));
            assertTrue(pvText(frame).contains("PV1 370.0V"));
            // Back to 3605, so only the reload tap can bring 360.5V to the screen.
            AppDriver.writeRegister(32016, 3605);
            info.findViewById(R.id.reload_data).performClick();
            AppDriver.waitFor("the reload", () -> pvText(frame).contains("PV1 360.5V"));

            tap(frame, "ivInverter");
            assertTrue(ShadowDialog.getLatestDialog() instanceof DongleListDialog);
            tap(frame, "ivAmmterClick");
            assertTrue(ShadowDialog.getLatestDialog() instanceof AmmeterListDialog);
            tap(frame, "ivBatteryClick");
            assertTrue(ShadowDialog.getLatestDialog() instanceof InfoListDialog);
            // The frame's list of PV string views is read by reflection, and the first one's image
            // is tapped.
            PvinfosView pv = ((java.util.List<PvinfosView>) ReflectionHelpers.getField(frame, "pvinfosViews")).get(0);
            ((View) ReflectionHelpers.getField(pv, "pvImg")).performClick();
            assertEquals(ComponentsEditActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        } finally {
            for (int i = 0; i < set.length; i++) {
                // Restores the values saved before the test, even after a failed assertion.
                AppDriver.writeRegister(set[i][0], before[i]);
            }
        }
    }

    private static void tap(View frame, String field) {
        ((View) ReflectionHelpers.getField(frame, field)).performClick();
        // Idling lets the dialog show before the caller checks the latest one.
        AppDriver.idle();
    }

    private static String text(View frame, String field) {
        return ((TextView) ReflectionHelpers.getField(frame, field)).getText().toString();
    }

    /** The texts of the PV string views, "PV1 360.5V 0.52A PV2 ...". */
    private static String pvText(View v) {
        StringBuilder b = new StringBuilder();
        // Only TextViews whose direct parent is a PvinfosView are taken, each followed by a space;
        // text in other views adds nothing.
        if (v instanceof TextView && v.getParent() instanceof PvinfosView) {
            b.append(((TextView) v).getText()).append(' ');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(pvText(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    private static long u32(int address) throws Exception {
        // The high word comes first. For example, 1 at address and 34464 at address + 1 give 65536
        // + 34464 = 100000.
        return ((long) AppDriver.readRegister(address) << 16) | AppDriver.readRegister(address + 1);
    }
}

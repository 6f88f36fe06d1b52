/*
 * Drives the attached-devices screen, opened from the hub, against preset registers. It lists the
 * meter, battery, safety box, backup and optimizers, deletes and re-adds them, renames an
 * optimizer, fills an SN from a QR scan result and starts an optimizer search, checking each step
 * by the register it writes. A second test toggles bit 11 of 30214 and checks that
 * ReplaceDevicesActivity shows the matching toast and opens ReplaceInverterActivity only when that
 * bit is set. The field screen holds the activity under test; click and text both act on it, and
 * click waits real time before each tap. Changed registers are restored in finally blocks.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.reg;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.wifi.ZxingActivity;
import com.huawei.fusionhome.solarmate.activity.device.DeviceScreens;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;
import com.huawei.fusionhome.solarmate.utils.MeterModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Hub → attached devices: meter, battery, safety box, backup and optimizers on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class AddModelTest {
    /**
     * Set by each test before click or text is used, since both helpers read it.
     */
    private Activity screen;

    @Test
    public void devicesAreListedAddedAndDeleted() throws Exception {
        // a device with meter, battery, safety box and backup ports (30207 bits 2, 6, 7, 8),
        // optimizers and backup present (30209 bits 5, 6)
        int[][] preset = {{30208, 0x1C4}, {30210, 0x60}, {47002, 1}, {47000, 1}, {47120, 1}, {45042, 0}, {45044, 0}, {47129, 0}, {47130, 0}};
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);   // the stand-in takes writes from a logged-in phone
        for (int[] p : preset) {
            writeRegister(p[0], p[1]);
        }
        try {
            screen = SettingsScreens.open(DeviceScreens.hub(), R.id.ll_add_dev);
            // 47002 was preset to 1, so the meter type must read as the raw name for code 1.
            waitFor("the meter", () -> MeterModel.getRawNameByCode(1).equals(text(R.id.db_type)));
            waitFor("the battery", () -> !text(R.id.cn_type).isEmpty());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.plc_list).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.backup_part).getVisibility());

            // delete the meter, then the battery: long press, delete, confirm
            for (int[] d : new int[][] {{R.id.db_part, 47002}, {R.id.cn_part, 47000}}) {
                // Each pair holds the view to long-press and the register that must drop to 0 once
                // that device is deleted.
                screen.findViewById(d[0]).performLongClick();
                click(R.id.lineardelete);
                DeviceScreens.tap(R.id.btn_yes);
                waitFor("deleted", () -> reg(d[1]) == 0);
            }
            // delete the safety box, then add it again
            screen.findViewById(R.id.plc_list).performLongClick();
            // The long press must first switch the screen to delete mode.
            waitFor("delete mode", () -> screen.findViewById(R.id.delete_ensure).getVisibility() == View.VISIBLE);
            click(R.id.lineardelete);
            // Unlike the meter and battery, this deletion needs no confirmation dialog.
            waitFor("safety box deleted", () -> reg(47120) == 0);
            waitFor("the add button", () -> screen.findViewById(R.id.add_plc_register).getVisibility() == View.VISIBLE);
            click(R.id.add_plc_register);
            waitFor("safety box added", () -> reg(47120) == 1);
            // backup: deleted and added through 45043 / 45041
            screen.findViewById(R.id.backup_list).performLongClick();
            click(R.id.lineardelete);
            // The backup delete and add are seen as 12 written to 45044 and to 45042.
            waitFor("backup deleted", () -> reg(45044) == 12);
            click(R.id.add_backup);
            waitFor("backup added", () -> reg(45042) == 12);

            // the optimizer list of file 69; an optimizer is renamed through 47129
            View optimizers = screen.findViewById(R.id.ll_optimizer);
            waitFor("the optimizers of file 69", () -> DeviceScreens.shows(optimizers, "OPTSN0000000001"));
            optimizers.findViewById(R.id.ll_item_plc).performClick();
            Dialog name = SettingsScreens.dialogWith(R.id.text_restricted);
            ((TextView) name.findViewById(R.id.text_restricted)).setText("Roof-1");
            name.findViewById(R.id.btn_conf).performClick();
            // Two ASCII characters go into each register, with the first in the high byte: 'R'
            // (0x52) and 'o' (0x6F) give 0x526F = 21103.
            waitFor("the name written", () -> reg(47129) == 1 && reg(47130) == ('R' << 8 | 'o'));

            // manual list: an SN entered by QR scan through ZxingActivity
            click(R.id.anchor_btn_manually);
            // findViewById returns null until edit mode adds the add row, so the poll waits on
            // that null.
            waitFor("edit mode", () -> optimizers.findViewById(R.id.ll_add_plc) != null);
            optimizers.findViewById(R.id.ll_add_plc).performClick();
            Dialog sn = SettingsScreens.dialogWith(R.id.scan_sn);
            sn.findViewById(R.id.scan_sn).performClick();
            Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(ZxingActivity.class.getName(), scan.getComponent().getClassName());
            // The scan result has surrounding spaces; the field checked next must hold it trimmed.
            shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " OPTSN0000000099 "));
            assertEquals("OPTSN0000000099", ((TextView) sn.findViewById(R.id.et_inputsn)).getText().toString());

            // optimizer search starts with 47140 = 0
            sn.dismiss();
            click(R.id.tv_cancel);
            // A nonzero value, so the write of 0 that starts the search can be observed.
            writeRegister(47140, 7);
            click(R.id.anchor_btn);
            waitFor("search started", () -> reg(47140) == 0);
            // the reply opens the search dialog; sent to the background, its polling stops, and
            // the reads its dismissal starts come back before the next test drops the link
            DeviceScreens.tap(R.id.backgroundsearcher);
            AppDriver.step(java.time.Duration.ofSeconds(3));
        } finally {
            for (int[] p : preset) {
                // Zeroes every preset register, including the ones the test has changed since.
                writeRegister(p[0], 0);
            }
        }
    }

    @Test
    public void replacementOpensOnlyWhenTheDeviceAllowsIt() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // Read before any change so the original flags can be restored in finally.
        int flags = AppDriver.readRegister(30214);   // low word of 30213; bit 11 allows replacement
        try {
            for (int allowed : new int[] {0, 0x800}) {
                // & binds tighter than |, so bit 11 is cleared and then set to allowed. For
                // example flags 0x0A00 gives 0x0200 when allowed is 0 and 0x0A00 when allowed is
                // 0x800.
                writeRegister(30214, flags & ~0x800 | allowed);
                screen = Robolectric.buildActivity(ReplaceDevicesActivity.class).setup().get();
                int answer = allowed == 0 ? R.string.cannotchangedevice : R.string.canchangedevice;
                // The device's answer comes as a toast, so the poll compares the latest toast text
                // with the expected string.
                waitFor("the device's answer", () -> screen.getString(answer).equals(ShadowToast.getTextOfLatestToast()));
                screen.findViewById(R.id.replace_inverter).performClick();
                Intent next = shadowOf(screen).getNextStartedActivity();
                // When replacement is refused no activity may start, so getNextStartedActivity
                // must return null.
                assertEquals(allowed == 0 ? null : ReplaceInverterActivity.class.getName(),
                        next == null ? null : next.getComponent().getClassName());
                // Finished before the next pass, which builds a new screen and assigns it to the
                // field.
                screen.finish();
            }
        } finally {
            writeRegister(30214, flags);
        }
    }

    /**
     * Sleeps on the wall clock before tapping, then idles the main looper so the tap's work runs
     * before the caller goes on.
     */
    private void click(int id) {
        try {
            Thread.sleep(1100);   // the screen drops taps within 1 s of wall-clock time
        } catch (InterruptedException e) {
            // An interruption fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        screen.findViewById(id).performClick();
        AppDriver.idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

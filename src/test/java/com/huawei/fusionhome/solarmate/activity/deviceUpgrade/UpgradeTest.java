/*
 * Robolectric tests that drive the app's screens through AppDriver against device registers
 * written beforehand. They cover the upgrade overview and its rows, uploads to the per-device
 * upgrade page, refusal of broken packages, the version comparison dialog, and login prompts that
 * start upgrades from built-in packages. Helpers write each test package as a zip on external
 * storage, holding a vercfg.xml and a plc.bin entry. They tap the package once the page lists it,
 * and find dialogs by their message text. Version strings travel as ASCII, two characters a
 * register, and each test that changes registers writes them back in finally.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.app.download.base.DownloadCallback;
import com.huawei.app.download.base.FileInfo;
import com.huawei.app.download.broadcast.BroadcastDownloader;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.view.VersionCompareDialog;
import com.huawei.fusionhome.solarmate.task.UpgradeInfoJudge;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The upgrade overview from the maintenance hub, and upgrades from packages sent to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Each row's index is the upgrade type its Intent must carry, so the loop below only passes if
     * this order matches the app's type numbering; index 3 is the PLC row.
     */
    private static final int[] ROWS = {R.id.upgrade_inverter, R.id.upgrade_optimizer, R.id.upgrade_yhq,
            R.id.upgrade_plc, R.id.upgrade_backup};

    /**
     * Attaches a PLC and a backup unit and checks their versions on the overview and that every
     * row opens UpgradeDeviceActivity. It then upgrades the PLC with a good package while a second
     * broadcast is refused, and checks that a package with a wrong CRC and one without vercfg.xml
     * are both refused.
     */
    @Test
    public void overviewShowsTheVersionsAndPlcPackagesGoByBroadcastOrAreRefused() throws Exception {
        AppDriver.standIn();
        AppDriver.writeRegister(30210, 0x44);                 // PLC (bit 2) and backup (bit 6) attached
        // Fifteen registers hold up to 30 ASCII characters; the shorter "PLC-V100" is padded with
        // NULs.
        text(31115, 15, "PLC-V100");
        text(37638, 15, "BAK-V200");
        try {
            Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
            dashboard.findViewById(R.id.ll_sbwh).performClick();
            Activity hub = AppDriver.opened(dashboard);
            hub.findViewById(R.id.ll_dev_upgrade).performClick();
            UpgradeActivity overview = (UpgradeActivity) AppDriver.opened(hub);
            TextView inverter = overview.findViewById(R.id.tv_inverter_version);
            // The versions are filled in after the page opens, so the assertions wait until the
            // inverter's text is non-empty.
            AppDriver.waitFor("the versions", () -> inverter.getText().length() > 0);
            assertEquals("SUN2000LV100R001C00SPC100", inverter.getText().toString());
            assertEquals("PLC-V100", text(overview, R.id.plc_version_detail));
            assertEquals("BAK-V200", text(overview, R.id.backup_version_detail));
            Intent plc = null;
            // Each click starts one activity, and getNextStartedActivity consumes that Intent, so
            // every pass checks the Intent of its own click; the PLC's Intent (type 3) is kept to
            // build its upgrade page below.
            for (int type = 0; type < ROWS.length; type++) {
                overview.findViewById(ROWS[type]).performClick();
                Intent row = shadowOf(overview).getNextStartedActivity();
                assertEquals(UpgradeDeviceActivity.class.getName(), row.getComponent().getClassName());
                assertEquals(type, row.getIntExtra(UpgradeDeviceActivity.UPGRADE_TYPE, -1));
                plc = type == 3 ? row : plc;
            }
            // The PLC Intent passes the version shown on the overview on as its "VERSION" extra.
            assertEquals("PLC-V100", plc.getStringExtra("VERSION"));

            byte[] firmware = new byte[1500];                 // three 512-byte frames; the stand-in misses frame 1 once
            Arrays.fill(firmware, (byte) 0x5A);
            // The true CRC goes into the good package's vercfg.xml; crc ^ 1 flips its lowest bit,
            // so the second package's declared CRC no longer matches its file.
            int crc = ByteUtils.computeCrc(firmware);
            // The three packages share type 0xE0 and the same firmware and differ in one point
            // each, so each refusal below has a single cause.
            File good = pkg("SmartKits_V200_package.zip", "V200", 0xE0, firmware, crc, true);
            File badCrc = pkg("SmartKits_V300_package.zip", "V300", 0xE0, firmware, crc ^ 1, true);
            File noConfig = pkg("SmartKits_V400_package.zip", "V400", 0xE0, firmware, crc, false);
            // Robolectric records started activities without running them, so the page is built
            // from the captured Intent; setup() takes it through create, start and resume.
            UpgradeDeviceActivity upgrade = Robolectric.buildActivity(UpgradeDeviceActivity.class, plc).setup().get();
            pick(upgrade, good);
            // Written while the upload runs, so the version read after success already shows the
            // new text.
            text(31115, 15, "PLC-V200");                      // what the device reports once the package is in
            // A second broadcast asked for meanwhile is refused to its own caller; the running one goes on.
            BroadcastDownloader sender = BroadcastDownloader.getInstance();
            // The downloader's status field is read by reflection; once it leaves IDLE, the
            // request below arrives while the first broadcast is still running.
            AppDriver.waitFor("the broadcast", () -> !"IDLE".equals(ReflectionHelpers.getField(sender, "status").toString()));
            int[] refused = {0};
            // Only onError records anything, so refused[0] stays 0 unless this second request is
            // rejected with a code.
            sender.startDownload(new FileInfo(), false, new DownloadCallback(new Handler(Looper.getMainLooper())) {
                @Override public void onSuccess() { }
                @Override public void onError(int errCode, int userData) { refused[0] = errCode; }
                @Override public void onProgress(int progress, int currentSize, int totalSize) { }
            });
            // The first upgrade must still end in success even though a second request came in
            // during it.
            AppDriver.waitFor("the upgrade result", () -> dialog(upgrade.getString(R.string.upgrade_success)) != null);
            assertEquals(197376, refused[0]);
            // Closing the success dialog is what leads the page to read the version again.
            dialog(upgrade.getString(R.string.upgrade_success)).findViewById(R.id.btn_neg).performClick();
            AppDriver.waitFor("the version read again", () -> "PLC-V200".equals(text(upgrade, R.id.tv_inverter_version)));
            assertEquals("V200", readText(30050, 15));       // the stand-in took the package's version

            // Each refusal closes its upgrade_f dialog, so the next pick does not wait behind a
            // dialog that is still showing.
            assertRefused(upgrade, badCrc);
            assertRefused(upgrade, noConfig);
        } finally {
            // Detaches the PLC and backup and restores the inverter version text that the PLC
            // upgrade overwrote.
            AppDriver.writeRegister(30210, 0);
            text(30050, 15, "V100R001C00SPC100");
        }
    }

    /**
     * Upgrades a 7H battery's DC-DC from a type-0x50 package and checks that the inverter's
     * version stays unchanged. It then picks an inverter package, which first shows the comparison
     * dialog and, once confirmed, ends with the restart dialog and a return to GateActivity.
     */
    @Test
    public void batteryPackageGoesFrameByFrameAndInverterPackageIsComparedFirst() throws Exception {
        AppDriver.standIn();
        AppDriver.writeRegister(47000, 1);                    // a battery
        text(37026, 10, "007-DC-V1");                          // model code 007: a 7H battery
        try {
            Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
            AppDriver.waitFor("the inverter package rule", () -> !UpgradeInfoJudge.getInverterRule().isEmpty());
            dashboard.findViewById(R.id.ll_sbwh).performClick();
            Activity hub = AppDriver.opened(dashboard);
            hub.findViewById(R.id.ll_dev_upgrade).performClick();
            UpgradeActivity overview = (UpgradeActivity) AppDriver.opened(hub);
            // This page fills the battery's dc_version_detail field, so that field is the one
            // waited on.
            AppDriver.waitFor("the versions", () -> text(overview, R.id.dc_version_detail).length() > 0);

            byte[] firmware = new byte[700];
            Arrays.fill(firmware, (byte) 0x33);
            // a DC-DC package (file type 0x50): the battery, not the inverter, takes its version
            File batteryPkg = pkg("RESU7H_DCDC_UPGRADE_V2.zip", "007-DC-V2", 0x50, firmware, ByteUtils.computeCrc(firmware), true);
            // upgrade_yhq is index 2 of ROWS, so the captured Intent carries upgrade type 2.
            overview.findViewById(R.id.upgrade_yhq).performClick();
            UpgradeDeviceActivity battery = Robolectric.buildActivity(UpgradeDeviceActivity.class,
                    shadowOf(overview).getNextStartedActivity()).setup().get();
            // The register holds "007-DC-V1"; the page shows the 007 model code as 7H.
            assertEquals("7H-DC-V1", text(battery, R.id.dc_version_detail));
            pick(battery, batteryPkg);
            AppDriver.waitFor("the upgrade result", () -> dialog(battery.getString(R.string.upgrade_success)) != null);
            dialog(battery.getString(R.string.upgrade_success)).findViewById(R.id.btn_neg).performClick();
            AppDriver.waitFor("the version read again", () -> "007-DC-V2".equals(text(battery, R.id.dc_version_detail)));
            // The DC-DC upgrade leaves register 30050, the inverter's version text, at the value
            // the finally blocks restore.
            assertEquals("V100R001C00SPC100", readText(30050, 15));

            // One patch level above the restored SPC100, so the comparison dialog offers the
            // upgrade.
            File inverterPkg = pkg("SUN2000LV100R001C00SPC120_package.zip", "V100R001C00SPC120", 0xE0, firmware,
                    ByteUtils.computeCrc(firmware), true);
            overview.findViewById(R.id.upgrade_inverter).performClick();
            UpgradeDeviceActivity inverter = Robolectric.buildActivity(UpgradeDeviceActivity.class,
                    shadowOf(overview).getNextStartedActivity()).setup().get();
            pick(inverter, inverterPkg);
            AppDriver.waitFor("the version comparison", () -> compareDialog() != null);
            // soft_version shows the installed version behind the SUN2000L prefix, and main_dsp
            // shows the package's full name.
            assertEquals("SUN2000L" + readText(30050, 15), ((TextView) compareDialog().findViewById(R.id.soft_version)).getText().toString());
            assertEquals("SUN2000LV100R001C00SPC120", ((TextView) compareDialog().findViewById(R.id.main_dsp)).getText().toString());
            compareDialog().findViewById(R.id.sure).performClick();
            AppDriver.waitFor("the upgrade result", () -> dialog(inverter.getString(R.string.fh_invert_restart)) != null);
            dialog(inverter.getString(R.string.fh_invert_restart)).findViewById(R.id.btn_neg).performClick();
            // The inverter restarts with the new version: the app leaves for the start screen.
            assertEquals(GateActivity.class.getName(), shadowOf(inverter).getNextStartedActivity().getComponent().getClassName());
            // After the restart dialog, the register holds the package's version.
            assertEquals("V100R001C00SPC120", readText(30050, 15));
        } finally {
            AppDriver.writeRegister(47000, 0);
            text(37026, 10, "");
            text(30050, 15, "V100R001C00SPC100");
        }
    }

    /**
     * A package whose version equals the one in register 30050 gets the upgrade_not text in the
     * comparison dialog; confirming only closes the dialog, and mIsUpgrading stays false, so no
     * upload starts.
     */
    @Test
    public void aPackageOfTheInstalledVersionIsNotUpgraded() throws Exception {
        AppDriver.standIn();
        byte[] firmware = new byte[700];
        Arrays.fill(firmware, (byte) 0x33);
        File same = pkg("SUN2000LV100R001C00SPC100_package.zip", "V100R001C00SPC100", 0xE0, firmware,
                ByteUtils.computeCrc(firmware), true);
        UpgradeDeviceActivity inverter = openInverterUpgrade();
        pick(inverter, same);
        AppDriver.waitFor("the version comparison", () -> compareDialog() != null);
        Dialog compare = compareDialog();
        assertEquals(inverter.getString(R.string.upgrade_not), ((TextView) compare.findViewById(R.id.img_desp)).getText().toString());
        compare.findViewById(R.id.sure).performClick();
        assertEquals(false, compare.isShowing());
        assertEquals(false, (boolean) ReflectionHelpers.getField(inverter, "mIsUpgrading"));
    }

    /**
     * A vercfg.xml written on one line still parses: the upgrade goes through to the restart
     * dialog, and the register takes the package's version.
     */
    @Test
    public void aPackageWhoseConfigHasNoLineBreaksIsUpgraded() throws Exception {
        AppDriver.standIn();
        byte[] firmware = new byte[700];
        Arrays.fill(firmware, (byte) 0x33);
        // The final true selects oneLine, which strips every line break and the indentation after
        // it.
        File compact = pkg("SUN2000LV100R001C00SPC121_package.zip", "V100R001C00SPC121", 0xE0, firmware,
                ByteUtils.computeCrc(firmware), true, true);
        try {
            UpgradeDeviceActivity inverter = openInverterUpgrade();
            pick(inverter, compact);
            AppDriver.waitFor("the version comparison", () -> compareDialog() != null);
            compareDialog().findViewById(R.id.sure).performClick();
            AppDriver.waitFor("the upgrade result", () -> dialog(inverter.getString(R.string.fh_invert_restart)) != null);
            assertEquals("V100R001C00SPC121", readText(30050, 15));
        } finally {
            text(30050, 15, "V100R001C00SPC100");
        }
    }

    /**
     * With a 7H battery whose DC-DC reports V4.6, login shows the DC-DC prompt. Its positive
     * button opens the upgrade page, which offers a built-in package, and confirming it ends in
     * success.
     */
    @Test
    public void dashboardPromptsUpgradeTheBatteryDcdcFromItsBuiltInPackage() throws Exception {
        AppDriver.standIn();
        AppDriver.writeRegister(47000, 1);                    // a battery
        text(37026, 10, "007-DC-V4.6");                        // a 7H battery's DC-DC, older than 4.7
        try {
            Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
            String prompt = dashboard.getString(R.string.cn_dcdc_version_tips);
            AppDriver.waitFor("the DC-DC prompt", () -> dialog(prompt) != null);
            dialog(prompt).findViewById(R.id.btn_pos).performClick();
            UpgradeDeviceActivity battery = (UpgradeDeviceActivity) AppDriver.opened(dashboard);
            // The screen copies the built-in packages, finds the 7H one and offers it.
            AppDriver.waitFor("the upgrade offered", () -> dialog(battery.getString(R.string.do_upgrade)) != null);
            dialog(battery.getString(R.string.do_upgrade)).findViewById(R.id.btn_pos).performClick();
            AppDriver.waitFor("the upgrade result", () -> dialog(battery.getString(R.string.upgrade_success)) != null);
        } finally {
            AppDriver.writeRegister(47000, 0);
            text(37026, 10, "");
            text(30050, 15, "V100R001C00SPC100");       // the stand-in may have put the battery's version here
        }
    }

    /**
     * Dismisses every login tip whose first content entry is not 3 until the upgrade tip appears,
     * then follows it and checks that the newest suitable built-in inverter package, SPC330, is
     * compared and installed.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void dashboardPromptsUpgradeTheInverterFromTheNewestBuiltInPackage() throws Exception {
        try {
            Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
            AppDriver.waitFor("the upgrade tip", () -> {       // other tips are skipped
                Dialog tips = AppDriver.tips();
                // contentList is read by reflection, and its first element is taken as the tip's
                // type; the value is -1 while no tips dialog is showing.
                int type = tips == null ? -1 : ((java.util.List<Integer>) ReflectionHelpers.getField(tips, "contentList")).get(0);
                if (tips != null && type != 3) {
                    tips.findViewById(R.id.btn_cancel).performClick();
                }
                return type == 3;
            });
            AppDriver.tips().findViewById(R.id.btn_yes).performClick();
            UpgradeDeviceActivity inverter = (UpgradeDeviceActivity) AppDriver.opened(dashboard);
            AppDriver.waitFor("the version comparison", () -> compareDialog() != null);
            // Of the built-in packages the catalogue's rule takes for this inverter, SPC330 is the newest.
            assertEquals("SUN2000LV100R001C00SPC330", ((TextView) compareDialog().findViewById(R.id.main_dsp)).getText().toString());
            compareDialog().findViewById(R.id.sure).performClick();
            AppDriver.waitFor("the upgrade result", () -> dialog(inverter.getString(R.string.fh_invert_restart)) != null);
            dialog(inverter.getString(R.string.fh_invert_restart)).findViewById(R.id.btn_neg).performClick();
            // The restart dialog is reached only after the upload, so the register already holds
            // SPC330.
            assertEquals("V100R001C00SPC330", readText(30050, 15));
        } finally {
            text(30050, 15, "V100R001C00SPC100");
        }
    }

    /** Logs in as the installer and opens the inverter's upgrade page from the maintenance hub's overview. */
    private static UpgradeDeviceActivity openInverterUpgrade() throws Exception {
        Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        dashboard.findViewById(R.id.ll_sbwh).performClick();
        Activity hub = AppDriver.opened(dashboard);
        hub.findViewById(R.id.ll_dev_upgrade).performClick();
        UpgradeActivity overview = (UpgradeActivity) AppDriver.opened(hub);
        AppDriver.waitFor("the versions", () -> text(overview, R.id.tv_inverter_version).length() > 0);
        overview.findViewById(R.id.upgrade_inverter).performClick();
        return Robolectric.buildActivity(UpgradeDeviceActivity.class,
                shadowOf(overview).getNextStartedActivity()).setup().get();
    }

    /**
     * getShownDialogs also returns dialogs that have been closed, so the isShowing check picks the
     * comparison dialog that is still open, or null.
     */
    private static Dialog compareDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof VersionCompareDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /**
     * Picks and confirms the package, waits for the upgrade_f failure dialog and closes it with
     * btn_neg.
     */
    private static void assertRefused(UpgradeDeviceActivity upgrade, File pkg) {
        pick(upgrade, pkg);
        AppDriver.waitFor("the refusal", () -> dialog(upgrade.getString(R.string.upgrade_f)) != null);
        dialog(upgrade.getString(R.string.upgrade_f)).findViewById(R.id.btn_neg).performClick();
    }

    /** Taps the package once the scan of the phone's storage has listed it, and confirms the upgrade. */
    private static void pick(UpgradeDeviceActivity upgrade, File pkg) {
        // The position goes into a one-element array because the lambda cannot assign a local
        // variable. The wait also needs no AlertDialog to be showing, so the tap is not made while
        // a dialog is open.
        ListView list = upgrade.findViewById(R.id.lv_package_list);
        int[] at = {-1};
        AppDriver.waitFor("the package listed", () -> (at[0] = position(list, pkg)) >= 0
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.app.AlertDialog && d.isShowing()));
        try {
            Thread.sleep(800);                                // the list ignores taps closer than 800 ms
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The click uses a freshly built row view at the found position, with id 0.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], 0);
        // The do_upgrade dialog must be showing right after the tap; otherwise dialog() returns
        // null and this line throws.
        dialog(upgrade.getString(R.string.do_upgrade)).findViewById(R.id.btn_pos).performClick();
    }

    /**
     * Matches list items by File.equals against the package's path; returns -1 while the adapter
     * is null or the file is not yet listed.
     */
    private static int position(ListView list, File pkg) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (pkg.equals(((com.huawei.fusionhome.solarmate.entity.FileInfo) list.getAdapter().getItem(i)).file)) {
                return i;
            }
        }
        return -1;
    }

    /** A package: vercfg.xml naming one file of the type with its length and CRC, and the file. */
    private static File pkg(String name, String version, int type, byte[] firmware, int crc, boolean withConfig) throws Exception {
        // Writes the config in its multi-line form.
        return pkg(name, version, type, firmware, crc, withConfig, false);
    }

    /** The same; oneLine writes vercfg.xml with no line breaks or spaces between its tags. */
    private static File pkg(String name, String version, int type, byte[] firmware, int crc, boolean withConfig,
            boolean oneLine) throws Exception {
        // Placed in the root of external storage, where the page's scan of the phone's storage
        // finds it; a file of the same name is overwritten.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (withConfig) {
                zip.putNextEntry(new ZipEntry("vercfg.xml"));
                // The CRC and length are written in decimal, and the type in lower-case hex behind
                // "0x": 0xE0 becomes "0xe0" and 0x50 becomes "0x50".
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Release Version=\"" + version + "\" PatchVersion=\"\""
                        + " Product=\"PLC\" ReleaseType=\"WHOLE_VERSION\" EquipChrtCode=\"0x12\">\n <File>\n"
                        + "  <FilePath>plc.bin</FilePath>\n  <CRCValue>" + crc + "</CRCValue>\n  <FileLength>"
                        + firmware.length + "</FileLength>\n  <EquipmentType>1</EquipmentType>\n  <TypeCode>0x" + Integer.toHexString(type) + "</TypeCode>\n"
                        + "  <SoftwareVersion>" + version + "</SoftwareVersion>\n </File>\n</Release>\n";
                // "\n *" removes each newline together with the spaces after it, so ">\n <File>\n
                // <FilePath>" becomes "><File><FilePath>".
                zip.write((oneLine ? xml.replaceAll("\n *", "") : xml).getBytes(StandardCharsets.UTF_8));
            }
            // Written in every case, so a package without a config still holds the firmware.
            zip.putNextEntry(new ZipEntry("plc.bin"));
            zip.write(firmware);
        }
        return file;
    }

    /**
     * Returns the first open dialog whose txt_msg text equals message exactly; dialogs without
     * that view are skipped.
     */
    private static Dialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView msg = d.findViewById(R.id.txt_msg);
            if (d.isShowing() && msg != null && msg.getText().toString().equals(message)) {
                return d;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each register gives its high byte first, so 0x5631 reads as "V1". NULs are removed and
     * spaces trimmed, so padding does not show.
     */
    private static String readText(int address, int count) throws Exception {
        byte[] b = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            int v = AppDriver.readRegister(address + i);
            b[2 * i] = (byte) (v >> 8);
            b[2 * i + 1] = (byte) v;
        }
        return new String(b, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    /** Writes text into count registers of the stand-in, NUL-padded, two characters a register. */
    private static void text(int address, int count, String text) throws Exception {
        // copyOf pads with zero bytes or truncates to count * 2 bytes. For example, "PLC-V100"
        // becomes 30 bytes, and its first register is 'P' << 8 | 'L'.
        byte[] b = Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), count * 2);
        for (int i = 0; i < count; i++) {
            // The & 0xFF masks keep bytes at 0x80 and above from sign-extending into the register
            // value.
            AppDriver.writeRegister(address + i, ((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF));
        }
    }
}

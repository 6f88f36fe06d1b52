/*
 * Robolectric tests of log export through AppDriver. The tests cover the dashboard export of every
 * log kind into one zip of inner zips, which is then opened and shared. They also cover the
 * saved-logs screen: listing, sharing and deleting exported zips, listing the phone's app logs,
 * and an export without login limited to the app log of the last month. Further tests check a
 * failed export when the log folder cannot be made and the optimizer log produced by the service
 * for tag 1096. Helpers clear folders, wait for the single exported zip and its share dialog, and
 * unpack zips into maps from name to bytes.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Log export from the dashboard and from the Tools tab, the saved logs, and the phone's own logs. */
@RunWith(RobolectricTestRunner.class)
public class LogExportTest {

    /**
     * Attaches a battery and optimizers, selects all four log kinds, and checks the contents of
     * each inner zip. The test also checks that the export register is cleared and that sharing
     * sends the zip through the file provider.
     */
    @Test
    public void dashboardExportsInverterBatteryAppAndOptimizerLogsAndSharesTheZip() throws Exception {
        // Empties the log folder so awaitZip, which needs exactly one matching zip, finds only
        // this export.
        clear(new File(LogActionNewActivity.LOG_PATH));
        AppDriver.standIn();
        // Address and value pairs; finally writes 0 back to each address.
        int[][] attached = {{47000, 1}, {47120, 1}, {37254, 1}, {37200, 2}, {47141, 1}};
        for (int[] r : attached) {
            AppDriver.writeRegister(r[0], r[1]);   // a battery and optimizers; export register not yet cleared
        }
        try {
            Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
            dashboard.findViewById(R.id.ll_rzgl).performClick();
            LogActionNewActivity logs = (LogActionNewActivity) AppDriver.opened(dashboard);
            ListView list = logs.findViewById(R.id.log_lv);
            AppDriver.waitFor("the log kinds", () -> list.getAdapter().getCount() == 4);
            logs.findViewById(R.id.logAllSel).performClick();
            logs.findViewById(R.id.log_action_download).performClick();
            String esn = PreferencesUtils.getInstance().getString("inverter_esn");
            // The expected prefix is the inverter's ESN followed by "_", or "App_" when no ESN is
            // stored.
            File zip = awaitZip(esn.isEmpty() ? "App_" : esn + "_");   // named after the inverter

            Map<String, byte[]> all = unzip(Files.readAllBytes(zip.toPath()));
            // One inner zip for each selected kind.
            assertEquals(4, all.size());
            assertTrue(unzip(all.get("inverter_log.zip")).keySet().containsAll(List.of("run_log.txt", "operation_log.txt")));
            Map<String, byte[]> battery = unzip(all.get("battery_log.zip"));
            String csv = new String(battery.get("battery.csv"), StandardCharsets.UTF_8);
            // Splitting on CRLF gives the two preamble lines, the header line and the two records.
            assertEquals(5, csv.split("\r\n").length);               // 2 preamble lines, header, 2 records
            assertTrue(csv.contains("12345678"));                     // serial number from the header
            String[] rows = csv.split("\r\n");
            // The power column is located by its header text in rows[2], so the check survives
            // column order; rows[4] is the second record.
            int power = List.of(rows[2].split(",")).indexOf(RuntimeEnvironment.getApplication().getString(R.string.dev_io_power));
            assertEquals("3360W", rows[4].split(",")[power]);        // the later record's power, between its 3500 W limits
            assertTrue(battery.containsKey("battery.emap"));
            assertTrue(unzip(all.get("optimizer_log.zip")).containsKey("OptimizerLog.txt"));
            assertTrue(unzip(all.get("app_log.zip")).size() > 0);
            assertEquals(0, AppDriver.readRegister(47141));           // export asked of the device

            shareDialog().findViewById(R.id.btn_pos).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();   // data charge: share
            Intent chooser = shadowOf(logs).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // The chooser wraps the real send Intent, whose EXTRA_STREAM list carries the
            // file-provider URI of the zip.
            ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            assertEquals("content://com.huawei.fusionhome.fileprovider/external/FusionHome/InverterLog/" + zip.getName(),
                    uris.get(0).toString());
        } finally {
            for (int[] r : attached) {
                AppDriver.writeRegister(r[0], 0);
            }
        }
    }

    /**
     * Seeds the log folder with one exported zip and one non-zip file, and the app log folder with
     * an old file. It then writes today's app log through Logger2 and uses the Tools tab's
     * saved-logs screen to share and delete the zip. The test lists today's log on the phone page
     * and exports without login, so only the app log is offered. Finally it makes the folder
     * impossible to create to get the compress_fail toast.
     */
    @Test
    public void savedLogsListDeleteShareAndExportTheAppLogOfTheLastMonthWithoutLogin() throws Exception {
        clear(new File(LogActionNewActivity.LOG_PATH));
        new File(LogActionNewActivity.LOG_PATH).mkdirs();
        Files.write(new File(new File(LogActionNewActivity.LOG_PATH), "SN1_20240101101010.zip").toPath(), new byte[] {1});
        // Not a zip, so the saved list must show only the other file.
        Files.write(new File(new File(LogActionNewActivity.LOG_PATH), "notes.txt").toPath(), new byte[] {1});
        File appLogs = new File(LogActionNewActivity.LOG_PATH_APP_LOG);
        appLogs.mkdirs();
        // The old date lies far outside the last month, so the export below must leave this file
        // out.
        Files.write(new File(appLogs, "20000101_1.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        GateActivity gate = AppDriver.launch();
        for (int i = 0; i < 20; i++) {
            Logger2.info("LogExportTest", "line " + i);   // 20 entries fill the ring and go to the file
        }
        // App log files are named by the local date as yyyyMMdd plus "_1.txt".
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_1.txt";
        AppDriver.waitFor("today's app log", () -> new File(appLogs, today).length() > 0);
        // "|[" is the only part of the line format that is checked.
        assertTrue(new String(Files.readAllBytes(new File(appLogs, today).toPath()), StandardCharsets.UTF_8)
                .contains("|["));

        ((TabLayout) gate.findViewById(R.id.gate_tablayout)).getTabAt(GateActivity.INDEX_TOOLS).select();
        // Lets the tab switch finish before the Tools grid is read.
        AppDriver.idle();
        GridView tools = gate.findViewById(R.id.tools_grid);
        tools.getAdapter().getView(0, null, tools).performClick();      // Tools tab: saved logs
        LogManageActivity saved = (LogManageActivity) AppDriver.opened(gate);
        ListView list = saved.findViewById(R.id.lv_log_list);
        // A count of 1 shows that notes.txt is not listed.
        AppDriver.waitFor("the saved zip", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        saved.findViewById(R.id.tv_file_share).performClick();
        if (PreferencesUtils.getInstance().getInt("access_type") == 1) {   // the last login was by data: charge prompt
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        }
        Intent send = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        saved.findViewById(R.id.tv_file_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertFalse(new File(new File(LogActionNewActivity.LOG_PATH), "SN1_20240101101010.zip").exists());
        // Deleting also removes the row from the adapter.
        assertEquals(0, list.getAdapter().getCount());
        saved.findViewById(R.id.rlyt_log_phone).performClick();    // the phone's own logs
        // The phone's own logs are shown in the pager's second fragment, which has its own
        // lv_log_list.
        ListView phone = ((android.support.v4.app.FragmentPagerAdapter) saved.getmViewPager().getAdapter())
                .getItem(1).getView().findViewById(R.id.lv_log_list);
        AppDriver.waitFor("today's app log listed", () -> java.util.stream.IntStream.range(0, phone.getAdapter().getCount())
                .anyMatch(i -> today.equals(((com.huawei.fusionhome.solarmate.entity.FileInfo) phone.getAdapter().getItem(i)).file.getName())));

        saved.findViewById(R.id.right_text).performClick();    // download, not logged in: app log only
        LogActionNewActivity export = (LogActionNewActivity) AppDriver.opened(saved);
        ListView kinds = export.findViewById(R.id.log_lv);
        assertEquals(1, kinds.getAdapter().getCount());
        assertEquals(export.getString(R.string.app_log), ((LogActionItem) kinds.getAdapter().getItem(0)).getName());
        export.findViewById(R.id.log_action_download).performClick();
        // The export made without login is named with the "APP_" prefix and holds a single
        // app_log.zip.
        Map<String, byte[]> appZip = unzip(unzip(Files.readAllBytes(awaitZip("APP_").toPath())).get("app_log.zip"));
        assertTrue(appZip.containsKey(today));
        assertFalse(appZip.containsKey("20000101_1.txt"));

        // The log folder cannot be made: the export reports a failed zip, not a success.
        clear(new File(LogActionNewActivity.LOG_PATH));
        // A plain file at LOG_PATH stops the folder from being created.
        Files.write(new File(LogActionNewActivity.LOG_PATH).toPath(), new byte[] {1});
        Thread.sleep(1000);                                   // taps closer than a second are ignored
        export.findViewById(R.id.log_action_download).performClick();
        AppDriver.waitFor("the failure", () -> export.getString(R.string.compress_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Removes that file so later exports can create the folder.
        new File(LogActionNewActivity.LOG_PATH).delete();
    }

    /**
     * Sends tag 1096 straight to the service's onStartCommand, waits for the broadcast whose
     * action is "1096", and checks that its log_content_key flag is true and that OptimizerLog.txt
     * has been written.
     */
    @Test
    public void oldLogScreensOptimizerTagTakesTheOptimizerLog() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // Emptied first, so the length check sees only the file from this run.
        clear(new File(DeviceConfig.tempLogDir));
        AppDriver.service().onStartCommand(new Intent().putExtra("TAG", 1096), 0, 1);   // as LogActionActivity sends it
        Intent[] done = new Intent[1];
        AppDriver.waitFor("the optimizer log", () -> (done[0] = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().filter(i -> "1096".equals(i.getAction())).findFirst().orElse(null)) != null);
        assertTrue(done[0].getBooleanExtra("log_content_key", false));
        assertTrue(new File(DeviceConfig.tempLogDir, "OptimizerLog.txt").length() > 0);
        clear(new File(DeviceConfig.tempLogDir));
    }

    /**
     * Deletes only the direct children and then the path itself. When the path is a plain file,
     * listFiles returns null and only the final delete runs.
     */
    private static void clear(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    /** Waits for the one exported zip whose name starts with prefix, and the dialog offering to share it. */
    private static File awaitZip(String prefix) {
        File[] found = new File[1];
        AppDriver.waitFor("the exported zip", () -> {
            File[] files = new File(LogActionNewActivity.LOG_PATH).listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".zip"));
            found[0] = files != null && files.length == 1 ? files[0] : null;
            return found[0] != null && shareDialog() != null;
        });
        return found[0];
    }

    /**
     * Finds the open dialog whose positive button reads fh_share.
     */
    private static Dialog shareDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView pos = d.findViewById(R.id.btn_pos);
            if (d.isShowing() && pos != null && d.getContext().getString(R.string.fh_share).equals(pos.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    /**
     * readAllBytes reads to the end of the current entry; an entry name that appears twice keeps
     * the last contents.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}

/*
 * Drives the communication menu reached from the installer dashboard. Each screen is checked
 * against the registers of the device from standIn(), read and written through SettingsScreens and
 * AppDriver. One long test walks RS485, 4G, dongle, management system, PLC, the inverter's own
 * Wi-Fi and certificate upload, usually checking a refused value and then the written one. Other
 * tests cover an unknown baud-rate code and the router setup with its reconnection. Register reads
 * sit inside waitFor because each write arrives some time after the tap, and restore() writes the
 * touched registers back afterwards.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration;

import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.enter;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.open;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.register;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.string;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.config.ManagerSSLFileActivity;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The communication menu and the screens it opens, from the dashboard's tile. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationConfigTest {
    @After
    public void restore() throws Exception {
        // Address and value pairs; for example 43019 back to 3 and 30210 back to 0, so the next
        // test reads the values these tests start from.
        for (int[] r : new int[][] {{43018, 1}, {43019, 3}, {43020, 1}, {43021, 0}, {47414, 0}, {43500, 0}, {43501, 0}, {43097, 16100}, {43098, 0}, {43147, 0}, {43148, 0}, {43165, 0}, {30210, 0}, {47120, 0}, {43254, 0}, {43287, 0}, {43288, 0}, {43289, 0}, {43290, 0}}) {
            AppDriver.writeRegister(r[0], r[1]);
        }
        // A separate loop because every one of these goes back to 0.
        for (int a : new int[] {43067, 43068, 43069, 43070, 43071, 43072, 43102, 43103, 43104, 43105}) {
            AppDriver.writeRegister(a, 0);   // the server domain and the key password
        }
    }

    @Test
    public void menuScreensReadAndWriteTheirRegisters() throws Exception {
        Activity table = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // Written before the menu is opened; with 4 in 30210 the dongle row checked next is
        // expected to show.
        AppDriver.writeRegister(30210, 4);
        Activity menu = open(table, R.id.ll_wlpz);
        // The PLC row is the one waited for; once it shows, the menu's rows are checked.
        AppDriver.waitFor("the rows", () -> menu.findViewById(R.id.safe_box_item_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.dongle_item_layout).getVisibility());

        // RS485: read, an address out of [1,247] refused, a valid one written.
        Activity rs485 = open(menu, R.id.rs485_item_layout);
        // The screen is ready once the address field shows 3, the value restore() leaves in 43019.
        AppDriver.waitFor("the RS485 settings", () -> "3".equals(text(rs485, R.id.stop_index)));
        assertEquals("9600", text(rs485, R.id.tv_baud_list));
        ((TextView) rs485.findViewById(R.id.stop_index)).setText("300");
        // 300 lies past 247, so the commit is refused with a toast.
        rs485.findViewById(R.id.port_commit).performClick();
        AppDriver.waitFor("the refusal", () -> rs485.getString(R.string.addr_range_error).equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) rs485.findViewById(R.id.stop_index)).setText("5");
        rs485.findViewById(R.id.port_commit).performClick();
        // One register read from 43019; 5 there proves the second commit went through.
        AppDriver.waitFor("the RS485 address written", () -> register(43019, 1) == 5);

        // 4G: with no PIN support only the PIN row is hidden, not the APN form; the access point name is written.
        Activity sim = open(menu, R.id.config_4g_item_layout);
        AppDriver.waitFor("the PIN row hidden", () -> sim.findViewById(R.id.linear4g).getVisibility() == View.GONE);
        assertTrue(sim.findViewById(R.id.apn_mode).isShown());
        // This opens an input dialog; enter fills its edit_value field and presses sure.
        sim.findViewById(R.id.edit0).performClick();
        enter(R.id.edit_value, R.id.sure, "apn.test");
        // The APN is read back as a string from 43500 with a length of 16.
        AppDriver.waitFor("the APN written", () -> "apn.test".equals(string(43500, 16)));

        // Dongle: the manual address is shown and set within [1,247].
        Activity dongle = open(menu, R.id.dongle_item_layout);
        // 0 is the value restore() leaves in 47414.
        AppDriver.waitFor("the dongle address", () -> "0".equals(text(dongle, R.id.dongle_communicate_address_tv)));
        dongle.findViewById(R.id.dongle_communicate_address_tv).performClick();
        enter(R.id.edit_value, R.id.sure, "300");
        // 300 is refused at once, so the toast is checked without waiting.
        assertEquals(dongle.getString(R.string.tip_input_valid_value), ShadowToast.getTextOfLatestToast());
        enter(R.id.edit_value, R.id.sure, "12");
        AppDriver.waitFor("the dongle address written", () -> register(47414, 1) == 12);

        // Management system: SN from the inverter; the chosen domain and port are written.
        Activity mgmt = open(menu, R.id.manage_system_item_layout);
        AppDriver.waitFor("the SN", () -> "STANDIN0000000000001".equals(text(mgmt, R.id.tv_sn)));
        mgmt.findViewById(R.id.et_ip).performClick();
        // The domain is typed in its own dialog, while the port goes straight into its field
        // before the header's save.
        enter(R.id.editTextip, R.id.bt_ok, "127.0.0.11");
        ((TextView) mgmt.findViewById(R.id.et_management_sys_port)).setText("27250");
        mgmt.findViewById(R.id.tv_head_right).performClick();
        // Both writes must land: the port in 43097, which restore() sets back to 16100, and the
        // domain as a string from 43067.
        AppDriver.waitFor("the server written", () -> register(43097, 1) == 27250 && "127.0.0.11".equals(string(43067, 30)));

        // PLC: the read state is shown and the switch writes the opposite.
        Activity plc = open(menu, R.id.safe_box_item_layout);
        AppDriver.waitFor("the PLC settings", () -> plc.findViewById(R.id.bote_settings).getVisibility() == View.VISIBLE);
        // With 0 read from 47120 after restore, tapping fcr_off is expected to write 1.
        plc.findViewById(R.id.fcr_off).performClick();
        AppDriver.waitFor("the PLC switch written", () -> register(47120, 1) == 1);

        // The inverter's own Wi-Fi: its name is read; a short password is refused; the password
        // and the address block are written.
        Activity self = open(menu, R.id.self_wifi_item_layout);
        // The name comes from the device, so this check also waits for the screen's reads.
        AppDriver.waitFor("the inverter's Wi-Fi", () -> "SUN2000-STANDIN".equals(text(self, R.id.wifi_name)));
        ((TextView) self.findViewById(R.id.wifi_psw)).setText("short");
        ((TextView) self.findViewById(R.id.wifi_cfm_psw)).setText("short");
        // "short" has 5 characters, fewer than the 8 the refusal asks for.
        self.findViewById(R.id.right_text).performClick();
        assertEquals(self.getString(R.string.pwd_length_over_8), ShadowToast.getTextOfLatestToast());
        ((TextView) self.findViewById(R.id.wifi_psw)).setText("newpass123");
        ((TextView) self.findViewById(R.id.wifi_cfm_psw)).setText("newpass123");
        ((TextView) self.findViewById(R.id.et_ap_wangguan)).setText("127.0.0.1");
        ((TextView) self.findViewById(R.id.et_ap_yanma)).setText("255.0.0.0");
        self.findViewById(R.id.right_text).performClick();
        // Each dotted address is packed into a 32-bit value over two registers with the first
        // octet highest, so the mask's 255 fills the top byte: 0xFF000000.
        AppDriver.waitFor("the inverter's Wi-Fi written", () -> "newpass123".equals(string(43254, 32))
                && register(43287, 2) == 0x7F000001 && register(43289, 2) == 0xFF000000);

        // Certificates: with encryption on, three picked files and the key password are sent.
        mgmt.findViewById(R.id.entry_img).performClick();
        // The management screen is still live; file_manager starts the certificate screen, which
        // is built here from the intent it started.
        mgmt.findViewById(R.id.file_manager).performClick();
        ManagerSSLFileActivity certs = Robolectric.buildActivity(ManagerSSLFileActivity.class,
                SettingsScreens.started(mgmt, ManagerSSLFileActivity.class).intent).setup().get();
        pickFile(certs, R.id.root_file, "root.crt");
        pickFile(certs, R.id.user_file, "user.crt");
        pickFile(certs, R.id.key_file, "user.key");
        ((TextView) certs.findViewById(R.id.key_psw)).setText("keypass1");
        // Sending asks for confirmation, pressed next; success shows as a dialog with a negative
        // button whose message is checked.
        certs.findViewById(R.id.config_file).performClick();
        SettingsScreens.press(R.id.btn_pos);
        AppDriver.waitFor("the certificates sent", () -> SettingsScreens.dialogWith(R.id.btn_neg) != null
                && certs.getString(R.string.replace_success).equals(((TextView) SettingsScreens.dialogWith(R.id.btn_neg)
                .findViewById(R.id.txt_msg)).getText().toString()));
        // The key password is read back as a string from 43102.
        assertEquals("keypass1", string(43102, 16));
    }

    @Test
    public void anRs485BaudRateCodeTheListLacksIsReported() throws Exception {
        Activity table = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // Written before the screen opens, so its first read already sees the unknown code.
        AppDriver.writeRegister(43020, 3);                  // a baud rate code past 4800, 9600 and 19200
        Activity menu = open(table, R.id.ll_wlpz);
        AppDriver.waitFor("the rows", () -> menu.findViewById(R.id.rs485_item_layout).getVisibility() == View.VISIBLE);
        Activity rs485 = open(menu, R.id.rs485_item_layout);
        // The baud-rate failure is reported while the address still loads, so both are checked.
        AppDriver.waitFor("the baud rate reported unread",
                () -> rs485.getString(R.string.get_baud_failed).equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.waitFor("the RS485 address", () -> "3".equals(text(rs485, R.id.stop_index)));
    }

    @Test
    public void routerConfigScansWritesAndRelinks() throws Exception {
        Activity menu = open(AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW), R.id.ll_wlpz);
        AppDriver.waitFor("the router row", () -> menu.findViewById(R.id.inverter_config_item_layout).getVisibility() == View.VISIBLE);
        Activity router = open(menu, R.id.inverter_config_item_layout);
        // Kept so the wait below can tell the scan list's popup from any earlier one.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppDriver.waitFor("the router settings", () -> router.findViewById(R.id.fl_wifi_en).isShown());
        router.findViewById(R.id.iv_connect_wifi).performClick();
        // Enabling the link must both write 1 to 43147 and enable the dropdown before the scan is
        // opened.
        AppDriver.waitFor("the router link enabled", () -> router.findViewById(R.id.iv_dropdown).isEnabled() && register(43147, 1) == 1);
        router.findViewById(R.id.iv_dropdown).performClick();
        AppDriver.waitFor("the scan list", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
        ListView scan = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.expert_list);
        // Two networks come back from the scan; picking the first fills the name and encryption
        // fields.
        assertEquals(2, scan.getAdapter().getCount());
        scan.performItemClick(null, 0, 0);
        assertEquals("HOME-ROUTER", text(router, R.id.wifi_name));
        assertEquals("WPA2", text(router, R.id.wifi_encrypt));
        ((TextView) router.findViewById(R.id.wifi_psw)).setText("router-pass");
        router.findViewById(R.id.right_text).performClick();
        // Name and password are read back from their own ranges, starting at 43148 and 43165.
        AppDriver.waitFor("the router written", () -> "HOME-ROUTER".equals(string(43148, 16)) && "router-pass".equals(string(43165, 32)));

        // The inverter drops the link to join the router; the app rejoins its Wi-Fi, logs in again
        // and checks the route.
        AppDriver.step(Duration.ofSeconds(30));
        // After 30 s of simulated time, the dialog whose message reads connect_success is awaited.
        AppDriver.waitFor("the route checked", () -> SettingsScreens.dialogWith(R.id.txt_msg) != null
                && router.getString(R.string.connect_success).equals(((TextView) SettingsScreens.dialogWith(R.id.txt_msg)
                .findViewById(R.id.txt_msg)).getText().toString()));
    }

    /** Picks a file for one certificate slot as the phone's file chooser would return it. */
    private void pickFile(Activity certs, int slot, String name) throws Exception {
        // Written to the app's files directory with a marker text naming the slot, then handed
        // back as a file URI.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), ("-----" + name + "-----").getBytes("UTF-8"));
        certs.findViewById(slot).performClick();
        // The slot's click starts a chooser for a result, answered with RESULT_OK and the file's
        // URI as the chooser would answer.
        Intent pick = shadowOf(certs).getNextStartedActivityForResult().intent;
        shadowOf(certs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}

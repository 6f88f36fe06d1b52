/*
 * Walks the quick-setting wizard from the dashboard tile across its grid, device, management and
 * completion pages, and ends with station registration against an HTTPS server the test starts
 * itself. Each test first sets the capability registers 30208, 30210 and 30213, which decide the
 * device rows and options that appear. It then clicks through the pages and learns which page is
 * showing from the fragment in R.id.container. The @After method writes back every register the
 * tests change, including the model name, the device clock and the text registers. Text goes into
 * registers through words, two characters per register.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart;

import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.open;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.OneKeyStartSettingActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.RegisterStationActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ConfigCompleteFragment;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.DeviceListFragment;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ManagementConfigFragment;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.http.RegisterStandIn;

/** The quick-setting wizard, from the dashboard's tile, to the station registration on the HTTPS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingWizardTest {
    /**
     * Runs after each test. The pairs restore single registers; the lines after them restore the
     * multi-register text and clock values.
     */
    @After
    public void restore() throws Exception {
        for (int[] r : new int[][] {{30208, 0}, {30213, 1}, {42000, 1}, {42001, 0}, {43006, 120}, {43014, 0x07FD}, {43015, 0x6B68},
                {43016, 0x1F4E}, {43017, 0x0C80}, {30210, 0}, {47002, 0}, {47003, 0}, {43066, 0}, {43097, 16100}, {43098, 0}, {45041, 0}, {45042, 0}}) {
            AppDriver.writeRegister(r[0], r[1]);
        }
        words(30000, "INV-5K");   // the model name
        long now = System.currentTimeMillis() / 1000;   // the device clock
        // The seconds are split over two registers, the high 16 bits in 40000 and the low 16 in
        // 40001, so joining them as one 32-bit value gives back now.
        AppDriver.writeRegister(40000, (int) (now >>> 16));
        AppDriver.writeRegister(40001, (int) now & 0xFFFF);
        for (int i = 0; i < 6; i++) {   // the router, the server domain and the registration code
            for (int a : new int[] {43148, 43067, 31200}) {
                // Six registers per area hold up to twelve characters. That covers "HOME-ROUTER"
                // at 43148, 11 characters in 6 registers with a zero low byte last.
                AppDriver.writeRegister(a + i, 0);
            }
        }
    }

    @Test
    public void wizardWalksItsPagesAndRegistersTheStation() throws Exception {
        AppDriver.standIn();
        AppDriver.writeRegister(30208, 0x0100); // the inverter supports a meter
        AppDriver.writeRegister(30213, 0);      // flags B bit 16 clear: it configures no other inverters
        words(43148, "HOME-ROUTER");   // the router the inverter has joined
        words(31200, "RC0001");        // its registration code
        Activity wizard = open(AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW), R.id.ll_glxtpz);
        assertTrue(wizard instanceof OneKeyStartSettingActivity);
        TextView next = wizard.findViewById(R.id.tv_bottom_right);
        // The grid code is filled only after the inverter is read, so this wait makes sure the
        // page has loaded before visibility is checked.
        AppDriver.waitFor("the grid code", () -> ((TextView) wizard.findViewById(R.id.tv_grid_code)).getText().length() > 0);
        // With 30213 at 0 the other-inverters row stays hidden, the opposite of
        // OtherInvertersTest.
        assertEquals(View.GONE, wizard.findViewById(R.id.weather_other_inverter).getVisibility());
        // The inverter's time (43000 on) follows its clock (40000), set three years ahead; then back to the phone's.
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.YEAR, 3);
        // Uses the same split as restore: the high half of the seconds goes in 40000, the low half
        // in 40001. The @After method puts the present time back.
        AppDriver.writeRegister(40000, (int) (ahead.getTimeInMillis() / 1000 >>> 16));
        AppDriver.writeRegister(40001, (int) (ahead.getTimeInMillis() / 1000) & 0xFFFF);
        // The first click shows the inverter's time, which starts with the year three ahead. The
        // second click returns to the phone's time before the page is left.
        wizard.findViewById(R.id.iv_timeswitch).performClick();
        AppDriver.waitFor("the inverter's time", () -> ((TextView) wizard.findViewById(R.id.tv_time)).getText().toString()
                .startsWith(ahead.get(Calendar.YEAR) + "-"));
        wizard.findViewById(R.id.iv_timeswitch).performClick();
        next.performClick();
        AppDriver.waitFor("the device page", () -> page(wizard) instanceof DeviceListFragment);
        // Devices: the supported meter is added with its model and address.
        android.widget.GridView devices = wizard.findViewById(R.id.grid_view);
        // Only a meter is supported (30208 = 0x0100), so exactly one row appears.
        AppDriver.waitFor("the meter row", () -> devices.getAdapter() != null && devices.getAdapter().getCount() == 1);
        // Opening the row shows the meter dialog. Picking index 1 in the model popup fills the
        // address field with 11.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        android.app.Dialog meter = SettingsScreens.dialogWith(R.id.tv_model);
        meter.findViewById(R.id.ll_type).performClick();
        ListView models = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.expert_list);
        models.performItemClick(null, 1, 1);
        assertEquals("11", ((TextView) meter.findViewById(R.id.et_commit_value)).getText().toString());
        meter.findViewById(R.id.btn_yes).performClick();
        // The second model choice puts 8 in 47002 and its address 11 in 47003.
        AppDriver.waitFor("the meter written", () -> register(47002, 1) == 8 && register(47003, 1) == 11);

        // Management system: the router is joined; the server is changed and reached.
        next.performClick();
        AppDriver.waitFor("the management page", () -> page(wizard) instanceof ManagementConfigFragment);
        View mgmt = page(wizard).getView();
        // Waits for the router link to show as joined before the server is edited.
        AppDriver.waitFor("the link state", () -> mgmt.findViewById(R.id.connectsucess).getVisibility() == View.VISIBLE);
        mgmt.findViewById(R.id.ipField_name).performClick();
        // enter types the new server address into its dialog and confirms with bt_ok.
        SettingsScreens.enter(R.id.editTextip, R.id.bt_ok, "127.0.0.11");
        next.performClick();
        // Pressing next writes the server and tries to reach it. The success toast marks the
        // attempt as finished.
        AppDriver.waitFor("the server reached", () -> wizard.getString(R.string.connect_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("127.0.0.11", SettingsScreens.string(43067, 30));
        // Changing the server moves 43097 from 16100, the value restored in @After, to 27250.
        assertEquals(27250, register(43097, 1));
        next.performClick();

        // Completion polls the inverter and offers the registration on its server.
        AppDriver.waitFor("the registration offer", () -> page(wizard) instanceof ConfigCompleteFragment
                && wizard.getString(R.string.fh_register_power_station).equals(next.getText().toString()));
        next.performClick();
        // Pressing btn_neg on the dialog raised by next leads to RegisterStationActivity, checked
        // just below.
        SettingsScreens.press(R.id.btn_neg);
        Activity station = AppDriver.opened(wizard);
        assertTrue(station instanceof RegisterStationActivity);
        // The server listens at the address entered on the management page and knows one serial,
        // mapped to RC0001, the code written at 31200.
        RegisterStandIn server = new RegisterStandIn("127.0.0.11", 27200, Collections.singletonMap("STANDIN0000000000001", "RC0001"));
        server.start();
        // The default socket factory is swapped for one built from the server's client context so
        // the app's HTTPS calls can reach it. The original is saved and put back in finally, so
        // later tests see the default again.
        SSLSocketFactory phone = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        try {
            ((TextView) station.findViewById(R.id.et_email)).setText("owner@example.com");
            ((TextView) station.findViewById(R.id.et_device_name)).setText("Roof");
            // An account the server does not know cannot take the inverter; a new one can.
            send(station);
            // The first send uses an email the server has no account for, so it is refused with
            // email_not_register.
            AppDriver.waitFor("the refusal", () -> station.getString(R.string.email_not_register).equals(ShadowToast.getTextOfLatestToast()));
            // new_user switches the form to account creation, which needs the password twice.
            station.findViewById(R.id.new_user).performClick();
            ((TextView) station.findViewById(R.id.et_password)).setText("secret123");
            ((TextView) station.findViewById(R.id.et_password_confirm)).setText("secret123");
            send(station);
            AppDriver.waitFor("the station registered", () -> station.findViewById(R.id.success_layout).getVisibility() == View.VISIBLE);
            // boundTo tells which account the server attached the serial to.
            assertEquals("owner@example.com", server.boundTo("STANDIN0000000000001"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(phone);
            server.stop();
        }
    }

    @Test
    public void anOfflineBackupUnitIsListedOffline() throws Exception {
        AppDriver.standIn();
        AppDriver.writeRegister(30208, 0x0140); // the inverter supports a meter and a backup unit
        AppDriver.writeRegister(30210, 0x0040); // a backup unit is attached; its status (37653) is 0, offline
        AppDriver.writeRegister(30213, 0);
        Activity wizard = open(AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW), R.id.ll_glxtpz);
        AppDriver.waitFor("the grid code", () -> ((TextView) wizard.findViewById(R.id.tv_grid_code)).getText().length() > 0);
        ((TextView) wizard.findViewById(R.id.tv_bottom_right)).performClick();
        AppDriver.waitFor("the device page", () -> page(wizard) instanceof DeviceListFragment);
        android.widget.GridView devices = wizard.findViewById(R.id.grid_view);
        // Two supported device types give two rows, with the backup second. Its view is built from
        // the adapter, and the offline icon is compared by its resource id.
        AppDriver.waitFor("the meter and backup rows", () -> devices.getAdapter() != null && devices.getAdapter().getCount() == 2);
        View backup = devices.getAdapter().getView(1, null, devices);
        assertEquals("Backup", ((TextView) backup.findViewById(R.id.tv_name)).getText().toString());
        android.widget.ImageView status = backup.findViewById(R.id.device_status_iv);
        assertEquals(R.drawable.device_offline_big, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aBackupAddedAfterLeavingThePageDoesNotRestartItsPolling() throws Exception {
        AppDriver.standIn();
        AppDriver.writeRegister(30208, 0x0140); // a meter and a backup unit are supported; none is attached
        AppDriver.writeRegister(30213, 0);
        Activity wizard = open(AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW), R.id.ll_glxtpz);
        AppDriver.waitFor("the grid code", () -> ((TextView) wizard.findViewById(R.id.tv_grid_code)).getText().length() > 0);
        TextView next = wizard.findViewById(R.id.tv_bottom_right);
        next.performClick();
        AppDriver.waitFor("the device page", () -> page(wizard) instanceof DeviceListFragment);
        android.widget.GridView devices = wizard.findViewById(R.id.grid_view);
        AppDriver.waitFor("the meter and backup rows", () -> devices.getAdapter() != null && devices.getAdapter().getCount() == 2);
        TextView name = wizard.findViewById(R.id.tv_machine_name);
        // The backup is added, and the page left before its check answers 5 s later.
        devices.performItemClick(devices.getChildAt(1), 1, 1);
        next.performClick();
        AppDriver.waitFor("the management page", () -> page(wizard) instanceof ManagementConfigFragment);
        // Changes the model name, so a poll after this write would see POLLED. The assertion below
        // expects the name shown earlier to stay.
        words(30000, "POLLED");
        // The backup check fails because no backup is attached: 30210 keeps the 0 written in
        // @After.
        AppDriver.waitFor("the backup check", () -> wizard.getString(R.string.fh_status_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Runs the clock six seconds, past the 5 s the check takes, so a restarted poll would have
        // had time to change the name.
        AppDriver.step(java.time.Duration.ofSeconds(6));
        assertEquals("INV-5KTL-L1", name.getText().toString());   // the page left reads the device no more
    }

    /**
     * Presses register, then btn_neg on the dialog it raises. Both sends in the registration test
     * go this way.
     */
    private static void send(Activity station) {
        station.findViewById(R.id.register_button).performClick();
        SettingsScreens.press(R.id.btn_neg);
    }

    /** Writes text into consecutive stand-in registers, two characters each. */
    private static void words(int address, String text) throws Exception {
        for (int i = 0; i < text.length(); i += 2) {
            // The character at i is the high byte and the one after it the low byte. An odd last
            // character gets a zero low byte, e.g. "ABC" gives 'A'<<8|'B' and then 'C'<<8.
            AppDriver.writeRegister(address + i / 2, text.charAt(i) << 8 | (i + 1 < text.length() ? text.charAt(i + 1) : 0));
        }
    }

    /**
     * Returns the fragment now in R.id.container, which the tests use to tell which wizard page is
     * showing.
     */
    private static Fragment page(Activity wizard) {
        return ((OneKeyStartSettingActivity) wizard).getSupportFragmentManager().findFragmentById(R.id.container);
    }
}

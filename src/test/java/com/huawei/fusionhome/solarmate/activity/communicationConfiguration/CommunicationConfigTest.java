package com.huawei.fusionhome.solarmate.activity.communicationConfiguration;

import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.enter;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.open;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.register;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.string;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The communication menu (job 5) and the screens it opens, from the dashboard's tile. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationConfigTest {
    @After
    public void restore() throws Exception {
        System.out.println("T9 " + System.currentTimeMillis() % 1000000);
        for (int[] r : new int[][] {{43018, 1}, {43019, 3}, {43020, 1}, {43021, 0}, {47414, 0}, {43500, 0}, {43501, 0}, {43097, 16100}}) {
            AppDriver.writeRegister(r[0], r[1]);
        }
    }

    @Test
    public void menuScreensReadAndWriteTheirRegisters() throws Exception {
        System.out.println("T0 " + System.currentTimeMillis() % 1000000);
        Activity table = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        System.out.println("T1 " + System.currentTimeMillis() % 1000000);
        Activity menu = open(table, R.id.ll_wlpz);
        System.out.println("T2 " + System.currentTimeMillis() % 1000000);
        AppDriver.waitFor("the rows", () -> menu.findViewById(R.id.inverter_config_item_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.dongle_item_layout).getVisibility());
        System.out.println("T3 " + System.currentTimeMillis() % 1000000);

        // RS485: read, an address out of [1,247] refused, a valid one written.
        Activity rs485 = open(menu, R.id.rs485_item_layout);
        AppDriver.waitFor("the RS485 settings", () -> "3".equals(text(rs485, R.id.stop_index)));
        assertEquals("9600", text(rs485, R.id.tv_baud_list));
        ((TextView) rs485.findViewById(R.id.stop_index)).setText("300");
        rs485.findViewById(R.id.port_commit).performClick();
        AppDriver.waitFor("the refusal", () -> rs485.getString(R.string.addr_range_error).equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) rs485.findViewById(R.id.stop_index)).setText("5");
        rs485.findViewById(R.id.port_commit).performClick();
        AppDriver.waitFor("the RS485 address written", () -> register(43019, 1) == 5);

        // 4G: the access point name is written.
        Activity sim = open(menu, R.id.config_4g_item_layout);
        sim.findViewById(R.id.edit0).performClick();
        enter(R.id.edit_value, R.id.sure, "apn.test");
        AppDriver.waitFor("the APN written", () -> "apn.test".equals(string(43500, 16)));

        // Dongle: the manual address is shown and set within [1,247].
        Activity dongle = open(menu, R.id.dongle_item_layout);
        AppDriver.waitFor("the dongle address", () -> "0".equals(text(dongle, R.id.dongle_communicate_address_tv)));
        dongle.findViewById(R.id.dongle_communicate_address_tv).performClick();
        enter(R.id.edit_value, R.id.sure, "300");
        assertEquals(dongle.getString(R.string.tip_input_valid_value), ShadowToast.getTextOfLatestToast());
        enter(R.id.edit_value, R.id.sure, "12");
        AppDriver.waitFor("the dongle address written", () -> register(47414, 1) == 12);

        // Management system: SN from the inverter; the chosen domain and port are written.
        Activity mgmt = open(menu, R.id.manage_system_item_layout);
        AppDriver.waitFor("the SN", () -> "STANDIN0000000000001".equals(text(mgmt, R.id.tv_sn)));
        mgmt.findViewById(R.id.et_ip).performClick();
        enter(R.id.editTextip, R.id.bt_ok, "127.0.0.11");
        ((TextView) mgmt.findViewById(R.id.et_management_sys_port)).setText("27250");
        mgmt.findViewById(R.id.tv_head_right).performClick();
        AppDriver.waitFor("the server written", () -> register(43097, 1) == 27250 && "127.0.0.11".equals(string(43067, 30)));
    }
}

/*
 * Signs in with the system property standin.accessType set to 2, so the device is reached through
 * a dongle. It then checks that the dashboard title is the dongle home title and that the
 * device-info tile opens DeviceInfoDongleActivity with the expected serial, type and device count.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device reached through a dongle (access type 2): the device-info tile shows the dongle registers 37400-37440. */
@RunWith(RobolectricTestRunner.class)
public class DongleInfoTest {
    @Test
    public void dongleAccessShowsDongleRegisters() throws Exception {
        // Set before AppDriver.standIn() and the login, so it is already in place for everything
        // that runs after it.
        System.setProperty("standin.accessType", "2");
        try {
            AppDriver.standIn();
            AppDriver.phone(AppDriver.SSID);
            GateActivity gate = AppDriver.launch();
            AppDriver.discover(gate);
            AppDriver.enter(AppDriver.tapInverter(gate), AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
            Activity dashboard = AppDriver.opened(gate);
            assertEquals(dashboard.getString(R.string.dongle_home_title),
                    ((TextView) dashboard.findViewById(R.id.tv_head_mid_item)).getText().toString());
            dashboard.findViewById(R.id.ll_sbxx).performClick();
            DeviceInfoDongleActivity dongle = (DeviceInfoDongleActivity) AppDriver.opened(dashboard);
            TextView sn = dongle.findViewById(R.id.dongle_sn_tv);
            // The fields fill in asynchronously, so the serial is polled until it is non-empty
            // before any value is compared.
            AppDriver.waitFor("the dongle registers", () -> sn.getText().length() > 0);
            assertEquals("DONGLE000001", sn.getText().toString());
            assertEquals("WLAN", ((TextView) dongle.findViewById(R.id.dongle_type_tv)).getText().toString());
            assertEquals("1", ((TextView) dongle.findViewById(R.id.dongle_device_count_tv)).getText().toString());
        } finally {
            // Cleared in finally so a failed assertion does not carry access type 2 into later
            // tests in the same JVM.
            System.clearProperty("standin.accessType");
        }
    }
}

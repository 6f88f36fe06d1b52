/*
 * Covers two one-key start screens. First the 4G status register is set to 2 before
 * OneKeyStartNewActivity is built. After its loading dialog closes, that value must reach the
 * router Wi-Fi step as the 4G_status extra. Skipping that step must open
 * GridParamSettingNewActivity and leave ImportCache with an empty router SSID and SSL -1. Then
 * HomeWifiStatusActivity must show the failure text and the connected text in turn as the router
 * status register changes.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.config.GridParamSettingNewActivity;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;
import com.huawei.fusionhome.solarmate.utils.ImportCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * One-key start (its 4G state read through TAG 1055) → router Wi-Fi step (skipping keeps the
 * router settings empty for the next steps), and the router connection status read from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class HomeWifiTest {
    @Test
    public void routerStepAndConnectionStatus() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // The address is the minimum value of the signal's entry in RegisterAddress, not a
        // literal, so the test follows the app's own table.
        int g4 = RegisterAddress.getInstance().getSignal(RegisterAddress.MODULE_4G_STATUS).getMinValue();
        writeRegister(g4, 2);
        Activity start = Robolectric.buildActivity(OneKeyStartNewActivity.class, new Intent()).setup().get();
        // Captured right after setup, while the start screen's reads are still running; the dialog
        // closing is the sign that they finished.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        waitFor("the 4G state and subnets read", () -> !loading.isShowing());
        // Reset once the screen has read it, so the 4G_status extra checked below can only hold
        // the value read at startup.
        writeRegister(g4, 0);
        Activity wifi = SettingsScreens.open(start, R.id.tv_import_param_configuration);
        // The default -1 makes a missing extra fail here instead of matching by chance.
        assertEquals(2, wifi.getIntent().getIntExtra("4G_status", -1));
        wifi.findViewById(R.id.tv_bottm_left).performClick();
        assertEquals(GridParamSettingNewActivity.class, AppDriver.opened(wifi).getClass());
        assertEquals("", ImportCache.getInstance().getEntity().getRouterWifiSsid());
        assertEquals(-1, ImportCache.getInstance().getEntity().getRouterWifiSsl());

        // The status address is looked up the same way, through signal 102's minimum value.
        int status = RegisterAddress.getInstance().getSignal(102).getMinValue();
        writeRegister(status, 0x7FFE);   // the inverter could not join the router
        Activity check = Robolectric.buildActivity(HomeWifiStatusActivity.class, new Intent()).setup().get();
        TextView text = check.findViewById(R.id.wifi_status);
        // the screen polls once the link is back; nothing in the app sends that event, so the test does
        LocalBroadcastManager.getInstance(check).sendBroadcast(new Intent("connect_success"));
        waitFor("the failed connection", () -> check.getString(R.string.net_connect_f).equals(text.getText().toString()));
        // Changing the register while the screen polls must move the text from the failure string
        // to the connected string.
        writeRegister(status, 1);
        waitFor("the router connection", () -> check.getString(R.string.inv_connect_inv).equals(text.getText().toString()));
        // Put back to 0 so later tests start with no router status.
        writeRegister(status, 0);
    }
}

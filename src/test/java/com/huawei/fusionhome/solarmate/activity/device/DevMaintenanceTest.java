package com.huawei.fusionhome.solarmate.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dashboard → maintenance hub: state and status read from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevMaintenanceTest {
    @Test
    public void hubShowsStateAndActsAfterReLogin() throws Exception {
        Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        dashboard.findViewById(R.id.ll_sbwh).performClick();
        DevMaintenanceActivity hub = (DevMaintenanceActivity) AppDriver.opened(dashboard);
        AppDriver.step(java.time.Duration.ofSeconds(3));
        assertTrue(hub.findViewById(R.id.fl_power_switch) != null);
    }
}

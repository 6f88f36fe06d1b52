package com.huawei.fusionhome.solarmate.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectProbeTest {
    @Test
    public void installer() throws Exception {
        Activity a = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        assertEquals(OperatingTableActivityNew.class, a.getClass());
    }
}

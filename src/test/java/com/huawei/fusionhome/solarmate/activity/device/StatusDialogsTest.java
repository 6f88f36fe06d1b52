/*
 * Opens the 4G status dialog and the router dialog from the dashboard and closes each with its
 * button, checking that it no longer shows. The router dialog opened this way must not contain the
 * FE router tip, while RouterDialog.create with type 4 must contain it.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Dashboard → the 4G and router status dialogs; the FE dongle types get their own router dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class StatusDialogsTest {
    @Test
    public void statusDialogsOpenAndClose() throws Exception {
        Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        dashboard.findViewById(R.id.iv_4g_status).performClick();
        // Dialogs are found through a button id they contain, not through their class.
        Dialog g4 = SettingsScreens.dialogWith(R.id.name_ok);
        assertNotNull(g4);
        g4.findViewById(R.id.name_ok).performClick();
        assertFalse(g4.isShowing());

        dashboard.findViewById(R.id.myconnectwifi).performClick();
        Dialog router = SettingsScreens.dialogWith(R.id.tv_ok);
        // shows searches every TextView under the decor view for the tip text.
        assertFalse(DeviceScreens.shows(router.getWindow().getDecorView(), dashboard.getString(R.string.lbl_fe_router_tip)));
        router.findViewById(R.id.tv_ok).performClick();
        assertFalse(router.isShowing());

        // Built directly with type 4 instead of through the dashboard, so only the FE variant is
        // checked here.
        Dialog fe = RouterDialog.create(dashboard, 4);
        assertTrue(DeviceScreens.shows(fe.getWindow().getDecorView(), dashboard.getString(R.string.lbl_fe_router_tip)));
    }
}

/*
 * Runs the Wi-Fi tab in demo mode. A Resources shadow makes raw/config_demo read loginType=demo,
 * and every other raw resource still comes from the real implementation. With no connected
 * network, the test checks the five-row sample list, checks that the password typed for row 3 is
 * refused with the Wi-Fi password error, and checks that tapping row 1 moves the pager to the
 * device tab.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import static com.huawei.fusionhome.solarmate.testutil.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** raw/config_demo with loginType "demo" shows the sample Wi-Fi list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DemoModeTest.DemoConfig.class)
public class DemoModeTest {
    /** Serves raw/config_demo as a demo build carries it. */
    @Implements(Resources.class)
    public static class DemoConfig extends ShadowResources {
        @RealObject
        Resources real;

        @Implementation
        protected InputStream openRawResource(int id) {
            // Only config_demo is replaced; its text gives the demo login type and
            // logComplete=true.
            if (id == R.raw.config_demo) {
                return new ByteArrayInputStream("loginType=demo\nlogComplete=true\n".getBytes());
            }
            // The @Direct reflector call reaches the real openRawResource and skips this shadow,
            // so other raw resources load normally without recursing back here.
            return reflector(Raw.class, real).openRawResource(id);
        }

        @ForType(Resources.class)
        interface Raw {
            @Direct
            InputStream openRawResource(int id);
        }
    }

    @Test
    public void demoShowsTheSampleListWhoseInverterRowsOpenTheDeviceTab() throws Exception {
        // No connected SSID and no scanned networks, so every row in the list comes from the demo
        // sample.
        phone(null);
        GateActivity gate = launch();
        ListView list = gate.findViewById(R.id.wifiap_lv_wifi);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("SUN2000L_HW1", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.wifiap_item_tv_ssid)).getText().toString());
        // Row 3 asks for a password, and even a well-formed one is refused with the Wi-Fi password
        // error.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Dialog password = ShadowDialog.getLatestDialog();
        ((TextView) password.findViewById(R.id.txt_msg)).setText("pw123456");
        password.findViewById(R.id.btn_pos).performClick();
        assertEquals(gate.getString(R.string.wifi_psw_error), ShadowToast.getTextOfLatestToast());

        // Row 1 opens the device tab directly, without a password dialog.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(GateActivity.INDEX_INVERS, ((ViewPager) gate.findViewById(R.id.viewpage)).getCurrentItem());
    }
}

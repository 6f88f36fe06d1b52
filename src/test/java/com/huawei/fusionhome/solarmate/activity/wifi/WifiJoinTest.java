/*
 * Tests joining the inverter's access point from GateActivity's Wi-Fi tab through Robolectric's
 * WifiManager. phone sets the connected network and the scan results, launch opens the screen, and
 * joined reports the phone connecting. saved finds the configuration the app added, and page reads
 * the pager position. The pager moves to the inverter tab only once the inverter's network is
 * joined. The cases covered are a password from the scan list, a join that times out, a QR code
 * handed back by the scanner activity, and turning Wi-Fi on from the empty state.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import static com.huawei.fusionhome.solarmate.testutil.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Joining the inverter's Wi-Fi from the Wi-Fi tab. */
@RunWith(RobolectricTestRunner.class)
public class WifiJoinTest {
    /**
     * Capabilities of a WPA2 personal network, so each scanned network asks for a password.
     */
    private static final String WPA = "[WPA2-PSK-CCMP][ESS]";

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static WifiConfiguration saved(String ssid) {
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
            // Configured networks keep the SSID in double quotes, so the plain name is wrapped
            // before comparing.
            if (("\"" + ssid + "\"").equals(c.SSID)) {
                return c;
            }
        }
        return null;
    }

    private static int page(GateActivity gate) {
        return ((ViewPager) gate.findViewById(R.id.viewpage)).getCurrentItem();
    }

    @Test
    public void scanListPutsTheInverterFirstAndAPasswordJoinsIt() throws Exception {
        // HomeNet comes first in the scan; the checks below show that the app moves the inverter's
        // SSID to the top.
        phone(null, network("HomeNet", "02:00:00:00:00:02", WPA), network(SSID, "02:00:00:00:00:01", WPA));
        GateActivity gate = launch();
        ListView list = gate.findViewById(R.id.wifiap_lv_wifi);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(SSID, ((TextView) row.findViewById(R.id.wifiap_item_tv_ssid)).getText().toString());

        list.performItemClick(row, 0, 0);
        Dialog password = ShadowDialog.getLatestDialog();
        ((TextView) password.findViewById(R.id.txt_msg)).setText("short");
        password.findViewById(R.id.btn_pos).performClick();
        // A five-character password is refused with the length tip, and no network is configured.
        assertEquals(gate.getString(R.string.tip_psw_length3), ShadowToast.getTextOfLatestToast());
        assertNull(saved(SSID));
        ((TextView) password.findViewById(R.id.txt_msg)).setText("pw123456");
        password.findViewById(R.id.btn_pos).performClick();
        // Eight characters are accepted and stored in quotes. The pager stays on the first page
        // until the join completes.
        assertEquals("\"pw123456\"", saved(SSID).preSharedKey);
        assertEquals(0, page(gate));

        // The pager switches to the inverter tab only after the phone reports the inverter's
        // network as connected.
        joined(SSID);
        assertEquals(GateActivity.INDEX_INVERS, page(gate));
    }

    @Test
    public void aFailedJoinOpensNoInverterScreenWhenThePhoneRejoinsAnotherNetwork() throws Exception {
        phone(null, network("HomeNet", "02:00:00:00:00:02", WPA), network(SSID, "02:00:00:00:00:01", WPA));
        GateActivity gate = launch();
        ListView list = gate.findViewById(R.id.wifiap_lv_wifi);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog password = ShadowDialog.getLatestDialog();
        ((TextView) password.findViewById(R.id.txt_msg)).setText("wrong123");
        password.findViewById(R.id.btn_pos).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the join times out

        // The phone lands on HomeNet instead, and the screen must not treat that as joining the
        // inverter.
        joined("HomeNet");
        assertEquals(0, page(gate));
    }

    /** Opens the scanner from the QR tile and hands back what it read. */
    private static void scan(GateActivity gate, String contents) {
        gate.findViewById(R.id.saoma_container).performClick();
        // The QR tile starts ZxingActivity for a result, and the result is fed back by hand as the
        // scanner's SCAN_RESULT extra.
        Intent scan = shadowOf(gate).getNextStartedActivityForResult().intent;
        assertEquals(ZxingActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(gate).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        idle();
    }

    @Test
    public void qrCodeJoinsItsNetworkAndBadCodesAreRefused() throws Exception {
        phone(null, network(SSID, "02:00:00:00:00:01", WPA));
        GateActivity gate = launch();
        // The scanner is built on its own with the scan action only to check its hint text.
        ZxingActivity scanner = Robolectric.buildActivity(ZxingActivity.class,
                new Intent("com.google.zxing.client.android.SCAN")).setup().get();
        assertEquals(scanner.getString(R.string.qr_code_positon_tip),
                ((DecoratedBarcodeView) scanner.findViewById(R.id.dbv_custom)).getStatusView().getText().toString());
        // An empty read is dropped without any toast.
        scan(gate, "");
        assertNull(ShadowToast.getTextOfLatestToast());
        // This read is refused with the format error, and no network is configured.
        scan(gate, "S:sun2000 P:a:b");
        assertEquals(gate.getString(R.string.scan_format_error), ShadowToast.getTextOfLatestToast());
        assertNull(saved(SSID));

        // The SSID in lower case still matches the scanned inverter network, and the configuration
        // is saved under the scanned SSID.
        scan(gate, "S:" + SSID.toLowerCase() + " P:pw123456");
        // The configuration is saved only after a short delay, so the clock is moved on 600 ms
        // first.
        step(Duration.ofMillis(600));
        assertEquals("\"pw123456\"", saved(SSID).preSharedKey);
        joined(SSID);
        assertEquals(GateActivity.INDEX_INVERS, page(gate));
    }

    @Test
    public void openWifiButtonTurnsWifiOnAndShowsTheList() throws Exception {
        phone(null, network(SSID, "02:00:00:00:00:01", WPA));
        // Wi-Fi is off before launch, so the screen opens on the no-Wi-Fi view.
        wifi().setWifiEnabled(false);
        GateActivity gate = launch();
        assertEquals(View.VISIBLE, gate.findViewById(R.id.no_wifi_container).getVisibility());
        gate.findViewById(R.id.open_wifi).performClick();
        assertTrue(wifi().isWifiEnabled());
        // The state-change broadcast is sent here so that the screen reloads the list.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertEquals(View.VISIBLE, gate.findViewById(R.id.wifilist_container).getVisibility());
        assertEquals(1, ((ListView) gate.findViewById(R.id.wifiap_lv_wifi)).getAdapter().getCount());
    }
}

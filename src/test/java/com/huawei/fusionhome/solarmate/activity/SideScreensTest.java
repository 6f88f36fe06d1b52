/*
 * Builds screens directly with Robolectric and checks each in isolation. The quick guide list
 * opens a detail page that loads a bundled HTML file. The contact screen shows an address from the
 * configuration applied at launch and copies it to the clipboard. The update screen queries a
 * local HttpStandIn at the saved address. When the phone is on the inverter's Wi-Fi, the update
 * screen skips the request and shows a toast instead.
 */
package com.huawei.fusionhome.solarmate.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;

import standin.http.HttpStandIn;

/** Screens nothing in the app starts: the quick guide, the contact list, the update check. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    @Test
    public void quickGuideRowOpensItsBundledPage() throws Exception {
        QuickGuideActivity guide = Robolectric.buildActivity(QuickGuideActivity.class).setup().get();
        ListView list = guide.findViewById(R.id.lv_quick_guide);
        assertEquals(4, list.getAdapter().getCount());
        // Position 3 is the fourth and last row; its detail page is the export-log guide checked
        // below.
        list.performItemClick(null, 3, 0);
        Intent open = shadowOf(guide).getNextStartedActivity();
        // The guide only records the start, so the detail activity is built from that intent to
        // run it.
        GuideDetialActivity detail = Robolectric.buildActivity(GuideDetialActivity.class, open).setup().get();
        assertEquals(guide.getString(R.string.guide_export_log), ((TextView) detail.findViewById(R.id.tv_head_mid_item)).getText().toString());
        WebView web = detail.findViewById(R.id.webview);
        assertEquals("file:///android_asset/html/04.htm", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = detail.getAssets().open("html/04.htm")) {
            // A leading '<' shows the asset exists and begins as markup.
            assertEquals('<', page.read());
        }
    }

    @Test
    public void contactListShowsAndCopiesTheConfiguredAddresses() {
        AppDriver.launch(); // applies assets Configuration.json
        ConnectListActivity contacts = Robolectric.buildActivity(ConnectListActivity.class).setup().get();
        TextView three = contacts.findViewById(R.id.addressthree);
        assertEquals("support-my@example.com", three.getText().toString());
        three.performClick();
        // Tapping the address opens a dialog whose copy button puts the text on the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.copy_address).performClick();
        ClipboardManager clip = (ClipboardManager) contacts.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("support-my@example.com", clip.getText().toString());
    }

    @Test
    public void updateCheckAsksTheSavedServerAddressOnlyOffTheInverterWifi() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort; the empty temp
        // directory means the server has no file to serve.
        HttpStandIn server = new HttpStandIn(Files.createTempDirectory("http").toFile(), "127.0.0.1", 0);
        server.start();
        try {
            // Storage is reported mounted before the update screen is built.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            String url = "http://127.0.0.1:" + server.getPort() + "/na/appversion";
            AppDriver.saveUpdateServer(url);
            CheckUpdateActivity check = Robolectric.buildActivity(CheckUpdateActivity.class).setup().get();
            assertEquals("Current version: 3.1.00.005", ((TextView) check.findViewById(R.id.tv_app_cur_version)).getText().toString());
            AppDriver.waitFor("the stand-in's answer", () -> ShadowToast.getTextOfLatestToast() != null);
            // The toast carries the exception text, so a missing file on the server shows as
            // FileNotFoundException followed by the requested URL.
            assertEquals("java.io.FileNotFoundException: " + url, ShadowToast.getTextOfLatestToast()); // it holds no version file

            // On the inverter's SSID, a new update screen skips the request and shows the toast
            // checked below.
            AppDriver.phone(AppDriver.SSID);
            Robolectric.buildActivity(CheckUpdateActivity.class).setup();
            assertEquals("请切换外网访问", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}

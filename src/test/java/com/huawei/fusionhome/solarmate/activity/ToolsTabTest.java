/*
 * Opens the Tools tab of GateActivity and taps its grid entries by position through tapTool, which
 * returns the intent each tap started. Entry 0 leads to LogManageActivity tagged with
 * ToolsFragment.TAG. Entry 1 leads to AboutActivity, which is checked both as opened from the tab
 * and when built without that intent. Further tests open the privacy statement from the login
 * dialog and revoke it, which clears the stored agreement and the log folder and finishes both
 * screens. The last test checks the URL the open-source page loads.
 */
package com.huawei.fusionhome.solarmate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.log.LogManageActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The Tools tab of the main screen and the screens its entries and links open. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTabTest {
    private static Intent tapTool(GateActivity gate, int position) {
        TabLayout tabs = gate.findViewById(R.id.gate_tablayout);
        // The tab is selected and the looper idled so the tools fragment is attached before its
        // grid is looked up.
        tabs.getTabAt(GateActivity.INDEX_TOOLS).select();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = gate.findViewById(R.id.tools_grid);
        // getView builds the row the grid would show, and clicking it runs that row's own
        // listener.
        grid.getAdapter().getView(position, null, grid).performClick();
        return shadowOf(gate).getNextStartedActivity();
    }

    @Test
    public void toolsEntriesOpenLogsAndAboutWithTheAppVersion() {
        GateActivity gate = AppDriver.launch();
        Intent logs = tapTool(gate, 0);
        assertEquals(LogManageActivity.class.getName(), logs.getComponent().getClassName());
        assertEquals(ToolsFragment.TAG, logs.getStringExtra("type"));

        // 300 is the model code the login test reads from the device, set here without logging in.
        DeviceConfig.setModelCode(300);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, tapTool(gate, 1)).setup().get();
        assertEquals("Current version: 3.1.00.005", ((TextView) about.findViewById(R.id.current_version)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.tv_model_name).getVisibility()); // not logged in

        // Built without the tab's intent, this instance shows the model name the tab-opened one
        // hid.
        AboutActivity afterLogin = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("SUN2000L-5KTL", ((TextView) afterLogin.findViewById(R.id.tv_model_name)).getText().toString());
        afterLogin.findViewById(R.id.tv_head_left_item).performClick();
        assertTrue(afterLogin.isFinishing());
    }

    @Test
    public void privacyStatementFromTheLoginDialogShowsTextAndRevokingClearsAgreementAndLogsAndExits() throws Exception {
        AppDriver.standIn();
        AppDriver.phone(AppDriver.SSID);
        GateActivity gate = AppDriver.launch();
        AppDriver.discover(gate); // the login dialog links to the statement
        AppDriver.awaitLoginDialog().findViewById(R.id.tv_privacy).performClick();
        // A file is placed in the log folder so the revocation below can be seen deleting it;
        // mkdirs creates the folders on fresh storage.
        File log = new File(Environment.getExternalStorageDirectory(), "FusionHome/InverterLog/inverter.zip");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), new byte[] {1});
        // Built from the intent that the login dialog's privacy link started.
        PrivacyStatementActivity privacy = Robolectric.buildActivity(PrivacyStatementActivity.class,
                shadowOf(gate).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) privacy.findViewById(R.id.tv_content)).getText().toString().startsWith("Privacy Statement"));

        // The header's right item starts the revocation, confirmed by the dialog's positive
        // button.
        privacy.findViewById(R.id.tv_head_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertEquals("", PreferencesUtils.getInstance().getString("privacy_version"));
        assertFalse(log.getParentFile().exists());
        assertTrue(privacy.isFinishing());
        // Revoking also finishes the main screen, so the app leaves altogether.
        assertTrue(gate.isFinishing());
    }

    @Test
    public void openSourcePageLoadsTheConfiguredAddressOnThisMachine() {
        AppDriver.launch(); // applies assets Configuration.json
        OpenSourceActivity page = Robolectric.buildActivity(OpenSourceActivity.class).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8080/open-source.html", shadowOf(web).getLastLoadedUrl());
    }
}

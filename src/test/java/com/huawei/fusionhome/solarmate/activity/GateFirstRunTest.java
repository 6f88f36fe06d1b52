/*
 * Checks the first run of GateActivity. With no stored privacy version, the privacy dialog appears
 * and ignores its continue button until the tick box is set. On accept, it stores the statement's
 * version. After that, the upgrade checker, set to ping, fills its catalogue from the bundled file
 * because no network answers. A second launch with the stored version shows no dialog, and
 * refusing the statement finishes the activity without storing anything.
 */
package com.huawei.fusionhome.solarmate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.VersionUpgradeChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** First start of the main screen: the privacy dialog, then the upgrade catalogue check. */
@RunWith(RobolectricTestRunner.class)
public class GateFirstRunTest {
    /** Opens the main screen with the given privacy agreement stored, and lets the Wi-Fi tab's location step finish (3 s). */
    private static GateActivity openGate(String privacyVersion) {
        GateActivity gate = AppDriver.launch();
        // Stored right after launch and before the looper runs, so whatever the screen checks
        // during the idle below already sees it.
        PreferencesUtils.getInstance().putString2("privacy_version", privacyVersion);
        // Four seconds cover the three-second location step with one to spare.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        return gate;
    }

    private static Dialog privacyDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a showing dialog that holds the privacy tick box counts, so other dialogs the
        // screen opens are not mistaken for it.
        return latest != null && latest.isShowing() && latest.findViewById(R.id.tv_privacy_isChoose) != null ? latest : null;
    }

    @Test
    public void privacyDialogIsShownOnceThenTheLocalCatalogueIsRead() throws Exception {
        // The ping flag is set and the static list cleared, so this test sees the catalogue being
        // filled rather than one left by earlier code in the process.
        VersionUpgradeChecker.setIfExecutePing(true);
        VersionUpgradeChecker.getUpgradeList().clear();
        openGate("");
        Dialog dialog = privacyDialog();
        assertNotNull(dialog);
        assertTrue(((TextView) dialog.findViewById(R.id.tv_contents)).getText().toString().startsWith("Privacy Statement"));
        dialog.findViewById(R.id.btn_con).performClick(); // not ticked yet: nothing happens
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_privacy_isChoose).performClick();
        dialog.findViewById(R.id.btn_con).performClick();
        assertEquals("Privacy_Statement_V001", PreferencesUtils.getInstance().getString("privacy_version"));

        // The ping finds no network here, so the catalogue comes from assets local.xml.
        AppDriver.waitFor("the catalogue", () -> !VersionUpgradeChecker.getUpgradeList().isEmpty());
        assertTrue(VersionUpgradeChecker.getUpgradeList().containsKey("Europe_Invert"));
        assertEquals("http://127.0.0.1:8080/upgrade/USA_Optimizer/",
                VersionUpgradeChecker.getUpgradeList().get("USA_Optimizer").getSupportUrl());

        // Clearing Robolectric's dialog record means a null from privacyDialog shows the second
        // launch opened none.
        ShadowDialog.reset();
        openGate("Privacy_Statement_V001"); // as the dialog stored it
        assertNull(privacyDialog());
    }

    @Test
    public void refusingThePrivacyStatementClosesTheApp() {
        GateActivity gate = openGate("");
        privacyDialog().findViewById(R.id.bt_cancel).performClick();
        assertTrue(gate.isFinishing());
        // Still empty: refusing leaves the value openGate stored.
        assertEquals("", PreferencesUtils.getInstance().getString("privacy_version"));
    }
}

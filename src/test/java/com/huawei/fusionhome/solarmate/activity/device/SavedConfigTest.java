/*
 * Covers saving and reusing one-key start settings. The first test places an ImportConfig in
 * ImportCache and saves it from OneKeyStartOKActivity under a name. It then checks that the import
 * screen picks that file and hands it to ImportCheckSelfActivity, saves a copy from there, and
 * checks that SelfCheckingActivity clears the first power-on register. The second test checks that
 * the end screen finishes only after the save's loading dialog has closed. The helper name fills
 * and confirms the naming dialog, and names lists the saved names from AppDatabaseImpl; both tests
 * delete every saved config at the end.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.reg;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.OneKeyStartOKActivity;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;
import com.huawei.fusionhome.solarmate.utils.ImportCache;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * One-key start: the settings of a run are saved under a name, the saved file is picked again and
 * handed to the import self-check (extra "import_config_data"), and the quick self-check marks the
 * first power-on on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class SavedConfigTest {
    @Test
    public void configIsSavedPickedAndChecked() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // what the router, grid and management steps collected
        ImportConfig run = new ImportConfig();
        run.setGridName("Germany-VDE-AR-N-4105");
        run.setVoltage(230);
        run.setFrequency(50);
        run.setRouterWifiSsl(-1);
        run.setIp("127.0.0.1");
        run.setPort(16100);
        ImportCache.getInstance().setEntity(run);

        Activity end = Robolectric.buildActivity(OneKeyStartOKActivity.class, new Intent()).setup().get();
        end.findViewById(R.id.btn_save_config).performClick();
        name("Home");
        // The save runs in the background, so the database is polled rather than read once.
        waitFor("the saved file", () -> names().contains("Home"));

        Activity start = Robolectric.buildActivity(OneKeyStartNewActivity.class, new Intent()).setup().get();
        Activity check = SettingsScreens.open(start, R.id.ll_import_param_configuration);
        TextView file = check.findViewById(R.id.tv_config_file_name);
        // The import screen must preselect the file just saved.
        waitFor("the saved file picked", () -> "Home".equals(file.getText().toString()));
        check.findViewById(R.id.btn_start_chcekSelf).performClick();
        // peekNextStartedActivity leaves the intent queued instead of removing it, so the next
        // step can still open that screen.
        Intent next = shadowOf(check).peekNextStartedActivity();
        assertEquals(ImportCheckSelfActivity.class.getName(), next.getComponent().getClassName());
        // The name travels inside the serialized ImportConfig, not as a separate extra.
        assertEquals("Home", ((ImportConfig) next.getSerializableExtra("import_config_data")).getName());
        Activity self = AppDriver.opened(check);
        self.findViewById(R.id.save_config).performClick();
        name("Home copy");
        waitFor("the copy saved", () -> names().contains("Home copy"));

        // The first power-on address comes from signal 72's minimum value in RegisterAddress.
        int firstPowerOn = RegisterAddress.getInstance().getSignal(72).getMinValue();
        // A nonzero value, so the later clearing to 0 can be observed.
        writeRegister(firstPowerOn, 7);
        PreferencesUtils.getInstance().putInt2("last_page", 0);
        Robolectric.buildActivity(SelfCheckingActivity.class, new Intent()).setup();
        waitFor("first power-on marked", () -> reg(firstPowerOn) == 0);
        // Removes every saved config, so later tests start with an empty list.
        AppDatabaseImpl.getInstance().deleteAllImportInfo();
    }

    @Test
    public void theEndScreenStaysUntilTheSaveClosesItsLoadingDialog() throws Exception {
        ImportConfig run = new ImportConfig();
        run.setGridName("Germany-VDE-AR-N-4105");
        ImportCache.getInstance().setEntity(run);
        Activity end = Robolectric.buildActivity(OneKeyStartOKActivity.class, new Intent()).setup().get();
        end.findViewById(R.id.btn_save_config).performClick();
        // The naming dialog is found through its text field txt_msg.
        Dialog named = SettingsScreens.dialogWith(R.id.txt_msg);
        ((TextView) named.findViewById(R.id.txt_msg)).setText("Evening");
        named.findViewById(R.id.btn_pos).performClick();
        // Taken right after confirming, so the latest dialog is the save's loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The screen must still be open while the loading dialog shows.
        assertFalse("the screen left under its loading dialog", end.isFinishing());
        // Polling on isFinishing waits for the save to finish and the screen to leave.
        AppDriver.waitFor("the save and the way back", end::isFinishing);
        assertFalse(loading.isShowing());
        assertTrue(names().contains("Evening"));
        // Same cleanup as the first test, so neither test depends on the other's saved files.
        AppDatabaseImpl.getInstance().deleteAllImportInfo();
    }

    /**
     * Types the name into the open naming dialog and confirms it; the caller must have opened the
     * dialog first.
     */
    private static void name(String name) {
        Dialog dialog = SettingsScreens.dialogWith(R.id.txt_msg);
        ((TextView) dialog.findViewById(R.id.txt_msg)).setText(name);
        dialog.findViewById(R.id.btn_pos).performClick();
        AppDriver.step(java.time.Duration.ofSeconds(2));   // the save runs in the background; the database is not shared meanwhile
    }

    /**
     * Names of all saved configs in query order, or an empty list when the query returns null.
     */
    private static java.util.List<String> names() {
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.List<ImportConfig> saved = AppDatabaseImpl.getInstance().queryAllImportInfo();
        for (int i = 0; saved != null && i < saved.size(); i++) {
            out.add(saved.get(i).getName());
        }
        return out;
    }
}

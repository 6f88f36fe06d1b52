package com.huawei.fusionhome.solarmate.activity.onekeystart;

import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.open;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.register;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.OneKeyStartSettingActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ConfigCompleteFragment;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.DeviceListFragment;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ManagementConfigFragment;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The quick-setting wizard (job 6), from the dashboard's tile. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingWizardTest {
    @After
    public void restore() throws Exception {
        for (int[] r : new int[][] {{30208, 0}, {42000, 1}, {47002, 0}, {47003, 0}}) {
            AppDriver.writeRegister(r[0], r[1]);
        }
    }

    @Test
    public void wizardWalksItsPages() throws Exception {
        AppDriver.standIn();
        AppDriver.writeRegister(30208, 0x0100); // the inverter supports a meter
        Activity wizard = open(AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW), R.id.ll_glxtpz);
        assertTrue(wizard instanceof OneKeyStartSettingActivity);
        AppDriver.waitFor("the grid code", () -> ((TextView) wizard.findViewById(R.id.tv_grid_code)).getText().length() > 0);
        wizard.findViewById(R.id.tv_bottom_right).performClick();
        AppDriver.waitFor("the device page", () -> page(wizard) instanceof DeviceListFragment);
        // Devices: the supported meter is added with its model and address.
        android.widget.GridView devices = wizard.findViewById(R.id.grid_view);
        AppDriver.waitFor("the meter row", () -> devices.getAdapter() != null && devices.getAdapter().getCount() == 1);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        android.app.Dialog meter = SettingsScreens.dialogWith(R.id.tv_model);
        meter.findViewById(R.id.ll_type).performClick();
        ListView models = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.expert_list);
        models.performItemClick(null, 1, 1);
        assertEquals("11", ((TextView) meter.findViewById(R.id.et_commit_value)).getText().toString());
        meter.findViewById(R.id.btn_yes).performClick();
        AppDriver.waitFor("the meter written", () -> register(47002, 1) == 1 && register(47003, 1) == 11);
        wizard.findViewById(R.id.tv_bottom_right).performClick();
        AppDriver.waitFor("the management page", () -> page(wizard) instanceof ManagementConfigFragment);
        AppDriver.step(java.time.Duration.ofSeconds(3));
        dump(page(wizard).getView(), "");
    }

    static void dump(android.view.View v, String indent) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println("V " + indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + t + " vis=" + v.getVisibility());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + " ");
        }
    }

    private static Fragment page(Activity wizard) {
        return ((OneKeyStartSettingActivity) wizard).getSupportFragmentManager().findFragmentById(R.id.container);
    }
}

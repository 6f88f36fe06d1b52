/*
 * Covers the grid parameter page opened from the dashboard's grid tile. It reads the grid code,
 * voltage, frequency and the phone's location, then the inverter's time zone and coordinates. It
 * refuses an out-of-range longitude, picks a grid code in ChooseRuleActivity and writes the
 * parameters. A second test withdraws location permission, lets the page ask for it, grants it and
 * feeds a fix. The static requested array carries the package's permission list between calls of
 * location, and @After restores the registers the write changes.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.press;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.register;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.started;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.config.ChooseRuleActivity;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Grid parameters with the grid-code chooser, from the dashboard's grid tile. */
@RunWith(RobolectricTestRunner.class)
public class GridParamSettingTest {
    /**
     * Holds the manifest's requested permissions, saved when location is withdrawn and put back
     * when it is granted. It stays null until the first withdrawal, so granting before then leaves
     * the list unchanged.
     */
    private static String[] requested;

    @After
    public void restore() throws Exception {
        for (int[] r : new int[][] {{42000, 1}, {42001, 0}, {43006, 120}, {43014, 0x07FD}, {43015, 0x6B68},
                {43016, 0x1F4E}, {43017, 0x0C80}}) {
            AppDriver.writeRegister(r[0], r[1]);
        }
    }

    @Test
    public void readsChoosesAndWritesGridParameters() throws Exception {
        Activity table = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // The phone's last known GPS fix is set before the page opens. The longitude shown, 11.58
        // with seven decimals, comes from it.
        Location munich = new Location(LocationManager.GPS_PROVIDER);
        munich.setLatitude(48.14);
        munich.setLongitude(11.58);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, munich);
        Activity grid = SettingsScreens.open(table, R.id.ll_bwcs);
        assertTrue(grid instanceof GridParamSettingActivity);
        TextView code = grid.findViewById(R.id.tv_grid_code);
        TextView lon = grid.findViewById(R.id.tv_longitude);
        AppDriver.waitFor("the grid code", () -> code.getText().length() > 0);
        assertEquals("Germany-VDE-AR-N-4105", code.getText().toString());
        assertEquals("230", text(grid, R.id.tv_voltage_level));
        assertEquals("50", text(grid, R.id.tv_frequency_level));
        assertEquals("11.5800000", lon.getText().toString());

        // Inverter time and location: its zone and coordinates are read; a longitude out of
        // [-180, 180] is refused.
        grid.findViewById(R.id.iv_timeswitch).performClick();
        // The time switch reads the inverter's zone, and the location switch its coordinates,
        // which replace the phone's 11.58 with 13.4049.
        AppDriver.waitFor("the inverter's zone", () -> "UTC+02:00".equals(text(grid, R.id.tv_time_zone_text)));
        grid.findViewById(R.id.iv_gpsswitch).performClick();
        AppDriver.waitFor("the inverter's location", () -> "13.4049000".equals(lon.getText().toString()));
        lon.performClick();
        // 200 is past 180, so it is refused. 12.5 is accepted and shown with seven decimals as
        // 12.5000000.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.edit_value)).setText("200");
        edit.findViewById(R.id.sure).performClick();
        assertEquals(grid.getString(R.string.tip_input_valid_value), ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.edit_value)).setText("12.5");
        edit.findViewById(R.id.sure).performClick();
        assertEquals("12.5000000", lon.getText().toString());

        // The chooser lists the codes the inverter allows, locates the phone, filters, and returns the pick.
        grid.findViewById(R.id.ll_grid_code).performClick();
        // The click only records an intent for a result. The chooser is built from it, and its
        // result is fed back by hand through receiveResult.
        ShadowActivity.IntentForResult request = started(grid, ChooseRuleActivity.class);
        ChooseRuleActivity choose = Robolectric.buildActivity(ChooseRuleActivity.class, request.intent).setup().get();
        ListView list = choose.findViewById(R.id.lv_grid_code);
        AppDriver.waitFor("the grid codes", () -> list.getAdapter() != null);
        // 19 codes are listed. The nearest city to 48.14/11.58 gives the German code.
        assertEquals(19, list.getAdapter().getCount());
        AppDriver.waitFor("the nearest city's code", () -> "Germany-VDE-AR-N-4105".equals(text(choose, R.id.tv_location_code)));
        ((SearchView) choose.findViewById(R.id.sv_grid_code_search)).setQuery("as4777", false);
        // The lowercase query as4777 leaves one entry, Australia-AS4777, which is picked and
        // returned.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(grid).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        assertEquals("Australia-AS4777", code.getText().toString());

        // Starting the configuration asks for confirmation, which is answered with btn_pos.
        grid.findViewById(R.id.btn_start_config).performClick();
        press(R.id.btn_pos);
        // The write's result is awaited, so none of it reaches a later test.
        AppDriver.waitFor("the write reported", () -> grid.getString(R.string.new_gridparamsetting_param_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        // 42000 takes 5 for the new code. The two-register value at 43014 is checked as one
        // number.
        assertEquals(5, register(42000, 1));
        assertEquals(120, register(43006, 1));
        assertEquals(125000000, register(43014, 2));
    }

    @Test
    public void thePhonesLocationIsTakenOnceTheUserGrantsIt() throws Exception {
        Activity table = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // Location is withdrawn before the page opens, so the page has to ask. The finally block
        // grants it again whatever the outcome.
        location(false);
        try {
            Activity grid = SettingsScreens.open(table, R.id.ll_bwcs);
            TextView lon = grid.findViewById(R.id.tv_longitude);
            // The request is kept so its code and permissions can be passed back to
            // onRequestPermissionsResult with both granted.
            AppDriver.waitFor("the location asked for", () -> shadowOf(grid).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest asked = shadowOf(grid).getLastRequestedPermission();
            // The grant is made in the app before the result arrives, so a permission check after
            // the callback finds it granted.
            location(true);
            grid.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            // Idling lets the page start listening. The simulated fix then reaches it and sets the
            // longitude.
            AppDriver.idle();
            Location munich = new Location(LocationManager.GPS_PROVIDER);
            munich.setLatitude(48.14);
            munich.setLongitude(11.58);
            shadowOf((LocationManager) grid.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(munich);
            AppDriver.idle();
            assertEquals("11.5800000", lon.getText().toString());
        } finally {
            location(true);
        }
    }

    /**
     * Grants or withdraws location for the app. The package manager here counts every permission the
     * manifest names as granted, so withdrawing also takes location out of the package's record.
     */
    private static void location(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The package record is changed in place. Its requestedPermissions list is what the
        // package manager counts as granted.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (granted) {
            shadowOf(app).grantPermissions(both);
            // Restores the saved list; with none saved, keeps the current one.
            info.requestedPermissions = requested == null ? info.requestedPermissions : requested;
        } else {
            shadowOf(app).denyPermissions(both);
            // Saves the full list before the two location permissions are filtered out of it.
            requested = info.requestedPermissions;
            info.requestedPermissions = Arrays.stream(requested).filter(p -> !Arrays.asList(both).contains(p)).toArray(String[]::new);
        }
    }
}

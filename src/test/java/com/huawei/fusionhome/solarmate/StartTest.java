/*
 * Starts the app as a launcher would, with storage granted and ConnectService's binder wired in.
 * It first checks that the running Application is SolarApplication and that the package has
 * exactly one launcher activity. Once that launcher activity finishes after its update check, the
 * intent it started must name GateActivity. That screen's tab bar must hold LENGTH_FRAGMENT tabs,
 * with the Wi-Fi label first. The test ends by reloading RegisterAddress and checking that a
 * signal read during start keeps its minimum value.
 */
package com.huawei.fusionhome.solarmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.design.widget.TabLayout;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app starts from its launcher under its Application and opens the main screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Both storage permissions are granted on the shadow application and reported again in the
     * permission result below, so the two agree.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void launcherOpensGateWithItsTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(SolarApplication.class, app.getClass());
        assertFalse(SolarApplication.isAarVersion);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        // The class is loaded from the package manager's answer, so the test follows the manifest
        // rather than naming a screen.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric hands a bound ServiceConnection only the binder registered here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
                Robolectric.buildService(ConnectService.class).create().get().onBind(new Intent()));
        AppDriver.saveUpdateServer("http://127.0.0.1:9/na/appversion"); // this machine, where no app server answers
        // setup() runs create, start and resume, and the launcher intent is passed so the activity
        // sees what a real launch gives it.
        Activity loading = Robolectric.buildActivity(launcher, main).setup().get();
        // Reports both permissions granted under request code 1, the answer a user would give at
        // the prompt.
        loading.onRequestPermissionsResult(1, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppDriver.waitFor("the main screen", loading::isFinishing); // after the update check finds no server

        // Robolectric only records starts, so the popped intent is built into a fresh GateActivity
        // to run it.
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(GateActivity.class.getName(), next.getComponent().getClassName());
        GateActivity gate = Robolectric.buildActivity(GateActivity.class, next).setup().get();
        TabLayout tabs = gate.findViewById(R.id.gate_tablayout);
        assertEquals(GateActivity.LENGTH_FRAGMENT, tabs.getTabCount());
        assertEquals(gate.getString(R.string.wifi_label),
                ((android.widget.TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_text)).getText().toString());

        // The signal points the start loaded are there again at once after a reload.
        RegisterAddress points = RegisterAddress.getInstance();
        // Read before setAllValues, so the comparison shows the reload keeps the value the start
        // produced.
        int firstPowerOn = points.getSignal(RegisterAddress.UP_ELE_FLAG).getMinValue();
        points.setAllValues();
        assertEquals(firstPowerOn, points.getSignal(RegisterAddress.UP_ELE_FLAG).getMinValue());
    }
}

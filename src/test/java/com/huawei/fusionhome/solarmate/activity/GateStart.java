package com.huawei.fusionhome.solarmate.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the main screen as the launcher does, its permissions granted and ConnectService bindable; a non-null privacyVersion is stored first. */
public final class GateStart {
    private GateStart() {
    }

    public static ActivityController<GateActivity> open(String privacyVersion) {
        if (privacyVersion != null) {
            PreferencesUtils.getInstance().putString2("privacy_version", privacyVersion);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
                Robolectric.buildService(ConnectService.class).create().get().onBind(new Intent()));
        return Robolectric.buildActivity(GateActivity.class, new Intent()).setup();
    }
}

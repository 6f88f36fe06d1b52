package com.huawei.fusionhome.solarmate.testutil;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Robolectric terminates the Application as each test ends: what the test left running stops
 * then (AppDriver.finish), not once the next test has begun.
 */
@Implements(Application.class)
public class ShadowAppTerminate extends ShadowApplication {
    @Implementation
    protected void onTerminate() {
        AppDriver.finish();
    }
}

package com.huawei.fusionhome.solarmate.testutil;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The phone's shared storage is mounted and is one folder for the whole run, as on a phone: the
 * app keeps paths under it in static fields, which outlive Robolectric's per-test folders.
 */
@Implements(Environment.class)
public class ShadowPhoneStorage extends ShadowEnvironment {
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"),
            "robolectric-phone-storage-" + ProcessHandle.current().pid());

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }

    @Implementation
    protected static File getExternalStorageDirectory() {
        DIR.mkdirs();
        return DIR;
    }
}

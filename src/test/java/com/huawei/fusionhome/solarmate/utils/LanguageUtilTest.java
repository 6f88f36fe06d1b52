package com.huawei.fusionhome.solarmate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.huawei.fusionhome.solarmate.activity.AboutActivity;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** A language chosen and saved through LanguageUtil is applied by the next screen. */
@RunWith(RobolectricTestRunner.class)
public class LanguageUtilTest {
    @Test
    public void savedLanguageIsAppliedOnTheNextScreen() {
        GateActivity gate = AppDriver.launch();
        assertEquals(LanguageUtil.systemLanguage, LanguageUtil.getSavedLanguage(gate));

        LanguageUtil.setLanguage(gate, "zh");
        assertEquals("zh", LanguageUtil.getSavedLanguage(gate));
        AboutActivity next = Robolectric.buildActivity(AboutActivity.class).create().start().resume().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, next.getBaseContext().getResources().getConfiguration().locale);

        // Back on the main screen, the changed language starts it afresh.
        getInstrumentation().callActivityOnPause(gate);
        getInstrumentation().callActivityOnResume(gate);
        Intent restart = shadowOf(gate).getNextStartedActivity();
        assertEquals(GateActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(gate.isFinishing());

        // A language without its own resources falls back to English but is saved as chosen.
        LanguageUtil.setLanguage(next, "de");
        assertEquals("de", LanguageUtil.getSavedLanguage(next));
        assertEquals(Locale.ENGLISH, next.getBaseContext().getResources().getConfiguration().locale);
    }
}

package com.huawei.fusionhome.solarmate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.huawei.fusionhome.solarmate.activity.AboutActivity;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.GateStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** A language chosen and saved through LanguageUtil is applied by the next screen. */
@RunWith(RobolectricTestRunner.class)
public class LanguageUtilTest {
    @Test
    public void savedLanguageIsAppliedOnTheNextScreen() {
        ActivityController<GateActivity> gateController = GateStart.open("Privacy_Statement_V001");
        GateActivity gate = gateController.get();
        assertEquals(LanguageUtil.systemLanguage, LanguageUtil.getSavedLanguage(gate));

        LanguageUtil.setLanguage(gate, "zh");
        assertEquals("zh", LanguageUtil.getSavedLanguage(gate));
        AboutActivity next = Robolectric.buildActivity(AboutActivity.class).create().start().resume().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, next.getBaseContext().getResources().getConfiguration().locale);

        // Back on the main screen, the changed language starts it afresh.
        gateController.pause().resume();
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

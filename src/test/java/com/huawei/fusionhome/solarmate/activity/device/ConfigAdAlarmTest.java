/*
 * Logs in as installer, presets three registers, then drives the sound-and-light alarm screen
 * through enable, confirm and self-check, each confirmed in a dialog. Enable and confirm are
 * checked by their register becoming 1; the self-check needs a re-login, after which its register,
 * preset to 7, must read 0. The finally block writes 0 to all three registers whatever the
 * outcome.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.reg;
import static com.huawei.fusionhome.solarmate.activity.device.DeviceScreens.tap;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;

import android.app.Activity;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Hub → sound and light alarm: enable, confirm, and the self-test after re-login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class ConfigAdAlarmTest {
    @Test
    public void alarmIsEnabledConfirmedAndTested() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        int[][] preset = {{0xA432, 0}, {0xAFF0, 0}, {45037, 7}};
        for (int[] p : preset) {
            writeRegister(p[0], p[1]);
        }
        try {
            Activity alarm = SettingsScreens.open(DeviceScreens.hub(), R.id.ll_alarm);
            // One simulated second lets pending screen work run before the first tap.
            AppDriver.step(java.time.Duration.ofSeconds(1));
            alarm.findViewById(R.id.iv_ad_alm_enable).performClick();
            tap(R.id.btn_pos);
            waitFor("alarm enabled", () -> reg(0xA432) == 1);
            alarm.findViewById(R.id.iv_ad_alm_confirm).performClick();
            tap(R.id.btn_pos);
            waitFor("alarm confirmed", () -> reg(0xAFF0) == 1);
            alarm.findViewById(R.id.iv_ad_alm_self_check).performClick();
            tap(R.id.btn_pos);
            DeviceScreens.reLogin(AppDriver.INSTALLER_PSW);
            // The preset 7 makes this wait meaningful: reading 0 shows the app wrote the register,
            // not that it was already 0.
            waitFor("self-test started", () -> reg(45037) == 0);
        } finally {
            for (int[] p : preset) {
                writeRegister(p[0], 0);
            }
        }
    }
}

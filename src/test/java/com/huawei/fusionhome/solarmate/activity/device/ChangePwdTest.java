/*
 * Drives the change-password screen reached from the maintenance hub after an installer login,
 * submitting old and new passwords and reading the latest toast each time. The open helper logs in
 * with a given password and taps through dashboard and hub, so the second half only works if the
 * first change took effect. The submit helper fills the three fields, commits, runs pending
 * main-thread work and returns the toast text. The test ends by setting the default password back,
 * so later logins with it still succeed.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Hub → change password: the code's rules refuse weak or equal passwords; a good one is changed on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class ChangePwdTest {
    @Test
    public void passwordIsChangedOnTheStandInAfterTheRules() throws Exception {
        ChangePwdActivity change = open(AppDriver.INSTALLER_PSW);
        assertEquals(change.getString(R.string.same_pws), submit(change, AppDriver.INSTALLER_PSW, AppDriver.INSTALLER_PSW));
        assertEquals(change.getString(R.string.fh_password_contain), submit(change, AppDriver.INSTALLER_PSW, "abcdefgh"));
        assertEquals(change.getString(R.string.two_char_diff), submit(change, AppDriver.INSTALLER_PSW, "installer02"));
        // The extra argument makes the confirmation differ from the new password; with no extra
        // argument, submit copies the new password into the confirmation field.
        assertEquals("The two new passwords do not match.", submit(change, AppDriver.INSTALLER_PSW, "Installer09", "Installer08"));
        // Installer09 passes every rule refused above, so the screen moves on to GateActivity
        // instead of showing a toast.
        submit(change, AppDriver.INSTALLER_PSW, "Installer09");
        assertEquals(GateActivity.class.getName(), AppDriver.opened(change).getClass().getName());

        // the stand-in now takes the new password, and the old one is set back the same way
        ChangePwdActivity again = open("Installer09");
        // The result screen is only waited for here, not checked by type.
        submit(again, "Installer09", AppDriver.INSTALLER_PSW);
        AppDriver.opened(again);
    }

    private static ChangePwdActivity open(String password) throws Exception {
        Activity dashboard = AppDriver.login(AppDriver.INSTALLER, password);
        dashboard.findViewById(R.id.ll_sbwh).performClick();
        Activity hub = AppDriver.opened(dashboard);
        hub.findViewById(R.id.ll_change_pwd).performClick();
        return (ChangePwdActivity) AppDriver.opened(hub);
    }

    private static String submit(Activity change, String oldPwd, String newPwd, String... confirm) {
        ((TextView) change.findViewById(R.id.et_old_pwd)).setText(oldPwd);
        ((TextView) change.findViewById(R.id.et_new_pwd)).setText(newPwd);
        ((TextView) change.findViewById(R.id.et_new_pwd_confirm)).setText(confirm.length > 0 ? confirm[0] : newPwd);
        change.findViewById(R.id.tv_commit).performClick();
        // Idling runs the click's handlers so the toast is posted before it is read; if no new
        // toast appears, the previous one's text is returned.
        AppDriver.idle();
        return ShadowToast.getTextOfLatestToast();
    }
}

package com.huawei.fusionhome.solarmate.activity.device;

import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Steps shared by the device-management tests: the hub, its dialogs and the stand-in's registers. */
public final class DeviceScreens {
    private DeviceScreens() {
    }

    /** Logs in as installer and opens the maintenance hub from the dashboard. */
    public static DevMaintenanceActivity hub() throws Exception {
        Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        dashboard.findViewById(R.id.ll_sbwh).performClick();
        return (DevMaintenanceActivity) AppDriver.opened(dashboard);
    }

    /** Taps a view and starts the screen it opens, keeping its lifecycle in the caller's hands. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        AppDriver.idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<Activity> c = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
        AppDriver.idle();
        return c;
    }

    /** Waits for a dialog holding the button and taps it. */
    public static void tap(int buttonId) {
        waitFor("a dialog button", () -> SettingsScreens.dialogWith(buttonId) != null);
        SettingsScreens.dialogWith(buttonId).findViewById(buttonId).performClick();
        AppDriver.idle();
    }

    /** Enters the password in the re-login dialog and confirms. */
    public static void reLogin(String password) {
        waitFor("the re-login dialog", () -> SettingsScreens.dialogWith(R.id.et_relogin_pwd) != null);
        Dialog dialog = SettingsScreens.dialogWith(R.id.et_relogin_pwd);
        ((TextView) dialog.findViewById(R.id.et_relogin_pwd)).setText(password);
        dialog.findViewById(R.id.btn_conf).performClick();
        AppDriver.idle();
    }

    public static int reg(int address) {
        return SettingsScreens.register(address, 1);
    }

    /** Whether some text view under root shows the text. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView) {
            return ((TextView) root).getText().toString().contains(text);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.huawei.fusionhome.solarmate.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Small steps the settings-screen tests share, on top of AppDriver. */
public final class SettingsScreens {
    private SettingsScreens() {
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view, then builds the screen that it opens. */
    public static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        AppDriver.idle();
        return AppDriver.opened(from);
    }

    /** Waits until a screen of the given class is started (for a result) and returns that request. */
    public static ShadowActivity.IntentForResult started(Activity from, Class<?> screen) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        AppDriver.waitFor(screen.getSimpleName(), () -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A stand-in register; count 2 gives the 32-bit value of a register pair. */
    public static int register(int address, int count) {
        try {
            int v = AppDriver.readRegister(address);
            return count == 2 ? v << 16 | AppDriver.readRegister(address + 1) : v;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A stand-in text held in count registers, NUL padding dropped. */
    public static String string(int address, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int v = register(address + i, 1);
            for (int c : new int[] {v >> 8, v & 0xFF}) {
                if (c != 0) {
                    text.append((char) c);
                }
            }
        }
        return text.toString();
    }

    /** Types into the edit field of the latest dialog that has one and presses its confirm view. */
    public static void enter(int field, int confirm, String value) {
        Dialog d = dialogWith(field);
        ((TextView) d.findViewById(field)).setText(value);
        d.findViewById(confirm).performClick();
        AppDriver.idle();
    }

    /** Clicks a view of the latest showing dialog that holds it. */
    public static void press(int id) {
        Dialog d = dialogWith(id);
        if (d == null) {
            throw new AssertionError("no dialog holds the view");
        }
        d.findViewById(id).performClick();
        AppDriver.idle();
    }

    /** The latest showing dialog that holds the view, or null. */
    public static Dialog dialogWith(int id) {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }
}

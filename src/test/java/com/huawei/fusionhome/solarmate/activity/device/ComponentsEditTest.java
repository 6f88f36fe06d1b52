/*
 * Exercises the PV layout editor opened from the maintenance hub: it waits for the layout's two
 * modules, picks a module with no optimizer serial, binds it through the bind-optimizer screen and
 * saves. The bind screen is built by hand from the intent the editor started, and its result is
 * handed back with receiveResult, since Robolectric does not pass results between activities by
 * itself. After saving, the editor is opened again from the hub to show the binding is read back.
 * The helpers walk the view tree for module views and read serials from the editor's fragment.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.BindOptimizerActivity;
import com.huawei.fusionhome.solarmate.activity.view.ComponentsViewGroup;
import com.huawei.fusionhome.solarmate.activity.view.SolarImageView;
import com.huawei.fusionhome.solarmate.entity.PvModuleInfo;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Hub → PV layout: the layout file is read, a module is bound to an optimizer of file 69 and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class ComponentsEditTest {
    @Test
    public void moduleIsBoundAndTheLayoutSaved() throws Exception {
        DevMaintenanceActivity hub = DeviceScreens.hub();
        ComponentsEditActivity edit = (ComponentsEditActivity) SettingsScreens.open(hub, R.id.ll_location);
        waitFor("the two modules of the layout file", () -> sns(edit).size() == 2);
        assertEquals("OPTSN0000000001", sns(edit).get(0));

        // The loop keeps the last module with a null or empty serial, not the first.
        SolarImageView free = null;
        for (SolarImageView v : modules(edit)) {
            if (v.getMsn() == null || v.getMsn().isEmpty()) {
                free = v;
            }
        }
        free.performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_bind).getVisibility());
        edit.findViewById(R.id.tv_bind).performClick();
        Intent bindIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        BindOptimizerActivity bind = Robolectric.buildActivity(BindOptimizerActivity.class, bindIntent).setup().get();
        View list = bind.findViewById(R.id.ll_optimizer);
        waitFor("the free optimizer of file 69", () -> DeviceScreens.shows(list, "OPTSN0000000002"));
        // findViewById returns the first matching row, so the optimizer shown first in the list is
        // the one chosen.
        list.findViewById(R.id.ll_item_plc).performClick();
        ShadowActivity result = shadowOf(bind);
        shadowOf(edit).receiveResult(bindIntent, result.getResultCode(), result.getResultIntent());
        assertEquals("OPTSN0000000002", free.getMsn());

        // back with the binding unsaved asks to save and keeps the screen open
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(edit.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(DeviceScreens.shows(ask.getWindow().getDecorView(), edit.getString(R.string.is_save_change)));
        ask.dismiss();

        edit.findViewById(R.id.submit).performClick();
        // Only the success toast checks the save here; the read-back at the end checks the stored
        // content.
        waitFor("the layout taken (37209 at 100)", () -> edit.getString(R.string.setting_success).equals(ShadowToast.getTextOfLatestToast()));
        // Drains activities the hub started meanwhile, so the next start taken from the hub is the
        // editor opened below.
        while (shadowOf(hub).getNextStartedActivity() != null) {
            AppDriver.idle();   // screens started meanwhile are not under test
        }
        ComponentsEditActivity again = (ComponentsEditActivity) SettingsScreens.open(hub, R.id.ll_location);
        waitFor("the saved binding read back", () -> sns(again).contains("OPTSN0000000002"));
    }

    /**
     * Gathers module views from the whole window by a depth-first walk of the decor view.
     */
    private static List<SolarImageView> modules(ComponentsEditActivity edit) {
        List<SolarImageView> out = new ArrayList<>();
        collect(edit.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<SolarImageView> out) {
        // Only SolarImageViews nested somewhere under a ComponentsViewGroup count; a matched
        // view's own children are not searched, and other image views in the window are skipped.
        if (v instanceof SolarImageView && v.getParent() instanceof ViewGroup && isInGroup(v)) {
            out.add((SolarImageView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static boolean isInGroup(View v) {
        // Climbs parents until the chain reaches something that is not a View, such as the view
        // root.
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof ComponentsViewGroup) {
                return true;
            }
        }
        return false;
    }

    private static List<String> sns(ComponentsEditActivity edit) {
        List<String> out = new ArrayList<>();
        // Serials come from the fragment's module list rather than the views, so they reflect the
        // data loaded or saved.
        ComponentsEditFragment f = (ComponentsEditFragment) edit.getSupportFragmentManager().findFragmentById(R.id.components_fragment);
        for (PvModuleInfo m : f.getPVModules()) {
            out.add(m.getPlcSn());
        }
        return out;
    }
}

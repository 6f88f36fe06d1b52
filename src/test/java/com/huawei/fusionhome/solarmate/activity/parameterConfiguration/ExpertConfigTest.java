/*
 * Opens expert settings from the grid page's header and edits a row of each kind. It covers a
 * numeric range, a list blocked while optimizers are searched, a switch, the clock and the
 * summer-time begin. The activity is built from the intent the grid page started, and rows holds
 * its child_grid so row and label can find ExpertConfigItem views by signal id. Each edit is
 * confirmed by waiting for the register value, and @After writes the changed registers and the
 * present clock back.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.press;
import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.register;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Expert settings, from the grid page's header: menu and rows from the signal database. */
@RunWith(RobolectricTestRunner.class)
public class ExpertConfigTest {
    /**
     * Set in the test once the activity exists. row and label search it, so it must be set before
     * either is called.
     */
    private LinearLayout rows;

    @After
    public void restore() throws Exception {
        for (int[] r : new int[][] {{42001, 0}, {42010, 0}, {42011, 0}, {37203, 0}, {42900, 0}, {42902, 3}, {42903, 29}}) {
            AppDriver.writeRegister(r[0], r[1]);
        }
        // Splits the seconds into the high 16 bits for 40000 and the low 16 for 40001, undoing the
        // clock that the time group set.
        long now = System.currentTimeMillis() / 1000;
        AppDriver.writeRegister(40000, (int) (now >>> 16));
        AppDriver.writeRegister(40001, (int) now & 0xFFFF);
    }

    @Test
    public void editsRangesListsSwitchesAndTime() throws Exception {
        Activity grid = SettingsScreens.open(AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW), R.id.ll_bwcs);
        grid.findViewById(R.id.tv_head_right).performClick();
        // The header click only records a started intent. Building the activity from that intent
        // runs the expert screen with the same extras.
        ExpertConfigActivity expert = Robolectric.buildActivity(ExpertConfigActivity.class,
                SettingsScreens.started(grid, ExpertConfigActivity.class).intent).setup().get();
        GridView menu = expert.findViewById(R.id.gv_expert_menu);
        rows = expert.findViewById(R.id.child_grid);
        // The first group shows six rows once the signal database has been read. The menu has five
        // groups.
        AppDriver.waitFor("the first group's rows", () -> rows.getChildCount() == 6);
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals("Grid code", label(0));
        assertEquals("VDE-AR-N-4105", ((TextView) row(42000).findViewById(R.id.list)).getText().toString());
        assertEquals("L1/L2/L3/N", ((TextView) row(42001).findViewById(R.id.list)).getText().toString());   // 0: three-phase four-wire (PhaseType)

        // A range: out of [0,900] is refused, inside it is written.
        row(42010).findViewById(R.id.value).performClick();
        Dialog edit = SettingsScreens.dialogWith(R.id.edit_value);
        ((TextView) edit.findViewById(R.id.edit_value)).setText("1000");
        edit.findViewById(R.id.sure).performClick();
        // 1000 lies outside [0,900], so a toast asks for a valid value and the same dialog then
        // takes 300.
        assertEquals(expert.getString(R.string.tip_input_valid_value), ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.edit_value)).setText("300");
        edit.findViewById(R.id.sure).performClick();
        AppDriver.waitFor("42010 written", () -> register(42010, 1) == 300);

        // A list is gated while optimizers are searched, then picked and confirmed.
        AppDriver.writeRegister(37203, 50);
        // A nonzero 37203 makes the list refuse to open. Setting it back to 0 lets the second
        // click show the options.
        row(42001).findViewById(R.id.list).performClick();
        AppDriver.waitFor("the search refusal", () -> expert.getString(R.string.fh_opt_search_cannot_tip)
                .equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.writeRegister(37203, 0);
        // The popup shown before is remembered, so the wait below needs a new one and not the
        // older popup still recorded.
        PopupWindow before = latestPopup();
        row(42001).findViewById(R.id.list).performClick();
        AppDriver.waitFor("the option list", () -> latestPopup() != before && latestPopup().isShowing());
        ListView options = latestPopup().getContentView().findViewById(R.id.expert_list);
        // Index 1 is the second option. Confirming with btn_pos writes 1 to 42001.
        options.performItemClick(null, 1, 1);
        press(R.id.btn_pos);
        AppDriver.waitFor("42001 written", () -> register(42001, 1) == 1);

        // A switch asks before turning on.
        AppDriver.waitFor("the rows again", () -> rows.getChildCount() == 6);
        // The wait for six rows again lets the list settle after the write before 42011 is looked
        // up.
        row(42011).findViewById(R.id.sb).performClick();
        press(R.id.btn_pos);
        AppDriver.waitFor("42011 written", () -> register(42011, 1) == 1);

        // Time group: the clock is set with the date-time picker; summer time, once on, shows its
        // begin and end, and a begin after the end is refused.
        menu.performItemClick(null, 4, 4);
        // Menu item 4 is the time group with three rows. Turning summer time on adds four, for
        // seven.
        AppDriver.waitFor("the time group", () -> rows.getChildCount() == 3);
        row(40000).findViewById(R.id.value).performClick();
        // One value per wheel, in the order the wheels are found in the dialog.
        pick(2030, 1, 2, 3, 4, 5);
        AppDriver.waitFor("the clock set", () -> register(40000, 2) > 1893456000);
        row(42900).findViewById(R.id.sb).performClick();
        press(R.id.btn_pos);
        AppDriver.waitFor("the summer-time rows", () -> rows.getChildCount() == 7);
        row(42902).findViewById(R.id.value).performClick();
        // The screen finds this begin later than the end and refuses it with time_compare.
        pick(11, 1);
        assertEquals(expert.getString(R.string.time_compare), ShadowToast.getTextOfLatestToast());
        row(42902).findViewById(R.id.value).performClick();
        pick(3, 30);
        // The begin is one 32-bit value over 42902 and 42903, with 3 in the high word and 30 in
        // the low: 3 << 16 | 30 = 196638.
        AppDriver.waitFor("the begin written", () -> register(42902, 2) == (3 << 16 | 30));
    }

    /** Sets the wheels of the showing picker, in order, and confirms. */
    private static void pick(int... values) {
        AlertDialog picker = null;
        List<NumberPicker> wheels = new ArrayList<>();
        // Scans all shown dialogs and keeps the last showing AlertDialog that holds number
        // pickers, so dialogs without wheels are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog) {
                List<NumberPicker> found = new ArrayList<>();
                collect(d.getWindow().getDecorView(), found);
                if (!found.isEmpty()) {
                    picker = (AlertDialog) d;
                    wheels = found;
                }
            }
        }
        // The first value goes to the first wheel found in depth-first order. There must be at
        // least as many wheels as values.
        for (int i = 0; i < values.length; i++) {
            wheels.get(i).setValue(values[i]);
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work started by the confirm run before the caller checks its result.
        AppDriver.idle();
    }

    /**
     * Walks the view tree depth first and adds pickers in layout order. It does not look inside a
     * NumberPicker.
     */
    private static void collect(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker) {
            wheels.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), wheels);
            }
        }
    }

    /**
     * Searches linearly by signal property id. Throws an AssertionError naming the id when the
     * current group has no such row.
     */
    private ExpertConfigItem row(int sigId) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ExpertConfigItem item = (ExpertConfigItem) rows.getChildAt(i);
            if (item.getSignal().getPropertyId() == sigId) {
                return item;
            }
        }
        throw new AssertionError("no row " + sigId);
    }

    private String label(int index) {
        return ((ExpertConfigItem) rows.getChildAt(index)).getSignal().getLabel();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}

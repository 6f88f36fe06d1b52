package com.huawei.fusionhome.solarmate.activity.config;

import static com.huawei.fusionhome.solarmate.testutil.SettingsScreens.register;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.parameterConfiguration.ExpertConfigActivity;
import com.huawei.fusionhome.solarmate.activity.parameterConfiguration.ExpertConfigItem;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The curve editors, each opened from its row in the expert settings. */
@RunWith(RobolectricTestRunner.class)
public class CurveEditorsTest {
    private ExpertConfigActivity expert;

    @After
    public void restore() throws Exception {
        for (int[] r : new int[][] {{40301, 0x0301}, {55005, 900}, {42204, 0xFED4}, {42225, 0}, {40156, 440}, {40158, 440}}) {
            AppDriver.writeRegister(r[0], r[1]);
        }
    }

    @Test
    public void eachEditorReadsAndWritesItsRegisters() throws Exception {
        openExpertConfig();

        // Dry-contact schedule: the stored record is shown; adding DI3 is written back.
        Activity dry = openRow(2, 65541);
        LinearLayout records = dry.findViewById(R.id.ll_add_view);
        AppDriver.waitFor("the schedule", () -> records.getChildCount() == 1);
        assertEquals("45.5", ((TextView) records.getChildAt(0).findViewById(R.id.tv_input)).getText().toString());
        records.getChildAt(0).findViewById(R.id.iv_dl3).performClick();
        dry.findViewById(R.id.tv_head_right).performClick();
        AppDriver.waitFor("the schedule written", () -> register(40301, 1) == 0x0701);

        // cos(phi)-P curve: a point below the previous one is refused; a new factor is written.
        Activity cos = openRow(3, 65542);
        AppDriver.waitFor("the curve", () -> point(cos, 1) != null);
        cos.findViewById(R.id.rl_cos_edit).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.iv_add_dot).performClick();
        pop.findViewById(R.id.btn_commit).performClick();
        assertEquals(cos.getString(R.string.pn_large_last_point), ShadowToast.getTextOfLatestToast());
        pop.findViewById(R.id.iv_minus_dot).performClick();
        ((EditText) ((LinearLayout) pop.findViewById(R.id.lv_dot)).getChildAt(1).findViewById(R.id.cos_pop_item_value_end)).setText("0.950");
        pop.findViewById(R.id.btn_commit).performClick();
        AppDriver.waitFor("the curve written", () -> register(55005, 1) == 950);

        // Q-U curve: its range follows the voltage level; an out-of-range point is refused.
        Activity qu = openRow(3, 65544);
        LinearLayout dots = qu.findViewById(R.id.lv_dot);
        AppDriver.waitFor("the Q-U curve", () -> dots.getChildCount() == 2);
        assertEquals("[184.0~312.8]", SettingsScreens.text(qu, R.id.tv_left_range));
        EditText q = dots.getChildAt(1).findViewById(R.id.cos_pop_item_value_end);
        q.setText("0.900");
        qu.findViewById(R.id.btn_commit).performClick();
        assertEquals(qu.getString(R.string.value_not_in), ShadowToast.getTextOfLatestToast());
        q.setText("-0.500");
        qu.findViewById(R.id.btn_commit).performClick();
        AppDriver.waitFor("the Q-U curve written", () -> register(42204, 1) == 0xFE0C);

        // P-U curve, and the Q-U feature and block curves on one register block: each reads its
        // points and writes a changed right value (the block curve's paired points together).
        commitRight(openRow(3, 65543), 2, "50.0", 1);
        AppDriver.waitFor("the P-U curve written", () -> register(42225, 1) == 500);
        commitRight(openRow(3, 65545), 4, "0.300", 0);
        AppDriver.waitFor("the Q-U feature curve written", () -> register(40156, 1) == 300);
        // A value with more decimals than the gain keeps is written rounded: 0.2496 gives 250.
        commitRight(openRow(3, 65545), 4, "0.2496", 0);
        AppDriver.waitFor("the Q-U feature curve written rounded", () -> register(40156, 1) == 250);
        commitRight(openRow(3, 65546), 4, "0.200", 0, 1);
        AppDriver.waitFor("the Q-U block curve written", () -> register(40156, 1) == 200 && register(40158, 1) == 200);
    }

    @Test
    public void cosEditorAddsAPointAfterAStartValueBegunWithADot() throws Exception {
        openExpertConfig();
        Activity cos = openRow(3, 65542);
        AppDriver.waitFor("the curve", () -> point(cos, 1) != null);
        cos.findViewById(R.id.rl_cos_edit).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        LinearLayout dots = pop.findViewById(R.id.lv_dot);
        int rows = dots.getChildCount();
        // A start value begun with "." is not a number yet; adding a point refills the rows.
        ((EditText) dots.getChildAt(0).findViewById(R.id.cos_pop_item_value_start)).setText(".");
        pop.findViewById(R.id.iv_add_dot).performClick();
        assertEquals(rows + 1, dots.getChildCount());
    }

    /** Logs in as the installer and opens the grid settings' expert configuration. */
    private void openExpertConfig() throws Exception {
        Activity grid = SettingsScreens.open(AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW), R.id.ll_bwcs);
        grid.findViewById(R.id.tv_head_right).performClick();
        expert = Robolectric.buildActivity(ExpertConfigActivity.class,
                SettingsScreens.started(grid, ExpertConfigActivity.class).intent).setup().get();
    }

    /** Waits for the editor's points, sets the right value of the given rows and commits. */
    private static void commitRight(Activity editor, int points, String value, int... rows) {
        LinearLayout dots = editor.findViewById(R.id.lv_dot);
        AppDriver.waitFor("the curve's points", () -> dots.getChildCount() == points);
        for (int row : rows) {
            ((EditText) dots.getChildAt(row).findViewById(R.id.cos_pop_item_value_end)).setText(value);
        }
        editor.findViewById(R.id.btn_commit).performClick();
    }

    /** Shows the group, taps its link row and builds the editor it opens. */
    private Activity openRow(int group, int sigId) {
        ((GridView) expert.findViewById(R.id.gv_expert_menu)).performItemClick(null, group, group);
        LinearLayout rows = expert.findViewById(R.id.child_grid);
        AppDriver.waitFor("group " + group, () -> find(rows, sigId) != null);
        find(rows, sigId).performClick();
        return AppDriver.opened(expert);
    }

    private static ExpertConfigItem find(LinearLayout rows, int sigId) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ExpertConfigItem item = (ExpertConfigItem) rows.getChildAt(i);
            if (item.getSignal().getPropertyId() == sigId) {
                return item;
            }
        }
        return null;
    }

    private static Object point(Activity cos, int index) {
        try {
            java.lang.reflect.Field f = ExpertCosActivity.class.getDeclaredField("mEditCurveItems");
            f.setAccessible(true);
            java.util.List<?> items = (java.util.List<?>) f.get(cos);
            return items == null || items.size() <= index ? null : items.get(index);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

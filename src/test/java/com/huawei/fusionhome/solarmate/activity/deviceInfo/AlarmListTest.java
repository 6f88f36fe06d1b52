/*
 * Opens the alarm page from device info and checks the rows the list adapter produces. It covers
 * the three active alarms in default order and the order after sorting by time. It also checks
 * that one row hides its delete button while another can be cleared, and that a history range
 * starting three days back shows four records. Rows are read by asking the adapter for views, and
 * the date picker's wheels are found by walking the dialog's view tree.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Alarm page: active and history records of the stand-in, texts from the alarm database, sort, date range, clear. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {
    @Test
    public void alarmsListSortPickDatesAndClear() throws Exception {
        Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        dashboard.findViewById(R.id.ll_sbxx).performClick();
        Activity info = AppDriver.opened(dashboard);
        info.findViewById(R.id.alarm_management).performClick();
        ListView list = info.findViewById(R.id.lv_alarm_list);
        // The active alarms arrive after the page's read, so the test waits for exactly three
        // rows.
        AppDriver.waitFor("the active alarms", () -> list.getAdapter().getCount() == 3);
        // by level (Major first), then newest first; the names and levels come from the alarm database
        assertEquals(List.of("Grid Loss", "DC Arc Fault", "Low Insulation Resistance"), column(list, R.id.warn_alarm_name));
        assertEquals(List.of("Major", "Major", "Normal"), column(list, R.id.warn_alarm_level));

        info.findViewById(R.id.iv_alarm_setting).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rb_time).performClick();
        // After sorting by time, row 0 has ID 2032 and row 2 has ID 2002, which the two taps below
        // rely on.
        assertEquals(List.of("2032", "2062", "2002"), column(list, R.id.warn_alarm_id));

        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.tv_delete).getVisibility());   // Grid Loss may not
        row(list, 2).findViewById(R.id.tv_delete).performClick();   // DC Arc Fault may be cleared: 45001
        // Clearing the alarm is done once the list has dropped to two rows.
        AppDriver.waitFor("the cleared alarm gone", () -> list.getAdapter().getCount() == 2);

        info.findViewById(R.id.rb_history_alarm).performClick();
        info.findViewById(R.id.iv_start_date_edit).performClick();
        // The latest dialog is the date picker that iv_start_date_edit opened.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -3);
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), wheels);
        // The visible wheels, in tree order, are taken as year, month and day. Calendar months
        // start at 0, hence the + 1.
        wheels.get(0).setValue(from.get(Calendar.YEAR));
        wheels.get(1).setValue(from.get(Calendar.MONTH) + 1);
        wheels.get(2).setValue(from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // cleared within the last three days: the three history records and the alarm just cleared
        AppDriver.waitFor("the three-day history", () -> column(list, R.id.warn_alarm_id).contains("2033"));
        // Three history records plus the alarm cleared above, ID 2002, make four.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(column(list, R.id.warn_alarm_id).contains("2002"));
    }

    private static View row(ListView list, int position) {
        // Rows come from the adapter rather than from the ListView's laid-out children, so every
        // position can be read whether or not it is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Builds a fresh row for each position and collects the text of view id from each one, in
        // adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void collect(View v, List<NumberPicker> out) {
        // Only visible pickers are collected, so hidden wheels don't shift the year, month and day
        // positions used above.
        if (v instanceof NumberPicker && v.getVisibility() == View.VISIBLE) {
            out.add((NumberPicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

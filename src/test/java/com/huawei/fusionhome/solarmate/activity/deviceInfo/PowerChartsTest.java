/*
 * Checks the power page of device info in two tests. The first registers a local broadcast
 * receiver for action "70" so it knows the hourly query has answered. It then checks the 289-point
 * curve and the day's yield text, and that the hourly bars add up to the day and hold this hour's
 * value at the index read from 43003. The second logs in as a plain user and opens the page from
 * the home tile. It counts broadcasts for action "82", expecting the page's own read and then one
 * more from its refresh.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Power page: today's 5-minute curve, the hourly bars with the current hour's value, and the yields. */
@RunWith(RobolectricTestRunner.class)
public class PowerChartsTest {
    @Test
    public void curveAndHourlyBarsFromTheStandIn() throws Exception {
        Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        // A one-element array, so that the anonymous receiver can set the flag.
        boolean[] hourly = {false};   // the hourly query's answer (REQ_TYPE 70): the page first draws 25 zero bars
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hourly[0] = true;
            }
        }, new IntentFilter("70"));
        dashboard.findViewById(R.id.ll_sbxx).performClick();
        Activity info = AppDriver.opened(dashboard);
        info.findViewById(R.id.power_curve).performClick();
        BarChart bars = info.findViewById(R.id.chart_bar);
        TextView day = info.findViewById(R.id.tv_day_power);
        // Waiting on the flag is needed because the zero bars drawn first already have 25 entries.
        AppDriver.waitFor("the hourly bars", () -> hourly[0] && bars.getData() != null && day.getText().length() > 0
                && bars.getData().getDataSetByIndex(0).getEntries().size() == 25);
        // Two more seconds let the read of the current hour's value arrive before the bars are
        // checked.
        AppDriver.step(java.time.Duration.ofSeconds(2));   // the current hour's value (43003)
        LineChart curve = (LineChart) ((ViewGroup) info.findViewById(R.id.chart_line_ly)).getChildAt(1);
        // One point every five minutes over 24 hours plus the closing point gives 24 x 12 + 1 =
        // 289.
        assertEquals(289, curve.getData().getDataSetByIndex(0).getEntries().size());

        double dayKwh = u32(32114) / 100.0;
        assertTrue(day.getText().toString().endsWith("kWh"));
        // Everything except digits and dots is stripped, so "12.34kWh" parses as 12.34.
        assertEquals(dayKwh, Double.parseDouble(day.getText().toString().replaceAll("[^0-9.]", "")), 0.1);
        List<BarEntry> hours = bars.getData().getDataSetByIndex(0).getEntries();
        double sum = 0;
        for (BarEntry e : hours) {
            sum += e.getY();
        }
        assertEquals(dayKwh, sum, 0.2);   // the hours add up to the day
        int hour = AppDriver.readRegister(43003);
        // 43003 gives the hour index, and that hour's bar must equal the counter at 32116 divided
        // by 100.
        assertEquals(u32(32116) / 100.0, hours.get(hour).getY(), 0.1);
    }

    @Test
    public void powerPageOpenedFromTheHomeTileRefreshesOnItsOwn() throws Exception {
        Activity home = AppDriver.login(AppDriver.USER, AppDriver.USER_PSW);
        int[] dayReads = {0};   // answers to the page's power request (REQ_TYPE 82: the day's yield)
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dayReads[0]++;
            }
        }, new IntentFilter("82"));
        home.findViewById(R.id.ll_day_power).performClick();   // fragmentIndex 2
        AppDriver.opened(home);
        // The first answer comes from the page's own read when it opens.
        AppDriver.waitFor("the page's own read", () -> dayReads[0] == 1);
        // A second answer must follow without any tap, from the page's 15-second refresh.
        AppDriver.waitFor("the first refresh, 15 s on", () -> dayReads[0] == 2);
    }

    private static long u32(int address) throws Exception {
        // High word first, read as unsigned within a long, as in the other tests.
        return ((long) AppDriver.readRegister(address) << 16) | AppDriver.readRegister(address + 1);
    }
}

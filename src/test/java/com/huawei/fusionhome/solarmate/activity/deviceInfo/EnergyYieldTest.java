/*
 * Opens the energy yield page and checks each period's bar chart against the device's energy
 * counters. For the day, month, year and total views it waits for that period's bar count. It then
 * checks that the bar at the current slot matches the counter for the current period and that the
 * bars add up to the counter of the next larger period. Each counter is two registers divided by
 * 100 to give kWh. The helper also waits for the page fragment's lastResponse field, which it
 * reads by reflection.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

/** Energy yield page: hours of today, days of the month, months of the year, the last 24 years (replies 131-134). */
@RunWith(RobolectricTestRunner.class)
public class EnergyYieldTest {
    @Test
    public void barsAndCurrentValueForEachPeriod() throws Exception {
        Activity dashboard = AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        dashboard.findViewById(R.id.ll_sbxx).performClick();
        Activity info = AppDriver.opened(dashboard);
        info.findViewById(R.id.energy_yield_stat).performClick();
        BarChart chart = info.findViewById(R.id.chart_energy_bar);
        TextView current = info.findViewById(R.id.tv_energy_current);
        Calendar now = Calendar.getInstance();

        Object page = ReflectionHelpers.getField(info, "powerGenerationForUserFragment");
        // The hour view has 25 entries, and this hour's bar sits at index HOUR_OF_DAY.
        List<BarEntry> hours = bars(page, chart, current, 25);   // current value: this hour (32116)
        assertEquals(u32(32116) / 100.0, hours.get(now.get(Calendar.HOUR_OF_DAY)).getY(), 0.1);
        // The hours of today add up to today's counter at 32114.
        assertEquals(u32(32114) / 100.0, sum(hours), 0.2);

        info.findViewById(R.id.rb_energy_month).performClick();   // this day (32114)
        // A 31-day month gives 32 entries. The bar for today sits at its day-of-month index, which
        // starts at 1.
        List<BarEntry> days = bars(page, chart, current, now.getActualMaximum(Calendar.DAY_OF_MONTH) + 1);
        assertEquals(u32(32114) / 100.0, days.get(now.get(Calendar.DAY_OF_MONTH)).getY(), 0.1);
        assertEquals(u32(32118) / 100.0, sum(days), 0.3);

        info.findViewById(R.id.rb_energy_year).performClick();    // this month (32118)
        List<BarEntry> months = bars(page, chart, current, 13);
        // The year view has 13 entries, and since Calendar.MONTH starts at 0, this month is at
        // MONTH + 1.
        assertEquals(u32(32118) / 100.0, months.get(now.get(Calendar.MONTH) + 1).getY(), 0.1);
        assertEquals(u32(32120) / 100.0, sum(months), 0.3);

        info.findViewById(R.id.rb_energy_total).performClick();   // this year (32120)
        List<BarEntry> years = bars(page, chart, current, 24);
        // The total view has 24 entries, ending with this year at index 23.
        assertEquals(u32(32120) / 100.0, years.get(23).getY(), 0.1);
        assertEquals(0, years.get(0).getY(), 0);   // 23 years ago: before commissioning (2023), no yield
        assertEquals(u32(32106) / 100.0, sum(years), 0.3);   // the years from 1 January add up to the total
    }

    /** Waits for the current value (131-133) and the bars of the period (reply 134, count slots). */
    private static List<BarEntry> bars(Object page, BarChart chart, TextView current, int count) {
        // All three conditions are needed because the current value and the bars come from
        // different replies, and a chart with the wrong count belongs to the previous period.
        AppDriver.waitFor(count + " bars", () -> current.getText().length() > 0
                && ReflectionHelpers.getField(page, "lastResponse") != null
                && chart.getData().getDataSetByIndex(0).getEntries().size() == count);
        return chart.getData().getDataSetByIndex(0).getEntries();
    }

    private static double sum(List<BarEntry> entries) {
        // Adds up the y values of all the entries.
        double sum = 0;
        for (BarEntry e : entries) {
            sum += e.getY();
        }
        return sum;
    }

    private static long u32(int address) throws Exception {
        return ((long) AppDriver.readRegister(address) << 16) | AppDriver.readRegister(address + 1);
    }
}

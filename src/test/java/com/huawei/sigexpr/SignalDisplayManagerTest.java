/*
 * Drives the signal engine over the logged-in link. It reads group 1003 to see which rows the
 * display expressions show. It then writes duration register 42110 through
 * ModbusHelper.readRegisters, where the item's set expression follows switch register 42109 and
 * decides whether the write happens. A second test checks that an item with no scale set stores
 * and range-checks its value as given. Both helpers block in AppDriver.waitFor until their
 * listener delivers on the application handler.
 */
package com.huawei.sigexpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.property.ParameterItem;
import com.huawei.diagnose.signal.SignalListener;
import com.huawei.diagnose.signal.SignalMapListener;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.utils.ModbusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Signal engine through ModbusHelper: the display list of a group (with its display expressions) and a gated write. */
@RunWith(RobolectricTestRunner.class)
public class SignalDisplayManagerTest {
    @Test
    public void displayListFollowsExpressionsAndSetExpressionGatesTheWrite() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        AppDriver.writeRegister(42109, 0);   // communication-interrupt shutdown off
        AppDriver.writeRegister(42110, 0);
        // Both registers are set to 0 first and written back to 0 in finally, so the next run
        // starts from the same state even when an assertion fails.
        try {
            assertFalse(ids(group(1003)).contains(42110));   // its duration is shown only when the shutdown is on
            AppDriver.writeRegister(42109, 1);
            List<ParameterItem> rows = group(1003);
            // The row comes from the read made with the switch on. It is reused for every later
            // write, so its stored value survives the register changes below.
            ParameterItem duration = rows.get(ids(rows).indexOf(42110));
            duration.setFromString("30");

            AppDriver.writeRegister(42109, 0);   // the set expression now gives 0: nothing is written
            // A skipped write comes back as an empty map, and 42110 keeps the 0 written at the
            // start.
            assertTrue(set(duration).isEmpty());
            assertEquals(0, AppDriver.readRegister(42110));
            AppDriver.writeRegister(42109, 1);
            // Result code 0 marks the write as done, and the register then reads back 30.
            assertEquals(0, set(duration).get(42110).getResultCode());
            assertEquals(30, AppDriver.readRegister(42110));
            // The switch has no set expression; listed first, it must not take the duration's verdict.
            duration.setFromString("45");
            set(rows.get(ids(rows).indexOf(42109)), duration);
            // Seeing 45 in the register shows that the switch row, listed first in the same batch,
            // did not block the duration row.
            assertEquals(45, AppDriver.readRegister(42110));
        } finally {
            AppDriver.writeRegister(42109, 0);
            AppDriver.writeRegister(42110, 0);
        }
    }

    @Test
    public void anItemWithScaleLeftAtZeroEncodesAndChecksItsValueUnscaled() throws Exception {
        ParameterItem item = new ParameterItem();
        item.setDataType(3);
        item.setLimitExpr("[0,100]");
        // The call returns 0 although 300 lies outside [0,100]. Storing does not test the limit;
        // only checkAnyRange does, as the next two lines show.
        assertEquals(0, item.setFromString("300"));
        assertEquals(300, item.readUint16());
        assertFalse(item.checkAnyRange("300"));
        assertTrue(item.checkAnyRange("30"));
    }

    /**
     * Returns whichever list arrives first, base or set signals, after waiting until one does.
     */
    private static List<ParameterItem> group(int groupId) {
        final Object[] out = new Object[1];
        ModbusHelper.readRegister(groupId, new SignalListener(SolarApplication.getInstance().getHandler()) {
            @Override
            public void onBaseSigs(List<ParameterItem> list) {
                out[0] = list;
            }

            @Override
            public void onSetSigs(List<ParameterItem> list) {
                out[0] = list;
            }
        });
        AppDriver.waitFor("group " + groupId, () -> out[0] != null);
        return (List<ParameterItem>) out[0];
    }

    /**
     * Writes all given items in one call and returns the result map keyed by register id.
     * onSigList does nothing, so only onSigMap ends the wait.
     */
    private static Map<Integer, ParameterItem> set(ParameterItem... items) {
        final Object[] out = new Object[1];
        ModbusHelper.readRegisters(Arrays.asList(items), new SignalMapListener(SolarApplication.getInstance().getHandler()) {
            @Override
            public void onSigMap(Map<Integer, ParameterItem> map) {
                out[0] = map;
            }

            @Override
            public void onSigList(List<ParameterItem> list) {
            }
        });
        AppDriver.waitFor("the write", () -> out[0] != null);
        return (Map<Integer, ParameterItem>) out[0];
    }

    private static List<Integer> ids(List<ParameterItem> rows) {
        List<Integer> ids = new java.util.ArrayList<>();
        for (ParameterItem row : rows) {
            ids.add(row.getPropertyId());
        }
        return ids;
    }
}

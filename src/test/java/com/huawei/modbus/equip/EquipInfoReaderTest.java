/*
 * Logs in as the installer, reads device identification through an EquipInfoReader bound to the
 * application's Modbus link, and checks that the first returned DeviceInfo carries "V3" as its
 * unit. Whichever callback fires first fills a one-slot array, and the test waits on that slot.
 */
package com.huawei.modbus.equip;

import static org.junit.Assert.assertEquals;

import android.os.Handler;

import com.huawei.device.info.DeviceCallback;
import com.huawei.device.info.DeviceInfo;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Device identification 0x2B/0x0E on the logged-in link: the protocol version comes back in the unit field. */
@RunWith(RobolectricTestRunner.class)
public class EquipInfoReaderTest {
    @Test
    public void readsTheProtocolVersion() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        Handler handler = SolarApplication.getInstance().getHandler();
        EquipInfoReader reader = new EquipInfoReader(handler, 0);
        reader.setLink(SolarApplication.getInstance().getModbusProtocol());
        // The one-element array lets the anonymous callback hand its result out, because an inner
        // class can only capture effectively final locals.
        final Object[] out = new Object[1];
        reader.readEquipInfo(new DeviceCallback(handler) {
            @Override
            public void onLoaded(List<DeviceInfo> infos) {
                out[0] = infos;
            }

            @Override
            public void onStatus(int status) {
                out[0] = status;
            }
        });
        AppDriver.waitFor("the identification", () -> out[0] != null);
        // If onStatus fired instead, the slot holds an Integer, so this cast throws
        // ClassCastException and the test ends in an error rather than an assertion failure.
        assertEquals("V3", ((List<DeviceInfo>) out[0]).get(0).getUnit());
    }
}

/*
 * Two checks on optimizer versions. The first marks two optimizers as present, opens the upgrade
 * screen from the hub and expects the mixed-versions text. It then opens the version list and
 * looks for a version and a serial in its rows. The second builds an optimizer file in memory and
 * parses it with OptimizerFileParser.wrapData, checking that only the records actually present
 * come back and that a blank SN leaves the other fields intact.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import static com.huawei.fusionhome.solarmate.testutil.AppDriver.waitFor;
import static com.huawei.fusionhome.solarmate.testutil.AppDriver.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileParser;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;
import com.huawei.fusionhome.solarmate.testutil.SettingsScreens;
import com.huawei.fusionhome.solarmate.testutil.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Hub → upgrade → optimizer versions: the optimizers of file 69, grouped by version. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class OptimizerVersionTest {
    @Test
    public void optimizersAreGroupedByVersion() throws Exception {
        AppDriver.login(AppDriver.INSTALLER, AppDriver.INSTALLER_PSW);
        writeRegister(30210, 0x20);   // optimizers present (30209 bit 5), two of them (37200)
        writeRegister(37200, 2);
        // The finally block clears both registers so later tests see no optimizers.
        try {
            Activity upgrade = SettingsScreens.open(DeviceScreens.hub(), R.id.ll_dev_upgrade);
            TextView detail = upgrade.findViewById(R.id.optimizer_version_detail);
            waitFor("mixed optimizer versions", () -> upgrade.getString(R.string.optimizer_versioncode_unlike)
                    .equals(detail.getText().toString()));
            Activity versions = SettingsScreens.open(upgrade, R.id.optimizer_version_detail);
            RecyclerView list = versions.findViewById(R.id.listView);
            // a header row for each of the two versions, each followed by its optimizer
            waitFor("both versions with their optimizers", () -> list.getAdapter().getItemCount() == 4);
            // RecyclerView creates its row views only during layout, so the list is measured and
            // laid out at 1080×1920 before shows walks its children; without this the search finds
            // no rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            assertTrue(DeviceScreens.shows(list, "V100R001C00SPC101") && DeviceScreens.shows(list, "OPTSN0000000002"));
        } finally {
            writeRegister(30210, 0);
            writeRegister(37200, 0);
        }
    }

    @Test
    public void aBlankSnKeepsVersionAndNameAndNoRecordIsInvented() {
        // V101 file announcing 3 records but holding 2; the first optimizer has no SN (all 0xFF)
        ByteBuffer file = ByteBuffer.allocate(14 + 2 * 78);
        // Header: the four ASCII bytes "V101", two shorts and an int (4 + 2 + 2 + 4 = 12 bytes),
        // then the record count 3 as a short, ending at byte 14.
        file.put("V101".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0xaa).putShort((short) 0)
                .putInt(0).putShort((short) 3);
        putRecord(file, 1, null, "V100R001C00SPC101", "Opt-1");
        putRecord(file, 2, "OPTSN0000000002", "V100R001C00SPC100", "Opt-2");
        OptimizerFileData data = OptimizerFileParser.wrapData(file.array());
        // The parser must stop at the end of the data instead of creating the third announced
        // record.
        assertEquals(2, data.mItems.size());
        OptimizerFileData.PLCItem blank = data.mItems.get(0);
        // An SN field filled with 0xFF must read as the empty string while the version and name of
        // the same record still parse.
        assertEquals("", blank.mSN);
        assertEquals("V100R001C00SPC101", blank.mVersionCode);
        assertEquals("Opt-1", blank.mOptName);
    }

    /**
     * Writes one 78-byte record: four shorts (address, 1, 1, address), a 20-byte SN, a 30-byte
     * version and a 20-byte name. Unused bytes are zero, from the fresh array or from
     * Arrays.copyOf padding.
     */
    private static void putRecord(ByteBuffer file, int address, String sn, String version, String name) {
        file.putShort((short) address).putShort((short) 1).putShort((short) 1).putShort((short) address);
        byte[] snField = new byte[20];
        // A null SN fills the whole field with 0xFF instead of leaving zeros.
        if (sn == null) {
            Arrays.fill(snField, (byte) 0xff);
        } else {
            // Copies sn.length() bytes, which matches the byte count because the text is ASCII; an
            // SN longer than 20 would throw ArrayIndexOutOfBoundsException.
            System.arraycopy(sn.getBytes(StandardCharsets.US_ASCII), 0, snField, 0, sn.length());
        }
        file.put(snField);
        file.put(Arrays.copyOf(version.getBytes(StandardCharsets.US_ASCII), 30));
        file.put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 20));
    }
}

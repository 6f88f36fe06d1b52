/*
 * Counts this process's UDP sockets on port 6600 by matching its open file descriptors against the
 * kernel's UDP tables. That count shows that repeated refreshes share one discovery socket and
 * that the socket is closed when the search ends. A second test starts discovery while the device
 * from standIn() is stopped. It then restarts the device and waits for the periodic refresh to
 * list it.
 */
package com.huawei.fusionhome.solarmate.activity;

import static com.huawei.fusionhome.solarmate.testutil.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.huawei.fusionhome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** UDP discovery on port 6600 and its refresh. */
@RunWith(RobolectricTestRunner.class)
public class InvertersDiscoveryTest {
    /** UDP sockets of this process bound to any address, port 6600 (the stand-in holds 127.0.0.2:6600). */
    private static int sockets6600() {
        try {
            Set<String> own = new HashSet<>();
            // Each descriptor under /proc/self/fd is a link to what it holds; sockets read as
            // socket:[inode].
            for (File fd : new File("/proc/self/fd").listFiles()) {
                try {
                    own.add(Files.readSymbolicLink(fd.toPath()).toString());
                } catch (IOException e) {
                    // closed meanwhile
                }
            }
            int n = 0;
            for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
                for (String line : Files.readAllLines(new File(table).toPath())) {
                    // After splitting, f[1] is the local address:port in hex and f[9] the socket
                    // inode; the header row never matches below.
                    String[] f = line.trim().split("\\s+");
                    // 0+ accepts the all-zero wildcard address of either table, and 19C8 is 6600
                    // in hex (4096 + 9·256 + 12·16 + 8); the inode check keeps only this process's
                    // sockets.
                    if (f[1].matches("0+:19C8") && own.contains("socket:[" + f[9] + "]")) {
                        n++;
                    }
                }
            }
            return n;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void discoveryListsTheStandInAndRefreshKeepsOneSocket() throws Exception {
        standIn();
        phone(SSID);
        GateActivity gate = launch();
        GridView grid = discover(gate);
        assertEquals("STANDIN0000000000001",
                ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.inverter_no)).getText().toString());
        awaitLoginDialog().findViewById(R.id.close_dialog).performClick();

        // The last InvertersFragmentNew among the attached fragments is the one refreshed below.
        InvertersFragmentNew devices = null;
        for (Fragment f : gate.getSupportFragmentManager().getFragments()) {
            if (f instanceof InvertersFragmentNew) {
                devices = (InvertersFragmentNew) f;
            }
        }
        // Three refreshes, each let through by the 4 s step; the single socket counted afterwards
        // shows they share it.
        for (int i = 0; i < 3; i++) {
            step(Duration.ofSeconds(4));             // pulls closer than 3 s apart are ignored
            devices.onRefresh();
            waitFor("the stand-in listed again", () -> grid.getAdapter().getCount() == 1);
        }
        assertEquals(1, sockets6600());
        // The search ends after its three attempts (3 s receive timeouts) and releases its socket.
        waitFor("the socket released", () -> sockets6600() == 0);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void anInverterThatAnswersOnlyAfterAFruitlessSearchIsFoundByTheNextRefresh() throws Exception {
        // With the device stopped, the app's first search gets no reply; finally restarts it even
        // if an assertion fails.
        standIn().stop();
        GridView grid;
        try {
            phone(SSID);
            GateActivity gate = launch();
            gate.goToInverters();
            grid = gate.findViewById(R.id.inverter_grid);
            step(Duration.ofSeconds(20));                // the search times out: nothing answers
            assertEquals(0, grid.getAdapter().getCount());
        } finally {
            standIn().start();
        }
        // 20 s have already passed, so 25 s more crosses the 40 s mark of the periodic refresh.
        step(Duration.ofSeconds(25));                    // the refresh every 40 s searches again
        final GridView devices = grid;
        waitFor("the stand-in found by the refresh", () -> devices.getAdapter().getCount() == 1);
    }
}

package com.huawei.fusionhome.solarmate.service;

import static com.huawei.fusionhome.solarmate.testutil.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.entity.FileEntry;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Screens send TAG intents to the bound ConnectService; replies come back as local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {
    private static void send(Activity screen, Map<String, Intent> replies, String action, Intent command) {
        screen.startService(command.setClass(screen, ConnectService.class));
        waitFor("reply " + action, () -> replies.containsKey(action));
    }

    /** Opens the app on the inverter's Wi-Fi and connects to the stand-in, up to the login dialog. */
    private static GateActivity linkedScreen() throws Exception {
        standIn();
        phone(SSID);
        GateActivity screen = launch();
        discover(screen);
        awaitLoginDialog();
        return screen;
    }

    /** A receiver that keeps the last broadcast of each action in replies. */
    private static BroadcastReceiver recorder(Map<String, Intent> replies) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.put(intent.getAction(), intent);
            }
        };
    }

    @Test
    public void tagsReadWriteAndCheckTheLinkThroughTheStandIn() throws Exception {
        // The link is open once discovery connects (the login dialog shows); no screen polls yet.
        GateActivity screen = linkedScreen();
        final Map<String, Intent> replies = new HashMap<>();
        IntentFilter filter = new IntentFilter("77");
        filter.addAction("2");
        filter.addAction("socket_check_ok");
        BroadcastReceiver receiver = recorder(replies);
        LocalBroadcastManager.getInstance(screen).registerReceiver(receiver, filter);
        screen.registerReceiver(receiver, new IntentFilter("read_sim_4g_in"));
        for (int a = 43500; a < 43516; a++) {
            writeRegister(a, a == 43500 ? 0x696E : 0);                      // APN "in", NUL-padded
        }

        // One command at a time, as a screen sends them: the tasks share the service's socket.
        send(screen, replies, "77", new Intent().putExtra("TAG", 2).putExtra("ADDR_OFFSET", 30070)
                .putExtra("REGISTER_NUM", 1).putExtra("value", 77));
        send(screen, replies, "2", new Intent().putExtra("TAG", 3).putExtra("ADDR_OFFSET", 45050)
                .putExtra("REGISTER_VALUE", 23130));
        send(screen, replies, "socket_check_ok", new Intent().putExtra("TAG", 1052));
        send(screen, replies, "read_sim_4g_in", new Intent().putExtra("TAG", 1086));

        ReadSingleRegisterResponse read = (ReadSingleRegisterResponse) replies.get("77").getSerializableExtra("RESPONSE");
        assertArrayEquals(new byte[] {0x01, 0x2C}, read.getValue());     // model id 300
        assertTrue(replies.get("2").getSerializableExtra("RESPONSE") instanceof WriteSingleRegisterResponse);
        assertEquals(23130, readRegister(45050));
        assertEquals("in", replies.get("read_sim_4g_in").getStringArrayExtra("value")[0]);
        // The service runs in the foreground, its notification on a channel (API 26+).
        assertEquals("connect_service", shadowOf(service()).getLastForegroundNotification().getChannelId());
        writeRegister(45050, 0);
        writeRegister(43500, 0);
    }

    @Test
    public void certificateThatCannotBeReadIsReportedAsFailed() throws Exception {
        GateActivity screen = linkedScreen();
        final Map<String, Intent> replies = new HashMap<>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(recorder(replies), new IntentFilter("file_loader_result"));
        ArrayList<FileEntry> files = new ArrayList<>();
        files.add(new FileEntry(new File(screen.getFilesDir(), "ca.pem").getPath(), 114));   // not on the phone
        send(screen, replies, "file_loader_result", new Intent().putExtra("TAG", 1063)
                .putExtra("filePaths", files).putExtra("file_key_psw", "key"));
        assertFalse(replies.get("file_loader_result").getBooleanExtra("import_command_success", true));
    }
}

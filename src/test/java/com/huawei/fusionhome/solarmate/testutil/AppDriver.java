package com.huawei.fusionhome.solarmate.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.start.LoadingActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.ShowHomePageTipsDialog;
import com.huawei.fusionhome.solarmate.utils.VersionUpgradeChecker;
import com.huawei.linkmonitor.LinkMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.inverter.InverterStandIn;

/**
 * Drives the app as a user does, against the inverter stand-in on loopback: the phone (Robolectric's
 * Wi-Fi, connectivity and location shadows) sits at 127.0.0.1 on the inverter's Wi-Fi, the stand-in
 * at 127.0.0.2 (TCP 502, UDP 6600; assets Configuration.json points discovery there).
 */
public final class AppDriver {
    public static final String SSID = "SUN2000-STANDIN";
    public static final String INSTALLER = "installer";
    public static final String INSTALLER_PSW = "installer01";
    public static final String USER = "user";
    public static final String USER_PSW = "user0001";
    private static InverterStandIn standIn;
    private static ConnectService service;
    /** Screens built here, oldest first. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    private AppDriver() {
    }

    /** Starts the stand-in once per JVM, from the data in stubs/inverter. */
    public static synchronized InverterStandIn standIn() throws Exception {
        if (standIn == null) {
            InverterStandIn device = new InverterStandIn(InverterStandIn.DEFAULT_HOST, InverterStandIn.DEFAULT_TCP_PORT,
                    InverterStandIn.DEFAULT_UDP_PORT, new File("stubs/inverter"));
            long end = System.currentTimeMillis() + 600000;
            while (standIn == null) {
                try {
                    standIn = device.start();
                } catch (java.net.BindException e) {
                    // Another test JVM on this machine holds the ports for a while: wait for them.
                    device.stop();
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(2000);
                }
            }
        }
        return standIn;
    }

    /** Wi-Fi on, location on, the phone at 127.0.0.1; joined to ssid (none when null); scans list the given networks. */
    public static void phone(String ssid, ScanResult... scan) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(scan));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(info).setBSSID(ssid == null ? null : "02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo net = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED
                : NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        connectivity.setActiveNetworkInfo(net);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public static ScanResult network(String ssid, String bssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, -50, 2412);
    }

    /** The system's broadcast that the phone joined ssid, with the shadows set to match. */
    public static void joined(String ssid) throws Exception {
        phone(ssid);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** Launcher → LoadingActivity (storage granted) → GateActivity, ConnectService bound, privacy already accepted. */
    public static GateActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // What an earlier launch left behind: its screens and link (finish), and the receivers its
        // screens registered.
        finish();
        SolarApplication.getInstance().setStop(false);   // set by the stopping screens, e.g. OperatingTableActivity
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            // the signal engine ModbusHelper bound to an earlier test's Application and link
            Field signals = com.huawei.fusionhome.solarmate.utils.ModbusHelper.class.getDeclaredField("modbusClient");
            signals.setAccessible(true);
            signals.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PreferencesUtils.getInstance().putString2("shared_login", "");   // a demo test's login type
        PreferencesUtils.getInstance().putString2("privacy_version", "Privacy_Statement_V001");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE);
        service = Robolectric.buildService(ConnectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
                service.onBind(new Intent()));
        saveUpdateServer("http://127.0.0.1:9/na/appversion");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        LoadingActivity loading = show(Robolectric.buildActivity(LoadingActivity.class, main));
        loading.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor("the main screen", loading::isFinishing); // off the inverter's Wi-Fi the update check answers first
        GateActivity gate = show(Robolectric.buildActivity(GateActivity.class, shadowOf(loading).getNextStartedActivity()));
        idle();
        return gate;
    }

    /**
     * Stops the screens built here (their sockets, timers and searches) and the link. Robolectric
     * calls it as each test ends (ShadowAppTerminate), so no late reply of theirs reaches the main
     * looper while the next test is set up, before its Application exists.
     */
    public static void finish() {
        boolean running = !screens.isEmpty();
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused, stopped or destroyed
            }
        }
        screens.clear();
        LinkMonitor.getInstance().stop();
        if (!running) {
            return;   // nothing was closed, so nothing answers late
        }
        try {
            Thread.sleep(100);   // what the closed sockets answer lands now, in this test's looper
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The app-server address the app keeps in url.txt among its own files, which the update check asks (a setting). */
    public static void saveUpdateServer(String url) {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "url.txt");
        try {
            java.nio.file.Files.write(saved.toPath(), url.getBytes("UTF-8"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the device tab and waits until discovery lists the stand-in. */
    public static GridView discover(GateActivity gate) {
        gate.goToInverters();
        final GridView grid = gate.findViewById(R.id.inverter_grid);
        waitFor("the stand-in in the device list", () -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    /** Taps the first inverter and waits for the login dialog. */
    public static Dialog tapInverter(GateActivity gate) {
        GridView grid = gate.findViewById(R.id.inverter_grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return awaitLoginDialog();
    }

    public static Dialog awaitLoginDialog() {
        waitFor("the login dialog", () -> loginDialog() != null);
        return loginDialog();
    }

    /** The login dialog while it is showing, else null. */
    public static Dialog loginDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.login_inverter) != null) {
                return d;
            }
        }
        return null;
    }

    /** The dashboard's tips dialog while it is showing, else null. */
    public static Dialog tips() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ShowHomePageTipsDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /** Fills the login dialog and presses login. */
    public static void enter(Dialog dialog, String user, String password) {
        ((TextView) dialog.findViewById(R.id.login_name)).setText(user);
        ((TextView) dialog.findViewById(R.id.login_psw)).setText(password);
        dialog.findViewById(R.id.login_inverter).performClick();
        idle();
    }

    /** Launches the app on the inverter's Wi-Fi, logs in and returns the screen the account opens. */
    public static Activity login(String user, String password) throws Exception {
        standIn();
        phone(SSID);
        GateActivity gate = launch();
        // The start loads the upgrade catalogue (assets local.xml), which the dashboard's upgrade checks read.
        waitFor("the upgrade catalogue", () -> !VersionUpgradeChecker.getUpgradeList().isEmpty());
        // The first inverter found with access type 1 is connected without a tap.
        discover(gate);
        enter(awaitLoginDialog(), user, password);
        return opened(gate);
    }

    /** Waits for the activity the given one starts next and builds it. */
    public static Activity opened(Activity from) {
        final Intent[] next = new Intent[1];
        // Permission requests (the Wi-Fi tab's) are skipped: they open no screen of the app.
        waitFor("the next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        try {
            Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            background(from);
            Activity activity = show(Robolectric.buildActivity(cls, next[0]));
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a screen built here to the background (paused and stopped), as opening another one does. */
    public static void background(Activity screen) {
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get() == screen && !screen.isFinishing()) {
                c.pause().stop();
            }
        }
    }

    private static <T extends Activity> T show(ActivityController<T> controller) {
        screens.add(controller);
        return controller.setup().get();
    }

    /** Runs the main looper, advancing the clock a little, while the app's threads do real socket I/O. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            step(Duration.ofMillis(50));
        }
    }

    /** The bound ConnectService; intents the app starts it with are handed to it as the system would. */
    public static ConnectService service() {
        return service;
    }

    /** Hands every pending startService intent for ConnectService to the bound instance. */
    public static void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service != null && ConnectService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Advances the clock by d in small steps with real pauses, so background replies arrive on time. */
    public static void step(Duration d) {
        for (long t = 0; t < d.toMillis(); t += 50) {
            deliverServiceIntents();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, d.toMillis() - t)));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Reads one holding register of the stand-in over its own connection (FC 03). */
    public static int readRegister(int address) throws Exception {
        return readRegister(0, address);
    }

    /** Reads one holding register of the device at this unit id: 0 the stand-in, else one on its RS485 bus. */
    public static int readRegister(int unit, int address) throws Exception {
        byte[] reply = modbus(unit, new byte[] {3, (byte) (address >> 8), (byte) address, 0, 1});
        return ((reply[2] & 0xFF) << 8) | (reply[3] & 0xFF);
    }

    /** Writes one holding register of the stand-in over its own connection (FC 06). */
    public static void writeRegister(int address, int value) throws Exception {
        writeRegister(0, address, value);
    }

    /** Writes one holding register of the device at this unit id: 0 the stand-in, else one on its RS485 bus. */
    public static void writeRegister(int unit, int address, int value) throws Exception {
        modbus(unit, new byte[] {6, (byte) (address >> 8), (byte) address, (byte) (value >> 8), (byte) value});
    }

    private static byte[] modbus(int unit, byte[] pdu) throws Exception {
        try (Socket socket = new Socket(InverterStandIn.DEFAULT_HOST, InverterStandIn.DEFAULT_TCP_PORT)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(1);
            out.writeShort(0);
            out.writeShort(pdu.length + 1);
            out.writeByte(unit);
            out.write(pdu);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[7];
            in.readFully(head);
            byte[] reply = new byte[((head[4] & 0xFF) << 8 | (head[5] & 0xFF)) - 1];
            in.readFully(reply);
            return reply;
        }
    }

    public static void idle() {
        deliverServiceIntents();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/* Stand-in for the inverter device: what it holds (registers, accounts, files, alarms, clock, yield). */
package stub.inverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The device's memory, loaded from the data folder: registers.txt (address=value lines),
 * device.properties (accounts and identity), alarms.txt and the files/ folder. Everything the
 * device answers is computed from this state; writes and received files change it.
 */
final class DeviceState {
    /** How long an activation runs before progress reaches 100. */
    static final int ACTIVATION_MS = 3000;

    private final File dir;
    private final Properties props = new Properties();
    /** Held registers and their 16-bit values. */
    private final Map<Integer, Integer> registers = new HashMap<>();
    /** Registers whose value is computed when read: first register of a pair -> kind. */
    private final Map<Integer, String> computed = new HashMap<>();
    /** The second (low) register of each computed pair. */
    private final Set<Integer> computedLow = new HashSet<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> changedPasswords = new HashSet<>();
    /** Files the app sent, by file type; they replace the folder's file of that type. */
    private final Map<Integer, byte[]> received = new HashMap<>();
    private final List<long[]> activeAlarms = new ArrayList<>();
    private final List<long[]> historyAlarms = new ArrayList<>();
    private long clockOffset;
    private long activationStart = -1;
    private String pendingVersion;
    /** The version register ("address count") the pending version goes to. */
    private String pendingTarget;

    DeviceState(File dir) throws IOException {
        this.dir = dir;
        try (InputStream in = new FileInputStream(new File(dir, "device.properties"))) {
            props.load(in);
        }
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("password.")) {
                passwords.put(key.substring("password.".length()), props.getProperty(key));
            }
        }
        loadRegisters(new File(dir, "registers.txt"));
        loadAlarms(new File(dir, "alarms.txt"));
    }

    // ------------------------------------------------------------------ registers

    /**
     * Lines are "address=value" or "first-last=value" (every register of the range). Values: a
     * number (one register), "u32 n"/"i32 n" (two), "ip a.b.c.d" (two), "str n text" (n registers,
     * NUL-padded), "words a b ..." (consecutive registers), a computed pair: clock, pv.power,
     * pv.input, pv.hour, pv.day, pv.month, pv.year, pv.total, or "localtime" (six registers: the clock's
     * local year, month, day, hour, minute, second).
     */
    private void loadRegisters(File file) throws IOException {
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            int dash = key.indexOf('-');
            int first = Integer.decode(dash < 0 ? key : key.substring(0, dash));
            int last = dash < 0 ? first : Integer.decode(key.substring(dash + 1));
            for (int a = first; a <= last; a++) {
                define(a, value);
            }
        }
    }

    private void define(int address, String value) {
        String[] t = value.split("\\s+", 3);
        switch (t[0]) {
            case "u32":
            case "i32":
                put32(address, Long.decode(t[1]));
                break;
            case "ip":
                String[] p = t[1].split("\\.");
                put32(address, (Long.parseLong(p[0]) << 24) | (Long.parseLong(p[1]) << 16)
                        | (Long.parseLong(p[2]) << 8) | Long.parseLong(p[3]));
                break;
            case "str":
                putString(address, Integer.parseInt(t[1]), t.length > 2 ? t[2] : "");
                break;
            case "words":
                String[] w = value.substring(5).trim().split("\\s+");
                for (int i = 0; i < w.length; i++) {
                    registers.put(address + i, Integer.decode(w[i]) & 0xFFFF);
                }
                break;
            case "localtime":
                // six registers: year, month, day, hour, minute, second of the device clock
                for (int i = 0; i < 6; i++) {
                    computed.put(address + i, "localtime" + i);
                    registers.put(address + i, 0);
                }
                break;
            case "clock":
            case "pv.power":
            case "pv.input":
            case "pv.hour":
            case "pv.day":
            case "pv.month":
            case "pv.year":
            case "pv.total":
                computed.put(address, t[0]);
                computed.put(address + 1, t[0]);
                computedLow.add(address + 1);
                registers.put(address, 0);
                registers.put(address + 1, 0);
                break;
            default:
                registers.put(address, Integer.decode(t[0]) & 0xFFFF);
                break;
        }
    }

    private void put32(int address, long v) {
        registers.put(address, (int) (v >>> 16) & 0xFFFF);
        registers.put(address + 1, (int) v & 0xFFFF);
    }

    private void putString(int address, int count, String text) {
        byte[] b = new byte[count * 2];
        byte[] s = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(s, 0, b, 0, Math.min(s.length, b.length));
        for (int i = 0; i < count; i++) {
            registers.put(address + i, ((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF));
        }
    }

    /** The registers' bytes, or null when any of them is not held. */
    synchronized byte[] read(int address, int count) {
        ByteBuffer out = ByteBuffer.allocate(count * 2);
        for (int a = address; a < address + count; a++) {
            Integer v = registers.get(a);
            if (v == null) {
                return null;
            }
            String kind = computed.get(a);
            if (kind != null && kind.startsWith("localtime")) {
                LocalDateTime t = LocalDateTime.ofEpochSecond(localNow() + clockOffset, 0, ZoneOffset.UTC);
                int[] f = {t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()};
                v = f[kind.charAt(9) - '0'];
            } else if (kind != null) {
                long value = computedValue(kind);
                v = (int) (computedLow.contains(a) ? value : value >>> 16) & 0xFFFF;
            }
            out.putShort((short) (int) v);
        }
        return out.array();
    }

    /**
     * Stores big-endian register values. False (nothing written) when a register is not held or a
     * computed one other than the clock is hit.
     */
    synchronized boolean write(int address, byte[] data) {
        int count = data.length / 2;
        for (int a = address; a < address + count; a++) {
            String kind = computed.get(a);
            if (!registers.containsKey(a) || (kind != null && !"clock".equals(kind))) {
                return false;
            }
        }
        for (int i = 0; i < count; i++) {
            int a = address + i;
            int v = ((data[2 * i] & 0xFF) << 8) | (data[2 * i + 1] & 0xFF);
            if (computed.containsKey(a)) {
                long now = computedValue("clock");
                long set = computedLow.contains(a) ? (now & 0xFFFF0000L) | v : (now & 0xFFFF) | ((long) v << 16);
                clockOffset += set - now;
            } else {
                registers.put(a, v);
            }
        }
        // the clear-alarm command (45001: alarm id, 45002: reason) moves that active alarm to history
        if (address <= 45001 && address + count > 45002) {
            long now = localNow() + clockOffset;
            for (Iterator<long[]> it = activeAlarms.iterator(); it.hasNext(); ) {
                long[] alarm = it.next();
                if (alarm[1] == registers.get(45001) && alarm[2] == registers.get(45002)) {
                    it.remove();
                    long[] cleared = Arrays.copyOf(alarm, 8);
                    cleared[0] = historyAlarms.size() + 1;
                    cleared[7] = now;
                    historyAlarms.add(cleared);
                }
            }
        }
        // a meter answers on the RS485 bus once its type is set (47002, 0 = none): meter status
        // 37100 (1 = connected) and type check 37138 (1 = same type) follow it
        if (address <= 47002 && address + count > 47002 && registers.containsKey(37100) && registers.containsKey(37138)) {
            int present = registers.get(47002) != 0 ? 1 : 0;
            registers.put(37100, present);
            registers.put(37138, present);
        }
        // the power commands (0 written to 40201 off, 40200 on) stop the device (32089 0x0301,
        // shutdown by command) or start it again (0x0200, on grid)
        if ((address == 40200 || address == 40201) && registers.get(address) == 0) {
            registers.put(32089, address == 40200 ? 0x0200 : 0x0301);
        }
        return true;
    }

    /** The text of count registers from address, NULs and blanks trimmed. */
    synchronized String text(int address, int count) {
        byte[] b = read(address, count);
        return b == null ? "" : new String(b, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    synchronized long u32(int address) {
        byte[] b = read(address, 2);
        return b == null ? 0 : ByteBuffer.wrap(b).getInt() & 0xFFFFFFFFL;
    }

    synchronized int u16(int address) {
        byte[] b = read(address, 1);
        return b == null ? 0 : ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    private long computedValue(String kind) {
        long now = localNow();
        long midnight = now - Math.floorMod(now, 86400);
        switch (kind) {
            case "clock":
                return System.currentTimeMillis() / 1000 + clockOffset;
            case "pv.power":
                return Math.round(power(now));
            case "pv.input":
                return Math.round(power(now) / 0.97);
            case "pv.hour":
                return energyWh(now - Math.floorMod(now, 3600), now) / 10;
            case "pv.day":
                return energyWh(midnight, now) / 10;
            case "pv.month":
                LocalDate d = LocalDate.ofEpochDay(Math.floorDiv(now, 86400));
                return energyWh(d.withDayOfMonth(1).toEpochDay() * 86400, now) / 10;
            case "pv.year":
                LocalDate y = LocalDate.ofEpochDay(Math.floorDiv(now, 86400));
                return energyWh(y.withDayOfYear(1).toEpochDay() * 86400, now) / 10;
            default:
                return energyWh(commissioned(), now) / 10;
        }
    }

    /** Local second the device was commissioned: it yields nothing before. */
    private long commissioned() {
        return LocalDate.parse(props.getProperty("commissioned", "2020-01-01")).toEpochDay() * 86400;
    }

    // ------------------------------------------------------------------ yield model

    /**
     * Device local time in seconds (wall clock counted as if it were UTC), as the app's energy
     * queries count it.
     */
    static long localNow() {
        long ms = System.currentTimeMillis();
        return (ms + TimeZone.getDefault().getOffset(ms)) / 1000;
    }

    private double rated() {
        return u32(30073);
    }

    /** A fixed pseudo-random share of clear sky for each day, 0.55 to 1. */
    private static double weather(long day) {
        double x = Math.sin(day * 12.9898) * 43758.5453;
        return 0.55 + 0.45 * (x - Math.floor(x));
    }

    /** AC power in W at local second t: a half sine from 06:00 to 18:00. */
    synchronized double power(long t) {
        double h = Math.floorMod(t, 86400) / 3600.0;
        if (h <= 6 || h >= 18) {
            return 0;
        }
        return rated() * weather(Math.floorDiv(t, 86400)) * Math.sin(Math.PI * (h - 6) / 12);
    }

    /** Energy in Wh produced between local seconds a and b. */
    synchronized long energyWh(long a, long b) {
        double sum = 0;
        double rated = rated();
        for (long day = Math.floorDiv(a, 86400); day * 86400 < b; day++) {
            double h1 = Math.max(6, (Math.max(a, day * 86400) - day * 86400) / 3600.0);
            double h2 = Math.min(18, (Math.min(b, day * 86400 + 86400) - day * 86400) / 3600.0);
            if (h2 > h1) {
                sum += rated * weather(day) * 12 / Math.PI
                        * (Math.cos(Math.PI * (h1 - 6) / 12) - Math.cos(Math.PI * (h2 - 6) / 12));
            }
        }
        return Math.round(sum);
    }

    /**
     * Values of a history query (PropertyQueryCommand item) for the slots from start to end that
     * have begun: energies in 0.01 kWh, power in W. Items this device keeps no history of give none.
     */
    synchronized List<long[]> history(int item, long start, long end) {
        List<long[]> slots = new ArrayList<>();
        long now = localNow();
        LocalDateTime t = LocalDateTime.ofEpochSecond(start, 0, ZoneOffset.UTC);
        while (true) {
            LocalDateTime next;
            switch (item) {
                case 0: next = t.plusHours(1); break;
                case 1: next = t.plusDays(1); break;
                case 2: next = t.plusMonths(1); break;
                case 3: next = t.plusYears(1); break;
                case 4: next = t.plusMinutes(5); break;
                default: return slots;
            }
            long a = t.toEpochSecond(ZoneOffset.UTC);
            long b = next.toEpochSecond(ZoneOffset.UTC);
            if (a > end || a > now) {
                return slots;
            }
            long value = item == 4 ? Math.round(power(a)) : energyWh(Math.max(a, commissioned()), Math.min(b, now)) / 10;
            slots.add(new long[] {a, value});
            t = next;
        }
    }

    // ------------------------------------------------------------------ accounts

    synchronized boolean hasUser(String user) {
        return passwords.containsKey(user);
    }

    synchronized String password(String user) {
        return passwords.get(user);
    }

    synchronized void setPassword(String user, String password) {
        passwords.put(user, password);
        changedPasswords.add(user);
    }

    /** 0 while the account still has its initial password (the app then asks for a change). */
    synchronized int passwordStatus(String user) {
        return changedPasswords.contains(user) ? 1 : 0;
    }

    /** A device.properties value; a system property "standin.<key>" overrides it (tests). */
    String property(String key, String def) {
        return System.getProperty("standin." + key, props.getProperty(key, def));
    }

    // ------------------------------------------------------------------ files

    /**
     * The content of a file of this type: what the app last sent of that type, else files/TT-*
     * (a .hex file holds hex text). Alarm lists (0xA1, 0xA2) and the log directory (0xAD) are
     * built; query is the start request's TLV content. Null when the device holds no such file.
     */
    synchronized byte[] file(int type, byte[] query) throws IOException {
        if (received.containsKey(type)) {
            return received.get(type);
        }
        if (type == 0xA1) {
            return alarmRecords(activeAlarms, false, query);
        }
        if (type == 0xA2) {
            return alarmRecords(historyAlarms, true, query);
        }
        if (type == 0xAD) {
            return logDirectory();
        }
        File f = find(new File(dir, "files"), type);
        if (f == null) {
            f = find(new File(dir, "files/logs"), type);
        }
        return f == null ? null : load(f);
    }

    /**
     * A received PV layout file (0x4B) is taken at once: its progress 37209 completes. A file of a
     * type device.properties names in upgrade.TT makes that register the pending upgrade's target.
     */
    synchronized void storeReceived(int type, byte[] data) {
        received.put(type, data);
        if (type == 0x4B) {
            registers.put(37209, 100);
        }
        pendingTarget = props.getProperty(String.format("upgrade.%02X", type), pendingTarget);
    }

    private static File find(File folder, int type) {
        File[] list = folder.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isFile() && f.getName().toUpperCase().startsWith(String.format("%02X-", type))) {
                    return f;
                }
            }
        }
        return null;
    }

    private static byte[] load(File f) throws IOException {
        byte[] raw = Files.readAllBytes(f.toPath());
        if (!f.getName().endsWith(".hex")) {
            return raw;
        }
        StringBuilder hex = new StringBuilder();
        for (String line : new String(raw, StandardCharsets.US_ASCII).split("\n")) {
            int hash = line.indexOf('#');
            hex.append((hash < 0 ? line : line.substring(0, hash)).replaceAll("\\s", ""));
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** 23-byte entries (id, 20-byte ASCII name, 2 reserved) for files/logs/TT-name. */
    private byte[] logDirectory() {
        TreeMap<Integer, String> logs = new TreeMap<>();
        File[] list = new File(dir, "files/logs").listFiles();
        if (list != null) {
            for (File f : list) {
                String n = f.getName();
                logs.put(Integer.parseInt(n.substring(0, 2), 16), n.substring(3));
            }
        }
        ByteBuffer out = ByteBuffer.allocate(logs.size() * 23);
        for (Map.Entry<Integer, String> e : logs.entrySet()) {
            byte[] name = new byte[20];
            byte[] s = e.getValue().getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(s, 0, name, 0, Math.min(20, s.length));
            out.put((byte) (int) e.getKey()).put(name).putShort((short) 0);
        }
        return out.array();
    }

    // ------------------------------------------------------------------ alarms

    /**
     * alarms.txt lines: "active id reason level channel count occurred" and "history id reason
     * level channel count occurred cleared"; a time is local seconds or "now-N".
     */
    private void loadAlarms(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] t = line.split("\\s+");
            boolean history = "history".equals(t[0]);
            List<long[]> list = history ? historyAlarms : activeAlarms;
            long[] a = new long[8];
            a[0] = list.size() + 1;
            for (int i = 1; i < (history ? 8 : 7); i++) {
                a[i] = i >= 6 ? time(t[i]) : Long.decode(t[i]);
            }
            list.add(a);
        }
    }

    private static long time(String s) {
        return s.startsWith("now") ? localNow() - (s.length() > 3 ? Long.parseLong(s.substring(4)) : 0)
                : Long.parseLong(s);
    }

    /**
     * Little-endian records as the app reads them (ModbusAlarmProtocol, AlarmWarning): serial 4,
     * channel 2, alarm id 2, occurred 4, [cleared 4,] count 4, level 2, then the reason (the alarm
     * database's child id) as a big-endian short. A history query "20|21 09 from(4) to(4) FF" keeps
     * the records that occurred (0x20) or cleared (0x21) in that window.
     */
    private static byte[] alarmRecords(List<long[]> alarms, boolean history, byte[] query) {
        ByteBuffer q = query == null ? null : ByteBuffer.wrap(query);
        int tag = query != null && query.length >= 10 ? query[0] & 0xFF : 0;
        ByteBuffer out = ByteBuffer.allocate(alarms.size() * 24);
        for (long[] a : alarms) {
            if (history && (tag == 0x20 || tag == 0x21)) {
                long when = tag == 0x20 ? a[6] : a[7];
                if (when < (q.getInt(2) & 0xFFFFFFFFL) || when > (q.getInt(6) & 0xFFFFFFFFL)) {
                    continue;
                }
            }
            out.order(ByteOrder.LITTLE_ENDIAN);
            out.putInt((int) a[0]).putShort((short) a[4]).putShort((short) a[1]).putInt((int) a[6]);
            if (history) {
                out.putInt((int) a[7]);
            }
            out.putInt((int) a[5]).putShort((short) a[3]);
            out.order(ByteOrder.BIG_ENDIAN).putShort((short) a[2]);
        }
        byte[] b = new byte[out.position()];
        System.arraycopy(out.array(), 0, b, 0, b.length);
        return b;
    }

    // ------------------------------------------------------------------ upgrade

    /**
     * The version a consulted package brings; on activation it goes to the version register of the
     * device upgraded: the inverter's 30050 unless a file for another device came (storeReceived).
     */
    synchronized void setPendingVersion(String version) {
        pendingVersion = version;
        pendingTarget = "30050 15";
    }

    synchronized void startActivation() {
        activationStart = System.currentTimeMillis();
    }

    /** Activation progress 0..100, or -1 when nothing was activated. */
    synchronized int activationProgress() {
        if (activationStart < 0) {
            return -1;
        }
        int p = (int) Math.min(100, (System.currentTimeMillis() - activationStart) * 100 / ACTIVATION_MS);
        if (p == 100 && pendingVersion != null) {
            String[] target = pendingTarget.split(" ");
            putString(Integer.parseInt(target[0]), Integer.parseInt(target[1]), pendingVersion);
            pendingVersion = null;
        }
        return p;
    }

    synchronized boolean hasPendingVersion() {
        return pendingVersion != null;
    }
}

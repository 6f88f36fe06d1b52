/* Stand-in for the inverter's file transfer over Modbus function 0x41: files sent to the app
 * (05/06/0C: the log directory 0xAD, log files, battery 0x46, optimizer log 0x43 and any other type
 * the stand-in's folder holds) and upgrade packages sent by the app (consult 07/10, frames 01/02/03
 * and 11/22/16/13, activation 04/14, activation progress 0D/15). */
package standin.inverter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers the 0x41 file sub-functions from its folder and its own state. It sees the PDU only
 * (unit byte, 0x41, sub-function, body) and returns the reply PDU, or null where the app expects
 * none (broadcast frames). Files are named {@code <TT>_<name>} with TT the file type in hex; the
 * log directory 0xAD lists the files in the folder's "log" sub-folder by type and name.
 */
public final class FileTransfer {
    /** Told when an activated package finishes installing. */
    public interface Listener {
        void onInstalled(int typeCode, String version, byte[] data);
    }

    private static final int UPLOAD_FRAME = 240;

    private final File folder;
    private Listener listener;
    /** Files the app sent whose finish CRC matched, by type. */
    public final Map<Integer, byte[]> received = new HashMap<>();
    /** Broadcast frames with these numbers are ignored once, as if lost on the way. */
    public final java.util.Set<Integer> dropOnce = new java.util.HashSet<>();

    // file being sent to the app
    private int upType = -1;
    private byte[] upData;
    // package being received
    private int downType;
    private int downLength;
    private int frameSize;
    private int windowFrames;
    private int windowIndex;
    private int fileCrc;
    private String version = "";
    private final TreeMap<Integer, byte[]> frames = new TreeMap<>();
    private int progress = -1;

    public FileTransfer(File folder) {
        this.folder = folder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized byte[] handle(byte[] pdu) {
        ByteBuffer in = ByteBuffer.wrap(pdu);
        int unit = in.get() & 0xFF;
        in.get();
        int sub = in.get() & 0xFF;
        switch (sub) {
            case 0x05: return uploadStart(unit, in);
            case 0x06: return uploadData(unit, in);
            case 0x0C: return uploadFinish(unit, in);
            case 0x07: return legacyConsult(unit, in);
            case 0x01: return legacyHeader(unit, in);
            case 0x02: return legacyData(unit, in);
            case 0x03: return legacyFinish(unit, in);
            case 0x04: return activate(unit, sub, in, true);
            case 0x0D:
            case 0x15: return activationProgress(unit, sub);
            case 0x10: return coreConsult(unit, in);
            case 0x11: return coreStart(unit, in);
            case 0x22: coreFrame(in); return null;
            case 0x16: return coreCheck(unit);
            case 0x13: return coreFinish(unit, in);
            case 0x14: return activate(unit, sub, in, false);
            default: return exception(unit, 1);
        }
    }

    private static byte[] reply(int unit, int sub, byte[] body) {
        ByteBuffer out = ByteBuffer.allocate(4 + body.length);
        out.put((byte) unit).put((byte) 0x41).put((byte) sub).put((byte) body.length).put(body);
        return out.array();
    }

    private static byte[] exception(int unit, int code) {
        return new byte[] {(byte) unit, (byte) 0xC1, (byte) code};
    }

    // ---- files to the app ----

    private byte[] uploadStart(int unit, ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        byte[] data = type == 0xAD ? logDirectory() : readFile(type);
        if (data == null) {
            return exception(unit, 2);
        }
        upType = type;
        upData = data;
        ByteBuffer body = ByteBuffer.allocate(6);
        body.put((byte) type).putInt(data.length).put((byte) UPLOAD_FRAME);
        return reply(unit, 0x05, body.array());
    }

    private byte[] uploadData(int unit, ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        int index = in.getShort() & 0xFFFF;
        int from = index * UPLOAD_FRAME;
        if (type != upType || from >= upData.length) {
            return exception(unit, 2);
        }
        byte[] chunk = Arrays.copyOfRange(upData, from, Math.min(upData.length, from + UPLOAD_FRAME));
        ByteBuffer body = ByteBuffer.allocate(3 + chunk.length);
        body.put((byte) type).putShort((short) index).put(chunk);
        return reply(unit, 0x06, body.array());
    }

    private byte[] uploadFinish(int unit, ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        if (type != upType) {
            return exception(unit, 2);
        }
        ByteBuffer body = ByteBuffer.allocate(3);
        body.put((byte) type).putShort((short) crc16(upData));
        upType = -1;
        return reply(unit, 0x0C, body.array());
    }

    private File[] files(File dir) {
        File[] list = dir.listFiles((d, name) -> name.matches("[0-9A-Fa-f]{2}_.+"));
        return list == null ? new File[0] : list;
    }

    private byte[] readFile(int type) {
        for (File dir : new File[] {folder, new File(folder, "log")}) {
            for (File f : files(dir)) {
                if (Integer.parseInt(f.getName().substring(0, 2), 16) == type) {
                    try {
                        return Files.readAllBytes(f.toPath());
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /** 23-byte records: type, name in 20 ASCII bytes, 2 reserved bytes. */
    private byte[] logDirectory() {
        File[] logs = files(new File(folder, "log"));
        Arrays.sort(logs);
        ByteBuffer out = ByteBuffer.allocate(23 * logs.length);
        for (File f : logs) {
            byte[] name = Arrays.copyOf(f.getName().substring(3).getBytes(StandardCharsets.US_ASCII), 20);
            out.put((byte) Integer.parseInt(f.getName().substring(0, 2), 16)).put(name).putShort((short) 0);
        }
        return out.array();
    }

    // ---- packages from the app ----

    /** Consult: count, 0x40 0x2A, release code, version and patch version (20 bytes each). */
    private byte[] legacyConsult(int unit, ByteBuffer in) {
        in.position(in.position() + 4);
        byte[] ver = new byte[20];
        in.get(ver);
        version = new String(ver, StandardCharsets.US_ASCII).trim();
        return reply(unit, 0x07, new byte[] {1});
    }

    private byte[] legacyHeader(int unit, ByteBuffer in) {
        in.get();
        downType = in.get() & 0xFF;
        downLength = in.getInt();
        frameSize = in.get() & 0xFF;
        frames.clear();
        ByteBuffer body = ByteBuffer.allocate(6);
        body.put((byte) downType).putInt(downLength).put((byte) frameSize);
        return reply(unit, 0x01, body.array());
    }

    private byte[] legacyData(int unit, ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        int index = in.getShort() & 0xFFFF;
        byte[] data = new byte[in.get() & 0xFF];
        in.get(data);
        frames.put(index, data);
        ByteBuffer body = ByteBuffer.allocate(4);
        body.put((byte) type).putShort((short) index).put((byte) data.length);
        return reply(unit, 0x02, body.array());
    }

    private byte[] legacyFinish(int unit, ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        int crc = in.getShort() & 0xFFFF;
        byte[] data = assemble();
        int own = data == null ? 0 : crc16(data);
        if (data != null && own == crc) {
            received.put(type, data);
        }
        ByteBuffer body = ByteBuffer.allocate(3);
        body.put((byte) type).putShort((short) own);
        return reply(unit, 0x03, body.array());
    }

    private byte[] coreConsult(int unit, ByteBuffer in) {
        in.get();
        in.get();
        int packets = in.getShort() & 0xFFFF;
        int equip = in.getInt();
        in.getShort();
        in.getShort();
        int window = in.getShort() & 0xFFFF;
        windowFrames = packets;
        ByteBuffer body = ByteBuffer.allocate(18);
        body.putShort((short) 0).putShort((short) packets).putInt(equip).putInt(0)
                .putShort((short) 1).putShort((short) 2).putShort((short) window);
        return reply(unit, 0x10, body.array());
    }

    private byte[] coreStart(int unit, ByteBuffer in) {
        in.get();
        downType = in.get() & 0xFF;
        in.getShort();
        byte[] ver = new byte[in.get() & 0xFF];
        in.get(ver);
        version = new String(ver, StandardCharsets.US_ASCII);
        downLength = in.getInt();
        in.get();
        fileCrc = in.getShort() & 0xFFFF;
        in.getShort();
        in.getShort();
        frameSize = in.getShort() & 0xFFFF;
        frames.clear();
        windowIndex = 0;
        return reply(unit, 0x11, new byte[6]);
    }

    private void coreFrame(ByteBuffer in) {
        in.getShort();
        in.get();
        int no = in.getShort() & 0xFFFF;
        byte[] data = new byte[in.getShort() & 0xFFFF];
        in.get(data);
        if (!dropOnce.remove(no)) {
            frames.put(no, data);
        }
    }

    /** No bitmap when the current window arrived whole; otherwise one bit per missing frame. */
    private byte[] coreCheck(int unit) {
        int total = (downLength + frameSize - 1) / frameSize;
        byte[] bitmap = new byte[windowFrames / 8];
        boolean lost = false;
        for (int i = 0; i < windowFrames && windowIndex * windowFrames + i < total; i++) {
            if (!frames.containsKey(windowIndex * windowFrames + i)) {
                bitmap[i / 8] |= (byte) (0x80 >> (i % 8));
                lost = true;
            }
        }
        ByteBuffer body = ByteBuffer.allocate(lost ? 3 + bitmap.length : 3);
        body.put((byte) 0).putShort((short) frames.size());
        if (lost) {
            body.put(bitmap);
        } else {
            windowIndex++;
        }
        return reply(unit, 0x16, body.array());
    }

    private byte[] coreFinish(int unit, ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        int crc = in.getShort() & 0xFFFF;
        byte[] data = assemble();
        int own = data == null ? 0 : crc16(data);
        boolean ok = data != null && own == crc && crc == fileCrc && type == downType;
        if (ok) {
            received.put(type, data);
        }
        ByteBuffer body = ByteBuffer.allocate(8);
        body.putShort((short) (ok ? 0 : 1)).putShort((short) own);
        return reply(unit, 0x13, body.array());
    }

    private byte[] assemble() {
        ByteBuffer out = ByteBuffer.allocate(downLength);
        int next = 0;
        for (Map.Entry<Integer, byte[]> e : frames.entrySet()) {
            if (e.getKey() != next++ || e.getValue().length > out.remaining()) {
                return null;
            }
            out.put(e.getValue());
        }
        return out.hasRemaining() ? null : out.array();
    }

    /** Activation starts when a package was received; its progress then rises by half per poll. */
    private byte[] activate(int unit, int sub, ByteBuffer in, boolean legacy) {
        in.get();
        int type = in.get() & 0xFF;
        boolean ready = received.containsKey(downType);
        progress = ready ? 0 : -1;
        if (legacy) {
            return reply(unit, sub, new byte[] {(byte) type, (byte) (ready ? 1 : 2)});
        }
        ByteBuffer body = ByteBuffer.allocate(6);
        body.putShort((short) (ready ? 0 : 1));
        return reply(unit, sub, body.array());
    }

    private byte[] activationProgress(int unit, int sub) {
        if (progress < 0) {
            return reply(unit, sub, new byte[] {(byte) downType, 2, 0});
        }
        progress = Math.min(100, progress + 50);
        int code = progress < 100 ? 1 : 0;
        if (code == 0 && listener != null) {
            listener.onInstalled(downType, version, received.get(downType));
        }
        return reply(unit, sub, new byte[] {(byte) downType, (byte) code, (byte) progress});
    }

    /** CRC-16 with the reflected polynomial 0xA001 and start value 0xFFFF. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}

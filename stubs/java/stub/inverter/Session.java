/* Stand-in for the inverter device: the answers to one TCP connection's requests. */
package stub.inverter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns one request PDU (function code onwards, no MBAP header) into its answer PDU: Modbus
 * 0x03/0x06/0x10, device identification 0x2B/0x0E and the 0x41 sub-functions. Null means the
 * request takes no answer (broadcast file frames 0x41 0x22).
 */
final class Session {
    /** Largest frame this device sends or takes in a file transfer. */
    private static final int FRAME = 240;

    private final DeviceState state;
    private final SecureRandom random = new SecureRandom();
    private byte[] challenge;
    private String user;
    /** Files being sent to the app (0x05/0x06/0x0C), by type. */
    private final Map<Integer, byte[]> uploads = new HashMap<>();
    /** The file being taken in from the app: 0x01/0x02/0x03 or the broadcast 0x11/0x22/0x13. */
    private int inType = -1;
    private byte[] inData;
    private int inFrame;
    private BitSet inFrames = new BitSet();
    /** Broadcast transfer: frames per window (consult) and the window the next check covers. */
    private int windowFrames = 32;
    private int checkWindow;
    /** Whether this transfer already missed its frame (device.properties broadcast.lose). */
    private boolean lost;

    Session(DeviceState state) {
        this.state = state;
    }

    boolean loggedIn() {
        return user != null;
    }

    byte[] handle(byte[] pdu) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(pdu);
        int fc = in.get() & 0xFF;
        try {
            switch (fc) {
                case 0x03:
                    return readRegisters(in);
                case 0x06:
                    return state.write(in.getShort(1) & 0xFFFF, Arrays.copyOfRange(pdu, 3, 5)) ? pdu : error(fc, 2);
                case 0x10:
                    return writeRegisters(pdu);
                case 0x2B:
                    return deviceIdentification(pdu);
                case 0x41:
                    return function41(in);
                default:
                    return error(fc, 1);
            }
        } catch (RuntimeException e) {
            // a malformed request (short, or lengths past its end)
            return error(fc, 3);
        }
    }

    private static byte[] error(int fc, int code) {
        return new byte[] {(byte) (fc | 0x80), (byte) code};
    }

    private byte[] readRegisters(ByteBuffer in) {
        int address = in.getShort() & 0xFFFF;
        int count = in.getShort() & 0xFFFF;
        if (count < 1 || count > 125) {
            return error(3, 3);
        }
        byte[] data = state.read(address, count);
        if (data == null) {
            return error(3, 2);
        }
        return ByteBuffer.allocate(2 + data.length).put((byte) 3).put((byte) data.length).put(data).array();
    }

    private byte[] writeRegisters(byte[] pdu) {
        int address = ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF);
        int count = ((pdu[3] & 0xFF) << 8) | (pdu[4] & 0xFF);
        int bytes = pdu[5] & 0xFF;
        if (count < 1 || bytes != count * 2 || pdu.length < 6 + bytes) {
            return error(0x10, 3);
        }
        if (!state.write(address, Arrays.copyOfRange(pdu, 6, 6 + bytes))) {
            return error(0x10, 2);
        }
        return Arrays.copyOf(pdu, 5);
    }

    /**
     * Read device identification (MEI 0x0E): object 0x87 holds the device count, 0x88 this
     * device as "1=model;2=software version;3=protocol;4=serial number;5=model id".
     */
    private byte[] deviceIdentification(byte[] pdu) {
        if (pdu.length < 3 || pdu[1] != 0x0E) {
            return error(0x2B, 1);
        }
        String info = "1=" + state.text(30000, 15) + ";2=" + state.text(30050, 15) + ";3="
                + state.property("protocol", "V3") + ";4=" + state.text(30015, 10) + ";5=" + state.u16(30070);
        byte[] text = info.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(12 + text.length).put((byte) 0x2B).put((byte) 0x0E).put(pdu[2])
                .put((byte) 0x83).put((byte) 0).put((byte) 0).put((byte) 2)
                .put((byte) 0x87).put((byte) 1).put((byte) 1)
                .put((byte) 0x88).put((byte) text.length).put(text).array();
    }

    private byte[] function41(ByteBuffer in) throws IOException {
        int sub = in.get() & 0xFF;
        switch (sub) {
            case 0x24:
                challenge = new byte[16];
                random.nextBytes(challenge);
                return answer(sub, 17, ByteBuffer.allocate(17).put((byte) 17).put(challenge));
            case 0x25:
                return login(in);
            case 0x26:
                return changePassword(in);
            case 0x05:
                return uploadStart(in);
            case 0x06:
                return uploadData(in);
            case 0x0C:
                return uploadFinish(in);
            case 0x01:
                return receiveStart(in);
            case 0x02:
                return receiveData(in);
            case 0x03:
            case 0x13:
                return receiveFinish(sub, in);
            case 0x04:
            case 0x0D:
            case 0x14:
            case 0x15:
                return activation(sub, in);
            case 0x07:
                return legacyConsult(in);
            case 0x10:
                return coreConsult(in);
            case 0x11:
                return broadcastStart(in);
            case 0x22:
                broadcastFrame(in);
                return null;
            case 0x16:
                return broadcastCheck();
            case 0x33:
                return batchRead(in);
            case 0x36:
                return propertyQuery(in);
            default:
                return error(0x41, 1);
        }
    }

    /** 0x41, sub, then the body (which starts with its own length byte). */
    private static byte[] answer(int sub, int length, ByteBuffer body) {
        return ByteBuffer.allocate(2 + length).put((byte) 0x41).put((byte) sub).put(body.array(), 0, length).array();
    }

    // ------------------------------------------------------------------ login

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hmac(byte[] key, byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message);
    }

    /**
     * Second challenge: salt, user, HMAC-SHA256(SHA-256(password), challenge). Success returns
     * HMAC(key, salt) and the password status (little-endian); a wrong user or password returns
     * result 1 with status 0x3702.
     */
    private byte[] login(ByteBuffer in) {
        in.get();
        byte[] salt = new byte[16];
        in.get(salt);
        byte[] name = new byte[in.get() & 0xFF];
        in.get(name);
        byte[] proof = new byte[in.get() & 0xFF];
        in.get(proof);
        String who = new String(name, StandardCharsets.UTF_8);
        ByteBuffer body = ByteBuffer.allocate(37).put((byte) 36);
        try {
            String password = state.password(who);
            byte[] key = password == null ? null : sha256(password);
            if (challenge != null && key != null && MessageDigest.isEqual(proof, hmac(key, challenge))) {
                user = who;
                int status = state.passwordStatus(who);
                body.put((byte) 0).put((byte) 32).put(hmac(key, salt)).put((byte) status).put((byte) (status >> 8));
            } else {
                body.put((byte) 1).put((byte) 32).put(new byte[32]).put((byte) 0x02).put((byte) 0x37);
            }
        } catch (GeneralSecurityException e) {
            return error(0x41, 4);
        }
        challenge = null;
        return answer(0x25, 37, body);
    }

    /**
     * Body: AES-CBC(SHA-256(old), key SHA-256(new), nonce), AES-CBC(new, key SHA-256(old)) twice, 1, user,
     * nonce. Results: 0 done, 1 old password wrong, 2 length not 6..20, 3 fewer than two kinds of
     * character, 4 same as before, 5 user name (or reversed), 6 characters outside printable ASCII.
     */
    private byte[] changePassword(ByteBuffer in) {
        in.get();
        byte[] newKeyEnc = new byte[in.get() & 0xFF];
        in.get(newKeyEnc);
        byte[] newEnc = new byte[in.get() & 0xFF];
        in.get(newEnc);
        in.position(in.position() + 1 + (in.get(in.position()) & 0xFF) + 1);
        byte[] name = new byte[in.get() & 0xFF];
        in.get(name);
        byte[] nonce = new byte[in.get() & 0xFF];
        in.get(nonce);
        String who = new String(name, StandardCharsets.UTF_8);
        int result;
        String newPassword = null;
        try {
            String old = state.password(who);
            if (old == null) {
                result = 1;
            } else {
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(old), "AES"), new IvParameterSpec(nonce));
                newPassword = new String(aes.doFinal(newEnc), StandardCharsets.UTF_8);
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(newPassword), "AES"), new IvParameterSpec(nonce));
                byte[] oldKey = aes.doFinal(newKeyEnc);
                result = Arrays.equals(oldKey, sha256(old)) ? passwordRule(who, old, newPassword) : 1;
            }
        } catch (GeneralSecurityException e) {
            result = 1;
        }
        if (result == 0) {
            state.setPassword(who, newPassword);
        }
        return answer(0x26, 2, ByteBuffer.allocate(2).put((byte) 1).put((byte) result));
    }

    private static int passwordRule(String user, String old, String pwd) {
        if (pwd.length() < 6 || pwd.length() > 20) {
            return 2;
        }
        int lower = 0, upper = 0, digit = 0, other = 0;
        for (char c : pwd.toCharArray()) {
            if (c < 0x21 || c > 0x7E) {
                return 6;
            }
            if (Character.isLowerCase(c)) lower = 1;
            else if (Character.isUpperCase(c)) upper = 1;
            else if (Character.isDigit(c)) digit = 1;
            else other = 1;
        }
        if (lower + upper + digit + other < 2) {
            return 3;
        }
        if (pwd.equals(old)) {
            return 4;
        }
        if (pwd.equals(user) || pwd.equals(new StringBuilder(user).reverse().toString())) {
            return 5;
        }
        return 0;
    }

    // ------------------------------------------------------------------ files to the app

    /** Start: [len][type][query]; answer [6][type][file length 4][frame length 1]. */
    private byte[] uploadStart(ByteBuffer in) throws IOException {
        int len = in.get() & 0xFF;
        int type = in.get() & 0xFF;
        byte[] query = new byte[Math.max(0, Math.min(len - 1, in.remaining()))];
        in.get(query);
        byte[] file = state.file(type, query);
        if (file == null) {
            return error(0x41, 2);
        }
        uploads.put(type, file);
        return answer(0x05, 7, ByteBuffer.allocate(7).put((byte) 6).put((byte) type).putInt(file.length).put((byte) FRAME));
    }

    /** Data: [3][type][frame index 2]; answer [3+n][type][index][n bytes]. */
    private byte[] uploadData(ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        int index = in.getShort() & 0xFFFF;
        byte[] file = uploads.get(type);
        if (file == null) {
            return error(0x41, 2);
        }
        if ((long) index * FRAME >= file.length) {
            return error(0x41, 3);
        }
        byte[] part = Arrays.copyOfRange(file, index * FRAME, Math.min(file.length, (index + 1) * FRAME));
        return answer(0x06, 4 + part.length,
                ByteBuffer.allocate(4 + part.length).put((byte) (3 + part.length)).put((byte) type).putShort((short) index).put(part));
    }

    /** Finish or cancel: [1][type]; answer [3][type][CRC16 of the file]. */
    private byte[] uploadFinish(ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        byte[] file = uploads.remove(type);
        int crc = crc16(file == null ? new byte[0] : file);
        return answer(0x0C, 4, ByteBuffer.allocate(4).put((byte) 3).put((byte) type).putShort((short) crc));
    }

    /** CRC-16 with polynomial 0xA001 (reflected) from 0xFFFF, as the app checks file transfers. */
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

    // ------------------------------------------------------------------ files from the app

    private void beginReceive(int type, int length, int frame) {
        inType = type;
        inData = new byte[length];
        inFrame = frame;
        inFrames = new BitSet();
        checkWindow = 0;
        lost = false;
    }

    /** Start: [6][type][length 4][proposed frame]; the answer echoes them with the frame taken. */
    private byte[] receiveStart(ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        int length = in.getInt();
        int frame = Math.min(FRAME, in.get() & 0xFF);
        if (length < 0 || frame == 0) {
            return error(0x41, 3);
        }
        beginReceive(type, length, frame);
        return answer(0x01, 7, ByteBuffer.allocate(7).put((byte) 6).put((byte) type).putInt(length).put((byte) frame));
    }

    /** Data: [len][type][index 2][n][n bytes]; answer [4][type][index][n]. */
    private byte[] receiveData(ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        int index = in.getShort() & 0xFFFF;
        int n = in.get() & 0xFF;
        if (type != inType || (long) index * inFrame + n > inData.length) {
            return error(0x41, 2);
        }
        in.get(inData, index * inFrame, n);
        inFrames.set(index);
        return answer(0x02, 5, ByteBuffer.allocate(5).put((byte) 4).put((byte) type).putShort((short) index).put((byte) n));
    }

    /**
     * Finish [3][type][CRC 2]. The file is kept when every frame came and its CRC matches.
     * 0x03 answers [3][type][CRC computed here]; 0x13 answers [8][result 2][CRC 2][4 reserved].
     */
    private byte[] receiveFinish(int sub, ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        int crc = in.getShort() & 0xFFFF;
        int frames = inFrame == 0 ? 0 : (inData.length + inFrame - 1) / inFrame;
        boolean complete = type == inType && inFrames.cardinality() == frames;
        int own = complete ? crc16(inData) : 0;
        boolean ok = complete && own == crc;
        if (ok) {
            state.storeReceived(type, inData);
        }
        inType = -1;
        if (sub == 0x03) {
            return answer(0x03, 4, ByteBuffer.allocate(4).put((byte) 3).put((byte) type).putShort((short) own));
        }
        return answer(0x13, 9, ByteBuffer.allocate(9).put((byte) 8).putShort((short) (ok ? 0 : 1)).putShort((short) own));
    }

    // ------------------------------------------------------------------ upgrade

    /**
     * Legacy consult: [0x2F][0x40 0x2A][release code][version 20][patch 20][file count][0x42 1 1].
     * The device takes it (answer 1) and keeps the version for activation.
     */
    private byte[] legacyConsult(ByteBuffer in) {
        in.position(in.position() + 4);
        byte[] version = new byte[20];
        in.get(version);
        state.setPendingVersion(new String(version, StandardCharsets.US_ASCII).replace("\0", "").trim());
        return answer(0x07, 2, ByteBuffer.allocate(2).put((byte) 1).put((byte) 1));
    }

    /**
     * Core consult: [13][file count][frames per window 2][equipment code 4][1 2][2 2][frame bytes 2].
     * Answer: [18][result 0][frames per window][equipment code][0 4][1][2][frame bytes].
     */
    private byte[] coreConsult(ByteBuffer in) {
        in.get();
        in.get();
        windowFrames = in.getShort() & 0xFFFF;
        int equipment = in.getInt();
        in.getInt();
        int frameBytes = in.getShort() & 0xFFFF;
        return answer(0x10, 19, ByteBuffer.allocate(19).put((byte) 18).putShort((short) 0).putShort((short) windowFrames)
                .putInt(equipment).putInt(0).putShort((short) 1).putShort((short) 2).putShort((short) frameBytes));
    }

    /**
     * Broadcast start: [len][type][equipment type 2][n][version n][length 4][frame 1][CRC 2][1 2]
     * [2 2][frame 2]. Answer [6][result 0][4 reserved].
     */
    private byte[] broadcastStart(ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        in.getShort();
        byte[] version = new byte[in.get() & 0xFF];
        in.get(version);
        int length = in.getInt();
        in.position(in.position() + 1 + 2 + 4);
        int frame = in.getShort() & 0xFFFF;
        if (length < 0 || frame == 0) {
            return error(0x41, 3);
        }
        beginReceive(type, length, frame);
        state.setPendingVersion(new String(version, StandardCharsets.US_ASCII).trim());
        return answer(0x11, 7, ByteBuffer.allocate(7).put((byte) 6));
    }

    /**
     * Frame: [length 2][type][frame number 2][n 2][n bytes]; no answer. The frame numbered
     * broadcast.lose is missed the first time it comes, as a frame lost on the way.
     */
    private void broadcastFrame(ByteBuffer in) {
        in.getShort();
        int type = in.get() & 0xFF;
        int index = in.getShort() & 0xFFFF;
        int n = in.getShort() & 0xFFFF;
        if (!lost && index == Integer.parseInt(state.property("broadcast.lose", "-1"))) {
            lost = true;
            return;
        }
        if (type == inType && (long) index * inFrame + n <= inData.length) {
            in.get(inData, index * inFrame, n);
            inFrames.set(index);
        }
    }

    /**
     * Check of the current window: [3][0][frames received 2] when none is missing (the next check
     * covers the next window), else a bitmap of the missing frames follows, first frame in bit 7.
     */
    private byte[] broadcastCheck() {
        int frames = inFrame == 0 ? 0 : (inData.length + inFrame - 1) / inFrame;
        int first = checkWindow * windowFrames;
        byte[] missing = new byte[(windowFrames + 7) / 8];
        boolean lost = false;
        for (int i = 0; i < windowFrames && first + i < frames; i++) {
            if (!inFrames.get(first + i)) {
                missing[i / 8] |= (byte) (0x80 >> (i % 8));
                lost = true;
            }
        }
        int got = inFrames.get(first, first + windowFrames).cardinality();
        if (!lost) {
            checkWindow++;
            return answer(0x16, 4, ByteBuffer.allocate(4).put((byte) 3).put((byte) 0).putShort((short) got));
        }
        return answer(0x16, 4 + missing.length,
                ByteBuffer.allocate(4 + missing.length).put((byte) (3 + missing.length)).put((byte) 0).putShort((short) got).put(missing));
    }

    /**
     * Activation (0x04 legacy, 0x14 core) and its progress (0x0D, 0x15), [1][type]. A consulted
     * package activates over a few seconds; a plain file at once. Progress answers
     * [3][type][code][percent]: code 1 while running, 0 when done, 2 when nothing was activated.
     */
    private byte[] activation(int sub, ByteBuffer in) {
        in.get();
        int type = in.get() & 0xFF;
        if (sub == 0x04 || sub == 0x14) {
            boolean upgrade = state.hasPendingVersion();
            state.startActivation();
            if (sub == 0x14) {
                return answer(0x14, 7, ByteBuffer.allocate(7).put((byte) 6));
            }
            return answer(0x04, 3, ByteBuffer.allocate(3).put((byte) 2).put((byte) type).put((byte) (upgrade ? 1 : 0)));
        }
        int progress = state.activationProgress();
        int code = progress < 0 ? 2 : progress < 100 ? 1 : 0;
        return answer(sub, 4, ByteBuffer.allocate(4).put((byte) 3).put((byte) type).put((byte) code).put((byte) Math.max(0, progress)));
    }

    // ------------------------------------------------------------------ reads

    /**
     * Batch read: [len][frame no][count] then [address 2][registers 1] per block. Answer: the same
     * header, then [address][registers][data] per block. Exception 2 if a register is not held,
     * 3 if the answer would not fit its length byte.
     */
    private byte[] batchRead(ByteBuffer in) {
        in.get();
        int frameNo = in.get() & 0xFF;
        int count = in.get() & 0xFF;
        ByteBuffer body = ByteBuffer.allocate(3 + count * 258);
        body.put((byte) 0).put((byte) frameNo).put((byte) count);
        for (int i = 0; i < count; i++) {
            int address = in.getShort() & 0xFFFF;
            int regs = in.get() & 0xFF;
            byte[] data = state.read(address, regs);
            if (data == null) {
                return error(0x41, 2);
            }
            body.putShort((short) address).put((byte) regs).put(data);
        }
        int length = body.position() - 1;
        if (length > 255) {
            return error(0x41, 3);
        }
        body.put(0, (byte) length);
        return answer(0x33, length + 1, body);
    }

    /**
     * History query: [10][page][item][start 4][end 4] (local seconds). Answer: [len][page][item]
     * [record count | 0x80 if another page follows] then records [time 4][4n][n values of 4].
     */
    private byte[] propertyQuery(ByteBuffer in) {
        in.get();
        int page = in.get() & 0xFF;
        int item = in.get() & 0xFF;
        long start = in.getInt() & 0xFFFFFFFFL;
        long end = in.getInt() & 0xFFFFFFFFL;
        final int perPage = 48;
        List<long[]> slots = state.history(item, start, end);
        int from = Math.min(slots.size(), page * perPage);
        int to = Math.min(slots.size(), from + perPage);
        ByteBuffer body = ByteBuffer.allocate(4 + 5 + perPage * 4);
        body.put((byte) 0).put((byte) page).put((byte) item);
        body.put((byte) ((to > from ? 1 : 0) | (to < slots.size() ? 0x80 : 0)));
        if (to > from) {
            body.putInt((int) slots.get(from)[0]).put((byte) ((to - from) * 4));
            for (int i = from; i < to; i++) {
                body.putInt((int) slots.get(i)[1]);
            }
        }
        int length = body.position() - 1;
        body.put(0, (byte) length);
        return answer(0x36, length + 1, body);
    }
}

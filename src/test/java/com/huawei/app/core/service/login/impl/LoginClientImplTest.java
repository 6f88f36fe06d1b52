/*
 * Checks the login handshake against a simulated device that replaces the Modbus transport. Each
 * frame the client writes goes to answer, which builds the device's reply for a challenge request
 * (0x24) or for the client's proof (0x25). The test then runs the main looper until the
 * LoginCallback reports success or failure. The device's key is SHA-256 of its password, and each
 * side's HMAC-SHA256 proof covers the other side's 16 random bytes.
 */
package com.huawei.app.core.service.login.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.huawei.link.DataChannel;
import com.huawei.link.DataReceiver;
import com.huawei.app.core.service.login.api.LoginCallback;
import com.huawei.app.core.service.login.api.LoginManager;
import com.huawei.fusionhome.solarmate.common.SolarApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Login over the app's Modbus TCP protocol against a device holding a password: each side proves
 * it knows the password by HMAC-SHA256, keyed with SHA-256(password), over the other's 16 random
 * bytes (0x41 0x24 challenge, 0x41 0x25 answer).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginClientImplTest {
    /**
     * Fresh random bytes for each test; the client must return HMAC(key, challenge) to be
     * accepted.
     */
    private final byte[] challenge = new byte[16];
    private byte[] key;
    /**
     * When false, the device sends 32 zero bytes in place of its own proof, so the client cannot
     * verify it.
     */
    private boolean deviceKnowsPassword = true;
    private Integer success;
    private int[] failure;

    @Before
    public void attachDevice() throws Exception {
        key = MessageDigest.getInstance("SHA-256").digest("Pv@2019".getBytes(StandardCharsets.UTF_8));
        new SecureRandom().nextBytes(challenge);
        SolarApplication.getInstance().getModbusProtocol().setTransport(new DataChannel() {
            private DataReceiver receiver;

            @Override
            public void setDataReceiver(DataReceiver r) {
                receiver = r;
            }

            @Override
            public int write(byte[] frame) {
                // A null reply means the frame is not function 0x41, and the device stays silent.
                final byte[] reply = answer(frame);
                if (reply != null) {
                    receiver.post(() -> receiver.onReceive(reply));
                }
                return 0;
            }
        });
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Frames carry a 7-byte header, so byte 7 is the function code and byte 8 the subcommand.
     */
    private byte[] answer(byte[] frame) {
        ByteBuffer pdu = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        if (frame[7] != 0x41) {
            return null;
        } else if (frame[8] == 0x24) {
            pdu.put(new byte[]{0x41, 0x24, 17}).put(challenge);
        } else {
            // Bytes 10 to 25 hold the client's 16 random bytes, which the device signs back as its
            // proof.
            byte[] salt = Arrays.copyOfRange(frame, 10, 26);
            // Byte 26 gives the length of the field before the proof, and the byte just before the
            // proof gives the proof's length. For example, a value of 9 puts the proof length at
            // byte 36 and the proof at byte 37.
            int proofAt = 28 + frame[26];
            byte[] proof = Arrays.copyOfRange(frame, proofAt, proofAt + frame[proofAt - 1]);
            boolean match = Arrays.equals(proof, hmac(key, challenge));
            // The status short is written little-endian because the pdu buffer uses that order.
            pdu.put(new byte[]{0x41, 0x25, 36, (byte) (match ? 0 : 1), 32})
                    .put(deviceKnowsPassword ? hmac(key, salt) : new byte[32]).putShort((short) (match ? 1 : 3));
        }
        // The reply copies bytes 0 to 3 and the unit byte of the request. The length field counts
        // the unit byte plus the pdu; for the challenge reply that is 1 + 19 = 20, for 26 bytes in
        // all.
        return ByteBuffer.allocate(7 + pdu.position()).put(frame, 0, 4)
                .putShort((short) (pdu.position() + 1)).put(frame[6]).put(pdu.array(), 0, pdu.position()).array();
    }

    private void login(String password) throws InterruptedException {
        LoginManager.getInstance().login("installer", password, new LoginCallback(new Handler(Looper.getMainLooper())) {
            @Override
            public void onSuccess(int passwordStatus) {
                success = passwordStatus;
            }

            @Override
            public void onFailureDetail(int result, int passwordStatus) {
                failure = new int[]{result, passwordStatus};
            }
        });
        // Polls for at most 500 rounds of about 10 ms each, stopping early once a callback has
        // fired.
        for (int i = 0; i < 500 && success == null && failure == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void rightPasswordLogsInWithDeviceStatus() throws Exception {
        login("Pv@2019");
        assertNull(failure);
        assertEquals(Integer.valueOf(1), success);
    }

    @Test
    public void wrongPasswordOrUnprovenDeviceFails() throws Exception {
        login("Pv@2020");
        // A proof that does not match makes the device send result 1 and status 3.
        assertEquals(196865, failure[0]);
        assertEquals(3, failure[1]);

        failure = null;
        // The client's proof matches here, but the device's reply is not a valid HMAC, so the
        // login must still fail.
        deviceKnowsPassword = false;
        login("Pv@2019");
        assertNull(success);
        assertEquals(196864, failure[0]);
    }
}

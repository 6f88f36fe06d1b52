/*
 * Logs in through a two-step challenge exchange over ModbusProtocol and can change the password.
 * LoginStartRequest's reply supplies a 16-byte challenge. LoginChallengeRequest then sends a
 * random salt, the user name and a proof that CryptoUtils computes from the challenge and a
 * SHA-256 of the password, and checks the device's proof over the salt. sendRequest encodes each
 * step and passes its reply to parseResponse. A nonzero code ends in failLogin; success ends in
 * finishLogin. Credentials, salt, challenge and session keys live in fields shared between the
 * steps.
 */
package com.huawei.app.core.service.login.impl;

import android.os.Handler;

import com.huawei.util.log.Logger2;
import com.huawei.util.common.CryptoUtils;
import com.huawei.app.core.protocol.api.ResponseHandler;
import com.huawei.app.core.protocol.modbus.ModbusBuffers;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.heartbeat.HeartBeatManager;
import com.huawei.app.core.service.login.api.LoginCallback;
import com.huawei.app.core.service.login.api.LoginClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * return login result asynchronously.
 */
public class LoginClientImpl extends LoginClient {
    public LoginClientImpl(ModbusProtocol modbus, Handler handler) {
        super(handler);
        this.modbus = modbus;
    }

    @Override
    public int login(String username, String password, LoginCallback callback) {
        // While loggingIn is set, a second call returns 196868 without sending. finishLogin or
        // failLogin clears the flag.
        if (loggingIn) {
            Logger2.info("", "logging in...");
            return 196868;
        }
        this.username = username;
        this.password = password;
        loggingIn = true;
        sendRequest(new LoginStartRequest(), callback);
        return 0;
    }

    @Override
    public int changePassword(String username, String oldPassword, String newPassword, LoginCallback callback) {
        // Does not check or set loggingIn. A successful change still goes through finishLogin,
        // which starts the heartbeat.
        return sendRequest(new ChangePasswordRequest(username, oldPassword, newPassword), callback);
    }

    /**
     * Sends with a 10 s timeout and the default retries. If encode fails, the callback gets 196880
     * and 0 is returned without sending. A nonzero protocol result, such as the base timeout code,
     * becomes failure 196881 with that result as status. Otherwise the reply is read past its
     * 3-byte header by parseResponse, which may send the next step itself.
     */
    private int sendRequest(final Request request, final LoginCallback callback) {
        Logger2.info("", request.toString() + " request");

        byte[] requestData = request.encode();
        if (null == requestData) {
            failLogin(callback, 196880, 0);
            return 0;
        }

        return modbus.send(requestData, 10000, new ResponseHandler(getHandler()) {
            @Override
            public void onResponse(int result, byte[] data) {
                Logger2.info("", request.toString() + " response=" + String.format("%X", result));
                if (0 != result)
                {
                    failLogin(callback, 196881, result);
                    return;
                }

                ByteBuffer recvDataBuf = ModbusBuffers.wrapResponse(data);
                result = request.parseResponse(recvDataBuf, callback);
                if (0 != result)
                {
                    // passwordStatus is whatever a parseResponse last stored, which may be from an
                    // earlier reply.
                    failLogin(callback, result, passwordStatus);
                }
            }
        });
    }

    /**
     * Clears loggingIn so another login may start, then starts the heartbeat and posts the status
     * to onSuccess.
     */
    private void finishLogin(final LoginCallback callback, final int result) {
        loggingIn = false;
        HeartBeatManager.getInstance().startHeartBeat();
        callback.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * The error counterpart of finishLogin: it stops the heartbeat and posts the code and status
     * to onFailureDetail.
     */
    private void failLogin(final LoginCallback callback, final int result, final int status) {
        loggingIn = false;
        HeartBeatManager.getInstance().stop();
        callback.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailureDetail(result, status);
            }
        });
    }

    /**
     * Frame layout is errorCode byte, 65, cmd, length. The capacity is fixed, so writing past
     * bufferSize throws BufferOverflowException.
     */
    private ByteBuffer newPacket(int bufferSize, byte cmd, byte length) {
        return ModbusBuffers.allocateFrame(bufferSize, (byte)getErrorCode(), cmd).put(length);
    }

    /**
     * First step: a frame with command 36, length 1 and a single zero byte. The reply must start
     * with 17, followed by the 16 challenge bytes the second step uses.
     */
    private class LoginStartRequest implements Request {
        @Override
        public byte[] encode()
        {
            ByteBuffer buf = newPacket(100, (byte)36,(byte)1);
            buf.put((byte)0);
            // Trims the 100-byte buffer to what was written: 4 header bytes plus 1 gives 5.
            return Arrays.copyOf(buf.array(), buf.position());
        }

        @Override
        public int parseResponse(ByteBuffer buffer, LoginCallback callback) {
            if (buffer.get() != 17) {
                return 196882;
            }
            buffer.get(challenge, 0, 16);
            // Chains the second step from inside the response handler; loggingIn stays set until
            // that step ends.
            sendRequest(new LoginChallengeRequest(), callback);
            return 0;
        }

        @Override
        public String toString() {
            return "login 1st challenge";
        }
    }

    /**
     * secondary challenge of login phase.
     */
    private class LoginChallengeRequest implements Request {
        @Override
        public byte[] encode() {
            // Draws a fresh salt into the shared field on each encode, so parseResponse checks
            // against the salt of the latest send.
            byte[] bUserName = username.getBytes(Charset.defaultCharset());
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            byte[] hash = computeProof(challenge);
            if (hash == null) {
                return null;
            }
            // Goes into the length byte, so values above 127 wrap negative. With a 5-byte name
            // and a 32-byte hash: 16+1+5+1+32 = 55. The 100-byte buffer holds 4 header bytes plus
            // this, so with a 32-byte hash the name can be at most 46 bytes.
            int length = salt.length + 1 + bUserName.length + 1 + hash.length;
            ByteBuffer buf = newPacket(100, (byte)37, (byte)length);
            buf.put(salt);
            buf.put((byte)bUserName.length);
            buf.put(bUserName);
            buf.put((byte)hash.length);
            buf.put(hash);
            return Arrays.copyOf(buf.array(), buf.position());
        }

        /**
         * Returns null when hashing the password fails; encode then returns null, which
         * sendRequest reports as 196880.
         */
        private byte[] computeProof(byte[] challenge) {
            byte[] key = CryptoUtils.sha256(password);
            if (key == null) {
                return null;
            }
            return CryptoUtils.hmacSha256(challenge, key);
        }

        @Override
        public int parseResponse(ByteBuffer buffer, LoginCallback callback) {
            // Reply after the header: command, result, hash length, hash, then a little-endian
            // 16-bit status. On command 84, a 16-byte IV and a 32-byte session key follow.
            byte cmd = buffer.get();

            if (cmd < 36)
            {
                return 196882;
            }
            byte result = buffer.get();
            byte hashLength = buffer.get();
            // hashLength is a signed byte, so only 0 to 127 pass, and never more than the bytes
            // that remain.
            if (hashLength < 0 || hashLength > buffer.remaining()) {
                return 196882;
            }
            byte[] hash = new byte[hashLength];
            buffer.get(hash, 0, hashLength);
            if (result == 0) {
                // The device must return the same proof computed over this client's salt; a
                // mismatch fails with 196864.
                if (!Arrays.equals(hash, computeProof(salt))) {
                    return 196864;
                }
                // order() changes the buffer for every later read; the session fields below are
                // plain byte copies, which the order does not affect.
                short status = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                Logger2.info("", "challenge login OK, modify psw:" + status);
                boolean encrypt = cmd == 84 ? true : false;
                if (encrypt) {
                    /*
                        get session iv and key.
                     */
                    buffer.get(sessionIv, 0, 16);
                    buffer.get(sessionKey, 0, 32);
                }
                // The short status is widened to int, so 0xFFFF reaches onSuccess as -1.
                finishLogin(callback, status);
                return 0;
            } else {
                // Kept so sendRequest reports it as the status next to code 196865.
                passwordStatus = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                Logger2.debug("", "challenge login fail:" + String.format("%X", passwordStatus));
                return 196865;
            }
        }

        @Override
        public String toString() {
            return "login 2nd challenge";
        }
    }

    /**
     * requet of modify password
     */
    private class ChangePasswordRequest implements Request {
        private String username;
        private String oldPassword;
        private String newPassword;

        public ChangePasswordRequest(String username, String oldPassword, String newPassword) {
            this.username = username;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        public byte[] encode() {
            byte[] bUserName = username.getBytes(Charset.defaultCharset());
            SecureRandom random = new SecureRandom();
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);

            byte[] keyOld = CryptoUtils.sha256(oldPassword);
            byte[] keyNew = CryptoUtils.sha256(newPassword);
            if (keyOld == null || keyNew == null) {
                return null;
            }

            byte[] encryptByKey0 = CryptoUtils.aes256Cbc(keyOld, keyNew, nonce, true);
            byte[] encryptByKey1 = CryptoUtils.aes256Cbc(newPassword.getBytes(Charset.defaultCharset()), keyOld, nonce, true);

            if (encryptByKey0 == null || encryptByKey1 == null) {
                return null;
            }

            // Each length-prefixed field adds one prefix byte, and one more byte carries the
            // constant 1. With 32-byte ciphertexts, a 5-byte name and the 16-byte nonce:
            // 1+32+1+32+1+32+1+1+5+1+16 = 123, inside the 1000-byte buffer.
            int length = 1 + encryptByKey0.length + 1 + encryptByKey1.length + 1 + encryptByKey1.length + 1 + 1 + bUserName.length + 1 + nonce.length;
            ByteBuffer buf = newPacket(1000, (byte)38, (byte)length);
            buf.put((byte)encryptByKey0.length);
            buf.put(encryptByKey0);
            buf.put((byte)encryptByKey1.length);
            buf.put(encryptByKey1);
            buf.put((byte)encryptByKey1.length);
            buf.put(encryptByKey1);
            buf.put((byte)1);
            buf.put((byte)bUserName.length);
            buf.put(bUserName);
            buf.put((byte)nonce.length);
            buf.put(nonce);
            return Arrays.copyOf(buf.array(), buf.position());
        }

        @Override
        public int parseResponse(ByteBuffer buffer, LoginCallback callback) {
            // The reply must start with 1, followed by a result byte. Result 0 finishes with
            // status 0 through finishLogin.
            if (buffer.get() != 1)
            {
                return 196882;
            }
            byte result = buffer.get();
            // The raw result becomes passwordStatus, which sendRequest reports along with code
            // 196867.
            passwordStatus = result;
            if (result == 0) {
                Logger2.debug("", "change psw ok");
                finishLogin(callback, 0);
                return 0;
            } else {
                Logger2.debug("", "change psw result:" + String.format("%X", result));
                return 196867;
            }
        }

        @Override
        public String toString() {
            return "modify password";
        }
    }

    /**
     * One step of the exchange: encode gives the frame, or null on a crypto failure; parseResponse
     * reads the reply past its header and returns 0 or an error code for failLogin.
     */
    private interface Request {
        public byte[] encode();

        public int parseResponse(ByteBuffer result, LoginCallback callback);
    }

    private boolean loggingIn = false;
    private String username = null;
    private String password = null;
    /**
     * Last password status read from a reply; later failures reuse it until it is overwritten.
     */
    private short passwordStatus = 0;

    /**
     * salt and challenge are refilled on each login. sessionIv and sessionKey are only written on
     * an encrypted reply and otherwise keep their earlier contents.
     */
    private byte salt[] = new byte[16];
    private byte challenge[] = new byte[16];
    private byte sessionIv[] = new byte[16];
    private byte sessionKey[] = new byte[32];

    private ModbusProtocol modbus;
}

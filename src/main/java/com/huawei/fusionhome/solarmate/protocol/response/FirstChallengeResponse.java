/*
 * Handles the first challenge reply. It accepts the reply only when the sub-function code is 0x24
 * and the length byte is 17. It then copies 16 bytes from offset 10 as the challenge and generates
 * a fresh 16-byte random value. That value is stored hex-encoded in preferences under PWD_S_RAND,
 * where loadRandom reads it back.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.HashUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.security.SecureRandom;
import java.util.Arrays;

public class FirstChallengeResponse extends Response {

    private static final String KEY_PWD_S_RAND = "PWD_S_RAND";

    private int childFunCode;

    private int dataLength;

    private boolean isSuccess;

    private byte[] challenge = new byte[16];

    @Override
    public Response resolve(byte[] request, byte[] response) {
        super.resolve(request, response);
        if (isResolveOk()) {
            this.childFunCode = ByteUtils.byteToInt(response[8]);
            this.dataLength = ByteUtils.byteToInt(response[9]);
            if(childFunCode == 0x24 && dataLength == 17) {
                isSuccess = true;
                // The copy length comes from the 16-byte initial array, so challenge always ends
                // up 16 bytes long. An array shorter than 26 bytes gets zero padding.
                this.challenge = Arrays.copyOfRange(response, 10, 10 + challenge.length);
                generateChallenge();
            }else{
                // On a mismatch, challenge keeps its earlier contents and no new random value is
                // stored.
                isSuccess = false;
            }
        }

        return this;
    }


    @Override
    public String toString() {
        return "FirstChallengeResponse{" +
                "childFunCode=" + childFunCode +
                ", dataLength=" + dataLength +
                ", isSuccess=" + isSuccess +
                '}';
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    /**
     * Decodes the hex string most recently written by generateChallenge.
     */
    public static byte[] loadRandom() {
        return HashUtil.hexToBytes(PreferencesUtils.getInstance().getString(KEY_PWD_S_RAND));
    }

    public void generateChallenge() {
        byte[] R_RAND = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(R_RAND);
        PreferencesUtils.getInstance().putString2(KEY_PWD_S_RAND, HashUtil.bytesToHex(R_RAND) );
        Logger2.error("FirstChallengeResponse","R_RAND generated");
    }
}

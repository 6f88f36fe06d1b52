/*
 * Builds the second challenge request. It writes 0x41, sub-code 0x25 and a one-byte data length.
 * Then come the random bytes from FirstChallengeResponse.loadRandom, a user name length byte and
 * the name in the platform default charset. Last are a length byte of 32 and the bytes decoded
 * from the hex login key. The user name is read from preferences when the object is created and
 * the random bytes are loaded in the constructor. Each command therefore captures whatever those
 * stores hold at that moment.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.protocol.response.FirstChallengeResponse;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.HashUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 第二次挑战请求指令
 */
public class SecondChallengeRequestCommand extends BaseCommand {
    /**
     * Field initialisers run before the constructor body, so this name is already set when the
     * constructor encodes it.
     */
    String userName = PreferencesUtils.getInstance().getString("USER_NAME");
    private byte[]randomNumber =new byte[16];//挑战码
    private  byte [] authCode =new byte[32];//校验Hash码

    private int funCode3;
    private int childFunCode;
    private int userNameLen;
    private byte [] userNameBytes;
    private int  authCodeLen;
    private int dataLen;




    public SecondChallengeRequestCommand(int funCode, String name,String loginkey) {
        super(funCode, name);
        this.funCode3 = 0x41;
        this.childFunCode = 0x25;
        // The caller passes the total byte count as funCode, and the data length excludes the
        // three header bytes, so 61 gives 58.
        this.dataLen = funCode - 3 ;
        this.randomNumber = FirstChallengeResponse.loadRandom();
        // Encoding depends on the platform default charset, so a non-ASCII name can yield a
        // different byte count on another device.
        userNameBytes = userName.getBytes(Charset.defaultCharset());
        this.userNameLen = userNameBytes.length;
        // Sent as a fixed 32, independent of the decoded key's actual length.
        authCodeLen =32;
        this.authCode = HashUtil.hexToBytes(loginkey);
    }

    @Override
    public String toString() {
        return "secondChallengeRequestCommand{" +
                "strUserName='" + userName + '\'' +
                ", funCode=" + funCode3 +
                ", childFunCode=" + childFunCode +
                ", sRAND=" + Arrays.toString(randomNumber) +
                ", userNameLen=" + userNameLen +
                ", userName=" + Arrays.toString(userNameBytes) +
                ", authCodeLen=" + authCodeLen +
                ", authCode=" + Arrays.toString(authCode) +
                ", dataLen=" + dataLen +
                '}';
    }

    @Override
    public byte[]toBytes() {
        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) funCode3);
        builder.append((byte) childFunCode);
        builder.append((byte) dataLen);
        builder.append(this.randomNumber);
        builder.append((byte)userNameLen);
        builder.append(this.userNameBytes);
        builder.append((byte)authCodeLen);
        builder.append(this.authCode);
        return builder.toByteArray();
    }
}

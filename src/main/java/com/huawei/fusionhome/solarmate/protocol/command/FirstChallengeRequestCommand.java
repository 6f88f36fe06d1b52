/*
 * Builds the fixed four-byte request that opens the challenge exchange: 0x41, sub-code 0x24, then
 * 0x01 and 0x00. Nothing is configurable, so every instance sends the same bytes under the name
 * ResponseFactory maps to FirstChallengeResponse.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 第一次挑战请求类
 */
public class FirstChallengeRequestCommand extends BaseCommand {

    private int funCode;
    private int childFunCode;
    private int userData1;
    private int userData2;

    /**
     * The 4 given to the base class matches the four single bytes toBytes writes.
     */
    public FirstChallengeRequestCommand() {
        super(4, "FirstChallengeRequestCommand");
        this.funCode = 0x41;
        this.childFunCode = 0x24;
        this.userData1 = 0x1;
        this.userData2 = 0x0;
    }

    @Override
    public byte[] toBytes() {

        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) funCode);
        builder.append((byte) childFunCode);
        builder.append((byte) userData1);
        builder.append((byte) userData2);
        return builder.toByteArray();
    }

    @Override
    public String toString() {
        return "FirstChallengeRequestCommand{" + "funCode=" + funCode + ", childFunCode=" + childFunCode
                + ", userData1=" + userData1 + ", userData2=" + userData2 + '}';
    }
}

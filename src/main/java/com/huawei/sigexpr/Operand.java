/*
 * Carries one value through the parser. It holds the text result, a numeric type code from literal
 * parsing, the raw bytes from a SIG lookup or right shift, and, for getSignatures, a group,
 * instance and signature id triple.
 */
package com.huawei.sigexpr;

/**
 *
 * operand type.
 *
 */
public class Operand {
    private String text;
    private int type;
    private int groupId = 0;
    private int instanceId = 0;
    private int signatureId = 0;
    private byte[] bytes;

    public Operand() {
        // Text starts as "", so an operator that fails or finds no match leaves an empty string
        // rather than null.
        text = "";
    }

    public Operand(int groupId, int instanceId, int signatureId) {
        this.groupId = groupId;
        this.instanceId = instanceId;
        this.signatureId = signatureId;
        text = "";
    }

    public int getGroupId() {
        return groupId;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getSignatureId() {
        return signatureId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    /**
     * Parses the text as an integer.
     *
     * @return the number, or 0 if the text is not an integer
     */
    public int getNumber() {
        int result_num = 0;
        try {
            result_num = Integer.parseInt(text);
        } catch (Exception e) {
        }
        return result_num;
    }

    public void setText(String statement) {
        this.text = statement;
    }

    public void setBytes(byte[] orignalBytes) {
        // Stores the given array itself, not a copy, so later changes to that array show through
        // getBytes.
        this.bytes = orignalBytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}

/*
 * Holds a command name and an int that subclasses set to the byte length of their toBytes output;
 * TcpHeadCommand sends that int as its length field.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

/**
 * 请求命令基类
 */
public abstract class BaseCommand {

    private String name;

    private int funCode;

    public BaseCommand(int funCode, String commandName) {
        this.funCode = funCode;
        this.name = commandName;
    }

    public String getName() {
        return name;
    }

    public abstract byte[] toBytes();

    public short getFunCode() {
        return (short) funCode;
    }

    /**
     * Replaces the value with offset plus one rather than adding to it: an offset of 5 gives 6.
     */
    public void advanceFunCode(short offset) {
        this.funCode = offset + 1;
    }
}

/*
 * Describes one file to transfer: type code, name, size, content and retry settings. Content is
 * copied both on set and on get, so callers never share the stored array.
 */
package com.huawei.filetransfer.upload;

public class FileInfo {

    private int type;

    private String name;

    private int size;

    private byte[] content;

    private int maxAttempts;

    private int retryDelay;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getContent() {
        return (content == null) ? null : content.clone();
    }

    /**
     * A null argument throws NullPointerException here, while getContent returns null until
     * content has been set.
     */
    public void setContent(byte[] content) {
        this.content = content.clone();
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }
}

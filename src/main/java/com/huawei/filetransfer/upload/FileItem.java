package com.huawei.filetransfer.upload;

/**
 * Per-file result: data on success; on failure data stays null and offset holds the failure code.
 */
public class FileItem {

    private FileInfo info;

    private byte[] data;

    private int offset;

    public FileInfo getInfo() {
        return info;
    }

    public void setInfo(FileInfo info) {
        this.info = info;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}

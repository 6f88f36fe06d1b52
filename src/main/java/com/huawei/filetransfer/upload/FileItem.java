package com.huawei.filetransfer.upload;

/**
 * Per-file result: data on success; on failure data stays null and errorCode holds the failure
 * code.
 */
public class FileItem {

    private FileInfo info;

    private byte[] data;

    private int errorCode;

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

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}

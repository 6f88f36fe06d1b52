package com.huawei.fusionhome.solarmate.entity;

import java.io.Serializable;

/**
 * A local file to send to the device and the file type it goes under (for example 114 to 116
 * for the root certificate, user certificate and key). Serializable so a list of entries can
 * travel in an Intent.
 */
public class FileEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String filePath;
    private final int fileType;

    public FileEntry(String filePath, int fileType) {
        this.filePath = filePath;
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileType() {
        return fileType;
    }
}

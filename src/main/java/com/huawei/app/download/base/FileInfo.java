/*
 * Holds one file's metadata, fed tag by tag through applyProperty, plus transfer settings set
 * through setters, and loads the file content lazily from basePath plus fileName. setBasePath has
 * to come before the FilePath tag, because applyProperty builds fullPath at that moment.
 * loadFileData then reads fullPath and caches the bytes. getCrcValue and loadFileData treat a CRC
 * or length of 0 as not given and derive the value from the file itself.
 */
package com.huawei.app.download.base;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.util.common.FormatUtils;
import com.huawei.util.log.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Describes one file to download: properties from applyProperty, transfer settings and content
 * that is loaded on demand. BroadcastDownloader reads the frame size, the window size and the
 * frame timeout (the wait after each frame it sends).
 */
public class FileInfo {

    /**
     * 帧大小: 传输一帧的字节数
     */
    private int frameSize;

    /**
     * 滑窗大小: 一次性传输帧的个数
     */
    private int windowSize;

    /**
     * 超时时间: 等待响应的超时时间
     */
    private int frameTimeout;

    /**
     * 基本路径，用FilePath拼接形成完整路径。
     */
    private String basePath = null;

    /**
     * 文件名: 对应FilePath
     */
    private String fileName = null;

    /**
     * 全路径名称: 由基准目录basePath+fileName拼装出来的路径
     */
    private String fullPath = null;

    /**
     * 文件类型: 对应TypeName
     */
    private String fileType = null;
    /**
     * 文件类型编号TypeCode
     */
    private int typeCode = 0;

    /**
     * 设备类型: 对应EquipmentType
     */
    private int equipmentType = 0;

    /**
     * Set and read only through its accessors; no tag in applyProperty touches it.
     */
    private int pageCount = 0;

    /**
     * 厂商编码: 对应Manufacturer
     */
    private String manufacturer = null;

    /**
     * 文件版本号: 对应SoftwareVersion
     */
    private String softwareVersion = null;

    /**
     * 文件CRC校验值: 对应CRCValue
     */
    private int crcValue = 0;

    /**
     * Set from the TypeDescription tag.
     */
    private String typeDescription = null;

    private String extraInfo = null;

    /**
     * 文件长度, 单位字节
     */
    private int fileLength = 0;

    /**
     * 文件内容数据
     */
    private byte[] fileData = null;

    /**
     * Unknown tags fall to the default branch and are ignored; numeric tags go through
     * FormatUtils.parseIntOrHex, and a tag seen twice overwrites the earlier value.
     */
    public void applyProperty(String tag, String value) {

        switch (tag) {
            case "FilePath":
                fileName = value;
                // basePath is read now, so a later setBasePath does not change fullPath.
                fullPath = basePath + fileName;
                break;
            case "CRCValue":
                crcValue = FormatUtils.parseIntOrHex(value);
                break;
            case "FileLength":
                fileLength = FormatUtils.parseIntOrHex(value);
                break;
            case "EquipmentType":
                equipmentType = FormatUtils.parseIntOrHex(value);
                break;
            case "Manufacturer":
                manufacturer = value;
                break;
            case "TypeCode":
                typeCode = FormatUtils.parseIntOrHex(value);
                break;
            case "TypeDescription":
                typeDescription = value;
                break;
            case "TypeName":
                fileType = value;
                break;
            case "SoftwareVersion":
                softwareVersion = value;
                break;
            default:
                break;
        }
    }

    public int getTypeCode() {
        return this.typeCode;
    }
    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getEquipmentType() {
        return this.equipmentType;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public int getCrcValue() {

        // A CRC of 0 counts as not provided, so it is computed from loadFileData and cached; a
        // file whose real CRC is 0 is recomputed on every call.
        if (this.crcValue == 0) {
            // 未提供校验值时根据文件内容计算
            crcValue = ByteUtils.computeCrc(this.loadFileData());
        }
        return crcValue;
    }

    public int getFileLength() {
        return this.fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the cached array when present; otherwise it reads fullPath. A failed open, a failed
     * read or an empty read returns a fresh empty array and caches nothing, so the next call tries
     * the file again.
     */
    public byte[] loadFileData() {
        if (this.fileData != null) {
            return this.fileData;
        }

        FileInputStream fis = null;
        try {
            File file = new File(this.fullPath);
            // A fileLength of 0 means not given, so the size on disk is used; e.g. a 4096-byte
            // file gives a 4096-byte buffer and sets fileLength to 4096.
            if (this.fileLength == 0) {
                this.fileLength = (int) file.length();
            }

            byte[] data = new byte[this.fileLength];
            fis = new FileInputStream(file);
            // One read call fills the buffer; only a result of 0 or -1 counts as failure.
            if (fis.read(data) <= 0) {
                return new byte[0];
            }

            fis.close();
            this.fileData = data;
            return data;
        } catch (FileNotFoundException e) {
            Logger2.info("", e.getMessage());
        } catch (IOException e) {
            Logger2.info("", e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger2.info("", e.getMessage());
                }
            }
        }
        return new byte[0];
    }

    /**
     * Replaces the cached content, so loadFileData returns this array without touching the file.
     */
    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public String toString() {
        // getCrcValue here can read and checksum the whole file when no CRC was provided.
        return "[Filename=" + this.getFileName() + ", FileType=" + String.format("%X", this.getTypeCode()) + ", FileCrc="
                + String.format("%X", this.getCrcValue()) + ", Version=" + this.getSoftwareVersion() + ", FileLength="
                + this.getFileLength() + "]";
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public int getFrameTimeout() {
        return frameTimeout;
    }

    public void setFrameTimeout(int frameTimeout) {
        this.frameTimeout = frameTimeout;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}

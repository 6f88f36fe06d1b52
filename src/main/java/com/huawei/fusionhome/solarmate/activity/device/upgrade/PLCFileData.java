/*
 * Holds the decoded contents of a PLC file: file version, CCO version, serial number, STA count
 * and one PLCData (RS-485 address plus version) per STA. Each setter turns a raw byte slice into
 * its field. setSTALength must run before setData, because setData loops mStaCount times over
 * 48-byte records.
 */
package com.huawei.fusionhome.solarmate.activity.device.upgrade;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 文件内容：
        FileVersion                  4字节     4
        CCOSoftWare   CCO的版本    30字节    34
        CCOProductSerial          20字节   60
        STALength  sta个数    2字节     72
        之后每个STA占48字节：485地址2字节，版本30字节
 */
public class PLCFileData {
    public static final String TAG = "PLCFileData";
    public int mVersionCode;
    public String mCCOVersion;
    public String mSN;
    public int mStaCount;
    public ArrayList<PLCData> mData = new ArrayList<>();

    public class PLCData{
        public int m485Address;
        public String mVersion;

        /**
         * Fills this instance and returns it: bytes 0–2 give the address and bytes 2–32 the ASCII
         * version, trimmed; any length other than 48 gives null.
         */
        public PLCData wrapData(byte[] data) {
            if (data != null && data.length == 48) {
                PLCData d = this;
                int address = ByteUtils.toInt(Arrays.copyOfRange(data, 0, 2));
                d.m485Address = address;
                try {
                    d.mVersion = new String(Arrays.copyOfRange(data, 2, 32), "ASCII").trim();
                } catch (UnsupportedEncodingException e) {
                    Logger2.error(TAG, " msg = " + e.getMessage(), e);
                }
                return d;
            }
            return null;
        }
    }

    public void setFileVersion(byte[] versionCode) {
        this.mVersionCode = ByteUtils.toInt(versionCode);
    }

    public void setCcoVersionCode(byte[] ccoVersion) {
        try {
            this.mCCOVersion = new String(ccoVersion, "ASCII").trim();
        } catch (UnsupportedEncodingException e) {
            Logger2.error(TAG, " msg = " + e.getMessage(), e);
            // Falls back to an empty string so later readers get no null.
            this.mCCOVersion = "";
        }
    }

    public void setSN(byte[] sn) {
        try {
            this.mSN = new String(sn, "ASCII").trim();
        } catch (UnsupportedEncodingException e) {
            Logger2.error(TAG, " msg = " + e.getMessage(), e);
            this.mSN = "";
        }
    }

    public void setSTALength(byte[] length) {
        mStaCount = ByteUtils.toInt(length);
    }

    /**
     * Replaces earlier records. copyOfRange pads with zeros past the end, so a short last record
     * is still 48 bytes. For example, 3 STAs with 100 data bytes gives records at 0, 48 and 96,
     * the last one mostly zeros; a 4th at 144 starts past the end, throws, and the loop stops.
     */
    public void setData(byte[] data) {
        mData.clear();
        int i = 0;
        int begin = 0;
        while (i < mStaCount) {
            try {
                PLCData r = new PLCData().wrapData(Arrays.copyOfRange(data, begin, begin + 48));
                if (r != null) {
                    mData.add(r);
                }
                i++;
                begin += 48;
            } catch (Exception e) {
                break;
            }
        }
    }
}

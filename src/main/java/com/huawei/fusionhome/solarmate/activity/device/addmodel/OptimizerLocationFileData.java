/*
 * Holds a module location layout decoded from a binary file. OptimizerLocationFileParser fills the
 * header fields through the byte-array setters, then setData splits the body into 32-byte records,
 * one PvModuleInfo each. mInvertNum comes from the header and bounds how many records setData
 * reads, so setInvertNum must run before setData. The nested PLCItem decodes a separate 70-byte
 * record with the same leading fields as OptimizerFileData.PLCItem, but without the 0xff handling
 * used there.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.PvModuleInfo;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class OptimizerLocationFileData {
    private static final String TAG = "OptimizerLocationFileData";
    /**
     * Null until setFileVersionName runs, unlike the empty default in OptimizerFileData.
     */
    public String mVersionName;
    public int mTime;
    public String mInvertSn;
    public int mInvertNum;
    public int mReservedZeroRow;
    public int mReservedZeroCol;
    public int mReservedOneRow;
    public int mReservedOneCol;
    public int mMatrixWidth;
    public int mMatrixLength;
    public int mDescribeLenth;
    public String mDescribe;
    public ArrayList<PvModuleInfo> mItems= new ArrayList<>();

    /**
     * ASCII decoding plus trim strips trailing spaces and NUL padding. The fallback is an empty
     * string.
     */
    public void setFileVersionName(byte[] data) {
        try {
            mVersionName = new String(data, "ASCII").trim();

        } catch (UnsupportedEncodingException e) {

            mVersionName = "";
        }
    }
    public void setTime( byte[]  value) {
        mTime = ByteUtils.bytesToInt(value);
    }
    /**
     * Decodes the inverter serial the same way, with the same empty-string fallback.
     */
    public void setInvertSn( byte[]  value) {
        try {
            mInvertSn = new String(value, "ASCII").trim();

        } catch (UnsupportedEncodingException e) {

            mInvertSn = "";
        }

    }
    @Override
    public String toString() {
        return "OptimizerLocationFileData{" +
                "mVersionName='" + mVersionName + '\'' +
                ", mTime=" + mTime +
                ", mInvertSn='" + mInvertSn + '\'' +
                ", mInvertNum=" + mInvertNum +
                ", mReservedZeroRow=" + mReservedZeroRow +
                ", mReservedZeroCol=" + mReservedZeroCol +
                ", mReservedOneRow=" + mReservedOneRow +
                ", mReservedOneCol=" + mReservedOneCol +
                ", mMatrixWidth=" + mMatrixWidth +
                ", mMatrixLength=" + mMatrixLength +
                ", mDescribeLenth=" + mDescribeLenth +
                ", mDescribe='" + mDescribe + '\'' +
                ", mItems=" + mItems +
                '}';
    }

    /**
     * Decodes two bytes through ByteUtils.bytesToShort. This count bounds the record loop in
     * setData.
     */
    public void setInvertNum( byte[]  value) {
        mInvertNum = ByteUtils.bytesToShort(value);
    }

    /**
     * These setters store whatever ByteUtils.bytesToInt returns for the slice the parser passes,
     * with no further checks.
     */
    public void setReservedZeroRow( byte[]  value) {
        mReservedZeroRow = ByteUtils.bytesToInt(value);
    }
    public void setReservedZeroCol( byte[]  value) {
        mReservedZeroCol = ByteUtils.bytesToInt(value);
    }
    public void setReservedOneRow( byte[]  value) {
        mReservedOneRow = ByteUtils.bytesToInt(value);
    }
    public void setReservedOneCol( byte[]  value) {
        mReservedOneCol = ByteUtils.bytesToInt(value);
    }

    public void setMatrixWidth( byte[]  value) {
        mMatrixWidth = ByteUtils.bytesToInt(value);
    }
    public void setMatrixLength( byte[]  value) {
        mMatrixLength = ByteUtils.bytesToInt(value);
    }
    public void setmDescribeLenth( byte[]  value) {
        mDescribeLenth = ByteUtils.bytesToInt(value);
    }
    public void setmDescribe( byte[]  value) {
        try {
            mDescribe = new String(value, "ASCII").trim();

        } catch (UnsupportedEncodingException e) {

            mDescribe = "";
        }
    }
    /**
     * Each 32-byte record holds a 20-byte ASCII serial at 0-19, then six two-byte numbers at
     * 20-31: PV number, opposite location number, x, y, rotation angle and group. Example:
     * mInvertNum 3 with a 70-byte body reads records at 0 and 32, then reads the third from 64
     * with only 6 real bytes. Any exception ends the loop without discarding earlier items.
     */
    public void setData( byte[]  value) {
        // Clearing first makes a repeated call replace the list rather than append to it.
        mItems.clear();
        int len = 0;
        for (int i = 0; i < mInvertNum; i++) {
            PvModuleInfo item = new PvModuleInfo();
            try {

                // At or past the end the loop stops, keeping the items already parsed. A short
                // tail is zero-padded instead.
                if (len >= value.length) {
                    break;
                }
                byte[]  subValue = Arrays.copyOfRange(value, len, len + 32);


                item.setPlcSn( new String(Arrays.copyOfRange(subValue, 0, 20),"ASCII").trim());
                item.setPvNo( ByteUtils.bytesToShort(Arrays.copyOfRange(subValue, 20, 22),0));
                item.setOppositeLocNo(ByteUtils.bytesToShort(Arrays.copyOfRange(subValue, 22, 24),0));
                item.setXLocation(ByteUtils.bytesToShort(Arrays.copyOfRange(subValue, 24, 26),0));
                item.setYLocation(ByteUtils.bytesToShort(Arrays.copyOfRange(subValue, 26, 28),0));
                item.setRotateAngle(ByteUtils.bytesToShort(Arrays.copyOfRange(subValue, 28, 30),0));
                item.setGroupNo(ByteUtils.bytesToShort(Arrays.copyOfRange(subValue, 30, 32),0));

                mItems.add(item);
                len += 32;
            } catch (Exception e) {
                break;
            }
        }
    }


    /**
     * Decodes a 70-byte record: four two-byte numbers at 0-7, a 20-byte serial at 8-27 and a
     * 30-byte version at 28-57. Bytes 58-69 are ignored. Unlike OptimizerFileData.PLCItem, it
     * keeps the default equals and hashCode.
     */
    public static class PLCItem implements Serializable {


        private static final long serialVersionUID = -7092466350673763901L;
        public String mVersionCode ;
        public String mSN ;
        public int mAddress, mOnline, mID, mIndex;
        public boolean isSelect;

        public boolean isSelect() {
            return isSelect;
        }

        public void setSelect(boolean select) {
            isSelect = select;
        }

        @Override
        public String toString() {
            return mAddress + ":" + mOnline + ":" + mID + ":" + mIndex
                    + ":" + mSN + ":" + mVersionCode;
        }

        /**
         * Returns null for any length other than 70, otherwise fills and returns this item. If
         * decoding fails, the strings keep their previous values, which are null for a new item.
         */
        public PLCItem wrapData(byte[]  value) {
            if (value == null || value.length != 70)
                return null;

            mAddress = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 0, 2));
            mOnline = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 2, 4));
            mID = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 4, 6));
            mIndex = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 6, 8));
            try {
                mSN = new String(Arrays.copyOfRange(value, 8, 28),"ASCII").trim();
                mVersionCode = new String(Arrays.copyOfRange(value, 28, 58),"ASCII").trim();

            } catch (UnsupportedEncodingException e) {

                Logger2.debug("mVersionCode", "mVersionCode");
            }

            return this;
        }
    }

}

/*
 * Holds an optimizer list decoded from a binary file. The parser fills the header fields through
 * the setters, then setData cuts the body into fixed-size records, decodes each with a nested
 * PLCItem, and finally regroups them by system ID. setData depends on state set earlier:
 * mVersionName chooses the record size (70 bytes for V100, 78 for V101) and mPLCLength caps the
 * record count, so both setters must run first. PLCItem also carries live readings and selection
 * flags through plain getters and setters, and its equality rests on its text form.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptimizerFileData implements Serializable {
    private static final long serialVersionUID = 96565447240672L;
    public static final String TAG = "OptimizerFileData";
    /**
     * Empty until setFileVersionName runs. setData matches it exactly against V100 or V101, so any
     * other value yields no items.
     */
    public String mVersionName = "";
    public int mSpecialCode;
    public int mLength;
    public int mPLCLength;
    /**
     * Filled by setData in file order, then reordered in place by writedatabyzuchuan.
     */
    public ArrayList<PLCItem> mItems = new ArrayList<PLCItem>();

    @Override
    public String toString() {
        return mVersionName + ":" + mSpecialCode + ":" + mLength + ":" + mPLCLength + ":" + mItems;
    }

    /**
     * Decodes the bytes as ASCII and trims them, which strips trailing spaces and NUL padding, so
     * a zero-padded four-byte field still equals V100. The empty-string fallback makes setData
     * skip every record.
     */
    public void setFileVersionName(byte[] data) {
        try {
            mVersionName = new String(data, "ASCII").trim();

            Logger2.debug(TAG, "fileVersionName:" + mVersionName);
        } catch (UnsupportedEncodingException e) {
            Logger2.warn(TAG, "UnsupportedEncodingException  msg : " + e.getMessage(), e);

            mVersionName = "";
        }
    }

    /**
     * Each of these three setters decodes two bytes with ByteUtils.bytesToShort. The special code
     * and total length are only stored and printed.
     */
    public void setSpecialCode(byte[] value) {
        mSpecialCode = ByteUtils.bytesToShort(value);
    }

    public void setLength(byte[] value) {
        mLength = ByteUtils.bytesToShort(value);
    }

    /**
     * The count read here is the loop bound in setData, so a zero or negative value leaves mItems
     * empty.
     */
    public void setPLCLength(byte[] value) {
        mPLCLength = ByteUtils.bytesToShort(value);
    }

    /**
     * Walks the body with a running offset len that advances by a full record size on every pass,
     * whether or not that record decoded. An item that comes back null is skipped and later
     * records are still tried. An exception from the copy ends the loop but keeps the items
     * already added. Example: V101 with mPLCLength 2 and a 156-byte body reads records at 0 and
     * 78.
     */
    public void setData(byte[] value) {
        // Clearing first means a repeated call replaces the items rather than appending to them.
        mItems.clear();

        int len = 0;
        for (int i = 0; i < mPLCLength; i++) {
            PLCItem item = new PLCItem();
            try {
                if (mVersionName.equals("V100")) {
                    // Record i starts at i*70, so the third record (i=2) starts at 140.
                    // A short tail gives a short copy, which wrapData rejects. If the start is past
                    // the end it throws, which stops the loop below.
                    item = item.wrapData(Arrays.copyOfRange(value, len, Math.min(len + 70, value.length)));
                    len += 70;

                } else if (mVersionName.equals("V101")) {
                    item = item.wrapData2(Arrays.copyOfRange(value, len, Math.min(len + 78, value.length)));
                    // V101 records carry an extra 20-byte name, hence 78 rather than 70.
                    len += 78;
                } else {
                    // An unknown version gives null on every pass, so the loop runs mPLCLength
                    // times without adding anything.
                    item = null;
                }

                if(item != null) {
                    mItems.add(item);
                    Logger2.debug(TAG, " mItems mVersionCode:" + item.mVersionCode + "mItems :" + item.mSN);
                }

            } catch (Exception e) {
                break;
            }
        }
        // Grouping runs on mItems itself, so the list is already reordered in place when setData
        // returns.
        writedatabyzuchuan(mItems);
    }

/**
 * Reorders the list in place into ascending mID, keeping items that share an mID together in their
 * original relative order. It buckets the items into lists keyed by mID, sorts the buckets by the
 * mID of each bucket's first element, then clears the list and refills it bucket by bucket.
 * Example: mIDs 3, 1, 3, 2 come out as 1, 2, 3, 3, with the two 3s in input order. An empty list
 * stays empty.
 */
public void writedatabyzuchuan(ArrayList<PLCItem> list) {
//    处理同id
    List<List<PLCItem>> sublistlist = new ArrayList<>();
    // HashMap iteration order is arbitrary, which is why the buckets are sorted afterwards.
    Map<Integer, List<PLCItem>> sublistmap = new HashMap<Integer, List<PLCItem>>();
    for (PLCItem person : list) {
        int bnm = person.mID;
        List<PLCItem> sublist = sublistmap.get(bnm);
        // 如果sublist为null则创建sublist子数组
        if (sublist == null) {
            sublist = new ArrayList<PLCItem>();
            sublist.add(person);
            sublistmap.put(person.mID, sublist);
        } else {
            sublist.add(person);
        }
    }


//将各分组添加到sublistlist中
    Set<Map.Entry<Integer, List<PLCItem>>> entries = sublistmap.entrySet();
    Iterator<Map.Entry<Integer, List<PLCItem>>> iterator = entries.iterator();
    while (iterator.hasNext()) {
        Map.Entry<Integer,  List<PLCItem>> next = iterator.next();
        sublistlist.add(next.getValue());
    }
    //对所有的数组按照里面元素的某个id属性进行排序
    Collections.sort(sublistlist, new IdComparator());

//    处理成一个完整的数组
    list.clear();
    Iterator<List<PLCItem>> iteratorsub = sublistlist.iterator();
    while (iteratorsub.hasNext()) {
        List<PLCItem> next = iteratorsub.next();
        for (PLCItem  yuansu : next) {
            list.add(yuansu);
        }
    }
}

    /**
     * Orders buckets by the mID of their first element. It never meets an empty bucket, because
     * each bucket is created holding the item that caused it.
     */
    private static class IdComparator implements Comparator, Serializable {
        @Override
        public int compare(Object o1, Object o2) {
            List<PLCItem> p1 = (List<PLCItem>) o1;
            List<PLCItem> p2 = (List<PLCItem>) o2;
            return compareById(p1,  p2);
        }

        public int compareById( List<PLCItem>  o1, List<PLCItem>  o2) {
            return (Integer.valueOf(o1.get(0).mID)).compareTo(Integer.valueOf(o2.get(0).mID));
        }
    }

    /**
     * One decoded optimizer record, plus fields for live readings and selection state that the
     * byte decoders here leave untouched.
     */
    public static class PLCItem implements Serializable {
        public int mAddress;//优化器地址
        public int mOnline;//优化器在线状态
        public int mID;//优化器系统ID
        public int mIndex;//通道索引
        public String mSN = "";
        public String mVersionCode = "";
        public String mOptName = "";
        public int outputlv;
        public int pvPower;
        public int alarm;
        public int outputdianya;
        public int outputdianliu;
        public int inputdianya;
        public int inputdianliu;
        public int wendu;
        public int statu;
        public int allfadianliang;
        public boolean isSelect;
        /**
         * Not part of toString, so it does not affect equals or hashCode.
         */
        public boolean isPlcData;
        public boolean isPlcData() {
            return isPlcData;
        }

        public void setPlcData(boolean plcData) {
            isPlcData = plcData;
        }


        /**
         * equals and hashCode both rely on this text, so adding or removing a field here changes
         * which items count as equal.
         */
        @Override
        public String toString() {
            return "PLCItem{" +
                    "mAddress=" + mAddress +
                    ", mOnline=" + mOnline +
                    ", mID=" + mID +
                    ", mIndex=" + mIndex +
                    ", mSN='" + mSN + '\'' +
                    ", mVersionCode='" + mVersionCode + '\'' +
                    ", mOptName='" + mOptName + '\'' +
                    ", outputlv=" + outputlv +
                    ", pvPower=" + pvPower +
                    ", alarm=" + alarm +
                    ", outputdianya=" + outputdianya +
                    ", outputdianliu=" + outputdianliu +
                    ", inputdianya=" + inputdianya +
                    ", inputdianliu=" + inputdianliu +
                    ", wendu=" + wendu +
                    ", statu=" + statu +
                    ", allfadianliang=" + allfadianliang +
                    ", isSelect=" + isSelect +
                    '}';
        }

        public int getOutputlv() {
            return outputlv;
        }

        public void setOutputlv(int outputlv) {
            this.outputlv = outputlv;
        }

        public int getPvPower() {
            return pvPower;
        }

        public void setPvPower(int pvPower) {
            this.pvPower = pvPower;
        }

        public int getAlarm() {
            return alarm;
        }

        public void setAlarm(int alarm) {
            this.alarm = alarm;
        }

        public int getOutputdianya() {
            return outputdianya;
        }

        public void setOutputdianya(int outputdianya) {
            this.outputdianya = outputdianya;
        }

        public int getOutputdianliu() {
            return outputdianliu;
        }

        public void setOutputdianliu(int outputdianliu) {
            this.outputdianliu = outputdianliu;
        }

        public int getInputdianya() {
            return inputdianya;
        }

        public void setInputdianya(int inputdianya) {
            this.inputdianya = inputdianya;
        }

        public int getInputdianliu() {
            return inputdianliu;
        }

        public void setInputdianliu(int inputdianliu) {
            this.inputdianliu = inputdianliu;
        }

        public int getWendu() {
            return wendu;
        }

        public void setWendu(int wendu) {
            this.wendu = wendu;
        }

        public int getStatu() {
            return statu;
        }

        public void setStatu(int statu) {
            this.statu = statu;
        }

        public int getAllfadianliang() {
            return allfadianliang;
        }

        public void setAllfadianliang(int allfadianliang) {
            this.allfadianliang = allfadianliang;
        }


        public boolean isSelect() {
            return isSelect;
        }

        public void setSelect(boolean select) {
            isSelect = select;
        }

        /**
         * Decodes a 70-byte V100 record into this item and returns it, or returns null for any
         * other length. Bytes 0-7 hold four two-byte numbers (address, online state, system ID,
         * channel index), 8-27 the 20-byte serial and 28-57 the 30-byte version. Bytes 58-69 are
         * not read.
         */
        public PLCItem wrapData(byte[] value) {
            if (value == null || value.length != 70)
                return null;

            mAddress = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 0, 2));
            mOnline = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 2, 4));
            mID = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 4, 6));
            mIndex = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 6, 8));

            try {
                int strStart = 8;
                int strEnd = strStart + 20;
                String sn = ByteUtils.bytesToHex(Arrays.copyOfRange(value, strStart, strEnd));
                // A serial that renders as twenty 0xff bytes in hex is treated as empty. Other
                // 0xff bytes are not zeroed here, unlike in the version below.
                if ("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff".equals(sn)) {//如果是空字符串
                    mSN = "";
                } else {
                    mSN = new String(Arrays.copyOfRange(value, strStart, strEnd), "ASCII").trim();
                }
                strStart = strEnd;
                strEnd = strStart + 30;
                String versionCode = ByteUtils.bytesToHex(Arrays.copyOfRange(value, strStart, strEnd));
                if ("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff".equals(versionCode)) {//如果是空字符串
                    mVersionCode = "";
                } else {
                    byte[] bytes = Arrays.copyOfRange(value, strStart, strEnd);
                    for (int i = 0; i < bytes.length; i++) {
                        // Turning 0xff padding into zeros lets trim remove it. Example: a version
                        // of two characters followed by 28 bytes of 0xff decodes to just those two
                        // characters.
                        if (bytes[i] == (byte) 0xff) {
                            bytes[i] = (byte) 0;
                        }

                    }
                    mVersionCode = new String(bytes, "ASCII").trim();
                }
            } catch (UnsupportedEncodingException e) {
                Logger2.warn(TAG, "msg = " + e.getMessage(), e);
            }

            // Returns the receiver, so the caller replaces its reference with the result and gets
            // null only when the length check failed.
            return this;
        }

        /**
         * Requires exactly 78 bytes. The first 58 bytes use the same layout as wrapData, then a
         * 20-byte name is read from bytes 58-77.
         */
        public PLCItem wrapData2(byte[] value) {
            if (value == null || value.length != 78)
                return null;

            mAddress = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 0, 2));
            mOnline = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 2, 4));
            mID = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 4, 6));
            mIndex = ByteUtils.bytesToShort(Arrays.copyOfRange(value, 6, 8));

            try {
                int strStart = 8;
                int strEnd = strStart + 20;
                String sn = ByteUtils.bytesToHex(Arrays.copyOfRange(value, strStart, strEnd));
                if ("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff".equals(sn)) {//如果是空字符串
                    mSN = "";
                } else {
                    mSN = new String(Arrays.copyOfRange(value, strStart, strEnd), "ASCII").trim();
                }
                strStart = strEnd;
                strEnd = strStart + 30;
                String versionCode = ByteUtils.bytesToHex(Arrays.copyOfRange(value, strStart, strEnd));
                if ("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff".equals(versionCode)) {//如果是空字符串
                    mVersionCode ="";
                } else {
                    byte[] bytes = Arrays.copyOfRange(value, strStart, strEnd);
                    for (int i = 0; i < bytes.length; i++) {
                        if (bytes[i] == (byte) 0xff) {
                            bytes[i] = (byte) 0;
                        }
                    }
                    mVersionCode = new String(bytes, "ASCII").trim();
                }
                strStart = strEnd;
                strEnd = strStart + 20;
                String name = ByteUtils.bytesToHex(Arrays.copyOfRange(value, strStart, strEnd));
                // Like the serial, the name is blanked only when all 20 bytes are 0xff.
                if ("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff".equals(name)) {//如果是空字符串
                    mOptName = "";
                } else {
                    mOptName = new String(Arrays.copyOfRange(value, strStart, strEnd), "ASCII").trim();
                }
            } catch (UnsupportedEncodingException e) {
                Logger2.warn(TAG, "UnsupportedEncodingException  msg : " + e.getMessage(), e);
            }

            return this;
        }

        /**
         * Two items are equal when their toString text matches, so items that differ only in
         * isPlcData compare equal. A non-PLCItem argument falls back to identity.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PLCItem)) {
                return super.equals(o);
            }
            return this.toString().equals(((PLCItem) o).toString());
        }

        @Override
        public int hashCode() {
            // Hashes the same text that equals compares, which keeps the two consistent.
            return this.toString().hashCode();
        }
    }
}

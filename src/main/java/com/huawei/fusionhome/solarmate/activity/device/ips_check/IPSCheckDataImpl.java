/*
 * Holds the check's parsed results and pushes them into five detail fragments. formatFragmentsData
 * stores five long arrays, and wrapFragmentData later hands them to fragments 0 to 4 in that
 * order; fragments 3 and 4 also get signal labels, the two-entry state array and the Hz display
 * mode. formatBooleanData and formatIntegerData each read a two-entry [supported, value] array and
 * return this so the calls can be chained.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import com.huawei.fusionhome.solarmate.logging.Logger2;

/**
 * ips check 内容数据类
 */
public class IPSCheckDataImpl implements IPSCheckData {
    public static final String TAG = "IPSCheckDataImpl";

    private boolean mBooleanData = false;

    public int mResultCode = 0;

    public int mIntegerData = -1;

    public int mSendValues;

    private long[] mData1;
    private long[] mData2;
    private long[] mData3;
    private long[] mData4;
    private long[] mData5;

    @Override
    public boolean isBooleanData() {
        return mBooleanData;
    }

    @Override
    public int getSendInteger() {
        return mSendValues;
    }

    @Override
    public void wrapFragmentData(IPSCheckDetailFragment[] IPSFragments, int[] datas) {
        // Indexes 0 to 4 are used below, so any other count is rejected and the fragments are left
        // as they were.
        if (IPSFragments == null || IPSFragments.length != 5) {
            Logger2.info(TAG, "data is error when wrap fragments");
            return;
        }

        // The two states decide which of the two label suffixes each fragment shows; see
        // IPSCheckDetailFragment.getSingalStr.
        if (datas == null || datas.length != 2) {
            Logger2.info(TAG, "datas is error when wrap fragments");
            return;
        }

        // 单点
        String[] signal = new String[]{"(81>S2)", "(81>S1)"};
        IPSFragments[3].wrapSingal(signal, datas);

        signal = new String[]{"(81<S2)", "(81<S1)"};
        IPSFragments[4].wrapSingal(signal, datas);

        // 内容
        IPSFragments[0].wrapData(mData1);
        IPSFragments[1].wrapData(mData2);
        IPSFragments[2].wrapData(mData3);

        // showHz must run before wrapData for these two fragments, because wrapData renders at
        // once using the current Hz flag.
        IPSFragments[3].showHz(true);
        IPSFragments[4].showHz(true);
        IPSFragments[3].wrapData(mData4);
        IPSFragments[4].wrapData(mData5);
    }

    @Override
    public void formatFragmentsData(long[] data1, long[] data2, long[] data3, long[] data4, long[] data5) {
        // 各个分类结果
        mData1 = data1;
        mData2 = data2;
        mData3 = data3;
        mData4 = data4;
        mData5 = data5;
    }

    @Override
    public IPSCheckData formatBooleanData(int[] datas) {
        // 可以检查的结果
        if (datas == null) {
            mBooleanData = false;
            return this;
        }
        if (datas.length != 2) {
            mBooleanData = false;
            return this;
        }

        // 是否支持
        if (datas[0] == 0) {
            return this;
        }
        if (datas[0] != 1) {
            return this;
        }

        // 是否具备
        mBooleanData = (datas[1] == 1);
        return this;
    }

    @Override
    public int getResultCode() {
        return mResultCode;
    }

    @Override
    public IPSCheckData formatIntegerData(int[] datas) {
        // 检测结果
        if (datas == null) {
            mBooleanData = false;
            return this;
        }
        if (datas.length != 2) {
            mBooleanData = false;
            return this;
        }

        // 是否支持
        if (datas[0] == 0) {
            return this;
        }
        if (datas[0] != 1) {
            return this;
        }

        // 是否具备
        mIntegerData = datas[1];
        return this;
    }

    @Override
    public int getIntegerData() {
        return mIntegerData;
    }

}

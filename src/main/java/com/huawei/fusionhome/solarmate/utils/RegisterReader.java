/*
 * Issues single-shot register reads through ConnectServiceUtil and turns the raw response bytes
 * into typed callbacks. The value at 43000 gives a time string or a timestamp, and 43006 gives a
 * time-zone label. The pair 37203 (search state) and 37206 (search result) gives search
 * availability or progress. Each method builds a RegisterRequest list, and its MapListener looks
 * results up by the same address keys. When the needed bytes are null, the time readers return
 * without calling back, while the search readers report false or SEARCH_START.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * 用于读取一些单个寄存器
 */
public class RegisterReader {

    /**
     * 寄存器值string结果回调
     */
    public interface StringCallback {
        void onStringResult(String result);
    }

    /**
     * 寄存器值long结果回调(时间戳)
     */
    public interface LongCallback {
        void onLongResult(long result);
    }

    /**
     * 寄存器值bool结果回调(是否可搜索)
     */
    public interface BoolCallback {
        void onBoolResult(boolean result);
    }

    /**
     * 设备搜索状态回调
     */
    public interface SearchStateCallback {
        /**
         * readSearchState passes the 37206 value as searchedAmount and the 37203 value as
         * progress.
         */
        void onSearchStateChanged(SearchState currentState, int searchedAmount, int progress);
    }

    /**
     * 设备搜索状态
     */
    public enum SearchState {
        /**
         * readSearchState chooses among these from the 37203/37206 pair.
         */
        SEARCH_START, // 搜索开始
        SEARCHING, // 搜索中
        SEARCH_SUCCESS, // 搜索成功
        SEARCH_FAIL // 搜索失败
    }

    /**
     * 读取一个时间字符串
     * @param callback 结果回调
     */
    public static void readStringValue(final StringCallback callback) {
        ArrayList<RegisterRequest> values = new ArrayList<>();
        values.add(new RegisterRequest(43000, 6));

        ConnectServiceUtil.readRegister(values, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                // results must contain key 43000. If its bytes are null, the callback is never
                // called.
                byte[] dataValues = results.get(43000).getResponseBytes();
                // 判断数据为空
                if (null == dataValues) {
                    return;
                }
                // 将byte数组转化为时间字符串
                String utcString = TimeUtils.bytesToTimeString(dataValues);
                // An empty conversion result is reported as "NA" rather than dropped.
                if (!TextUtils.isEmpty(utcString)) {
                    callback.onStringResult(utcString);
                } else {
                    callback.onStringResult("NA");
                }
            }
        });
    }

    /**
     * 读取一个UTC string(时区)
     * @param callback 结果回调
     */
    public static void readStringValueWithContext(final Context context,final StringCallback callback) {
        ArrayList<RegisterRequest> values = new ArrayList<>();
        values.add(new RegisterRequest(43006, 1));

        ConnectServiceUtil.readRegister(values, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                byte[] dataValues = results.get(43006).getResponseBytes();
                // 判断数据为空
                if (null == dataValues) {
                    return;
                }
                // 将byte数组转化为时区字符串
                String utcString = TimeUtils.getUtcLabel(context,dataValues);
                if (!TextUtils.isEmpty(utcString)) {
                    callback.onStringResult(utcString);
                } else {
                    callback.onStringResult("NA");
                }
            }
        });
    }

    /**
     * 读取一个UTC long(时间戳)
     *
     * @param callback 结果回调
     */
    public static void readLongValue(final LongCallback callback) {
        ArrayList<RegisterRequest> values = new ArrayList<>();
        values.add(new RegisterRequest(43000, 6));
        ConnectServiceUtil.readRegister(values, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                // Null bytes end the read silently, so the caller gets no timestamp.
                byte[] dataValues = results.get(43000).getResponseBytes();
                // 判断数据是否为空，然后将byte转为时间戳
                if (null == dataValues) {
                    return;
                }
                // 将byte转为时间戳
                long timestamp = TimeUtils.parseTimestamp(dataValues, true);
                callback.onLongResult(timestamp);
            }
        });
    }

    /**
     * 读取设备是否搜索
     *
     * @param callback 结果回调
     */
    public static void isSearchable(final BoolCallback callback) {
        ArrayList<RegisterRequest> values = new ArrayList<>();
        values.add(new RegisterRequest(37203, 1));
        // Both registers go in one request, so one onMap call sees both results.
        values.add(new RegisterRequest(37206, 1));
        ConnectServiceUtil.readRegister(values, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                RegisterResult registerResultSearchState =
                        results.get(37203);
                RegisterResult registerResultSearchResult =
                        results.get(37206);

                // 判断搜索状态数据是否为空
                if (null == registerResultSearchState.getResponseBytes()) {
                    callback.onBoolResult(false);
                    return;
                }
                // 获取设备搜索状态
                int searchState = ByteUtils.bytesToInt(registerResultSearchState.getResponseBytes());
                int searchResult;

                // 判断搜索结果数据是否为空，不为空则进行解析
                if (null == registerResultSearchResult.getResponseBytes()) {
                    // The result bytes are also required. Missing result bytes give false even
                    // when the state was read.
                    callback.onBoolResult(false);
                } else {
                    searchResult = ByteUtils.bytesToInt(
                            registerResultSearchResult.getResponseBytes());
                    // 对搜索结果进行解析
                    if ((searchState == 0 && searchResult == 0) || searchState == 65535
                            || (searchState == 100 && searchResult == 65535)) {
                        callback.onBoolResult(false);
                    } else {
                        callback.onBoolResult(true);
                    }
                }
            }
        });
    }

    /**
     * 读取设备搜索状态
     *
     * @param callback 结果回调
     */
    public static void readSearchState(final SearchStateCallback callback) {
        ArrayList<RegisterRequest> values = new ArrayList<>();
        values.add(new RegisterRequest(37203, 1));
        values.add(new RegisterRequest(37206, 1));
        ConnectServiceUtil.readRegister(values, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                RegisterResult registerResultSearchState =
                        results.get(37203);
                RegisterResult registerResultSearchResult =
                        results.get(37206);
                // Without state bytes, the callback reports SEARCH_START with amount and progress
                // both 0.
                if (registerResultSearchState.getResponseBytes() == null) {
                    callback.onSearchStateChanged(SearchState.SEARCH_START, 0, 0);
                    return;
                }

                // 获取设备的搜索状态
                int searchState = ByteUtils.bytesToInt(registerResultSearchState.getResponseBytes());

                // 判断搜索结果数据是否存在
                if (registerResultSearchResult.getResponseBytes() == null) {
                    // A state with no result still reports SEARCH_START, but progress carries the
                    // state value read.
                    callback.onSearchStateChanged(SearchState.SEARCH_START,
                            0, searchState);
                } else {
                    // 获取搜索结果
                    int searchResult = ByteUtils.bytesToInt(
                            registerResultSearchResult.getResponseBytes());
                    // The checks run in order: (0,0) is start, state 65535 is fail, (100,65535) is
                    // success, and anything else is searching. For example, state 100 with result
                    // 5 is SEARCHING, and state 65535 is SEARCH_FAIL whatever the result.
                    if (searchState == 0 && searchResult == 0) {
                        // 搜索开始
                        callback.onSearchStateChanged(SearchState.SEARCH_START,
                                searchResult, searchState);
                    } else if (searchState == 65535) {
                        // 搜索失败
                        callback.onSearchStateChanged(SearchState.SEARCH_FAIL,
                                searchResult, searchState);
                    } else if (searchState == 100 && searchResult == 65535) {
                        // 搜索成功
                        callback.onSearchStateChanged(SearchState.SEARCH_SUCCESS,
                                searchResult, searchState);
                    } else {
                        // 搜索中
                        callback.onSearchStateChanged(SearchState.SEARCHING,
                                searchResult, searchState);
                    }
                }
            }
        });
    }
}

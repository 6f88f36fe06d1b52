/*
 * Mutable holder for a single Android wifi ScanResult, with a plain getter and setter and no other
 * logic.
 */
package com.huawei.tcp;

import android.net.wifi.ScanResult;

/**
 * 封装 wifi 扫描结果。
 */
public class WifiScanHolder {
    private ScanResult scanResult;

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }
}

package com.huawei.fusionhome.solarmate.activity.device.addmodel;

/**
 * Receives the result value of a rapid-shutdown self-check, so the screen can refresh its last result.
 */
public interface PreviousCheckResultFresh {
    void freshPreviousCheckResult(int value);
}

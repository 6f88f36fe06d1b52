package com.huawei.heartbeat;

/**
 * provide unit id
 */
public interface HeartBeatCodeProvider {
    /**get unit id
     *
     * @return unit id
     */
    int getCode();
}

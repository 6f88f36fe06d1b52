/*
 * Common interface for protocol implementations; getType returns a numeric code for the protocol
 * kind.
 */
package com.huawei.app.core.protocol.api;

/**
 * protocol interface.
 */
public interface Protocol {
    public int getType();
}

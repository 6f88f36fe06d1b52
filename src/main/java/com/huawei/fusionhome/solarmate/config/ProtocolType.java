package com.huawei.fusionhome.solarmate.config;

/**
 * Protocol version of an inverter on the same bus, as its device identification reports it. It
 * chooses the register layout the grid parameters are sent in.
 */
public enum ProtocolType {
    V1,
    V2,
    V3
}

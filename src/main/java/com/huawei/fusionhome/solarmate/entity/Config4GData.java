package com.huawei.fusionhome.solarmate.entity;

import java.io.Serializable;

/**
 * The 4G module settings a write sends: the enable flag and, when enabling, the IP address and
 * subnet mask, each as register bytes.
 */
public class Config4GData implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] enable;
    public byte[] ip;
    public byte[] mask;
}

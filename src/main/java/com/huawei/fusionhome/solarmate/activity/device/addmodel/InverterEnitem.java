package com.huawei.fusionhome.solarmate.activity.device.addmodel;

/**
 * A found inverter as MyInverterAdapter lists it: its name and its status (0 offline, above 0 online).
 */
public class InverterEnitem {
    private String name;
    private int status;

    public InverterEnitem(String name, int status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }
}

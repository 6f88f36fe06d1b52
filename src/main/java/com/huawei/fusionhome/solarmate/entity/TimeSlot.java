/*
 * Serializable slot holding a name, start and end time, and price as strings, defaulting to
 * "00:00", "00:00", "0.0" and an empty name. The setters store values without parsing them or
 * checking that the start comes before the end.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.io.Serializable;

public class TimeSlot implements Serializable {
    public String endTime = "00:00";
    public String startTime = "00:00";
    /**
     * Kept as text, so any numeric use must parse it.
     */
    public String price = "0.0";
    public String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}

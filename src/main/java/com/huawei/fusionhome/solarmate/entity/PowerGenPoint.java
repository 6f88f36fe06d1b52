/*
 * One point of a power-generation series, a time label and its numeric value; with no setters,
 * values are fixed once built through the two-argument constructor.
 */
package com.huawei.fusionhome.solarmate.entity;

public class PowerGenPoint {

    private String time;
    private double value;

    @Override
    public String toString() {
        return "PowerGenForUserEntity{" +
                "times='" + time + '\'' +
                ", values=" + value +
                '}';
    }

    public PowerGenPoint(){

    }

    public PowerGenPoint(String time, double value) {
        this.time = time;
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public double getValue() {
        return value;
    }

}

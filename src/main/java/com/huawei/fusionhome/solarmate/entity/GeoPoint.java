/*
 * Holds a named point as latitude and longitude doubles, with no range check on either coordinate.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.io.Serializable;

/**
 * 功 能 : 一个地点
 */
public class GeoPoint implements Serializable {

    // 地点名称
    private String name;

    // 纬度
    private double latitude;

    // 经度
    private double longitude;

    /**
     * Gives the point 0, 0 with a null name, the same values the fields would have by default.
     */
    public GeoPoint() {
        super();
        this.latitude = 0;
        this.longitude = 0;
        this.name = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Takes the three values as given; a swapped latitude and longitude is not detected.
     */
    public GeoPoint(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

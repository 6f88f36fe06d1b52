/*
 * Serializable, mutable record of a station: site name, address parts, contact, capacity, peak
 * power, owner, time zone and remark, plus a generic name, type, counts and a set of boolean
 * flags. Most values pass straight through their setters. setCountry is the exception: it rewrites
 * two Chinese country names into English. siteName, capacity, peakPower, remark, description and
 * every flag have setters but no getters.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.io.Serializable;

public class StationInfo implements Serializable {

    /**
     * Separate from name: setSiteName fills this field, while getName and setName use name.
     */
    private String siteName;// 电站名称
    private String country;// 所在国家
    private String street;// 所在街道
    private String region;// 地区
    private String city;// 所在城市
    private String zipCode;// 邮政编码
    private String address;// 安装地址
    private String contact;// 联系人
    private String phone;// 联系电话
    /**
     * capacity and peakPower default to 0.0 and can only be written through this class.
     */
    private double capacity;// 容量
    private double peakPower;// 峰值功率
    private String owner;// 所有商
    private String timeZone;// 时区
    private String remark;// 备注

    /**
     * A second naming field, apart from siteName, backing getName and setName.
     */
    private String name;
    private int type;
    /**
     * Every boolean flag defaults to false and has a setter but no getter here.
     */
    private boolean active;
    private String description;
    private int count;
    private int level;
    private boolean shared;
    private boolean visible;
    private boolean editable;
    private boolean deleted;
    private boolean archived;
    private boolean starred;
    private boolean locked;
    private boolean hidden;
    private boolean synced;
    private boolean exported;
    private boolean imported;
    private boolean online;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        // Matches exactly, so "中国" becomes "China" and "中国台湾" becomes "China Taiwan", while a
        // value with extra spaces is kept as is; a null argument throws NullPointerException
        // because equals is called on it.
        if (country.equals("中国")) {
            this.country = "China";
        } else if (country.equals("中国台湾")) {
            this.country = "China Taiwan";
        } else {
            // Anything else, English names included, is stored unchanged.
            this.country = country;
        }
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    public void setPeakPower(double peakPower) {
        this.peakPower = peakPower;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Kept as a string with no parsing or format check.
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}

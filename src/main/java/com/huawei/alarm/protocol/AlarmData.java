package com.huawei.alarm.protocol;

/**
 * This is the base class used to indicate alarm's attributes.
 */
public class AlarmData {

    private long alarmId;
    private long sequence = 0;
    private int index = 0;
    private int type = 0;
    /**
     * Held as long; setTimestamp widens its int argument, keeping the sign.
     */
    private long timestamp = 0;
    private int channel;
    private String alarmName;
    private String description;
    private String location;
    private int count = 0;
    private int level = 0;
    private int reserved = 0;

    /**
     * Package-private, so only classes in this package can call it; other code creates ActiveAlarm
     * or HistoryAlarm instead.
     */
    AlarmData() {
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The Modbus parsers fill this from a 4-byte field of each record.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAlarmName(String name){
        alarmName = name;
    }

    /**
     *  set alarm description.
     * @param desc alarm description
     */
    public void setDescription(String desc){
        description = desc;
    }

    /**
     *  set alarm location.
     * @param loc alarm location
     */
    public void setLocation(String loc){
        location = loc;
    }

    public String getAlarmName(){
        return alarmName;
    }

    public String getDescription(){
        return description;
    }

    public String getLocation(){
        return location;
    }

    /**
     * set alarm id.
     * @param id alarm id
     */
    public void setAlarmId(long id) {
        alarmId = id;
    }

    /**
     * indicate alarm flag index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * set alarm flag index.
     * @param count indicate alarm flag index.
     */
    public void setIndex(int count) {
        this.index = count;
    }

    /**
     * get alarm channel id.
     */
    public int getChannel() {
        return channel;
    }

    /**
     * set alarm channel id.
     */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * get alarm level.
     */
    public int getLevel() {
        return level;
    }

    /**
     * set alarm level.
     * @param level alarm level
     */
    public void setLevel(int level) {
        this.level = level;
    }
}

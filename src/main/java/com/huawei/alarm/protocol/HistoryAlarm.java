package com.huawei.alarm.protocol;

/**
 * This is an entity class used to indicate history alarm's attributes;
 */
public class HistoryAlarm extends AlarmData {
    /**
     * Read from bytes 12 to 15 of each 24-byte history record.
     */
    private int clearTime;

    /**
     * set the time the alarm was cleared, in seconds (for history alarm).
     */
    public void setClearTime(int clearTime) {
        this.clearTime = clearTime;
    }

    /**
     * the time the alarm was cleared, in seconds (for history alarm).
     */
    public int getClearTime() {
        return clearTime;
    }

}

package com.huawei.alarm.protocol;

/**
 * This is an entity class used to indicate history alarm's attributes;
 */
public class HistoryAlarm extends AlarmData {
    /**
     * Read from bytes 12 to 15 of each 24-byte history record.
     */
    private int index2;

    /**
     * set event record index (for history alarm).
     */
    public void setIndex2(int count) {
        this.index2 = count;
    }

    /**
     * indicate event record index (for history alarm).
     */
    public int getIndex2() {
        return index2;
    }

}

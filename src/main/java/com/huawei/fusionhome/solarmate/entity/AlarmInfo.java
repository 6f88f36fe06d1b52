package com.huawei.fusionhome.solarmate.entity;

/**
 * One row of the alarm tables: the alarm's name, level, cause and repair suggestions.
 * repairFlag (unite_flag) tells how the suggestion is to be completed: 0 as it stands, 1 with a
 * line per MPPT, 2 with the PV string count.
 */
public class AlarmInfo {
    private final int alarmId;
    private final String alarmName;
    private final String alarmLevel;
    private final String reason;
    private final String repairSugg;
    private final String threeSugg;
    private final int childId;
    private final String suggestion;
    private final int repairFlag;

    public AlarmInfo(int alarmId, String alarmName, String alarmLevel, String reason, String repairSugg,
            String threeSugg, int childId, String suggestion, int repairFlag) {
        this.alarmId = alarmId;
        this.alarmName = alarmName;
        this.alarmLevel = alarmLevel;
        this.reason = reason;
        this.repairSugg = repairSugg;
        this.threeSugg = threeSugg;
        this.childId = childId;
        this.suggestion = suggestion;
        this.repairFlag = repairFlag;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public String getAlarmLevel() {
        return alarmLevel;
    }

    public String getReason() {
        return reason;
    }

    /** The repair_suggestion column. */
    public String getSuggestion() {
        return suggestion;
    }

    public int getRepairFlag() {
        return repairFlag;
    }
}

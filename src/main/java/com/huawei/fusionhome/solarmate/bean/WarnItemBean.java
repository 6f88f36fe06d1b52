package com.huawei.fusionhome.solarmate.bean;

/**
 * One alarm in the alarm list: what the alarm is (code, name, severity, cause, suggestion) and
 * one occurrence of it (id, times in epoch seconds as text, status). priority is derived from
 * the severity for sorting (5 major, 4 minor, 3 warning, 0 other).
 */
public class WarnItemBean {
    private int code;
    private String name;
    private String severity;
    private int level;
    private String reason;
    private String suggestion;
    private int address;
    private String configuredSeverity;
    private String id;
    private String time;
    private String startTime;
    private String endTime;
    private String status;
    private int priority;

    public WarnItemBean() {
    }

    public WarnItemBean(int code, String name, String severity, int level, String reason, String suggestion) {
        this.code = code;
        this.name = name;
        this.severity = severity;
        this.level = level;
        this.reason = reason;
        this.suggestion = suggestion;
    }

    public int getCode() {
        return code;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public int getAddress() {
        return address;
    }

    /**
     * The severity text configured for this alarm, or null.
     */
    public String getConfiguredSeverity() {
        return configuredSeverity;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}

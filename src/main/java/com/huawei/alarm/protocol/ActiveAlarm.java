package com.huawei.alarm.protocol;

/**
 * This is an entity class used to indicate active alarm's attributes;
 */
public class ActiveAlarm extends AlarmData {

}

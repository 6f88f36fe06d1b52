/*
 * Builds a query for one kind of recorded data of a device over a period. It writes 0x41, sub-code
 * 0x36, a fixed byte 0x0A, the device id byte, the query item's ordinal byte, then the period
 * start and end ints. The enabled flag is set by the constructor and is public, but toBytes does
 * not send it.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 查询自定义组合数据类型
 */
public class PropertyQueryCommand extends  BaseCommand{

    private int queryCount = 0x0A;

    private int funCode = 0x41;

    private  int childCode = 0x36;

    private  int deviceId;

    private QueryItem item;

    private int periodStart;

    private int periodEnd;

    /**
     * Public and mutable, so callers can change it after construction without a setter.
     */
    public boolean enabled = false;

    public PropertyQueryCommand(int deviceId, QueryItem item, int periodStart, int periodEnd, boolean isEnable) {
        super(13, "PropertyQueryCommand");
        this.deviceId = deviceId;
        this.item = item;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.enabled = isEnable;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(int periodStart) {
        this.periodStart = periodStart;
    }

    public int getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(int periodEnd) {
        this.periodEnd = periodEnd;
    }

    @Override
    public byte[] toBytes() {

        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) funCode);
        builder.append((byte) childCode);
        builder.append((byte) queryCount);
        // The device id is cast to a byte, so ids above 255 keep only their low eight bits.
        builder.append((byte) deviceId);
        // The item is sent by its declaration position: DAY_POWER is sent as 1 and
        // POWER_METER_RATE as 7. Reordering or inserting constants in QueryItem therefore changes
        // the byte on the wire.
        builder.append((byte) item.ordinal());
        builder.append(periodStart);
        builder.append(periodEnd);

        return builder.toByteArray();
    }

    public enum QueryItem {
        /**
         * 小时电量
         */
        HOUR_POWER,
        /**
         * 日电量
         */
        DAY_POWER,
        /**
         * 月电量
         */
        MONTH_POWER,
        /**
         * 年电量
         */
        YEAR_POWER,
        /**
         *逆变器功率
         */
        INVERTER_POWER,
        /**
         * 绝缘阻抗
         */
        ISO,
        /**
         * 充放电功率
         */
        CHARGE_DISCHARGE_POWER,
        /**
         *电表电量
         */
        POWER_METER_RATE,
    }
}

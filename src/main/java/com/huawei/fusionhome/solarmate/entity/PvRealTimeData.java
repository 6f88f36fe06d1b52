/*
 * Mutable holder for one real-time sample from a PV device: index, device layer id, bus number,
 * output level, power, alarm, output and input voltage and current, temperature, status and total
 * energy, all plain ints. The fields are public, so callers may write them directly or through
 * setters. index and deviceId have no accessors, and rs485 has only a setter, so those are read
 * through the fields. No unit or scaling is applied here.
 */
package com.huawei.fusionhome.solarmate.entity;

public class PvRealTimeData {
    /**
     * No getter or setter exists, so the field is read and written directly.
     */
    public int index; //索引
    public int deviceId;//设备层ID
    /**
     * Written through setRs485 or directly, but only ever read through the field.
     */
    public int rs485;//485总线
    public int outputLevel;
    public int pvPower;// 功率
    public int alarm;// 故障
    public int outputVoltage;// 电压
    public int outputCurrent;// 电流
    public int inputVoltage;// 子板电压值
    public int inputCurrent;// 子板电流值
    public int temperature; //  温度
    public int status; //状态
    public int totalEnergy;// 总发电量

    /**
     * The printed labels differ from the field names, so matching log output against these fields
     * needs care.
     */
    @Override
    public String toString() {
        return "PvRealTimeDataInfo{" +
                "mIndex=" + index +
                ", mId=" + deviceId +
                ", rs485=" + rs485 +
                ", outputlv=" + outputLevel +
                ", pvPower=" + pvPower +
                ", alarm=" + alarm +
                ", outputdianya=" + outputVoltage +
                ", outputdianliu=" + outputCurrent +
                ", inputdianya=" + inputVoltage +
                ", inputdianliu=" + inputCurrent +
                ", wendu=" + temperature +
                ", statu=" + status +
                ", allfadianliang=" + totalEnergy +
                '}';
    }

    public int getOutputLevel() {
        return outputLevel;
    }

    public void setOutputLevel(int outputLevel) {
        this.outputLevel = outputLevel;
    }

    public void setRs485(int rs485) {
        this.rs485 = rs485;
    }

    public int getPvPower() {
        return pvPower;
    }

    public void setPvPower(int pvPower) {
        this.pvPower = pvPower;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getOutputVoltage() {
        return outputVoltage;
    }

    public void setOutputVoltage(int outputVoltage) {
        this.outputVoltage = outputVoltage;
    }

    public int getOutputCurrent() {
        return outputCurrent;
    }

    public void setOutputCurrent(int outputCurrent) {
        this.outputCurrent = outputCurrent;
    }

    public int getInputVoltage() {
        return inputVoltage;
    }

    public void setInputVoltage(int inputVoltage) {
        this.inputVoltage = inputVoltage;
    }

    public int getInputCurrent() {
        return inputCurrent;
    }

    public void setInputCurrent(int inputCurrent) {
        this.inputCurrent = inputCurrent;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotalEnergy() {
        return totalEnergy;
    }

    public void setTotalEnergy(int totalEnergy) {
        this.totalEnergy = totalEnergy;
    }
}

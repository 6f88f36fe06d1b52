/*
 * Plain mutable holder for values read from an inverter and its dongle, with one public getter and
 * setter per field and no logic beyond storing. Setters store whatever they are given without
 * range checks, so the coded values listed in the field comments have to be checked wherever the
 * values are read. Most int fields, and the long time, start at Integer.MIN_VALUE instead of 0,
 * which keeps an unset field apart from a real code 0. Strings start empty and booleans start
 * false.
 */
package com.huawei.fusionhome.solarmate.activity;

/**
 * 介绍快捷操作参数实体类
 */
public class OperatingTableEntity {

    /**
     * Defaults to false until the setter runs; the class does not tie it to feDongleStatus, so the
     * two can disagree if only one of them is set.
     */
    private boolean feDongleExist;//是否存在扩展模块

    public boolean isFeDongleExist() {
        return feDongleExist;
    }

    public void setFeDongleExist(boolean feDongleExist) {
        this.feDongleExist = feDongleExist;
    }

    /**
     * No code list is given for this status, and unlike most ints here it starts at 0 rather than
     * Integer.MIN_VALUE, so 0 cannot tell an unread value from a read 0.
     */
    private int feDongleStatus;

    public int getFeDongleStatus() {
        return feDongleStatus;
    }

    public void setFeDongleStatus(int feDongleStatus) {
        this.feDongleStatus = feDongleStatus;
    }

    private boolean optEnable;//是否开启优化器功能
    /**
     * Starts as an empty string, so getOptVersionNum returns non-null unless setOptVersionNum is
     * passed null.
     */
    private String optVersionNum = "";//优化器升级版本号

    public boolean isOptEnable() {
        return optEnable;
    }

    public void setOptEnable(boolean optEnable) {
        this.optEnable = optEnable;
    }

    public String getOptVersionNum() {
        return optVersionNum;
    }

    public void setOptVersionNum(String optVersionNum) {
        this.optVersionNum = optVersionNum;
    }

    private boolean plcExist;//是否存在扩展模块PLC

    public boolean isPlcExist() {
        return plcExist;
    }

    public void setPlcExist(boolean plcExist) {
        this.plcExist = plcExist;
    }

    /**
     * 当前PLC频点/信道状态，默认为相应PLC频点(G3,1.8M),信道(协>C1:114000Hz,协>C2:110000Hz,协>C3:100000Hz,协>C4:130000Hz,iota:396000Hz,yota:33000Hz)
     * 2：华为PLC使用G3频点
     * 1：华为PLC使用H频点，只能识别出来的载波信道适合循迹
     * 0：华为PLC使用L频点
     * 3: iota
     * 4： yota
     */
    private int currentPLCStatus = Integer.MIN_VALUE;

    /**
     * Returns Integer.MIN_VALUE until set; codes 0 to 2 mean the same as in
     * readPLCFrequencyChannel (0 L, 1 H, 2 G3), while 3 and 4 appear only in this field.
     */
    public int getCurrentPLCStatus() {
        return currentPLCStatus;
    }

    public void setCurrentPLCStatus(int currentPLCStatus) {
        this.currentPLCStatus = currentPLCStatus;
    }

    /**
     * Integer.MIN_VALUE means no count has been stored, which keeps it apart from a real count of
     * 0 optimizers.
     */
    private int optNumber = Integer.MIN_VALUE;//优化器数量

    public int getOptNumber() {
        return optNumber;
    }

    public void setOptNumber(int optNumber) {
        this.optNumber = optNumber;
    }

    /**
     * 0 WiFi
     * 1 4G
     * 2 GPRS
     * 3 无模块WiFi
     */
    private int readDongleType = Integer.MIN_VALUE;//模块类型

    /**
     * Codes 0 to 3 follow the field comment; before the first set the value is Integer.MIN_VALUE,
     * so a test such as value == 0 for WiFi is false.
     */
    public int getReadDongleType() {
        return readDongleType;
    }

    public void setReadDongleType(int readDongleType) {
        this.readDongleType = readDongleType;
    }

    /**
     * 0:L频点（默认适合室内），
     * 1:H频点（能识别出来的载波信道适合循迹）
     * 2：G3频点（默认适合户外）
     */
    private int readPLCFrequencyChannel = Integer.MIN_VALUE;

    public int getReadPLCFrequencyChannel() {
        return readPLCFrequencyChannel;
    }

    public void setReadPLCFrequencyChannel(int readPLCFrequencyChannel) {
        this.readPLCFrequencyChannel = readPLCFrequencyChannel;
    }

    /**
     * 读取到的数据总数，2才为模拟信号值
     */
    private int readDataCount = Integer.MIN_VALUE;

    /**
     * The field comment treats 2 as the analog-signal case; the initial Integer.MIN_VALUE never
     * equals 2.
     */
    public int getReadDataCount() {
        return readDataCount;
    }

    public void setReadDataCount(int readDataCount) {
        this.readDataCount = readDataCount;
    }

    /**
     * 0(常规电池),1(磷酸铁锂电池)
     */
    private int batteryDischargeValue = Integer.MIN_VALUE;

    public int getBatteryDischargeValue() {
        return batteryDischargeValue;
    }

    public void setBatteryDischargeValue(int batteryDischargeValue) {
        this.batteryDischargeValue = batteryDischargeValue;
    }

    /**
     * No code list is given; it starts at Integer.MIN_VALUE like the other unset ints.
     */
    private int summerTimeStatus = Integer.MIN_VALUE;

    public int getSummerTimeStatus() {
        return summerTimeStatus;
    }

    public void setSummerTimeStatus(int summerTimeStatus) {
        this.summerTimeStatus = summerTimeStatus;
    }

    /**
     * 读取是否读机身ID的标记，2才为数值
     */
    private int readMachineIDMsg = Integer.MIN_VALUE;

    /**
     * Same convention as readDataCount: 2 marks a value, and the initial Integer.MIN_VALUE is not
     * 2.
     */
    public int getReadMachineIDMsg() {
        return readMachineIDMsg;
    }

    public void setReadMachineIDMsg(int readMachineIDMsg) {
        this.readMachineIDMsg = readMachineIDMsg;
    }

    /**
     * 首次上电标识
     * 初始为0，过程为1，结束为2
     */
    private int readFirstPowerIdentify = Integer.MIN_VALUE;

    /**
     * The field comment gives the sequence 0, 1, 2; Integer.MIN_VALUE sits outside it and means no
     * identify value has been stored yet.
     */
    public int getReadFirstPowerIdentify() {
        return readFirstPowerIdentify;
    }

    public void setReadFirstPowerIdentify(int readFirstPowerIdentify) {
        this.readFirstPowerIdentify = readFirstPowerIdentify;
    }

    /**
     * 是否存在远程写告警
     * 0:无
     * 1:有
     */
    private int remoteAlarm = Integer.MIN_VALUE;//远程告警

    public int getRemoteAlarm() {
        return remoteAlarm;
    }

    public void setRemoteAlarm(int remoteAlarm) {
        this.remoteAlarm = remoteAlarm;
    }

    /**
     * 系统时区
     */
    private int systemTimeZone = Integer.MIN_VALUE;

    public int getSystemTimeZone() {
        return systemTimeZone;
    }

    public void setSystemTimeZone(int systemTimeZone) {
        this.systemTimeZone = systemTimeZone;
    }

    /**
     * "当前系统时间"
     */
    private long systemTime = Integer.MIN_VALUE;

    /**
     * The initial Integer.MIN_VALUE is widened to long, so an unset time reads -2147483648, not
     * Long.MIN_VALUE.
     */
    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    /**
     * Starts at Integer.MIN_VALUE, so a count of 0 neighbor networks is a real stored value and is
     * distinct from unset.
     */
    private int neighborNetworkNum = Integer.MIN_VALUE;

    /**
     * "邻网数(所有电表上报的邻网数)"
     */
    public int getNeighborNetworkNum() {
        return neighborNetworkNum;
    }

    public void setNeighborNetworkNum(int neighborNetworkNum) {
        this.neighborNetworkNum = neighborNetworkNum;
    }

    /**
     * Besides 1 and 0 from the getter comment, Integer.MIN_VALUE means no state has been stored.
     */
    private int delayedActivationState = Integer.MIN_VALUE;//延迟激活状态

    /**
     * 延迟激活标志
     * 1->表示成功；0->表示失败；
     */
    public int getDelayedActivationState() {
        return delayedActivationState;
    }

    public void setDelayedActivationState(int delayedActivationState) {
        this.delayedActivationState = delayedActivationState;
    }

    /**
     * "软件版本(获取时若反馈全F时，不用处理,保值上一次有效值)"
     */

    private String softWareVersion = "";

    /**
     * The field comment says an all-F reply should keep the previous valid value; the setter
     * overwrites unconditionally, so that filtering has to happen before it is called.
     */
    public String getSoftWareVersion() {
        return softWareVersion;
    }

    public void setSoftWareVersion(String softWareVersion) {
        this.softWareVersion = softWareVersion;
    }

    /**
     * The same all-F rule as softWareVersion applies: callers filter before calling the setter.
     */
    private String dcdcVersion = "";

    /**
     * "DCDC版本(获取时若反馈全F时，不用处理,保值上一次有效值)"
     */

    public String getDcdcVersion() {
        return dcdcVersion;
    }

    public void setDcdcVersion(String dcdcVersion) {
        this.dcdcVersion = dcdcVersion;
    }

    /**
     * The three support flags and the three exist flags below are separate fields; the class does
     * not keep them consistent with each other.
     */
    private boolean supportWifi;//支持的WiFi模块

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public void setSupportWifi(boolean supportWifi) {
        this.supportWifi = supportWifi;
    }

    private boolean support4G;//支持的4G模块

    public boolean isSupport4G() {
        return support4G;
    }

    public void setSupport4G(boolean support4G) {
        this.support4G = support4G;
    }

    private boolean supportGPRS;//支持的GPRS模块

    public boolean isSupportGPRS() {
        return supportGPRS;
    }

    public void setSupportGPRS(boolean supportGPRS) {
        this.supportGPRS = supportGPRS;
    }

    private boolean wifiExist;

    public boolean isWifiExist() {
        return wifiExist;
    }

    public void setWifiExist(boolean wifiExist) {
        this.wifiExist = wifiExist;
    }

    private boolean fourGExist;

    public boolean isFourGExist() {
        return fourGExist;
    }

    public void setFourGExist(boolean fourGExist) {
        this.fourGExist = fourGExist;
    }

    private boolean gprsExist;

    public boolean isGprsExist() {
        return gprsExist;
    }

    public void setGprsExist(boolean gprsExist) {
        this.gprsExist = gprsExist;
    }

    /**
     * Integer.MIN_VALUE marks an unread 4G strength; this field is separate from
     * signalStrengthWifi.
     */
    private int signalStrength4G = Integer.MIN_VALUE;

    /**
     * 读取的4G信号强度值
     */
    public int getSignalStrength4G() {
        return signalStrength4G;
    }

    public void setSignalStrength4G(int signalStrength4G) {
        this.signalStrength4G = signalStrength4G;
    }

    /**
     * Per the getter comment, 0x01 and 0x02 come from bits 14 to 13 of the work parameters, and
     * any other value, including the initial Integer.MIN_VALUE, is not displayed.
     */
    private int dongleModelStatus = Integer.MIN_VALUE;

    /**
     * 模块状态(0x01:ana,0x02:dig,获取逆变器的工作参数中bit[14:13]位获取,其他值页面上不显示)
     */
    public int getDongleModelStatus() {
        return dongleModelStatus;
    }

    public void setDongleModelStatus(int dongleModelStatus) {
        this.dongleModelStatus = dongleModelStatus;
    }

    /**
     * Held as a String even though the getter comment lists byte codes 0xFF, 0x00 and 0x01, so
     * callers convert the code before storing it.
     */
    private String dongleStandard = "";

    /**
     * "扩展模块标准强电(0xFF:EU,0x00:AUST,0x01:IND，显示时：EU:L>N或L>PE;IND:L>N;AUST:任意两相)"
     */
    public String getDongleStandard() {
        return dongleStandard;
    }

    public void setDongleStandard(String dongleStandard) {
        this.dongleStandard = dongleStandard;
    }

    /**
     * The getter comment maps a reading from negative to zero onto 0% to 100%; the initial
     * Integer.MIN_VALUE lies below any such reading.
     */
    private int signalStrengthWifi = Integer.MIN_VALUE;


    /**
     * "扩展模块信号强度(0%~100%(范围：(负数～零)))"
     */
    public int getSignalStrengthWifi() {
        return signalStrengthWifi;
    }

    public void setSignalStrengthWifi(int signalStrengthWifi) {
        this.signalStrengthWifi = signalStrengthWifi;
    }

    /**
     * Held as a String; the getter comment numbers the states 1 to 5, and the empty default
     * matches none of them.
     */
    private String netWorkManagementStatus = "";

    /**
     * "组网管理状态(1.待建立,2.建立中,3.运行中,4.升级中,5.断链)"
     */
    public String getNetWorkManagementStatus() {
        return netWorkManagementStatus;
    }

    public void setNetWorkManagementStatus(String netWorkManagementStatus) {
        this.netWorkManagementStatus = netWorkManagementStatus;
    }

    /**
     * Starts at Integer.MIN_VALUE like the other coded ints; no code list is given.
     */
    private int changeFlow = Integer.MIN_VALUE;
    /**
     * 改造机型
     */
    public int getChangeFlow() {
        return changeFlow;
    }

    public void setChangeFlow(int changeFlow) {
        this.changeFlow = changeFlow;
    }
}

/*
 * Holds one shared table of signal points, fetched from the database by the fixed names list,
 * where a name's position is the index callers pass to getSignal and the int constants below name
 * some of those positions. The first getInstance call creates the object, and its constructor runs
 * setAllValues. That method clears the current list and calls loadPoints on the same thread, which
 * stores the query result in points and, only when it has exactly names.length entries, copies
 * fixed positions into the named fields behind the getters. The object's lock covers each reload
 * and each getSignal call, while the named fields are written under that lock and read through
 * plain getters without it.
 */
package com.huawei.fusionhome.solarmate.common;

import android.os.AsyncTask;

import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

//信号点注册表（单例），按名称从数据库加载
@SuppressWarnings("unused")
public class RegisterAddress {
    /**
     * Used only by the catch in loadPoints, which logs the exception message when assigning the
     * named fields from the loaded list fails.
     */
    private static final String TAG = "RegisterAddress";
    //按names顺序加载的信号点
    private List<SignalPoint> points = new ArrayList<SignalPoint>();

    /**
     * Set from position 122 of the loaded list. Like every named field, it stays null until some
     * load returns exactly names.length entries.
     */
    private SignalPoint plcStatus;//运行状态
    private SignalPoint gridsFrequency;//电网频率
    // 内置PID
    private SignalPoint builtInPID;//夜间脱网修复
    private SignalPoint builtInPIDStatus;//内置PID运行状态
    private SignalPoint builtInPIDVoltage;//PV负极对地电压
    private SignalPoint builtInPIDDirection;//内置PID补偿方向
    /**
     * Positions 119 to 121 feed pvOnlineNum, plcOnlineNum and optEnable. They come right after the
     * last hex constant (0x0076 = 118).
     */
    private SignalPoint pvOnlineNum; //优化器在线个数
    private SignalPoint plcOnlineNum; //DC-PLC组网个数
    private SignalPoint optEnable;//优化器开关
    //平台运维数据
    private SignalPoint clearActWarn;//清除活动告警
    private SignalPoint clearHistoryWarn;//清除历史发电量
    private SignalPoint clearWarn;//清除所有告警
    private SignalPoint remoteServer;//远程接入-网管服务器-signal id;
    private SignalPoint remotePort;//远程接入-网管服务器端口-signal id;
    private SignalPoint wifiName;//WiFi名称-signal id;
    private SignalPoint wifiEncrypt;//WiFi加密方式-signal id;
    private SignalPoint wifiPassword;//WiFi登录密码-signal id;
    //产品基本设置数据
    private SignalPoint gridCode;//电网标准码-signal id;
    private SignalPoint vLevel;//电压等级-signal id;
    private SignalPoint frequencyLevel;//频率等级-signal id;
    private SignalPoint outputMode;//输出方式-signal id;
    private SignalPoint sysTime;//系统时间-signal id;
    //储能接口数据
    private SignalPoint batType;//电池型号-signal id;
    private SignalPoint batAddr;//电池地址-signal id;
    private SignalPoint batWorkType;//工作模式-signal id;
    //电表接口数据
    private SignalPoint ammeterType;//电表类型-signal id;
    private SignalPoint ammeterAddr;//电表地址-signal id;
    //设备自身数据
    private SignalPoint firstPowerOn;//首次上电标识-signal id;
    private SignalPoint allInputPower;//逆变器总输入功率-signal id;
    private SignalPoint dayPower;//逆变器当日发电量-signal id;

    /**
     * Position 21. It has the same name string as position 35 (batInoutPower), so both fields are
     * looked up by one name.
     */
    private SignalPoint cnInOutPower;//储能系统充放电功率-signal id;
    private SignalPoint batSOC; //电池SOC-signal id;
    private SignalPoint valPower;//有功功率-signal id;
    private SignalPoint notValPower;//无功功率-signal id;
    private SignalPoint ammeterValPowerGen;//电表正向有功电量-signal id;
    private SignalPoint ammeterValPowerGen2;//电表反向有功电量-signal id;
    private SignalPoint ammeterValPower;//电表有功功率-signal id;
    /**
     * Position 28. Its name string is the same as at 144 (abPhaseVoltage), and the name at 29
     * (aCurrent) is the same as at 140 (aPhaseCurrent).
     */
    private SignalPoint abvol; //电网电压/电网AB线电压-signal id;
    private SignalPoint aCurrent; // 电网电流/电网A相电流-signal id;
    private SignalPoint pvCount; // pv个数-signal id;
    private SignalPoint type; // 型号-signal id;
    private SignalPoint allPowerGen; // 逆变器总发电量-signal id;
    private SignalPoint apName; //无线登录名称-signal id;
    private SignalPoint apPassword; // 无线登录密码-signal id;
    private SignalPoint batInoutPower; // 充放电功率-signal id;
    private SignalPoint esn; // 设备ESN特征码-signal id;
    private SignalPoint mcu1Ver; //MCU1版本-signal id;
    private SignalPoint delayUpgrade; //延迟升级-signal id;
    private SignalPoint apEncrypt;//WiFi-AP加密-signal;
    private SignalPoint wifiEnable;//WiFi接入-signal;

    //三相数据
    private SignalPoint aPhaseVoltage;//A相电压-signal id;
    private SignalPoint bPhaseVoltage;//B相电压-signal id;
    private SignalPoint cPhaseVoltage;//C相电压-signal id;
    private SignalPoint aPhaseCurrent;//A相电流-signal id;
    private SignalPoint bPhaseCurrent;//B相电流-signal id;
    private SignalPoint cPhaseCurrent;//C相电流-signal id;

    private SignalPoint abPhaseVoltage;//AB相电压-signal id;
    private SignalPoint bcPhaseVoltage;//BC相电压-signal id;
    private SignalPoint caPhaseVoltage;//CA相电压-signal id;

    /**
     * Position 143. It sits between the phase currents and the line voltages and has the same name
     * string as position 11 (outputMode).
     */
    private SignalPoint inputType;//输出方式-signal id;
    //Dongle
    private SignalPoint dongleSn;//Dongle-sn
    private SignalPoint dongleType;//Dongle-type
    private SignalPoint dongleMaxDeviceCount;//Dongle-maxDeviceCount
    private SignalPoint dongleModel;//Dongle-model
    private SignalPoint dongleCarrier;//Dongle-carrier

    /**
     * Efficiency, temperature, start time and close time are positions 147 to 150. machineName is
     * 151, the last name. inverterStandardPower is taken from 54, not from the end of the list.
     */
    private SignalPoint inverterEfficiency;//效率
    private SignalPoint inverterTemperature;//内部温度
    private SignalPoint inverterStartTime;//开机时间
    private SignalPoint inverterCloseTime;//关机时间
    private SignalPoint inverterStandardPower;//额定功率
    private SignalPoint machineName;//机型名称

    //信号名称，数组下标即信号索引
    String[] names = {"清除活动告警"
            , "历史发电量清除"
            , "告警清除"
            , "【远程接入】网管服务器"
            , "【远程接入】网管服务器端口"
            , "【Wifi-STA】无线路由网络名称"
            , "【Wifi-STA】无线路由加密方式"
            , "【Wifi-STA】无线路由登录密码"
            , "电网标准码"
            , "电压等级"
            , "频率等级"
            , "输出方式"
            , "系统时间"
            , "【储能接口】电池型号"
            , "【储能接口】电池地址"
            , "【储能接口】工作模式"
            , "【储能接口】电表型号"
            , "【储能接口】电表地址"
            , "首次上电标识"
            , "输入总功率"
            , "当日发电量"
            , "【储能接口】充放电功率"
            , "【储能接口】电池SOC"
            , "有功功率"
            , "无功功率"
            , "【电表接口】正向有功电量"
            , "【电表接口】反向有功电量"
            , "【电表接口】有功功率"
            , "电网电压/电网AB线电压"
            , "电网电流/电网A相电流"
            , "PV组串个数"
            , "型号"
            , "总发电量"
            , "【Wifi-AP】无线网络名称"
            , "【Wifi-AP】无线网络登录密码"
            , "【储能接口】充放电功率"
            , "设备ESN特征码"
            , "MCU1版本"
            , "延迟升级"
            , "【Wifi-AP】SSL加密"
            , "【Wifi-STA】接入无线路由"
            , "机型ID"
            , "PV1电压"
            , "【Wifi-STA】启动可用WALN列表扫描"
            , "逆变器状态"
            , "【Wifi-STA】无线路由接入信号强度"
            , "最新活动告警流水号"
            , "【远程接入】网管地址"
            , "关机"
            , "开机"
            , "【Wifi-STA】WALN列表扫描状态"
            , "恢复出厂"
            , "最大有功（Pmax）"
            , "最大视在（Smax）"
            , "额定功率（Pn）"
            , "机型ID"
            , "SN"
            , "PN"
            , "固件版本"
            , "软件版本"
            , "【通信参数RS485-1】地址"
            , "【通信参数RS485-1】波特率"
            , "【通信参数RS485-1】校验方式"
            , "【通信参数RS485-1】协议类型"
            , "【Wifi-STA】DHCP"
            , "【Wifi-STA】IP地址"
            , "【Wifi-STA】子网掩码"
            , "【Wifi-STA】网关地址"
            , "【Wifi-STA】首选DNS服务器"
            , "【Wifi-STA】备用DNS服务器"
            , "【Wifi-AP】网关IP"
            , "【Wifi-AP】子网掩码"
            , "首次上电标识"
            , "AFCI自检启动"
            , "功率因数"
            , "总发电量"
            , "【储能接口】工作模式"
            , "【储能接口】电池运行状态"
            , "【储能接口】电池SOH"
            , "【储能接口】母线电压"
            , "【储能接口】充放电循环次数"
            , "【储能接口】充放电模式"
            , "【储能接口】储能设备故障ID"
            , "【电表接口】电表状态"
            , "【电表接口】电网电压"
            , "【电表接口】电网电流"
            , "【电表接口】无功功率"
            , "【电表接口】功率因数"
            , "【电表接口】电网频率"
            , "【电表接口】累计无功"
            , "当前小时发电量"
            , "当月发电量"
            , "【4G】4G模块"
            , "【4G】模块状态"
            , "【4G】IP地址"
            , "【4G】子网掩码"
            , "复位"
            , "【储能接口】强制充放电"
            , "【储能接口】强制充放电时长"
            , "【储能接口】强制充放电功率"
            , "【储能接口】【充放电曲线】最大放电功率"
            , "【储能接口】【充放电曲线】最大充电功率"
            , "【Wifi-STA】无线路由接入信号强度"
            , "MCU2版本"
            , "MCU3版本"
            , "MCU4版本"
            , "软件版本"
            , "MCU1版本"
            , "【远程接入】SSL加密"
            , "【远程接入】密钥密码"
            , "注册码"
            , "【Wifi天线】天线切换模式"
            , "【Wifi天线】天线选择"
            , "【储能接口】额定充电功率"
            , "【储能接口】额定放电功率"
            , "【储能接口】额定放电功率"
            , "【储能接口】额定放电功率"
            , "【储能接口】充电截止容量"
            , "【储能接口】放电截止容量"
            , "【优化器接口】优化器在线个数"
            , "【DC-PLC接口】组网个数"
            , "【优化器接口】优化器"
            , "【DC-PLC接口】运行状态"
            , "电网频率"
            , "【内置PID】夜间脱网修复"
            , "【内置PID】内置PID运行状态"
            , "【内置PID】PV负极对地电压"
            , "【内置PID】内置PID补偿方向"
            , "【Dongle】SN"
            , "【Dongle】类型"
            , "【Dongle】最大允许接入设备数"
            , "【Dongle】制式"
            , "【Dongle】运营商"
            , "【通信参数RS485-2】地址"
            , "【通信参数RS485-2】波特率"
            , "【通信参数RS485-2】校验方式"
            , "【通信参数RS485-2】协议类型"
            , "电网A相电压"
            , "电网B相电压"
            , "电网C相电压"
            , "电网电流/电网A相电流"
            , "电网B相电流"
            , "电网C相电流"
            , "输出方式"
            , "电网电压/电网AB线电压"
            , "电网BC线电压"
            , "电网CA线电压"
            , "效率"
            , "内部温度"
            , "开机时间"
            , "关机时间"
            , "机型名称"
    };
    /**
     * Each constant is a position in names for getSignal or getSignalArray. Values are written in
     * hex here and in decimal further down. For example, CLOSE_DEV = 0x0030 = 48, where names
     * holds "关机", and NET_ADDR = 0x002F = 47 is the "【远程接入】网管地址" entry.
     */
    public static final int CLOSE_DEV = 0x0030;//关机
    public static final int OPEN_DEV = 0x0031;//开机
    public static final int NET_ADDR = 0x002F;//网管地址
    public static final int WIFI_SCAN_STATUS = 0x0032;//WALN列表扫描状态
    public static final int RECOVER = 0x0033;//恢复出厂
    public static final int PMAX = 0x0034; // 最大有功（Pmax）
    public static final int SMAX = 0x0035; // 最大视在（Smax）
    /**
     * 0x0036 = 54 is also the position loadPoints copies into inverterStandardPower. After a full
     * load, getSignal(STANDARD_POWER) and getInverterStandardPower() return the same list element.
     */
    public static final int STANDARD_POWER = 0x0036; // 额定功率（Pn）
    /**
     * 0x0037 = 55 holds the name "机型ID", which also appears at 41 (INVERTER_ID). Each constant
     * still selects its own list position.
     */
    public static final int DEV_ID = 0x0037; // 机型ID（设备类型）
    public static final int SN = 0x0038; // SN
    public static final int PN = 0x0039; // PN
    public static final int GJVERSION = 0x003A; // 固件版本
    public static final int SOFTWARE_VER = 0x003B; // 软件版本
    public static final int RS485_ADDR1 = 0x003C; // 通讯参数 RS485-1地址
    public static final int RS485_BAUD1 = 0x003D; // 通讯参数 RS485-1波特率
    public static final int RS485_CHECK1 = 0x003E; // 通讯参数 RS485-1校验方式
    public static final int RS485_PROTOCOL1 = 0x003F; // 通讯参数 RS485-1协议类型
    public static final int DHCP = 0x0040; // DHCP
    public static final int IP_ADDR = 0x0041; // IP 地址
    public static final int SUB_IP_ADDR = 0x0042; // 子网掩码
    public static final int WANGGUAN_ADDR = 0x0043; // 网关地址
    public static final int DNS_1 = 0x0044; // 首DNS服务器
    public static final int DNS_2 = 0x0045; // 备用DNS服务器
    public static final int AP_WANGGUAN_IP = 0x0046; // AP网关IP
    public static final int AP_SUB_IP = 0x0047; // AP子网掩码
    /**
     * 0x0048 = 72 has the same name string as position 18 (firstPowerOn). Likewise ALL_ELE (0x4B =
     * 75) matches 32 (allPowerGen), and BAT_WORK_MODE (0x4c = 76) matches 15 (batWorkType).
     */
    public static final int UP_ELE_FLAG = 0x0048; // 首次上电标识
    public static final int AFCI_OPEN = 0x0049; // AFCI自检启动
    public static final int POWER_POINT = 0x004A; // 功率因数
    public static final int ALL_ELE = 0x004B; // 总发电量
    public static final int BAT_WORK_MODE = 0x004c; // 储能接口 工作模式
    public static final int BAT_STATUS = 0x004d; // 电池运行状态
    public static final int BAT_SOH = 0x004e; // 电池SOH
    public static final int BAT_VOL = 0x004f; // 母线电压
    public static final int BAT_COUNT = 0x0050; // 充放电循环次数
    public static final int BAT_INOUT_MODE = 0x0051; // 充放电模式
    public static final int BAT_ERROR_CODE = 0x0052; // 储能设备故障ID
    public static final int AMM_STATUS = 0x0053; // 电表状态
    public static final int AMM_VOL = 0x0054; // 电表电网电压
    public static final int AMM_A = 0x0055; // 电表电网电流
    public static final int AMM_NO_POWER = 0x0056; // 电表无功功率
    public static final int AMM_POWER_POINT = 0x0057; // 电表功率因数
    public static final int AMM_HZ = 0x0058; // 电表电网频率
    public static final int AMM_ALL_POWER = 0x0059; // 电表累计无功
    public static final int HOUR_POWER_GEN = 0x005a; // 当前小时发电量
    public static final int MONTH_POWER_GEN = 0x005b; // 当月发电量
    public static final int MODULE_4G = 0x005c; // 4G模块
    public static final int MODULE_4G_STATUS = 0x005d; // 4G模块状态
    public static final int MODULE_4G_ADDR = 0x005e; // 4G模块IP地址
    public static final int MODULE_4G_YANMA = 0x005f; // 4G模块子网掩码
    public static final int REOPEN = 0x0060; // 复位
    public static final int BAT_ELE_SB = 0x0061; // 储能接口强制充放电
    public static final int BAT_ELE_TIME = 0x0062; // 储能接口强制充放电时长
    public static final int BAT_ELE_POWER = 0x0063; // 储能接口强制充放电功率
    public static final int BAT_MAX_OUT_POWER = 0x0064; // 储能接口最大放电功率
    public static final int BAT_MAX_IN_POWER = 0x0065; // 储能接口最大充电功率
    /**
     * 0x0066 = 102 is a "【Wifi-STA】无线路由接入信号强度" entry, the same name that WIFI_STRENGTH (45)
     * selects.
     */
    public static final int CHECK_ROUTER_WIFI = 0x0066; // 检测当前wifi和RSSI
    public static final int MAIN_DSP_VERSION = 0x0067; //MCU2版本
    public static final int SLAVE_DSP_VERSION = 0x0068; //MCU3版本
    public static final int CPLD_VERSION = 0x0069; //MCU4版本
    /**
     * Declared before SOFT_VERSION, but the values match names: 0x006A = 106 is "软件版本" and 0x006B
     * = 107 is "MCU1版本". The same version name also sits at 37, which feeds mcu1Ver.
     */
    public static final int MONITOR_VERSIOIN = 0x006B; //MCU1版本
    public static final int SOFT_VERSION = 0x006A; //软件版本
    public static final int IP_SSL = 0x006C; //SSL加密
    public static final int IP_SSL_KEY = 0x006D; //密钥密码
    public static final int REG_CODE = 0x006E; //注册码
    public static final int TIANXIAN_MODE = 0x006F; //天线切换模式
    public static final int TIANXIAN_CHOOSE = 0x0070; //天线选择
    /**
     * 0x0071 to 0x0074 are 113 to 116. names holds the charge entry at 113 and the same discharge
     * name at 114, 115 and 116, so these last three are separate positions with one repeated name.
     */
    public static final int CHUNENG_CHONGDIANGONGLV = 0x0071; //【储能接口】额定充电功率
    public static final int CHUNENG_FANGDIANGONGLV = 0x0072; //【储能接口】额定放电功率
    public static final int CHUNENG_IMPORTPOWERLV = 0x0073; //【储能接口】额定放电功率
    public static final int CHUNENG_EXPORTPOWERLV = 0x0074; //【储能接口】额定放电功率
    public static final int CHARGE_STOP_POWER = 0x0075; // 储能接口充电截止容量
    public static final int DISCHARGE_STOP_POWER = 0x0076; // 储能接口放电截止容量
    /**
     * The values switch to decimal here. 133 to 136 are the RS485-2 entries placed after the
     * Dongle block (128 to 132) in names.
     */
    public static final int RS485_ADDR2 = 133; // 通讯参数 RS485-2地址
    public static final int RS485_BAUD2 = 134; // 通讯参数 RS485-2波特率
    public static final int RS485_CHECK2 = 135; // 通讯参数 RS485-2校验方式
    public static final int RS485_PROTOCOL2 = 136; // 通讯参数 RS485-2协议类型
    /**
     * 41 to 46 fill the gap between the last position copied into a field (40, wifiEnable) and
     * NET_ADDR at 47.
     */
    public static final int LATEST_ACT_WARN_NUM = 46; // 最新活动告警流水号
    public static final int WIFI_STRENGTH = 45; // 无线路由接入信号强度
    public static final int INVERTER_STATUS = 44; // 逆变器状态
    public static final int START_WIFI_SCAN = 43; // 启动可用WALN列表扫描
    public static final int PV1_V = 42; // PV1电压
    public static final int INVERTER_ID = 41; // 机型ID


    /**
     * Returns null until a load has returned exactly names.length entries.
     */
    public SignalPoint getPlcStatus() {
        return plcStatus;
    }

    /**
     * A value stored here is not written into points. getSignal(122) keeps returning the list
     * element, and the next setAllValues whose query returns names.length entries replaces this
     * field again.
     */
    public void setPlcStatus(SignalPoint plcStatus) {
        this.plcStatus = plcStatus;
    }

    public SignalPoint getGridsFrequency() {
        return gridsFrequency;
    }

    public void setGridsFrequency(SignalPoint gridsFrequency) {
        this.gridsFrequency = gridsFrequency;
    }

    //内置PID
    public SignalPoint getBuiltInPID() {
        return builtInPID;
    }

    public void setBuiltInPID(SignalPoint builtInPID) {
        this.builtInPID = builtInPID;
    }

    public SignalPoint getBuiltInPIDStatus() {
        return builtInPIDStatus;
    }

    public void setBuiltInPIDStatus(SignalPoint builtInPIDStatus) {
        this.builtInPIDStatus = builtInPIDStatus;
    }

    public SignalPoint getBuiltInPIDVoltage() {
        return builtInPIDVoltage;
    }

    public void setBuiltInPIDVoltage(SignalPoint builtInPIDVoltage) {
        this.builtInPIDVoltage = builtInPIDVoltage;
    }

    public SignalPoint getBuiltInPIDDirection() {
        return builtInPIDDirection;
    }

    public void setBuiltInPIDDirection(SignalPoint builtInPIDDirection) {
        this.builtInPIDDirection = builtInPIDDirection;
    }


    /**
     * The holder class is initialized on the first getInstance() call. JVM class initialization
     * creates INSTANCE exactly once, even with concurrent callers, so the first caller also runs
     * the first load.
     */
    private static final class SingletonHolder {
        public static final RegisterAddress INSTANCE = new RegisterAddress();
    }

    /**
     * Loads the points before the instance is returned, so getSignal and the getters see the data
     * from the first call on.
     */
    private RegisterAddress() {
        // This runs during initialization of SingletonHolder. If the database query throws, the
        // exception is not caught in loadPoints, so the first getInstance call fails with
        // ExceptionInInitializerError and later calls with NoClassDefFoundError.
        setAllValues();
    }

    /**
     * The first call builds the instance and loads the points from the database.
     */
    public final static RegisterAddress getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * id is a position in names, normally one of the constants above or an index used in
     * loadPoints. A call during setAllValues waits for its load, as both hold this object's lock.
     */
    public synchronized SignalPoint getSignal(int id) {
        // Throws IndexOutOfBoundsException when id is outside 0 to size-1, for example for any id
        // if the last query returned an empty list. Throws NullPointerException if the last query
        // returned null.
        return points.get(id);
    }

    /**
     * Builds the result in argument order with one getSignal call per id. Duplicate ids give
     * repeated entries, and no ids gives an empty list. Each lookup takes the lock on its own, so
     * a reload between two ids can mix elements from two loads.
     */
    public List<SignalPoint> getSignalArray(int... ids) {
        List<SignalPoint> signals = new ArrayList<SignalPoint>();
        for (int id : ids) {
            // getInstance() is this same object, because the private constructor is called only
            // from SingletonHolder.
            signals.add(RegisterAddress.getInstance().getSignal(id));
        }
        return signals;
    }

    /**
     * This is an inner (non-static) class, so loadPoints, called by setAllValues, writes
     * straight into this object's points and fields.
     */
    private class LoadPointsTask extends AsyncTask<String[], Void, List<SignalPoint>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<SignalPoint> doInBackground(String[]... params) {
            return loadPoints(params);
        }

        protected List<SignalPoint> loadPoints(String[]... params) {
            // The varargs are ignored and the query always gets the whole names array. The
            // result's order and length are therefore whatever queryItemsByNames returns for those
            // 152 names.
            List<SignalPoint> loaded = AppDatabaseImpl.getInstance().queryItemsByNames(names);
            // When reached from setAllValues the lock is already held, so this re-enters it.
            // Either way, replacing points and writing the fields happen as one step with respect
            // to getSignal.
            synchronized (RegisterAddress.this) {
            // points is replaced even when the size check below fails. getSignal then indexes
            // whatever list came back, possibly shorter, longer or null.
            points = loaded;
            // Only the exact size makes the fixed positions below valid. With 152 names, a result
            // of 151 entries skips every field write and leaves the fields as they were, which is
            // null on the first load.
            if (points != null && points.size() == names.length) {
                try {
                    setClearActWarn(points.get(0));
                    setClearHistoryWarn(points.get(1));
                    setClearWarn(points.get(2));
                    setRemoteServer(points.get(3));
                    setRemotePort(points.get(4));
                    setWifiName(points.get(5));
                    setWifiEncrypt(points.get(6));
                    setWifiPassword(points.get(7));
                    setGridCode(points.get(8));
                    setvLevel(points.get(9));
                    setFrequencyLevel(points.get(10));
                    setOutputMode(points.get(11));
                    setSysTime(points.get(12));
                    setBatType(points.get(13));
                    setBatAddr(points.get(14));
                    setBatWorkType(points.get(15));
                    setAmmeterType(points.get(16));
                    setAmmeterAddr(points.get(17));
                    setFirstPowerOn(points.get(18));
                    setAllInputPower(points.get(19));
                    setDayPower(points.get(20));
                    setCnInOutPower(points.get(21));
                    setBatSOC(points.get(22));
                    setValPower(points.get(23));
                    setNotValPower(points.get(24));
                    setAmmeterValPowerGen(points.get(25));
                    setAmmeterValPowerGen2(points.get(26));
                    setAmmeterValPower(points.get(27));
                    // Positions 28 and 29 are looked up by the same name strings as 144 and 140.
                    setAbvol(points.get(28));
                    setaCurrent(points.get(29));
                    setPvCount(points.get(30));
                    setType(points.get(31));
                    setAllPowerGen(points.get(32));
                    setApName(points.get(33));
                    setApPassword(points.get(34));
                    // Position 35 has the same name string as 21 (cnInOutPower).
                    setBatInoutPower(points.get(35));
                    setEsn(points.get(36));
                    setMcu1Ver(points.get(37));
                    setDelayUpgrade(points.get(38));
                    setApEncrypt(points.get(39));
                    setWifiEnable(points.get(40));

                    //优化器与DC-PLC
                    setPvOnlineNum(points.get(119));
                    setPlcOnlineNum(points.get(120));
                    setOptEnable(points.get(121));
                    setPlcStatus(points.get(122));
                    setGridsFrequency(points.get(123));
                    setBuiltInPID(points.get(124));
                    setBuiltInPIDStatus(points.get(125));
                    setBuiltInPIDVoltage(points.get(126));
                    setBuiltInPIDDirection(points.get(127));
                    //Dongle
                    setDongleSn(points.get(128));
                    setDongleType(points.get(129));
                    setDongleMaxDeviceCount(points.get(130));
                    setDongleModel(points.get(131));
                    setDongleCarrier(points.get(132));
                    //电网电压
                    setaPhaseVoltage(points.get(137));
                    setbPhaseVoltage(points.get(138));
                    setcPhaseVoltage(points.get(139));
                    setaPhaseCurrent(points.get(140));
                    setbPhaseCurrent(points.get(141));
                    setcPhaseCurrent(points.get(142));
                    setInputType(points.get(143));
                    setAbPhaseVoltage(points.get(144));
                    setBcPhaseVoltage(points.get(145));
                    setCaPhaseVoltage(points.get(146));

                    // Position 54 is taken out of sequence, and it is the same element that
                    // STANDARD_POWER selects.
                    setInverterStandardPower(points.get(54));
                    setInverterEfficiency(points.get(147));
                    setInverterTemperature(points.get(148));
                    setInverterStartTime(points.get(149));
                    setInverterCloseTime(points.get(150));
                    setMachineName(points.get(151));

                } catch (Exception e) {
                    Logger2.error(TAG, e.getMessage());
                }
            }
            // Returns the same list object stored in points. A later setAllValues calls clear() on
            // it, which also empties the list any caller got here.
            return points;
            }
        }

        @Override
        protected void onPostExecute(List<SignalPoint> signalPoints) {
            // postLoad only calls the base onPostExecute. The result is not stored here, because
            // loadPoints has already put it into points.
            postLoad(signalPoints);
        }

        protected void postLoad(List<SignalPoint> params) {
            super.onPostExecute(params);
        }
    }

    /**
     * Each call clears the current list and loads it again before it returns, holding the lock
     * that getSignal takes, so getSignal never sees the cleared list.
     */
    public final void setAllValues() {
        synchronized (this) {
            // The null check covers a previous query that returned null. Otherwise the old list is
            // emptied in place, and getSignal cannot see it empty because it waits for this lock.
            if (points != null) points.clear();
            // Calls loadPoints directly instead of executing the task. The database query runs on
            // the calling thread, and this method returns only after points has been replaced. On
            // the first getInstance call, that is whichever thread made the call.
            new LoadPointsTask().loadPoints();
        }
    }

    /**
     * Position 121 of the loaded list.
     */
    public SignalPoint getOptEnable() {
        return optEnable;
    }

    public void setOptEnable(SignalPoint optEnable) {
        this.optEnable = optEnable;
    }

    /**
     * Position 119, the first position after the last hex constant.
     */
    public SignalPoint getPvOnlineNum() {
        return pvOnlineNum;
    }

    public void setPvOnlineNum(SignalPoint pvOnlineNum) {
        this.pvOnlineNum = pvOnlineNum;
    }

    public SignalPoint getPlcOnlineNum() {
        return plcOnlineNum;
    }

    public void setPlcOnlineNum(SignalPoint plcOnlineNum) {
        this.plcOnlineNum = plcOnlineNum;
    }

    /**
     * Position 0, the first name in names.
     */
    public SignalPoint getClearActWarn() {
        return clearActWarn;
    }

    public void setClearActWarn(SignalPoint clearActWarn) {
        this.clearActWarn = clearActWarn;
    }

    public SignalPoint getClearHistoryWarn() {
        return clearHistoryWarn;
    }

    public void setClearHistoryWarn(SignalPoint clearHistoryWarn) {
        this.clearHistoryWarn = clearHistoryWarn;
    }

    public SignalPoint getClearWarn() {
        return clearWarn;
    }

    public void setClearWarn(SignalPoint clearWarn) {
        this.clearWarn = clearWarn;
    }


    public SignalPoint getRemoteServer() {
        return remoteServer;
    }

    public void setRemoteServer(SignalPoint remoteServer) {
        this.remoteServer = remoteServer;
    }

    public SignalPoint getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(SignalPoint remotePort) {
        this.remotePort = remotePort;
    }

    public SignalPoint getWifiName() {
        return wifiName;
    }

    public void setWifiName(SignalPoint wifiName) {
        this.wifiName = wifiName;
    }

    public SignalPoint getWifiEncrypt() {
        return wifiEncrypt;
    }

    public void setWifiEncrypt(SignalPoint wifiEncrypt) {
        this.wifiEncrypt = wifiEncrypt;
    }

    public SignalPoint getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(SignalPoint wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    /**
     * Position 8 of the loaded list.
     */
    public SignalPoint getGridCode() {
        return gridCode;
    }

    public void setGridCode(SignalPoint gridCode) {
        this.gridCode = gridCode;
    }

    public SignalPoint getvLevel() {
        return vLevel;
    }

    public void setvLevel(SignalPoint vLevel) {
        this.vLevel = vLevel;
    }

    public SignalPoint getFrequencyLevel() {
        return frequencyLevel;
    }

    public void setFrequencyLevel(SignalPoint frequencyLevel) {
        this.frequencyLevel = frequencyLevel;
    }

    public SignalPoint getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(SignalPoint outputMode) {
        this.outputMode = outputMode;
    }

    public SignalPoint getSysTime() {
        return sysTime;
    }

    public void setSysTime(SignalPoint sysTime) {
        this.sysTime = sysTime;
    }

    public SignalPoint getBatType() {
        return batType;
    }

    public void setBatType(SignalPoint batType) {
        this.batType = batType;
    }

    public SignalPoint getBatAddr() {
        return batAddr;
    }

    public void setBatAddr(SignalPoint batAddr) {
        this.batAddr = batAddr;
    }

    /**
     * Position 15. BAT_WORK_MODE (76) has the same name string but selects its own list position.
     */
    public SignalPoint getBatWorkType() {
        return batWorkType;
    }

    public void setBatWorkType(SignalPoint batWorkType) {
        this.batWorkType = batWorkType;
    }

    public SignalPoint getAmmeterType() {
        return ammeterType;
    }

    public void setAmmeterType(SignalPoint ammeterType) {
        this.ammeterType = ammeterType;
    }

    public SignalPoint getAmmeterAddr() {
        return ammeterAddr;
    }

    public void setAmmeterAddr(SignalPoint ammeterAddr) {
        this.ammeterAddr = ammeterAddr;
    }

    /**
     * Position 18. UP_ELE_FLAG (72) has the same name string.
     */
    public SignalPoint getFirstPowerOn() {
        return firstPowerOn;
    }

    public void setFirstPowerOn(SignalPoint firstPowerOn) {
        this.firstPowerOn = firstPowerOn;
    }

    public SignalPoint getAllInputPower() {
        return allInputPower;
    }

    public void setAllInputPower(SignalPoint allInputPower) {
        this.allInputPower = allInputPower;
    }

    public SignalPoint getDayPower() {
        return dayPower;
    }

    public void setDayPower(SignalPoint dayPower) {
        this.dayPower = dayPower;
    }

    public SignalPoint getCnInOutPower() {
        return cnInOutPower;
    }

    public void setCnInOutPower(SignalPoint cnInOutPower) {
        this.cnInOutPower = cnInOutPower;
    }

    public SignalPoint getBatSOC() {
        return batSOC;
    }

    public void setBatSOC(SignalPoint batSOC) {
        this.batSOC = batSOC;
    }

    public SignalPoint getValPower() {
        return valPower;
    }

    public void setValPower(SignalPoint valPower) {
        this.valPower = valPower;
    }

    public SignalPoint getNotValPower() {
        return notValPower;
    }

    public void setNotValPower(SignalPoint notValPower) {
        this.notValPower = notValPower;
    }

    public SignalPoint getAmmeterValPowerGen() {
        return ammeterValPowerGen;
    }

    public void setAmmeterValPowerGen(SignalPoint ammeterValPowerGen) {
        this.ammeterValPowerGen = ammeterValPowerGen;
    }

    public SignalPoint getAmmeterValPowerGen2() {
        return ammeterValPowerGen2;
    }

    public void setAmmeterValPowerGen2(SignalPoint ammeterValPowerGen2) {
        this.ammeterValPowerGen2 = ammeterValPowerGen2;
    }

    public SignalPoint getAmmeterValPower() {
        return ammeterValPower;
    }

    public void setAmmeterValPower(SignalPoint ammeterValPower) {
        this.ammeterValPower = ammeterValPower;
    }

    public SignalPoint getAbvol() {
        return abvol;
    }

    public void setAbvol(SignalPoint abvol) {
        this.abvol = abvol;
    }

    public SignalPoint getaCurrent() {
        return aCurrent;
    }

    public void setaCurrent(SignalPoint aCurrent) {
        this.aCurrent = aCurrent;
    }

    public SignalPoint getPvCount() {
        return pvCount;
    }

    public void setPvCount(SignalPoint pvCount) {
        this.pvCount = pvCount;
    }

    public SignalPoint getType() {
        return type;
    }

    public void setType(SignalPoint type) {
        this.type = type;
    }

    /**
     * Position 32. ALL_ELE (75) has the same name string.
     */
    public SignalPoint getAllPowerGen() {
        return allPowerGen;
    }

    public void setAllPowerGen(SignalPoint allPowerGen) {
        this.allPowerGen = allPowerGen;
    }

    public SignalPoint getApName() {
        return apName;
    }

    public void setApName(SignalPoint apName) {
        this.apName = apName;
    }

    public SignalPoint getApPassword() {
        return apPassword;
    }

    public void setApPassword(SignalPoint apPassword) {
        this.apPassword = apPassword;
    }

    /**
     * Position 35, whose name string equals that of position 21 behind getCnInOutPower.
     */
    public SignalPoint getBatInoutPower() {
        return batInoutPower;
    }

    public void setBatInoutPower(SignalPoint batInoutPower) {
        this.batInoutPower = batInoutPower;
    }

    public SignalPoint getEsn() {
        return esn;
    }

    public void setEsn(SignalPoint esn) {
        this.esn = esn;
    }

    /**
     * Position 37. MONITOR_VERSIOIN (107) selects another entry with the same name.
     */
    public SignalPoint getMcu1Ver() {
        return mcu1Ver;
    }

    public void setMcu1Ver(SignalPoint mcu1Ver) {
        this.mcu1Ver = mcu1Ver;
    }

    public SignalPoint getDelayUpgrade() {
        return delayUpgrade;
    }

    public void setDelayUpgrade(SignalPoint delayUpgrade) {
        this.delayUpgrade = delayUpgrade;
    }

    public SignalPoint getApEncrypt() {
        return apEncrypt;
    }

    public void setApEncrypt(SignalPoint apEncrypt) {
        this.apEncrypt = apEncrypt;
    }

    public SignalPoint getWifiEnable() {
        return wifiEnable;
    }

    public void setWifiEnable(SignalPoint wifiEnable) {
        this.wifiEnable = wifiEnable;
    }

    /**
     * Position 128, the first of the five Dongle positions.
     */
    public SignalPoint getDongleSn() {
        return dongleSn;
    }

    public void setDongleSn(SignalPoint dongleSn) {
        this.dongleSn = dongleSn;
    }

    public SignalPoint getDongleType() {
        return dongleType;
    }

    public void setDongleType(SignalPoint dongleType) {
        this.dongleType = dongleType;
    }

    public SignalPoint getDongleMaxDeviceCount() {
        return dongleMaxDeviceCount;
    }

    public void setDongleMaxDeviceCount(SignalPoint dongleMaxDeviceCount) {
        this.dongleMaxDeviceCount = dongleMaxDeviceCount;
    }

    public SignalPoint getDongleModel() {
        return dongleModel;
    }

    public void setDongleModel(SignalPoint dongleModel) {
        this.dongleModel = dongleModel;
    }

    public SignalPoint getDongleCarrier() {
        return dongleCarrier;
    }

    public void setDongleCarrier(SignalPoint dongleCarrier) {
        this.dongleCarrier = dongleCarrier;
    }

    /**
     * Position 137, the first of the phase positions.
     */
    public SignalPoint getaPhaseVoltage() {
        return aPhaseVoltage;
    }

    public void setaPhaseVoltage(SignalPoint aPhaseVoltage) {
        this.aPhaseVoltage = aPhaseVoltage;
    }

    public SignalPoint getbPhaseVoltage() {
        return bPhaseVoltage;
    }

    public void setbPhaseVoltage(SignalPoint bPhaseVoltage) {
        this.bPhaseVoltage = bPhaseVoltage;
    }

    public SignalPoint getcPhaseVoltage() {
        return cPhaseVoltage;
    }

    public void setcPhaseVoltage(SignalPoint cPhaseVoltage) {
        this.cPhaseVoltage = cPhaseVoltage;
    }

    public SignalPoint getaPhaseCurrent() {
        return aPhaseCurrent;
    }

    public void setaPhaseCurrent(SignalPoint aPhaseCurrent) {
        this.aPhaseCurrent = aPhaseCurrent;
    }

    public SignalPoint getbPhaseCurrent() {
        return bPhaseCurrent;
    }

    public void setbPhaseCurrent(SignalPoint bPhaseCurrent) {
        this.bPhaseCurrent = bPhaseCurrent;
    }

    public SignalPoint getcPhaseCurrent() {
        return cPhaseCurrent;
    }

    public void setcPhaseCurrent(SignalPoint cPhaseCurrent) {
        this.cPhaseCurrent = cPhaseCurrent;
    }

    public SignalPoint getAbPhaseVoltage() {
        return abPhaseVoltage;
    }

    public void setAbPhaseVoltage(SignalPoint abPhaseVoltage) {
        this.abPhaseVoltage = abPhaseVoltage;
    }

    public SignalPoint getBcPhaseVoltage() {
        return bcPhaseVoltage;
    }

    public void setBcPhaseVoltage(SignalPoint bcPhaseVoltage) {
        this.bcPhaseVoltage = bcPhaseVoltage;
    }

    public SignalPoint getCaPhaseVoltage() {
        return caPhaseVoltage;
    }

    public void setCaPhaseVoltage(SignalPoint caPhaseVoltage) {
        this.caPhaseVoltage = caPhaseVoltage;
    }

    /**
     * Position 143, whose name string matches position 11 behind getOutputMode.
     */
    public SignalPoint getInputType() {
        return inputType;
    }

    public void setInputType(SignalPoint inputType) {
        this.inputType = inputType;
    }

    /**
     * Position 147.
     */
    public SignalPoint getInverterEfficiency() {
        return inverterEfficiency;
    }

    public void setInverterEfficiency(SignalPoint inverterEfficiency) {
        this.inverterEfficiency = inverterEfficiency;
    }

    public SignalPoint getInverterTemperature() {
        return inverterTemperature;
    }

    public void setInverterTemperature(SignalPoint inverterTemperature) {
        this.inverterTemperature = inverterTemperature;
    }

    public SignalPoint getInverterStartTime() {
        return inverterStartTime;
    }

    public void setInverterStartTime(SignalPoint inverterStartTime) {
        this.inverterStartTime = inverterStartTime;
    }

    public SignalPoint getInverterCloseTime() {
        return inverterCloseTime;
    }

    public void setInverterCloseTime(SignalPoint inverterCloseTime) {
        this.inverterCloseTime = inverterCloseTime;
    }

    /**
     * Position 54, shared with the STANDARD_POWER constant.
     */
    public SignalPoint getInverterStandardPower() {
        return inverterStandardPower;
    }

    public void setInverterStandardPower(SignalPoint inverterStandardPower) {
        this.inverterStandardPower = inverterStandardPower;
    }

    /**
     * Position 151, the last name in names. Like every named field, it is set only when the query
     * returns all 152 entries.
     */
    public SignalPoint getMachineName() {
        return machineName;
    }

    public void setMachineName(SignalPoint machineName) {
        this.machineName = machineName;
    }
}

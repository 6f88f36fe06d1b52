/*
 * Holds, as one mutable bean, the network and connection settings kept for a device. These cover
 * the SSID and IP settings, dongle and SIM card data, Wi-Fi and 4G module details, and flags for
 * which transports are supported or present. Callers fill it through setters and read it back
 * through getters, and no method checks, converts or links one value to another. Most int fields
 * start at Integer.MIN_VALUE, so a getter returning that value means nothing else has been stored.
 * dhcpStatus, the address and DNS fields, enCrpt, encrypt, the SIM status and PIN count,
 * checkScanWifiStatus, feStatus, wifiStrength and strength4G2 start at 0 instead. cloneIt gives an
 * independent copy, toString prints every field, and hashCode folds most of them into one int.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.model;

import com.huawei.fusionhome.solarmate.logging.Logger2;

/**
 * 管理配置连接实体
 */
public class ManagementConfigConnEntity implements Cloneable {
    /**
     * SSID
     */
    private String inverterSSID;
    /**
     * dhcp
     */
    private int dhcpStatus;

    /**
     * ip地址
     */
    private int ipAddress;
    /**
     * 掩码
     */
    private int subnetMask;
    /**
     * 网关
     */
    private int gatewayAddress;
    /**
     * 第一套dns
     */
    private int primaryDns;
    /**
     *第二套dns
     */
    private int secondaryDns;

    /**
     * dongle状态
     * 此值默认为Integer.MIN_VALUE
     */
    private int dongleState = Integer.MIN_VALUE;
    /**
     * 域名
     */
    private String domainIP = "";
    /**
     * 端口号
     */
    private int domainPort = Integer.MIN_VALUE;
    /**
     * 认证方式
     */
    private int envryptWay = Integer.MIN_VALUE;
    /**
     * dongle类型
     */
    private int dongleType = Integer.MIN_VALUE;
    /**
     * 4G信号
     */
    private int strength4G = Integer.MIN_VALUE;
    /**
     * wifi信号
     */
    private int strengthwifi = Integer.MIN_VALUE;
    /**
     * 服务端地址ip
     */

    private String serverIP = "";

    /**
     * 网络制式掩码
     */
    private int netModeMask = Integer.MIN_VALUE;

    /**
     * 网络制式
     */
    private int netMode = Integer.MIN_VALUE;

    /**
     * apn制式掩码
     */
    private int apnModeMask = Integer.MIN_VALUE;

    /**
     * apn制式
     */
    private int apnMode = Integer.MIN_VALUE;

    /**
     * 并网制式
     */
    private int gridCode = Integer.MIN_VALUE;

    /**
     * 是否支持STA
     */
    private boolean supportSTA = false;
    /**
     * 是否支持dongle
     */
    private boolean supportDongle = false;
    /**
     * 是否显示4G制式
     */
    private boolean showNetworkMode = false;
    /**
     * 是否显示apn制式
     */
    private boolean showApnworkMode = false;
    /**
     * 是否显示pin状态
     */
    private boolean showPinNum = false;
    /**
     * 当前ssid
     */
    private String currentSsid = "";
    /**
     * 当前传输协议
     */
    private int protocolType = Integer.MIN_VALUE;
    /**
     * 当前加密方式情况
     */
    private int enCrpt;
    /**
     * 当前加密方式
     */
    private int encrypt;
    /**
     * 管理账户wifi密码
     */
    private String wifiPassWord = "";

    /**
     * sim卡专线状态
     */
    private String simPoint = "";
    /**
     * sim卡手机号
     */
    private String simNum = "";
    /**
     * sim卡的APN
     */
    private String simAccount = "";
    /**
     * sim卡的APN密码
     */
    private String simPwd = "";
    /**
     * 读SIM卡状态的值
     */
    private int readSimCardStatus;
    /**
     * 输入PIN码次数
     */
    private int readPINInputTimes;
    /**
     * 开启或关闭扫描到的WIFI状态查询
     */
    private int checkScanWifiStatus;
    /**
     * WIFI（TCP）是否支持传输方式
     */
    private boolean supportWifi = false;
    /**
     * Dongle（TCP）是否支持传输方式
     */
    private boolean support4G = false;
    /**
     * Dongle（DSP）是否支持传输方式
     */
    private boolean supportGPRS = false;
    /**
     * 是否存在WIFI（TCP）上网类型
     */
    private boolean wifiExist = false;
    /**
     * 是否存在Dongle（TCP）上网类型
     */
    private boolean fourGExist = false;
    /**
     * 是否存在Dongle（DSP）上网类型
     */
    private boolean gprsExist = false;
    /**
     * 是否存在以太网上网类型
     */
    private boolean feExist = false;
    /**
     * 以太网状态
     */
    private int feStatus;
    /**
     * 读4G信号强度
     */
    private int read4GSignal = Integer.MIN_VALUE;

    /**
     * 读Wifi信号强度
     */
    private int readWifiSignal=Integer.MIN_VALUE;
    /**
     * wifi信号强度
     */
    private int wifiStrength;
    /**
     * WIFI 模块的IP地址
     */
    private String wifiIP = "";
    /**
     * WIFI 模块的子网掩码
     */
    private String wifiMask = "";
    /**
     * WIFI 模块的网关
     */
    private String wifiGateway = "";
    /**
     * WIFI模块的MAC
     */
    private String wifiMAC = "";

    /**
     * 4G 模块的信号强度
     */
    private int strength4G2;

    /**
     * 4G模块的IP地址
     */
    private String iP4G = "";
    /**
     * wifi加密方式
     */
    private int wifiEncryption = Integer.MIN_VALUE;

    /**
     * 是否支持Dongle传输方式
     */
    boolean ifSupportDongle = false;

    /**
     * 是否存在Dongle传输方式
     */
    boolean ifDongleExist = false;


    /**
     * The DHCP flag and the five address ints below have no initializer, so they read 0 until set.
     * Like feExist and feStatus, these six are left out of hashCode, so changing them alone leaves
     * the hash unchanged, though toString still prints them.
     */
    public int getDhcpStatus() {
        return dhcpStatus;
    }

    public void setDhcpStatus(int dhcpStatus) {
        this.dhcpStatus = dhcpStatus;
    }

    /**
     * The address is held as an int, while the Wi-Fi module's own address lives separately in the
     * String wifiIP. The setter stores any int with no range or format check.
     */
    public int getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(int ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(int subnetMask) {
        this.subnetMask = subnetMask;
    }

    public int getGatewayAddress() {
        return gatewayAddress;
    }

    public void setGatewayAddress(int gatewayAddress) {
        this.gatewayAddress = gatewayAddress;
    }

    public int getPrimaryDns() {
        return primaryDns;
    }

    public void setPrimaryDns(int primaryDns) {
        this.primaryDns = primaryDns;
    }

    public int getSecondaryDns() {
        return secondaryDns;
    }

    public void setSecondaryDns(int secondaryDns) {
        this.secondaryDns = secondaryDns;
    }

    /**
     * feStatus starts at 0 and feExist at false. Neither feeds hashCode, but both appear in
     * toString.
     */
    public int getFeStatus() {
        return feStatus;
    }

    public void setFeStatus(int feStatus) {
        this.feStatus = feStatus;
    }

    public boolean isFeExist() {
        return feExist;
    }

    public void setFeExist(boolean feExist) {
        this.feExist = feExist;
    }

    /**
     * The accessors say IP4G, the field is iP4G and toString labels it IP_4G, so search for all
     * three spellings when tracing this value. Like the other String fields except inverterSSID,
     * it starts as an empty string rather than null.
     */
    public String getIP4G() {
        return iP4G;
    }

    public void setIP4G(String ip) {
        this.iP4G = ip;
    }

    /**
     * strength4G2 is a separate field from strength4G. It starts at 0 rather than
     * Integer.MIN_VALUE, and toString prints it under the label Strength_4G while strength4G keeps
     * its own name, so read logs with care.
     */
    public int getStrength4G2() {
        return strength4G2;
    }

    public void setStrength4G2(int strength4G2) {
        this.strength4G2 = strength4G2;
    }

    /**
     * wifiStrength, strengthwifi and readWifiSignal are three independent fields. Only
     * wifiStrength starts at 0; the other two start at Integer.MIN_VALUE, so an unset value there
     * can be told apart from a reading of 0.
     */
    public int getWifiStrength() {
        return wifiStrength;
    }

    public void setWifiStrength(int wifiStrength) {
        this.wifiStrength = wifiStrength;
    }

    public String getWifiIP() {
        return wifiIP;
    }

    public void setWifiIP(String wifiIP) {
        this.wifiIP = wifiIP;
    }

    public String getWifiMask() {
        return wifiMask;
    }

    public void setWifiMask(String wifiMask) {
        this.wifiMask = wifiMask;
    }

    public String getWifiGateway() {
        return wifiGateway;
    }

    public void setWifiGateway(String wifiGateway) {
        this.wifiGateway = wifiGateway;
    }

    public String getWifiMAC() {
        return wifiMAC;
    }

    public void setWifiMAC(String wifiMAC) {
        this.wifiMAC = wifiMAC;
    }


    /**
     * readWifiSignal and read4GSignal both start at Integer.MIN_VALUE. Setting one never touches
     * wifiStrength, strengthwifi, strength4G or strength4G2.
     */
    public int getReadWifiSignal() {
        return readWifiSignal;
    }

    public void setReadWifiSignal(int readWifiSignal) {
        this.readWifiSignal = readWifiSignal;
    }

    public int getRead4GSignal() {
        return read4GSignal;
    }

    public void setRead4GSignal(int read4GSignal) {
        this.read4GSignal = read4GSignal;
    }

    /**
     * ifSupportDongle and ifDongleExist have no access modifier, so classes in the same package
     * can read or write them directly, bypassing these accessors. They are distinct from the
     * private supportDongle flag further down.
     */
    public boolean isIfSupportDongle() {
        return ifSupportDongle;
    }

    public void setIfSupportDongle(boolean ifSupportDongle) {
        this.ifSupportDongle = ifSupportDongle;
    }

    public boolean isIfDongleExist() {
        return ifDongleExist;
    }

    public void setIfDongleExist(boolean ifDongleExist) {
        this.ifDongleExist = ifDongleExist;
    }

    /**
     * The three support flags and four exist flags all start false and are stored independently.
     * Setting supportWifi, for example, does not change wifiExist.
     */
    public boolean isSupportWifi() {
        return supportWifi;
    }

    public void setSupportWifi(boolean supportWifi) {
        this.supportWifi = supportWifi;
    }

    public boolean isSupport4G() {
        return support4G;
    }

    public void setSupport4G(boolean support4G) {
        this.support4G = support4G;
    }

    public boolean isSupportGPRS() {
        return supportGPRS;
    }

    public void setSupportGPRS(boolean supportGPRS) {
        this.supportGPRS = supportGPRS;
    }

    public boolean isWifiExist() {
        return wifiExist;
    }

    public void setWifiExist(boolean wifiExist) {
        this.wifiExist = wifiExist;
    }

    public boolean isFourGExist() {
        return fourGExist;
    }

    public void setFourGExist(boolean fourGExist) {
        this.fourGExist = fourGExist;
    }

    /**
     * The accessor names spell GPRS in capitals while the field is gprsExist, and toString prints
     * it as isGPRSExist.
     */
    public boolean isGPRSExist() {
        return gprsExist;
    }

    public void setGPRSExist(boolean gprsExist) {
        this.gprsExist = gprsExist;
    }

    public int getCheckScanWifiStatus() {
        return checkScanWifiStatus;
    }

    public void setCheckScanWifiStatus(int checkScanWifiStatus) {
        this.checkScanWifiStatus = checkScanWifiStatus;
    }

    /**
     * The PIN input count is stored exactly as given, with no bound or decrement logic here.
     */
    public int getReadPINInputTimes() {
        return readPINInputTimes;
    }

    public void setReadPINInputTimes(int readPINInputTimes) {
        this.readPINInputTimes = readPINInputTimes;
    }

    public int getReadSimCardStatus() {
        return readSimCardStatus;
    }

    public void setReadSimCardStatus(int readSimCardStatus) {
        this.readSimCardStatus = readSimCardStatus;
    }

    /**
     * getApnMode sits among the SIM accessors while setApnMode sits next to the APN mask accessors
     * further down. Both use the same apnMode field, which starts at Integer.MIN_VALUE.
     */
    public int getApnMode() {
        return apnMode;
    }

    /**
     * The four SIM strings start as empty strings, not null, so calling methods on them is fine
     * until a setter stores null. toString and hashCode both guard against null for them.
     */
    public String getSimPoint() {
        return simPoint;
    }

    public void setSimPoint(String simPoint) {
        this.simPoint = simPoint;
    }

    public String getSimNum() {
        return simNum;
    }

    public void setSimNum(String simNum) {
        this.simNum = simNum;
    }

    public String getSimAccount() {
        return simAccount;
    }

    public void setSimAccount(String simAccount) {
        this.simAccount = simAccount;
    }

    public String getSimPwd() {
        return simPwd;
    }

    public void setSimPwd(String simPwd) {
        this.simPwd = simPwd;
    }

    public String getCurrentSsid() {
        return currentSsid;
    }

    public void setCurrentSsid(String currentSsid) {
        this.currentSsid = currentSsid;
    }

    /**
     * The five support and show flags start false. They are stored only; nothing in this class
     * derives one from another.
     */
    public boolean isSupportSTA() {
        return supportSTA;
    }

    public void setSupportSTA(boolean supportSTA) {
        this.supportSTA = supportSTA;
    }

    public boolean isSupportDongle() {
        return supportDongle;
    }

    public void setSupportDongle(boolean supportDongle) {
        this.supportDongle = supportDongle;
    }

    public boolean isShowNetworkMode() {
        return showNetworkMode;
    }

    public void setShowNetworkMode(boolean showNetworkMode) {
        this.showNetworkMode = showNetworkMode;
    }

    public boolean isShowApnworkMode() {
        return showApnworkMode;
    }

    public void setShowApnworkMode(boolean showApnworkMode) {
        this.showApnworkMode = showApnworkMode;
    }

    public boolean isShowPinNum() {
        return showPinNum;
    }

    public void setShowPinNum(boolean showPinNum) {
        this.showPinNum = showPinNum;
    }

    /**
     * The parameter is named state but writes dongleState, which starts at Integer.MIN_VALUE and
     * is the seed value of hashCode.
     */
    public int getDongleState() {
        return dongleState;
    }

    public void setDongleState(int state) {
        this.dongleState = state;
    }

    /**
     * domainIP and serverIP start as empty strings and domainPort as Integer.MIN_VALUE. No setter
     * validates host or port values.
     */
    public String getDomainIP() {
        return domainIP;
    }

    public void setDomainIP(String domainIP) {
        this.domainIP = domainIP;
    }

    public int getDomainPort() {
        return domainPort;
    }

    public void setDomainPort(int domainPort) {
        this.domainPort = domainPort;
    }

    /**
     * envryptWay is one of four separate encryption-related ints, alongside enCrpt, encrypt and
     * wifiEncryption. envryptWay and wifiEncryption start at Integer.MIN_VALUE, while enCrpt and
     * encrypt start at 0.
     */
    public int getEnvryptWay() {
        return envryptWay;
    }

    public void setEnvryptWay(int envryptWay) {
        this.envryptWay = envryptWay;
    }

    public int getDongleType() {
        return dongleType;
    }

    public void setDongleType(int dongleType) {
        this.dongleType = dongleType;
    }

    public int getStrength4G() {
        return strength4G;
    }

    public void setStrength4G(int strength4G) {
        this.strength4G = strength4G;
    }

    public int getStrengthwifi() {
        return strengthwifi;
    }

    public void setStrengthwifi(int strengthwifi) {
        this.strengthwifi = strengthwifi;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    /**
     * The mask and mode pairs for the network and the APN are stored independently. Nothing in
     * this class applies a mask to its mode.
     */
    public int getNetModeMask() {
        return netModeMask;
    }

    public void setNetModeMask(int netModeMask) {
        this.netModeMask = netModeMask;
    }

    public int getNetMode() {
        return netMode;
    }

    public void setNetMode(int netMode) {
        this.netMode = netMode;
    }

    public int getApnModeMask() {
        return apnModeMask;
    }

    public void setApnModeMask(int apnModeMask) {
        this.apnModeMask = apnModeMask;
    }

    public void setApnMode(int apnMode) {
        this.apnMode = apnMode;
    }

    public int getGridCode() {
        return gridCode;
    }

    public void setGridCode(int gridCode) {
        this.gridCode = gridCode;
    }

    /**
     * protocolType is a plain int starting at Integer.MIN_VALUE. Its setter is declared before its
     * getter.
     */
    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public int getProtocolType() {
        return protocolType;
    }

    /**
     * enCrpt and encrypt differ only in spelling and case but are distinct fields. Both start at 0
     * and both feed toString and hashCode.
     */
    public int getEnCrpt() {
        return enCrpt;
    }

    public void setEnCrpt(int enCrpt) {
        this.enCrpt = enCrpt;
    }

    public int getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    /**
     * These accessors carry the name ManagConfigWifiPassWord but read and write the wifiPassWord
     * field. It starts as an empty string and is included in both toString and hashCode.
     */
    public String getManagConfigWifiPassWord() {
        return wifiPassWord;
    }

    public void setManagConfigWifiPassWord(String wifiPassWord) {
        this.wifiPassWord = wifiPassWord;
    }

    /**
     * inverterSSID is the only String field with no initializer, so it is null until set. toString
     * then prints null for it, and hashCode adds 0.
     */
    public void setInverterSSID(String ssid) {
        this.inverterSSID = ssid;
    }

    public String getInverterSSID() {
        return inverterSSID;
    }

    /**
     * wifiEncryption starts at Integer.MIN_VALUE and is independent of envryptWay, enCrpt and
     * encrypt.
     */
    public void setWifiEncryption(int wifiEncryption) {
        this.wifiEncryption = wifiEncryption;
    }

    public int getWifiEncryption() {
        return wifiEncryption;
    }

    /**
     * Builds a single-line dump of every field. String values are wrapped in single quotes, and
     * some labels differ from field names, such as isSupportSTA for supportSTA and IP_4G for iP4G.
     * wifiPassWord, simPwd and the other SIM values appear as plain text.
     */
    @Override
    public String toString() {
        return "ManagementConfigConnEntity" +
                "{" +
                "dhcpStatus=" + dhcpStatus +
                ", ipAddress=" + ipAddress +
                ", subnetMask=" + subnetMask +
                ", gatewayAddress=" + gatewayAddress +
                ", primaryDns=" + primaryDns +
                ", secondaryDns=" + secondaryDns +
                ", dongleState=" + dongleState +
                ", domainIP='" + domainIP + '\'' +
                ", domainPort=" + domainPort +
                ", envryptWay=" + envryptWay +
                ", dongleType=" + dongleType +
                ", strength4G=" + strength4G +
                ", strengthwifi=" + strengthwifi +
                ", serverIP='" + serverIP + '\'' +
                ", netModeMask=" + netModeMask +
                ", netMode=" + netMode +
                ", apnModeMask=" + apnModeMask +
                ", apnMode=" + apnMode +
                ", gridCode=" + gridCode +
                ", isSupportSTA=" + supportSTA +
                ", isSupportDongle=" + supportDongle +
                ", isShowNetworkMode=" + showNetworkMode +
                ", isShowApnworkMode=" + showApnworkMode +
                ", isShowPinNum=" + showPinNum +
                ", currentSsid='" + currentSsid + '\'' +
                ", protocolType=" + protocolType +
                ", enCrpt=" + enCrpt +
                ", encrypt=" + encrypt +
                ", wifiPassWord='" + wifiPassWord + '\'' +
                ", simPoint='" + simPoint + '\'' +
                ", simNum='" + simNum + '\'' +
                ", simAccount='" + simAccount + '\'' +
                ", simPwd='" + simPwd + '\'' +
                ", readSimCardStatus=" + readSimCardStatus +
                ", readPINInputTimes=" + readPINInputTimes +
                ", checkScanWifiStatus=" + checkScanWifiStatus +
                ", isSupportWifi=" + supportWifi +
                ", isSupport4G=" + support4G +
                ", isSupportGPRS=" + supportGPRS +
                ", isWifiExist=" + wifiExist +
                ", fourGExist=" + fourGExist +
                ", isGPRSExist=" + gprsExist +
                ", feExist=" + feExist +
                ", feStatus=" + feStatus +
                ", read4GSignal=" + read4GSignal +
                ", readWifiSignal=" + readWifiSignal +
                ", wifiStrength=" + wifiStrength +
                ", wifiIP='" + wifiIP + '\'' +
                ", wifiMask='" + wifiMask + '\'' +
                ", wifiGateway='" + wifiGateway + '\'' +
                ", wifiMAC='" + wifiMAC + '\'' +
                ", Strength_4G=" + strength4G2 +
                ", IP_4G='" + iP4G + '\'' +
                ", wifiEncryption=" + wifiEncryption +
                ", ifSupportDongle=" + ifSupportDongle +
                ", ifDongleExist=" + ifDongleExist +
                ", inverterSSID='" + inverterSSID + '\'' +
                '}';
    }

    /**
     * Uses the usual multiply-by-31 chain over every field except dhcpStatus, the five address
     * ints, feExist and feStatus. A null String adds 0, a boolean adds 1 or 0, and int overflow
     * wraps silently.
     */
    @Override
    public int hashCode() {
        // Seeding with dongleState at its default Integer.MIN_VALUE gives a worked case. The next
        // step's 31 × -2147483648 wraps back to -2147483648, because 31 × 2^31 reduces to 2^31
        // once multiples of 2^32 are dropped.
        int result = dongleState;
        // The null check is needed because setters accept null. Without it, hashing an entity
        // whose string was set to null would throw NullPointerException.
        result = 31 * result + (domainIP != null ? domainIP.hashCode() : 0);
        result = 31 * result + domainPort;
        result = 31 * result + envryptWay;
        result = 31 * result + dongleType;
        result = 31 * result + strength4G;
        result = 31 * result + strengthwifi;
        result = 31 * result + (serverIP != null ? serverIP.hashCode() : 0);
        result = 31 * result + netModeMask;
        result = 31 * result + netMode;
        result = 31 * result + apnModeMask;
        result = 31 * result + apnMode;
        result = 31 * result + gridCode;
        // Boolean fields count as 1 for true and 0 for false. For example, a result of 5 becomes
        // 31 × 5 + 1 = 156 when supportSTA is true.
        result = 31 * result + (supportSTA ? 1 : 0);
        result = 31 * result + (supportDongle ? 1 : 0);
        result = 31 * result + (showNetworkMode ? 1 : 0);
        result = 31 * result + (showApnworkMode ? 1 : 0);
        result = 31 * result + (showPinNum ? 1 : 0);
        result = 31 * result + (currentSsid != null ? currentSsid.hashCode() : 0);
        result = 31 * result + protocolType;
        result = 31 * result + enCrpt;
        result = 31 * result + encrypt;
        result = 31 * result + (wifiPassWord != null ? wifiPassWord.hashCode() : 0);
        result = 31 * result + (simPoint != null ? simPoint.hashCode() : 0);
        result = 31 * result + (simNum != null ? simNum.hashCode() : 0);
        result = 31 * result + (simAccount != null ? simAccount.hashCode() : 0);
        result = 31 * result + (simPwd != null ? simPwd.hashCode() : 0);
        result = 31 * result + readSimCardStatus;
        result = 31 * result + readPINInputTimes;
        result = 31 * result + checkScanWifiStatus;
        result = 31 * result + (supportWifi ? 1 : 0);
        result = 31 * result + (support4G ? 1 : 0);
        result = 31 * result + (supportGPRS ? 1 : 0);
        result = 31 * result + (wifiExist ? 1 : 0);
        result = 31 * result + (fourGExist ? 1 : 0);
        result = 31 * result + (gprsExist ? 1 : 0);
        result = 31 * result + read4GSignal;
        result = 31 * result + readWifiSignal;
        result = 31 * result + wifiStrength;
        result = 31 * result + (wifiIP != null ? wifiIP.hashCode() : 0);
        result = 31 * result + (wifiMask != null ? wifiMask.hashCode() : 0);
        result = 31 * result + (wifiGateway != null ? wifiGateway.hashCode() : 0);
        result = 31 * result + (wifiMAC != null ? wifiMAC.hashCode() : 0);
        result = 31 * result + strength4G2;
        result = 31 * result + (iP4G != null ? iP4G.hashCode() : 0);
        result = 31 * result + wifiEncryption;
        result = 31 * result + (ifSupportDongle ? 1 : 0);
        result = 31 * result + (ifDongleExist ? 1 : 0);
        // inverterSSID comes last and is null by default, so a fresh entity adds 0 here.
        result = 31 * result + (inverterSSID != null ? inverterSSID.hashCode() : 0);
        return result;
    }

    /**
     * Returns a field-by-field copy made by Object.clone. Every field is a primitive or an
     * immutable String, so later setter calls on the copy never change the original.
     */
    public ManagementConfigConnEntity cloneIt() {
        // This fresh instance is returned only if clone throws, and then the caller gets default
        // values instead of a copy. Since the class implements Cloneable, Object.clone does not
        // throw that exception here.
        ManagementConfigConnEntity entity = new ManagementConfigConnEntity();
        try {
            // Object.clone returns an object of this runtime class, so the cast holds, subclasses
            // included.
            entity = (ManagementConfigConnEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            // Logs and falls through, so the method still returns a non-null entity rather than
            // propagating the exception.
            Logger2.warn("ManagementConfigConnEntity", "cloneIt() called " + "CloneNotSupportedException"+e);
        }
        return entity;
    }
}

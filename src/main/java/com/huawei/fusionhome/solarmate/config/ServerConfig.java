/*
 * Holds server domain names, support email addresses and service URLs as process-wide static
 * strings, each starting as an empty string. applyConfiguration copies values from a
 * ConfigurationBean into these fields in three independent groups, and the static getters return
 * whatever was stored last. The public setters can also replace any single value, so the latest
 * write from either path wins. Nothing is read from disk or network here; the bean passed in must
 * already hold the values.
 */
package com.huawei.fusionhome.solarmate.config;

import com.huawei.fusionhome.solarmate.entity.ConfigurationBean;
import com.huawei.fusionhome.solarmate.logging.Logger2;

/**
 * Every member is static, so one shared set of values serves all callers in the process and the
 * class is never instantiated for its state.
 */
public class ServerConfig {

    //域名配置
    private static String euNetecoDomainName = "";
    private static String auNetecoDomainName = "";
    private static String cnNetecoDomainName = "";
    private static String brNetecoDomainName = "";
    private static String intlFusionSolarDomainName = "";
    private static String locusDomainName = "";

    //邮箱配置
    private static String auInverterEmail = "";
    private static String apSupportEmail = "";
    private static String myeTacEmail = "";
    private static String solarServiceEmail = "";
    private static String trInverterEmail = "";
    private static String euInverterEmail = "";
    private static String japanEscEmail = "";
    private static String meaInverterEmail = "";
    private static String naInverterEmail = "";
    private static String laInverterEmail = "";
    private static String indianTacEmail = "";


    //url配置
    private static String reservedUrl = "";
    /**
     * Filled only from the bean's URL object; udpBroadcastIp is read through getUdpBroadcastIP and
     * kept as a plain string, with no address parsing or validation here.
     */
    private static String openSourceUrl = "";
    private static String solarUrl = "";
    private static String solarEnterpDoc = "";
    private static String extendedKeyOid = "";
    private static String udpBroadcastIp = "";
    private static String solarHttpsUrl = "";


    /**
     * 应用服务配置
     *
     * @param bean .
     */
    public static void applyConfiguration(ConfigurationBean bean) {
        // A null bean is logged and ignored, so every field keeps its previous value, which on a
        // first call is the empty-string default.
        if(bean == null){
            Logger2.info("configurationBean","configurationBean is null");
            return ;
        }
        //域名
        if(bean.getDomainNameObj() != null) {
            setEuNetecoDomainName(bean.getDomainNameObj().getEuNetecoDomainName());
            setAuNetecoDomainName(bean.getDomainNameObj().getAuNetecoDomainName());
            setCnNetecoDomainName(bean.getDomainNameObj().getCnNetecoDomainName());
            setBrNetecoDomainName(bean.getDomainNameObj().getBrNetecoDomainName());
            setIntlFusionSolarDomainName(bean.getDomainNameObj().getIntlFusionSolarDomainName());
            setLocusDomainName(bean.getDomainNameObj().getLocusDomainName());
        }

        //邮箱地址
        if(bean.getEmailObj() != null) {
            setAuInverterEmail(bean.getEmailObj().getAuInverterEmail());
            setApSupportEmail(bean.getEmailObj().getApSupportEmail());
            setMyeTacEmail(bean.getEmailObj().getMyeTACEmail());
            setSolarServiceEmail(bean.getEmailObj().getSolarServiceEmail());
            setTrInverterEmail(bean.getEmailObj().getTrInverterEmail());
            setEuInverterEmail(bean.getEmailObj().getEuInverterEmail());
            setJapanEscEmail(bean.getEmailObj().getJapanESCEmail());
            setMeaInverterEmail(bean.getEmailObj().getMeaInverterEmail());
            setNaInverterEmail(bean.getEmailObj().getNaInverterEmail());
            setLaInverterEmail(bean.getEmailObj().getLaInverterEmail());
            setIndianTacEmail(bean.getEmailObj().getIndianTACEmail());
        }

        //网址
        if(bean.getUrlObj() != null) {
            setOpenSourceUrl(bean.getUrlObj().getOpenSourceUrl());
            setSolarUrl(bean.getUrlObj().getSolarUrl());
            setSolarEnterpDoc(bean.getUrlObj().getSolarEnterpDoc());
            setExtendedKeyOid(bean.getUrlObj().getExtendedKeyOid());
            setUdpBroadcastIp(bean.getUrlObj().getUdpBroadcastIP());
            setSolarHttpsUrl(bean.getUrlObj().getSolarHttpsUrl());

        }
    }

    /**
     * Getters do no lookup or fallback; they return the current static value, for example the
     * value from the most recent applyConfiguration whose domain object was present.
     */
    public static String getEuNetecoDomainName() {
        return euNetecoDomainName;
    }

    /**
     * Setters are public and unguarded, so a value set here is overwritten again by any later
     * applyConfiguration call whose matching group is non-null.
     */
    public static void setEuNetecoDomainName(String euNetecoDomainName) {
        ServerConfig.euNetecoDomainName = euNetecoDomainName;
    }

    public static String getAuNetecoDomainName() {
        return auNetecoDomainName;
    }

    public static void setAuNetecoDomainName(String auNetecoDomainName) {
        ServerConfig.auNetecoDomainName = auNetecoDomainName;
    }

    public static String getCnNetecoDomainName() {
        return cnNetecoDomainName;
    }

    public static void setCnNetecoDomainName(String cnNetecoDomainName) {
        ServerConfig.cnNetecoDomainName = cnNetecoDomainName;
    }

    public static String getBrNetecoDomainName() {
        return brNetecoDomainName;
    }

    public static void setBrNetecoDomainName(String brNetecoDomainName) {
        ServerConfig.brNetecoDomainName = brNetecoDomainName;
    }

    public static String getIntlFusionSolarDomainName() {
        return intlFusionSolarDomainName;
    }

    public static void setIntlFusionSolarDomainName(String intlFusionSolarDomainName) {
        ServerConfig.intlFusionSolarDomainName = intlFusionSolarDomainName;
    }

    public static String getLocusDomainName() {
        return locusDomainName;
    }

    public static void setLocusDomainName(String locusDomainName) {
        ServerConfig.locusDomainName = locusDomainName;
    }

    public static String getAuInverterEmail() {
        return auInverterEmail;
    }

    public static void setAuInverterEmail(String auInverterEmail) {
        ServerConfig.auInverterEmail = auInverterEmail;
    }

    public static String getApSupportEmail() {
        return apSupportEmail;
    }

    public static void setApSupportEmail(String apSupportEmail) {
        ServerConfig.apSupportEmail = apSupportEmail;
    }

    public static String getMyeTacEmail() {
        return myeTacEmail;
    }

    public static void setMyeTacEmail(String myeTacEmail) {
        ServerConfig.myeTacEmail = myeTacEmail;
    }

    public static String getSolarServiceEmail() {
        return solarServiceEmail;
    }

    public static void setSolarServiceEmail(String solarServiceEmail) {
        ServerConfig.solarServiceEmail = solarServiceEmail;
    }

    public static String getTrInverterEmail() {
        return trInverterEmail;
    }

    public static void setTrInverterEmail(String trInverterEmail) {
        ServerConfig.trInverterEmail = trInverterEmail;
    }

    public static String getEuInverterEmail() {
        return euInverterEmail;
    }

    public static void setEuInverterEmail(String euInverterEmail) {
        ServerConfig.euInverterEmail = euInverterEmail;
    }

    public static String getJapanEscEmail() {
        return japanEscEmail;
    }

    public static void setJapanEscEmail(String japanEscEmail) {
        ServerConfig.japanEscEmail = japanEscEmail;
    }

    public static String getMeaInverterEmail() {
        return meaInverterEmail;
    }

    public static void setMeaInverterEmail(String meaInverterEmail) {
        ServerConfig.meaInverterEmail = meaInverterEmail;
    }

    public static String getNaInverterEmail() {
        return naInverterEmail;
    }

    public static void setNaInverterEmail(String naInverterEmail) {
        ServerConfig.naInverterEmail = naInverterEmail;
    }

    public static String getLaInverterEmail() {
        return laInverterEmail;
    }

    public static void setLaInverterEmail(String laInverterEmail) {
        ServerConfig.laInverterEmail = laInverterEmail;
    }

    public static String getIndianTacEmail() {
        return indianTacEmail;
    }

    public static void setIndianTacEmail(String indianTacEmail) {
        ServerConfig.indianTacEmail = indianTacEmail;
    }

    public static String getOpenSourceUrl() {
        return openSourceUrl;
    }

    public static void setOpenSourceUrl(String openSourceUrl) {
        ServerConfig.openSourceUrl = openSourceUrl;
    }

    public static String getSolarUrl() {
        return solarUrl;
    }

    public static void setSolarUrl(String solarUrl) {
        ServerConfig.solarUrl = solarUrl;
    }

    public static String getSolarEnterpDoc() {
        return solarEnterpDoc;
    }

    public static void setSolarEnterpDoc(String solarEnterpDoc) {
        ServerConfig.solarEnterpDoc = solarEnterpDoc;
    }

    public static String getExtendedKeyOid() {
        return extendedKeyOid;
    }

    public static void setExtendedKeyOid(String extendedKeyOid) {
        ServerConfig.extendedKeyOid = extendedKeyOid;
    }

    public static String getUdpBroadcastIp() {
        return udpBroadcastIp;
    }

    public static void setUdpBroadcastIp(String udpBroadcastIp) {
        ServerConfig.udpBroadcastIp = udpBroadcastIp;
    }

    public static String getSolarHttpsUrl() {
        return solarHttpsUrl;
    }

    public static void setSolarHttpsUrl(String solarHttpsUrl) {
        ServerConfig.solarHttpsUrl = solarHttpsUrl;
    }
}

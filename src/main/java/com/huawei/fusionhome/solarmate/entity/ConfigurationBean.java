/*
 * Holds configuration values in three nested groups: regional server domain names, regional
 * support mail addresses, and service addresses. The service addresses are an open-source notice
 * link, app download links, a certificate extendedKeyUsage OID and a UDP broadcast IP. The outer
 * bean only references the three group objects. Each group is a plain getter/setter holder whose
 * fields stay null until set, and nothing validates the values. Every class carries @Keep, so code
 * shrinking leaves their names and members as written. Each toString renders its fields as
 * name:value pairs joined by commas, and the outer toString joins the three groups with '|'.
 */
package com.huawei.fusionhome.solarmate.entity;

import android.support.annotation.Keep;

/**
 * description: 配置信息封装bean
 */
@Keep
public class ConfigurationBean {

    /**
     * All three group references start null; each must be set before toString is called or
     * anything is read through it.
     */
    private DomainNameInner domainNameObj; // 域名地址
    private EmailInner emailObj; // 邮箱地址
    private UrlInner urlObj; // 相关服务地址

    public DomainNameInner getDomainNameObj() {
        return domainNameObj;
    }

    public void setDomainNameObj(DomainNameInner domainNameObj) {
        this.domainNameObj = domainNameObj;
    }

    public EmailInner getEmailObj() {
        return emailObj;
    }

    public void setEmailObj(EmailInner emailObj) {
        this.emailObj = emailObj;
    }

    public UrlInner getUrlObj() {
        return urlObj;
    }

    public void setUrlObj(UrlInner urlObj) {
        this.urlObj = urlObj;
    }

    /**
     * Dereferences each group directly, so all three must be set first, or a NullPointerException
     * is thrown. The output shape is domains|emails|urls, e.g.
     * "euNetecoDomainName:a,...|auInverterEmail:b,...|openSourceUrl:c,...". A value that itself
     * contains '|' makes the three sections ambiguous when split.
     */
    @Override
    public String toString() {
        return domainNameObj.toString() + "|" + emailObj.toString() + "|" + urlObj.toString();
    }

    /**
     *  域名地址：
     */
    @Keep
    public static class DomainNameInner {
        /**
         * One domain per region, each read and written on its own; nothing in this class chooses
         * between regions.
         */
        private String euNetecoDomainName; // 欧盟域名地址（EUR）
        private String auNetecoDomainName; // 澳洲域名地址（AUS）
        private String cnNetecoDomainName; // 中国域名地址（CHN）
        private String brNetecoDomainName; // 巴西域名地址（BRA）
        private String intlFusionSolarDomainName; // 国际版UI服务器域名地址（INT）
        private String locusDomainName; //locus 域名

        public String getEuNetecoDomainName() {
            return euNetecoDomainName;
        }

        public void setEuNetecoDomainName(String euNetecoDomainName) {
            this.euNetecoDomainName = euNetecoDomainName;
        }

        public String getAuNetecoDomainName() {
            return auNetecoDomainName;
        }

        public void setAuNetecoDomainName(String auNetecoDomainName) {
            this.auNetecoDomainName = auNetecoDomainName;
        }

        public String getCnNetecoDomainName() {
            return cnNetecoDomainName;
        }

        public void setCnNetecoDomainName(String cnNetecoDomainName) {
            this.cnNetecoDomainName = cnNetecoDomainName;
        }

        public String getBrNetecoDomainName() {
            return brNetecoDomainName;
        }

        public void setBrNetecoDomainName(String brNetecoDomainName) {
            this.brNetecoDomainName = brNetecoDomainName;
        }

        public String getIntlFusionSolarDomainName() {
            return intlFusionSolarDomainName;
        }

        public void setIntlFusionSolarDomainName(String intlFusionSolarDomainName) {
            this.intlFusionSolarDomainName = intlFusionSolarDomainName;
        }

        public String getLocusDomainName() {
            return locusDomainName;
        }

        public void setLocusDomainName(String locusDomainName) {
            this.locusDomainName = locusDomainName;
        }

        /**
         * Fields appear as name:value separated by commas with no spaces or quoting; for example,
         * an unset Brazil domain prints brNetecoDomainName:null.
         */
        @Override
        public String toString() {
            return "euNetecoDomainName:" +euNetecoDomainName+ ","+
                    "auNetecoDomainName:" +auNetecoDomainName+ ","+
                    "cnNetecoDomainName:" +cnNetecoDomainName+ ","+
                    "brNetecoDomainName:" +brNetecoDomainName + "," +
                    "intlFusionSolarDomainName:" +intlFusionSolarDomainName;
        }
    }

    /**
     *  邮箱地址：
     */
    @Keep
    public static class EmailInner {
        /**
         * Eleven regional support addresses, each independent; nothing checks address syntax or
         * that any of them is set.
         */
        private String auInverterEmail; // 澳洲
        private String apSupportEmail; // 亚太
        private String myeTACEmail; // 欧洲马来
        private String solarServiceEmail; // 西班牙
        private String trInverterEmail; // 土耳其
        private String euInverterEmail; // 欧洲（除上两者）
        private String japanESCEmail; // 日本
        private String meaInverterEmail; // 中东非
        private String naInverterEmail; // 北美
        private String laInverterEmail; // 拉丁美洲
        private String indianTACEmail; // 印度

        /**
         * These one-line accessors read and write the fields directly, exactly like the multi-line
         * accessors of the other groups.
         */
        public String getAuInverterEmail() { return auInverterEmail; }

        public void setAuInverterEmail(String auInverterEmail) { this.auInverterEmail = auInverterEmail; }

        public String getApSupportEmail() { return apSupportEmail; }

        public void setApSupportEmail(String apSupportEmail) { this.apSupportEmail = apSupportEmail; }

        public String getMyeTACEmail() { return myeTACEmail; }

        public void setMyeTACEmail(String myeTACEmail) { this.myeTACEmail = myeTACEmail; }

        public String getSolarServiceEmail() { return solarServiceEmail; }

        public void setSolarServiceEmail(String solarServiceEmail) { this.solarServiceEmail = solarServiceEmail; }

        public String getTrInverterEmail() { return trInverterEmail; }

        public void setTrInverterEmail(String trInverterEmail) { this.trInverterEmail = trInverterEmail; }

        public String getEuInverterEmail() { return euInverterEmail; }

        public void setEuInverterEmail(String euInverterEmail) { this.euInverterEmail = euInverterEmail; }

        public String getJapanESCEmail() { return japanESCEmail; }

        public void setJapanESCEmail(String japanESCEmail) { this.japanESCEmail = japanESCEmail; }

        public String getMeaInverterEmail() { return meaInverterEmail; }

        public void setMeaInverterEmail(String meaInverterEmail) { this.meaInverterEmail = meaInverterEmail; }

        public String getNaInverterEmail() { return naInverterEmail; }

        public void setNaInverterEmail(String naInverterEmail) { this.naInverterEmail = naInverterEmail; }

        public String getLaInverterEmail() { return laInverterEmail; }

        public void setLaInverterEmail(String laInverterEmail) { this.laInverterEmail = laInverterEmail; }

        public String getIndianTACEmail() { return indianTACEmail; }

        public void setIndianTACEmail(String indianTACEmail) { this.indianTACEmail = indianTACEmail; }

        /**
         * Uses the same comma-joined name:value layout as DomainNameInner, in field declaration
         * order from auInverterEmail to indianTACEmail.
         */
        @Override
        public String toString() {
            return "auInverterEmail:" +auInverterEmail+ ","+
                    "apSupportEmail:" +apSupportEmail+ ","+
                    "myeTACEmail:" +myeTACEmail+ ","+
                    "solarServiceEmail:" +solarServiceEmail+ ","+
                    "trInverterEmail:" +trInverterEmail+ ","+
                    "euInverterEmail:" +euInverterEmail+ ","+
                    "japanESCEmail:" +japanESCEmail+ ","+
                    "meaInverterEmail:" +meaInverterEmail+ ","+
                    "naInverterEmail:" +naInverterEmail+ ","+
                    "laInverterEmail:" +laInverterEmail+ ","+
                    "indianTACEmail:" +indianTACEmail;
        }
    }

    /**
     *  相关服务地址：
     */
    @Keep
    public static class UrlInner {
        /**
         * solarUrl and solarHttpsUrl are separate fields with separate accessors; setting one does
         * not fill in the other.
         */
        private String openSourceUrl; // 开源软件版权声明
        private String solarUrl; // 手机 APP 下载
        private String solarHttpsUrl; // 手机 APP 下载（HTTPS）
        private String solarEnterpDoc; // 企业版配置信息
        /**
         * Kept as plain text; nothing here parses or checks the OID format.
         */
        private String extendedKeyOid; // extendedKeyUsage OID
        /**
         * Stored as a String rather than an address object, so no resolution or format check
         * happens when it is set.
         */
        private String udpBroadcastIP; // UDP 广播 IP

        public String getOpenSourceUrl() {
            return openSourceUrl;
        }

        public void setOpenSourceUrl(String openSourceUrl) {
            this.openSourceUrl = openSourceUrl;
        }

        public String getSolarUrl() {
            return solarUrl;
        }

        public void setSolarUrl(String solarUrl) {
            this.solarUrl = solarUrl;
        }

        public String getSolarEnterpDoc() {
            return solarEnterpDoc;
        }

        public void setSolarEnterpDoc(String solarEnterpDoc) {
            this.solarEnterpDoc = solarEnterpDoc;
        }

        public String getExtendedKeyOid() {
            return extendedKeyOid;
        }

        public void setExtendedKeyOid(String extendedKeyOid) {
            this.extendedKeyOid = extendedKeyOid;
        }

        public String getUdpBroadcastIP() {
            return udpBroadcastIP;
        }

        public void setUdpBroadcastIP(String udpBroadcastIP) {
            this.udpBroadcastIP = udpBroadcastIP;
        }

        /**
         * The solarHttpsUrl accessors sit after the others, but toString still prints this field
         * right after solarUrl, following the field declaration order.
         */
        public String getSolarHttpsUrl() {
            return solarHttpsUrl;
        }

        public void setSolarHttpsUrl(String solarHttpsUrl) {
            this.solarHttpsUrl = solarHttpsUrl;
        }

        @Override
        public String toString() {
            return "openSourceUrl:" +openSourceUrl+ ","+
                    "solarUrl:" +solarUrl+ ","+
                    "solarHttpsUrl:" +solarHttpsUrl+ ","+
                    "solarEnterpDoc:" +solarEnterpDoc+ ","+
                    "extendedKeyOid:" +extendedKeyOid+ ","+
                    "udpBroadcastIP:" +udpBroadcastIP;
        }
    }
}

/*
 * Holds server domain names as string constants, each read once from ServerConfig when the class
 * is first initialized, so a later change in ServerConfig's value is not seen here.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.utils;

import com.huawei.fusionhome.solarmate.config.ServerConfig;

public class DomainNameUtils {

    public static final String AU1_FUSIONSOLAR_HUAWEI_COM = ServerConfig.getAuNetecoDomainName();

    public static final String CN_FUSIONSOLAR_HUAWEI_COM = ServerConfig.getCnNetecoDomainName();

    public static final String HUAWEI_DEVICEDATAACQUISITION_COM = ServerConfig.getLocusDomainName();

    public static final String INT1_FUSIONSOLAR_HUAWEI_COM = ServerConfig.getIntlFusionSolarDomainName();

    public static final String BR1_FUSIONSOLAR_HUAWEI_COM = ServerConfig.getBrNetecoDomainName();

    public static final String EU_FUSIONSOLAR_HUAWEI_COM = ServerConfig.getEuNetecoDomainName();
}

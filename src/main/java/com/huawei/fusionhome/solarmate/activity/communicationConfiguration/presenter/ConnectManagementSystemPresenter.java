package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

/**
 * 连接管理系统
 */
public interface ConnectManagementSystemPresenter {

    /**
     * 读取系列号 域名 端口号 ssl加密方式
     */
    void readConnectSystemInfo();

    /**
     * 获取服务器ip地址
     */
    void readConnectStatusInfo();

    /**
     * 下发域名 端口号 ssl加密方式
     */
    void sendDeviceDataacQuisitionData(int protocolType, String domainName, int port, int ssl1);

    /**
     * 下发域名 端口号 ssl加密方式
     */
    void sendData(String domainName, int port, int ssl1);
}

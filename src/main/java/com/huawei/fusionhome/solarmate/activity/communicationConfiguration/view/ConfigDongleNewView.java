package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

/**
 * Callbacks that report dongle address reads and the outcome of writes, each write as a success
 * flag plus a message id.
 */
public interface ConfigDongleNewView {
    /**
     * 设置Address读取状态
     *
     * @param autoaddr address读取状态
     */
    void readAddressAutoStatus(int autoaddr);

    /**
     * 设置Address读取结果
     *
     * @param addr Address读取结果
     */
    void readAddress(int addr);

    /**
     * 写入数据结果
     *
     * @param isSuccess 是否写入成功
     * @param messageId 提示消息id
     */
    void writeResult(boolean isSuccess, int messageId);

    /**
     * 写入地址结果
     *
     * @param isSuccess 是否写入成功
     * @param messageId 提示消息id
     */
    void writeAddressResult(boolean isSuccess, int messageId);
}

package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.ConfigSimCardNewEntity;

/**
 * View callbacks for SIM card setup; reads arrive as a ConfigSimCardNewEntity, writes as a success
 * flag plus a message id.
 */
public interface ConfigSimCardNewView {

    /**
     * 读取初始参数结果
     *
     * @param entity 信息
     */
    void readInitDongleResult(ConfigSimCardNewEntity entity);

    /**
     * 判断pin码剩余输入次数
     *
     * @param entity 信息
     */
    void judgePINInputTimes(ConfigSimCardNewEntity entity);

    /**
     * 设置pin码状态
     *
     * @param entity 信息
     */
    void setPINStatus(ConfigSimCardNewEntity entity);

    /**
     * 设置值结果
     *
     * @param isSuccess 是否成功
     * @param messageId 提示消息id
     */
    void setValueResult(boolean isSuccess, int messageId);
}

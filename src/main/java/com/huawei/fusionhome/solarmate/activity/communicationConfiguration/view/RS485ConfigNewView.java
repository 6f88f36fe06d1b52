package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.RS485ConfigNewEntity;

/**
 * Callbacks that report an RS485 read as one entity and a submit as a flag plus a message id.
 */
public interface RS485ConfigNewView {

    /**
     * RS485信息读取结果
     *
     * @param entity 信息
     */
    void readRS485InfoResult(RS485ConfigNewEntity entity);

    /**
     * 提交结果
     *
     * @param isSuccess 是否写入成功
     * @param messageId 提示消息id
     */
    void submitResult(boolean isSuccess, int messageId);
}

package com.huawei.diagnose.signal;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;
import com.huawei.property.ParameterItem;

import java.util.List;

/**
 * 信号监听类
 * 使用该类作为基类，重写改基类可接受信号列表变化的回调
 */
public abstract class SignalListener extends HandlerWrapper
{
    /**
     * 默认构造函数
     * @param handler 消息handler
     */
    public SignalListener(Handler handler)
    {
        // The handler goes to HandlerWrapper. Subclasses receive base-information signal lists
        // through onBaseSigs and parameter signal lists through onSetSigs.
        super(handler);
    }

    /**
     * 基本信息信号列表回调
     * @param list 基本信号列表
     */
    public abstract void onBaseSigs(List<ParameterItem> list);

    /**
     * 参数信号列表
     * @param list 参数列表
     */
    public abstract void onSetSigs(List<ParameterItem> list);
}

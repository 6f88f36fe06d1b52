package com.huawei.diagnose.signal;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;
import com.huawei.property.ParameterItem;

import java.util.List;
import java.util.Map;

/**
 * 信号映射列表（id-信号)监听类
 * 使用该类作为基类，重写改基类可接受信号映射列表变化的回调，使用该类注册的监听器可以根据id快速获得信号对象
 */
public abstract class SignalMapListener extends HandlerWrapper
{
    /**
     * 默认构造函数
     * @param handler 消息handler
     */
    public SignalMapListener(Handler handler)
    {
        // The handler goes to HandlerWrapper. Subclasses receive the signals both as an id-keyed
        // map for direct lookup and as a plain list, through separate callbacks.
        super(handler);
    }

    /**
     * 信号映射列表（id-信号）
     * @param map 信号映射集合
     */
    public abstract void onSigMap(Map<Integer, ParameterItem> map);

    /**
     * 信号列表
     * @param list 信号列表
     */
    public abstract void onSigList(List<ParameterItem> list);
}

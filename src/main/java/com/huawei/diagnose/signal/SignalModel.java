package com.huawei.diagnose.signal;

/**
 * 信号模型抽象基类
 */
public abstract class SignalModel
{
    /**
     * 构造函数
     */
    public SignalModel()
    {
    }

}

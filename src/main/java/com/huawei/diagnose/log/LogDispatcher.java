package com.huawei.diagnose.log;

/**
 * 日志调度接口
 * 日志采用异步方式进行，通过dispatch调用应用实现自定义日志采集方式
 */
public abstract class LogDispatcher
{
    /**
     * 派遣日志读写请求
     * @param query 日志查询类对象
     * @return 0- 成功，其他值-失败
     */
    public abstract int dispatch(LogQuery query);
}

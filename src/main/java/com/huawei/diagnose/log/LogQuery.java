package com.huawei.diagnose.log;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

import java.util.List;

/**
 * 日志查询类
 * 日志查询主体，调用者需要实现读日志个数和日志内容
 */
public abstract class LogQuery extends HandlerWrapper
{
    /**
     * 默认构造函数
     * @param handler 消息handler
     */
    public LogQuery(Handler handler)
    {
        // The handler goes to HandlerWrapper. Subclasses receive the failure code through
        // onQueryFailed and the parsed entries through fetchLogs.
        super(handler);
    }

    /**
     * 日志读取失败回调
     * @param ret 失败码
     */
    public abstract int onQueryFailed(int ret);

    /**
     * 实现获取日志条目
     * @param list 日志容器
     */
    public abstract int fetchLogs(List<LogEntry> list);

    /**
     * 获得日志总数
     * @return 日志总数
     */
    public abstract int getLogCount();
}

/*
 * Holds one process-wide instance that sends log queries to a dispatcher built from the channel
 * config, and offers a static helper that saves a byte array as a new file. The handler must be
 * set before setConfig, because setConfig passes the handler held at that moment into the
 * LogDispatcherImpl it builds. query returns -1 until a config of type 0x01 has been set.
 */
package com.huawei.diagnose.log;

import android.os.Handler;

import com.huawei.util.log.Logger2;
import com.huawei.diagnose.log.impl.LogDispatcherImpl;
import com.huawei.app.core.protocol.api.Protocol;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 日志下载服务类
 */
public final class LogFileWriter
{
    private static LogFileWriter writer;

    private Handler handler;
    private LogDispatcher dispatcher;
    private Protocol config;

    /**
     * 默认构造函数
     */
    private LogFileWriter()
    {
    }

    /**
     * 获取下载服务类实例
     * @return 实例对象
     */
    public static synchronized LogFileWriter getInstance()
    {
        // The method is synchronized, so concurrent first calls still share one instance.
        if (null == writer)
        {
            writer = new LogFileWriter();
        }
        return writer;
    }

    /**
     * 设置消息handler
     * @param handler
     */
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * 设置日志通道配置
     * @param config 日志通道
     */
    public void setConfig(Protocol config)
    {
        this.config = config;
        // Only type 0x01 builds a dispatcher; any other type leaves the current dispatcher,
        // possibly null, as it was.
        if (0x01 == config.getType())
        {
            dispatcher = new LogDispatcherImpl(handler, config);
        }
    }

    /**
     * 执行日志查询
     * @param query 日志查询类对象
     * @return 0-正在执行，其他值-失败
     */
    public int query(LogQuery query)
    {
        if (dispatcher == null)
        {
            return -1;
        }
        // Passes on the dispatcher's result; LogDispatcherImpl returns 0 at once and delivers the
        // logs later through the query's callbacks.
        return dispatcher.dispatch(query);
    }

    /**
     * 文件写入
     * @param data 文件内容
     * @param path 文件路径
     * @param name 文件名
     * @return 0-成功，其他值-失败
     */
    public static int writeFile(byte[] data, String path, String name)
    {
        File file = new File(path, name);
        // Never overwrites: an existing file gives -1, and so does createNewFile returning false,
        // e.g. when the file appears after this check.
        if (file.exists())
        {
            Logger2.info("", "fiel exist:" + name);
            return -1;
        }

        try
        {
            boolean createResult = file.createNewFile();
            if (createResult)
            {
                BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                try
                {
                    stream.write(data);
                    stream.flush();
                }
                catch (Exception e)
                {
                    Logger2.info("", e.toString());
                    // A failed write removes the partly written file, so a later call is not
                    // refused by the exists check above.
                    file.delete();
                    return -1;
                }
                finally
                {
                    // If close throws, the outer catch turns it into -1.
                    stream.close();
                }
            }
            else
            {
                Logger2.info("", "create file fail:" + name);
                return -1;
            }
        }
        catch (Exception e)
        {
            Logger2.info("", e.toString());
            return -1;
        }
        return 0;
    }
}

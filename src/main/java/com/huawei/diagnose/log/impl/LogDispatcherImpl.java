/*
 * Fetches the device's log list through a file-transfer task and turns the returned bytes into
 * LogEntry objects for the caller's LogQuery. dispatch only starts the transfer and returns 0; the
 * outcome arrives later through onSuccess, which parses fixed 23-byte records and passes them to
 * fetchLogs, or through onFailure, which passes the code to onQueryFailed.
 */
package com.huawei.diagnose.log.impl;

import android.os.Handler;

import com.huawei.upload.FileUploader;
import com.huawei.filetransfer.upload.FileCallback;
import com.huawei.filetransfer.upload.FileInfo;
import com.huawei.filetransfer.upload.TransferTask;
import com.huawei.diagnose.log.LogDispatcher;
import com.huawei.diagnose.log.LogEntry;
import com.huawei.diagnose.log.LogQuery;
import com.huawei.app.core.protocol.api.Protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * 日志调度实现
 * 使用诊断文件传输协议进行日志的读取
 */
public class LogDispatcherImpl extends LogDispatcher
{
    private Handler handler;
    private Protocol config;

    /**
     * 默认构造函数
     * @param handler 消息handler
     * @param config 日志通道
     */
    public LogDispatcherImpl(Handler handler, Protocol config)
    {
        this.handler = handler;
        this.config = config;
    }

    @Override
    public int dispatch(LogQuery query)
    {
        // Each call builds a new task, so every dispatch runs its own transfer with the handler
        // and config given at construction.
        TransferTask task = new FileUploader(handler);
        task.deliver(config);
        FileInfo type = new FileInfo();
        type.setSize((byte)query.getLogCount());
        // The request carries the query's log count, cast to a byte, as its size and the fixed
        // value 0xAD as its type.
        type.setType(0xAD);

        task.start(type, new FileCallback(handler)
        {
            @Override
            public void onSuccess(byte[] data)
            {
                List<LogEntry> list = new LinkedList<LogEntry>();
                // Each record is 1 id byte, 20 ASCII name bytes and 2 skipped bytes; a trailing
                // partial record is ignored, so 50 bytes give 2 entries and 4 unread bytes.
                int count = data.length / 23;
                ByteBuffer buffer = ByteBuffer.wrap(data);
                while (count-- > 0)
                {
                    LogEntry entry = new LogEntry();
                    // Masking reads the id as unsigned, so byte 0xC8 becomes 200 rather than -56.
                    entry.setId(buffer.get() & 0xFF);
                    String name = "unknow log name";
                    try
                    {
                        byte[] temp = new byte[20];
                        buffer.get(temp);
                        // trim drops padding such as trailing spaces or zero bytes, since both are
                        // at or below U+0020.
                        name = new String(temp, "ASCII").trim();
                    }
                    catch (Exception e)
                    {
                        // 解析失败时使用默认名称
                    }
                    entry.setName(name);
                    ((Buffer) buffer).position(buffer.position() + 2);
                    // Skipping the two bytes above keeps every next record starting on a 23-byte
                    // boundary.
                    list.add(entry);
                }
                query.fetchLogs(list);
            }

            @Override
            public void onFailure(int ret)
            {
                query.onQueryFailed(ret);
            }

            @Override
            public void onProgress(int count, int total, int progress)
            {
            }
        });

        // 0 only means the transfer was started, not that any logs were read.
        return 0;
    }
}

package com.huawei.diagnose.log;

/**
 * 日志条目
 */
public class LogEntry
{
    private String name;
    /**
     * When filled from a transfer record, the id is one unsigned byte, so it ranges from 0 to 255.
     */
    private int id;

    /**
     * 获取日志名称
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * 设置日志名称
     * @param name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * 获取日志id
     * @return
     */
    public int getId()
    {
        return id;
    }

    /**
     * 设置日志id
     * @param id
     */
    public void setId(int id)
    {
        this.id = id;
    }
}

package com.huawei.link;

/**
 * TcpClient returns 65792 + 2 from write when no stream is open.
 */
public interface DataChannel {

    /**
     * @param receiver the receiver to set
     */
    void setDataReceiver(DataReceiver receiver);

    /**
     * 写数据
     *
     * @param data 写数据
     * @return 0 on success; other values on failure
     */
    int write(byte[] data);
}

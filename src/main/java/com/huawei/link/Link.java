package com.huawei.link;

/**
 * 链路接口
 *
 */
public interface Link {
    /**
     * Transport kinds a link can report. TcpClient reports LINK_WIFI for every connection.
     */
    enum LinkType {
        LINK_WIFI, LINK_CLASSIC_BULETOOTH, LINK_LE_BULETOOTH, LINK_USB;
    }

    /**
     * @return the typeOfLink
     */
    LinkType getLinkType();

    /**
     * @param handler the handler to set
     */
    void setConnectionHandler(ConnectionHandler handler);

    /**
     * 连接
     *
     * @return 0-success; other-failed
     */
    int connect();

    /**
     * 断开链接
     *
     * @return 0-success; other-failed
     */
    int disconnect();
}

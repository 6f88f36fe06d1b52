/*
 * Singleton front for the currently selected link monitor. switchLink stores one LinkMonitorBase
 * in a static field, and the other instance methods forward to it. When no link is set, the
 * configuration calls do nothing, and startConnecting, restart and stop return 196617.
 * reportAbnormal hands an error type to the current link, which handles it on its own thread. The
 * class also holds a static esn string, which WifiLinkMonitor reads before searching.
 */
package com.huawei.linkmonitor;

import com.huawei.heartbeat.HeartBeatManager;
import com.huawei.util.log.Logger2;

/**
 * 链路监控
 *
 */
public class LinkMonitor {

    /**
     * LinkMonitor instance
     */
    private static LinkMonitor instance = null;

    private static LinkMonitorBase currentLink;

    public enum LinkErrorType {
        /**
         * 心跳响应超时
         **/
        HEART_BEAT_TIME_OUT,

        /**
         * 协议数据响应超时
         **/
        PROTOCOL_DATA_TIME_OUT,

        /**
         * 其他类型
         **/
        OTHER
    }

    /**
     * getInstance
     *
     * @return instance
     */
    public static LinkMonitor getInstance() {
        if (instance == null) {
            synchronized (LinkMonitor.class) {
                if (instance == null) {
                    instance = new LinkMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * 切换当前链路
     *
     * @param link 链路(link)
     * @return link为空时返回false
     */
    public boolean switchLink(LinkMonitorBase link) {
        if (null == link) {
            return false;
        }

        if (currentLink != null) {
            // Only a change of link type releases the old monitor and stops the heartbeat. A new
            // link of the same type just replaces the reference.
            if (currentLink.getLinkType() != link.getLinkType()) {
                Logger2.info("LinkMonitor", "Link switch: " + currentLink.getLinkType() + "->" + link.getLinkType());
                currentLink.release();
                HeartBeatManager.getInstance().stop();
            }
        }
        currentLink = link;

        return true;
    }

    /**
     * 连接的回调监听
     *
     * @param linkMonitorListener listener
     */
    public void setListener(LinkListener linkMonitorListener) {
        // The listener is stored on the link that is current now, so a link set later by
        // switchLink does not receive it.
        if (currentLink != null) {
            currentLink.setListener(linkMonitorListener);
        }
    }

    /**
     * 重连次数、重连间隔
     *
     * @param maxRetries      最大重试次数
     * @param retryIntervalMs 重试间隔
     */
    public void setRetryParams(int maxRetries, int retryIntervalMs) {
        if (currentLink != null) {
            currentLink.setRetryParams(maxRetries, retryIntervalMs);
        }
    }

    /**
     * setReconnectDisabled
     *
     * @param reconnectDisabled 是否禁止重连
     */
    public void setReconnectDisabled(boolean reconnectDisabled) {
        if (currentLink != null) {
            currentLink.setReconnectDisabled(reconnectDisabled);
        }
    }

    /**
     * 开始连接
     *
     * @return 0 表示成功，否则失败
     */
    public int startConnecting() {
        if (currentLink != null) {
            return currentLink.startConnecting();
        } else {
            return 196617;
        }
    }

    /**
     * 重启连接
     *
     * @return 0 表示成功，否则失败
     */
    public int restart() {
        if (currentLink != null) {
            return currentLink.restart();
        } else {
            return 196617;
        }
    }

    /**
     * 停止连接
     *
     * @return 0 表示成功，否则失败
     */
    public int stop() {
        if (currentLink != null) {
            return currentLink.stop();
        } else {
            return 196617;
        }
    }

    /**
     * 日志打印上报错误的类型
     *
     * @param type    异常类型
     * @param message 提示
     */
    public void reportAbnormal(final LinkErrorType type, String message) {
        // With no current link the report is only logged. Otherwise it is queued on that link's
        // handler.
        Logger2.info("LinkMonitor", "link abnormal type:" + type + "msg:" + message);

        if (currentLink != null) {
            currentLink.postLinkError(type);
        }
    }

    private static String esn = null;

    /**
     * While this is null, WifiLinkMonitor's UDP search reports 196618 instead of searching.
     */
    public static void setEsn(String esn) {
        LinkMonitor.esn = esn;
    }

    public static String getEsn() {
        return esn;
    }
}

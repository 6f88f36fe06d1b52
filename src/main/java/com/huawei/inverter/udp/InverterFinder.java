/*
 * Searches the local network for inverters over UDP, either reporting each reply or waiting for
 * one whose ESN matches a given value. start builds the request and opens a fresh UdpManager, and
 * startSearching then posts the first send. Each send is followed by a receive window that ends on
 * the socket timeout. That end counts as a failed attempt and either schedules a retry after
 * retryDelay or finishes the search. start must come before startSearching, since both tasks use
 * the manager and request it creates.
 */
package com.huawei.inverter.udp;

import android.os.Handler;

import com.huawei.util.log.Logger2;

import java.net.InetSocketAddress;

public class InverterFinder {
    private byte[] requestBytes;
    private UdpManager udpManager;
    private int maxAttempts;
    private int retryDelay;
    private int attemptCount;
    private String expectedEsn;
    /**
     * Set once any reply parses in discovery mode; at the last attempt it decides between ending
     * quietly and reporting onTimeout.
     */
    private boolean found;
    /**
     * Set when the expected ESN is seen; after that matchTask drops further replies and timeout
     * notices.
     */
    private boolean matched;
    private Listener listener;
    private Handler handler;
    Runnable discoverTask = new Runnable() {
        public void run() {
            // In discovery mode every parsed reply is reported, so onFound can fire several times,
            // and retries go on until maxAttempts even after something was found.
            InverterFinder.this.udpManager.sendAsync(InverterFinder.this.requestBytes, new UdpResponseHandler(InverterFinder.this.handler) {
                public void onReceive(byte[] retData, InetSocketAddress address) {
                    final InverterInfo info = InverterInfo.parse(retData, address);
                    if (info == null) {
                        return;
                    }
                    Logger2.info("UdpFindInverter", "get udp" + info);
                    InverterFinder.this.found = true;
                    InverterFinder.this.handler.post(new Runnable() {
                        public void run() {
                            InverterFinder.this.listener.onFound(info);
                        }
                    });
                }

                public void onTimeout() {
                    InverterFinder.this.onAttemptFailed(true);
                }
            });
        }
    };
    Runnable matchTask = new Runnable() {
        public void run() {
            InverterFinder.this.udpManager.sendAsync(InverterFinder.this.requestBytes, new UdpResponseHandler(InverterFinder.this.handler) {
                public void onReceive(byte[] retData, InetSocketAddress address) {
                    if (InverterFinder.this.matched) {
                        return;
                    }
                    final InverterInfo info = InverterInfo.parse(retData, address);
                    if (info == null) {
                        return;
                    }
                    if (info.getEsn().equals(InverterFinder.this.expectedEsn)) {
                        Logger2.info("UdpFindMatch", "get udp" + info);
                        InverterFinder.this.stop();
                        InverterFinder.this.matched = true;
                        InverterFinder.this.handler.post(new Runnable() {
                            public void run() {
                                InverterFinder.this.listener.onFound(info);
                            }
                        });
                    }
                }

                public void onTimeout() {
                    // A match calls stop, and closing the socket ends the receive loop through its
                    // timeout path; once matched is set, such a late notice is dropped here
                    // instead of counting as a failed attempt.
                    if (InverterFinder.this.matched) {
                        return;
                    }
                    InverterFinder.this.onAttemptFailed(false);
                }
            });
        }
    };

    public InverterFinder(Handler handler) {
        this.handler = handler;
    }

    public boolean start(String targetHost, int targetPort, int maxAttempts, int retryDelay, String expectedEsn) {
        // Rebuilt on every start, so the local address inside the request follows the current
        // Wi-Fi address.
        requestBytes = InverterInfo.buildDiscoveryPacket();
        // A finder started again closes its previous socket, which is bound to the same port.
        if (udpManager != null) {
            udpManager.close();
        }
        // targetPort is both the local bind port and the destination port; a receive window closes
        // after 3000 ms with no packet.
        udpManager = new UdpManager(targetHost, targetPort, 3000);
        this.maxAttempts = maxAttempts;
        this.retryDelay = retryDelay;
        // A null ESN keeps whatever an earlier start stored, so once one is set, later searches on
        // this instance stay in match mode.
        if (expectedEsn != null) {
            this.expectedEsn = expectedEsn;
        }
        // False when resolving the host or binding the port fails.
        return udpManager.open();
    }

    public void startSearching(Listener listener) {
        this.listener = listener;
        // Resetting these lets one finder run repeated searches; the first send goes out at once,
        // later ones wait retryDelay ms.
        attemptCount = 0;
        found = false;
        matched = false;
        schedule(true);
    }

    public void stop() {
        handler.removeCallbacks(discoverTask);
        handler.removeCallbacks(matchTask);
        udpManager.close();
    }

    private void schedule(boolean now) {
        if (expectedEsn != null) {
            postTask(now, matchTask);
        } else {
            postTask(now, discoverTask);
        }
    }

    private void postTask(boolean now, Runnable task) {
        // Removing first keeps at most one pending copy of the task.
        handler.removeCallbacks(task);
        if (now) {
            handler.post(task);
        } else {
            handler.postDelayed(task, retryDelay);
        }
    }

    /**
     * With maxAttempts 3, the first two timeouts reschedule and the third ends the run, so three
     * requests go out; 0 or 1 ends after the first window. At the end, discovery stops quietly if
     * anything was found, while match mode always reports onTimeout.
     */
    private void onAttemptFailed(boolean checkFoundOnFinish) {
        attemptCount++;
        if (attemptCount < maxAttempts) {
            schedule(false);
        } else if (checkFoundOnFinish) {
            finishIfNotFound();
        } else {
            reportTimeout();
        }
    }

    private void finishIfNotFound() {
        if (!found) {
            reportTimeout();
        } else {
            // The search is over: its socket is released so it holds the port no longer.
            stop();
        }
    }

    private void reportTimeout() {
        stop();
        handler.post(new Runnable() {
            public void run() {
                InverterFinder.this.listener.onTimeout();
            }
        });
    }

    public interface Listener {
        void onFound(InverterInfo inverterInfo);

        void onTimeout();
    }
}

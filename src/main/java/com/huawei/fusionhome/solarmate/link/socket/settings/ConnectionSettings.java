/*
 * Holds an address, a label and a timeout; the no-argument constructor leaves both strings null,
 * and any constructor without a timeout uses 15_000.
 */
package com.huawei.fusionhome.solarmate.link.socket.settings;

public class ConnectionSettings {

    private String address;
    private String label;
    private int timeout;

    public ConnectionSettings() {
        this(null, null);
    }

    public ConnectionSettings(String address, String label) {
        this(address, label, 15_000);
    }

    public ConnectionSettings(String address, String label, int timeout) {
        this.address = address;
        this.label = label;
        this.timeout = timeout;
    }
}

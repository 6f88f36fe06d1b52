package com.huawei.fusionhome.solarmate.config;

import java.util.Locale;

/**
 * Reads the protocol version from the text of the device identification entry ("V1", "V2", "V3").
 */
public final class ProtocolTypeResolver {
    private ProtocolTypeResolver() {
    }

    /**
     * Null when the text names no known version; callers then keep the V3 layout.
     */
    public static ProtocolType resolve(String text) {
        if (text == null) {
            return null;
        }
        String name = text.trim().toUpperCase(Locale.ENGLISH);
        for (ProtocolType type : ProtocolType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}

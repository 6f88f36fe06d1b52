/*
 * Decodes device records from a binary reply into DeviceInfo objects. parseList checks a fixed
 * header, then walks a count of length-prefixed entries and hands each text entry with an id above
 * 0x87 to parse. parse splits that text into key=value pairs separated by ';' and copies the keys
 * "1" to "5" into label, value, unit, code and type. The full pair map is kept as the attributes.
 * Both static parsers are synchronized on the class, so only one of them runs at a time.
 */
package com.huawei.device.info;

import com.huawei.util.common.ByteUtils;
import com.huawei.util.log.Logger2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInfo {
    /**
     * Every well-formed key=value pair of the parsed text, including keys that have no dedicated
     * field.
     */
    private Map<String, String> attributes;

    /**
     * Stays -1 unless key "5" is present.
     */
    private int type = -1;

    private String label;

    private String value;

    private String unit;

    private String code;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Unknown keys are ignored here but still kept in the attributes map. Key "5" must hold a
     * decimal integer, otherwise Integer.parseInt throws and the exception leaves parse.
     */
    private static void applyField(DeviceInfo device, String key, String fieldValue) {
        switch (key) {
            case "1":
                device.setLabel(fieldValue);
                break;
            case "2":
                device.setValue(fieldValue);
                break;
            case "3":
                device.setUnit(fieldValue);
                break;
            case "4":
                device.setCode(fieldValue);
                break;
            case "5":
                device.setType(Integer.parseInt(fieldValue));
                break;
            default:
                break;
        }
    }

    public static synchronized DeviceInfo parse(String str) {
        DeviceInfo result = null;
        // split drops trailing empty strings, so input made only of ';' such as ";;" yields an
        // empty array and parse returns null; any other non-null input produces an object.
        String[] parts = str.split(";");
        if ((null != parts) && (0 != parts.length)) {
            result = new DeviceInfo();
            Map<String, String> attrs = new HashMap<>();
            for (String part : parts) {
                String[] keyValue = part.split("=");
                if (null != keyValue) {
                    // Pieces without exactly two parts are skipped, for example "flag" or "a=b=c";
                    // "a=" also splits to one element and is dropped.
                    if (keyValue.length != 2) {
                        continue;
                    }
                    // A repeated key keeps its last value, so "1=x;1=y" sets the label to "y".
                    attrs.put(keyValue[0], keyValue[1]);
                }
            }
            for (Map.Entry<String, String> entry : attrs.entrySet()) {
                applyField(result, entry.getKey(), entry.getValue());
            }
            result.setAttributes(attrs);
        }
        return result;
    }

    public static synchronized List<DeviceInfo> parseList(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        List<DeviceInfo> deviceList;
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.BIG_ENDIAN);
        deviceList = new ArrayList<>();
        try {
            // Byte 0 is skipped, and bytes 1 and 2 must be 43 and 14, otherwise the body never
            // runs and null is returned. The body always returns, so at most one block is decoded.
            for (buf.position(1); (43 == ByteUtils.readUnsignedByte(buf)) && (14 == ByteUtils.readUnsignedByte(buf)); ) {
                // Skips four more header bytes, so the entry count is read from byte 7 and the
                // first entry id from byte 8.
                buf.position(buf.position() + 4);
                int totalCount = ByteUtils.readUnsignedByte(buf);
                for (int i = 0; i < totalCount; i++) {
                    int entryId = ByteUtils.readUnsignedByte(buf);
                    int length = ByteUtils.readUnsignedByte(buf);
                    // This entry's body is a single count byte, which is only logged.
                    if (entryId == 0x87) {
                        int availCount = ByteUtils.readUnsignedByte(buf);
                        Logger2.info("", "get Equip num:" + availCount);
                    } else if (entryId > 0x87) {
                        String s = ByteUtils.readString(buf, length);
                        DeviceInfo device = DeviceInfo.parse(s);
                        if (device != null) {
                            deviceList.add(device);
                        }
                    } else {
                        // Entries with lower ids are skipped over by their length.
                        buf.position(buf.position() + length);
                    }
                }
                return deviceList;
            }
        } catch (Exception e) {
        }
        return null;
    }
}

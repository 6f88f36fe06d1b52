/*
 * Decodes an inverter's UDP discovery reply into an InverterInfo and builds the request that asks
 * for such replies. parse checks the fixed header and takes IP and port from the sender address,
 * not the payload. It then reads the access flag, ESN and access type, and for longer packets a
 * counted list of keyed fields handed to parseField. The first exception stops parsing, but
 * whatever was read so far is still returned.
 */
package com.huawei.inverter.udp;

import android.util.Log;

import com.huawei.util.common.ByteUtils;
import com.huawei.util.common.FormatUtils;
import com.huawei.tcp.WifiLinkManager;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InverterInfo {
    private static final String TAG = "InverterInfo";
    private String ip;
    private String port;
    private String esn;
    private boolean allowAccess;
    private int accessType;
    private int protocolVersion;
    private int deviceType;
    private int moduleType;
    private int status;
    /**
     * Public and never set by parse.
     */
    public String model;
    private int version;

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getAccessType() {
        return this.accessType;
    }

    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getEsn() {
        return this.esn;
    }

    public void setEsn(String esn) {
        this.esn = esn;
    }

    public boolean isAllowAccess() {
        return this.allowAccess;
    }

    public void setAllowAccess(boolean allowAccess) {
        this.allowAccess = allowAccess;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Lists only ip, ESN, access flag and access type; port and the keyed-field values are left
     * out.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("InverterInfo{");
        sb.append("ip='").append(this.ip).append('\'');
        sb.append(", esn='").append(this.esn).append('\'');
        sb.append(", isAllowAccess=").append(this.allowAccess);
        sb.append(", accessType=").append(this.accessType);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Reads one keyed field whose key byte parse has already consumed. Keys 1 and 2 discard an
     * unsigned short and keep the next one, and keys 3 and 4 do the same with unsigned bytes. Any
     * other key reads a length byte and moves past that many bytes. A length that moves the
     * position past the limit throws, which ends the loop in parse.
     */
    static synchronized void parseField(int key, ByteBuffer buffer, InverterInfo info) {
        int tmpValue;
        switch (key) {
            case 1:
                ByteUtils.readUnsignedShort(buffer);
                info.setProtocolVersion(ByteUtils.readUnsignedShort(buffer));
                break;
            case 2:
                ByteUtils.readUnsignedShort(buffer);
                info.setDeviceType(ByteUtils.readUnsignedShort(buffer));
                break;
            case 3:
                ByteUtils.readUnsignedByte(buffer);
                info.setModuleType(ByteUtils.readUnsignedByte(buffer));
                break;
            case 4:
                ByteUtils.readUnsignedByte(buffer);
                info.setStatus(ByteUtils.readUnsignedByte(buffer));
                break;
            default:
                // unknown field: skip it by its length
                tmpValue = ByteUtils.readUnsignedByte(buffer);
                buffer.position(buffer.position() + tmpValue);
                break;
        }
    }

    static synchronized InverterInfo parse(byte[] retData, InetSocketAddress address) {
        // Replies shorter than 30 bytes cannot hold the fixed part and yield null, so the finder
        // ignores them.
        if (retData == null || retData.length < 30) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(retData);
        // Multi-byte values such as the field count are little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        InverterInfo info = new InverterInfo();
        try {
            // Bytes before offset 7 are not checked; the value read there must be at least 22 or
            // the reply is rejected.
            buffer.position(7);
            int tmpValue = ByteUtils.readUnsignedByte(buffer);
            if (tmpValue < 22) {
                return null;
            }
            info.setIp(address.getAddress().getHostAddress());
            info.setPort(String.valueOf(address.getPort()));
            tmpValue = ByteUtils.readUnsignedByte(buffer);
            // Zero means access is allowed; any other value marks the inverter as already
            // accessed.
            if (tmpValue == 0) {
                info.setAllowAccess(true);
            } else {
                Log.i(TAG, "inverter has accessed");
                info.setAllowAccess(false);
            }
            // An ESN failure is only logged, so a reply can be returned with a null ESN.
            try {
                String esn = ByteUtils.readString(buffer, 20);
                info.setEsn(esn);
                Log.i(TAG, "ESN:" + info.getEsn());
            } catch (Exception e) {
                Log.e(TAG, "udp esn parse error", e);
            }
            tmpValue = ByteUtils.readUnsignedByte(buffer);
            info.setAccessType(tmpValue);
            // Exactly 30 bytes means no keyed fields. Longer replies carry a field count and then
            // that many entries. For example, a 35-byte reply with count 1 and key 3 reads the
            // count, the key, one discarded byte and one module-type byte.
            if (retData.length > 30) {
                int fieldCount = ByteUtils.readUnsignedShort(buffer);
                for (int i = 0; i < fieldCount; i++) {
                    parseField(ByteUtils.readUnsignedByte(buffer), buffer, info);
                }
            }
        } catch (Exception error) {
            Log.e(TAG, "parse error", error);
        }
        Log.i(TAG, "recv udp: " + FormatUtils.toHexString(retData));
        return info;
    }

    // fixed header followed by the local IPv4 address
    static byte[] buildDiscoveryPacket() {
        byte[] packet = new byte[12];
        for (int i = 0; i < 4; i++) {
            packet[i] = 90;
        }
        packet[4] = (byte) 0;
        packet[5] = (byte) 65;
        packet[6] = (byte) 58;
        packet[7] = (byte) 4;
        // ipToBytes must give at least four bytes or the copies below throw; the address is read
        // on each call.
        byte[] ipBytes = ByteUtils.ipToBytes(WifiLinkManager.getInstance().getIpAddress());
        packet[8] = ipBytes[0];
        packet[9] = ipBytes[1];
        packet[10] = ipBytes[2];
        packet[11] = ipBytes[3];
        return packet;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPort() {
        return this.port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}

/* Stand-in for the inverter device: the inverters behind it on its RS485 bus. */
package stub.inverter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The inverters that sit behind the stand-in on its RS485 bus, one folder of rs485/ each
 * (registers.txt with the device's RS485 address in 43019, device.properties), each held as a
 * DeviceState. A request whose unit id is a bus device's address is that device's to answer
 * (0x03, 0x06, 0x10, 0x2B/0x0E, as Session answers them); the inverter-list broadcast 0x41 0xA0
 * is answered by every bus device the list does not name, while parallel maintenance (43361) is
 * on.
 */
final class Rs485Bus {
    /** Gap between two bus devices' answers, so each reaches the app on its own. */
    static final int GAP_MS = 100;

    private final DeviceState host;
    private final Map<DeviceState, Session> devices = new LinkedHashMap<>();

    Rs485Bus(File dir, DeviceState host) throws IOException {
        this.host = host;
        File[] folders = dir.listFiles(File::isDirectory);
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                DeviceState device = new DeviceState(folder);
                devices.put(device, new Session(device));
            }
        }
    }

    /** The answers to a request, in the order they come over the bus; null when the inverter itself answers it. */
    List<byte[]> answer(int unit, byte[] pdu) throws IOException {
        if (pdu.length > 1 && pdu[0] == 0x41 && (pdu[1] & 0xFF) == 0xA0) {
            return inverterList(ByteBuffer.wrap(pdu, 2, pdu.length - 2));
        }
        for (Map.Entry<DeviceState, Session> device : devices.entrySet()) {
            if (device.getKey().u16(43019) == unit) {
                return Collections.singletonList(device.getValue().handle(pdu));
            }
        }
        return null;
    }

    /**
     * Broadcast [len][0 50] then [address][serial number 20] per inverter the app already knows:
     * a listed device takes the address given to it. Each device not listed answers 0x41 0xA1
     * [21][its address][its serial number 20] (registers 30015-30024).
     */
    private List<byte[]> inverterList(ByteBuffer in) {
        int entries = ((in.get() & 0xFF) - 2) / 21;
        in.getShort();
        List<DeviceState> listed = new ArrayList<>();
        for (int i = 0; i < entries; i++) {
            byte address = in.get();
            byte[] sn = new byte[20];
            in.get(sn);
            for (DeviceState device : devices.keySet()) {
                if (Arrays.equals(sn, device.read(30015, 10))) {
                    device.write(43019, new byte[] {0, address});
                    listed.add(device);
                }
            }
        }
        List<byte[]> answers = new ArrayList<>();
        if (host.u16(43361) != 1) {
            return answers;
        }
        for (DeviceState device : devices.keySet()) {
            if (!listed.contains(device)) {
                answers.add(ByteBuffer.allocate(24).put((byte) 0x41).put((byte) 0xA1).put((byte) 21)
                        .put((byte) device.u16(43019)).put(device.read(30015, 10)).array());
            }
        }
        return answers;
    }
}

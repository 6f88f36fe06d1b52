/* Stand-in for the inverter device: Modbus TCP server and UDP discovery answer, on loopback only. */
package stub.inverter;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A plain stand-in for the inverter so the app's code can run against a device: Modbus TCP
 * (MBAP header, transaction and unit id echoed) on the TCP port, and the discovery answer on the
 * UDP port. Its state comes from a data folder (see DeviceState).
 *
 * <pre>java -cp CLASSES stub.inverter.InverterStandIn [host [tcpPort [udpPort [dataDir]]]]</pre>
 */
public class InverterStandIn {
    /** Modbus TCP port; the app connects to 502. */
    public static final int DEFAULT_TCP_PORT = 502;
    /** Discovery port the app sends to and listens on. */
    public static final int DEFAULT_UDP_PORT = 6600;
    /** The app drops discovery answers from the phone's own address, so the device sits apart. */
    public static final String DEFAULT_HOST = "127.0.0.2";

    private final InetAddress host;
    private final int tcpPort;
    private final int udpPort;
    private final DeviceState state;
    private final Rs485Bus bus;
    private ServerSocket server;
    private DatagramSocket udp;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    /** Remote addresses of connections that have logged in. */
    private final Set<InetAddress> loggedIn = Collections.synchronizedSet(new HashSet<InetAddress>());

    public InverterStandIn(String host, int tcpPort, int udpPort, File dataDir) throws IOException {
        this.host = InetAddress.getByName(host);
        if (!this.host.isLoopbackAddress()) {
            throw new IllegalArgumentException("The stand-in serves loopback addresses only: " + host);
        }
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        this.state = new DeviceState(dataDir);
        this.bus = new Rs485Bus(new File(dataDir, "rs485"), state);
    }

    public InverterStandIn(String host, int tcpPort) throws IOException {
        this(host, tcpPort, DEFAULT_UDP_PORT, new File("stubs/inverter"));
    }

    /** Binds both ports and serves on daemon threads. */
    public synchronized InverterStandIn start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, tcpPort));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(host, udpPort));
        daemon("inverter-tcp", this::acceptLoop);
        daemon("inverter-udp", this::discoveryLoop);
        return this;
    }

    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        if (udp != null) {
            udp.close();
        }
        dropConnections();
    }

    /** Closes the open connections and keeps listening, as when the device drops the link. */
    public void dropConnections() {
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
    }

    public int getTcpPort() {
        return server == null ? tcpPort : server.getLocalPort();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                daemon("inverter-conn", () -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * One request at a time: MBAP header (transaction 2, protocol 2, length 2, unit 1), then the
     * PDU. The answer goes back in one write with the same transaction and unit id; the answers
     * of the devices on the RS485 bus (Rs485Bus) one write each, a little apart.
     */
    private void serve(Socket s) {
        Session session = new Session(state);
        try (Socket socket = s) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[7];
            while (true) {
                // The length counts the unit id and PDU: a bare 6-byte header with length 0 (the
                // app's link check writes six zero bytes) carries nothing to answer.
                in.readFully(head, 0, 6);
                int length = ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
                if (length == 0) {
                    continue;
                }
                head[6] = in.readByte();
                byte[] pdu = new byte[length - 1];
                in.readFully(pdu);
                if (pdu.length == 0) {
                    continue;
                }
                List<byte[]> answers = bus.answer(head[6] & 0xFF, pdu);
                if (answers == null) {
                    answers = Collections.singletonList(session.handle(pdu));
                }
                if (session.loggedIn()) {
                    loggedIn.add(socket.getInetAddress());
                }
                for (int i = 0; i < answers.size(); i++) {
                    byte[] answer = answers.get(i);
                    if (answer == null) {
                        continue;
                    }
                    if (i > 0) {
                        Thread.sleep(Rs485Bus.GAP_MS);
                    }
                    ByteBuffer frame = ByteBuffer.allocate(7 + answer.length);
                    frame.put(head, 0, 2).putShort((short) 0).putShort((short) (answer.length + 1)).put(head[6]).put(answer);
                    out.write(frame.array());
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // connection closed
        } finally {
            clients.remove(s);
            if (session.loggedIn()) {
                loggedIn.remove(s.getInetAddress());
            }
        }
    }

    /**
     * Request 5A5A5A5A 00 41 3A 04 + the sender's IPv4. Answer to the sender: the request's first
     * 7 bytes, the length of what follows, access (0 free, 1 when another address is logged in),
     * the 20-byte ESN (registers 30015-30024), the access type, then a little-endian field count
     * and fields [key][2 LE][value LE]: 1 protocol version, 2 model id (register 30070).
     */
    private void discoveryLoop() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] r = buf;
                if (p.getLength() != 12 || r[0] != 0x5A || r[1] != 0x5A || r[2] != 0x5A || r[3] != 0x5A
                        || r[4] != 0 || r[5] != 0x41 || r[6] != 0x3A || r[7] != 4) {
                    continue;
                }
                byte[] esn = new byte[20];
                byte[] regs = state.read(30015, 10);
                if (regs != null) {
                    System.arraycopy(regs, 0, esn, 0, 20);
                }
                boolean busy = false;
                synchronized (loggedIn) {
                    for (InetAddress a : loggedIn) {
                        busy |= !a.equals(p.getAddress());
                    }
                }
                ByteBuffer answer = ByteBuffer.allocate(7 + 1 + 22 + 2 + 10).order(ByteOrder.LITTLE_ENDIAN);
                answer.put(r, 0, 7).put((byte) 34).put((byte) (busy ? 1 : 0)).put(esn)
                        .put((byte) Integer.parseInt(state.property("accessType", "1")))
                        .putShort((short) 2)
                        .put((byte) 1).putShort((short) 2).putShort((short) Integer.parseInt(state.property("protocolVersion", "1")))
                        .put((byte) 2).putShort((short) 2).putShort((short) state.u16(30070));
                udp.send(new DatagramPacket(answer.array(), answer.position(), p.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) {
                    return;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : DEFAULT_HOST;
        int tcp = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_TCP_PORT;
        int udp = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_UDP_PORT;
        File dir = new File(args.length > 3 ? args[3] : "stubs/inverter");
        new InverterStandIn(host, tcp, udp, dir).start();
        System.out.println("Inverter stand-in on " + host + ": TCP " + tcp + ", UDP " + udp + ", data " + dir);
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the cyvavo Go engine behind Cyvavo's natives (reached through
 * stubs/native/sclient_stubs.c). It dials the server from the config over a UDP socket that the
 * Protector protects and sends an IKE_SA_INIT request; once the server answers it, it opens the
 * local proxy listener the config names, keeps a real log and reports status. It does no IKEv2
 * crypto, since no remote VPN server is rebuilt, so accepted proxy connections are logged and
 * closed; a server that refuses or stays silent fails the start.
 */
package standin;

import cyvavo.Protector;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.SecureRandom;
import java.util.Arrays;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import org.json.JSONObject;

public final class CyvavoCore {
    private static final ArrayDeque<String> log = new ArrayDeque<>();
    private static ServerSocket listener;
    private static String server;
    private static int accepted;
    private static volatile DatagramChannel dialing;

    private CyvavoCore() {}

    static synchronized void log(String line) {
        log.addLast(line);
        while (log.size() > 1000) log.removeFirst();
    }

    public static void init() {
        log("cyvavo stand-in loaded");
    }

    public static String start(String configJSON, Protector protector) throws Exception {
        JSONObject config = new JSONObject(configJSON);
        handshake(config.getString("server"), config.optInt("handshake_timeout_sec", 30), protector);
        return listen(config);
    }

    private static synchronized String listen(JSONObject config) throws Exception {
        server = config.getString("server");
        String listen = config.getString("listen");
        ServerSocket socket = new ServerSocket();
        socket.bind(address(listen));
        listener = socket;
        log("listening on " + listen + " for " + server + " (mtu " + config.optInt("mtu") + ")");
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    synchronized (CyvavoCore.class) { accepted++; }
                    log("connection from " + client.getRemoteSocketAddress() + " closed: no IKEv2 peer");
                } catch (IOException e) {
                    break;
                }
            }
        }, "cyvavo-accept");
        accept.setDaemon(true);
        accept.start();
        return socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    /** Sends IKE_SA_INIT to host:port and waits for the answer that carries its SPI. */
    private static void handshake(String hostPort, int timeoutSec, Protector protector) throws Exception {
        InetSocketAddress peer = address(hostPort);
        try (DatagramChannel udp = DatagramChannel.open()) {
            dialing = udp;
            if (!protector.protect(Descriptors.of(udp))) throw new IOException("socket protect failed");
            udp.connect(peer);
            // IKE header: initiator SPI, zero responder SPI, no payload, v2.0, IKE_SA_INIT, initiator flag.
            ByteBuffer request = ByteBuffer.allocate(28);
            byte[] spi = new byte[8];
            new SecureRandom().nextBytes(spi);
            request.put(spi).putLong(0).put((byte) 0).put((byte) 0x20).put((byte) 34).put((byte) 0x08).putInt(0).putInt(28);
            udp.write(request.flip());
            log("IKE_SA_INIT sent to " + peer);
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            udp.socket().setSoTimeout(timeoutSec * 1000);
            while (true) {
                try {
                    udp.socket().receive(reply);
                } catch (SocketTimeoutException e) {
                    throw fail("IKE_SA_INIT: no response from " + peer);
                } catch (IOException e) {
                    throw fail("IKE_SA_INIT: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                }
                byte[] data = reply.getData();
                if (reply.getLength() >= 28 && Arrays.equals(Arrays.copyOf(data, 8), spi) && data[18] == 34 && (data[19] & 0x20) != 0) break;
                log("ignored " + reply.getLength() + " bytes that are no IKE_SA_INIT response");
            }
            log("IKE_SA_INIT answered by " + peer);
        }
    }

    private static InetSocketAddress address(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    private static Exception fail(String reason) {
        log(reason);
        return new IOException(reason);
    }

    public static synchronized void stop() throws Exception {
        DatagramChannel handshake = dialing;
        if (handshake != null) handshake.close();
        if (listener == null) return;
        listener.close();
        listener = null;
        log("stopped");
    }

    public static synchronized String status() {
        try {
            return new JSONObject()
                .put("state", listener == null ? "stopped" : "running")
                .put("server", server == null ? "" : server)
                .put("connections", accepted)
                .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static synchronized String logTail(long n) {
        StringBuilder out = new StringBuilder();
        int skip = (int) Math.max(0, log.size() - n);
        for (String line : log) {
            if (skip-- > 0) continue;
            out.append(line).append('\n');
        }
        return out.toString();
    }
}

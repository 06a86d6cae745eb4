/*
 * Stand-in for the cyvavo Go engine behind Cyvavo's natives (reached through
 * stubs/native/sclient_stubs.c). It opens the local proxy listener the config names, keeps a real
 * log and reports status; it does not speak IKEv2, since no remote VPN server is rebuilt, so
 * accepted proxy connections are logged and closed.
 */
package standin;

import cyvavo.Protector;

import java.io.IOException;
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

    private CyvavoCore() {}

    static synchronized void log(String line) {
        log.addLast(line);
        while (log.size() > 1000) log.removeFirst();
    }

    public static void init() {
        log("cyvavo stand-in loaded");
    }

    public static synchronized String start(String configJSON, Protector protector) throws Exception {
        JSONObject config = new JSONObject(configJSON);
        server = config.getString("server");
        String listen = config.getString("listen");
        int colon = listen.lastIndexOf(':');
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(listen.substring(0, colon), Integer.parseInt(listen.substring(colon + 1))));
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

    public static synchronized void stop() throws Exception {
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

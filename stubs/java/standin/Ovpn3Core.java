/*
 * Stand-in for the OpenVPN 3 core behind Ovpn3Native (reached through
 * stubs/native/sclient_stubs.c). It checks .ovpn profiles, reports events and logs through the
 * app's Ovpn3TunBridge, and reaches the profile's remote; no OpenVPN server
 * is rebuilt, so the session ends with a transport error once the remote has been tried.
 */
package standin;

import com.renletec.s_client.wide.Ovpn3TunBridge;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class Ovpn3Core {
    private static final class Session {
        final String remote;
        final int port;
        final Ovpn3TunBridge bridge;
        volatile boolean stopped;
        volatile Socket socket;

        Session(String remote, int port, Ovpn3TunBridge bridge) {
            this.remote = remote;
            this.port = port;
            this.bridge = bridge;
        }
    }

    private static final Map<Long, Session> sessions = new HashMap<>();
    private static long nextHandle = 1;
    private static String lastCreateError;

    private Ovpn3Core() {}

    public static String version() {
        return "OpenVPN core stand-in";
    }

    /** Null when the profile is usable, else the reason. */
    public static String profileCheck(String profile) {
        if (profile == null || profile.isBlank()) return "empty profile";
        return remoteLine(profile) == null ? "profile has no remote" : null;
    }

    private static String[] remoteLine(String profile) {
        for (String line : profile.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && parts[0].equals("remote")) return parts;
        }
        return null;
    }

    public static synchronized long create(String profile, String user, String pass, Ovpn3TunBridge bridge,
                                           boolean excludeRoutes) {
        lastCreateError = profileCheck(profile);
        if (lastCreateError != null) return 0;
        String[] remote = remoteLine(profile);
        long handle = nextHandle++;
        sessions.put(handle, new Session(remote[1], remote.length > 2 ? Integer.parseInt(remote[2]) : 1194, bridge));
        return handle;
    }

    public static synchronized String lastCreateError() {
        return lastCreateError;
    }

    public static String provideCreds(long handle, String user, String pass) {
        return session(handle) == null ? "no session" : null;
    }

    private static synchronized Session session(long handle) {
        return sessions.get(handle);
    }

    /** Blocks for the session; returns null after a stop, else the failing event and its text. */
    public static String[] connect(long handle) {
        Session s = session(handle);
        if (s == null) return new String[] {"CLIENT_HALT", "no session"};
        s.bridge.onEvent("RESOLVE", s.remote, false, false);
        s.bridge.onLog("Contacting " + s.remote + ":" + s.port);
        try (Socket socket = new Socket()) {
            s.socket = socket;
            socket.connect(new InetSocketAddress(s.remote, s.port), 5000);
            s.bridge.onEvent("CONNECTED", s.remote, false, false);
            socket.getInputStream().read();
        } catch (Exception e) {
            if (s.stopped) return null;
            String text = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            s.bridge.onLog("Transport Error: " + text);
            s.bridge.onEvent("TRANSPORT_ERROR", text, true, true);
            return new String[] {"TRANSPORT_ERROR", text};
        }
        if (s.stopped) return null;
        s.bridge.onEvent("DISCONNECTED", "", false, false);
        return new String[] {"DISCONNECTED", "remote closed the connection"};
    }

    public static void stop(long handle) {
        Session s = session(handle);
        if (s == null) return;
        s.stopped = true;
        try {
            if (s.socket != null) s.socket.close();
        } catch (Exception ignored) {
        }
    }

    public static long[] stats(long handle) {
        return new long[] {0L, 0L};
    }

    public static synchronized void destroy(long handle) {
        sessions.remove(handle);
    }
}

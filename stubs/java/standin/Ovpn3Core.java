/*
 * Stand-in for the OpenVPN 3 core behind Ovpn3Native (reached through
 * stubs/native/sclient_stubs.c). It parses the .ovpn profile (remote, proto, dev, auth-user-pass,
 * inline blocks, ifconfig, route, redirect-gateway, dhcp-option, tun-mtu), opens the transport to
 * the profile's remote through a socket the app protects, asks for credentials the profile needs,
 * then builds the TUN through the app's Ovpn3TunBridge from what the profile gives and counts the
 * bytes the transport carries. No OpenVPN server is rebuilt and no TLS is spoken: the session
 * ends when the remote refuses, stays silent or closes the transport.
 */
package standin;

import com.renletec.s_client.wide.Ovpn3TunBridge;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Ovpn3Core {
    /** What the profile gives. */
    static final class Profile {
        String remote;
        int port = 1194;
        String proto = "udp";
        String dev = "tun";
        boolean authUserPass;
        boolean redirectGateway;
        int mtu = 1500;
        String ifconfig;
        String netmask;
        String ifconfig6;
        final List<String[]> routes = new ArrayList<>();
        final List<String> dns = new ArrayList<>();
        final List<String> domains = new ArrayList<>();
        String error;

        Profile(String text) {
            String block = null;
            for (String raw : text == null ? new String[0] : text.split("\r?\n")) {
                String line = raw.trim();
                // Inline block contents such as certificates and keys are skipped unread, where
                // OpenVPN loads them for the TLS session.
                if (block != null) {
                    if (line.equals("</" + block + ">")) block = null;
                    continue;
                }
                if (line.matches("<[a-z-]+>")) {
                    block = line.substring(1, line.length() - 1);
                    continue;
                }
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
                String[] p = line.split("\\s+");
                switch (p[0]) {
                    case "remote":
                        // Only the first remote line counts and later ones are ignored, whereas
                        // OpenVPN falls back to further remotes when one fails.
                        if (remote == null && p.length >= 2) {
                            remote = p[1];
                            if (p.length > 2) port = Integer.parseInt(p[2]);
                            if (p.length > 3) proto = p[3];
                        }
                        break;
                    case "port": port = Integer.parseInt(p[1]); break;
                    case "proto": proto = p[1]; break;
                    case "dev": dev = p[1]; break;
                    case "auth-user-pass": authUserPass = true; break;
                    case "redirect-gateway": redirectGateway = true; break;
                    case "tun-mtu": mtu = Integer.parseInt(p[1]); break;
                    case "ifconfig": ifconfig = p[1]; netmask = p.length > 2 ? p[2] : null; break;
                    case "ifconfig-ipv6": ifconfig6 = p[1]; break;
                    case "route": routes.add(p); break;
                    case "dhcp-option":
                        if (p.length > 2 && p[1].equals("DNS")) dns.add(p[2]);
                        if (p.length > 2 && p[1].equals("DOMAIN")) domains.add(p[2]);
                        break;
                    default: break;
                }
            }
            if (text == null || text.isBlank()) error = "empty profile";
            else if (block != null) error = "unterminated <" + block + "> block";
            else if (remote == null) error = "profile has no remote";
            else if (!dev.startsWith("tun")) error = "only dev tun is supported, not " + dev;
            else if (!proto.startsWith("udp") && !proto.startsWith("tcp")) error = "unknown proto " + proto;
        }
    }

    private static final class Session {
        final Profile profile;
        final Ovpn3TunBridge bridge;
        volatile String user;
        volatile String pass;
        volatile boolean stopped;
        volatile AbstractSelectableChannel channel;
        volatile long bytesIn;
        volatile long bytesOut;

        Session(Profile profile, String user, String pass, Ovpn3TunBridge bridge) {
            this.profile = profile;
            this.user = user;
            this.pass = pass;
            this.bridge = bridge;
        }

        boolean hasCreds() {
            return user != null && !user.isEmpty() && pass != null;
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
        return new Profile(profile).error;
    }

    public static synchronized long create(String profile, String user, String pass, Ovpn3TunBridge bridge,
                                           boolean excludeRoutes) {
        Profile parsed = new Profile(profile);
        lastCreateError = parsed.error;
        if (lastCreateError != null) return 0;
        long handle = nextHandle++;
        sessions.put(handle, new Session(parsed, user, pass, bridge));
        return handle;
    }

    public static synchronized String lastCreateError() {
        return lastCreateError;
    }

    public static String provideCreds(long handle, String user, String pass) {
        Session s = session(handle);
        if (s == null) return "no session";
        synchronized (s) {
            s.user = user;
            s.pass = pass;
            s.notifyAll();
        }
        return null;
    }

    private static synchronized Session session(long handle) {
        return sessions.get(handle);
    }

    /** Blocks for the session; returns null after a stop, else the ending event and its text. */
    public static String[] connect(long handle) {
        Session s = session(handle);
        if (s == null) return new String[] {"CLIENT_HALT", "no session"};
        Profile p = s.profile;
        boolean tcp = p.proto.startsWith("tcp");
        s.bridge.onEvent("RESOLVE", p.remote, false, false);
        s.bridge.onLog("Contacting " + p.remote + ":" + p.port + " via " + p.proto);
        try {
            InetSocketAddress remote = new InetSocketAddress(p.remote, p.port);
            AbstractSelectableChannel channel = tcp ? SocketChannel.open() : DatagramChannel.open();
            s.channel = channel;
            if (!s.bridge.protectSocket(Descriptors.of(channel), p.remote, remote.getAddress() instanceof java.net.Inet6Address)) {
                s.bridge.onLog("socket_protect failed");
                return fail(s, "TRANSPORT_ERROR", "socket_protect failed");
            }
            if (tcp) {
                s.bridge.onEvent("TCP_CONNECT", p.remote, false, false);
                ((SocketChannel) channel).socket().connect(remote, 10_000);
            } else {
                // The client's first packet: a hard-reset opcode and a random session id.
                DatagramChannel udp = (DatagramChannel) channel;
                udp.connect(remote);
                byte[] hello = new byte[9];
                new SecureRandom().nextBytes(hello);
                hello[0] = 0x38;
                s.bytesOut += udp.write(ByteBuffer.wrap(hello));
                udp.socket().setSoTimeout(10_000);
            }
            s.bridge.onEvent("WAIT", "", false, false);
            ByteChannel transport = (ByteChannel) channel;
            ByteBuffer buffer = ByteBuffer.allocate(2048);
            // Any datagram of any content counts as the server's answer, and over TCP nothing is
            // read here at all, where OpenVPN checks for the server's reset reply before going on.
            int first = tcp ? 0 : readWithTimeout((DatagramChannel) channel, buffer);
            if (first < 0) return s.stopped ? null : fail(s, "CONNECTION_TIMEOUT", "no reply from " + p.remote);
            s.bytesIn += first;
            if (p.authUserPass && !s.hasCreds()) {
                s.bridge.onEvent("NEED_CREDS", "", false, false);
                synchronized (s) {
                    if (!s.hasCreds() && !s.stopped) s.wait(5000);
                }
                if (s.stopped) return null;
                if (!s.hasCreds()) return fail(s, "AUTH_FAILED", "no username and password given");
            }
            s.bridge.onEvent("GET_CONFIG", "", false, false);
            String setup = buildTun(s);
            if (setup != null) return fail(s, "CLIENT_SETUP", setup);
            s.bridge.onEvent("CONNECTED", p.remote + ":" + p.port + " (" + p.proto + ")", false, false);
            // Received bytes are only counted and dropped, and nothing is read from the TUN or
            // sent back, where OpenVPN decrypts traffic into the TUN and sends what it reads from
            // it.
            while (true) {
                buffer.clear();
                int n = transport.read(buffer);
                if (n < 0) break;
                s.bytesIn += n;
            }
        } catch (Exception e) {
            if (s.stopped) return null;
            String text = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            s.bridge.onLog("Transport Error: " + text);
            return fail(s, "TRANSPORT_ERROR", text);
        } finally {
            close(s);
        }
        if (s.stopped) return null;
        s.bridge.onEvent("DISCONNECTED", "remote closed the connection", false, false);
        return new String[] {"DISCONNECTED", "remote closed the connection"};
    }

    private static int readWithTimeout(DatagramChannel udp, ByteBuffer buffer) throws Exception {
        // A blocking datagram channel ignores SO_TIMEOUT on read: use its socket, which honours it.
        java.net.DatagramPacket packet = new java.net.DatagramPacket(buffer.array(), buffer.capacity());
        try {
            udp.socket().receive(packet);
            return packet.getLength();
        } catch (java.net.SocketTimeoutException e) {
            return -1;
        }
    }

    /** Applies the profile's interface settings through the bridge; null on success, else why not. */
    private static String buildTun(Session s) {
        Profile p = s.profile;
        Ovpn3TunBridge b = s.bridge;
        s.bridge.onEvent("ASSIGN_IP", p.ifconfig == null ? "" : p.ifconfig, false, false);
        if (p.ifconfig == null && p.ifconfig6 == null) return "no ifconfig given for the tunnel";
        if (!b.newBuilder()) return b.lastError();
        b.setSessionName(p.remote);
        if (p.ifconfig != null) {
            // The second ifconfig value is a netmask (subnet topology) or the peer (point to point).
            boolean mask = p.netmask != null && p.netmask.startsWith("255.");
            b.addAddress(p.ifconfig, mask ? prefix(p.netmask) : 32, mask ? null : p.netmask, false);
        }
        if (p.ifconfig6 != null) {
            String[] a = p.ifconfig6.split("/");
            b.addAddress(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 64, null, true);
        }
        s.bridge.onEvent("ADD_ROUTES", "", false, false);
        if (p.redirectGateway) b.rerouteGateway(true, p.ifconfig6 != null, 0);
        for (String[] r : p.routes) {
            int metric = r.length > 4 ? Integer.parseInt(r[4]) : 0;
            b.addRoute(r[1], r.length > 2 && r[2].contains(".") ? prefix(r[2]) : 32, metric, false);
        }
        b.setDnsOptions(p.dns.toArray(new String[0]), p.domains.toArray(new String[0]));
        b.setMtu(p.mtu);
        return b.establish() < 0 ? b.lastError() : null;
    }

    private static int prefix(String netmask) {
        int bits = 0;
        for (String octet : netmask.split("\\.")) bits += Integer.bitCount(Integer.parseInt(octet));
        return bits;
    }

    private static String[] fail(Session s, String event, String text) {
        s.bridge.onEvent(event, text, true, true);
        return new String[] {event, text};
    }

    private static void close(Session s) {
        try {
            if (s.channel != null) s.channel.close();
        } catch (Exception ignored) {
        }
    }

    public static void stop(long handle) {
        Session s = session(handle);
        if (s == null) return;
        synchronized (s) {
            s.stopped = true;
            s.notifyAll();
        }
        close(s);
    }

    /**
     * bytesOut only ever holds the nine-byte UDP hello, so it stays zero over TCP, unlike OpenVPN,
     * whose counters grow with all the traffic it sends.
     */
    public static long[] stats(long handle) {
        Session s = session(handle);
        return s == null ? new long[] {0L, 0L} : new long[] {s.bytesIn, s.bytesOut};
    }

    public static synchronized void destroy(long handle) {
        sessions.remove(handle);
    }
}

/*
 * Stand-in for part of gomobile-bound libbox (the sing-box core), which no registry serves.
 * Only the members the app calls exist; see CommandServer for what the stand-in core does.
 */
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The TUN settings of a sing-box "tun" inbound, read from its JSON. */
public final class TunOptions {
    /** DNS mode: "disabled" when the config has no DNS servers for the TUN. */
    public static final class DNSMode {
        private final String value;

        DNSMode(String value) { this.value = value; }

        public String getValue() { return value; }
    }

    private final JSONObject inbound;
    private final List<String> dnsServers;
    private final List<String> includePackage;
    private final List<String> excludePackage;

    TunOptions(JSONObject inbound, List<String> dnsServers, List<String> includePackage, List<String> excludePackage) {
        this.inbound = inbound;
        this.dnsServers = dnsServers;
        this.includePackage = includePackage;
        this.excludePackage = excludePackage;
    }

    /** A JSON string or array of strings as a list. */
    static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        } else if (value instanceof String && !((String) value).isEmpty()) {
            out.add((String) value);
        }
        return out;
    }

    private RoutePrefixIterator prefixes(String key, boolean ipv6) {
        return prefixes(strings(inbound.opt(key)), ipv6);
    }

    private static RoutePrefixIterator prefixes(List<String> values, boolean ipv6) {
        List<RoutePrefix> out = new ArrayList<>();
        for (String value : values) {
            if (value.contains(":") != ipv6) continue;
            int slash = value.indexOf('/');
            String address = slash < 0 ? value : value.substring(0, slash);
            int prefix = slash < 0 ? (ipv6 ? 128 : 32) : Integer.parseInt(value.substring(slash + 1));
            out.add(new RoutePrefix(address, prefix));
        }
        Iterator<RoutePrefix> it = out.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return it.hasNext(); }

            public RoutePrefix next() { return it.next(); }
        };
    }

    static StringIterator iterator(List<String> values) {
        Iterator<String> it = values.iterator();
        return new StringIterator() {
            public int len() { return values.size(); }

            public boolean hasNext() { return it.hasNext(); }

            public String next() { return it.next(); }
        };
    }

    public RoutePrefixIterator getInet4Address() { return prefixes("address", false); }

    public RoutePrefixIterator getInet6Address() { return prefixes("address", true); }

    public RoutePrefixIterator getInet4RouteAddress() { return prefixes("route_address", false); }

    public RoutePrefixIterator getInet6RouteAddress() { return prefixes("route_address", true); }

    public RoutePrefixIterator getInet4RouteExcludeAddress() { return prefixes("route_exclude_address", false); }

    public RoutePrefixIterator getInet6RouteExcludeAddress() { return prefixes("route_exclude_address", true); }

    /** Without explicit routes the TUN takes the whole address family. */
    public RoutePrefixIterator getInet4RouteRange() {
        return inbound.has("route_address") ? getInet4RouteAddress() : prefixes(List.of("0.0.0.0/0"), false);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return inbound.has("route_address") ? getInet6RouteAddress() : prefixes(List.of("::/0"), true);
    }

    public DNSMode getDNSMode() { return new DNSMode(dnsServers.isEmpty() ? "disabled" : "hijack"); }

    public StringIterator getDNSServerAddress() { return iterator(dnsServers); }

    public int getMTU() { return inbound.optInt("mtu", 9000); }

    public StringIterator getIncludePackage() { return iterator(includePackage); }

    public StringIterator getExcludePackage() { return iterator(excludePackage); }
}

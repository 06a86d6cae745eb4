/*
 * Stand-in for part of gomobile-bound libbox (the sing-box core), which no registry serves.
 * Only the members the app calls exist; see CommandServer for what the stand-in core does.
 */
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public StringIterator addresses;
    public StringIterator dnsServer;
    public StringIterator gateway;
    public int type;
    public int flags;
    public boolean metered;

    public void setName(String name) { this.name = name; }

    public void setIndex(int index) { this.index = index; }

    public void setMTU(int mtu) { this.mtu = mtu; }

    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }

    public void setDNSServer(StringIterator dnsServer) { this.dnsServer = dnsServer; }

    public void setGateway(StringIterator gateway) { this.gateway = gateway; }

    public void setType(int type) { this.type = type; }

    public void setFlags(int flags) { this.flags = flags; }

    public void setMetered(boolean metered) { this.metered = metered; }
}

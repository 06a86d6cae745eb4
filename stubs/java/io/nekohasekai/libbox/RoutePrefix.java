/*
 * Stand-in for part of gomobile-bound libbox (the sing-box core), which no registry serves.
 * Only the members the app calls exist; see CommandServer for what the stand-in core does.
 */
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() { return address; }

    public int prefix() { return prefix; }
}
